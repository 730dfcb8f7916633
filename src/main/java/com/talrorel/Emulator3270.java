package com.talrorel;

import com.talrorel.tn3270.Tn3270Session;
import com.talrorel.ui.TerminalCallbacks;
import com.talrorel.ui.Swing3270;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;
import com.talrorel.util.Util;

/**
 * The Emulator3270 class is a specialized Session for the 3270 terminal
 * emulator.
 */
public class Emulator3270 extends Session {

	/**
	 * Reads the inherited connection during field initialization, so it holds whatever
	 * createConnection produced while the superclass constructor ran; createConnection always
	 * returns a Tn3270Session, so the cast holds.
	 */
	private Tn3270Session session = (Tn3270Session) connection;
	

	/**
	 * Constructs a new, closed Emulator3270 Session object.
	 *
	 * @param host
	 *            the host to connect to
	 * @throws TalrorelException
	 *             if an internal error occurs
	 */
	public Emulator3270(String host) throws TalrorelException {

		super(host);
	}

	
	/**
	 * Constructs a new, closed Emulator3270 Session object.
	 *
	 * @param host
	 *            the host to connect to
	 * @param lu
	 *            the Logical Unit name to use
	 * @throws TalrorelException
	 *             if an internal error occurs
	 */
	public Emulator3270(String host, String lu) throws TalrorelException {

		super(host, lu);
	}

	
	/**
	 * Constructs a new, closed Emulator3270 Session object.
	 *
	 * @param host
	 *            the host to connect to
	 * @param lu
	 *            the Logical Unit name to use
	 * @param port
	 *            the port to connect to
	 * @param charset
	 *            the character encoding specifying the map of Unicode
	 *            characters to EBCDIC
	 * @throws TalrorelException
	 *             if an internal error occurs
	 */
	public Emulator3270(String host, String lu, int port, String charset)
			throws TalrorelException {

		super(host, lu, port, charset);
	}


	/**
	 * Constructs a new, closed Emulator3270 Session object.
	 *
	 * @param host
	 *            the host to connect to
	 * @param lu
	 *            the Logical Unit name to use
	 * @param charset
	 *            the character encoding specifying the map of Unicode
	 *            characters to EBCDIC
	 * @throws TalrorelException
	 *             if an internal error occurs
	 */
	public Emulator3270(String host, String lu, String charset)
			throws TalrorelException {

		super(host, lu, charset);
	}


	/**
	 * Constructs a new, closed Emulator3270 Session object.
	 *
	 * @param host
	 *            the host to connect to
	 * @param lu
	 *            the Logical Unit name to use
	 * @param port
	 *            the port to connect to
	 * @throws TalrorelException
	 *             if an internal error occurs
	 */
	public Emulator3270(String host, String lu, int port) throws TalrorelException {

		super(host, lu, port);
	}


	/**
	 * Called by Session to build the protocol layer; returning Tn3270Session is what makes the
	 * cast of connection in the field initializer valid.
	 */
	AbstractTerminal createConnection(TalrorelProperties settings, TalrorelProperties options)
			throws TalrorelException {

		return new Tn3270Session(settings, options);
	}


	/**
	 * Returns null unless the "window" option is true, so callers must allow for no screen UI.
	 */
	protected TerminalCallbacks createWindow() throws TalrorelException {

		Swing3270 window = null;

		if (getProperties().getBoolean("window", false)) {

			window = new Swing3270(this);
		}

		return window;
	}


