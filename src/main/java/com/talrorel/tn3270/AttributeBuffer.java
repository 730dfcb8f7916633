package com.talrorel.tn3270;

import com.talrorel.framework.CellGrid;

/*
 * Holds the attributes for each cell in a 3270 screen.
 */

public final class AttributeBuffer extends CellGrid {

	AttributeBuffer(Tn3270Session emulator) {
		super(emulator);	
	}

	private AttributeBuffer() {
		super();
	}
	
	@Override
	public Object clone() {
		// The copy gets its own attributes and marked arrays, so edits to one buffer do not
		// show in the other. layout is shared by reference.
		AttributeBuffer ab = new AttributeBuffer();
		ab.layout = layout;
		ab.attributes = attributes.clone();
		ab.marked = marked.clone();
		return ab;
	}

	// returns field flags based on an offset - only 3270
	public int getAttributeFlags(int offset) {
	
		// -1 marks a cell with no field attribute. A real result is never negative, since the
		// highest value built here is 0x3D.
		if (!isFeatureAt(offset))
			return -1;
			
		byte b = 0x00;
	
		if (isProtectedAt(offset))
			b |= (byte)0x20;
		
		if (isNumericAt(offset))
			b |= (byte)0x10;
		
		if (isMarkedAt(offset))
			b |= (byte)0x01;

		// The display bits form one two-bit value, so only the first matching case sets them.
		// Example: a protected bold field gives 0x20 | 0x08 = 0x28.
		if (!isVisibleAt(offset))
			b |= (byte)0x0C;
		else if (isBoldAt(offset))
			b |= (byte)0x08;
		else if (isSelectableAt(offset))
			b |= (byte)0x04;

		return (int)b;
	}

	// sets the attribute cell at the specified offset
	@Override
	public void setCell(int offset, int attr) {
	
		// This is cleared first so that a new attribute without bit 0x01 drops the marked
		// flag of the attribute it replaces.
		marked[offset] = false;

		byte b = (byte)0x00, c = (byte)0x00;
		// Every cell written here starts as 0x01 with its style and color bytes zeroed, before any
		// flag is added.
		int iAttr = withForeground(0x01, (byte)0x00);
		iAttr = withBackground(iAttr, (byte)0x00);
		
		// Only the low six bits of attr are read. Example: attr = 0x28 (protected, bold) gives 0x01 |
		// 0x02 | 0x10 | 0x100 = 0x113.
		b = (byte)(attr & 0x3F);

		// check for protected attribute
		if (((byte)(b & (byte) 0x20) & 0xFF) != (byte) 0x00)
			iAttr |= PROTECTED;
	
		// check for numeric attribute
		if (((byte)(b & (byte) 0x10) & 0xFF) != (byte) 0x00)
			iAttr |= NUMERIC_MARK;
	
		// check for all protected and others
		c = (byte)(b & (byte) 0x0C);
		if ((c & 0xFF) == (byte) 0x0C)
			iAttr |= 0x04;
		else if ((c & 0xFF) == (byte) 0x08) {
			iAttr |= BOLD_MARK;
			iAttr |= 0x100;
		}
		else if ((c & 0xFF) == (byte) 0x04)
			iAttr |= 0x100;
	
		if (((byte)(b & (byte) 0x01) & 0xFF) != (byte) 0x00)
			marked[offset] = true;

		// Highlights and colors already set on the cell survive a new field attribute at the same
		// offset. A zero entry has nothing to keep.
		if (attributes[offset] != 0x00) {
			int oldCell = attributes[offset];
			if (isBlink(oldCell))
				iAttr |= BLINK_MARK;
			if (isReverse(oldCell))
				iAttr |= REVERSE_MARK;
			if (isUnderline(oldCell))
				iAttr |= UNDERLINE_MARK;
			iAttr = withForeground(iAttr, getForeground(oldCell));
			iAttr = withBackground(iAttr, getBackground(oldCell));
		}
		
		attributes[offset] = iAttr;		

	}
	
