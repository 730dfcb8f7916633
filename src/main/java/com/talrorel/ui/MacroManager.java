/*
 * Records the emulator's key and character events into macro files, then plays, edits and assigns
 * them to toolbar slots. While recording is on, each event becomes one plaintext line such as
 * row=R,column=C,keycode=K, which is encrypted to hex and added to recordBuffer; Stop writes a
 * "Version=0" header plus the buffer to the chosen file. Playback and editing go through
 * loadMacro, which decrypts the lines into macroLines; executeLine then sends each line to the
 * session, while the editor shows them in a table and re-encrypts them on OK. Toolbar slots are
 * stored as file paths under the settings keys talrorel.emulator.macro.0 to .5.
 */
package com.talrorel.ui;

import com.talrorel.Key;
import com.talrorel.Location;
import com.talrorel.util.I18n;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Class required for macro handling.
 */
public class MacroManager implements SwingExtension {

	/**
	 * Used by the file filter to accept and describe files, and by chooseMacroFile to suffix any
	 * chosen name that lacks it.
	 */
	private static String MACRO_EXTENSION = ".macro";

	/**
	 * Created when missing by the constructor; the file chooser opens here.
	 */
	private static String dataDir = System.getProperty("user.home")
			+ File.separator + "talrorel_data";

	private static final String LINE_SEPARATOR = System
			.getProperty("line.separator");

	/**
	 * Set by Record and cleared by Stop; the key and char callbacks append only while it is true.
	 */
	private boolean recording = false;

	/**
	 * chooseMacroFile sets this to null when the chooser is cancelled, and Stop resets it to "";
	 * saveMacro always writes to this path.
	 */
	private String macroPath = "";

	private JButton toolbarPlayButton;

	private JMenuItem recordItem;

	private JMenuItem stopItem;

	private JMenuItem playItem;

	private JMenuItem editItem;

	private AbstractSwing swing;

	/**
	 * Holds one encrypted hex line per event, each ended by the platform line separator;
	 * saveFromTable also uses it as scratch space.
	 */
	private StringBuffer recordBuffer = new StringBuffer();

	/**
	 * Shared by loadMacro, saveFromTable, editMacro and executeMacro; loadMacro and saveFromTable
	 * clear it before filling, so it holds whatever was loaded or saved last.
	 */
	private List macroLines = new ArrayList();

	/**
	 * mkdir creates only the last path component, which is enough here because the parent is the
	 * user's home directory.
	 */
	public MacroManager() {
		File file = new File(dataDir);
		if (!file.exists())
			file.mkdir();
	}

	public MacroManager(AbstractSwing swing) {
		// Chaining first ensures the data directory exists before init stores the window.
		this();
		init(swing);
	}

	@Override
	public void init(AbstractSwing swing) {
		this.swing = swing;
		// assignButton reads this value as the number of slots to scan.
		Settings.getInstance(swing).set("talrorel.emulator.macro.max",
				String.valueOf(6));
	}

	/**
	 * The stop item is left out because, during recording, it must be enabled while these three
	 * are disabled.
	 */
	private void setMacroItemsEnabled(boolean enabled) {
		recordItem.setEnabled(enabled);
		playItem.setEnabled(enabled);
		editItem.setEnabled(enabled);
	}