	/**
	 * Shifts the rest of the field left by one starting at the cursor, padding the end with a null
	 * character, then puts the cursor back where it was.
	 */
	private void deleteChar() throws TalrorelException {

		int [] offset = new int[1];
		int [] fieldLength = new int[1];

		int cursor = session.getCursorAddress();

		int columns = getColumns();

		int field = 0;

		try {

			field = findField(cursor, offset, fieldLength);

		} catch (TalrorelException e) {

			// Error 11 means no field attribute was found; any other failure is passed on
			// unchanged.
			if (e.getError() != TalrorelException.FIELD_NOT_FOUND_ERROR) {

				throw e;
			}

			// we are on a attribute at the end of the screen

			fieldLength[0] = getRows() * columns;
			offset[0] = cursor;
		}

		// A field start offset of 0 means the cursor sits on the attribute byte itself, which
		// holds no text.
		if (field > 0 && offset[0] == 0) {

			throw new TalrorelException(TalrorelException.INVALID_POSITION_ERROR,
					"Attribute at cursor");
		}

		String inputString = Util.fieldText(
				getScreenText(cursor / columns, cursor % columns,
						fieldLength[0] - offset[0]));

		int inputLength = inputString.length();

		// An empty field has nothing to shift, so the screen is left alone.
		if (inputLength == 0) {

			return;
		}

		StringBuffer text = new StringBuffer();

		synchronized (text) {

			if (inputLength > 1) {

				text.append(inputString.substring(1));
			}

			// erase last character

			text.append('\0');
		}

		session.insertText(text.toString());

		session.setCursor(cursor);

		if (screenUi != null) {

			screenUi.update();
		}
	}


	/**
	 * Inserts the string at the cursor and pushes the existing field text right; fails with error
	 * 9 if the combined text would not fit.
	 */
	void insertString(String string) throws TalrorelException {

		int insertLength = string.length();

		int [] offset = new int[1];
		int [] fieldLength = new int[1];

		int cursor = session.getCursorAddress();

		int columns = getColumns();
		int size = columns * getRows();

		int field = 0;

		try {

			field = findField(cursor, offset, fieldLength);

		} catch (TalrorelException e) {

			if (e.getError() != TalrorelException.FIELD_NOT_FOUND_ERROR) {

				throw e;
			}

			// we are on a attribute at the end of the screen

			fieldLength[0] = size;
			offset[0] = cursor;
		}

		if (field > 0 && offset[0] == 0) {

			throw new TalrorelException(TalrorelException.INVALID_POSITION_ERROR,
					"Attribute at cursor");
		}

		String inputString = Util.fieldText(
				getScreenText(cursor / columns, cursor % columns,
						fieldLength[0] - offset[0]));

		// insert new string into current input string

		if (inputString.length() + insertLength > fieldLength[0] - offset[0]) {

			throw new TalrorelException(TalrorelException.INVALID_POSITION_ERROR,
					"Field is full");
		}

		StringBuffer text = new StringBuffer();

		synchronized (text) {

			text.append(string);
			text.append(inputString);
		}

		session.insertText(text.toString());

		int newCursor;

		// The cursor moves past the inserted text unless that would reach the next attribute; then
		// it stops on the last position of the field.
		if (offset[0] + insertLength + 1 < fieldLength[0]) {

			newCursor = (cursor + insertLength) % size;

		} else {

			newCursor = (cursor + fieldLength[0] - offset[0] - 1) % size;
		}

		session.setCursor(newCursor);
	}


	/**
	 * Advances position field by field and stops on the first field whose text contains the given
	 * string; position is left at that field, or at the end if none matched.
	 */
	boolean fieldContains(String text, int[] position) throws TalrorelException {

		boolean found = false;

		int [] length = new int[1];

		while (session.nextFieldAttribute(position) != 0) {

			// Offset 1 skips the attribute byte, and length minus 1 leaves out that byte from the
			// count.
			if (getFieldText(findField(position[0], new int[1], length), 1,
					length[0] - 1).indexOf(text) != -1) {

				found = true;
				break;
			}
		}

		return found;
	}