	// returns the previous feature that does not contain all bits of the mask, or 0 if none;
	// offset[0] is moved to it, or to -1 if none before
	private int scanBackward(int mask, int[] offset) {
		
		int iAttr = 0x00;

		// Offsets at or before cell 0 have nothing before them.
		if (offset[0] <= 0) {
			offset[0] = -1;
			return iAttr;
		}
	
		int i = cellCount();
	
		// Clamping to the cell count lets callers pass cellCount() to scan from the last cell.
		if (offset[0] > i)
			offset[0] = i;
		
		offset[0]--;
		
		while (offset[0] >= 0) {
			iAttr = attributes[offset[0]];
			// A feature stops the scan only if it lacks at least one mask bit. With mask 0x0002,
			// features with bit 0x02 set are stepped over.
			if (isFeature(iAttr))
				if ((iAttr & mask & 0xFFFF) != mask)
					break;
			// This is reset so a non-matching cell is never returned when the loop runs out.
			iAttr = 0;
			offset[0]--;
		}

		return iAttr;
	}
	
	// returns the next feature that does not contain all bits of the mask, or 0 if none;
	// offset[0] is moved to it, or to the cell count if none after
	private int scanForward(int mask, int[] offset) {
		
		int iAttr = 0x00;
	
		int i = cellCount();
	
		// The last cell has nothing after it.
		if (offset[0] >= i - 1) {
			offset[0] = i;
			return iAttr;
		}
		
		// Any offset below -1 acts as -1, which starts the scan at cell 0. The wrap helpers rely
		// on this.
		if (offset[0] < -1)
			offset[0] = -1;
			
		offset[0]++;
		
		while (offset[0] < i) {
			iAttr = attributes[offset[0]];
			if (isFeature(iAttr))
				if ((iAttr & mask & 0xFFFF) != mask)
					break;
			iAttr = 0;
			offset[0]++;
		}

		return iAttr;
	}
	
	int previousFeature(int[] offset) {
		// With mask 0xFFFF, any feature whose low 16 bits are not all set stops the scan.
		return scanBackward(0xFFFF, offset);	
	}

	int nextFeature(int[] offset) {
		return scanForward(0xFFFF, offset);	
	}

	int previousFieldStart(int[] offset) {
		// Stops only at features without bit 0x02.
		return scanBackward(0x0002, offset);	
	}
	
	int nextFieldStart(int[] offset) {
		return scanForward(0x0002, offset);	
	}
	
	/**
	 * Same scan as scanForward, but it stops at the first feature where isProtected holds.
	 */
	int nextProtected(int[] offset) {
		
		int iAttr = 0x00;
	
		int i = cellCount();
	
		if (offset[0] >= i - 1) {
			offset[0] = i;
			return iAttr;
		}
		
		if (offset[0] < -1)
			offset[0] = -1;
			
		offset[0]++;
		
		while (offset[0] < i) {
			iAttr = attributes[offset[0]];
			if (isFeature(iAttr))
				if (isProtected(iAttr))
					break;
			iAttr = 0;
			offset[0]++;
		}

		return iAttr;
	}
	
	int nextFieldWithWrap(int[] offset) {

		// When nothing is found, offset[0] is the cell count. Setting it to -1 restarts from cell
		// 0, which can land back on the field the search began in if it is the only one.
		int iAttr = nextFieldStart(offset);	
		if (iAttr == 0x00) {
			offset[0] = -1;
			iAttr = nextFieldStart(offset);	
		}
		// -1 reports that nothing matched even after wrapping.
		if (iAttr == 0x00)
			offset[0] = -1;
		return iAttr;
	}

	int previousFieldWithWrap(int[] offset) {
		int iAttr = previousFieldStart(offset);	
		if (iAttr == 0x00) {
			// Restarts from the end, since scanBackward looks from the last cell down when given
			// cellCount().
			offset[0] = cellCount();
			iAttr = previousFieldStart(offset);	
		}
		if (iAttr == 0x00)
			offset[0] = -1;
		return iAttr;
	}
	
