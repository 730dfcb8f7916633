package com.talrorel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The properties of one session: the product defaults, then the session's own
 * &lt;name&gt;.properties (working directory, else class path), then the system properties.
 */
public class TalrorelProperties extends Properties {

    private static final long serialVersionUID = 1L;

    public static final String TRUE = "true";

    public static final String FALSE = "false";

    /** Properties with the product defaults only. */
    public TalrorelProperties() {
        // The resource is relative to this class's package. If it is missing, loadFrom skips it
        // and the map starts empty.
        loadFrom(TalrorelProperties.class.getResourceAsStream("talrorel.properties"));
    }

    /**
     * Properties of the named session.
     *
     * @param name the session name
     * @throws TalrorelException if the session's properties file cannot be read
     */
    public TalrorelProperties(String name) throws TalrorelException {
        this();
        // Relative to the working directory.
        File file = new File(name + ".properties");
        try {
            if (file.isFile()) {
                loadFrom(new FileInputStream(file));
            } else {
                // The class loader resolves from the class path root, unlike the package-relative
                // defaults. A missing resource is no error.
                loadFrom(TalrorelProperties.class.getClassLoader().getResourceAsStream(name + ".properties"));
            }
        } catch (IOException e) {
            // loadFrom turns read errors into IllegalStateException, so only opening the file
            // lands here.
            throw new TalrorelException(TalrorelException.PROPERTY_FILE_NOT_FOUND_ERROR, file.getPath(), e);
        }
        // Put last, so system properties override both the session file and the defaults.
        putAll(System.getProperties());
    }

    private void loadFrom(InputStream in) {
        if (in != null) {
            try {
                try {
                    // A later load overwrites the keys of an earlier one.
                    super.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The value of the key; fails with code 4 when it is not set. */
    public String get(String key) throws TalrorelException {
        String value = getProperty(key);
        if (value == null) {
            throw new TalrorelException(TalrorelException.PROPERTY_NOT_FOUND_ERROR, key);
        }
        return value;
    }

    public String get(String key, String defaultValue) {
        return getProperty(key, defaultValue);
    }

    public void set(String key, String value) {
        setProperty(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getProperty(key);
        // Only "true", ignoring case, gives true after trimming. E.g. " TRUE " is true and "yes"
        // is false.
        return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }

    public int getInt(String key, int defaultValue) {
        String value = getProperty(key);
        // Text that is not a number throws NumberFormatException instead of returning the default.
        // E.g. "24 " gives 24.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