	@Override
	public boolean handleAction(ActionEvent evt) {
		// Returns true only for the four macro commands assigned in createMenu, so the caller can
		// route any other command elsewhere.
		boolean handled = false;
		String cmd = evt.getActionCommand();
		if (cmd.equals("Record...")) {
			this.chooseMacroFile();
			// chooseMacroFile leaves null on cancel, so recording starts only after a file has
			// been picked.
			if (macroPath != null) {
				this.setMacroItemsEnabled(false);
				stopItem.setEnabled(true);
				recording = true;
				JOptionPane.showMessageDialog(swing,
						I18n.getText("gui.dialog.macro_started"));
			}
			handled = true;
		} else if (cmd.equals("Stop")) {
			this.setMacroItemsEnabled(true);
			stopItem.setEnabled(false);
			recording = false;
			JOptionPane.showMessageDialog(swing,
					I18n.getText("gui.dialog.macro_stopped"));
			// Saves to the path chosen at Record, then empties the buffer and path so the next
			// recording starts fresh.
			this.saveMacro(recordBuffer.toString());
			recordBuffer = new StringBuffer();
			macroPath = "";
			handled = true;
		} else if (cmd.equals("Play...")) {
			// playMacro re-enables these items when it returns or throws.
			this.setMacroItemsEnabled(false);
			Runnable run = new Runnable() {
				public void run() {
					playMacro();
				}
			};
			// Playback runs off the event thread, so waits between keys do not freeze the window.
			new Thread(run).start();
			handled = true;
		} else if (cmd.equals("Edit...")) {
			this.chooseMacroFile();
			if (macroPath != null) {
				this.setMacroItemsEnabled(false);
				// editMacro shows a modal dialog whose OK and Cancel handlers re-enable the items.
				editMacro(macroPath);
			}
			handled = true;
		}
		return handled;
	}

	@Override
	public JMenu createMenu() {
		// This must run before handleAction, because setMacroItemsEnabled uses the item fields
		// assigned here.
		JMenu macroMenu = swing
				.createMenu(I18n.getText("gui.menu.macro"), KeyEvent.VK_M);
		macroMenu.add(recordItem = swing.createMenuItem(I18n
				.getText("gui.menu.macro.record"), "Record...", KeyEvent.VK_R));
		macroMenu.add(stopItem = swing.createMenuItem(I18n
				.getText("gui.menu.macro.stop"), "Stop", KeyEvent.VK_T));
		stopItem.setEnabled(false);
		macroMenu.add(playItem = swing.createMenuItem(
				I18n.getText("gui.menu.macro.play"), "Play...", KeyEvent.VK_Y));
		macroMenu.add(editItem = swing.createMenuItem(
				I18n.getText("gui.menu.macro.edit"), "Edit...", KeyEvent.VK_I));
		return macroMenu;
	}