	// gets the attribute for the current offset if it is an attribute.  Otherwise
	// returns the previous attribute.
	int getCurrentAttribute(int[] offset) {
		int iAttr = 0x00;
		// Out-of-range offsets skip isFeatureAt and fall through to the backward search.
		boolean b = (offset[0] < 0 || offset[0] >= cellCount()) ? false : isFeatureAt(offset[0]);		
		if (b) {
			iAttr = attributes[offset[0]];
		} else {
			iAttr = previousFeature(offset);
			// Nothing lies before, so this wraps to the last feature on the screen. If the screen
			// has none, offset[0] ends at -1 and 0 is returned.
			if (offset[0] == -1) {
				offset[0] = cellCount();
				iAttr = previousFeature(offset);	
			}
		}
		return iAttr;
	}
	
	// retrieves the attribute flags of the field containing the offset
	int getNextAttributeFlags(int[] offset) {
		
		// Moves offset[0] onto the governing attribute cell, so the flags come from that cell; it
		// is -1 when the screen has no attribute cell, which has no flags either.
		getCurrentAttribute(offset);
		return offset[0] < 0 ? -1 : getAttributeFlags(offset[0]);
	}
	
	// returns the attribute of the previous feature or 0 if none before
	private int findFeatureBefore(int offset) {
		
		int iAttr = 0x00;

		// Takes the offset by value, so the caller's position does not move, unlike scanBackward.
		if (offset <= 0)
			return iAttr;
	
		int i = cellCount();
	
		if (offset > i)
			offset = i;
		
		offset--;
		
		while (offset >= 0) {
			iAttr = attributes[offset];
			if (isFeature(iAttr))
				break;
			iAttr = 0;
			offset--;
		}

		return iAttr;

	}

	// get the cell at the specified offset
	@Override
	public int getCell(int offset) {
		if (isFeatureAt(offset))
			return attributes[offset];
		else {
			int i = findFeatureBefore(offset);
			// Wraps to the last feature on the screen. The result is 0 only when no cell holds a
			// feature.
			if (i == 0x00)
				i = findFeatureBefore(cellCount());
			return i;
		}
	}
	
	/**
	 * Clears the same three bits setCell carries over: blink 0x40, reverse 0x80, underline 0x20.
	 */
	void clearHighlights(int offset) {
		attributes[offset] &= ~BLINK_MARK;
		attributes[offset] &= ~REVERSE_MARK;
		attributes[offset] &= ~UNDERLINE_MARK;
	}
	
	void setHighlight(int offset, byte b) {
		// Highlights add up, so a second code keeps the bits already set. Codes other than the
		// four listed leave the cell unchanged.
		switch (b) {
			// blink
			case (byte)0xF1:
				attributes[offset] |= BLINK_MARK;
				break;
			// reverse
			case (byte)0xF2:
				attributes[offset] |= REVERSE_MARK;
				break;
			// underscore
			case (byte)0xF4:
				attributes[offset] |= UNDERLINE_MARK;
				break;
			// default
			case 0x00:
				clearHighlights(offset);
				break;
		}
	}
	
	void clearColor(int offset) {
		attributes[offset] = withForeground(attributes[offset], (byte)0x00);
		attributes[offset] = withBackground(attributes[offset], (byte)0x00);
	}
	
