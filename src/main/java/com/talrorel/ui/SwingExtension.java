package com.talrorel.ui;

import com.talrorel.Key;
import com.talrorel.Location;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JMenu;

/**
 * A part of the window that adds its own menu and tool bar buttons and sees the user's input.
 */
public interface SwingExtension {

    /**
     * Receives the window this extension is part of.
     */
    void init(AbstractSwing swing);

    /** Returns true when the action was this extension's. */
    boolean handleAction(ActionEvent evt);

    JMenu createMenu();

    /** Returns the tool bar button of the given index, or null when there is none. */
    JButton createButton(int index);

    /**
     * Gets the raw event together with its Key and the Location.
     */
    void onKeyEvent(KeyEvent evt, Key key, Location location);

    /**
     * Like onKeyEvent, but for a typed character.
     */
    void onCharEvent(KeyEvent evt, char c, Location location);
}
