package pro.usura.usuraknob;

/**
 * Stand-in for the outside knob library's listener, written from its callers: onAngleChange(angle)
 * reports each new angle the user turns the knob to.
 */
public interface OnAngleChangeListener {
    void onAngleChange(float angle);
}
