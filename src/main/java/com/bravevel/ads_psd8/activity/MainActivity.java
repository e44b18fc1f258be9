/*
 * Drives a device reached over Bluetooth that has DSP register pages and a media player. It binds
 * BTService and AudioPlayService, hosts a title bar, a music player fragment and a DSP fragment,
 * passes fragment events to the device and passes device callbacks back to the fragments. A
 * connection runs connectBluetooth, then searchDevices, then startBtService, then
 * onDeviceConnected. Later, restoreState reads the device pages back and checks the title bar,
 * which several device callbacks require. The listeners share mainInput, usbConnected,
 * currentFolder and currentTrackId. The awaiting flags and the ID3 callbacks drive folder and
 * track listing, and a timer thread polls the input page once a second.
 */
package com.bravevel.ads_psd8.activity;

import android.app.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import app.dsp.ui.DspCallback;
import app.dsp.ui.DspFragment;
import app.dsp.ui.MusicPlayerFragment;
import app.dsp.ui.PlaybackControl;
import app.dsp.ui.TitleBarFragment;
import app.dsp.ui.TitleBarListener;

import app.dsp.core.dialog.DeviceListDialog;
import app.dsp.core.dialog.DeviceListDialogListener;
import app.dsp.core.dialog.LoadingDialog;
import app.dsp.core.dialog.MessageDialog;
import app.dsp.core.dialog.MessageDialogListener;
import app.dsp.core.a2dp.A2dpListener;
import app.dsp.core.a2dp.A2dpManager;
import app.dsp.core.params.DspParams;
import app.dsp.core.util.AppLog;
import app.dsp.core.util.AppSetup;
import app.dsp.core.util.PrefsUtil;
import app.dsp.core.util.ToastHelper;
import app.dsp.core.util.VolumeCodec;

