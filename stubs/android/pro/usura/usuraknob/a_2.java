package pro.usura.usuraknob;

/**
 * Stand-in for the outside knob library's listener, written from its callers: a(angle) reports
 * each new angle the user turns the knob to.
 */
public interface a_2 {
    void a(float angle);
}
