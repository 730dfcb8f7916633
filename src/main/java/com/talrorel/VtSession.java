package com.talrorel;

import com.talrorel.telnet.VtTerminal;
import com.talrorel.ui.SwingVt;
import com.talrorel.ui.TerminalCallbacks;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

/**
 * A session with a VT100/VT220 host over telnet. Every key goes to the VtTerminal, which sends its
 * key sequence.
 */
public class VtSession extends Session {

    public VtSession(String name) throws TalrorelException {
        super(name);
    }

    AbstractTerminal createConnection(TalrorelProperties settings, TalrorelProperties options)
            throws TalrorelException {
        // An unset talrorel.terminal is written back as VT100, so the settings VtTerminal receives
        // carry a terminal type even when none was given.
        settings.set("talrorel.terminal", settings.get("talrorel.terminal", "VT100"));
        return new VtTerminal(settings, getLoggable());
    }

    protected TerminalCallbacks createWindow() throws TalrorelException {
        return new SwingVt(this);
    }

    boolean isValidKey(Key key) {
        // Returns false for every key, whatever its kind.
        return false;
    }

    /**
     * The cell's attribute in the telnet.ScreenBuffer int layout, for drawing.
     */
    public int getCellAttribute(int row, int col) throws TalrorelException {
        // The index is row-major. Row 2, column 5 with 80 columns reads cell 165. The row is not
        // checked against getRows().
        return connection.readChar(new int[] { row * getColumns() + col });
    }
}
