/*
 * Draws a host terminal screen into an off-screen image and keeps it in step with a session.
 * connect starts a Swing timer that polls the session and calls the frame's update when something
 * changed. update(boolean) compares each cell's character and feature with the copies kept in
 * screenText and attributes, and repaints only the cells that differ, then the selection, then the
 * cursor. A second timer, started in the constructor, flips the blink phase every 500 ms and
 * redraws the cursor and the blinking cells. Both timers and the mouse and key handlers share the
 * cell arrays, the cursor and the selection, and drawing is done under screenLock. Subclasses
 * supply each cell's feature, key handling, the key map and right-click handling.
 */
package com.talrorel.ui;

import com.talrorel.Session;
import com.talrorel.Location;
import com.talrorel.framework.CellGrid;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.LinkedHashMap;
import com.talrorel.util.Loggable;
import com.talrorel.util.Logger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

public abstract class AbstractPanel extends JPanel implements KeyListener, MouseListener, MouseMotionListener {

	/**
	 * Indexed by the FeatureHelper colour codes, so the 4-bit colour value read from a feature
	 * selects the Color to draw with.
	 */
	private static final Color[] paletteColors = new Color[16];
    static {
        paletteColors[FeatureHelper.COLOR_BLACK] = Color.black;
        paletteColors[FeatureHelper.COLOR_RED] = Color.red;
        paletteColors[FeatureHelper.COLOR_GREEN] = Color.green;
        paletteColors[FeatureHelper.COLOR_YELLOW] = Color.yellow;
        paletteColors[FeatureHelper.COLOR_BLUE] = Color.blue;
        paletteColors[FeatureHelper.COLOR_MAGENTA] = Color.magenta;
        paletteColors[FeatureHelper.COLOR_CYAN] = Color.cyan;
        paletteColors[FeatureHelper.COLOR_WHITE] = Color.white;
        paletteColors[FeatureHelper.COLOR_TURQUOISE] = new Color(64, 224, 208);
        paletteColors[FeatureHelper.COLOR_PINK] = Color.pink;
        paletteColors[FeatureHelper.COLOR_ORANGE] = Color.orange;
        paletteColors[FeatureHelper.COLOR_LIGHT_GRAY] = Color.lightGray;
        paletteColors[FeatureHelper.COLOR_DARK_GRAY] = Color.darkGray;
        paletteColors[FeatureHelper.COLOR_BOLD] = new Color(0, 255, 127);
        paletteColors[FeatureHelper.COLOR_DEFAULT] = Color.white;
    }

    /**
     * Fill for selected cells while update is called with cursor false, which is how a mouse drag
     * shows its range.
     */
    private static final Color dimmedColor = new Color(160, 160, 160);

    protected static final Font CONTROL_FONT =
        new Font("Dialog", Font.BOLD, 12);
    protected static final Font TEXT_FONT =
        new Font("Dialog", Font.PLAIN, 12);

    /**
     * Held by update and by the blink action while they read the cell arrays and draw into
     * offscreenGraphics, so one never draws over half of the other's frame.
     */
    final Object screenLock = new Object();

    /**
     * The three arrays are row-major, with index = row * columns + col. For example, row 2, col 5
     * on an 80-column screen is cell 165. clearScreen sizes them to rows * columns.
     */
    char[] screenText;
    short[] attributes;
    boolean[] blinkFlags;

    private Font monoFont;
    private Timer blinkTimer;

    /**
     * 24 by 80 until connect or update finds different dimensions in the session and calls
     * changeSize.
     */
    private int rows = 24;
    int columns = 80;

    /**
     * Stays null until the first paintComponent creates the image, and update draws into it.
     */
    Graphics offscreenGraphics;
    private Image offscreenImage;

    AbstractSwing swing;

    /**
     * Measured from the 14-point monospaced font, with the width of 'W' as the cell width. Cell
     * (row, col) has its baseline at x = (col + 1) * charWidth and y = (row + 1) * lineHeight, so
     * the screen sits one cell in from the left.
     */
    private int descent;
    int charWidth;
    int lineHeight;

    private Timer updateTimer;

    /**
     * Null means no cursor is on screen yet. The blink action does nothing while it is null, and
     * update then has no old cursor cell to repaint.
     */
    Location cursorLocation;

    /**
     * Inclusive range of cell indexes. It is empty whenever selectionEnd is below selectionStart,
     * as after resetSelection (0, -1).
     */
    private int selectionStart;
    private int selectionEnd;

