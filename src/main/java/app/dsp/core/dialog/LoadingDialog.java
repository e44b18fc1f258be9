package app.dsp.core.dialog;

import android.app.DialogFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravevel.ads_psd8s.R;

/**
 * A message with a percentage bar. The values may be set before the view exists (show is
 * committed later), so they are stored and applied again when the view is created.
 */
public class LoadingDialog extends DialogFragment {

    private TextView messageText;
    private ProgressBar progressBar;
    private TextView percentText;

    private String message = "";

    // -1 until the first setProgress, which keeps the bar hidden
    private int progress = -1;

    /**
     * The context is not kept; the view comes from the inflater in onCreateView.
     */
    public LoadingDialog(Context context) {
    }

    private void showProgress() {
        if (progressBar == null || progress < 0) return;

        progressBar.setVisibility(View.VISIBLE);
        percentText.setVisibility(View.VISIBLE);

        progressBar.setProgress(progress);
        percentText.setText(String.format("%d%%", progress));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_loading, container, false);

        messageText = (TextView) v.findViewById(R.id.tv_loading_message);
        progressBar = (ProgressBar) v.findViewById(R.id.pb_loading);
        percentText = (TextView) v.findViewById(R.id.tv_loading_percent);

        updateDisplay();
        showProgress();

        return v;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Shows the message last given to setMessage.
     */
    public void updateDisplay() {
        if (messageText != null) {
            messageText.setText(message);
        }
    }

    public void setProgress(int percent) {
        progress = percent;

        showProgress();
    }
}
