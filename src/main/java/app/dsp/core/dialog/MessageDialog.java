package app.dsp.core.dialog;

import android.app.DialogFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravevel.ads_psd8s.R;

/**
 * A message with OK and Cancel, reported with the dialog type to a MessageDialogListener. The
 * message may be set before the view exists, so it is stored and applied when the view is created.
 */
public class MessageDialog extends DialogFragment {

    private TextView messageText;
    private Button okButton;

    private int dialogType;
    private String message = "";

    private MessageDialogListener listener;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onMessageAction(dialogType, v == okButton);
        }
    };

    /**
     * The context is not kept; the view comes from the inflater in onCreateView.
     */
    public MessageDialog(Context context) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_message, container, false);

        messageText = (TextView) v.findViewById(R.id.tv_message_text);
        messageText.setText(message);

        okButton = (Button) v.findViewById(R.id.btn_message_ok);
        okButton.setOnClickListener(clickListener);

        v.findViewById(R.id.btn_message_cancel).setOnClickListener(clickListener);

        return v;
    }

    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    public void setMessage(String message) {
        this.message = message;

        if (messageText != null) {
            messageText.setText(message);
        }
    }

    public void setListener(MessageDialogListener l) {
        listener = l;
    }
}
