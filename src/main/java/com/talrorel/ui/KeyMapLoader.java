package com.talrorel.ui;

import com.talrorel.Key;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.LinkedHashMap;
import com.talrorel.util.Util;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.KeyStroke;

/**
 * Contains code for loading key maps.
 *
 */
public class KeyMapLoader {

    /**
     * Verifies that the key map source exists at the URL source, and provided
     * the correct access permissions, then loads it into keyCodes.
     *
     * @param source  the URL source to load from
     */
    static void verifySource(String source, LinkedHashMap keyCodes) throws TalrorelException {

        // An empty source is accepted and nothing is checked.
        if (Util.isEmpty(source)) return;

        InputStream stream = null;

        try {
            // Only http and ftp URLs are opened over the network; anything else is treated as a
            // local file path.
            if (source.startsWith("http://") || source.startsWith("ftp://")) {
                stream = new URL(source).openStream();
            } else {
                stream = new FileInputStream(source);
            }
        } catch (Exception e) {
            // Any open failure, such as a missing file or refused access, surfaces as a
            // TalrorelException.
            throw new TalrorelException(e);
        }
        loadKeyMap(stream, keyCodes);
    }

    /**
     * Loads the key map from the provided input stream, and places them in the
     * provided keyCodes map.
     *
     * @param stream  the input stream for the key map source
     */
    static void loadKeyMap(InputStream stream, LinkedHashMap keyCodes) throws TalrorelException {

        try {
            Properties properties = new Properties();

            properties.load(new BufferedInputStream(stream, 4096));
            String[] names = new String[properties.size()];
            int n = 0;
            for (Enumeration e = properties.keys(); e.hasMoreElements();) {
                names[n++] = (String) e.nextElement();
            }
            // Names are sorted so mappings are inserted in a fixed order whatever the file's hash
            // order; when two names map to the same keystroke, the later name wins.
            Arrays.sort(names);

            for (int i = 0; i < names.length; i++) {
                long keyLocation = 0;
                String name = names[i];
                String value = properties.getProperty(name);
                KeyStroke stroke = KeyStroke.getKeyStroke(
                        value.replace('+', ' ').trim());
                if (stroke == null) {
                    // Values that KeyStroke cannot parse fall back to side-specific modifier
                    // names; the key location records the side, 2 for left and 3 for right.
                    if (value.equals("RIGHT_CTRL")) {
                        stroke = KeyStroke.getKeyStroke(
                                KeyEvent.VK_CONTROL,
                                InputEvent.CTRL_MASK);
                        keyLocation = KeyEvent.KEY_LOCATION_RIGHT;
                    } else if (value.equals("LEFT_CTRL")) {
                        stroke = KeyStroke.getKeyStroke(
                                KeyEvent.VK_CONTROL,
                                InputEvent.CTRL_MASK);
                        keyLocation = KeyEvent.KEY_LOCATION_LEFT;
                    } else if (value.equals("RIGHT_SHIFT")) {
                        stroke = KeyStroke.getKeyStroke(
                                KeyEvent.VK_SHIFT,
                                InputEvent.SHIFT_MASK);
                        keyLocation = KeyEvent.KEY_LOCATION_RIGHT;
                    } else if (value.equals("LEFT_SHIFT")) {
                        stroke = KeyStroke.getKeyStroke(
                                KeyEvent.VK_SHIFT,
                                InputEvent.SHIFT_MASK);
                        keyLocation = KeyEvent.KEY_LOCATION_LEFT;
                    } else if (value.equals("RIGHT_ALT")) {
                        stroke = KeyStroke.getKeyStroke(
                                KeyEvent.VK_ALT,
                                InputEvent.ALT_MASK);
                        keyLocation = KeyEvent.KEY_LOCATION_RIGHT;
                    } else if (value.equals("LEFT_ALT")) {
                        stroke = KeyStroke.getKeyStroke(
                                KeyEvent.VK_ALT,
                                InputEvent.ALT_MASK);
                        keyLocation = KeyEvent.KEY_LOCATION_LEFT;
                    } else {
                        throw new Exception("Invalid keystroke: '" + value + "'");
                    }
                }

                // Names also use '+' as a separator and are matched in upper case.
                Key key = Key.find(name.replace('+', ' ').toUpperCase());

                if (key != null) {
                    keyCodes.put(stroke, new KeyAction(key, keyLocation));
                } else {
                    // A name that is not a known Key must be a single character, which is then
                    // typed literally.
                    if (name.length() == 1) {
                        // The record separator character is shown as "Field Mark".
                        if (name.equals("\u001E")) {
                            keyCodes.put(stroke, new KeyAction(name, "Field Mark"));
                        } else {
                            keyCodes.put(stroke, new KeyAction(name, name));
                        }
                    } else {
                        throw new Exception("Invalid key: '" + name + "'");
                    }
                }
            }
        } catch (Exception e) {
            throw new TalrorelException(e);
        } finally {
            // The stream is always closed, even when a bad entry stops the load.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