    /**
     * Blink phase. When true, the cursor is drawn as a white underscore and blinking cells are
     * drawn in their foreground colour. When false, both are hidden in the cell colours.
     */
    boolean blinking;

    /**
     * clearScreen runs before the font is measured because it only needs rows and columns. The
     * blink timer started here runs until the panel is closed.
     */
    protected AbstractPanel(AbstractSwing swing) {
        this.swing = swing;

        setLayout(null);
        // The selection must be empty before the first update, or its loop would index cells that
        // do not exist yet.
        resetSelection();

        setBackground(Color.black);
        setForeground(Color.white);
        setDoubleBuffered(true);

        // The arrays must exist before the blink timer or any update touches them.
        clearScreen();
        monoFont = new Font("Monospaced", Font.PLAIN, 14);
        FontMetrics fm = getFontMetrics(monoFont);
        this.charWidth = fm.charWidth('W');
        this.lineHeight = fm.getHeight();
        this.descent = fm.getDescent();

        // Sized for exactly rows by columns cells, with no margin.
        setPreferredSize(new Dimension(this.charWidth * this.columns, this.lineHeight * this.rows));
        addKeyListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);

        blinking = true;

        AbstractAction blinkAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Nothing is drawn until a session is connected and update has placed a cursor.
                if (!AbstractPanel.this.swing.isConnected()
                	|| AbstractPanel.this.cursorLocation == null) {
                	return;
                }

                Graphics g = AbstractPanel.this.offscreenGraphics;
                synchronized (AbstractPanel.this.screenLock) {
	                int row = AbstractPanel.this.cursorLocation.getRow();
	                int col = AbstractPanel.this.cursorLocation.getColumn();
	                int pos = row * AbstractPanel.this.columns + col;
	                // The underscore is drawn over the cell. In the off phase it is drawn in the
	                // cell's background colour so it vanishes, and update repaints the character
	                // when the cursor moves.
	                g.setColor(AbstractPanel.this.blinking ? Color.white : AbstractPanel.this.getBackgroundColor(AbstractPanel.this.attributes[pos]));
	                g.drawString("_",
	                        (col + 1) * AbstractPanel.this.charWidth,
	                        (row + 1) * AbstractPanel.this.lineHeight);

                // The glyph is drawn without clearing the cell first. In the off phase, drawing it
                // in the background colour hides it, and the on phase draws it back in its
                // foreground colour.
                for (int i = 0; i < AbstractPanel.this.blinkFlags.length; i++) {
                    if (AbstractPanel.this.blinkFlags[i]) {
                        g.setColor(AbstractPanel.this.blinking ? AbstractPanel.this.getForegroundColor(AbstractPanel.this.attributes[i]) : AbstractPanel.this.getBackgroundColor(AbstractPanel.this.attributes[i]));
                        g.drawString(String.valueOf(AbstractPanel.this.screenText[i]),
                                (i % AbstractPanel.this.columns + 1) * AbstractPanel.this.charWidth,
                                (i / AbstractPanel.this.columns + 1) * AbstractPanel.this.lineHeight);
                    }
                }
				}

                // The phase is flipped after drawing, so the next tick draws the opposite state.
                AbstractPanel.this.blinking = !AbstractPanel.this.blinking;

