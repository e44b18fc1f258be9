/*
 * Drives a music-player screen that controls one of two players, chosen by playlistType: a USB
 * player reached through PlaybackControl (type 7) or a child AudioPlayFragment (type 2). Button
 * clicks are routed by type: type 7 sends numbered transport commands to playbackControl, and type
 * 2 calls methods on the audio fragment. Player state comes back in two ways. The audio fragment
 * reports through audioListener, and the public setters push USB state. Most of these updates are
 * dropped unless their type is the active one. Track number, ID3 text and folder are cached per
 * source, so switchPlayList can repaint the shared text views when the source changes. The
 * view-writing methods need onCreateView to have run bindViews first, and callbacks that use
 * playbackControl need setPlaybackControl to have been called.
 */
package app.dsp.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.ads_psd8.music.AudioPlayService;
import com.bravevel.ads_psd8s.R;

import app.dsp.control.VolumeController;
import app.dsp.control.VolumeListener;
import app.dsp.model.TrackFormTable;
import app.dsp.core.util.AppLog;

public class MusicPlayerFragment extends Fragment {
    /**
     * Last loop mode reported by the audio player. switchPlayList re-applies it to the repeat icon
     * whenever type 2 becomes active again.
     */
    private int audioLoopMode;
    /**
     * Cached so switchPlayList can restore the play/pause toggle after a switch back to type 2.
     */
    private boolean audioPlaying;
    /**
     * Registered with the audio fragment in bindViews. Apart from the state change and the empty
     * onAudioPlayUpdate, each callback acts only while playlistType is 2, so audio events do not
     * overwrite USB text in the shared views.
     */
    AudioPlayListener audioListener = new AudioPlayListener() {
        @Override
        public void onAudioPlayStateChange(boolean playing) {
            // This callback has no playlistType check, so the shared play/pause toggle follows the
            // audio player whichever type is active.
            MusicPlayerFragment.this.audioPlaying = playing;
            MusicPlayerFragment.this.playPauseButton.setChecked(MusicPlayerFragment.this.audioPlaying);
        }

        @Override
        public void onAudioPlayId3Change(String id3) {
            if (MusicPlayerFragment.this.playlistType == 2) {
                // Stored as well as shown, so switchPlayList can repaint it after a switch to type
                // 7 and back.
                MusicPlayerFragment.this.audioId3 = id3;
                MusicPlayerFragment.this.id3Text.setText(id3);
            }
        }

        @Override
        public void onAudioPlayProgress(int position, int duration) {
            if (MusicPlayerFragment.this.playlistType == 2) {
                // Position and duration are split as whole seconds. For example, position 125
                // gives minute 2 and second 5, shown as "02:" and "05".
                MusicPlayerFragment.this.currentMinute = position / 60;
                MusicPlayerFragment.this.currentSecond = position % 60;
                MusicPlayerFragment.this.currentMinuteText.setText(String.format("%02d:", MusicPlayerFragment.this.currentMinute));
                MusicPlayerFragment.this.currentSecondText.setText(String.format("%02d", MusicPlayerFragment.this.currentSecond));
                MusicPlayerFragment.this.totalMinute = duration / 60;
                MusicPlayerFragment.this.totalSecond = duration % 60;
                MusicPlayerFragment.this.totalMinuteText.setText(String.format("%02d:", MusicPlayerFragment.this.totalMinute));
                MusicPlayerFragment.this.totalSecondText.setText(String.format("%02d", MusicPlayerFragment.this.totalSecond));
                MusicPlayerFragment.this.totalDuration = duration;
                MusicPlayerFragment.this.currentPosition = position;
                // The bar only moves when the position does not exceed the duration. For example,
                // position 200 with duration 180 leaves the bar as it was, while the text still
                // reads 03:20.
                if (MusicPlayerFragment.this.currentPosition <= MusicPlayerFragment.this.totalDuration) {
                    // The maximum is set before the progress, so the new position is measured
                    // against this track's duration rather than the previous maximum.
                    MusicPlayerFragment.this.progressBar.setMax(MusicPlayerFragment.this.totalDuration);
                    MusicPlayerFragment.this.progressBar.setProgress(MusicPlayerFragment.this.currentPosition);
                }
            }
        }

        @Override
        public void onAudioPlayFolderChange(String folder) {
            if (MusicPlayerFragment.this.playlistType == 2) {
                MusicPlayerFragment.this.audioFolder = folder;
                MusicPlayerFragment.this.folderText.setText(folder);
            }
        }

        @Override
        public void onAudioPlayShuffleChange(boolean shuffle) {
            if (MusicPlayerFragment.this.playlistType == 2) {
                MusicPlayerFragment.this.shuffleButton.setChecked(shuffle);
            }
        }

        @Override
        public void onAudioPlayTrackChange(int trackNow, int trackAll) {
            if (MusicPlayerFragment.this.playlistType == 2) {
                MusicPlayerFragment.this.audioTrackNow = trackNow;
                MusicPlayerFragment.this.audioTrackAll = trackAll;
                MusicPlayerFragment.this.trackNowText.setText(String.format("%d", trackNow));
                MusicPlayerFragment.this.trackTotalText.setText(String.format("%d", trackAll));
            }
        }

        @Override
        public void onAudioPlayLoopChange(int loopMode) {
            if (MusicPlayerFragment.this.playlistType == 2) {
                AppLog.debug("MusicPlayerFragment", "onAudioPlayLoopChange: " + loopMode);
                MusicPlayerFragment.this.audioLoopMode = loopMode;
                // Mode 2 selects the repeat-one icons, and any other mode selects repeat-all.
                MusicPlayerFragment.this.updateRepeatIcon(MusicPlayerFragment.this.audioLoopMode);
            }
        }

        @Override
        public void onAudioPlayUpdate(int first, int second, int third) {
        }
    };
    /**
     * Both child fragments are created and attached in bindViews; switchPlayList shows one and
     * hides the other.
     */
    private AudioPlayFragment audioFragment;
    private String audioFolder;
    private String audioId3;
    private int audioTrackAll;
    private int audioTrackNow;
    private TextView coverText;
    private int currentMinute;
    private int currentPosition;
    private int currentSecond;
    private TextView currentMinuteText;
    private TextView currentSecondText;
    /**
     * Read only by updateTextCover for type 7. While false, the player layout is hidden behind the
     * disconnected cover text.
     */
    private boolean deviceConnected = false;
    private TextView folderText;
    /**
     * Starts at 0, so a first setTrackForm call with code 0 counts as no change and leaves the
     * label as it is.
     */
    private int trackForm;
    private TextView trackFormText;
    private TextView id3Text;
    private LinearLayout playerLayout;
    private ToggleButton playPauseButton;
    private PlaybackControl playbackControl;
    // 7 drives the USB player, 2 the local audio player
    private int playlistType = 2;
    private Button nextButton;
    private Button prevButton;
    private ProgressBar progressBar;
    private TextView trackNowText;
    private ToggleButton shuffleButton;
    private int usbListMode = 0;
    private int totalDuration;
    private int totalMinute;
    private int totalSecond;
    private TextView totalMinuteText;
    private TextView totalSecondText;
    private LinearLayout volumeLayout;
    /**
     * Starts true, so a connected USB device shows the player until setMediaPresent(false) is
     * called.
     */
    private boolean mediaPresent = true;
    private TextView trackTotalText;
    private UsbPlayFragment usbFragment;
    /**
     * USB values cached by the type 7 setters and written back to the shared views by
     * switchPlayList.
     */
    private String usbFolder;
    private String usbId3;
    private int usbTrackAll;
    private int usbTrackNow;
    /**
     * Forwards USB list events from the child fragment to playbackControl without checking
     * playlistType. Every handler dereferences playbackControl, so it must be set while these
     * events can arrive.
     */
    UsbPlayListener usbListener = new UsbPlayListener() {
        @Override
        public void onUsbListTouch(int mode) {
            MusicPlayerFragment.this.playbackControl.onPlayListItemTouch(mode);
        }

        @Override
        public void onUsbBack() {
            // usbListMode is whatever setUsbListMode last stored, and it starts at 0.
            if (MusicPlayerFragment.this.usbListMode == 1) {
                // Any mode other than 1 makes the back event do nothing.
                MusicPlayerFragment.this.playbackControl.showUsbFolders();
            }
        }

        @Override
        public void onUsbRowSelected(int position) {
            MusicPlayerFragment.this.playbackControl.onPlayListItemSelected(position);
        }

        @Override
        public void onUsbRefresh() {
            MusicPlayerFragment.this.playbackControl.refreshUsb();
        }
    };
    /**
     * Created in bindViews with the range 0 to 60; the values it steps to arrive through
     * volumeChangeListener.
     */
    private VolumeController volumeController;
    private TextView volumeText;
    // Pressing a volume button starts stepping, releasing or cancelling stops it
    private View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The volume buttons stop stepping on either UP or CANCEL, so a drag off the button
            // cannot leave them stepping.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // The repeat button shows whichever pressed and normal drawables were last chosen
                // by updateRepeatIcon or updateRepeatDrawables. Its action runs on release, not on
                // press.
                if (view == MusicPlayerFragment.this.repeatButton) {
                    MusicPlayerFragment.this.repeatButton.setBackgroundResource(MusicPlayerFragment.this.repeatPressDrawable);
                } else if (view == MusicPlayerFragment.this.volSubButton || view == MusicPlayerFragment.this.volAddButton) {
                    if (view == MusicPlayerFragment.this.volSubButton) {
                        // The minus button passes 1 to startStepping and the plus button passes 0.
                        MusicPlayerFragment.this.volumeController.startStepping(1);
                    } else if (view == MusicPlayerFragment.this.volAddButton) {
                        MusicPlayerFragment.this.volumeController.startStepping(0);
                    }
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (view == MusicPlayerFragment.this.repeatButton) {
                    MusicPlayerFragment.this.repeatButton.setBackgroundResource(MusicPlayerFragment.this.repeatNormalDrawable);
                    // For type 7 the release sends command 5 to the USB side. For type 2 it cycles
                    // the audio loop mode, and the new icon comes back through
                    // onAudioPlayLoopChange. Any other type only restores the drawable.
                    if (MusicPlayerFragment.this.playlistType == 7) {
                        MusicPlayerFragment.this.playbackControl.sendTransportCommand(5);
                    } else if (MusicPlayerFragment.this.playlistType == 2) {
                        MusicPlayerFragment.this.audioFragment.switchLoopMode();
                    }
                } else if (view == MusicPlayerFragment.this.volSubButton || view == MusicPlayerFragment.this.volAddButton) {
                    MusicPlayerFragment.this.volumeController.stopStepping();
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL && (view == MusicPlayerFragment.this.volSubButton || view == MusicPlayerFragment.this.volAddButton)) {
                MusicPlayerFragment.this.volumeController.stopStepping();
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs.
            return false;
        }
    };
    /**
     * Only a changed value is forwarded. Because setVolume stores the new value before calling
     * setValue, a callback carrying that same value is dropped here instead of being sent back to
     * playbackControl.
     */
    private VolumeListener volumeChangeListener = new VolumeListener() {
        @Override
        public void onVolumeChange(int value) {
            if (value != MusicPlayerFragment.this.volume) {
                MusicPlayerFragment.this.volume = value;
                MusicPlayerFragment.this.playbackControl.setVolume(MusicPlayerFragment.this.volume);
            }
        }
    };
    private Button volAddButton;
    private Button volSubButton;
    /**
     * Kept between 0 and 60 by addVolume and subVolume, the same range as volumeController.
     */
    private int volume = 0;
    /**
     * Routes transport clicks by source. Type 7 maps play/pause, previous and next to commands 0
     * or 1, 3 and 4, and a shuffle click sends nothing. Type 2 calls the matching audio fragment
     * method.
     */
    private View.OnClickListener transportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (MusicPlayerFragment.this.playlistType == 7) {
                if (view == MusicPlayerFragment.this.playPauseButton) {
                    // A ToggleButton flips its checked state before the click listener runs, so
                    // this reads the new state: checked sends 0, unchecked sends 1.
                    if (MusicPlayerFragment.this.playPauseButton.isChecked()) {
                        MusicPlayerFragment.this.playbackControl.sendTransportCommand(0);
                    } else {
                        MusicPlayerFragment.this.playbackControl.sendTransportCommand(1);
                    }
                } else if (view == MusicPlayerFragment.this.prevButton) {
                    MusicPlayerFragment.this.playbackControl.sendTransportCommand(3);
                } else if (view == MusicPlayerFragment.this.nextButton) {
                    MusicPlayerFragment.this.playbackControl.sendTransportCommand(4);
                }
            } else if (MusicPlayerFragment.this.playlistType != 2) {
            } else {
                if (view == MusicPlayerFragment.this.playPauseButton) {
                    MusicPlayerFragment.this.audioFragment.togglePlayPause();
                } else if (view == MusicPlayerFragment.this.prevButton) {
                    MusicPlayerFragment.this.audioFragment.playPrevious();
                } else if (view == MusicPlayerFragment.this.nextButton) {
                    MusicPlayerFragment.this.audioFragment.playNext();
                } else if (view == MusicPlayerFragment.this.shuffleButton) {
                    MusicPlayerFragment.this.audioFragment.toggleShuffle();
                }
            }
        }
    };
    /**
     * The drawable pair the repeat button currently uses; buttonTouchListener swaps between them
     * on press and release.
     */
    private int repeatNormalDrawable;
    private int repeatPressDrawable;
    private Button repeatButton;

    /**
     * Sets which of the player layout and the cover text is shown for the current source.
     */
    private void updateTextCover() {
        TextView textView;
        String str;
        AppLog.debug("MusicPlayerFragment", "updateTextCover: " + this.playlistType);
        if (this.playlistType == 7) {
            // For type 7, each call redraws the USB list and blanks the shared track fields. That
            // includes calls from setDeviceConnected and setMediaPresent.
            refreshUsbState();
            clearTrackInfo();
            // A lost connection outranks media state: deviceConnected false with mediaPresent true
            // still shows the disconnected text.
            if (!this.deviceConnected) {
                this.playerLayout.setVisibility(View.INVISIBLE);
                this.coverText.setVisibility(View.VISIBLE);
                textView = this.coverText;
                str = getResources().getString(R.string.device_disconnected);
            } else if (this.mediaPresent) {
                this.playerLayout.setVisibility(View.VISIBLE);
                this.coverText.setVisibility(View.INVISIBLE);
                textView = this.coverText;
                str = "";
            } else {
                this.playerLayout.setVisibility(View.INVISIBLE);
                this.coverText.setVisibility(View.VISIBLE);
                textView = this.coverText;
                str = getResources().getString(R.string.no_media);
            }
            textView.setText(str);
            this.shuffleButton.setVisibility(View.INVISIBLE);
            this.volumeLayout.setVisibility(View.VISIBLE);
            this.trackFormText.setVisibility(View.VISIBLE);
        } else if (this.playlistType == 2) {
            this.playerLayout.setVisibility(View.INVISIBLE);
            this.coverText.setVisibility(View.VISIBLE);
            this.coverText.setText(getResources().getString(R.string.input_bt));
        } else if (this.playlistType == 3) {
            this.playerLayout.setVisibility(View.INVISIBLE);
            this.coverText.setVisibility(View.VISIBLE);
            this.coverText.setText(getResources().getString(R.string.input_level_h));
        } else if (this.playlistType == 4) {
            this.playerLayout.setVisibility(View.INVISIBLE);
            this.coverText.setVisibility(View.VISIBLE);
            this.coverText.setText(getResources().getString(R.string.input_level_l));
        }
    }

    /**
     * Chooses the icon pair and applies the normal one straight away. updateRepeatDrawables, by
     * contrast, only chooses.
     */
    private void updateRepeatIcon(int loopMode) {
        if (loopMode == 2) {
            this.repeatNormalDrawable = R.drawable.btn_repeat_1_normal;
            this.repeatPressDrawable = R.drawable.btn_repeat_1_press;
        } else {
            this.repeatNormalDrawable = R.drawable.btn_repeat_all_normal;
            this.repeatPressDrawable = R.drawable.btn_repeat_all_press;
        }
        this.repeatButton.setBackgroundResource(this.repeatNormalDrawable);
    }

    /**
     * Blanks only what is on screen. The cached per-source values and the progress bar maximum are
     * kept.
     */
    private void clearTrackInfo() {
        this.trackNowText.setText("");
        this.trackTotalText.setText("");
        this.folderText.setText("");
        this.id3Text.setText("");
        this.currentMinuteText.setText("00:");
        this.currentSecondText.setText("00");
        this.totalMinuteText.setText("00:");
        this.totalSecondText.setText("00");
        this.progressBar.setProgress(0);
        this.usbFragment.setStatusText("");
    }

    /**
     * Calls clearRows and then showRows on the USB fragment, in that order.
     */
    private void refreshUsbState() {
        this.usbFragment.clearRows();
        this.usbFragment.showRows();
    }

    /**
     * Adds both child fragments, binds the views and wires the listeners, then calls
     * switchPlayList. That call has to come last because it writes to every view bound here.
     */
    private void bindViews(View root) {
        this.usbFragment = new UsbPlayFragment();
        this.usbFragment.setListener(this.usbListener);
        this.audioFragment = new AudioPlayFragment();
        this.audioFragment.setListener(this.audioListener);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.layout_usb_play, this.usbFragment);
        ft.add(R.id.layout_audio_play, this.audioFragment);
        // commit only schedules the add. The show and hide from switchPlayList go into a later
        // transaction on the same manager, so they run after it.
        ft.commit();
        this.trackNowText = (TextView) root.findViewById(R.id.tv_track_now);
        this.trackTotalText = (TextView) root.findViewById(R.id.tv_track_all);
        this.id3Text = (TextView) root.findViewById(R.id.tv_id3);
        this.folderText = (TextView) root.findViewById(R.id.tv_folder);
        this.trackFormText = (TextView) root.findViewById(R.id.tv_track_form);
        this.currentMinuteText = (TextView) root.findViewById(R.id.tv_time_min);
        this.currentSecondText = (TextView) root.findViewById(R.id.tv_time_sec);
        this.totalMinuteText = (TextView) root.findViewById(R.id.tv_time_total_min);
        this.totalSecondText = (TextView) root.findViewById(R.id.tv_time_total_sec);
        this.progressBar = (ProgressBar) root.findViewById(R.id.music_progressbar);
        this.prevButton = (Button) root.findViewById(R.id.btn_prev);
        this.prevButton.setOnClickListener(this.transportClickListener);
        this.nextButton = (Button) root.findViewById(R.id.btn_next);
        this.nextButton.setOnClickListener(this.transportClickListener);
        this.playPauseButton = (ToggleButton) root.findViewById(R.id.btn_play_pause);
        this.playPauseButton.setOnClickListener(this.transportClickListener);
        this.repeatButton = (Button) root.findViewById(R.id.btn_repeat);
        this.repeatButton.setOnTouchListener(this.buttonTouchListener);
        this.shuffleButton = (ToggleButton) root.findViewById(R.id.btn_shuffle);
        this.shuffleButton.setOnClickListener(this.transportClickListener);
        // Starts with the repeat-all pair, the same one updateRepeatIcon picks for any mode other
        // than 2.
        this.repeatNormalDrawable = R.drawable.btn_repeat_all_normal;
        this.repeatPressDrawable = R.drawable.btn_repeat_all_press;
        this.repeatButton.setBackgroundResource(R.drawable.btn_repeat_all_normal);
        this.volumeLayout = (LinearLayout) root.findViewById(R.id.layout_vol);
        this.volumeText = (TextView) root.findViewById(R.id.tv_music_vol);
        // The label is the resource prefix followed by the number, so the initial volume of 0
        // shows the prefix then "0".
        this.volumeText.setText(getResources().getString(R.string.music_vol) + String.format("%d", this.volume));
        this.volSubButton = (Button) root.findViewById(R.id.btn_vol_sub);
        this.volSubButton.setOnTouchListener(this.buttonTouchListener);
        this.volAddButton = (Button) root.findViewById(R.id.btn_vol_add);
        this.volAddButton.setOnTouchListener(this.buttonTouchListener);
        this.volumeController = new VolumeController(0, 60);
        this.volumeController.setListener(this.volumeChangeListener);
        this.coverText = (TextView) root.findViewById(R.id.tv_input_cover);
        this.playerLayout = (LinearLayout) root.findViewById(R.id.layout_musicplayer_all);
        switchPlayList();
    }

    private void switchPlayList() {
        AppLog.debug("MusicPlayerFragment", "switchPlayList: " + this.playlistType);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Writes the cached values of the newly active source. The ID3 text and folder are only
        // overwritten when their cache is non-null.
        if (this.playlistType == 7) {
            this.trackNowText.setText(String.format("%d", this.usbTrackNow));
            this.trackTotalText.setText(String.format("%d", this.usbTrackAll));
            if (this.usbId3 != null) {
                this.id3Text.setText(this.usbId3);
            }
            if (this.usbFolder != null) {
                this.folderText.setText(this.usbFolder);
            }
            ft.show(this.usbFragment);
            ft.hide(this.audioFragment);
            // commitAllowingStateLoss lets the switch go through even after the host has saved its
            // state, but this show/hide may then not be restored.
            ft.commitAllowingStateLoss();
        } else if (this.playlistType == 2) {
            this.trackNowText.setText(String.format("%d", this.audioTrackNow));
            this.trackTotalText.setText(String.format("%d", this.audioTrackAll));
            if (this.audioId3 != null) {
                this.id3Text.setText(this.audioId3);
            }
            if (this.audioFolder != null) {
                this.folderText.setText(this.audioFolder);
            }
            this.playPauseButton.setChecked(this.audioPlaying);
            updateRepeatIcon(this.audioLoopMode);
            ft.show(this.audioFragment);
            ft.hide(this.usbFragment);
            ft.commitAllowingStateLoss();
        }
        // Runs for every type. Types 3 and 4 take neither branch above, so the child fragments
        // keep their previous visibility.
        updateTextCover();
    }

    /**
     * Maps USB repeat codes to icons: 0 gives repeat-all and 8 gives repeat-one. Any other code
     * keeps the previous pair, so setRepeatMode then redraws the old icon.
     */
    private void updateRepeatDrawables(int mode) {
        switch (mode) {
            case 0:
                this.repeatNormalDrawable = R.drawable.btn_repeat_all_normal;
                this.repeatPressDrawable = R.drawable.btn_repeat_all_press;
                return;
            case 8:
                this.repeatNormalDrawable = R.drawable.btn_repeat_1_normal;
                this.repeatPressDrawable = R.drawable.btn_repeat_1_press;
                return;
            default:
                return;
        }
    }

    /**
     * Increments and then clamps, so at the top 60 becomes 61 and then 60 again. The value is sent
     * even when unchanged. The label and volumeController are not updated here.
     */
    public void addVolume() {
        this.volume++;
        if (this.volume >= 60) {
            this.volume = 60;
        }
        AppLog.debug("MusicPlayerFragment", "addVol: " + this.volume);
        this.playbackControl.setVolume(this.volume);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_player, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Drops the reference to the controller when the fragment is destroyed.
        this.playbackControl = null;
        super.onDestroy();
    }

    public void onPlayerReady() {
    }

    public void clearUsbList() {
        this.usbFragment.clearRows();
    }

    public void refreshUsbList() {
        this.usbFragment.showRows();
    }

    public int getUsbListMode() {
        return this.usbListMode;
    }

    public void setUsbTrackInfo(int trackNumber, int trackDuration, String trackName) {
        this.usbFragment.setTrackInfo(trackNumber, trackDuration, trackName);
    }

    public void setUsbFileInfo(int index, String name) {
        this.usbFragment.setFileInfo(index, name);
    }

    public void scrollUsbList(int row) {
        this.usbFragment.scrollTo(row);
    }

    /**
     * Both helpers check isPlaying first, so repeated calls flip the audio player only when its
     * state differs from the one asked for.
     */
    public void pauseAudioIfPlaying() {
        if (this.audioFragment.isPlaying()) {
            this.audioFragment.togglePlayPause();
        }
    }

    public void playAudioIfStopped() {
        if (!this.audioFragment.isPlaying()) {
            this.audioFragment.togglePlayPause();
        }
    }

    public void stopAudioPlayback() {
        this.audioFragment.stop();
    }

    public void bindAudioService(AudioPlayService service) {
        this.audioFragment.setPlayService(service);
    }

    /**
     * Always redraws the cover, even when the value is unchanged, unlike setMediaPresent.
     */
    public void setDeviceConnected(boolean connected) {
        this.deviceConnected = connected;
        updateTextCover();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setUsbFolder(String folderName) {
        // While type 7 is not active, the value is neither shown nor cached, so switchPlayList
        // cannot show it later.
        if (this.playlistType == 7) {
            this.usbFolder = folderName;
            this.folderText.setText(folderName);
        }
    }

    public void setUsbId3Title(String id3Title) {
        if (this.playlistType == 7) {
            this.usbId3 = id3Title;
            this.id3Text.setText(id3Title);
        }
    }

    public void setPlaybackControl(PlaybackControl controller) {
        this.playbackControl = controller;
    }

    /**
     * Not gated on playlistType. Updates the field, the stepping controller and the label
     * together.
     */
    public void setVolume(int value) {
        this.volume = value;
        this.volumeController.setValue(value);
        this.volumeText.setText(getResources().getString(R.string.music_vol) + String.format("%d", this.volume));
    }

    public void setUsbPosition(int index) {
        this.usbFragment.setPosition(index);
    }

    /**
     * The stored mode gates onUsbBack in usbListener.
     */
    public void setUsbListMode(int mode, String title) {
        this.usbListMode = mode;
        this.usbFragment.setMode(mode, title);
    }

    /**
     * Only the normal drawable is applied here; the pressed one takes effect on the next touch.
     */
    public void setRepeatMode(int mode) {
        if (this.playlistType == 7) {
            updateRepeatDrawables(mode);
            this.repeatButton.setBackgroundResource(this.repeatNormalDrawable);
        }
    }

    public void setShuffleState(int state) {
        if (this.playlistType == 7) {
            // State 2 checks the play/pause toggle, 3 unchecks it, and any other value changes
            // nothing.
            switch (state) {
                case 2:
                    this.playPauseButton.setChecked(true);
                    return;
                case 3:
                    this.playPauseButton.setChecked(false);
                    return;
                default:
                    return;
            }
        }
    }

    public void setCurrentMinute(int minute) {
        if (this.playlistType == 7) {
            this.currentMinute = minute;
            this.currentMinuteText.setText(String.format("%02d:", this.currentMinute));
        }
    }

    public void setCurrentSecond(int second) {
        if (this.playlistType == 7) {
            this.currentSecond = second;
            this.currentSecondText.setText(String.format("%02d", second));
            // The position is rebuilt from the last stored minute, so setCurrentMinute must come
            // first. For example, minute 3 then second 7 gives 187, and the bar only moves if 187
            // does not exceed totalDuration.
            this.currentPosition = (this.currentMinute * 60) + this.currentSecond;
            if (this.currentPosition <= this.totalDuration) {
                this.progressBar.setProgress(this.currentPosition);
            }
        }
    }

    public void setTotalMinute(int minute) {
        if (this.playlistType == 7) {
            this.totalMinute = minute;
            this.totalMinuteText.setText(String.format("%02d:", this.totalMinute));
        }
    }

    public void setTotalSecond(int second) {
        if (this.playlistType == 7) {
            this.totalSecond = second;
            this.totalSecondText.setText(String.format("%02d", second));
            // Likewise setTotalMinute must come first. For example, 4 then 30 gives a maximum of
            // 270.
            this.totalDuration = (this.totalMinute * 60) + this.totalSecond;
            this.progressBar.setMax(this.totalDuration);
        }
    }

    public void setTrackNumbers(int currentTrack, int totalTracks) {
        if (this.playlistType == 7) {
            this.usbTrackNow = currentTrack;
            this.usbTrackAll = totalTracks;
            this.trackNowText.setText(String.format("%d", this.usbTrackNow));
            this.trackTotalText.setText(String.format("%d", this.usbTrackAll));
        }
    }

    public void setTrackForm(int formCode) {
        if (this.playlistType == 7 && formCode != this.trackForm) {
            this.trackForm = formCode;
            // TrackFormTable.codes is read in parallel with the track_form string array, up to
            // that array's length. The label at the first matching index is shown.
            for (int i = 0; i < getResources().getStringArray(R.array.track_form).length; i++) {
                if (this.trackForm == TrackFormTable.codes[i]) {
                    this.trackFormText.setText(getResources().getStringArray(R.array.track_form)[i]);
                    return;
                }
            }
            // No matching code leaves the label blank; the new code is still stored, so repeating
            // it does nothing.
            this.trackFormText.setText("");
        }
    }

    public void subVolume() {
        // Mirrors addVolume at the bottom: 0 becomes -1 and then 0, and that value is still sent.
        this.volume--;
        if (this.volume < 0) {
            this.volume = 0;
        }
        AppLog.debug("MusicPlayerFragment", "subVol: " + this.volume);
        this.playbackControl.setVolume(this.volume);
    }

    /**
     * Follows the main input (7 USB, 2 BT, 3 Level-H, 4 Level-L); a change redraws the player.
     */
    public void setPlaylistType(int type) {
        // Setting the current type again does nothing, so switchPlayList runs only on a real
        // change.
        if (this.playlistType != type) {
            this.playlistType = type;
            switchPlayList();
        }
    }

    public void setUsbStatusText(String text) {
        this.usbFragment.setStatusText(text);
    }

    public void setMediaPresent(boolean mediaPresent) {
        // An unchanged value skips the redraw.
        if (this.mediaPresent != mediaPresent) {
            this.mediaPresent = mediaPresent;
            updateTextCover();
        }
    }
}
