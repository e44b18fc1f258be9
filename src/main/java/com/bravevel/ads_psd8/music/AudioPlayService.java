package com.bravevel.ads_psd8.music;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.dsp.ui.AudioPlayListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Plays the audio files under the public Music folder, sub-folders included, in path order. All
 * state goes to one AudioPlayListener, which must be set before anything is played.
 */
public class AudioPlayService extends Service {
    private static final String[] EXTENSIONS = {".mp3", ".wav", ".flac", ".ogg", ".m4a", ".aac", ".wma", ".ape", ".opus"};

    private final IBinder binder = new AudioPlayBinder();
    // The current index into files; it is kept even while nothing plays.
    private int current = 0;
    private final List<File> files = new ArrayList<File>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioPlayListener listener;
    // 0 repeats the whole list, 2 repeats one track
    private int loopMode = 0;
    // Null until the first play, and again after stop
    private MediaPlayer player;
    private boolean playing = false;
    private final Random random = new Random();
    private boolean shuffle = false;

    /**
     * Reports the position once a second while playing.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            reportProgress();
            AudioPlayService.this.handler.postDelayed(this, 1000);
        }
    };

    /**
     * At a track's end repeat-one plays the same file again, and otherwise next picks the
     * following (or, with shuffle, a random) file.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (AudioPlayService.this.loopMode == 2) {
                play(AudioPlayService.this.current);
            } else {
                next();
            }
        }
    };

    public class AudioPlayBinder extends Binder {
        public AudioPlayService getService() {
            return AudioPlayService.this;
        }
    }

    private static boolean isAudio(String name) {
        String lower = name.toLowerCase();
        for (String extension : EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private static String titleOf(File file) {
        String name = file.getName();
        return name.substring(0, name.lastIndexOf('.'));
    }

    /**
     * Collects the audio files under dir. An unreadable folder lists as null and adds nothing.
     */
    private void scan(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                scan(child);
            } else if (isAudio(child.getName())) {
                this.files.add(child);
            }
        }
    }

    private void loadFiles() {
        this.files.clear();
        this.current = 0;
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
        Collections.sort(this.files);
    }

    private void releasePlayer() {
        this.handler.removeCallbacks(this.progressTask);
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void reportProgress() {
        this.listener.onAudioPlayProgress(this.player.getCurrentPosition() / 1000, this.player.getDuration() / 1000);
    }

    private void setPlaying(boolean playing) {
        this.playing = playing;
        this.listener.onAudioPlayStateChange(playing);
        this.handler.removeCallbacks(this.progressTask);
        if (playing) {
            this.handler.post(this.progressTask);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loadFiles();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public void setListener(AudioPlayListener listener) {
        this.listener = listener;
    }

    /**
     * The titles of the files in play order, each the file name without its extension.
     */
    public List<String> getTitles() {
        List<String> titles = new ArrayList<String>();
        for (File file : this.files) {
            titles.add(titleOf(file));
        }
        return titles;
    }

    /**
     * Starts the file at index from its beginning. An empty list plays nothing and reports so.
     */
    public void play(int index) {
        if (this.files.isEmpty()) {
            setPlaying(false);
            return;
        }
        releasePlayer();
        this.current = index;
        File file = this.files.get(index);
        this.player = new MediaPlayer();
        this.player.setOnCompletionListener(this.completionListener);
        try {
            this.player.setDataSource(file.getAbsolutePath());
            this.player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            releasePlayer();
            setPlaying(false);
            return;
        }
        this.player.start();
        this.listener.onAudioPlayId3Change(titleOf(file));
        this.listener.onAudioPlayFolderChange(file.getParentFile().getName());
        this.listener.onAudioPlayTrackChange(index + 1, this.files.size());
        setPlaying(true);
    }

    /**
     * Pauses or resumes. With nothing loaded yet it starts the current file.
     */
    public void togglePlayPause() {
        if (this.player == null) {
            play(this.current);
        } else if (this.playing) {
            this.player.pause();
            setPlaying(false);
        } else {
            this.player.start();
            setPlaying(true);
        }
    }

    /**
     * Plays the following file, wrapping to the first. With shuffle on it plays a random other
     * file instead.
     */
    public void next() {
        if (this.files.isEmpty()) {
            return;
        }
        int size = this.files.size();
        int index = (this.current + 1) % size;
        if (this.shuffle && size > 1) {
            // Adding 1..size-1 and wrapping never lands on the current file.
            index = (this.current + 1 + this.random.nextInt(size - 1)) % size;
        }
        play(index);
    }

    /**
     * Plays the file before the current one, wrapping to the last.
     */
    public void previous() {
        if (this.files.isEmpty()) {
            return;
        }
        int size = this.files.size();
        play((this.current - 1 + size) % size);
    }

    public boolean isShuffle() {
        return this.shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
        this.listener.onAudioPlayShuffleChange(shuffle);
    }

    public int getLoopMode() {
        return this.loopMode;
    }

    /**
     * 0 repeats the whole list and 2 repeats one track.
     */
    public void setLoopMode(int loopMode) {
        this.loopMode = loopMode;
        this.listener.onAudioPlayLoopChange(loopMode);
    }

    public boolean isPlaying() {
        return this.playing;
    }

    /**
     * Stops playback and reads the Music folder again, starting over at the first file.
     */
    public void stop() {
        releasePlayer();
        setPlaying(false);
        loadFiles();
    }
}
