package eelk.koguja.lib.util;

import java.util.ResourceBundle;

/**
 * Texts and error messages from the library's resource bundles.
 */
public class Resources {
    /**
     * Loaded when the class is initialised. A missing bundle makes that initialisation fail.
     */
    private static final ResourceBundle texts = ResourceBundle.getBundle("eelk.koguja.lib.util.Texts");
    private static final ResourceBundle errors = ResourceBundle.getBundle("eelk.koguja.lib.util.Errors");

    /**
     * @param key key
     * @return text for the key
     */
    public static String getString(String key) {
        // An unknown key throws MissingResourceException.
        return texts.getString(key);
    }

    /**
     * @param key key
     * @return error message for the key
     */
    public static String getErrString(String key) {
        return errors.getString(key);
    }
}