	/**
	 * Retrieves text from a requested field.  Note that the field and offset
	 * parameters are 1 based, not 0 based.
	 * 
	 * @param field
	 *            the field number to get text from
	 * @param offset
	 *            the offset within the field to start
	 * @param length
	 *            the length of characters to get
	 * @return the text from the field
	 * @throws TalrorelException
	 *             if not connected or an internal error occurs
	 */
	public String getFieldText(int field, int offset, int length)
			throws TalrorelException {

		checkOpen();
		checkScreenLoaded();

		if (field <= 0) {

			throw new IllegalArgumentException("Invalid field: " + field);
		}

		if (offset <= 0) {

			throw new IllegalArgumentException("Invalid offset: " + offset);
		}

		if (length < 0) {

			throw new IllegalArgumentException("Invalid length: " + length);
		}

		if (length == 0) {

			return "";
		}

		int [] position = new int[1];

		// getFieldLength returns the field length including its attribute byte, so offset plus
		// length must stay within it.
		if (offset + length > getFieldLength(field, position)) {

			throw new IllegalArgumentException(
					"Offset is greater than field length");
		}

		int columns = getColumns();
		int size = columns * getRows();

		// Offset is 1-based from the attribute position, so offset 1 is the first data character;
		// the modulo wraps a field that crosses the screen end.
		position[0] += offset;
		position[0] %= size;

		return new String(session.readChars(position[0], length));
	}


	boolean isValidKey(Key key) {

		boolean valid = true;

		int code = key.getCode();

		// Character keys and the single special key are accepted; all other codes above the
		// character range are rejected.
		if (code > Key.MAX_CHAR_KEY && code != Key.SPECIAL_KEY) {

			valid = false;
		}

		return valid;
	}


	void handleKey(Key key) throws TalrorelException {

		int columns = getColumns();
		int rows = getRows();
		int size = columns * rows;

		int code = key.getCode();

		if (code == Key.UP_ARROW.getCode()) {

			int [] rowCol = getCursorRowCol();

			int row = rowCol[0];
			int col = rowCol[1];

			// Adding rows before subtracting keeps the result non-negative, so row 0 wraps to the
			// last row.
			setCursorPosition((rows + row - 1) % rows, col);

		} else if (code == Key.DOWN_ARROW.getCode()) {

			int [] rowCol = getCursorRowCol();

			int row = rowCol[0];
			int col = rowCol[1];

			setCursorPosition((rows + row + 1) % rows, col);

		} else if (code == Key.LEFT_ARROW.getCode()|| code == Key.BACKSPACE.getCode()) {
		
			int newCursor = 
				(size + session.getCursorAddress() - 1) % size;
	
			session.setCursor(newCursor);

		} else if (code == Key.RIGHT_ARROW.getCode()) {

			int newCursor = (session.getCursorAddress() + 1) % size;

			session.setCursor(newCursor);

		} else if (code == Key.HOME.getCode()) {

			session.home();

		} else if (code == Key.NEWLINE.getCode()) {

			int [] rowCol = getCursorRowCol();
			int row = (rowCol[0] + 1) % rows;

			int [] position = new int[1];
			// Starts one position before the start of the next row so the search for a previous
			// attribute covers the current row.
			position[0] = row * columns;
			
			position[0] -= 1;
			
			byte attribute = session.previousFieldAttribute(position);

			// With no attribute before, the search restarts from the screen start; with none at
			// all, the cursor goes to the start of the next row.
			if (attribute == 0) {

				position[0] = -1;
				attribute = session.nextFieldAttribute(position);
			}

			if (attribute == 0) {

				position[0] = row * columns - 1;
			}

			position[0] += 1;
			position[0] %= size;
			
			session.setCursor(position[0]);

		} else if (code == Key.DUPLICATE.getCode() || code == Key.REVERSE_NEWLINE.getCode()) {

			if (code == Key.DUPLICATE.getCode()) {
				
				// DUPLICATE types this control character first; REVERSE_NEWLINE only moves the
				// cursor.
				typeText("\u001c");
			}
			
			int [] position = new int[1];
			position[0] = session.getCursorAddress();
			
			position[0] -= 1;
			
			// Moves the cursor to the first position after the attribute before it, or to address
			// 0 when there is none.
			if (session.previousFieldAttribute(position) == 0) {

				position[0] = -1;
			}

			position[0] += 1;
			position[0] %= size;
			
			session.setCursor(position[0]);

		} else if (code == Key.BACK_TAB.getCode()) {

			int [] position = new int[1];
			position[0] = session.getCursorAddress();

			position[0] -= 1;

			if (session.previousFieldAttributeAt(position) == 0) {

				position[0] = -1;
			}

			position[0] += 1;
			position[0] %= size;

			session.setCursor(position[0]);

		} else if (code == Key.INSERT.getCode()) {

			insertMode = !insertMode;

		} else if (code == Key.DELETE.getCode()) {

			deleteChar();

		} else if (code == Key.ERASE_EOF.getCode()) {

			// erase to the end of the current field, add 1 to get to the first
			// position

			int [] position = new int[1];
			int cursor = session.getCursorAddress();

			int add = 0;			
			// Searching from one before the cursor lets an attribute exactly at the cursor be
			// found.
			position[0] = cursor - 1;
			
			byte attribute = session.nextFieldAttribute(position); 
			
			// see if we are on an attribute

			if (attribute != 0 && cursor == position[0]) {
				
				// When the cursor is on an attribute, erasing begins after it, and add subtracts
				// that skipped byte from the length.
				add = 1;
				session.setCursor((cursor + 1) % size);
				attribute = session.nextFieldAttribute(position);
			}

			if (attribute == 0) {

				position[0] = -1;
				attribute = session.nextFieldAttribute(position);
			}

			int length;

			if (attribute == 0) {

				// With no attributes the erase runs to the screen end, not around the wrap.
				length = size - cursor;

			} else {

				// Distance to the next attribute, wrapped past the screen end, e.g. size 1920,
				// next attribute at 10, cursor at 1900 gives 30.
				length = (size + position[0] - cursor - add) % size;
			}
			

			// A char array starts filled with null characters, so this writes length nulls over
			// the field.
			session.insertText(new String(new char[length]));
			session.setCursor(cursor);

		} else if (code == Key.RESET.getCode()) {

			session.unlockKeyboard();
			session.home();

		} else {

			// Invalid key should not get here

			throw new TalrorelException("Unsupported key: " + key);
		}

		if (screenUi != null) {

			screenUi.update();
		}
	}


