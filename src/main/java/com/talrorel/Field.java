package com.talrorel;

import com.talrorel.tn3270.Tn3270Session;

import java.util.Arrays;
import java.util.Objects;

/**
 * The <code>Field</code> class represents a field on a screen.
 * 
 *
 */
public final class Field {

	private Tn3270Session terminal;
	/**
	 * Screen stamp taken at construction. isValid compares it with the terminal's current stamp,
	 * so a Field kept from an earlier screen reports invalid, and equals compares it too.
	 */
	private long stamp;

	private int fieldNumber;
	private Location location;
	private String value;
	private int attribute;

	private boolean showHidden = false;

	Field(Tn3270Session terminal, int fieldNumber, Location location, String value, int attribute) {

		this.terminal = terminal;

		this.fieldNumber = fieldNumber;
		this.location = location;
		this.value = value;
		this.attribute = attribute;
		this.stamp = terminal.getScreenStamp();
	}

	/**
	 * Returns whether to get the <code>Field</code> value in the case where it is
	 * not visible (i.e. display it).
	 * 
	 * @return showHidden
	 */
	public boolean isShowHidden() {
		return showHidden;
	}

	/**
	 * Sets whether to get the <code>Field</code> value in the case where it is not
	 * visible (i.e. display it).
	 * 
	 * @param showHidden
	 */
	public void setShowHidden(boolean showHidden) {
		this.showHidden = showHidden;
	}

	/**
	 * Indicates if the <code>Field</code> is protected.
	 * 
	 * @return if it is protected
	 */
	public boolean isProtected() {

		// An attribute of -1 makes every attribute test return false.
		if (attribute != -1 && (attribute & 0x20 & 0xFF) != 0) {

			return true;
		} else {

			return false;
		}
	}

	/**
	 * Indicates if the <code>Field</code> is numeric.
	 * 
	 * @return if it is numeric
	 */
	public boolean isNumeric() {

		if (attribute != -1 && (attribute & 0x10 & 0xFF) != 0) {

			return true;
		} else {

			return false;
		}
	}

	/**
	 * Indicates if the <code>Field</code> is selectable, i.e. visible and either
	 * intensified or carrying the selector bit.
	 * 
	 * @return if it is selectable
	 */
	public boolean isSelectable() {

		if (attribute != -1 && isVisible() && (isIntensified() || (attribute & 4 & 0xFF) != 0)) {

			return true;
		} else {

			return false;
		}
	}

	/**
	 * Indicates if the <code>Field</code> has been modified.
	 * 
	 * @return if it is modified
	 */
	public boolean isModified() {

		if (attribute != -1 && (attribute & 1 & 0xFF) != 0) {

			return true;
		} else {

			return false;
		}
	}

	/**
	 * Indicates if the <code>Field</code> is intensified.
	 * 
	 * @return if it is intensified
	 */
	public boolean isIntensified() {

		// Because 0x0C means hidden, bit 0x08 only counts as intensified when the field is
		// visible.
		if (attribute != -1 && isVisible() && (attribute & 8 & 0xFF) != 0) {

			return true;
		} else {

			return false;
		}
	}

	/**
	 * Indicates if the <code>Field</code> is visible, i.e. not non-display.
	 * 
	 * @return if it is visible
	 */
	public boolean isVisible() {

		// Bits 0x04 and 0x08 both set mean non-display. Any other combination counts as visible.
		if (attribute != -1 && (attribute & 0xC & 0xFF) != 12) {

			return true;
		} else {

			return false;
		}
	}

	/**
	 * Indicates if this <code>Field</code> still belongs to the current screen.
	 * 
	 * @return if it is valid
	 */
	public boolean isValid() {

		if (stamp == terminal.getScreenStamp()) {

			return true;
		} else {

			return false;
		}
	}

	/**
	 * Gets the attribute of the <code>Field</code>.
	 * 
	 * @return attribute
	 */
	public int getAttribute() {

		return attribute;
	}

	/**
	 * Gets the field number of the <code>Field</code>.
	 * 
	 * @return field number
	 */
	public int getFieldNumber() {

		return fieldNumber;
	}

	/**
	 * Gets the column of the <code>Field</code>.
	 * 
	 * @return column
	 */
	public int getColumn() {

		return location.getColumn();
	}

	/**
	 * Gets the row of the <code>Field</code>.
	 * 
	 * @return row
	 */
	public int getRow() {

		return location.getRow();
	}

	/**
	 * Gets the <code>Location</code> of the <code>Field</code>.
	 * 
	 * @return location
	 */
	public Location getLocation() {

		return location;
	}

	/**
	 * Gets the offset into the <code>Field</code> value given the
	 * <code>Location</code> on the screen.
	 * 
	 * @param location
	 * @return offset
	 */
	public int getOffset(Location location) {

		int position = this.location.getPosition();
		int screenPosition = location.getPosition();

		int length = value.length();
		// -1 is returned whenever the location falls outside the field.
		int offset = -1;

		// The end bound is inclusive, so the cell just after the last character gives an offset
		// equal to the value length.
		if (screenPosition >= position && screenPosition <= position + length) {

			// screen position inside field
			offset = screenPosition - position;

		} else {

			int size = terminal.getColumns() * terminal.getRows();

			if (position + length >= size) {

				// The field runs past the last screen cell and wraps to the top. On a 24x80 screen
				// (1920 cells), a field at 1910 with length 20 gives adjusted 10, and position 5
				// maps to offset 20 - 10 + 5 = 15.
				int adjusted = (position + length) % size;

				if (screenPosition <= adjusted) {

					// screen position at end of screen but inside shifted
					// field
					offset = length - adjusted + screenPosition;

				} else {

					// screen position at end of screen and not inside shifted
					// field
					offset = -1;
				}
			} else {

				// screen position outside field
				offset = -1;
			}
		}

		return offset;
	}

	/**
	 * Gets the value of the <code>Field</code>.
	 * 
	 * @return value
	 */
	public String getValue() {

		if (isVisible() || showHidden) {

			return value;
		} else {

			// A hidden value comes back as spaces of the same length unless showHidden is set, so
			// offsets from getOffset still index into it.
			char[] spaces = new char[value.length()];
			Arrays.fill(spaces, ' ');

			return new String(spaces);
		}
	}

	@Override
	public String toString() {

		StringBuffer buffer = new StringBuffer();
		synchronized (buffer) {

			buffer.append("Field=").append(fieldNumber).append(",");
			buffer.append("Row=").append(location.getRow()).append(",");
			buffer.append("Column=").append(location.getColumn()).append(",");
			// Uses getValue, so hidden fields print as spaces unless showHidden is set.
			buffer.append("Value=").append((char) 34).append(getValue()).append((char) 34);
		}

		return buffer.toString();
	}

	/**
	 * Tests for equality between <code>Field</code> objects.
	 */
	@Override
	public boolean equals(Object obj) {

		boolean equals = false;

		if (obj instanceof Field) {

			Field field = (Field) obj;

			// Equal fields need the same stamp, so the same field read from a later screen is not
			// equal. The raw value is compared, and attribute and showHidden are ignored.
			if (field.fieldNumber == this.fieldNumber && field.stamp == this.stamp && field.value.equals(this.value)
					&& field.location.equals(this.location)) {

				equals = true;
			}
		}

		return equals;
	}

	/**
	 * Hashes what equals compares.
	 */
	@Override
	public int hashCode() {

		return Objects.hash(fieldNumber, stamp, value, location);
	}
}
