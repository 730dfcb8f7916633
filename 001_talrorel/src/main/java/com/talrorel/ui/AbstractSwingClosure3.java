/*
 * Window listener that routes a frame's close request to closeWindow on the AbstractSwing it was
 * built with.
 */
package com.talrorel.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class AbstractSwingClosure3 extends WindowAdapter {
    final AbstractSwing swing;

    AbstractSwingClosure3(AbstractSwing swing) {
        this.swing = swing;
    }

    public void windowClosing(WindowEvent wevent) {
        swing.closeWindow();
    }
}