	/**
	 * Finds the field that contains the specified position.  The offset of
	 * the given position within the field and the length of the field are
	 * returned in the array parameters.
	 * 
	 * @param position
	 * 			the cursor position to determine the field for
	 * @param offset
	 * 	        the offset of the cursor position within the field 
	 * @param length
	 * 				the length of the field
	 * @return  the field number of the field found
	 * @throws TalrorelException
	 *             if not connected, no field is found or an internal error occurs
	 */
	
	public int findField(int position, int[] offset, int[] length)
			throws TalrorelException {
		
		checkOpen();
		checkScreenLoaded();
		
		if (position < 0 || position >= getColumns() * getRows()) {
			
			throw new IllegalArgumentException("Invalid position: " + position);
		}
		
		if (offset == null || offset.length != 1) {
			
			throw new IllegalArgumentException("Invalid offset");
		}
		
		if (length == null || length.length != 1) {
			
			throw new IllegalArgumentException("Invalid length");
		}
		
		int fieldsFound = 0;
		int fieldPosition = 0;
		int fieldsSeen = 0;
		
		int [] pos = new int[]{ -1 };
		
		while (session.nextFieldAttribute(pos) != 0) {
			
			// Counts every attribute up to the position; the last one counted is the start of the
			// field holding it.
			if (pos[0] <= position) {
				
				fieldsFound += 1;
				fieldPosition = pos[0];
			}
			
			++fieldsSeen;
			
			if (pos[0] >= position) {
			
				break;
			}
		}
		
		// position is before the first field, so it belongs to the last
		// field, which wraps around the end of the screen
		
		if (fieldsFound == 0 && fieldsSeen != 0) {
			
			fieldsFound = fieldsSeen;
			fieldPosition = pos[0];
			
			while (session.nextFieldAttribute(pos) != 0) {
				
				fieldsFound += 1;
				fieldPosition = pos[0];
			}
		}
	
		if (fieldsFound == 0) {
			
			throw new TalrorelException(TalrorelException.FIELD_NOT_FOUND_ERROR, 
					"Cannot find field for position " + position);
		}
		
		int columns = getColumns();
		int rows = getRows();
		
		int size = columns * rows;
		
		offset[0] = (size + position - fieldPosition) % size;
			
		pos[0] = fieldPosition;
		
		// The field length runs to the next attribute, or wraps around to the first attribute when
		// this is the last one.
		if (session.nextFieldAttribute(pos) == 0) {
			
			pos[0] = -1;
			session.nextFieldAttribute(pos);
		}
		
		length[0] = (size + pos[0] - fieldPosition) % size;
		
		// With a single attribute the next one is the same, and the field is the whole screen.
		if (length[0] == 0) {
			
			length[0] = size;
		}
		
		return fieldsFound;
	}
	
	
	private int getFieldLength(int field, int[] position)
			throws TalrorelException {

		if (field <= 0) {

			throw new IllegalArgumentException("Invalid field: " + field);
		}

		if (position == null || position.length != 1) {

			throw new IllegalArgumentException("Invalid position parameter");
		}

		int currentField;

		int [] newPosition = new int[]{ -1 };

		byte attribute;
		
		currentField = 0;

		// Stops either on the requested field's attribute or when the attributes run out, which
		// means the field number is too high.
		while ((attribute = session.nextFieldAttribute(newPosition)) != 0
				&& ++currentField < field) {

		}

		if (attribute == 0) {

			throw new TalrorelException(TalrorelException.FIELD_NOT_FOUND_ERROR, "Field "
					+ field + " not found");
		}
		
		position[0] = newPosition[0];

		int [] length = new int[] { -1 };

		if (session.nextFieldAttribute(newPosition) == 0) {

			// wrap

			newPosition[0] = -1;
			session.nextFieldAttribute(newPosition);
		}

		int size = getColumns() * getRows();

		length[0] = (size + newPosition[0] - position[0]) % size;

		if (length[0] == 0) {

			length[0] = size;
		}

		return length[0];
	}


