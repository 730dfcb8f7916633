package com.talrorel.util;

import java.util.ResourceBundle;

/**
 * The texts of the windows, from the bundle com/talrorel/util/i18n.properties.
 */
public class I18n {

    /**
     * Loaded once at class initialization. A missing bundle fails that initialization.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.talrorel.util.i18n");

    public static String getText(String key) {
        return BUNDLE.getString(key);
    }
}
