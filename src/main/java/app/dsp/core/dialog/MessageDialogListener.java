package app.dsp.core.dialog;

public interface MessageDialogListener {
    /**
     * dialogType is the value given to MessageDialog.setDialogType; positive is true for OK.
     */
    void onMessageAction(int dialogType, boolean positive);
}