	@Override
	public JButton createButton(int button) {
		// Button 0 is the play button that asks for a file, 1 to 6 play slots 0 to 5, and any
		// other number returns null.
		JButton jb = null;
		if (button == 0) {
			jb = swing.createButton(
					AbstractSwing.class,
					swing.getToolbarImage("play"),
					"Play",
					I18n.getText("gui.tip.macro.play"));
			toolbarPlayButton = jb;
			toolbarPlayButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					Runnable run = new Runnable() {
						public void run() {
							playMacro();
						}
					};
					new Thread(run).start();
				}
			});
		} else if (button <= 6) {
			// Example: button 3 gives index 2, the settings key talrorel.emulator.macro.2, the
			// icon macro2 and the label "Play macro #3".
			final int index = button - 1;
			String title = Settings.getInstance(swing).getWithDefault(
					"talrorel.emulator.macro." + (index), String.valueOf(button));
			// A slot whose stored path is not an existing file is cleared in the settings, and its
			// tooltip falls back to the button number.
			if (!new File(title).exists()) {
				Settings.getInstance(swing).set(
						"talrorel.emulator.macro." + (index), "");
				title = "";
			}
			if (title.trim().equals(""))
				title = String.valueOf(button);
			jb = swing.createButton(
					AbstractSwing.class,
					swing.getToolbarImage("macro" + (button - 1)),
					"Play macro #" + button,
					I18n.getText("gui.tip.macro.play") + " '" + title + "'");
			jb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					Runnable run = new Runnable() {
						public void run() {
							// The path is read at click time, so a reassignment in the editor
							// applies without rebuilding the button; null or blank makes
							// executeMacro return at once.
							executeMacro(Settings.getInstance(swing)
									.getWithDefault(
											"talrorel.emulator.macro." + (index),
											null));
						}
					};
					new Thread(run).start();
				}
			});
		}
		return jb;
	}

	@Override
	public void onKeyEvent(KeyEvent src, Key keycode, Location location) {
		if (recording) {
			// A special key is stored unquoted, using the Key's string form, for example
			// row=5,column=10,keycode=<key>.
			recordBuffer.append(encryptLine("row=" + location.getRow()
					+ ",column=" + location.getColumn() + ",keycode=" + keycode)
					+ LINE_SEPARATOR);
		}
	}

	@Override
	public void onCharEvent(KeyEvent src, char keychar, Location location) {
		if (recording) {
			// Typed characters are wrapped in single quotes, which is how executeLine tells text
			// apart from special keys.
			recordBuffer.append(encryptLine("row=" + location.getRow()
					+ ",column=" + location.getColumn() + ",keycode='"
					+ keychar + "'")
					+ LINE_SEPARATOR);
		}
	}

	private void chooseMacroFile() {
		// Starting from null means a cancel, or a failure reading the selection, leaves null for
		// callers to test.
		macroPath = null;
		JFileChooser chooser = new JFileChooser(dataDir);
		chooser.setDialogTitle(I18n.getText("gui.dialog.macro.select.title"));
		chooser.addChoosableFileFilter(new MacroFileFilter());
		chooser.setApproveButtonText(I18n
				.getText("gui.dialog.macro.select.button"));
		chooser.setApproveButtonToolTipText(I18n
				.getText("gui.dialog.macro.select.tip"));
		int retval = chooser.showOpenDialog(swing);
		if (retval == JFileChooser.APPROVE_OPTION) {
			// open selected file
			try {
				macroPath = chooser.getSelectedFile().getAbsolutePath();
			} catch (Exception e) {
			}
		}
		// Example: picking ".../login" yields ".../login.macro", while "a.macro" is left
		// unchanged.
		if (macroPath != null && !macroPath.endsWith(MACRO_EXTENSION))
			macroPath += MACRO_EXTENSION;
	}

	private String encryptLine(String clear) {
		String keyStr = "6D3F0A2C9B8E47D1A5C2F3908B1E6D4A";
		// Each line is encrypted on its own, so the file holds one hex line per event.
		String ciphertext = encrypt(keyStr, clear);
		return ciphertext;
	}

	private String decryptLine(String ciphertext) {
		String keyStr = "6D3F0A2C9B8E47D1A5C2F3908B1E6D4A";
		// Returns null when decryption fails; loadMacro drops such lines.
		String cleartext = decrypt(keyStr, ciphertext);
		return cleartext;
	}

	/**
	 * Lets the user choose a macro file and plays it.
	 * 
	 */
	private void playMacro() {
		// On failure, the finally block re-enables the items first, then the exception is rethrown
		// carrying only its message.
		this.chooseMacroFile();
		if (macroPath != null) {
			try {
				executeMacro(macroPath);
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			} finally {
				this.setMacroItemsEnabled(true);
			}
		} else {
			this.setMacroItemsEnabled(true);
		}
	}

	private void saveMacro(String data) {
		BufferedWriter out = null;
		try {
			File file = new File(macroPath);
			// A blank name, as from a path of "", makes the save a no-op.
			if (file.getName().trim().length() == 0)
				return;
			// Opens with append set to false, so an existing macro is overwritten.
			out = new BufferedWriter(new FileWriter(file, false));
			out.write("Version=0");
			out.newLine();
			out.write(data);
			out.flush();
			file = null;
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(swing, e.getMessage(), I18n
					.getText("gui.dialog.error.title"), JOptionPane.ERROR_MESSAGE);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			out = null;
		}
	}

	/**
	 * synchronized so that menu and toolbar playback threads, which share macroLines, run one
	 * macro at a time.
	 */
	private synchronized void executeMacro(String macroPath) {
		if (macroPath == null || macroPath.trim().equals("")) {
			return;
		}
		// loadMacro throws on read errors, so no key is sent from a file that cannot be read.
		loadMacro(macroPath);
		try {
			for (Iterator it = macroLines.iterator(); it.hasNext();) {
				executeLine((String) it.next());
			}
		} catch (TalrorelException ie) {
			// The first session error is reported to the panel and ends playback; the remaining
			// lines are skipped.
			System.err.println("Error: " + ie.getMessage());
			this.swing.getPanel().processException(ie);
			throw new RuntimeException(ie.getMessage());
		}
	}

	private void executeLine(String line) throws TalrorelException {
		// The limit of 3 keeps any comma in the keycode part, as in keycode=','; lines with fewer
		// than three parts do nothing.
		String tokens[] = line.split(",", 3);
		int row = 0;
		int column = 0;
		String keycode = "";
		if (tokens.length == 3) {
			// Only the value after "=" is used, so the "Row=" and "Column=" written by
			// saveFromTable parse the same way as the recorded lowercase names.
			row = Integer.parseInt(tokens[0].split("=")[1]);
			column = Integer.parseInt(tokens[1].split("=")[1]);
			// The limit of 2 keeps an "=" inside the value, so keycode='=' yields "'='".
			keycode = tokens[2].split("=", 2)[1];
			if (keycode.startsWith("'") && keycode.endsWith("'")) {
				// Strips both quotes, so "'abc'" becomes abc, which is written at the given row
				// and column.
				keycode = keycode.substring(1);
				keycode = keycode.substring(0, keycode.length() - 1);
				sendPosition(row, column, keycode);
			} else {
				// Row and column are ignored for special keys; only the Key is sent.
				Key key = Key.find(keycode);
				sendKey(key);
				if (key.isWaitKey()) {
					// After a wait key, playback blocks in waitForChange (passed 10000) so that
					// the next lines act on the new screen.
					this.swing.waitForChange(10000);
				}
			}
		}
	}

	private void sendPosition(int row, int column, String keycode)
			throws TalrorelException {
		// Both senders return quietly when disconnected, so a macro run without a connection sends
		// nothing and reports no error.
		if (!swing.isConnected())
			return;
		swing.getSession().writePosition(row, column, keycode);
		swing.update();
	}

	private void sendKey(Key key) throws TalrorelException {
		if (!swing.isConnected())
			return;
		swing.getSession().writeKey(key);
	}

	/*
	 * Reads the macro file and decrypts its lines into macroLines.
	 */
	private void loadMacro(String macroPath) {
		macroLines.clear();
		FileInputStream fis = null;
		DataInputStream dis = null;
		BufferedReader br = null;
		String strLine = null;
		try {
			fis = new FileInputStream(macroPath);
			dis = new DataInputStream(fis);
			br = new BufferedReader(new InputStreamReader(dis));
			// skip the version header
			br.readLine();
			while ((strLine = br.readLine()) != null) {
				String cleartext = decryptLine(strLine);
				if (cleartext != null)
					macroLines.add(cleartext);
			}
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			e.printStackTrace();
			JOptionPane.showMessageDialog(swing, e.getMessage(), I18n
					.getText("gui.dialog.error.title"), JOptionPane.ERROR_MESSAGE);
			// The error is shown and then rethrown, so executeMacro and editMacro stop without
			// using partial data.
			throw new RuntimeException(e.getMessage());
		} finally {
			try {
				if (dis != null) {
					// Closing the data stream also closes the file stream it wraps.
					dis.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ioe) {
			}
		}
	}

	private void saveFromTable(String macroPath, DefaultTableModel model) {
		macroLines.clear();
		int rows = model.getRowCount();
		String row;
		String column;
		String keycode;
		for (int i = 0; i < rows; i++) {
			// Non-digits are stripped, and an empty result becomes 0, for example " 1a2" gives 12.
			row = ((String) model.getValueAt(i, 0)).replaceAll("[^0-9]", "");
			column = ((String) model.getValueAt(i, 1)).replaceAll("[^0-9]", "");
			if (row.equals(""))
				row = "0";
			if (column.equals(""))
				column = "0";
			keycode = ((String) model.getValueAt(i, 2)).trim();
			if (keycode.equals("")) {
				// An empty keycode becomes '' (empty typed text) rather than a key lookup.
				keycode = "''";
			}
			if (!keycode.startsWith("'")) {
				// Only unquoted key names are uppercased, so typed text keeps its case.
				keycode = keycode.toUpperCase();
			}
			macroLines.add("Row=" + row + "," + "Column=" + column + ","
					+ "keycode=" + keycode);
		}
		// saveMacro writes to the field, so the path being edited is copied into it first.
		this.macroPath = macroPath;
		// The buffer is cleared before and after use, so recorded data does not mix with the
		// table's lines.
		recordBuffer.setLength(0);
		for (Iterator it = macroLines.iterator(); it.hasNext();) {
			recordBuffer
					.append(encryptLine((String) it.next()) + LINE_SEPARATOR);
		}
		this.saveMacro(recordBuffer.toString());
		recordBuffer.setLength(0);
	}

	private void assignButton(String macroPath, SpinnerModel model) {
		Settings settings = Settings.getInstance(swing);
		// Clears any slot that already holds this path, then stores the path in the slot chosen on
		// the spinner; spinner 0 leaves it unassigned. Example: a path held in slot 2 with the
		// spinner at 4 clears slot 2 and sets slot 3.
		int prevIndex = -1;
		int max = Integer.parseInt(settings.getWithDefault(
				"talrorel.emulator.macro.max", "0"));
		for (int i = 0; i < max; i++) {
			if (settings
					.getWithDefault("talrorel.emulator.macro." + (i), "").trim()
					.equals(macroPath.trim())) {
				settings.set("talrorel.emulator.macro." + (i), "");
				prevIndex = i;
				break;
			}
		}
		int index = ((Integer) model.getValue()).intValue();
		index--;
		if (index >= 0)
			Settings.getInstance(swing).set("talrorel.emulator.macro." + (index),
					macroPath);
		// Tooltip updates find macro buttons relative to the play button: slot s is at the play
		// button's position plus s*2+2, so the toolbar must keep exactly one other component
		// before each macro button.
		int count = toolbarPlayButton.getParent().getComponentCount();
		for (int i = 0; i < count; i++) {
			if (toolbarPlayButton.getParent().getComponent(i).equals(
					toolbarPlayButton)) {
				if (prevIndex >= 0) {
					((JButton) toolbarPlayButton.getParent().getComponent(
							i + prevIndex * 2 + 2)).setToolTipText(I18n
							.getText("gui.tip.macro.play") + " '" + (prevIndex + 1) + "'");
				}
				if (index >= 0) {
					((JButton) toolbarPlayButton.getParent().getComponent(
							i + index * 2 + 2)).setToolTipText(I18n
							.getText("gui.tip.macro.play") + " '" + macroPath + "'");
				}
				break;
			}
		}
	}

	private void editMacro(String macroPath) {
		// The dialog is modal, so setVisible at the end blocks until OK or Cancel hides it.
		final JDialog dialog = new JDialog(swing, I18n
				.getText("gui.dialog.macro.edit.title"), true);
		dialog.setResizable(false);
		List rows = new ArrayList();
		try {
			loadMacro(macroPath);
			String row;
			String column;
			String keycode;
			for (Iterator it = macroLines.iterator(); it.hasNext();) {
				String line = (String) it.next();
				String tokens[] = line.split(",", 3);
				// Lines that do not split into three parts, blank ones among them, are left out of
				// the table, so saving from the table drops them.
				if (tokens.length != 3)
					continue;
				String tmp[] = tokens[0].split("=");
				// Missing values default to row "0", column "0" and an empty keycode.
				row = "0";
				if (tmp.length == 2) {
					row = tmp[1];
				}
				tmp = tokens[1].split("=");
				column = "0";
				if (tmp.length == 2) {
					column = tmp[1];
				}
				tmp = tokens[2].split("=", 2);
				keycode = "";
				if (tmp.length == 2) {
					keycode = tmp[1];
				}
				rows.add(new String[] { row, column, keycode });
			}
		} catch (Exception e) {
			// The items are re-enabled before the load failure propagates, since the dialog never
			// opens.
			this.setMacroItemsEnabled(true);
			throw new RuntimeException(e.getMessage());
		}
		String[][] data = new String[rows.size()][];
		int index = 0;
		for (Iterator it = rows.iterator(); it.hasNext();) {
			data[index++] = (String[]) it.next();
		}
		final DefaultTableModel model = new DefaultTableModel(data, new String[] {
				I18n.getText("gui.dialog.macro.edit.row"),
				I18n.getText("gui.dialog.macro.edit.column"),
				I18n.getText("gui.dialog.macro.edit.keycode") });
		final JTable table = new JTable();
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setModel(model);
		JButton cancel = new JButton(I18n.getText("gui.dialog.cancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setMacroItemsEnabled(true);
				dialog.setVisible(false);
			}
		});
		cancel.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
					setMacroItemsEnabled(true);
					dialog.setVisible(false);
				}
			}
		});
		// The value ranges from 0 to 6 in steps of 1; 0 means no toolbar slot, and 1 to 6 map to
		// slots 0 to 5.
		final SpinnerNumberModel spinnerModel = new SpinnerNumberModel(0, 0,
				6, 1);
		final JSpinner button = new JSpinner();
		button.setModel(spinnerModel);
		final JButton ok = new JButton(I18n.getText("gui.dialog.ok"));
		// Clicking OK and pressing Enter on it both save the table, assign the slot and re-enable
		// the items.
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				saveFromTable(macroPath, model);
				assignButton(macroPath, spinnerModel);
				setMacroItemsEnabled(true);

				dialog.setVisible(false);
			}
		});
		ok.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
					saveFromTable(macroPath, model);
					assignButton(macroPath, spinnerModel);
					setMacroItemsEnabled(true);

					dialog.setVisible(false);
				}
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(cancel);
		buttonPanel.add(ok);
		buttonPanel.add(Box.createHorizontalGlue());
		final JButton insert = new JButton(I18n.getText("gui.dialog.insert"));
		insert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Inserts a blank row after the selection, or at the top if nothing is selected;
				// saved blank rows become row 0, column 0 and keycode ''.
				int row = table.getSelectedRow();
				if (row < 0)
					row = 0;
				else
					row++;
				model.insertRow(row, new String[] { "", "", "" });
			}
		});
		final JButton delete = new JButton(I18n.getText("gui.dialog.delete"));
		delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				int row = table.getSelectedRow();
				if (row >= 0)
					model.removeRow(row);
			}
		});
		JLabel label = new JLabel();
		Settings settings = Settings.getInstance(swing);
		label.setText(I18n.getText("gui.dialog.macro_button"));
		int max = 6;
		button.setValue(new Integer(0));
		// Preselects the slot that already holds this path (shown 1-based), otherwise 0.
		for (int i = 0; i < max; i++) {
			if (settings
					.getWithDefault("talrorel.emulator.macro." + (i), "").trim()
					.equals(macroPath.trim())) {
				button.setValue(new Integer(i+1));
				break;
			}
		}
		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		JPanel tmpPanel = new JPanel();
		// The three empty panels fill grid rows so the label and spinner sit lower in the 7-row
		// column.
		tmpPanel.setLayout(new java.awt.GridLayout(7,1));
		tmpPanel.add(insert);
		tmpPanel.add(delete);
		tmpPanel.add(new JPanel());
		tmpPanel.add(new JPanel());
		tmpPanel.add(new JPanel());
		tmpPanel.add(label);
		JPanel valuePanel = new JPanel();
		valuePanel.setLayout(new java.awt.GridLayout(1,2));
		valuePanel.add(button);
		valuePanel.add(new JPanel());
		tmpPanel.add(valuePanel);
		rightPanel.add(tmpPanel, BorderLayout.CENTER);
		rightPanel.add(Box.createHorizontalStrut(10), BorderLayout.EAST);
		rightPanel.add(Box.createHorizontalStrut(10), BorderLayout.WEST);
		rightPanel.add(Box.createHorizontalStrut(150), BorderLayout.NORTH);
		rightPanel.add(Box.createVerticalStrut(100), BorderLayout.SOUTH);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(rightPanel, BorderLayout.EAST);
		dialog.getContentPane().add(Box.createHorizontalStrut(5),
				BorderLayout.WEST);
		dialog.getContentPane().add(Box.createVerticalStrut(5), BorderLayout.NORTH);
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		JScrollPane sp = new JScrollPane(table);
		sp.setPreferredSize(new Dimension(300, 200));
		dialog.getContentPane().add(sp, BorderLayout.CENTER);
		dialog.pack();
		Point screenLoc = swing.getLocationOnScreen();
		Dimension panelDim = swing.getSize();
		Dimension dialogDim = dialog.getSize();
		// Centres the dialog over the main window.
		dialog.setLocation(screenLoc.x + (panelDim.width - dialogDim.width) / 2,
				screenLoc.y + (panelDim.height - dialogDim.height) / 2);
		// Focus starts on OK, so Enter confirms the edit.
		ok.grabFocus();
		dialog.setVisible(true);
	}

	private final class MacroFileFilter extends FileFilter {

		@Override
		public boolean accept(File f) {
			// Directories stay visible so the user can browse into them.
			if (!f.getName().endsWith(MACRO_EXTENSION) && !f.isDirectory())
				return false;
			return true;
		}

		@Override
		public String getDescription() {
			return MACRO_EXTENSION;
		}
	}

	/**
	 * Every line uses this same all-zero IV for both encryption and decryption, so no IV needs to
	 * be stored.
	 */
	private static IvParameterSpec zeroIv = new IvParameterSpec(new byte[16]);

	/**
	 * Returns the hex form of the AES/CBC/PKCS5Padding ciphertext; blank text gives "" and a
	 * failure gives null. Example: 20 bytes of text pad to 32 bytes, which gives 64 hex
	 * characters.
	 */
	private static String encrypt(String key, String cleartext) {
		if (cleartext == null || cleartext.trim().length() == 0)
			return "";
		try {
			javax.crypto.spec.SecretKeySpec keySpec = new javax.crypto.spec.SecretKeySpec(
					Util.toByteArrayFromHex(key), "AES");
			javax.crypto.Cipher cipher = javax.crypto.Cipher
					.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec, zeroIv);
			byte[] encrypted = cipher.doFinal(Util.toByteArray(cleartext));
			String ciphertext = Util.toHex(encrypted);
			return ciphertext;
		} catch (Exception e) {
			System.out
					.println("exception occured while encrypting data ");
		}
		return null;
	}

	/**
	 * The inverse of encrypt: blank input gives "", any failure gives null, and the bytes are
	 * decoded with the platform charset.
	 */
	private static String decrypt(String key, String ciphertext) {
		if (ciphertext == null || ciphertext.trim().length() == 0)
			return "";
		try {
			javax.crypto.spec.SecretKeySpec keySpec = new javax.crypto.spec.SecretKeySpec(
					Util.toByteArrayFromHex(key), "AES");
			javax.crypto.Cipher cipher = javax.crypto.Cipher
					.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec, zeroIv);
			byte[] decrypted = cipher.doFinal(Util
					.toByteArrayFromHex(ciphertext));
			String cleartext = new String(decrypted);
			return cleartext;
		} catch (Exception e) {
			System.out
					.println("exception occured while decrypting data ");
		}
		return null;
	}

}
