/*
 * Shows a padded word in a bold label with a lowered bevel border, switching between an active
 * word and an inactive word. When AbstractSwing.NIMBUS_COLOR is set, it uses that colour as an
 * opaque background with white text.
 */
package com.talrorel.ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.BevelBorder;

public class StatusLabel extends JLabel {
	public final static Font labelFont = new Font("SansSerif", Font.BOLD, 12);

	private boolean active = false;
	private String activeText = "";
	private String inactiveText = "";

	public StatusLabel(String word) {
		activeText = " " + word + " ";
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		if (AbstractSwing.NIMBUS_COLOR != null) {
			setForeground(Color.white);
			setBackground(AbstractSwing.NIMBUS_COLOR);
			setOpaque(true);
		} else {
			setForeground(Color.black);
		}
		setFont(labelFont);

	}

	/**
	 * Starts inactive and shows the inactive word; the one-word constructor leaves the text empty
	 * until setActive is called.
	 */
	StatusLabel(String activeWord, String inactiveWord) {
		this(activeWord);
		inactiveText = " " + inactiveWord + " ";
		setActive(false);
	}

	boolean isActive() {
		return active;
	}

	void setActive(boolean onoff) {
		// While the label is disabled, calls are ignored, so both the flag and the text stay as
		// they were.
		if (isEnabled()) {
			active = onoff;
			setText(active ? activeText : inactiveText);
			repaint();
		}
	}

}
