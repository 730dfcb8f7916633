/*
 * Keeps a profile, a properties file named with the product's extension, in step between disk, the
 * window title and the application's property set. Values read from a profile are copied into
 * swing.getProps(), while properties holds the current values and savedProperties the last loaded
 * or stored copy; any difference between the two counts as unsaved changes. New, open and check
 * operations first run promptSave, which may write through saveProfile or, for an untitled or
 * unnamed profile, through the save-as dialog. Each change of name or directory is followed by
 * swing.setTitle.
 */
package com.talrorel.ui;

import com.talrorel.util.I18n;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Holds the profile's file location as directory plus profileName, with profileName always ending
 * in extension once a file has been chosen.
 */
public class ProfileManager {

    private String profileName;
    private String extension;

    /**
     * Starts as the talrorel_data folder under the user's home and is replaced by the parent
     * folder of each profile opened or saved.
     */
    private String directory;

    private AbstractSwing swing;
    private Properties properties;
    /**
     * Snapshot used by promptSave to detect unsaved edits; it is set from a clone so later changes
     * to properties do not alter it.
     */
    private Properties savedProperties;

    /**
     * True after newProfile until a save-as or open picks a real file; while set, saveProfile
     * routes to the save-as dialog.
     */
    private boolean untitled;

    /**
     * A null profileName leaves the manager with no file and empty properties; any load failure is
     * rethrown as a TalrorelException.
     */
    ProfileManager(AbstractSwing swing, String profileName)
            throws TalrorelException {
        this.swing = swing;
        extension = "." + swing.getProduct();
        untitled = false;
        this.profileName = profileName;
        directory = System.getProperty("user.home") + File.separator +
                "talrorel_data";
        // The folder is created only outside development mode; mkdir does nothing if it already
        // exists.
        if (!swing.isDevelopment()) new File(directory).mkdir();
        properties = new Properties();
        savedProperties = new Properties();
        if (profileName != null) {
            try {
                File file = new File(profileName);
                String path = file.getCanonicalPath();
                if (path != null) {
                    // The directory becomes the profile's parent, so a relative name such as
                    // "a/b.3270" resolves against the working directory, not talrorel_data.
                    directory = path.substring(0, path.lastIndexOf(
                            File.separator));
                }
                this.profileName = file.getName();
                // The extension is added when missing, so "prod" becomes "prod.3270" for a product
                // of 3270.
                if (!this.profileName.endsWith(extension)) {
                    this.profileName += extension;
                }
                properties = new Properties();
                //noinspection Since15
                try (FileInputStream in = new FileInputStream(directory +
                        File.separator + this.profileName)) {
                    properties.load(in);
                }
                TalrorelProperties props = swing.getProps();
                for (Object o: properties.keySet()) {
                    String key = o.toString();
                    //noinspection SuspiciousMethodCalls
                    props.set(key, properties.getProperty(key));
                }
                // The snapshot is taken after loading, so a freshly loaded profile starts with no
                // unsaved changes.
                savedProperties = (Properties) properties.clone();
            } catch (Exception e) {
                throw new TalrorelException(e);
            }
        }
    }

    String getProfileName() {
        return profileName;
    }

    boolean isUntitled() {
        return untitled;
    }

    /**
     * The old property object becomes the snapshot and an empty one becomes current, so the two
     * differ whenever the old one held entries and a later promptSave will ask to save.
     */
    Properties replaceProperties() {
        savedProperties = properties;
        properties = new Properties();
        return properties;
    }

    Properties getProperties() {
        return properties;
    }

    /**
     * Only the name and flag change; the current properties stay, so the next save writes them to
     * whatever file save-as picks.
     */
    void newProfile() throws TalrorelException {
        promptSave();
        untitled = true;
        profileName = "untitled";
        swing.setTitle();
    }

    void openProfile() throws TalrorelException {

        promptSave();

        JFileChooser chooser = new JFileChooser(directory);
        chooser.setDialogTitle(I18n.getText("gui.dialog.profile.open.title"));
        chooser.addChoosableFileFilter(new ProfileFilter(extension));
        chooser.setApproveButtonText(I18n.getText("gui.dialog.profile.open.text"));
        chooser.setApproveButtonToolTipText(I18n.getText("gui.dialog.profile.open.tip"));

        if (chooser.showOpenDialog(swing) == JFileChooser.APPROVE_OPTION) {
            try {
                String path = chooser.getSelectedFile().getCanonicalPath();
                if (path == null) return;
                directory = path.substring(0, path.lastIndexOf(
                        File.separator));
                profileName = chooser.getSelectedFile().getName();
                // Names picked without the extension get it appended before the file is read, so
                // choosing "prod" reads "prod.3270" for a product of 3270.
                if (!profileName.endsWith(extension)) profileName += extension;
                untitled = false;
                swing.setTitle();
                properties = new Properties();
                //noinspection Since15
                try (FileInputStream in = new FileInputStream(directory +
                        File.separator + profileName)) {
                    properties.load(in);
                }
                TalrorelProperties props = swing.getProps();
                // Keys are copied to an array first because the loop removes entries, which a live
                // key-set iteration would not allow.
                for (Object o: properties.keySet().toArray()) {
                    String key = o.toString();
                    //== remove autoTab from profile load
                    if (key.equals("talrorel.emulator.autoTab")) {
                        properties.remove(key);
                        continue;
                    }
                    //noinspection SuspiciousMethodCalls
                    props.set(key, properties.getProperty(key));
                }
                savedProperties = (Properties) properties.clone();
            } catch (Exception e) {
                throw new TalrorelException(e);
            }
        }
    }

