/*
 * Shows a rotary knob with a progress bar and a number, mapping the knob's angle linearly onto the
 * range 0 to maxValue. When the knob reports a new angle, angleListener updates the bar and the
 * text and forwards the value to the KnobListener. setValue works the other way, turning a value
 * into an angle. minAngle and maxAngle are read from the knob view in onCreateView, so the
 * conversions and setValue rely on the views having been created.
 */
package app.dsp.ui;

import android.app.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dsp.core.util.AppLog;

import com.bravevel.ads_psd8.view.ProgressBarView;
import com.bravevel.ads_psd8s.R;

import pro.usura.usuraknob.KnobView;
import pro.usura.usuraknob.OnAngleChangeListener;

public class KnobFragment extends Fragment {

    private TextView valueText;

    private KnobView knobView;

    private float minAngle, maxAngle, knobAngle;

    private ProgressBarView progressBar;

    private KnobListener listener;

    private int value = 0;
    /**
     * Upper end of the value range, also used as the progress bar's maximum.
     */
    private int maxValue = 60;

    private OnAngleChangeListener angleListener = new OnAngleChangeListener() {

        @Override
        public void onAngleChange(float angle) {
            AppLog.log("KnobFragment", "angle: "+angle);
            value = angleToValue(angle);

            progressBar.setProgress(value);
            valueText.setText(String.format("%d", value));

            listener.onValueChanged(value);
        }
    };

    private int angleToValue(float angle) {
        // Linear map truncated toward zero; for example, with minAngle 0 and maxAngle 300, angle
        // 150 gives 30.
        return (int) ((angle-minAngle) / (maxAngle-minAngle) * maxValue);
    }

    private float valueToAngle(int value) {
        // Inverse of angleToValue, so a value given to setValue lands on the matching angle.
        return ((float) value / maxValue) * (maxAngle - minAngle) + minAngle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_knob, container, false);

        valueText = (TextView) v.findViewById(R.id.tv_knob_value);

        knobView = (KnobView) v.findViewById(R.id.knob);
        knobView.setListener(angleListener);

        progressBar = (ProgressBarView) v.findViewById(R.id.progressbar_view);
        progressBar.setMax(maxValue);
        progressBar.setProgress(value);

        minAngle = knobView.getMinAngle();
        maxAngle = knobView.getMaxAngle();
        knobAngle = valueToAngle(value);
        knobView.setCurrentAngle(knobAngle);

        valueText.setText(String.format("%d", value));

        return v;
    }

    @Override
    public void onDestroy() {
        listener = null;

        super.onDestroy();
    }

    public void setListener(KnobListener l) {
        listener = l;
    }

    /**
     * Does not call the listener itself, so a value pushed in from outside is not passed back out
     * through onValueChanged.
     */
    public void setValue(int value) {
        this.value = value;

        progressBar.setProgress(value);
        valueText.setText(String.format("%d", value));

        knobAngle = valueToAngle(this.value);
        knobView.setCurrentAngle(knobAngle);
        // Requests a redraw so the knob shows the new angle.
        knobView.invalidate();
    }

}