	/**
	 * A checksum of the screen; it changes when the screen changes.
	 */
	public long getCrc32() throws TalrorelException {

		checkOpen();

		return session.getCrc32();
	}


	public Location createLocation(int row, int col) {

		return new Location(session, row, col);
	}


	/**
	 * Reads the fields of the screen in order, each with the location and text after its
	 * attribute.
	 */
	public Field[] readFields() throws TalrorelException {

		checkOpen();
		checkScreenLoaded();

		java.util.List list = new java.util.ArrayList();

		int columns = getColumns();
		int size = columns * getRows();

		int [] position = new int[]{ -1 };
		int [] length = new int[1];

		while (session.nextFieldAttribute(position) != 0) {

			int number = findField(position[0], new int[1], length);
			int start = (position[0] + 1) % size;

			list.add(new Field(session, number, createLocation(start / columns, start % columns),
					new String(session.readChars(start, length[0] - 1)),
					session.getFieldAttribute(position[0])));
		}

		return (Field[]) list.toArray(new Field[list.size()]);
	}


	/**
	 * The cell's attribute in the CellGrid int layout, for drawing.
	 */
	public int getCellAttribute(int row, int col) {

		return session.getCellAttribute(row * getColumns() + col);
	}


	public boolean isFieldAttributeAt(int row, int col) {

		return session.isFieldAttributeAt(row * getColumns() + col);
	}
}