	// maps a 3270 color code to the foreground color index
	void setForeground(int offset, byte b) {
		// Codes other than 0xF0 to 0xFF and 0x00 leave the byte unchanged. 0xF0 and 0xF8 both give
		// 0x01, and 0xF7 and 0xFF both give 0x08.
		switch (b) {
			case (byte)0xF0:
				attributes[offset] = withForeground(attributes[offset], (byte)0x01);
				break;
			case (byte)0xF1:
				attributes[offset] = withForeground(attributes[offset], (byte)0x05);
				break;
			case (byte)0xF2:
				attributes[offset] = withForeground(attributes[offset], (byte)0x02);
				break;
			case (byte)0xF3:
				attributes[offset] = withForeground(attributes[offset], (byte)0x0a);
				break;
			case (byte)0xF4:
				attributes[offset] = withForeground(attributes[offset], (byte)0x03);
				break;
			case (byte)0xF5:
				attributes[offset] = withForeground(attributes[offset], (byte)0x07);
				break;
			case (byte)0xF6:
				attributes[offset] = withForeground(attributes[offset], (byte)0x04);
				break;
			case (byte)0xF7:
				attributes[offset] = withForeground(attributes[offset], (byte)0x08);
				break;
			case (byte)0xF8:
				attributes[offset] = withForeground(attributes[offset], (byte)0x01);
				break;
			case (byte)0xF9:
				attributes[offset] = withForeground(attributes[offset], (byte)0x0f);
				break;
			case (byte)0xFA:
				attributes[offset] = withForeground(attributes[offset], (byte)0x0b);
				break;
			case (byte)0xFB:
				attributes[offset] = withForeground(attributes[offset], (byte)0x06);
				break;
			case (byte)0xFC:
				attributes[offset] = withForeground(attributes[offset], (byte)0x0e);
				break;
			case (byte)0xFD:
				attributes[offset] = withForeground(attributes[offset], (byte)0x09);
				break;
			case (byte)0xFE:
				attributes[offset] = withForeground(attributes[offset], (byte)0x0c);
				break;
			case (byte)0xFF:
				attributes[offset] = withForeground(attributes[offset], (byte)0x08);
				break;
			case 0x00:
				attributes[offset] = withForeground(attributes[offset], (byte)0x00);
				break;
		}
	}
	
	// maps a 3270 color code to the background color index
	void setBackground(int offset, byte b) {
		// Same table as setForeground, written to the color byte.
		switch (b) {
			case (byte)0xF0:
				attributes[offset] = withBackground(attributes[offset], (byte)0x01);
				break;
			case (byte)0xF1:
				attributes[offset] = withBackground(attributes[offset], (byte)0x05);
				break;
			case (byte)0xF2:
				attributes[offset] = withBackground(attributes[offset], (byte)0x02);
				break;
			case (byte)0xF3:
				attributes[offset] = withBackground(attributes[offset], (byte)0x0a);
				break;
			case (byte)0xF4:
				attributes[offset] = withBackground(attributes[offset], (byte)0x03);
				break;
			case (byte)0xF5:
				attributes[offset] = withBackground(attributes[offset], (byte)0x07);
				break;
			case (byte)0xF6:
				attributes[offset] = withBackground(attributes[offset], (byte)0x04);
				break;
			case (byte)0xF7:
				attributes[offset] = withBackground(attributes[offset], (byte)0x08);
				break;
			case (byte)0xF8:
				attributes[offset] = withBackground(attributes[offset], (byte)0x01);
				break;
			case (byte)0xF9:
				attributes[offset] = withBackground(attributes[offset], (byte)0x0f);
				break;
			case (byte)0xFA:
				attributes[offset] = withBackground(attributes[offset], (byte)0x0b);
				break;
			case (byte)0xFB:
				attributes[offset] = withBackground(attributes[offset], (byte)0x06);
				break;
			case (byte)0xFC:
				attributes[offset] = withBackground(attributes[offset], (byte)0x0e);
				break;
			case (byte)0xFD:
				attributes[offset] = withBackground(attributes[offset], (byte)0x09);
				break;
			case (byte)0xFE:
				attributes[offset] = withBackground(attributes[offset], (byte)0x0c);
				break;
			case (byte)0xFF:
				attributes[offset] = withBackground(attributes[offset], (byte)0x08);
				break;
			case 0x00:
				attributes[offset] = withBackground(attributes[offset], (byte)0x00);
				break;
		}
	}
	
	/**
	 * The cell as drawn: a field attribute cell as it is, any other cell with the flags of its
	 * field (without 0x01) and its own highlight and colours (Set Attribute) over the field's.
	 */
	public int getCellAttribute(int offset) {
		int field = getCell(offset);
		if (isFeatureAt(offset))
			return field;
		int own = attributes[offset];
		int cell = field & ~0x01;
		if (own != 0) {
			cell |= own & 0xE0;
			if (getForeground(own) != 0)
				cell = withForeground(cell, getForeground(own));
			if (getBackground(own) != 0)
				cell = withBackground(cell, getBackground(own));
		}
		return cell;
	}
}