import com.bravevel.ads_psd8.music.AudioPlayService;
import com.bravevel.ads_psd8.receiver.CallStateCallback;
import com.bravevel.ads_psd8.receiver.PhoneReceiver;
import com.bravevel.ads_psd8.service.BTService;
import com.bravevel.ads_psd8.service.DeviceCommandListener;
import com.bravevel.ads_psd8.service.FolderInfo;
import com.bravevel.ads_psd8.service.FolderStore;
import com.bravevel.ads_psd8.service.TrackInfo;
import com.bravevel.ads_psd8.service.TrackStore;
import com.bravevel.ads_psd8s.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class MainActivity extends Activity
{
    /**
     * Stays null until BtServiceManager's connection callback runs. The listeners below call it
     * without a null check, so they assume the binding has already completed.
     */
    private BTService btService;
    private BtServiceManager btServiceManager;
    private AudioPlayService audioService;
    private AudioServiceManager audioServiceManager;
    /**
     * Receives the device address in startBtService and is released in onDeviceDisconnected.
     */
    private A2dpManager a2dpManager;
    private ToastHelper toastHelper;
    private PhoneReceiver phoneReceiver;

    private TitleBarFragment titleBarFragment;
    private MusicPlayerFragment musicPlayerFragment;
    private DspFragment dspFragment;

    private LoadingDialog loadingDialog;
    private MessageDialog messageDialog;
    private DeviceListDialog deviceListDialog;

    private TimerReadThread timerReadThread;

    /**
     * Volatile because TimerReadThread reads it in its loop while the main thread sets and clears
     * it.
     */
    private volatile boolean timerReading;
    /**
     * Follows btService.isMediaPresent(); it is set in restoreState and onModeUpdate. Most USB
     * list callbacks do nothing while it is false.
     */
    private boolean usbConnected;

    /**
     * Set once onMusicPlayerReloadOver reports that a full listing finished and was saved. While
     * it is true, startFolderReload skips the parameter reset, and the folder-list path takes the
     * stored lists instead of asking the device again. Disconnecting or removing the media clears
     * it.
     */
    private boolean musicReloading = false;

    /**
     * 1 shows the music player and 2 shows the DSP fragment, following the cases in
     * switchFragment.
     */
    private int sourcePosition;
    /**
     * Holds the 1-based DSP mode shown in dspFragment; onModeSelected sends it to the device minus
     * one.
     */
    private int dspPosition = 1;
    /**
     * The track cluster value the device last reported in onTrackCluster; tracks are matched
     * against it through getTrackCluster. restoreState resets it to 0.
     */
    private int currentTrackId;
    /**
     * The low four bits of page 0x0621. Value 7 enables the USB list, call and volume-key
     * handling. Value 2 lets an A2DP connection resume local playback.
     */
    private int mainInput = 2;
    /**
     * Index of the folder open in track-list mode (mode 1); selectFolder sets it.
     */
    private int currentFolder;
    /**
     * Set only from onTrackNumbersUpdate, and only with values above zero. hasMatchingCache and
     * the status text read these two fields.
     */
    private int trackIndex;
    private int trackCount;
    private int listSelected;

    /**
     * Handle the UI update messages
     */
    @SuppressLint("HandlerLeak")
    private Handler uiUpdate = new Handler()
    {
        // Built without a Looper argument, so it runs on the thread that constructs the activity,
        // which is the main thread. TimerReadThread sends message 0 here each second, so
        // updateMainInput touches the fragments on the UI thread; any other message code is
        // ignored.
        @Override
        public void handleMessage(Message msg)
        {
            final int msgID = msg.what;
            switch (msgID)
            {
                case 0:
                    updateMainInput();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    TitleBarListener titleBarListener = new TitleBarListener()
    {
        @Override
        public void onTitleBarToggle(int buttonID, boolean isOn)
        {
            // Button 0 is the connection toggle and button 1 the page toggle.
            if (buttonID == 0)
            {
                // Turning the toggle on leaves it unchecked. Only restoreState checks it, after
                // the device has answered, so the isChecked guards in the device callbacks stay
                // shut until then.
                if (isOn)
                {
                    btServiceManager.connectBluetooth();
                    titleBarFragment.setChecked(false);
                } else
                {
                    // Turning the toggle off stops the service and resets the UI at once, without
                    // waiting for onDeviceDisconnected.
                    btService.stopService();
                    toastHelper.show(getResources().getString(R.string.dev_disconnected));
                    titleBarFragment.setChecked(false);
                    musicPlayerFragment.setDeviceConnected(false);
                }
            } else
                if (buttonID == 1)
                {
                    // On selects page 2 (DSP) and off selects page 1 (player).
                    if (isOn)
                    {
                        sourcePosition = 2;
                    } else
                    {
                        sourcePosition = 1;
                    }
                    switchFragment();
                    // Only while main input 7 is active: showing the player passes true to
                    // setUnused, and showing DSP passes false.
                    if (mainInput == 7)
                    {
                        if (sourcePosition == 1)
                        {
                            btService.setUnused(true);
                        } else if (sourcePosition == 2)
                        {
                            btService.setUnused(false);
                        }
                    }
                }
        }
    };

    PlaybackControl musicPlayerListener = new PlaybackControl()
    {
        @Override
        public void setVolume(int value)
        {
            if (btService.isConnected())
            {
                // Adds back the offset of 40 that onVolumeChanged and restoreState subtract. A UI
                // value of 10 is encoded as 50, while 0 stays 0 because the offset applies only to
                // positive values.
                int vol = VolumeCodec.encode(false, value > 0 ? value + 40 : value);
                // The same encoded value goes to every page in addrA, one write per address.
                // Nothing is sent while disconnected.
                for (int i = 0; i < DspParams.addrA.length; i++)
                {
                    btService.setPageData(DspParams.addrA[i], vol);
                }
            }
        }

        @Override
        public void onPlayListItemSelected(int position)
        {
            AppLog.debug("MainActivity", "onMusicPlayerPlayListItemSelected: " + position);
            // Mode 0 lists folders, where a tap opens that folder. Mode 1 lists the tracks of
            // currentFolder, where a tap plays the track.
            if (musicPlayerFragment.getUsbListMode() == 0)
            {
                selectFolder(position);
            } else if (musicPlayerFragment.getUsbListMode() == 1)
            {
                listSelected = position;
                // Track IDs of a folder run on from its start index. For example, start 10 and row
                // 2 plays track 12.
                int trackStartID = btService.getFolder(currentFolder).getTrackStartIndex();
                btService.playTrack(trackStartID + listSelected);
                musicPlayerFragment.setUsbPosition(listSelected);
            }
        }

        @Override
        public void showUsbFolders()
        {
            // Switches back to folder mode and redraws from the folder entries the service already
            // holds, without asking the device for a new listing.
            musicPlayerFragment.setUsbListMode(0, getResources().getString(R.string.folder_list));
            musicPlayerFragment.clearUsbList();
            musicPlayerFragment.refreshUsbList();
            refreshFolders();
        }

        @Override
        public void sendTransportCommand(int command)
        {
            // Codes 0, 1, 3, 4 and 5 are forwarded unchanged; any other code, such as 2, is
            // dropped.
            switch (command)
            {
                case 0:
                    btService.sendPlayerCommand(0);
                    break;
                case 1:
                    btService.sendPlayerCommand(1);
                    break;
                case 5:
                    btService.sendPlayerCommand(5);
                    break;
                case 4:
                    btService.sendPlayerCommand(4);
                    break;
                case 3:
                    btService.sendPlayerCommand(3);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void refreshUsb()
        {
            if (btService.isConnected())
            {
                // When no listing is running, the user confirms in message dialog type 0, and
                // messageDialogListener then calls startTrackReload. When a listing is running,
                // only a toast is shown.
                if (btService.isListingIdle())
                {
                    showMessageDialog(0, getResources().getString(R.string.msg_refresh));
                } else
                {
                    toastHelper.show(getResources().getString(R.string.folder_info_updating));
                }
            }
        }

        @Override
        public void onPlayListItemTouch(int mode)
        {
            AppLog.debug("MainActivity", "onMusicPlayerPlayListItemTouch: " + mode);
            if (musicPlayerFragment.getUsbListMode() == 0)
            {
                prepareListChange();
            }
        }
    };

    DspCallback dspListener = new DspCallback()
    {
        @Override
        public void onModeSelected(int modeID)
        {
            if (btService.isConnected())
            {
                // A request is sent only when the mode changes. dspPosition is updated before the
                // device confirms, and onModeUpdate later overwrites it with the device's own
                // report. requestSelect is 0-based, so mode 3 is sent as 2.
                if (dspPosition != modeID)
                {
                    dspPosition = modeID;
                    btService.requestSelect(dspPosition - 1);
                }
            } else
            {
                toastHelper.show(getResources().getString(R.string.device_disconnected));
            }
        }

        @Override
        public void setParam(int addr, int data)
        {
            AppLog.debug("MainActivity", "DSP Control - Addr: " + addr + " Dat: " + data);
            // Writes straight to the page without the connection check the other handlers make.
            btService.setPageData(addr, data);
        }

        @Override
        public void onTabSelected(int tab)
        {
            AppLog.debug("MainActivity", "onDSPInputChange: " + tab);
            if (btService.isConnected())
            {
                // Input 7 is accepted only while media is present. The tab is written to page
                // 0x0613. mainInput is left alone here; it changes when the timer poll next reads
                // page 0x0621.
                if (tab != 7 || (tab == 7 && usbConnected))
                {
                    btService.setPageData(0x0613, tab);
                } else
                {
                    toastHelper.show(getResources().getString(R.string.no_media));
                }
            } else
            {
                toastHelper.show(getResources().getString(R.string.device_disconnected));
            }
        }
    };

    private boolean isInCalling = false;
    CallStateCallback phoneListener = new CallStateCallback()
    {
        @Override
        public void onOutCalling()
        {
            AppLog.debug("MainActivity", "onOutCalling");
            // Resumes only if onInCalling set the flag. The flag is cleared either way, so a later
            // call end without a matching call start sends nothing.
            if (btService.isConnected() && mainInput == 7)
            {
                if (btService.getPlayerMode() == 3 && isInCalling)
                {
                    btService.sendPlayerCommand(0);
                }
                isInCalling = false;
            }
        }

        @Override
        public void onInCalling()
        {
            AppLog.debug("MainActivity", "onInCalling");
            // isInCalling is set here, and onOutCalling sends command 0 only if it finds the
            // flag set and the player in mode 3. Both handlers do nothing unless the device is
            // connected and the main input is 7.
            if (btService.isConnected() && mainInput == 7)
            {
                if (btService.getPlayerMode() == 2)
                {
                    btService.sendPlayerCommand(1);
                }
                isInCalling = true;
            }
        }
    };

    A2dpListener a2dpListener = new A2dpListener()
    {
        @Override
        public void onA2dpConnected()
        {
            AppLog.debug("MainActivity", "onAudioA2dpConnected");
            toastHelper.show("蓝牙音频连接成功!");
            // Resumes local playback only when main input 2 is selected. A disconnect pauses
            // playback whatever the input.
            if (mainInput == 2)
            {
                musicPlayerFragment.playAudioIfStopped();
            }
        }

        @Override
        public void onA2dpDisconnected()
        {
            AppLog.debug("MainActivity", "onAudioA2dpDisconnected");
            toastHelper.show("蓝牙音频连接断开!");
            musicPlayerFragment.pauseAudioIfPlaying();
        }
    };

    DeviceCommandListener btServiceListener = new DeviceCommandListener()
    {
        @Override
        public void onIdle()
        {
        }

        @Override
        public void onDeviceDisconnected()
        {
            // Clearing musicReloading makes the next connection's folder reload reset the player
            // parameters again. Stopping the timer ends the one-second polling.
            musicReloading = false;
            a2dpManager.release();
            stopTimerReadThread();
        }

        @Override
        public void onVolumeChanged(int value)
        {
            // Undoes the offset that setVolume adds. A device value of 55 shows as 15, and 30
            // stays 30 because values below 40 are passed through.
            final int uiValue = value >= 40 ? value - 40 : value;
            musicPlayerFragment.setVolume(uiValue);
        }

        @Override
        public void onMusicPlayerReloadOver()
        {
            AppLog.debug("MainActivity", "onMusicPlayerReloadOver");
            // Posted to the main-thread handler, so the counts and lists are saved after this
            // callback returns. releaseResources drops the post if the activity is destroyed
            // first.
            musicReloading = true;
            uiUpdate.post(new Runnable()
            {
                @Override
                public void run()
                {
                    saveMusicPlayerInfo();
                    AppLog.debug("MainActivity", "saveMusicPlayerInfoOver");
                }
            });
        }

        @Override
        public void onDataReceived(char[] value)
        {
        }

        @Override
        public void onCallModeOk()
        {
            toastHelper.show(getResources().getString(R.string.call_mode_ok));
        }

        @Override
        public void onTrackCluster(int trackID)
        {
            // Only acts while the UI is checked, media is present and main input 7 is active. A
            // repeated cluster value, or a value of zero or less, is ignored.
            if (titleBarFragment.isChecked() && usbConnected && mainInput == 7)
            {
                AppLog.debug("MainActivity", "Track Cluster: " + trackID);
                if (trackID != currentTrackId && trackID > 0)
                {
                    currentTrackId = trackID;
                    int folderIndex = btService.getFolderIndexFor(currentTrackId);
                    // A negative index means the track is not in any folder the service has listed
                    // yet.
                    if (folderIndex >= 0)
                    {
                        if (musicPlayerFragment.getUsbListMode() == 1)
                        {
                            // If the track is in the open folder, its row is found and
                            // highlighted. Otherwise selectFolder opens the track's own folder,
                            // which also highlights the row.
                            if (folderIndex == currentFolder)
                            {
                                musicPlayerFragment.refreshUsbList();
                                int folderStartTrackID = btService.getFolder(currentFolder).getTrackStartIndex();
                                // This local trackCount hides the field of the same name and holds
                                // only this folder's track count.
                                int trackCount = btService.getFolder(currentFolder).getTrackNum();
                                for (int i = 0; i < trackCount; i++)
                                {
                                    TrackInfo track = btService.getTrack(folderStartTrackID + i);
                                    if (currentTrackId == track.getTrackCluster())
                                    {
                                        musicPlayerFragment.setUsbPosition(i);
                                        musicPlayerFragment.scrollUsbList(i);
                                        break;
                                    }
                                }
                            } else
                            {
                                selectFolder(folderIndex);
                            }
                        }
                        // The folder name and title are refreshed in both list modes, not only in
                        // track mode.
                        int trackIndex = btService.getTrackPosition(currentTrackId);
                        musicPlayerFragment.setUsbFolder(btService.getFolder(folderIndex).getFolderString());
                        musicPlayerFragment.setUsbId3Title(btService.getTrack(trackIndex).getTrackString());
                    } else
                    {
                        // While no listing is pending, the service's ID3 flags are cleared.
                        if (!awaitingFolderList && !awaitingTrackList)
                        {
                            btService.clearId3Flags();
                        }
                    }
                }
            }
        }

        @Override
        public void onReloadSuccess()
        {
            // Runs restoreState 200 ms later on the main thread through uiUpdate, so
            // releaseResources can still cancel it.
            uiUpdate.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    AppLog.debug("MainActivity", "onReloadSuccess");
                    toastHelper.show(getResources().getString(R.string.reloading_ok));
                    restoreState();
                }
            }, 200);
        }

        @Override
        public void onTrackIndexUpdate(int trackIndex)
        {
            // The trackIndex parameter hides the field. trackCount below is the field from
            // onTrackNumbersUpdate, so the status shows listing progress: index 12 out of 120
            // tracks reads "13 / 120".
            if (usbConnected)
            {
                // Index 0 is treated as the start of a listing, so the loading dialog is closed.
                if (trackIndex == 0)
                {
                    prepareListChange();
                    dismissLoadingDialog();
                }
                if (musicPlayerFragment.getUsbListMode() == 1)
                {
                    // A row is filled only if the track belongs to the open folder. The row is the
                    // offset from the folder's start: track 12 in a folder starting at 10 goes to
                    // row 2.
                    int startTrackID = btService.getFolder(currentFolder).getTrackStartIndex();
                    TrackInfo track = btService.getTrack(trackIndex);
                    if (currentFolder == track.getFolderIndex())
                    {
                        int position = trackIndex - startTrackID;
                        musicPlayerFragment.setUsbTrackInfo(position, position, track.getTrackString());
                        if (currentTrackId == track.getTrackCluster())
                        {
                            musicPlayerFragment.setUsbPosition(position);
                        }
                    }
                }
                musicPlayerFragment.setUsbStatusText(getResources().getString(R.string.track_info) + String.format("%d / %d", trackIndex + 1, trackCount));
            }
        }

        @Override
        public void onStateNotice()
        {
        }

        @Override
        public void onMusicPlayerFolderID3Update()
        {
            if (usbConnected)
            {
                AppLog.debug("MainActivity", "onMusicPlayerFolderID3Update: ID3-Folder");
                musicPlayerFragment.setUsbFolder(btService.getFolderId3Info().getFolderString());
            }
        }

        @Override
        public void onReloading()
        {
            toastHelper.show(getResources().getString(R.string.reloading));
            showLoadingDialog(getResources().getString(R.string.reloading));
        }

        @Override
        public void onReloadProgress(int progress)
        {
            updateLoadingProgress(progress);
        }

        @Override
        public void onBTScanOver()
        {
            AppLog.debug("MainActivity", "onBTScanOver");
            toastHelper.show(getResources().getString(R.string.no_march_device));
            dismissLoadingDialog();
            showDeviceListDialog();
        }

        @Override
        public void onBTScanUpdate(String address)
        {
            AppLog.debug("MainActivity", "onBTScanUpdate: " + address);
            // Each address found during discovery is compared with the saved address. A match
            // stops discovery and connects. If nothing matches, the scan ends in onBTScanOver,
            // which opens the device list.
            if (btServiceManager.loadBtAddress().equals(address))
            {
                btService.stopBTDiscovery();
                startBtService(address);
            }
        }

        @Override
        public void onStatusNotice()
        {
        }

        @Override
        public void onDeviceConnectFail()
        {
            AppLog.debug("MainActivity", "设备连接失败!");
            toastHelper.show(getResources().getString(R.string.dev_connect_fail));
            titleBarFragment.setChecked(false);
            musicPlayerFragment.setDeviceConnected(false);
            dismissLoadingDialog();
        }

        @Override
        public void onDeviceConnecting()
        {
            AppLog.debug("MainActivity", "设备连接中...");
            toastHelper.show(getResources().getString(R.string.dev_connecting));
            showLoadingDialog(getResources().getString(R.string.dev_connecting));
        }

        @Override
        public void onMusicPlayerTrackID3Update()
        {
            if (usbConnected)
            {
                AppLog.debug("MainActivity", "onMusicPlayerTrackID3Update: ID3-Track");
                musicPlayerFragment.setUsbId3Title(btService.getTrackId3Info().getTrackString());
                // Each pending flag is consumed by the first track ID3 update that arrives after
                // the reload began. An update with neither flag set only refreshes the title.
                if (awaitingFolderList)
                {
                    awaitingFolderList = false;
                    // Shortcut: the lists are already in the service, either from this connection
                    // or loaded from storage by hasMatchingCache. Setting the folder index to the
                    // last folder makes refreshFolders draw all of them; with 6 folders, the index
                    // becomes 5 and rows 0 to 5 are drawn.
                    if (musicReloading || hasMatchingCache())
                    {
                        final int lastIndex = btService.getFolderCount() - 1;
                        btService.setFolderIndex(lastIndex);
                        refreshFolders();
                        dismissLoadingDialog();
                        return;
                    }
                } else if (awaitingTrackList)
                {
                    awaitingTrackList = false;
                } else
                {
                    return;
                }
                // Reached after a track reload, or after a folder reload that had no stored lists,
                // and asks the device for a new folder listing.
                btService.startFolderList();
            }
        }

        @Override
        public void onModeUpdate(int dspMode, int playMode)
        {
            if (titleBarFragment.isChecked())
            {
                AppLog.debug("MainActivity", String.format("Track Mode: %d InputVal: %d", dspMode, playMode));
                // A mode of 0 is not a valid selection and leaves the shown mode unchanged.
                if (dspMode > 0)
                {
                    if (dspPosition != dspMode)
                    {
                        dspPosition = dspMode;
                        dspFragment.setSelectedMode(dspPosition);
                    }
                }
                if (btService.isMediaPresent())
                {
                    AppLog.debug("MainActivity", "=== USB-ON ===");
                    if (usbConnected == false)
                    {
                        usbConnected = true;
                    }
                } else
                {
                    AppLog.debug("MainActivity", "=== USB-OFF ===");
                    // Clearing musicReloading when media is removed means the next media insertion
                    // gets a full listing, not the stored one.
                    if (usbConnected)
                    {
                        usbConnected = false;
                        musicReloading = false;
                    }
                }
                musicPlayerFragment.setShuffleState(btService.getPlayerMode());
                musicPlayerFragment.setMediaPresent(btService.isMediaPresent());
            }
        }

        @Override
        public void onFolderUpdate(int folderIndex)
        {
            // Rows are filled only while the folder list is showing.
            if (usbConnected && musicPlayerFragment.getUsbListMode() == 0)
            {
                FolderInfo folder = btService.getFolder(folderIndex);
                musicPlayerFragment.setUsbFileInfo(folderIndex, folder.getFolderString());
            }
        }

        @Override
        public void onDSPDownloadSuccess()
        {
            AppLog.debug("MainActivity", "onDSPDownloadSuccess");
            toastHelper.show(getResources().getString(R.string.downloading_ok));
        }

        @Override
        public void onDSPDownloading()
        {
            showLoadingDialog(getResources().getString(R.string.downloading));
        }

        @Override
        public void onCurrentTimeUpdate(int minute, int second)
        {
            if (titleBarFragment.isChecked())
            {
                musicPlayerFragment.setCurrentMinute(minute);
                musicPlayerFragment.setCurrentSecond(second);
            }
        }

        @Override
        public void onRepeatModeUpdate(int repeatMode, int trackForm)
        {
            if (titleBarFragment.isChecked())
            {
                musicPlayerFragment.setRepeatMode(repeatMode);
                musicPlayerFragment.setTrackForm(trackForm);
            }
        }

        @Override
        public void onTrackNumbersUpdate(int trackIndex, int totalNumber)
        {
            if (titleBarFragment.isChecked())
            {
                // Zero values are skipped, so hasMatchingCache and the status text always see the
                // last non-zero pair.
                if (trackIndex > 0 && totalNumber > 0)
                {
                    MainActivity.this.trackIndex = trackIndex;
                    MainActivity.this.trackCount = totalNumber;
                    musicPlayerFragment.setTrackNumbers(MainActivity.this.trackIndex, MainActivity.this.trackCount);
                }
            }
        }

        @Override
        public void onTotalTimeUpdate(int totalMinute, int totalSecond)
        {
            if (titleBarFragment.isChecked())
            {
                musicPlayerFragment.setTotalMinute(totalMinute);
                musicPlayerFragment.setTotalSecond(totalSecond);
            }
        }

        @Override
        public void onDeviceConnected()
        {
            AppLog.debug("MainActivity", "设备连接成功!");
            toastHelper.show(getResources().getString(R.string.dev_connect_ok));
            showLoadingDialog(getResources().getString(R.string.dev_connect_ok));
            // initDevice only requests the pages; restoreState reads them back once the reload
            // succeeds. The address is saved only after a successful connection, so the next
            // search looks for this device.
            initDevice(true);
            btServiceManager.saveBtAddress();
        }
    };

    private boolean awaitingFolderList = false;
    private boolean awaitingTrackList = false;

    MessageDialogListener messageDialogListener = new MessageDialogListener()
    {
        @Override
        public void onMessageAction(int buttonID, boolean positive)
        {
            // The dialog is always dismissed first. Only dialog type 0 confirmed with the positive
            // button starts a reload.
            dismissMessageDialog();
            if (buttonID == 0)
            {
                if (positive)
                {
                    startTrackReload();
                    showLoadingDialog(getResources().getString(R.string.folder_info_updating));
                }
            }
        }
    };

    DeviceListDialogListener deviceListDialogListener = new DeviceListDialogListener()
    {
        @Override
        public void onDeviceSelected(String addr)
        {
            // A device picked by hand is connected directly, without discovery or the
            // saved-address check.
            startBtService(addr);
            dismissDeviceListDialog();
        }
    };


    private void refreshFolders()
    {
        // getFolderIndex() is the last folder index, so the loop covers that many plus one; an
        // index of 3 draws rows 0 to 3. Folders not yet listed are skipped, and their rows are
        // left empty.
        int folderCount = btService.getFolderIndex() + 1;
        for (int i = 0; i < folderCount; i++)
        {
            FolderInfo folder = btService.getFolder(i);
            if (folder.isListed())
            {
                musicPlayerFragment.setUsbFileInfo(i, folder.getFolderString());
            }
        }
    }

    private void restoreState()
    {
        // Volume comes from the first addrA page, the same page setVolume writes to, with the same
        // offset of 40 removed.
        int value = VolumeCodec.decode(btService.getPageData(DspParams.addrA[0]));
        int uiVolume = value >= 40 ? value - 40 : value;
        musicPlayerFragment.setVolume(uiVolume);

        // Keeps only the low four bits, so a page value of 0x27 gives input 7.
        mainInput = btService.getPageData(0x0621) & 0x0f;
        dspFragment.setCurrentTab(mainInput);
        musicPlayerFragment.setPlaylistType(mainInput);

        dspPosition = btService.getPageData(0x061B);
        dspFragment.setSelectedMode(dspPosition);
        musicPlayerFragment.onPlayerReady();
        dspFragment.refreshDisplay();

        // Resetting the track ID makes the first cluster report after connecting count as a
        // change.
        currentTrackId = 0;
        usbConnected = btService.isMediaPresent();
        musicPlayerFragment.setMediaPresent(usbConnected);
        // For input 7 the loading dialog from onDeviceConnected stays open, now showing the folder
        // update, until a listing step closes it. For any other input it closes here.
        if (mainInput == 7)
        {
            startFolderReload();
            showLoadingDialog(getResources().getString(R.string.folder_info_updating));
        } else
        {
            dismissLoadingDialog();
        }
        // The title toggle is checked last. From this point the isChecked-gated device callbacks
        // start updating the UI.
        startTimerReadThread();
        titleBarFragment.setChecked(true);
        musicPlayerFragment.setDeviceConnected(true);
    }

    private void dismissLoadingDialog()
    {
        // Dismissing with state loss avoids an exception if the activity has already saved its
        // state. Clearing the field makes the next show build a new dialog.
        if (loadingDialog != null)
        {
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
    }

    private void showLoadingDialog(String message)
    {
        // Only one loading dialog exists at a time. A repeated call just replaces its message and
        // refreshes it, as the steps of a connection do.
        if (loadingDialog == null)
        {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isAdded())
        {
            loadingDialog.show(getFragmentManager(), "loading_dialog");
        }
        loadingDialog.setMessage(message);
        loadingDialog.updateDisplay();
    }

    private void dismissMessageDialog()
    {
        if (messageDialog != null)
        {
            messageDialog.dismissAllowingStateLoss();
            messageDialog = null;
        }
    }

    private void showMessageDialog(int id, String msg)
    {
        // The same reuse as the loading dialog: created once, shown only if not yet added, and
        // then retargeted to the new type and text.
        if (messageDialog == null)
        {
            messageDialog = new MessageDialog(this);
            messageDialog.setListener(messageDialogListener);
            messageDialog.setCancelable(false);
        }
        if (!messageDialog.isAdded())
        {
            messageDialog.show(getFragmentManager(), "message_dialog");
        }
        messageDialog.setDialogType(id);
        messageDialog.setMessage(msg);
    }

    private boolean hasMatchingCache()
    {
        // Missing preferences default to 0, so a first run always returns false.
        int folderCount = (Integer) PrefsUtil.get(this, "app_data", "folder_max", 0);
        int trackCount = (Integer) PrefsUtil.get(this, "app_data", "track_max", 0);
        // The stored track count must equal the count the device last reported in
        // onTrackNumbersUpdate.
        if (folderCount > 0 && trackCount > 0 && trackCount == MainActivity.this.trackCount)
        {
            // Stored lists of 10 tracks or fewer are never reused, so a reload runs.
            if (trackCount > 10)
            {
                // trackIndex is 1-based, while the stored entries are 0-based. For example, track
                // 5 is compared with stored entry 4, first by track name and then by its folder
                // name against the current ID3 values.
                String trackStr = TrackStore.getTrackString(this, trackIndex - 1);
                String trackStrID3 = btService.getTrackId3Info().getTrackString();
                AppLog.debug("MainActivity", "trackStr: " + trackStr + "  trackStrID3: " + trackStrID3);
                if (trackStr.equals(trackStrID3))
                {
                    String folderStr = FolderStore.getFolderString(this, TrackStore.getFolderIndex(this, trackIndex - 1));
                    String folderStrID3 = btService.getFolderId3Info().getFolderString();
                    AppLog.debug("MainActivity", "folderStr: " + folderStr + "  folderID3: " + folderStrID3);
                    if (folderStr.equals(folderStrID3))
                    {
                        // Only when both names match are the stored lists loaded into the service
                        // and true returned.
                        btService.loadFolders(folderCount);
                        btService.loadTracks(trackCount);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void saveMusicPlayerInfo()
    {
        // Writes the two counts that hasMatchingCache compares, together with the lists that it
        // loads.
        PrefsUtil.put(this, "app_data", "folder_max", btService.getFolderCount());
        PrefsUtil.put(this, "app_data", "track_max", btService.getTrackCount());
        btService.saveFolders();
        btService.saveTracks();
    }

    private void initDevice(boolean playing)
    {
        // Requests the pages that restoreState later reads with getPageData: volume, DSP mode and
        // main input.
        btService.requestPageRead(DspParams.addrA[0]);
        btService.requestPageRead(DspParams.addrB[0]);
        btService.requestPageRead(0x061B);
        btService.requestPageRead(0x0621);
        btService.setPlaying(playing);
    }

    private void updateLoadingProgress(int progress)
    {
        if (loadingDialog != null)
        {
            loadingDialog.setProgress(progress);
        }
    }

    /**
     * Synchronized on the activity. Message.obtain takes a message from the shared pool instead of
     * allocating a new one each second.
     */
    private synchronized void sendUiMessage(int flag)
    {
        Message message = Message.obtain();
        message.what = flag;
        uiUpdate.sendMessage(message);
    }

    private void startFolderReload()
    {
        prepareListChange();
        // After a full listing on this connection, the player parameters are kept so the stored
        // lists stay valid.
        if (!musicReloading)
        {
            btService.resetMusicPlayerParams();
        }
        // The ID3 flags are cleared a second later. releaseResources removes this post if the
        // activity is destroyed before it runs.
        uiUpdate.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                btService.clearId3Flags();
            }
        }, 1000);
        // onMusicPlayerTrackID3Update consumes this flag and either reuses the lists or starts a
        // folder listing.
        awaitingFolderList = true;
        musicPlayerFragment.setUsbListMode(0, getResources().getString(R.string.folder_list));
    }

    private void startTrackReload()
    {
        prepareListChange();
        // Unlike a folder reload, this always resets the parameters, clears the flags at once and
        // empties the visible list. The next track ID3 update then starts a new folder listing.
        btService.resetMusicPlayerParams();
        btService.clearId3Flags();
        awaitingTrackList = true;
        musicPlayerFragment.setUsbListMode(0, getResources().getString(R.string.folder_list));
        musicPlayerFragment.clearUsbList();
        musicPlayerFragment.refreshUsbList();
    }

    @TargetApi(19)
    private void setTranslucentStatusBar(boolean on)
    {
        // Sets or clears the translucent status flag on the window attributes, then applies the
        // changed attributes.
        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on)
        {
            windowParams.flags |= bits;
        } else
        {
            windowParams.flags &= ~bits;
        }
        window.setAttributes(windowParams);
    }

    private void startBtService(String btAddress)
    {
        AppLog.debug("MainActivity", "startBTService: " + btAddress);
        // Stores the address in memory; saveBtAddress persists it only after onDeviceConnected.
        btServiceManager.setBtAddress(btAddress);
        a2dpManager.setAddress(btAddress);

        // The slot count, device ID and polled page are set before connectToDevice. The polled
        // page 0x0621 is the same page updateMainInput reads.
        btService.setSlotCount(0x078D);
        btService.setDeviceId(0x1070);
        btService.setPolledPage(0x0621);
        btService.connectToDevice(btAddress);
    }

    private void switchFragment()
    {
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Each case refreshes the fragment it shows. Any value other than 1 or 2 returns without
        // committing, so the transaction is dropped and the visible page stays as it was.
        switch (sourcePosition)
        {
            case 2:
                dspFragment.refreshDisplay();
                transaction.show(dspFragment);
                transaction.hide(musicPlayerFragment);
                break;
            case 1:
                musicPlayerFragment.onPlayerReady();
                transaction.show(musicPlayerFragment);
                transaction.hide(dspFragment);
                break;
            default:
                return;
        }
        transaction.commit();
    }

    private void updateMainInput()
    {
        // Called once a second from the timer message. While disconnected, the last known input is
        // kept.
        if (btService.isConnected())
        {
            mainInput = btService.getPageData(0x0621) & 0x0f;
            AppLog.debug("MainActivity", "mainInputVal: " + mainInput);
            dspFragment.setCurrentTab(mainInput);
            musicPlayerFragment.setPlaylistType(mainInput);
        }
    }

    private void startTimerReadThread()
    {
        // The flag stops a second thread from starting while one is running.
        if (!timerReading)
        {
            AppLog.debug("MainActivity", "timerReadThreadStart");
            timerReading = true;
            timerReadThread = new TimerReadThread();
            timerReadThread.start();
        }
    }

    private void stopTimerReadThread()
    {
        AppLog.debug("MainActivity", "timerReadThreadStop");
        // Only clears the flag. The thread leaves its loop at its next check, up to about a second
        // later.
        timerReading = false;
    }

    private void dismissDeviceListDialog()
    {
        if (deviceListDialog != null)
        {
            deviceListDialog.dismissAllowingStateLoss();
            deviceListDialog = null;
        }
    }

    private void showDeviceListDialog()
    {
        // Built once with its listener. Selecting a device calls startBtService and closes the
        // dialog.
        if (deviceListDialog == null)
        {
            deviceListDialog = new DeviceListDialog(this);
            deviceListDialog.setListener(deviceListDialogListener);
            deviceListDialog.setCancelable(false);
        }
        if (!deviceListDialog.isAdded())
        {
            deviceListDialog.show(getFragmentManager(), "device_list_dialog");
        }
    }

    private void prepareListChange()
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Gives the Bluetooth enable request a chance to handle the result; it reacts only to
        // request code 1.
        btServiceManager.handleEnableResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ===== 下面是Activity的生命周期方法 =====
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        titleBarFragment = new TitleBarFragment();
        titleBarFragment.setTitleBarListener(titleBarListener);
        musicPlayerFragment = new MusicPlayerFragment();
        musicPlayerFragment.setPlaybackControl(musicPlayerListener);
        dspFragment = new DspFragment();
        dspFragment.setListener(dspListener);

        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.layout_titlebar, titleBarFragment);
        transaction.add(R.id.layout_dsp, dspFragment);
        transaction.add(R.id.layout_musicplayer, musicPlayerFragment);
        // All three fragments are added, but the DSP fragment starts hidden. sourcePosition 2 then
        // makes switchFragment show DSP once BTService binds.
        transaction.hide(dspFragment);
        transaction.commit();

        sourcePosition = 2;

        btServiceManager = new BtServiceManager(this);
        btServiceManager.bindBtService();

        audioServiceManager = new AudioServiceManager(this);
        audioServiceManager.bindAudioService();

        a2dpManager = new A2dpManager(this);
        a2dpManager.setListener(a2dpListener);

        toastHelper = new ToastHelper(this);

        // The status bar tint needs API 19, so older systems keep the default bars.
        if (android.os.Build.VERSION.SDK_INT >= 19)
        {
            setTranslucentStatusBar(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.color_background_title);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        phoneReceiver = new PhoneReceiver();
        // The callback is static on PhoneReceiver, and releaseResources sets it back to null.
        PhoneReceiver.setCallback(phoneListener);

        AppSetup.setup(this);
    }

    /**
     * With outState left empty, no fragment or view state reaches a recreated activity. onCreate
     * always adds three new fragments anyway.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Intentionally does not call super
    }

    @Override
    protected void onDestroy()
    {
        releaseResources();
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        logOnStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        logOnResume();
    }

    @Override
    protected void onPause()
    {
        logOnPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        logOnStop();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only request code 2560. When read access to external storage is granted, the
        // music fragment's playback is stopped.
        if (requestCode == 2560)
        {
            if (grantResults != null && permissions != null)
            {
                for (int i = 0; i < grantResults.length; i++)
                {
                    AppLog.debug("MainActivity", String.format("permissions[%d]: ", i) + permissions[i] + String.format(" grantResults: %d", grantResults[i]));
                    if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                    {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        {
                            musicPlayerFragment.stopAudioPlayback();
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is always consumed and asks for confirmation first. The volume keys are taken over
        // only while connected with input 7; otherwise false lets the system handle them.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            showExitDialog();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            if (btService.isConnected() && mainInput == 7)
            {
                musicPlayerFragment.addVolume();
                return true;
            } else
            {
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            if (btService.isConnected() && mainInput == 7)
            {
                musicPlayerFragment.subVolume();
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void releaseResources()
    {
        AppLog.debug("MainActivity", "onDestroy");
        // Drops the pending handler work, such as a delayed restoreState or clearId3Flags, so it
        // cannot run after destruction. The phone callback is detached before both services are
        // unbound.
        uiUpdate.removeCallbacksAndMessages(null);
        PhoneReceiver.setCallback(null);
        btServiceManager.unbindBtService();
        audioServiceManager.unbindAudioService();
    }

    private void logOnStart()
    {
        AppLog.debug("MainActivity", "onStart");
    }

    private void logOnResume()
    {
        AppLog.debug("MainActivity", "onResume");
    }

    private void logOnPause()
    {
        AppLog.debug("MainActivity", "onPause");
    }

    private void logOnStop()
    {
        AppLog.debug("MainActivity", "onStop");
    }

    private class AudioServiceManager
    {
        private Context context;
        /**
         * Once bound, the playback service goes to the music fragment; a disconnect only clears
         * the field.
         */
        private ServiceConnection audioServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                audioService = ((AudioPlayService.AudioPlayBinder) service).getService();
                musicPlayerFragment.bindAudioService(audioService);
                AppLog.debug("MainActivity", "onServiceConnected Service: " + audioService.toString());
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                AppLog.debug("MainActivity", "onServiceDisconnected Service: " + audioService.toString());
                audioService = null;
            }
        };

        public AudioServiceManager(Context context)
        {
            this.context = context;
        }

        public void bindAudioService()
        {
            Intent intent = new Intent(context, AudioPlayService.class);
            // BIND_AUTO_CREATE starts the service if needed for as long as the binding lasts. The
            // connection is released in releaseResources.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        public void unbindAudioService()
        {
            unbindService(audioServiceConnection);
        }

    }

    @SuppressLint("MissingPermission")
    private class BtServiceManager
    {
        private String btAddress;
        private Context context;
        private ServiceConnection btServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // The callback is set first, so device events reach btServiceListener from the
                // moment the service is available. switchFragment then shows the starting page.
                btService = ((BTService.LocalBinder) service).getService();
                btService.setCallback(btServiceListener);
                dspFragment.setBtService(btService);
                AppLog.debug("MainActivity", "onServiceConnected Service: " + btService.toString());
                switchFragment();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                AppLog.debug("MainActivity", "onServiceDisconnected Service: " + btService.toString());
                btService = null;
            }
        };

        public BtServiceManager(Context context)
        {
            this.context = context;
        }

        private void connectBluetooth()
        {
            final BluetoothManager btManager = (BluetoothManager) MainActivity.this.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = btManager.getAdapter();
            // There are three outcomes: no adapter shows a toast, a disabled adapter asks the user
            // to enable it, and an enabled adapter starts the device search.
            if (bluetoothAdapter == null)
            {
                toastHelper.show(getResources().getString(R.string.bt_useless));
            } else if (!bluetoothAdapter.isEnabled())
            {
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 1 is the value handleEnableResult checks for in onActivityResult.
                startActivityForResult(enableBtIntent, 1);
            } else
            {
                searchDevices();
                toastHelper.show(getResources().getString(R.string.bt_opened));
            }
        }

        private void handleEnableResult(int requestCode, int resultCode, Intent data)
        {
            if (requestCode == 1)
            {
                if (resultCode == RESULT_OK)
                {
                    searchDevices();
                    toastHelper.show(getResources().getString(R.string.bt_open_successful));
                } else if (resultCode == RESULT_CANCELED)
                {
                    toastHelper.show(getResources().getString(R.string.bt_open_fail));
                }
            }
        }

        private void searchDevices()
        {
            String address = loadBtAddress();
            // When nothing is saved, loadBtAddress returns the same default compared here, so the
            // user picks a device from the list. A saved address starts discovery for that device
            // instead.
            if (address.equals("00:00:00:00:00:00"))
            {
                showDeviceListDialog();
            } else
            {
                btService.startBTDiscovery();
                showLoadingDialog(getResources().getString(R.string.device_searching));
            }
        }

        public String getBtAddress()
        {
            // Returns the address of the current connection attempt; loadBtAddress returns the one
            // persisted from the last successful connection.
            return btAddress;
        }

        public String loadBtAddress()
        {
            return (String) PrefsUtil.get(context, "app_data", "bt_address", "00:00:00:00:00:00");
        }

        public void setBtAddress(String btAddress)
        {
            this.btAddress = btAddress;
        }

        public void bindBtService()
        {
            Intent intent = new Intent(context, BTService.class);
            bindService(intent, btServiceConnection, Context.BIND_AUTO_CREATE);
        }

        public void unbindBtService()
        {
            unbindService(btServiceConnection);
        }

        public void saveBtAddress()
        {
            PrefsUtil.put(context, "app_data", "bt_address", getBtAddress());
        }
    }

    private class TimerReadThread extends Thread
    {
        @Override
        public void run()
        {
            super.run();
            // Sends message 0 once a second while timerReading is true. An interrupt is only
            // printed and does not end the loop; only clearing the flag does.
            while (timerReading)
            {
                sendUiMessage(0);
                try
                {
                    Thread.sleep(1000);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            AppLog.debug("MainActivity", "TimerReadThread Over!");
        }
    }

    private void selectFolder(int position)
    {
        currentFolder = position;
        // Switches to track mode with the folder name and a trailing slash as the title, then
        // rebuilds the rows.
        musicPlayerFragment.setUsbListMode(1, btService.getFolder(currentFolder).getFolderString() + "/");
        musicPlayerFragment.clearUsbList();
        musicPlayerFragment.refreshUsbList();

        int startTrackID = btService.getFolder(currentFolder).getTrackStartIndex();
        int trackCount = btService.getFolder(currentFolder).getTrackNum();
        boolean trackFound = false;

        // Rows follow the folder's contiguous track IDs. With start 10 and 3 tracks, tracks 10, 11
        // and 12 fill rows 0 to 2. The row matching currentTrackId is highlighted and scrolled to;
        // if none matches, the list scrolls to the top.
        for (int i = 0; i < trackCount; i++)
        {
            TrackInfo track = btService.getTrack(startTrackID + i);
            musicPlayerFragment.setUsbTrackInfo(i, i, track.getTrackString());
            if (currentTrackId == track.getTrackCluster())
            {
                musicPlayerFragment.setUsbPosition(i);
                musicPlayerFragment.scrollUsbList(i);
                trackFound = true;
            }
        }
        if (!trackFound)
        {
            musicPlayerFragment.scrollUsbList(0);
        }
    }

    private void showExitDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(getResources().getString(R.string.exit_warn));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // finish() ends in onDestroy, which releases the callbacks and the service
                // bindings.
                finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
