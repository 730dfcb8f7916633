package com.talrorel.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;

/**
 * Listens for the ENTER key.
 * 
 */
final class DialogEnterKeyListener extends KeyAdapter {

    final AbstractSwing swing;

    private final JDialog dialog;

    /**
     * Creates new instance of class.
     * 
     * @param swing framework
     * @param dialog dialog
     */
    DialogEnterKeyListener(AbstractSwing swing, JDialog dialog) {
        this.swing = swing;
        this.dialog = dialog;
    }

    /**
     * Attached as a key listener, this only fires while the listened component has focus; every
     * key other than ENTER passes through untouched.
     */
    @Override
    public void keyPressed(KeyEvent event) {
        // Only ENTER is handled; hiding the dialog is enough to return control to whoever showed
        // it modally, and no cancel flag is touched.
        if (event.getKeyCode() == KeyEvent.VK_ENTER) {
            this.dialog.setVisible(false);
        }
    }
}
