package com.talrorel.ui;

/**
 * Helper class to ease the use of field feature attributes. The
 * methods provide a way to declare attributes as a single integer.
 */
public class FeatureHelper {

    /**
     * Mask to used determine if the field is modified.
     */
    public static final short MODIFIED = 0x0001;
    /**
     * Mask to used determine if the field is protected.
     */
    public static final short PROTECTED = 0x0002;
    /**
     * Mask to determine if the location is a feature.
     */
    public static final short FEATURE = 0x0003;
    /**
     * Mask used to extract the feature bits.
     */
    public static final short FEATURE_MASK = 0x0003;
    /**
     * Mask for detectable attribute.
     */
    public static final short DETECTABLE_MARK = 0x0004;
    /**
     * Mask for numeric attribute.
     */
    public static final short NUMERIC_MARK = 0x0008;
    /**
     * Mask for bold attribute.
     */
    public static final short BOLD_MARK = 0x0010;
    /**
     * Mask for underline attribute.
     */
    public static final short UNDERLINE_MARK = 0x0020;
    /**
     * Mask for blink attribute.
     */
    public static final short BLINK_MARK = 0x0040;
    /**
     * Mask for reverse attribute.
     */
    public static final short REVERSE_MARK = 0x0080;
    /**
     * Mask covering the foreground and background values.
     */
    public static final short HIDDEN_MASK = (short) 0xFF00;

    /**
     * The color black.
     */
    public static final short COLOR_BLACK = (short) 0;
    /**
     * The color red.
     */
    public static final short COLOR_RED = (short) 1;
    /**
     * The color green.
     */
    public static final short COLOR_GREEN = (short) 2;
    /**
     * The color yellow.
     */
    public static final short COLOR_YELLOW = (short) 3;
    /**
     * The color blue.
     */
    public static final short COLOR_BLUE = (short) 4;
    /**
     * The color magenta.
     */
    public static final short COLOR_MAGENTA = (short) 5;
    /**
     * The color cyan.
     */
    public static final short COLOR_CYAN = (short) 6;
    /**
     * The color white.
     */
    public static final short COLOR_WHITE = (short) 7;
    /**
     * The color turquoise.
     */
    public static final short COLOR_TURQUOISE = (short) 8;
    /**
     * The color pink.
     */
    public static final short COLOR_PINK = (short) 9;
    /**
     * The color orange.
     */
    public static final short COLOR_ORANGE = (short) 10;
    /**
     * The color light gray.
     */
    public static final short COLOR_LIGHT_GRAY = (short) 11;
    /**
     * The color dark gray.
     */
    public static final short COLOR_DARK_GRAY = (short) 12;
    /**
     * The color for use with the bold attribute.
     */
    public static final short COLOR_BOLD = (short) 14;
    /**
     * The default color.
     */
    public static final short COLOR_DEFAULT = (short) 15;

    /**
     * Determines if the specified feature attribute is modified.
     * @param feature the feature value
     * @return true if modified, false otherwise
     */
    public static boolean isModified(short feature) {
        // Bits 0-1 hold the field state: 1 is modified, 2 is protected, and 3 (FEATURE) is neither
        // by these two tests.
        if ((feature & FeatureHelper.FEATURE) == FeatureHelper.MODIFIED) {
            return true;
        }
        return false;
    }

    /**
     * Determines if the specified feature attribute is protected.
     * @param feature the feature value
     * @return true if protected, false otherwise
     */
    public static boolean isProtected(short feature) {
        if ((feature & FeatureHelper.FEATURE) == FeatureHelper.PROTECTED) {
            return true;
        }
        return false;
    }

    /**
     * Determines if the specified feature attribute is hidden.
     * @param feature the feature value
     * @return true if hidden, false otherwise
     */
    public static boolean isHidden(short feature) {
        // Hidden means both colour nibbles are 0, black on black, whatever the other bits are.
        if (((feature >>> 12) & 0x0F) == 0 && ((feature >>> 8) & 0x0F) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Determines if the specified feature attribute is reverse.
     * @param feature the feature value
     * @return true if reverse, false otherwise
     */
    public static boolean isReverse(short feature) {
        if ((feature & FeatureHelper.REVERSE_MARK & 0xFFFF) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Determines if the specified feature attribute is blink.
     * @param feature the feature value
     * @return true if blink, false otherwise
     */
    public static boolean isBlink(short feature) {
        if ((feature & FeatureHelper.BLINK_MARK & 0xFFFF) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Determines if the specified feature attribute is bold.
     * @param feature the feature value
     * @return true if bold, false otherwise
     */
    public static boolean isBold(short feature) {
        if ((feature & FeatureHelper.BOLD_MARK & 0xFFFF) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Determines if the specified feature attribute is underline.
     * @param feature the feature value
     * @return true if underline, false otherwise
     */
    public static boolean isUnderline(short feature) {
        if ((feature & FeatureHelper.UNDERLINE_MARK & 0xFFFF) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Determines if the specified feature attribute is numeric.
     * @param feature the feature value
     * @return true if numeric, false otherwise
     */
    public static boolean isNumeric(short feature) {
        if ((feature & FeatureHelper.NUMERIC_MARK & 0xFFFF) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Determines if the specified feature value represents a feature.
     * @param feature the feature value
     * @return true if feature, false otherwise
     */
    public static boolean isFeature(short feature) {
        // Any nonzero value counts, including -1 and values that carry only colour bits.
        if (feature != 0) {
            return true;
        }
        return false;
    }

    /**
     * Gets the foreground color.
     * @param feature the feature value
     * @return the foreground color
     */
    public static short getForeground(short feature) {
        // The foreground is in bits 12-15 and the background in bits 8-11. >>> works on the
        // sign-extended int, so the 0x0F mask is needed. For (short) 0xE200, 0xFFFFE200 >>> 12
        // masked to 0x0F gives 14.
        return (short) ((feature >>> 12) & 0x0F);
    }

    /**
     * Gets the background color.
     * @param feature the feature value
     * @return the background color
     */
    public static short getBackground(short feature) {
        return (short) ((feature >>> 8) & 0x0F);
    }

    /**
     * Sets the foreground color.
     * @param feature the feature value
     * @param value the foreground color
     * @return the new feature value
     */
    public static short setForeground(short feature, short value) {
        // value must be 0 to 15. Higher bits are lost by the short cast, so 16 yields foreground
        // 0. setForeground((short) 0x0210, 6) gives 0x6210.
        short ret = (short) (feature & 0x0FFF);
        ret = (short) (ret | ((value) << 12));
        return ret;
    }

    /**
     * Sets the background color.
     * @param feature the feature value
     * @param value the background color
     * @return the new feature value
     */
    public static short setBackground(short feature, short value) {
        // value must be 0 to 15. A larger value spills into the foreground bits: 16 << 8 sets bit
        // 12.
        short ret = (short) (feature & 0xF0FF);
        ret = (short) (ret | ((value) << 8));
        return ret;
    }

    /**
     * Constructs a feature helper.
     */
    protected FeatureHelper() { }
}
