/*
 * Passes a window-closing event to the frame's confirmExit, which decides what happens next.
 */
package com.talrorel.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseHandler extends WindowAdapter {

	final AbstractSwing swing;

    WindowCloseHandler(AbstractSwing swing) {
        this.swing = swing;
    }

    public void windowClosing(WindowEvent e) {
        swing.confirmExit();
    }

}
