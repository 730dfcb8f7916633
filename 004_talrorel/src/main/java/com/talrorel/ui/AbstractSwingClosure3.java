package com.talrorel.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listens for window closing events.
 * 
 */
final class AbstractSwingClosure3 extends WindowAdapter {

    final AbstractSwing swing;

    /**
     * Creates new instance of class.
     * 
     * @param swing framework
     */
    AbstractSwingClosure3(AbstractSwing swing) {
        this.swing = swing;
    }

    @Override
    public void windowClosing(WindowEvent event) {
        // Delegates closing to the framework, so the window's own default close operation is not
        // what decides whether it closes.
        this.swing.closeWindow();
    }
}