    private void promptSave() throws TalrorelException {
        // No prompt is given when no profile name is set or nothing has changed since the last
        // load or store.
        if ((profileName != null) && !properties.equals(savedProperties)) {
            swing.beep(JOptionPane.INFORMATION_MESSAGE);
            if (JOptionPane.showConfirmDialog(swing,
                    I18n.getText("gui.dialog.profile.save.text"),
                    I18n.getText("gui.dialog.profile.save.title"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE
            ) == JOptionPane.YES_OPTION) {
                saveProfile();
            }
        }
    }

    void saveProfile() throws TalrorelException {
        // A profile without a real file cannot be written directly, so the user picks one;
        // saveProfileAs in turn calls back here once the name is set.
        if (untitled || (profileName == null)) {
            saveProfileAs();
        } else {
            try (FileOutputStream out = new FileOutputStream(directory +
                    File.separator + profileName)) {
                properties.store(out, "Talrorel Profile");
            } catch (IOException e) {
                throw new TalrorelException(e);
            }
            // Cloned only after a successful write, so a failed write keeps the profile marked as
            // changed.
            savedProperties = (Properties) properties.clone();
        }
    }

    void saveProfileAs() throws TalrorelException {

        JFileChooser chooser = new JFileChooser(directory);
        chooser.setDialogTitle(I18n.getText("gui.dialog.profile.save_as.title"));
        chooser.addChoosableFileFilter(new ProfileFilter(extension));
        chooser.setApproveButtonText(I18n.getText("gui.dialog.profile.save_as.text"));
        chooser.setApproveButtonToolTipText(I18n.getText("gui.dialog.profile.save_as.tip"));
        chooser.setCurrentDirectory(new File(directory));
        // Preselects the current name so accepting the dialog unchanged saves over the same file,
        // after the overwrite prompt.
        if (profileName != null) {
            chooser.setSelectedFile(new File(profileName));
        }

        if (chooser.showSaveDialog(swing) == JFileChooser.APPROVE_OPTION) {
            // The previous location is kept so it can be restored if the user declines to
            // overwrite an existing file.
            String oldDirectory = directory, oldName = profileName;
            boolean oldUntitled = untitled;
            try {
                String path = chooser.getSelectedFile().getCanonicalPath();
                if (path == null) return;
                directory = path.substring(0, path.lastIndexOf(
                        File.separator));
                profileName = chooser.getSelectedFile().getName();
                if (!profileName.endsWith(extension)) profileName += extension;
                untitled = false;
            } catch (Exception e) {
                throw new TalrorelException(e);
            }
            // Stays true when the target file does not exist, so a new file is written without
            // asking.
            boolean change = true;
            File file = new File(directory + File.separator + profileName);
            if (file.exists()) {
                swing.beep(JOptionPane.INFORMATION_MESSAGE);
                if (JOptionPane.showConfirmDialog(
                        swing,
                        I18n.getText("gui.dialog.profile.overwrite.text"),
                        I18n.getText("gui.dialog.profile.overwrite.title"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE
                ) == JOptionPane.YES_OPTION) {
                    change = true;
                } else {
                    change = false;
                    directory = oldDirectory;
                    profileName = oldName;
                    untitled = oldUntitled;
                }
            }
            if (change) {
                // untitled is now false and profileName is set, so this writes directly instead of
                // reopening the dialog.
                saveProfile();
            }
            // The title is refreshed even when overwrite is declined; the name and directory are
            // then back to the earlier ones.
            swing.setTitle();
        }
    }

    /**
     * Called before the window closes or changes profile to give the user a chance to keep edits.
     */
    void checkSaved() throws TalrorelException {
        promptSave();
    }

    /**
     * Lists only files ending with the profile extension, plus folders so the user can move
     * through the tree.
     */
    final class ProfileFilter extends FileFilter {

        private String extension;

        public ProfileFilter(String extension) {
            this.extension = extension;
        }

        @Override
        public boolean accept(File file) {
            if (file.getName().endsWith(extension) || file.isDirectory()) {
                return true;
            }
            return false;
        }

        @Override
        public String getDescription() {
            // The extension itself, for example ".3270", is shown as the filter's label.
            return extension;
        }
    }
}
