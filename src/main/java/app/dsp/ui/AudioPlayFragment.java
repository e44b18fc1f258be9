package app.dsp.ui;

import android.app.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravevel.ads_psd8.music.AudioPlayService;
import com.bravevel.ads_psd8s.R;

import java.util.ArrayList;

/**
 * Lists the local audio files of an AudioPlayService and passes the player controls on to it.
 * Until setPlayService is called the list stays empty and the controls do nothing.
 */
public class AudioPlayFragment extends Fragment {
    private ArrayAdapter<String> adapter;
    private AudioPlayListener listener;
    private ListView listView;
    private AudioPlayService service;
    private final ArrayList<String> titles = new ArrayList<String>();

    // Rows are only listed once a service is set, so a tap always has one.
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
            AudioPlayFragment.this.service.play(row);
        }
    };

    /**
     * Fills the list from the service. Before the view exists this does nothing, and onCreateView
     * calls it again.
     */
    private void showList() {
        if (this.adapter != null) {
            this.titles.clear();
            this.titles.addAll(this.service.getTitles());
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_play, container, false);
        this.adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, this.titles);
        this.listView = (ListView) view.findViewById(R.id.lv_audio_play);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this.itemClickListener);
        if (this.service != null) {
            showList();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        this.listener = null;
        super.onDestroy();
    }

    /**
     * Must be called before setPlayService, which hands this listener on to the service.
     */
    public void setListener(AudioPlayListener listener) {
        this.listener = listener;
    }

    public void setPlayService(AudioPlayService service) {
        this.service = service;
        this.service.setListener(this.listener);
        showList();
    }

    public void togglePlayPause() {
        if (this.service != null) {
            this.service.togglePlayPause();
        }
    }

    public void playNext() {
        if (this.service != null) {
            this.service.next();
        }
    }

    public void playPrevious() {
        if (this.service != null) {
            this.service.previous();
        }
    }

    public void toggleShuffle() {
        if (this.service != null) {
            this.service.setShuffle(!this.service.isShuffle());
        }
    }

    /**
     * Switches between repeat-all (0) and repeat-one (2).
     */
    public void switchLoopMode() {
        if (this.service != null) {
            this.service.setLoopMode(this.service.getLoopMode() == 2 ? 0 : 2);
        }
    }

    public boolean isPlaying() {
        return this.service != null && this.service.isPlaying();
    }

    /**
     * Stops playback and lists the files again, for example once storage may be read.
     */
    public void stop() {
        if (this.service != null) {
            this.service.stop();
            showList();
        }
    }
}
