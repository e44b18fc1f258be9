package app.dsp.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values in a named SharedPreferences file. The value's type (Integer,
 * Boolean or String) picks the getter or setter.
 */
public class PrefsUtil {

    /**
     * Returns the stored value, or defaultValue when the key is absent, as the default's type.
     */
    public static Object get(Context context, String file, String key, Object defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);

        if (defaultValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defaultValue);
        }

        return prefs.getString(key, (String) defaultValue);
    }

    /**
     * Anything that is not an Integer or Boolean is stored as a String; a null String removes
     * the key.
     */
    public static void put(Context context, String file, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();

        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }

        editor.apply();
    }
}
