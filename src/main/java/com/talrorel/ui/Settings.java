package com.talrorel.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A singleton class that wraps the application settings.
 * Settings are stored in a Java properties file in user's home directory.
 *
 */
class Settings {

    /**
     * Properties are held statically and shared by every caller of getInstance.
     */
    private static Settings instance;
    private static Properties properties = new Properties();
    private static String filePath;

    /**
     * Loads the settings file for the product from the user's home
     * directory into the internal properties.
     *
     * @param swing  the application whose settings are loaded
     */
    private static void load(AbstractSwing swing) {
        // Non-interactive runs never read a file, and filePath stays null.
        if (!swing.isInteractive()) return;
        InputStream stream = null;

        String fileName =
        		".talrorel." + swing.getProductName().replace(' ', '_') + ".cfg";
        fileName = fileName.toLowerCase();
        
        Settings.filePath =
                System.getProperty("user.home") + File.separator + fileName;
        
        try {
            stream = new FileInputStream(Settings.filePath);
            properties.load(stream);
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    void save(AbstractSwing swing) throws Exception {
        // Must follow a getInstance call that loaded, since filePath is set only in load.
        if (!swing.isInteractive()) return;
        OutputStream stream = new FileOutputStream(filePath);

        try {
            properties.store(stream, "Talrorel configuration file");
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    String get(String key) {
        return properties.getProperty(key);
    }

    String getWithDefault(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    void set(String key, String value) {
        properties.setProperty(key, value);
    }

    static Settings getInstance(AbstractSwing swing) {
        // The lock is the static properties object, so only one instance is created and the file
        // is loaded once.
        synchronized(properties) {
            if (instance == null) {
                instance = new Settings();
                try {
                    Settings.load(swing);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return instance;
    }
}
