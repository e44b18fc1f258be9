package app.dsp.ui;

import android.app.Fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravevel.ads_psd8s.R;

import java.util.ArrayList;

/**
 * The amplifier's USB list: the folders in mode 0 and one folder's tracks in mode 1. Every setter
 * keeps its value in a field, so it may run before the view exists; onCreateView applies them all.
 */
public class UsbPlayFragment extends Fragment {
    private static final int PLAYING_COLOR = 0xFF90CAF9;

    private RowAdapter adapter;
    private UsbPlayListener listener;
    private ListView listView;
    // 0 lists the folders, 1 the tracks of one folder
    private int mode = 0;
    // The playing row, or -1 for none
    private int position = -1;
    private Button refreshButton;
    /**
     * Rows are kept by index, so a row may arrive before the ones above it; those stay empty.
     */
    private final ArrayList<String> rows = new ArrayList<String>();
    // The row to scroll to, or -1 for none
    private int scrollRow = -1;
    private String status = "";
    private TextView statusText;
    private String title = "";
    private TextView titleText;

    /**
     * A tap on the title goes back to the folders, but only from the track list. The refresh
     * button asks to list the media again.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == UsbPlayFragment.this.titleText) {
                if (UsbPlayFragment.this.mode == 1) {
                    UsbPlayFragment.this.listener.onUsbBack();
                }
            } else if (view == UsbPlayFragment.this.refreshButton) {
                UsbPlayFragment.this.listener.onUsbRefresh();
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
            UsbPlayFragment.this.listener.onUsbRowSelected(row);
        }
    };

    /**
     * Reports the mode on every press. Returning false leaves the event to the list, so scrolling
     * and row taps still work.
     */
    private View.OnTouchListener listTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                UsbPlayFragment.this.listener.onUsbListTouch(UsbPlayFragment.this.mode);
            }
            return false;
        }
    };

    /**
     * Shows each row as a single line and paints the playing row with PLAYING_COLOR.
     */
    private class RowAdapter extends ArrayAdapter<String> {
        RowAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, UsbPlayFragment.this.rows);
        }

        @Override
        public View getView(int row, View convertView, ViewGroup parent) {
            View view = super.getView(row, convertView, parent);
            view.setBackgroundColor(row == UsbPlayFragment.this.position ? PLAYING_COLOR : Color.TRANSPARENT);
            return view;
        }
    }

    /**
     * Puts a name at a row index, padding with empty rows up to it.
     */
    private void putRow(int index, String name) {
        while (this.rows.size() <= index) {
            this.rows.add("");
        }
        this.rows.set(index, name);
        refreshRows();
    }

    private void refreshRows() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    private void scrollToRow() {
        if (this.listView != null && this.scrollRow >= 0) {
            this.listView.setSelection(this.scrollRow);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usb_play, container, false);
        this.titleText = (TextView) view.findViewById(R.id.tv_usb_title);
        this.titleText.setOnClickListener(this.clickListener);
        this.titleText.setText(this.title);
        this.refreshButton = (Button) view.findViewById(R.id.btn_usb_refresh);
        this.refreshButton.setOnClickListener(this.clickListener);
        this.statusText = (TextView) view.findViewById(R.id.tv_usb_status);
        this.statusText.setText(this.status);
        this.adapter = new RowAdapter(inflater.getContext());
        this.listView = (ListView) view.findViewById(R.id.lv_usb_play);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this.itemClickListener);
        this.listView.setOnTouchListener(this.listTouchListener);
        scrollToRow();
        return view;
    }

    @Override
    public void onDestroy() {
        this.listener = null;
        super.onDestroy();
    }

    public void setListener(UsbPlayListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the mode (0 folders, 1 tracks) and the title above the rows. The rows are left as they
     * are; clearRows clears them.
     */
    public void setMode(int mode, String title) {
        this.mode = mode;
        this.title = title;
        if (this.titleText != null) {
            this.titleText.setText(title);
        }
    }

    /**
     * Clears the rows together with the playing mark and the scroll target.
     */
    public void clearRows() {
        this.rows.clear();
        this.position = -1;
        this.scrollRow = -1;
        refreshRows();
    }

    public void showRows() {
        refreshRows();
    }

    public void setFileInfo(int index, String name) {
        putRow(index, name);
    }

    /**
     * Both callers pass the same row twice; the row is taken from index.
     */
    public void setTrackInfo(int index, int index2, String name) {
        putRow(index, name);
    }

    public void setPosition(int row) {
        this.position = row;
        refreshRows();
    }

    /**
     * Scrolls the list so that the row is shown.
     */
    public void scrollTo(int row) {
        this.scrollRow = row;
        scrollToRow();
    }

    public void setStatusText(String text) {
        this.status = text;
        if (this.statusText != null) {
            this.statusText.setText(text);
        }
    }
}