                // Copies the off-screen image to the panel through paintComponent.
                AbstractPanel.this.repaint();
            }
        };
        // A toggle every 500 ms gives one full on and off cycle per second.
        blinkTimer = new Timer(500, blinkAction);
        blinkTimer.start();
    }

    /**
     * The scroll pane is sized for the screen plus a margin of 4 columns and 2 rows, plus 2
     * pixels. With charWidth 8 and 80 columns, its width is 8 * 84 + 2 = 674.
     */
    JScrollPane createPane() {
        JScrollPane pane = new JScrollPane(this);
        pane.setPreferredSize(new Dimension((this.charWidth * (this.columns + 4)) + 2, (this.lineHeight * (this.rows + 2))));
        return pane;
    }

    /**
     * Reads the new dimensions from the session. It then drops the off-screen image so
     * paintComponent recreates it at the new size, and reallocates the cell arrays so the indexes
     * match the new column count. Finally it repaints synchronously.
     */
    void changeSize() {
        this.rows = getSession().getRows();
        this.columns = getSession().getColumns();
        setPreferredSize(new Dimension(this.charWidth * (this.columns + 2), this.lineHeight * (this.rows + 1)));
        offscreenImage = null;
        clearScreen();
        revalidate();
        paintImmediately(0, 0, this.charWidth * (this.columns + 1), this.lineHeight * (this.rows + 1));
    }

    /**
     * New arrays replace the old ones rather than being cleared. Every attribute becomes 0, which
     * the colour methods draw as black on black, so the next update sees every non-blank host cell
     * as changed.
     */
    void clearScreen() {
        screenText = new char[this.rows * this.columns];
        Arrays.fill(screenText, ' ');
        attributes = new short[this.screenText.length];
        blinkFlags = new boolean[this.screenText.length];
    }

    protected void setBlink(boolean blink) {
        blinking = blink;
    }

    protected Session getSession() {
        return swing.getSession();
    }

    protected AbstractSwing getFrame() {
        return swing;
    }

    /**
     * Returns the cell's feature in FeatureHelper's layout. The colour helpers here read -1 as a
     * cell with no attributes.
     */
    protected abstract short getFeature(int row, int col) throws TalrorelException;

    final Color getBackgroundColor(short feature) {
        // A value of -1, or a field attribute position (FEATURE, 3), is painted black.
        if (feature == -1 || feature == FeatureHelper.FEATURE) {
            return paletteColors[FeatureHelper.COLOR_BLACK];
        }

        // With reverse set, the foreground nibble becomes the background. For example, 0x7280 has
        // reverse, foreground 7 and background 2, so the cell is filled white.
        if (FeatureHelper.isReverse(feature)) {
            return paletteColors[FeatureHelper.getForeground(feature)];
        }

        return paletteColors[FeatureHelper.getBackground(feature)];
    }

    /**
     * Turns a terminal's cell attribute (the int layout of CellGrid) into FeatureHelper's short
     * layout: a field attribute position is FEATURE; hidden cells have both colours 0; the colour
     * numbers (palette index + 1, 0 unset) become palette indexes, unset foreground being the
     * default colour and unset background black.
     */
    protected static short toFeature(int cell) {
        if (CellGrid.isFeature(cell))
            return FeatureHelper.FEATURE;
        short feature = 0;
        if (CellGrid.isProtected(cell))
            feature |= FeatureHelper.PROTECTED;
        if (CellGrid.isNumeric(cell))
            feature |= FeatureHelper.NUMERIC_MARK;
        if (CellGrid.isBold(cell))
            feature |= FeatureHelper.BOLD_MARK;
        if (CellGrid.isUnderline(cell))
            feature |= FeatureHelper.UNDERLINE_MARK;
        if (CellGrid.isBlink(cell))
            feature |= FeatureHelper.BLINK_MARK;
        if (CellGrid.isReverse(cell))
            feature |= FeatureHelper.REVERSE_MARK;
        if (CellGrid.isSelectable(cell))
            feature |= FeatureHelper.DETECTABLE_MARK;
        // Returning here leaves both colour nibbles at 0, which is exactly what
        // FeatureHelper.isHidden tests for.
        if (CellGrid.isHidden(cell))
            return feature;
        // Foreground is stored in bits 12 to 15 and background in bits 8 to 11, and the attribute
        // flags above them are kept.
        feature = FeatureHelper.setForeground(feature, toColor(CellGrid.getForeground(cell), FeatureHelper.COLOR_DEFAULT));
        return FeatureHelper.setBackground(feature, toColor(CellGrid.getBackground(cell), FeatureHelper.COLOR_BLACK));
    }

    /**
     * Colour number (palette index + 1) to palette index. The 3270 deep blue (15) and pale green
     * (14) have no slot of their own and take blue and green.
     */
    private static short toColor(int color, short unset) {
        // For example, colour number 8 becomes palette index 7 (white), and 0 falls back to the
        // caller's unset value.
        switch (color) {
            case 0:
                return unset;
            case 14:
                return FeatureHelper.COLOR_GREEN;
            case 15:
                return FeatureHelper.COLOR_BLUE;
            default:
                return (short) (color - 1);
        }
    }

    /**
     * A foreground colour the host chose is kept. With the default colour, protected cells use
     * light gray if bold and cyan otherwise; unprotected cells use COLOR_BOLD if bold and green
     * otherwise. Reverse is checked after this, so a reverse cell returns its background colour.
     */
    final Color getForegroundColor(short feature) {
        // Field attribute positions and -1 are drawn in green.
        if (feature == -1 || feature == FeatureHelper.FEATURE) {
            return paletteColors[FeatureHelper.COLOR_GREEN];
        }

        // A hidden (non-display) cell is drawn in its background colour.
        if (FeatureHelper.isHidden(feature)) {
            return getBackgroundColor(feature);
        }

        // The empty branch keeps a foreground the host set. Only COLOR_DEFAULT is replaced. For
        // example, an unprotected bold cell with the default colour gets COLOR_BOLD (14), whose
        // palette entry is RGB 0, 255, 127.
        if (FeatureHelper.getForeground(feature) != FeatureHelper.COLOR_DEFAULT) {
        } else if (FeatureHelper.isProtected(feature)) {
            if (FeatureHelper.isBold(feature)) {
                feature = FeatureHelper.setForeground(feature, FeatureHelper.COLOR_LIGHT_GRAY);
            } else {
                feature = FeatureHelper.setForeground(feature, FeatureHelper.COLOR_CYAN);
            }
        } else {
            if (FeatureHelper.isBold(feature)) {
                feature = FeatureHelper.setForeground(feature, FeatureHelper.COLOR_BOLD);
            } else {
                feature = FeatureHelper.setForeground(feature, FeatureHelper.COLOR_GREEN);
            }
        }

        // Under reverse, the background nibble becomes the text colour, to mirror
        // getBackgroundColor.
        if (FeatureHelper.isReverse(feature)) {
            return paletteColors[FeatureHelper.getBackground(feature)];
        }

        return paletteColors[FeatureHelper.getForeground(feature)];
    }

    /**
     * -1 has every bit set, so without this check FeatureHelper would report it as underlined.
     * isBlinking guards blinking the same way.
     */
    private boolean isUnderlined(short feature) {
        if (feature == -1) {
            return false;
        }

        return FeatureHelper.isUnderline(feature);
    }

    private boolean isBlinking(short feature) {
        if (feature == -1) {
            return false;
        }

        return FeatureHelper.isBlink(feature);
    }

    /**
     * Polls the session at the getSpeed interval. The timer is created under sessionLock, the same lock
     * stopUpdates takes.
     */
    public void connect() throws TalrorelException {
        // The cursor is read before the size check. changeSize does not touch cursorLocation.
        cursorLocation = getSession().readCursorLocation();

        if (this.columns != getSession().getColumns()
                || this.rows != getSession().getRows()) {
            changeSize();
        }

        // Fires every getSpeed milliseconds on the Swing event thread. It redraws while connected
        // and not paused, when either waitForChange(100) returns true or the frame's isLocked
        // value equals waitForUnlock(0).
        AbstractAction pollAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    if (AbstractPanel.this.swing.isConnected()
                            && !AbstractPanel.this.swing.isPaused()
                            && (AbstractPanel.this.getSession().waitForChange(100)
                            || AbstractPanel.this.swing.isLocked() == AbstractPanel.this.getSession().waitForUnlock(0))) {
                        // endTime is called before update on each redraw the poll triggers.
                        AbstractPanel.this.swing.endTime();
                        AbstractPanel.this.swing.update();
                    }
                } catch (TalrorelException jex) {
                    // A session error ends polling but leaves the connection state to others.
                    // Every other error goes through processException.
                    if (jex.getError() == TalrorelException.SESSION_ERROR) {
                        AbstractPanel.this.stopUpdates();
                    } else {
                        AbstractPanel.this.processException(jex);
                    }
                }
            }
        };
        synchronized (swing.sessionLock) {
	        updateTimer = new Timer(this.swing.getSpeed(), pollAction);
	        updateTimer.start();
		}
        // The screen that came with the connect has been seen already, so it is drawn here,
        // cursor and cursor label included.
        cursorLocation = null;
        swing.update(true);
    }

    protected void processException(TalrorelException jex) {
        Loggable log = swing.getSession().getLoggable();
        // Chooses the handling by error code. Only the two conduit errors and the model error
        // disconnect.
        switch (jex.getError()) {
            case TalrorelException.CONDUIT_DISCONNECT_ERROR: {
                Session session = swing.getSession();
                log.warn("Disconnected");
                // The title shown in the disconnect notice.
                String title = "Host";
                // The talrorel.host property is used as the title only when the session name equals
                // the OS user name. If reading it fails, the title stays "Host".
                if (session.getName().equalsIgnoreCase(System.getProperty("user.name"))) {
                    try {
                        title = session.getProperties().get("talrorel.host");
                    } catch (TalrorelException ex) {
                        // Ignored
                    }
                }
                swing.notify(0, "Disconnected", title + " has disconnected.");
                swing.disconnect();
            }
            break;
            case TalrorelException.CONDUIT_ERROR: {
                swing.notify(2, "Warning", jex.getMessage());
                swing.disconnect();
                // printExceptions runs after the disconnect.
                AbstractSwing.printExceptions(jex);
            }
            break;
            case TalrorelException.MODEL_ERROR: {
                log.error(jex.getMessage());
                swing.notify(0, "Error", jex.getMessage());
                swing.disconnect();
                AbstractSwing.printExceptions(jex);
                // A model error ends the whole JVM with status 1 after notifying and
                // disconnecting.
                System.exit(1);
            }
            break;
            // Invalid position and keyboard locked only beep and log, and the session stays
            // connected.
            case TalrorelException.INVALID_POSITION_ERROR:
            case TalrorelException.KEYBOARD_LOCKED_ERROR: {
                swing.beep(1);
                log.error(jex.getMessage());
                AbstractSwing.printExceptions(jex);
            }
            break;
            // Any other error shows a warning and is logged, without disconnecting.
            default: {
                swing.notify(2, "Warning", jex.getMessage());
                log.error(jex.getMessage());
                AbstractSwing.printExceptions(jex);
            }
        }
    }

    void update(boolean cursor) throws TalrorelException {
        synchronized (screenLock) {
	        // Takes keyboard focus so key presses after an update reach keyPressed.
	        grabFocus();
	
	        Session session = getSession();
	
	        // A resize reallocates the arrays before they are indexed below.
	        if (this.columns != session.getColumns()
	                || this.rows != session.getRows()) {
	            changeSize();
	        }
	
	        // Read once per update and assumed to hold rows * columns characters, one per cell in
	        // the same row-major order.
	        char[] chars = session.readScreenText();
	        Graphics g = offscreenGraphics;
	
	        for (int row = 0; row < this.rows; row++) {
	            for (int col = 0; col < this.columns; col++) {
	                int pos = row * this.columns + col;
	                char oldChar = screenText[pos];
	                char newChar = chars[pos];
	                short oldAttr = attributes[pos];
	                short newAttr = getFeature(row, col);
	
	                // Only cells whose character or feature changed are redrawn. The rest of the
	                // off-screen image is left as it was.
	                if (oldChar != newChar || oldAttr != newAttr) {
	                    // The old glyph is erased by drawing it in its old background colour,
	                    // which covers parts the fill below might not reach. Blanks have nothing
	                    // to erase.
	                    if (oldChar != ' ') {
	                        // clear the old
	                        g.setColor(getBackgroundColor(oldAttr));
	                        g.drawString(String.valueOf(oldChar),
	                                (col + 1) * this.charWidth,
	                                (row + 1) * this.lineHeight);
	                    }
	
	                    g.setColor(getBackgroundColor(newAttr));
	                    // The fill runs from descent below the previous row's baseline down to
	                    // descent below this row's baseline, which covers the glyph and its
	                    // descenders.
	                    g.fillRect(
	                            (col + 1) * this.charWidth,
	                            (row * this.lineHeight) + this.descent,
	                            this.charWidth,
	                            this.lineHeight);
	
	                    g.setColor(getForegroundColor(newAttr));
	                    g.drawString(String.valueOf(newChar),
	                            (col + 1) * this.charWidth,
	                            (row + 1) * this.lineHeight);
	
	                    // The underline is a 1-pixel bar along the baseline, in the foreground
	                    // colour still set on g.
	                    if (isUnderlined(newAttr)) {
	                        g.fillRect(
	                                (col + 1) * this.charWidth,
	                                (row + 1) * this.lineHeight,
	                                this.charWidth,
	                                1);
	                    }
	                }
	                // Stored on every cell, so the blink timer's blinkFlags always match the last
	                // features read.
	                attributes[pos] = newAttr;
	                blinkFlags[pos] = isBlinking(newAttr);
	            }
	        }
	        // The session's array becomes the cached screen that the next update compares against.
	        screenText = chars;
	
	        // Now we draw the selection.
	        for (int pos = this.selectionStart; pos <= this.selectionEnd; pos++) {
	            int row = pos / this.columns;
	            int col = pos % this.columns;
	
	            // update(true) repaints the selected cells in their normal background, which is
	            // how startMark, copy and dragging clear an old highlight. update(false) paints
	            // them gray.
	            g.setColor(cursor ? getBackgroundColor(attributes[pos]) : dimmedColor);
	            g.fillRect((col + 1) * this.charWidth,
	                    (row * this.lineHeight) + this.descent,
	                    this.charWidth,
	                    this.lineHeight);
	
	            g.setColor(getForegroundColor(attributes[pos]));
	            g.drawString(String.valueOf(screenText[pos]),
	                    (col + 1) * this.charWidth,
	                    (row + 1) * this.lineHeight);
	
	            if (isUnderlined(attributes[pos])) {
	                g.fillRect((col + 1) * this.charWidth,
	                        (row + 1) * this.lineHeight,
	                        this.charWidth,
	                        1);
	            }
	        }
	
	        // Now we handle the cursor.
	        Location loc = session.readCursorLocation();
	        if (!loc.equals(cursorLocation)) {
	            // The previous cursor cell is repainted from the cached character and feature to
	            // remove the underscore.
	            if (cursorLocation != null) {
	                int row = cursorLocation.getRow();
	                int col = cursorLocation.getColumn();
	                int pos = row * this.columns + col;
	
	                g.setColor(getBackgroundColor(attributes[pos]));
	                g.fillRect((col + 1) * this.charWidth,
	                        (row * this.lineHeight) + this.descent,
	                        this.charWidth,
	                        this.lineHeight);
	
	                g.setColor(getForegroundColor(attributes[pos]));
	                g.drawString(String.valueOf(screenText[pos]),
	                        (col + 1) * this.charWidth,
	                        (row + 1) * this.lineHeight);
	            }
	
	            int row = loc.getRow();
	            int col = loc.getColumn();
	            int pos = row * this.columns + col;
	            // The frame is told the new cursor row and column.
	            swing.setCursor(row, col);
	
	            // Draws the cursor in the current blink phase, so it does not flash out of step
	            // with the blink timer.
	            g.setColor(this.blinking ? Color.white : getForegroundColor(attributes[pos]));
	            g.drawString(this.blinking ? "_" : String.valueOf(screenText[pos]),
	                    (col + 1) * this.charWidth,
	                    (row + 1) * this.lineHeight);
	        }
	        // Set even when unchanged, so the blink action and the next update use this location.
	        cursorLocation = loc;
	
	        // Passes the session's alarm count, cast to int, to beep on every update.
	        swing.beep((int) session.readAlarmCount());
	
	        repaint();
		}
    }

    /**
     * Logs the screen only at debug level, one line per screen row, each preceded by Logger.NL. A
     * read failure is printed and not rethrown.
     */
    protected void logScreen() {
    	Loggable log = getSession().getLoggable();
        if (log.isDebugEnabled()) {
            try {
                StringBuffer sb = new StringBuffer(this.rows * this.columns);
                sb.append(Logger.NL);
                String[] lines = getSession().readScreen();
                for (int i = 0; i < lines.length; i++) {
                    sb.append(lines[i]).append(Logger.NL);
                }
                log.debug(sb.toString());
            } catch (TalrorelException jex) {
                AbstractSwing.printExceptions(jex);
            }
        }
    }

    protected abstract LinkedHashMap getKeyMap();

    /**
     * Fills the key map returned by getKeyMap. Subclasses call it from their constructor.
     */
    protected void createKeyboard() throws TalrorelException {
    }

    /**
     * Starts a keyboard selection at the cursor when none is marked, after repainting the old
     * selection in normal colours.
     */
    private void startMark() {
        // Repaints any highlighted selection in normal colours before the range changes.
        try {
            update(true);
        } catch (TalrorelException jex) {
            // Ignored
        }
        // With no selection, it collapses to the cursor cell, or to cell 0 when no cursor has been
        // drawn yet.
        if (selectionEnd < selectionStart) {
            int pos = 0;
            if (cursorLocation != null) {
                pos = cursorLocation.getRow() * this.columns + cursorLocation.getColumn();
            }
            selectionStart = pos;
            selectionEnd = pos;
        }
    }

    /**
     * Moves the end of the selection one row up, or the start when the end reaches it.
     */
    protected void markUp() {
        startMark();
        // On 80 columns, start 100 and end 260 gives end 180. With start 100 and end 150, end - 80
        // = 70 is below start, so start moves up to 20 instead.
        if (selectionEnd - this.columns >= selectionStart) {
            selectionEnd -= this.columns;
        } else if (selectionStart - this.columns >= 0) {
            selectionStart -= this.columns;
        }
    }

    /**
     * Moves the end of the selection one row down.
     */
    protected void markDown() {
        startMark();
        // The end stays inside the screen. A step that would pass the last row does nothing.
        if (selectionEnd + this.columns < screenText.length) {
            selectionEnd += this.columns;
        }
    }

    /**
     * Moves the end of the selection one cell left, or the start when the end reaches it.
     */
    protected void markLeft() {
        startMark();
        // Shrinks the range from the right until it is one cell, then grows it leftward until cell
        // 0.
        if (selectionEnd > selectionStart) {
            selectionEnd--;
        } else if (selectionStart > 0) {
            selectionStart--;
        }
    }

    /**
     * Moves the end of the selection one cell right.
     */
    protected void markRight() {
        startMark();
        // Stops at the last cell of the screen.
        if (selectionEnd + 1 < screenText.length) {
            selectionEnd++;
        }
    }

    protected abstract void processRightClick(int row, int col);

    public void mouseClicked(MouseEvent e) {}

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    public void mousePressed(MouseEvent e) {
        if (!swing.isInteractive() || !swing.isConnected()) return;

        // Screen coordinates are turned back into a cell by inverting the drawing offsets. For
        // example, with charWidth 8, x = 20 gives 20 / 8 - 1 = column 1, because column 0 starts
        // one cell in.
        int row = (e.getY() - descent) / lineHeight;
        int col = (e.getX()/charWidth) - 1;

        // Clicks outside the session's screen, including the left margin column, are ignored.
        if (row < 0 || row >= getSession().getRows()
                || col < 0 || col >= getSession().getColumns()) {
            return;
        }

        // The popup trigger is checked on both press and release, since AWT reports it on
        // different events on different platforms.
        if (e.isPopupTrigger()) {
            processRightClick(row, col);
        } else {
            try {
                update(true);
            } catch (TalrorelException jex) {
                // Ignored
            }

            // selectionEnd is set to 0, which is below start for every cell but the first, so
            // nothing counts as selected until a drag sets the end.
            selectionStart = (row * this.columns) + col;
            selectionEnd = 0;
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (!swing.isInteractive() || !swing.isConnected()) return;

        int row = (e.getY() - descent) / lineHeight;
        int col = (e.getX()/charWidth) - 1;

        if (row < 0 || row >= getSession().getRows()
                || col < 0 || col >= getSession().getColumns()) {
            return;
        }

        if (e.isPopupTrigger()) {
            processRightClick(row, col);
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (!swing.isInteractive() || !swing.isConnected()) return;

        int row = (e.getY() - descent) / lineHeight;
        int col = (e.getX()/charWidth) - 1;

        if (row < 0 || row >= getSession().getRows()
                || col < 0 || col >= getSession().getColumns()) {
            return;
        }

        // First restores the old highlight to normal colours, then moves the end and draws the new
        // range dimmed. Dragging above or to the left of the start gives an empty range.
        try {
            update(true);
        } catch (TalrorelException jex) {
            // Ignored
        }

        selectionEnd = (row * this.columns) + col;

        try {
            update(false);
        } catch (TalrorelException jex) {
            // Ignored
        }
    }

    public void mouseMoved(MouseEvent e) {}

    /**
     * Returns null for an empty selection. The range is inclusive, so start 5 and end 9 copy 5
     * characters, and rows are joined with no line breaks.
     */
    private String getSelectedText() {
        String clipboard = null;
        if (selectionEnd >= selectionStart) {
            clipboard = new String(screenText, selectionStart,
                    (selectionEnd - selectionStart) + 1);
        }
        return clipboard;
    }

    public void copy() {
        String clipboard = getSelectedText();
        if (clipboard != null) {
            // The frame is registered as the clipboard owner.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(clipboard), swing);
            try {
                swing.update(true);
            } catch (TalrorelException jex) {
                // Ignored
            }
        }
        // The selection is cleared even when nothing was copied.
        resetSelection();
    }

    public void paste() {
        Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
        boolean hasTrans = (contents != null) && contents.isDataFlavorSupported(DataFlavor.stringFlavor);
        if (hasTrans) {
            try {
                // A session error is handled as any other; a failure reading the clipboard is ignored.
                getSession().writeString((String) contents.getTransferData(DataFlavor.stringFlavor));
                swing.update();
            } catch (TalrorelException ex) {
                processException(ex);
            } catch (Exception ex) {
                // Ignored
            }
        }
    }

    protected void resetSelection() {
        selectionStart = 0;
        // An end below the start marks the selection as empty everywhere it is read.
        selectionEnd = -1;
    }

    public void keyTyped(KeyEvent e) {}

    public void keyReleased(KeyEvent e) {}

    void printScreen(Graphics g, Dimension d) {
    	// Half the margin, 18, is used on each side.
    	int margin = 36;
        int top = margin >> 1;
    	int bottom = margin >> 1;
    	int left = margin >> 1;

        // The caller's Dimension is changed in place.
        d.setSize(d.width - bottom, d.height - left);
        g.setClip(bottom, left, d.width, d.height);

        d.setSize(d.width - (left << 1), d.height - (top << 1));
        int fontSize = 12;
        int lineHeight = 0;
        int charSpace = 0;
        FontMetrics fm = null;
        // Shrink the font until a full row fits the page width.
        while (true) {
            g.setFont(new Font("Monospaced", Font.PLAIN, fontSize));
            fm = g.getFontMetrics();
            charSpace = fm.charWidth('W');
            lineHeight = fm.getHeight();
            // The font size starts at 12 and drops by one until 80 columns (or the current width)
            // of 'W' fit the printable width.
            if (charSpace * columns <= d.width) break;
            fontSize--;
        }

        // Prints characters only, in black, with no colours or attributes.
        g.setColor(Color.black);

        int offset = 0;
        for (int i = 0; i < screenText.length; i += this.columns) {
            // One drawChars call per screen row. The first baseline sits at y = 36 (top + bottom),
            // and each row is one line height lower.
            g.drawChars(screenText, i, this.columns, charSpace + left,
                    (offset * lineHeight) + top + bottom);

            offset++;
        }
    }

    public boolean isManagingFocus() {
        return true;
    }

    protected abstract void processKey(KeyEvent e);

    public void keyPressed(KeyEvent e) {
        if (!swing.isInteractive()) return;

        if (!swing.isConnected() || swing.isPaused()) return;

        processKey(e);

        // Events with Alt held are left unconsumed, so other listeners and bindings can still act
        // on them.
        if ((e.getModifiers() & KeyEvent.ALT_MASK) == 0) {
            e.consume();
        }
    }

    public void paintComponent(Graphics g) {
        // The image is created lazily, because createImage needs the panel on screen. It is
        // recreated after changeSize or disconnect set it to null. The new image is filled black
        // and replaces the previous Graphics, which is disposed first.
        if (offscreenImage == null) {
            int width = this.charWidth * (this.columns + 1);
            int height = this.lineHeight * (this.rows + 1);

            offscreenImage = createImage(width, height);
            if (offscreenGraphics != null) {
                offscreenGraphics.dispose();
            }

            offscreenGraphics = offscreenImage.getGraphics();
            offscreenGraphics.setFont(monoFont);
            offscreenGraphics.setPaintMode();

            offscreenGraphics.setColor(Color.black);
            offscreenGraphics.fillRect(0, 0, width, height);
        }

        if (g != null) {
            // super paints the background, and the cached screen image is then drawn over it at
            // the origin.
            super.paintComponent(g);
            if (offscreenImage != null) {
                g.drawImage(offscreenImage, 0, 0, this);
            }
        }
    }

    void stopUpdates() {
    	// Holds the same lock as connect's timer creation, so a stop cannot race a start. It is
    	// safe to call twice.
    	synchronized (swing.sessionLock) {
	        if (updateTimer != null) {
	            updateTimer.stop();
	            updateTimer = null;
	        }
		}
    }

    void disconnect() {
        // Blanks the cached screen, drops the cursor and the image, and stops polling. The blink
        // timer keeps running but does nothing while disconnected.
        clearScreen();
        blinking = false;
        cursorLocation = null;
        stopUpdates();
        offscreenImage = null;
        repaint();
    }

    /** Stops the timers, so a disposed window leaves nothing running. */
    void close() {
        blinking = false;
        stopUpdates();
        // The blink timer is only started in the constructor, so a closed panel does not blink
        // again.
        blinkTimer.stop();
    }

    /**
     * Runs only if the garbage collector finalizes the panel, and stops any timers still running.
     */
    protected void finalize() {
        this.swing = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (updateTimer != null) {
            updateTimer.stop();
        }
    }

}
