/*
 * Shows a title bar with two toggle buttons and reports each click to a TitleBarListener. The
 * report carries an index and the toggle's new checked state: 0 for the device-connect toggle, 1
 * for the page toggle. The listener is given through setTitleBarListener before clicks arrive and
 * is cleared in onDestroy. setChecked keeps a separate flag in step with the device-connect
 * toggle, and isChecked returns that flag rather than reading the button.
 */
package app.dsp.ui;

import android.app.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.ads_psd8s.R;

public class TitleBarFragment extends Fragment {
    /**
     * Changes only through setChecked; a user click on the toggle does not update it.
     */
    private boolean checked = false;
    private ToggleButton devConnectToggle;
    private TitleBarListener listener;
    private ToggleButton pageToggle;
    private View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A click arrives after the toggle has flipped, so isChecked reports the new state.
            if (view == TitleBarFragment.this.devConnectToggle) {
                TitleBarFragment.this.listener.onTitleBarToggle(0, TitleBarFragment.this.devConnectToggle.isChecked());
            } else if (view == TitleBarFragment.this.pageToggle) {
                TitleBarFragment.this.listener.onTitleBarToggle(1, TitleBarFragment.this.pageToggle.isChecked());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_title_bar, container, false);
        TextView titleText = (TextView) view.findViewById(R.id.tv_titlebar);
        this.devConnectToggle = (ToggleButton) view.findViewById(R.id.btn_dev_connect);
        this.devConnectToggle.setOnClickListener(this.toggleClickListener);
        this.pageToggle = (ToggleButton) view.findViewById(R.id.btn_page);
        this.pageToggle.setOnClickListener(this.toggleClickListener);
        return view;
    }

    @Override
    public void onDestroy() {
        this.listener = null;
        super.onDestroy();
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // Writes to the toggle, so it needs onCreateView to have run first.
        this.devConnectToggle.setChecked(checked);
    }

    public void setTitleBarListener(TitleBarListener listener) {
        this.listener = listener;
    }
}
