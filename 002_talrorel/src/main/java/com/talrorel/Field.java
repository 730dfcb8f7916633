package com.talrorel;

import com.talrorel.tn3270.c;

/**
 * Represents a 3270 field on the screen.
 */
public class Field {

	private c screen;
	private long generation;
	private int fieldNumber;
    private Location location;
	private String value;
	private int attribute;

    /**
     * Construct a field object contaning the field number, location, value
     * and attribute.
     *
     * @param screen
     *  The screen management object
     * 
     * @param fieldNumber
     *  The field number
     *
     * @param location
     *  The row and column pair indicating the location of the field
     *
     * @param value
     *  The value of the field
     *
     * @param attribute
     *  The field attribute
     */
    Field(c screen, int fieldNumber, Location location,
            String value, int attribute)
    {
        this.screen = screen;
        // The screen's generation is captured at construction so isValid and equals can tell
        // whether this field still belongs to the current screen image.
        this.generation = this.screen.for__4();
        this.fieldNumber = fieldNumber;
        this.location = location;
        this.value = value;
        this.attribute = attribute;
    }

    /**
     * Indicates if the field is protected from changes.
     *
     * @return <code>true</code> if and only if the field is protected,
     *         otherwise <code>false</code>
     */
    public boolean isProtected() {
        // An attribute of -1 means the field carries no attribute byte, so every flag test falls
        // back to a default instead of reading the screen.
        if (attribute != -1) {
            // Only the low eight bits are passed; the cast drops the rest of the int.
            return screen.int_((byte) attribute);
        }
        return false;
    }

    /**
     * Indicates if the field is numeric only.
     *
     * @return <code>true</code> if and only if the field is numeric,
     *         otherwise <code>false</code>
     */
    public boolean isNumeric() {
        if (attribute != -1) {
            return screen.if_((byte) attribute);
        }
        return false;
    }

    /**
     * Indicates if a light pen can select the field.
     *
     * @return <code>true</code> if and only if the field is selectable,
     *         otherwise <code>false</code>
     */
    public boolean isSelectable() {
        if (attribute != -1) {
            return screen.new_((byte) attribute);
        }
        return false;
    }

    /**
     * Indicates if the field is intensified.
     *
     * @return <code>true</code> if and only if the field is intensified,
     *         otherwise <code>false</code>
     */
    public boolean isIntensified() {
        if (attribute != -1) {
            return screen.a((byte) attribute);
        }
        return false;
    }

    /**
     * Indicates if the field is visible.
     *
     * @return <code>true</code> if and only if the field is visible,
     *         otherwise <code>false</code>
     */
    public boolean isVisible() {
        // Without an attribute byte a field is treated as visible, unlike the other flags which
        // default to false.
        if (attribute != -1) {
            // The screen reports the hidden state, so the result is negated.
            return !screen.try_((byte) attribute);
        }
        return true;
    }

    /**
     * Indicates if the field is valid.
     *
     * @return <code>true</code> if and only if the field is valid,
     *         otherwise <code>false</code>
     */
    public boolean isValid() {
    	// A field becomes stale as soon as the screen's generation moves on; its value and
    	// location then no longer describe what is displayed.
    	if (generation == screen.for__4())
    		return true;
    	return false;
    }

    /**
     * Obtains the attribute of the field.
     *
     * @return The attribute of the field
     */
    public int getAttribute() {
        return attribute;
    }

    /**
     * Obtains the field's number.
     *
     * @return The field's number
     */
    public int getFieldNumber() {
        return fieldNumber;
    }

    /**
     * Obtains the column of the field.
     *
     * @return The column of the field
     */
    public int getColumn() {
        return location.getColumn();
    }

    /**
     * Obtains the row of the field.
     *
     * @return The row of the field
     */
    public int getRow() {
        return location.getRow();
    }
    
    /**
     * Obtains the row and column of the field.
     *
     * @return The row and column of the field
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Obtains the value of the field.
     *
     * @return The value of the field
     */
    public String getValue() {
        return value;
    }

    /**
     * A representation of the field object for debugging purposes.
     *
     * @return A string representing the contents of the field object
     */
    public String toString() {
        StringBuffer data = new StringBuffer();
        // StringBuffer is already synchronized per call; this block holds its lock across all
        // appends, but the buffer is local so no other thread can see it.
        synchronized (data) {
            data.append("Field=").append(fieldNumber).append(",");
            data.append("Row=").append(location.getRow()).append(",");
            data.append("Column=").append(location.getColumn()).append(",");
            data.append("Value=").append('"').append(value).append('"');
        }
        return data.toString();
    }

    /**
     * Indicates if two field objects are the same.
     *
     * @param o
     *  An object reference to compare with this field object
     * 
     * @return Returns <code>true</code> if and only if <code>o</code> is
     *         not <code>null</code> and is a <code>Field</code> object
     *         that represents the same field as this object and has the
     *         same value.
     */
    public boolean equals(Object o) {
        // equals is not matched by a hashCode override, so two equal fields may land in different
        // hash buckets.
        boolean result = false;
        if (o instanceof Field) {
            Field other = (Field)o;
            // Fields from different screen generations never compare equal even with the same
            // number and value; location and attribute are not compared. A null value here throws
            // NullPointerException.
            result = (other.fieldNumber == fieldNumber &&
                      other.generation == generation &&
                      other.value.equals(value));
        }
        return result;
    }

}
