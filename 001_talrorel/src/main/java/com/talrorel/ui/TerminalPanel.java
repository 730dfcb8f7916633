package com.talrorel.ui;

import com.talrorel.CursorPosition;
import com.talrorel.Session;
import com.talrorel.util.Log;
import com.talrorel.util.ScreenData;
import com.talrorel.util.SessionException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

/**
 * The base class for terminal screen panels; subclasses supply the cell
 * attributes, key handling and the context menu.
 * The public interface is implemented in {@link AbstractSwing}.
 *
 */
public abstract class TerminalPanel extends JPanel
implements KeyListener, MouseListener, MouseMotionListener
{

  /**
   * Lock used to synchronize access to the screen: it is used because
   * screen updates and terminal updates occur in different threads.
   */
  final Object screenLock = new Object();
  
  /**
   * Characters currently displayed.
   */
  char[] chars;

  /**
   * Current attributes of the characters: background color, foreground
   * color, underlining, bold and inverse.
   */
  short[] attributes;

  /**
   * Flags for blinking text.
   */
  boolean blinkFlags[];

  /**
   * The default colors for basic terminal emulation.
   */
  private static final Color PALETTE[];
  /**
   * Palette indices are the color numbers CellAttributes returns, so the array must stay 16 long;
   * slot 13 is never assigned and stays null.
   */
  static
  {
    PALETTE = new Color[16];
    PALETTE[ 0] = Color.black;
    PALETTE[ 1] = Color.red;
    PALETTE[ 2] = Color.green;
    PALETTE[ 3] = Color.yellow;
    PALETTE[ 4] = Color.blue;
    PALETTE[ 5] = Color.magenta;
    PALETTE[ 6] = Color.cyan;
    PALETTE[ 7] = Color.white;
    PALETTE[ 8] = new Color(0x40, 0xe0, 0xd0);
    PALETTE[ 9] = Color.pink;
    PALETTE[10] = Color.orange;
    PALETTE[11] = Color.lightGray;
    PALETTE[12] = Color.darkGray;
    PALETTE[14] = new Color(0x0, 0xff, 0x7f);
    PALETTE[15] = Color.white;
  }

  /**
   * The color used to highlight selected text.
   */
  private static final Color DIM_COLOR = new Color(0xa0, 0xa0, 0xa0);

  /**
   * The bold dialog font.
   */
  protected static final Font BOLD_FONT = new Font("Dialog", Font.BOLD, 12);
  
  /**
   * The plain dialog font.
   */
  protected static final Font PLAIN_FONT = new Font("Dialog", Font.PLAIN, 12);

  /**
   * Terminal graphics buffer.
   */
  private Image offscreenImage;

  /**
   * Graphics object associated with the terminal graphics buffer.
   */
  Graphics offscreenGraphics;

  /**
   * The monospaced font used to draw the screen.
   */
  private Font font; 

  /**
   * Width of a character (not accounting for underlining, bold,
   * etc., of course).
   */
  int charWidth;

  /**
   * Height of a displayed line.
   */
  int lineHeight;

  /**
   * The number of rows of characters on the screen.
   */
  private int rows = 24;

  /**
   * The number of columns of characters on the screen.
   */
  int columns = 80;

  /**
   * The height of the descent for a character.
   */
  private int descent;

  /**
   * The cursor's position.
   */
  CursorPosition cursor;

  /**
   * Flag indicating whether the cursor is visible.
   */
  boolean cursorOn;

  /**
   * The starting position for selection.
   */
  private int selectionStart;

  /**
   * The end position for selection.
   */
  private int selectionEnd;

  /**
   * Timer that refreshes the terminal screen.
   */
  private Timer updateTimer;

  /**
   * Timer for blinking cursor.
   */
  private Timer blinkTimer;
  
  /**
   * The AbstractSwing this terminal is for.
   */
  AbstractSwing swing;

  /**
   * Constructs a TerminalPanel.
   *
   * @param swing the AbstractSwing this TerminalPanel is a part of
   */
  protected TerminalPanel(AbstractSwing swing)
  {
    // The swing reference is stored first because getSession and every later callback go through
    // it.
    this.swing = swing;
    setLayout(null);
    clearSelection();
    setBackground(Color.black);
    setForeground(Color.white);
    setDoubleBuffered(true);
    allocateBuffers();
    // Cell metrics come from the monospaced font's 'W', so every character is treated as the same
    // width.
    font = new Font("Monospaced", Font.PLAIN, 14);
    FontMetrics fm = getFontMetrics(font);
    charWidth = fm.charWidth('W');
    lineHeight = fm.getHeight();
    descent = fm.getDescent();
    // The preferred size is exactly the grid at the default 24 by 80; resizeScreen later adds a
    // margin of columns and rows.
    setPreferredSize(new Dimension(charWidth * columns, lineHeight * rows));
    addKeyListener(this);
    addMouseListener(this);
    addMouseMotionListener(this);
    cursorOn = true;
    // The blink timer starts at construction and runs every 500 ms whether or not a session is
    // connected; the action itself returns early until there is a cursor.
    blinkTimer = new Timer(500, new CursorBlinkAction(this));
    blinkTimer.start();
  }

  /**
   * Create a JScrollPane for a slightly larger version of the 
   * terminal panel.
   * 
   * @return the JScrollPane
   */
  JScrollPane createScrollPane()
  {
    JScrollPane scrollPane = new JScrollPane(this);
    scrollPane.setPreferredSize
    (
      new Dimension
      (
        charWidth * (columns + 4) + 2, 
        lineHeight * (rows + 2)
      )
    );
    return scrollPane;
  }
  
  /**
   * Resize the screen buffers to the session's screen size.
   */
  void resizeScreen()
  {
    // Rows and columns must be updated before allocateBuffers, which sizes the arrays from them.
    rows = getSession().getRows();
    columns = getSession().getColumns();
    setPreferredSize
    (
      new Dimension
      (
        charWidth * (columns + 2), 
        lineHeight * (rows + 1)
      )
    );
    // Dropping the image makes the next paintComponent create one at the new size; old offsets
    // would not match the new grid.
    offscreenImage = null;
    allocateBuffers();
    revalidate();
    paintImmediately
    (
      0, 0,
      charWidth * (columns + 1),
      lineHeight * (rows + 1)
    );
  }

  /**
   * Initialize the screen buffers.
   */
  void allocateBuffers()
  {
    // Buffers start as spaces with attribute 0, so the first redraw repaints every cell whose
    // attribute or character differs from that.
    chars = new char[rows * columns];
    Arrays.fill(chars, ' ');
    attributes = new short[chars.length];
    blinkFlags = new boolean[chars.length];
  }

  /**
   * Sets the cursor visible or hidden.
   * 
   * @param on show cursor
   */
  protected void setCursorVisible(boolean on)
  {
    this.cursorOn = on;
  }

  /**
   * Returns the current session.
   *
   * @return the session
   */
  protected Session getSession()
  {
    return swing.getSession();
  }
  
  /**
   * Returns the AbstractSwing.
   *
   * @return the swing
   */
  protected AbstractSwing getSwing()
  {
    return swing;
  }
  
  /**
   * Get a cell's attribute at a given position.
   * 
   * @param row the 0-based row
   * @param column the 0-based column
   * @return the cell attribute
   * @throws SessionException thrown on errors querying the screen
   */
  protected abstract short cellAttribute(int row, int column)
  throws SessionException;

  /**
   * Returns the background color associated with an attribute.
   *
   * @param attribute the attribute
   * @return the corresponding color
   */
  final Color backgroundColor(short attribute)
  {
    // Attribute -1 and the value 3 are drawn on the palette's black whatever their other bits.
    if (attribute == -1 || attribute == 3)
    {
      return PALETTE[0];
    }
    else if (CellAttributes.isReverse(attribute))
    {
      // Reverse video swaps the roles, so the foreground index gives the background.
      return PALETTE[CellAttributes.getForeground(attribute)];
    }
    else
    {
      return PALETTE[CellAttributes.getBackground(attribute)];
    }
  }

  /**
   * Returns the foreground color associated with an attribute.
   *
   * @param attribute the attribute
   * @return the corresponding color
   */
  private Color foregroundColor(short attribute)
  {
    // For -1 and 3 the text is green, matching the fixed black background above.
    if (attribute == -1 || attribute == 3)
    {
      return PALETTE[2];
    }
    else
    {
      short at = attribute;
      // The color bits of the incoming attribute are replaced: protected cells get 11 or 6 and
      // unprotected cells 14 or 2, chosen by highlighting.
      if (CellAttributes.isProtected(attribute))
      {
        if (CellAttributes.isHighlighted(attribute))
        {
          at = CellAttributes.withColor(attribute, (short)11);
        }
        else
        {
          at = CellAttributes.withColor(attribute, (short)6);
        }
      }
      else
      {
        if (CellAttributes.isHighlighted(attribute))
        {
          at = CellAttributes.withColor(attribute, (short)14);
        }
        else
        {
          at = CellAttributes.withColor(attribute, (short)2);
        }
      }
      // Reverse uses the background index of the recolored attribute, mirroring backgroundColor.
      if (CellAttributes.isReverse(at))
      {
        return PALETTE[CellAttributes.getBackground(at)];
      }
      else
      {
        return PALETTE[CellAttributes.getForeground(at)];
      }
    }
  }

  /**
   * Whether the cell is underlined.
   *
   * @param attribute the attribute
   * @return true if it is
   */
  private boolean isUnderlined(short attribute)
  {
    if (attribute == -1)
    {
      return false;
    }
    else
    {
      return CellAttributes.isUnderlined(attribute);
    }
  }
  
  /**
   * Whether the cell's contents are bold.
   *
   * @param attribute the attribute
   * @return true if they are
   */
  private boolean isBold(short attribute)
  {
    if (attribute == -1)
    {
      return false;
    }
    else
    {
      return CellAttributes.isBold(attribute);
    }
  }

  /**
   * Start the timer that updates the display.
   * 
   * @throws SessionException thrown on errors updating the screen
   */
  public void startUpdates() throws SessionException
  {
    // The cursor is recorded before the timer starts so redraw only repaints cursor cells when it
    // actually moves.
    cursor = getSession().getCursorPosition();
    if (columns != getSession().getColumns()
    ||  rows != getSession().getRows())
    {
      resizeScreen();
    }
    AClosure2 action = new AClosure2(this);
    // MUTEX2 guards updateTimer against stopUpdates running at the same time on another thread.
    synchronized (swing.MUTEX2)
    {
      updateTimer = new Timer(swing.getSpeed(), action);
      updateTimer.start();
    }
  }

  /**
   * Handle a session error: report it and, depending on its kind,
   * disconnect or exit.
   *
   * @param exception the exception to handle
   */
  protected void handleError(final SessionException exception)
  {
    Log log = swing.getSession().getLog();
    switch (exception.getErrorCode())
    {
      // Code 1 warns and disconnects but keeps the application running.
      case 1:
        swing.notify(2, "Warning", exception.getMessage());
        swing.disconnect();
        AbstractSwing.printExceptions(exception);
        break;
      // Code 2 is treated as fatal: after disconnecting the whole process exits with status 1.
      case 2:
        log.error(exception.getMessage());
        swing.notify(0, "Error", exception.getMessage());
        swing.disconnect();
        AbstractSwing.printExceptions(exception);
        System.exit(1);
        break;
      // Codes 9 and 10 only beep and log; the session stays connected.
      case 9:
      case 10:
        swing.beep(1);
        log.error(exception.getMessage());
        AbstractSwing.printExceptions(exception);
        break;
      // Code 15 is a host disconnect; the user sees the host's name, or "Host" when it cannot be
      // read.
      case 15:
        {
          Session s = swing.getSession();
          log.warn("Disconnected");
          String name = "Host";
          // read the host name only when the session user is the local user
          if (s.getUserName().equalsIgnoreCase(System.getProperty("user.name")))
          {
            try
            {
              name = s.getProperties().getProperty("talrorel.host");
            }
            catch (SessionException e)
            {
              // use default name
            }
          }
          swing.notify
          (
            0,
            "Disconnected",
            name + " has disconnected."
          );
          swing.disconnect();
        }
        break;
      default:
         swing.notify(2, "Warning", exception.getMessage());
         log.error(exception.getMessage());
         AbstractSwing.printExceptions(exception);
    }
  }

  /**
   * Redraw the screen.
   *
   * @param normal true to draw the selection in normal colors,
   * false to highlight it
   * @throws SessionException thrown on errors updating the screen
   */
  void redraw(boolean normal) throws SessionException
  {
    synchronized (screenLock)
    {
      // Holding screenLock keeps the blink timer from drawing into offscreenGraphics mid-update.
      grabFocus();
      Session session = getSession();
      // A size change from the host must be applied before indexing, or the offsets below would
      // overrun the old arrays.
      if (columns != session.getColumns()
      ||  rows != session.getRows())
      {
        resizeScreen();
      }
      char[] newChars = session.getScreenChars();
      Graphics g = offscreenGraphics;
      for (int row = 0; row < rows; row++)
      {
        for (int column = 0; column < columns; column++)
        {
          int offset = row * columns + column;
          char oldChar = chars[offset];
          char newChar = newChars[offset];
          short oldAttr = attributes[offset];
          short newAttr = cellAttribute(row, column);
          // Only changed cells are repainted, comparing against the characters and attributes of
          // the previous pass.
          if (oldChar != newChar || oldAttr != newAttr)
          {
            // The old glyph is first redrawn in its background color to erase it before the cell
            // is filled.
            if (oldChar != ' ')
            {
              g.setColor(backgroundColor(oldAttr));
              g.drawString
              (
                String.valueOf(oldChar),
                (column + 1) * charWidth,
                (row + 1) * lineHeight
              );
            }
            g.setColor(backgroundColor(newAttr));
            g.fillRect
            (
              (column + 1) * charWidth,
              row * lineHeight + descent,
              charWidth,
              lineHeight
            );
            g.setColor(foregroundColor(newAttr)); 
            g.drawString
            (
              String.valueOf(newChar), 
              (column + 1) * charWidth,
              (row + 1) * lineHeight 
            ); 
            if (isUnderlined(newAttr))
            {
              g.fillRect
              ( 
                (column + 1) * charWidth,
                (row + 1) * lineHeight, 
                charWidth,
                1 
              );
            }
          }
          attributes[offset] = newAttr;
          // Bold cells are the ones the blink timer toggles, so the flag is refreshed for every
          // cell, changed or not.
          blinkFlags[offset] = isBold(newAttr);
        }
      }
      // The new array replaces the old one only after the loop, since the loop compares against
      // the old characters.
      chars = newChars;
      // The selection is repainted on every redraw; with the cleared state of 0 and -1 the loop
      // body never runs.
      for (int i = selectionStart; i <= selectionEnd; i++)
      {
        int row = i / columns;
        int column = i % columns;
        g.setColor(normal ? backgroundColor(attributes[i]) : DIM_COLOR);
        g.fillRect
        ( 
          (column + 1) * charWidth, 
          row * lineHeight + descent, 
          charWidth, 
          lineHeight 
        );
        g.setColor(foregroundColor(attributes[i]));
        g.drawString
        (
          String.valueOf(chars[i]),
          (column + 1) * charWidth,
         (row + 1) * lineHeight
        );
        if (isUnderlined(attributes[i]))
        {
          g.fillRect
          (
            (column + 1) * charWidth, 
            (row + 1) * lineHeight, 
            charWidth,
            1
          );
        }
      }
      CursorPosition p = session.getCursorPosition();
      // The previous cursor cell is restored only when the cursor has moved, so an unchanged
      // cursor is left to the blink timer.
      if (!p.equals(cursor))
      {
        if (cursor != null)
        {
          int row = cursor.getRow();
          int column = cursor.getColumn();
          int offset = row * columns + column;
          g.setColor(backgroundColor(attributes[offset]));
          g.fillRect
          (
            (column + 1) * charWidth,
            row * lineHeight + descent,
            charWidth,
            lineHeight
          );
          g.setColor(foregroundColor(attributes[offset]));
          g.drawString
          (
           String.valueOf(chars[offset]),
           (column + 1) * charWidth,
           (row + 1) * lineHeight 
          );
        }
        int row = p.getRow();
        int column = p.getColumn();
        int offset = row * columns + column;
        swing.setCursor(row, column);
        g.setColor(cursorOn ? Color.white : foregroundColor(attributes[offset]));
        g.drawString
        (
          cursorOn ? "_" : String.valueOf(chars[offset]), 
          (column + 1) * charWidth,
          (row + 1) * lineHeight 
        );
      }
      cursor = p;
      // Beeps counted by the session since the last poll are played here.
      swing.beep((int)session.getBeepCount());
      repaint();
    }
  }

  /**
   * Gets the screen data for the current screen contents.
   *
   * @return the screen data
   */
  protected abstract ScreenData getScreenData();
  
  /**
   * Display the context menu at a given position.
   * 
   * @param row the desired row
   * @param column the desired column
   */
  protected abstract void showContextMenu(int row, int column);

  /**
   * Handle a mouse pressed event.
   *
   * @param evt the event
   */
  public void mousePressed(MouseEvent evt)
  {
    if (!swing.isInteractive() || !swing.isConnected()) return;
    // Pixels map back to cells by undoing the drawing offsets: descent vertically and one column
    // horizontally.
    int row = (evt.getY() - descent) / lineHeight;
    int column = evt.getX() / charWidth -1;
    // Clicks outside the session's grid, including the left margin column, are ignored.
    if (row < 0 || row >= getSession().getRows() 
    || column < 0 || column >= getSession().getColumns())
    {
      return;
    }
    if (evt.isPopupTrigger()) 
    {
      showContextMenu(row, column);
    }
    else 
    {
      try
      {
        // Redrawing in normal colors erases any previous selection highlight before the new start
        // is set.
        redraw(true);
      }
      catch (SessionException e)
      {
        // error will be detected for other reasons
      }
      selectionStart = row * columns + column;
      // An end of 0 is below any start other than 0, so nothing is selected until a drag sets the
      // end.
      selectionEnd = 0;
    }
  }

  /**
   * Handle a mouse released event.
   *
   * @param evt the event
   */
  public void mouseReleased(MouseEvent evt)
  {
    if (!swing.isInteractive() || !swing.isConnected()) return;
    int row = (evt.getY() - descent) / lineHeight;
    int column = evt.getX() / charWidth -1;
    if (row < 0 || row >= getSession().getRows()
    || column < 0 || column >= getSession().getColumns())
    {
      return;
    }
    if (evt.isPopupTrigger()) 
    {
      showContextMenu(row, column);
    }
  }

  /**
   * Handle a mouse drag event.
   *
   * @param evt the event
   */
  public void mouseDragged(MouseEvent evt)
  {
    if (!swing.isInteractive() || !swing.isConnected()) return;
    int row = (evt.getY() - descent) / lineHeight;
    int column = evt.getX() / charWidth -1;
    if (row < 0 || row >= getSession().getRows()
    || column < 0 || column >= getSession().getColumns())
    {
      return;
    }
    try
    {
      // The old highlight is erased first, then the new range is drawn dimmed.
      redraw(true);
    }
    catch (SessionException e)
    {
    }  
    selectionEnd = row * columns + column; 
    try
    {
      redraw(false);
    }
    catch (SessionException e)
    {
    } 
  }

  /**
   * Retrieve the selected text.
   */
  private String getSelectedText()
  {
    // Dragging up or left makes the end smaller than the start, and then nothing is copied.
    if (selectionEnd >= selectionStart)
    {
      return new String(chars, selectionStart, 
        selectionEnd - selectionStart + 1);
    }
    return null;
  }

  /**
   * Copy the selected text to the clipboard.
   */
  public void copySelection()
  {
    String selection = getSelectedText();
    if (selection != null)
    {
      Toolkit toolKit = Toolkit.getDefaultToolkit();
      Clipboard clipboard = toolKit.getSystemClipboard();
      clipboard.setContents
      (
        new StringSelection(selection), 
        swing // get notified of changes
      );
      try
      {
        swing.update(true);
      }
      catch (SessionException e)
      {
      }  
    }
    // The selection is cleared even when nothing was copied.
    clearSelection();
  }

  /**
   * Paste text from the clipboard onto the host's screen.
   */
  public void paste()
  {
    Transferable content = 
    Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);

    boolean hasTransferableText = (content != null) &&
      content.isDataFlavorSupported(DataFlavor.stringFlavor);
    if (hasTransferableText)
    {
      try
      {
        // A session error is handled as any other; a failure reading the clipboard is dropped.
        getSession().writeString((String)content.getTransferData(
          DataFlavor.stringFlavor));
        swing.update();
      }
      catch (SessionException e)
      {
        handleError(e);
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Clear the selection.
   */
  protected void clearSelection()
  {
    selectionStart = 0;
    selectionEnd = -1;
  }

  /**
   * Paints the terminal screen to a Graphics object for printing.
   *
   * @param g the Graphics
   * @param size the available Dimension 
   */
  void paintToPrinter(Graphics g, Dimension size)
  {
    // An 18-pixel margin is clipped off the page, then 36 more are reserved for the text offsets
    // used below.
    size.setSize(size.width - 18, size.height - 18);
    g.setClip(18, 18, size.width, size.height);
    size.setSize(size.width - 36, size.height - 36);
    int fontSize = 12;
    // The font shrinks one point at a time from 12 until a full row of 'W' widths fits; if no size
    // fits the loop does not end.
    do
    {
      g.setFont(new Font("Monospaced", Font.PLAIN, fontSize));
      FontMetrics fm = g.getFontMetrics();
      int cw = fm.charWidth('W');
      int lh = fm.getHeight();
      if (cw * columns <=  size.width)
      {
        g.setColor(Color.black);
        for (int i = 0; i < chars.length; i += columns)
        {
          g.drawChars
          (
            chars, 
            i, 
            columns, 
            cw + 18,
            (i / columns) * lh + 36
          );
        }
        break;
      }
      else
      {
        fontSize--;
      }
    }
    while (true);
  }

  public boolean isManagingFocus()
  {
    return true;
  }
  
  public void keyTyped(KeyEvent evt)
  {
  }

  public void keyReleased(KeyEvent evt)
  {
  }

  /**
   * Handle a key.
   * 
   * @param evt the key event
   */
  protected abstract void handleKey(KeyEvent evt);
  
  public void keyPressed(KeyEvent evt)
  {
    if (!swing.isInteractive() || !swing.isConnected()) return;
    if (!swing.isPaused())
    {
      handleKey(evt);
      // Keys with Alt are left unconsumed so they can still reach menu mnemonics.
      if ((evt.getModifiers() & KeyEvent.ALT_MASK) == 0)
      {
        evt.consume();
      }
    }
  }

  public void mouseClicked(MouseEvent evt)
  {
  }

  public void mouseEntered(MouseEvent evt)
  {
  }

  public void mouseExited(MouseEvent evt)
  {
  }

  public void mouseMoved(MouseEvent evt)
  {
  }

  /**
   * Paint the terminal.
   *
   * @param g the Graphics object on which to render the screen
   */
  public void paintComponent(Graphics g)
  {
    // The image is created lazily because createImage returns null before the panel is displayed.
    if (offscreenImage == null)
    {
      int imageWidth = charWidth * (columns + 1);
      int imageHeight = lineHeight * (rows + 1);
      offscreenImage = createImage(imageWidth, imageHeight);
      if (offscreenGraphics != null)
      {
        // The graphics of a replaced image is disposed before a new one is taken.
        offscreenGraphics.dispose();
      }
      offscreenGraphics = offscreenImage.getGraphics();
      offscreenGraphics.setFont(font);
      offscreenGraphics.setPaintMode();
      offscreenGraphics.setColor(Color.black);
      offscreenGraphics.fillRect(0, 0, imageWidth, imageHeight);
    }     
    if (g != null)
    {
      // The background is painted first, then the whole buffer drawn over it at the origin.
      super.paintComponent(g);
      if (offscreenImage != null)
      {
        g.drawImage(offscreenImage, 0, 0, this);
      }
    }
  }
 
  /**
   * Stop updating the terminal.
   */
  void stopUpdates()
  {
    synchronized (swing.MUTEX2)
    {
      if (updateTimer != null)
      {
        updateTimer.stop();
        updateTimer = null;
      }
    }
  }
 
  /** 
   * Clears the buffers and flags and stops updating the terminal.
   */
  void reset()
  {
    // Updates stop here, so the cleared buffers are not refilled by the timer.
    allocateBuffers();
    cursorOn = false;
    cursor = null;
    stopUpdates();
    offscreenImage = null;
    repaint();
  }
  
  /** 
   * Stop showing the cursor.
   */
  void hideCursor()
  {
    cursorOn = false;
  }
  
  protected void finalize()
  {
    swing = null; 
    if (blinkTimer != null)
    {
      blinkTimer.stop();
    }
    if (updateTimer != null)
    {
      updateTimer.stop();
    }
  }

  /**
   * Gives CursorBlinkAction access to the private foregroundColor.
   */
  static Color access$11(TerminalPanel terminal, short attribute)
  {
    return terminal.foregroundColor(attribute);
  }

}
