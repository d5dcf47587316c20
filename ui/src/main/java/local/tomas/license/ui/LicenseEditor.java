/*
 * Builds and runs a Swing editor for a License object. Lazily created getters assemble the frame,
 * the menus and a grid form whose fields write straight back into the current license through
 * change listeners. Each edit goes through setDirty, which marks unsaved changes, strips the
 * license signature, and refreshes both the signature text and the enabled state of Save, Save As
 * and Sign through updateMenu. Licenses are read and written with Java object serialization, while
 * validation and signing are left to a KeystoreHandler. main builds and shows the frame on the
 * event thread and only then calls initialize, which creates that handler, loads preferences and
 * installs an empty license. New, Open, Exit and closing the window all pass through mayDiscard,
 * so unsaved work can be saved first or the action cancelled.
 */
package local.tomas.license.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import local.tomas.license.License;

import mseries.Calendar.MDefaultPullDownConstraints;
import mseries.ui.MChangeEvent;
import mseries.ui.MChangeListener;
import mseries.ui.MDateEntryField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The main user interface.
 *
 */

public class LicenseEditor {

	/** The log. */
	private static final Log log = LogFactory.getLog(LicenseEditor.class);

	/** Path for the preferences node - relative to the user preferences root. */
	private static final String PREFERENCES_PATH = "SampleVendor/licensing/editor";
	
	/** This is the main application window. */
	private JFrame jFrame = null;  //  @jve:decl-index=0:visual-constraint="65,12"

	/**
	 * Root panel of the frame. It is also the parent component for the license file chooser and
	 * for every message and confirm dialog.
	 */
	private JPanel jContentPane = null;

	private JMenuBar jJMenuBar = null;

	private JMenu fileMenu = null;

	private JMenu keystoreMenu = null;

	private JMenu helpMenu = null;

	private JMenuItem exitMenuItem = null;

	private JMenuItem aboutMenuItem = null;

	/**
	 * updateMenu enables this item only when the license has unsaved changes and the keystore
	 * handler reports no validation error for it.
	 */
	private JMenuItem saveMenuItem = null;

	/** This is the about dialog. */
	private JDialog aboutDialog = null;

	private JPanel aboutContentPane = null;

	private JLabel aboutVersionLabel = null;

	private JMenuItem openMenuItem = null;

	private JLabel licenseeLabel = null;

	private JTextField licenseeField = null;

	private JLabel serialLabel = null;

	private JTextField serialField = null;

	private JLabel validFromLabel = null;

	/**
	 * Date picker bound to the license's valid-from date. Only change events of type 0 are copied
	 * into the license.
	 */
	private MDateEntryField validFromField = null;

	private JLabel validUntilLabel = null;

	private MDateEntryField validUntilField = null;

	private JMenuItem newMenuItem = null;

	/**
	 * updateMenu enables this item whenever a license is loaded and validates, whether or not it
	 * has unsaved changes.
	 */
	private JMenuItem saveAsMenuItem = null;

	private JLabel attributesLabel = null;

	private JScrollPane jScrollPane = null;

	private JTable attributeTable = null;

	private JPanel attributeButtonPanel = null;

	private JButton addAttributeButton = null;

	private JButton deleteAttributeButton = null;

	private JPanel formPanel = null;

	private JLabel signatureLabel = null;

	/**
	 * Read-only text showing either the keystore handler's validation message or the localized
	 * valid text, as set by updateSignatureState.
	 */
	private JTextField signatureStateField = null;

	/**
	 * Enabled only while a license is loaded and the keystore handler holds an open keystore.
	 */
	private JButton signButton = null;

	/**
	 * Empty panel that takes the spare vertical space in the attribute button column, which keeps
	 * the Add and Delete buttons at the top.
	 */
	private JPanel fillerPanel = null;

	/** File chooser for the current license. */
	private JFileChooser fileChooser;

	/** The current license. */
	private License license = null;   //  @jve:decl-index=0:

	/** The table model for the license attributes. */
	private LicenseTableModel licenseTableModel;

	/**
	 * Indicates whether the licence has changed since the last save. 
	 * @see #setDirty(boolean)
	 */
	private boolean dirty = false;

	/** The license file. Could be null for a new license. */
	private File licenseFile;

	private JMenuItem openKeystoreMenuItem = null;

	/** Keystore file chooser. */
	private JFileChooser keystoreChooser;

	/** The keystore handler. */
	private KeystoreHandler keystoreHandler;

	private JLabel certificateLabel = null;

	/**
	 * Read-only field holding the subject name of the license certificate, or an empty string when
	 * there is none. It is filled by setLicense.
	 */
	private JTextField certificateField = null;

	/**
	 * One instance is shared by both date fields, so any change here affects valid-from and
	 * valid-until alike. It is built once by getCalendarPulldownConstraints.
	 */
	private MDefaultPullDownConstraints calendarPulldownConstraints;

	private JLabel copyrightLabel = null;

	private JMenuItem helpMenuItem = null;

	/**
	 * Clickable label in the about dialog that opens the documentation through showHelp.
	 */
	private JLabel helpUrlLabel = null;
	
	/**
	 * This method initializes openMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getOpenMenuItem() {
		// Created once. Its action reads a serialized License from the chosen file and makes it
		// the current license.
		if (openMenuItem == null) {
			openMenuItem = new JMenuItem();
			openMenuItem.setToolTipText(Messages.getString("LicenseEditor.menu.open.tooltip")); //$NON-NLS-1$
			openMenuItem.setText(Messages.getString("LicenseEditor.menu.open")); //$NON-NLS-1$
			// Ctrl+O. The final true makes the accelerator fire on key release rather than key
			// press.
			openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK, true));
			openMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Stop before the dialog appears when the user cancels the save prompt, or
					// when that save fails.
					if (!mayDiscard())
						return;
					// getFileChooser creates the chooser on first use, so the fileChooser field
					// used directly below is non-null from here on.
					getFileChooser().setDialogTitle(Messages.getString("LicenseEditor.dialog.open.title")); //$NON-NLS-1$
					if (fileChooser.showOpenDialog(jContentPane) == JFileChooser.APPROVE_OPTION) {
						try {
							File file = fileChooser.getSelectedFile();
							// The file must hold a serialized License as its first object.
							// Anything else makes the read or the cast throw, and the action ends
							// in the error dialog below.
							ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
							License lic = (License) in.readObject();
							in.close();
							// The editor switches to the loaded license and remembers its file
							// only after a successful read, so a failed open leaves the current
							// license and file untouched.
							setLicense(lic, file);
						} catch (Exception ex) {
							// Any failure, whether I/O, a missing class or a wrong type, is logged
							// and then shown with its localized message inserted into the
							// open-failed text.
							log.error(ex.getMessage(), ex);
							JOptionPane.showMessageDialog(jContentPane, 
									MessageFormat.format(Messages.getString("LicenseEditor.error.open-failed"), //$NON-NLS-1$
											ex.getLocalizedMessage()));
						}
					}
				}
			});
		}
		return openMenuItem;
	}
	
	/**
	 * Check for unsaved changes. If any shall be discarded, give the user the
	 * opportunity to save the changes so that we don't have to discard them.
	 * 
	 * @return Whether the current user action shall proceed. This will be false if 
	 * the current user action shall be cancelled.
	 */
	private boolean mayDiscard() {
		// Nothing unsaved, so proceed without asking.
		if (!dirty)
			return true;

		// Yes/No/Cancel prompt. Closing the dialog returns CLOSED_OPTION, which matches neither
		// branch below and so is handled like Yes.
		int rc = JOptionPane.showConfirmDialog(jContentPane, 
				Messages.getString("LicenseEditor.message.save-query")); //$NON-NLS-1$

		if (rc == JOptionPane.NO_OPTION)
			return true;
		else if (rc == JOptionPane.CANCEL_OPTION)
			return false;

		// Yes proceeds only if the save really succeeds. A failed validation, a failed write or a
		// cancelled Save As dialog therefore also cancels the action that asked.
		return saveLicense();	
	}

	/**
	 * Save the current license to an existing file or, if that does not exist
	 * (new license), let the user choose a file to save to.
	 * 
	 * @return Whether the user saved the file or not. False if saving failed or the
	 * user decided not to save the file.
	 */
	private boolean saveLicense() {
		// A non-null result from validateLicense is an error message, and null means valid. An
		// invalid license is never written, and the user sees the message instead.
		String err = keystoreHandler.validateLicense(license);
		if (err != null) {
			JOptionPane.showMessageDialog(jContentPane, err, 
					Messages.getString("LicenseEditor.message.error.title"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// A new license has no file yet, so the user is asked to choose one.
		if (licenseFile == null)
			return saveLicenseAs();
		else
			return saveLicense(licenseFile);
	}

	/**
	 * Save the current license to a given file.
	 * 
	 * @param file
	 * @return Whether the user saved the file or not. False if saving failed 
	 */
	private boolean saveLicense(File file) {
		try {
			// Writes the whole License with Java serialization, the same form the Open action
			// reads back. FileOutputStream replaces any existing content of the file.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(license);
			out.close();
			// The state is updated only after the write has completed. A failed write therefore
			// keeps the license dirty and keeps the previous file name.
			dirty = false;
			licenseFile = file;
			// Disables Save now that nothing is unsaved, and puts the new file name in the window
			// title.
			updateMenu();
			return true;
		} catch (Exception ex) {
			// The error is logged and shown with its localized message inserted into the
			// save-failed text. The false result makes mayDiscard cancel its action.
			log.error(ex.getMessage(), ex);
			JOptionPane.showMessageDialog(jContentPane, 
					MessageFormat.format(Messages.getString("LicenseEditor.error.save-failed"), //$NON-NLS-1$
							ex.getLocalizedMessage()));
			return false;
		}
	}

	/**
	 * Update the state of all global user-interface elements, including menu
	 * entries and buttons, according to the current state. 
	 */
	private void updateMenu() {
		// Validation runs on every refresh, so the Save and Save As items always follow what
		// validateLicense currently reports.
		boolean valid = keystoreHandler.validateLicense(license) == null;  // No error is valid.
		// Save needs both unsaved changes and a valid license. Save As needs only a valid license,
		// so an unchanged file can still be written under another name.
		saveMenuItem.setEnabled(dirty && valid);
		saveAsMenuItem.setEnabled(license != null && valid);
		// Signing needs a license and a keystore opened in the handler.
		signButton.setEnabled(license != null && keystoreHandler.getKeystore() != null);
		// The title is the name and version from Version. When a file is known, " - " and the bare
		// file name are added: a license saved as /x/a.lic gives a title ending in " - a.lic".
		StringBuffer title = new StringBuffer(Version.getString("name") + " " + Version.getString("version")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (licenseFile != null) 
			title.append(" - ").append(licenseFile.getName()); //$NON-NLS-1$
		jFrame.setTitle(title.toString());
	}

	/**
	 * Let the user choose a new file for saving the current license.
	 * 
	 * @return Whether the user saved the file or not.
	 */
	private boolean saveLicenseAs() {
		// Reuses the shared license chooser, so it starts in the directory used last or the one
		// restored from preferences.
		getFileChooser().setDialogTitle(Messages.getString("LicenseEditor.dialog.save.title")); //$NON-NLS-1$
		
		// Preselect the current file so Save As starts from the existing name.
		if (licenseFile != null)
			fileChooser.setSelectedFile(licenseFile);
		
		if (fileChooser.showSaveDialog(jContentPane) == JFileChooser.APPROVE_OPTION) {
			File f = fileChooser.getSelectedFile();
			// The .lic extension is added only when the chosen name contains no dot at all. "acme"
			// becomes "acme.lic", while "acme.v2" is kept as typed.
			if (f.getName().indexOf('.') < 0)
				f = new File(f.getAbsolutePath() + ".lic"); //$NON-NLS-1$
			// Returns whatever saveLicense(File) reports, so a failed write also counts as not
			// saved.
			return saveLicense(f);
		}

		// Dialog cancelled, so nothing was saved.
		return false;
	}

	private JFileChooser getFileChooser() {
		// Created once and shared by Open, Save As, loadPreferences and savePreferences, so all of
		// them see the same current directory.
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			FileFilter filter = new FileNameExtensionFilter(
					Messages.getString("LicenseEditor.filetype.licenses"), "lic"); //$NON-NLS-1$ //$NON-NLS-2$
			fileChooser.addChoosableFileFilter(filter);
			// The all-files filter stays available, but the .lic filter is selected as the
			// default.
			fileChooser.addChoosableFileFilter(fileChooser.getAcceptAllFileFilter());
			fileChooser.setFileFilter(filter);
			fileChooser.setLocation(20, 20);
		}
		return fileChooser;
	}

	private JTextField getLicenseeField() {
		if (licenseeField == null) {
			licenseeField = new JTextField();
			licenseeField.setPreferredSize(new java.awt.Dimension(100,20));
			// Each document change reported through this listener copies the whole text into the
			// current license and calls setDirty(true), which also drops the license signature.
			licenseeField.getDocument().addDocumentListener(new AbstractDocumentChangeListener() {
				protected void documentChanged() {
					// The current license must already be set when this fires, because the text is
					// written straight into it.
					license.setLicensee(licenseeField.getText());
					setDirty(true);
				}
			});
		}
		return licenseeField;
	}

	private JTextField getSerialField() {
		if (serialField == null) {
			serialField = new JTextField();
			serialField.setPreferredSize(new java.awt.Dimension(100,20));
			// Same pattern as the licensee field: each change writes the serial into the license
			// and marks it dirty, which removes its signature.
			serialField.getDocument().addDocumentListener(new AbstractDocumentChangeListener() {
				protected void documentChanged() {
					license.setSerial(serialField.getText());
					setDirty(true);
				}
			});
		}
		return serialField;
	}

	/**
	 * This method initializes validFromField	
	 * 	
	 * @return mseries.ui.MDateEntryField	
	 */
	private MDateEntryField getValidFromField() {
		if (validFromField == null) {
			validFromField = new MDateEntryField();
			validFromField.setPreferredSize(new java.awt.Dimension(100,20));
			// Uses the constraints object shared with the valid-until field.
			validFromField.setConstraints(getCalendarPulldownConstraints());
			// Only the valid-from picker offers a today button.
			validFromField.setShowTodayButton(true);
			validFromField.addMChangeListener(new MChangeListener() {
				public void valueChanged(MChangeEvent e) {
					// Only events of type 0 update the license. Other event types are ignored and
					// leave dirty unchanged.
					if (e.getType() == 0) {
						// The event value is cast to Date. A value of another type would throw
						// ClassCastException here.
						license.setValidFrom((Date) e.getValue());
						setDirty(true);
					}
				}
			});
		}
		return validFromField;
	}
	
	private MDefaultPullDownConstraints getCalendarPulldownConstraints() {
		if (calendarPulldownConstraints == null) {
			calendarPulldownConstraints = new MDefaultPullDownConstraints();
			// Weeks in the pull-down calendar start on Monday.
			calendarPulldownConstraints.firstDay = Calendar.MONDAY;
			calendarPulldownConstraints.changerStyle = 3;
			calendarPulldownConstraints.hasShadow = true;
			// Selection events are on and one click selects a day, so a single click in the
			// pull-down changes the date and fires the change listeners.
			calendarPulldownConstraints.selectionEventsEnabled = true;
			calendarPulldownConstraints.selectionClickCount = 1;
		}
		return calendarPulldownConstraints;
	}

	/**
	 * This method initializes validUntilField	
	 * 	
	 * @return mseries.ui.MDateEntryField	
	 */
	private MDateEntryField getValidUntilField() {
		if (validUntilField == null) {
			validUntilField = new MDateEntryField();
			validUntilField.setPreferredSize(new java.awt.Dimension(100,20));
			// Same shared constraints as valid-from, but without a today button.
			validUntilField.setConstraints(getCalendarPulldownConstraints());
			validUntilField.addMChangeListener(new MChangeListener() {
				public void valueChanged(MChangeEvent e) {
					// As for valid-from, only type 0 events update the license and mark it dirty.
					if (e.getType() == 0) {
						license.setValidUntil((Date) e.getValue());
						setDirty(true);
					}
				}
			});
		}
		return validUntilField;
	}

	/**
	 * This method initializes newMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getNewMenuItem() {
		if (newMenuItem == null) {
			newMenuItem = new JMenuItem();
			newMenuItem.setText(Messages.getString("LicenseEditor.menu.new")); //$NON-NLS-1$
			newMenuItem.setToolTipText(Messages.getString("LicenseEditor.menu.new.tooltip")); //$NON-NLS-1$
			// Ctrl+N, fired on key release.
			newMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK, true));
			newMenuItem.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					// A fresh License has no file. The title therefore loses its file name, and
					// the first save goes through Save As.
					if (mayDiscard())
						setLicense(new License(), null);
				}
			});
		}
		return newMenuItem;
	}

	/**
	 * Show a license's data in the user interface.
	 * 
	 * @param license The license to show. 
	 * @param licenseFile The file from which the license was loaded or null if the license is new.
	 */
	private void setLicense(License license, File licenseFile) {
		// The table model gets the new license first, so the attribute table shows its attributes.
		licenseTableModel.setLicense(license);
		// Filling the fields may fire their change listeners, which call setDirty(true). For that
		// reason dirty is cleared again only after every field has been filled.
		licenseeField.setText(license.getLicensee());
		serialField.setText(license.getSerial());
		validFromField.setValue(license.getValidFrom());
		validUntilField.setValue(license.getValidUntil());
		X509Certificate cert = license.getCertificate();
		// Shows the certificate's subject distinguished name, or an empty string when the license
		// carries no certificate.
		certificateField.setText(cert != null ? cert.getSubjectDN().toString() : ""); //$NON-NLS-1$
		// Cleared after all fields are filled, so a freshly loaded or new license starts out
		// unmodified and Save stays disabled.
		dirty = false;
		this.license = license;
		this.licenseFile = licenseFile;
		// Signature text, menu state and title are recomputed for the new license and file.
		updateSignatureState();
		updateMenu();
	}

	/**
	 * Updates the signature validity text. 
	 */
	private void updateSignatureState() {
		// validateLicense returns null for a valid license and an error text otherwise. The field
		// shows that text, or the localized valid message on null.
		String t = keystoreHandler.validateLicense(license);
		if (t == null)
			t = Messages.getString("LicenseEditor.signature-state.valid"); //$NON-NLS-1$
		signatureStateField.setText(t);
	}

	/**
	 * This method initializes saveAsMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getSaveAsMenuItem() {
		if (saveAsMenuItem == null) {
			saveAsMenuItem = new JMenuItem();
			saveAsMenuItem.setText(Messages.getString("LicenseEditor.menu.save-as")); //$NON-NLS-1$
			// Disabled until updateMenu finds a loaded, valid license.
			saveAsMenuItem.setEnabled(false);
			saveAsMenuItem.setToolTipText(Messages.getString("LicenseEditor.menu.save-as.tooltip")); //$NON-NLS-1$
			saveAsMenuItem.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					// Goes straight to the file dialog. The item is enabled only when updateMenu
					// found the license valid, and the boolean result is not needed here.
					saveLicenseAs();
				}
			});
		}
		return saveAsMenuItem;
	}
	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			// The border is removed. The attribute table is the only content of the viewport.
			jScrollPane.setBorder(null);
			jScrollPane.setViewportView(getAttributeTable());
		}
		return jScrollPane;
	}
	/**
	 * This method initializes attributeTable	
	 * 	
	 * @return javax.swing.JTable	
	 */
	private JTable getAttributeTable() {
		if (attributeTable == null) {
			// This subclass keeps the Delete button's enabled state in step with the selection,
			// whether the selection changes by mouse, by keyboard or through the model listener in
			// getLicenseTableModel.
			attributeTable = new JTable() {
				// Make selection of a row trigger update enablement of the delete button.
				private static final long serialVersionUID = 1L;
				
				@Override
				public void changeSelection(int rowIndex, int columnIndex,
						boolean toggle, boolean extend) {
					// JTable applies the selection first, so getSelectedRow already reflects the
					// new row when the button state is computed.
					super.changeSelection(rowIndex, columnIndex, toggle, extend);
					getDeleteAttributeButton().setEnabled(getSelectedRow() >= 0);
				}
				// A cleared selection always disables Delete, since no row is left to delete.
				public void clearSelection() {
					super.clearSelection();
					getDeleteAttributeButton().setEnabled(false);
				}
			};
			// The model's listener refers back to attributeTable. The field is already assigned
			// above, so it is non-null whenever the listener runs.
			attributeTable.setModel(getLicenseTableModel());
		}
		return attributeTable;
	}

	/**
	 * This method initializes licenseTableModel	
	 * 	
	 * @return local.tomas.license.ui.LicenseTableModel	
	 */
	private LicenseTableModel getLicenseTableModel() {
		if (licenseTableModel == null) {
			licenseTableModel = new LicenseTableModel();
			licenseTableModel.addTableModelListener(new javax.swing.event.TableModelListener() { 
				public void tableChanged(javax.swing.event.TableModelEvent e) {    
					// First row affected by the change. The DELETE and INSERT cases below use it
					// to choose the row to select.
					int row = e.getFirstRow();   
					switch (e.getType()) {
					case TableModelEvent.UPDATE:
						// No extra handling
						break;
					// After a deletion, select the row that moved into the deleted position, or
					// the new last row if the last row was deleted. For example, deleting row 4 of
					// 5 leaves rows 0 to 3, so 4 is out of range and row 3 is selected.
					case TableModelEvent.DELETE:
						if (row >= attributeTable.getRowCount())
							row--;
						attributeTable.changeSelection(row, 0, false, false);
						getDeleteAttributeButton().setEnabled(attributeTable.getSelectedRow() >= 0);
						break;
					// After an insert, focus the table and open the new row's first cell for
					// editing, so the user can type the attribute straight away.
					case TableModelEvent.INSERT:
						// Edit the newly inserted cell
						attributeTable.requestFocus();
						attributeTable.changeSelection(row, 0, false, false);
						attributeTable.editCellAt(row, 0);
						getDeleteAttributeButton().setEnabled(attributeTable.getSelectedRow() >= 0);
						break;
					}
					// Every model change, plain cell updates included, marks the license dirty and
					// so removes its signature.
					setDirty(true);
				}
			});
		}
		return licenseTableModel;
	}

	/**
	 * Mark the current license data as modified since loading or not. Also
	 * make menus and buttons reflect the change.
	 *
	 * @param dirty Whether the current license data is to be marked as modified.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		// Refreshes Save, Save As, Sign and the title for the new dirty value.
		updateMenu();
		
		// The signature is removed whatever the argument is, so a modified license must be signed
		// again. The check skips this step while no license has been installed yet.
		if (license != null)
			license.removeSignature();
		// Shows what validateLicense now reports for the license without its signature.
		updateSignatureState();
	}

	/**
	 * This method initializes attributeButtonPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getAttributeButtonPanel() {
		if (attributeButtonPanel == null) {
			// Single-column grid: Add sits in row 0, Delete in row 1, and the filler in row 2. The
			// filler alone has weighty 1, so it takes all extra height and pushes both buttons to
			// the top.
			GridBagConstraints fillerPanelConstraints = new GridBagConstraints();
			fillerPanelConstraints.gridx = 0;
			fillerPanelConstraints.weighty = 1.0D;
			fillerPanelConstraints.fill = GridBagConstraints.VERTICAL;
			fillerPanelConstraints.gridy = 2;
			GridBagConstraints deleteAttributeButtonConstraints = new GridBagConstraints();
			deleteAttributeButtonConstraints.insets = new Insets(2, 5, 2, 5);
			deleteAttributeButtonConstraints.gridy = 1;
			deleteAttributeButtonConstraints.ipadx = 0;
			deleteAttributeButtonConstraints.ipady = 0;
			deleteAttributeButtonConstraints.fill = GridBagConstraints.HORIZONTAL;
			deleteAttributeButtonConstraints.anchor = GridBagConstraints.NORTH;
			deleteAttributeButtonConstraints.gridx = 0;
			GridBagConstraints addAttributeButtonConstraints = new GridBagConstraints();
			addAttributeButtonConstraints.insets = new Insets(2, 5, 2, 5);
			addAttributeButtonConstraints.gridy = 0;
			addAttributeButtonConstraints.ipadx = 0;
			addAttributeButtonConstraints.ipady = 0;
			addAttributeButtonConstraints.fill = GridBagConstraints.HORIZONTAL;
			addAttributeButtonConstraints.anchor = GridBagConstraints.NORTH;
			addAttributeButtonConstraints.gridx = 0;
			attributeButtonPanel = new JPanel();
			attributeButtonPanel.setLayout(new GridBagLayout());
			attributeButtonPanel.add(getAddAttributeButton(), addAttributeButtonConstraints);
			attributeButtonPanel.add(getDeleteAttributeButton(), deleteAttributeButtonConstraints);
			attributeButtonPanel.add(getFillerPanel(), fillerPanelConstraints);
		}
		return attributeButtonPanel;
	}

	/**
	 * This method initializes addAttributeButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getAddAttributeButton() {
		if (addAttributeButton == null) {
			addAttributeButton = new JButton();
			addAttributeButton.setText(Messages.getString("LicenseEditor.button.add")); //$NON-NLS-1$
			addAttributeButton.setName("addAttributeButton"); //$NON-NLS-1$
			addAttributeButton.setPreferredSize(new Dimension(100, 20));
			addAttributeButton.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {    
					// Asks the model for a new row. The listener in getLicenseTableModel reacts to
					// the resulting model event and marks the license dirty.
					getLicenseTableModel().addRow();
				}
			});
		}
		return addAttributeButton;
	}

	/**
	 * This method initializes deleteAttributeButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getDeleteAttributeButton() {
		if (deleteAttributeButton == null) {
			deleteAttributeButton = new JButton();
			deleteAttributeButton.setText(Messages.getString("LicenseEditor.button.delete")); //$NON-NLS-1$
			deleteAttributeButton.setName("deleteAttributeButton"); //$NON-NLS-1$
			// Starts disabled. The table's selection overrides and the model listener enable it
			// once a row is selected.
			deleteAttributeButton.setEnabled(false);
			deleteAttributeButton.setPreferredSize(new Dimension(100, 20));
			deleteAttributeButton.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					// Deletes the selected row. The button is enabled only while getSelectedRow is
					// not negative.
					getLicenseTableModel().deleteRow(getAttributeTable().getSelectedRow());
				}
			});
		}
		return deleteAttributeButton;
	}

	/**
	 * This method initializes formPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getFormPanel() {
		if (formPanel == null) {
			// Form grid layout. Column 0 holds right-aligned labels, and columns 1 to 3 hold the
			// inputs. The rows are: 0 licensee, 1 serial, 2 valid from, 3 valid until, 4
			// certificate, 5 signature state with Sign in column 3, and 6 the attribute table with
			// its button panel in column 3.
			GridBagConstraints certificateFieldConstraints = new GridBagConstraints();
			certificateFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
			certificateFieldConstraints.gridy = 4;
			certificateFieldConstraints.weightx = 1.0D;
			certificateFieldConstraints.insets = new Insets(2, 5, 2, 5);
			certificateFieldConstraints.gridwidth = 3;
			certificateFieldConstraints.gridx = 1;
			GridBagConstraints certificateLabelConstraints = new GridBagConstraints();
			certificateLabelConstraints.gridx = 0;
			certificateLabelConstraints.anchor = GridBagConstraints.EAST;
			certificateLabelConstraints.insets = new Insets(2, 5, 2, 5);
			certificateLabelConstraints.gridy = 4;
			certificateLabel = new JLabel();
			certificateLabel.setText(Messages.getString("LicenseEditor.label.certificate")); //$NON-NLS-1$
			GridBagConstraints jScrollPaneConstraints = new GridBagConstraints();
			jScrollPaneConstraints.fill = GridBagConstraints.BOTH;
			// The attribute table row is the only one with weighty, so it receives all extra
			// height when the window grows.
			jScrollPaneConstraints.weighty = 1.0D;
			jScrollPaneConstraints.gridx = 1;
			jScrollPaneConstraints.gridy = 6;
			jScrollPaneConstraints.insets = new Insets(2, 5, 2, 5);
			jScrollPaneConstraints.weightx = 1.0D;
			GridBagConstraints attributeButtonPanelConstraints = new GridBagConstraints();
			attributeButtonPanelConstraints.gridx = 3;
			attributeButtonPanelConstraints.fill = GridBagConstraints.VERTICAL;
			attributeButtonPanelConstraints.gridy = 6;
			GridBagConstraints signatureStateFieldConstraints = new GridBagConstraints();
			signatureStateFieldConstraints.gridx = 1;
			signatureStateFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
			signatureStateFieldConstraints.anchor = GridBagConstraints.WEST;
			signatureStateFieldConstraints.insets = new Insets(2, 5, 2, 5);
			signatureStateFieldConstraints.gridy = 5;
			GridBagConstraints signButtonConstraints = new GridBagConstraints();
			signButtonConstraints.gridx = 3;
			signButtonConstraints.insets = new Insets(2, 5, 2, 5);
			signButtonConstraints.fill = GridBagConstraints.HORIZONTAL;
			signButtonConstraints.gridy = 5;
			GridBagConstraints signatureLabelConstraints = new GridBagConstraints();
			signatureLabelConstraints.gridx = 0;
			signatureLabelConstraints.insets = new Insets(2, 5, 2, 5);
			signatureLabelConstraints.anchor = GridBagConstraints.EAST;
			signatureLabelConstraints.gridy = 5;
			signatureLabel = new JLabel();
			signatureLabel.setText(Messages.getString("LicenseEditor.label.signature")); //$NON-NLS-1$
			formPanel = new JPanel();
			formPanel.setLayout(new GridBagLayout());
			GridBagConstraints attributesLabelConstraints = new GridBagConstraints();
			attributesLabelConstraints.gridx = 0;
			attributesLabelConstraints.insets = new Insets(2, 5, 2, 5);
			attributesLabelConstraints.anchor = GridBagConstraints.NORTHEAST;
			attributesLabelConstraints.gridy = 6;
			attributesLabel = new JLabel();
			attributesLabel.setText(Messages.getString("LicenseEditor.label.attributes")); //$NON-NLS-1$
			GridBagConstraints validUntilFieldConstraints = new GridBagConstraints();
			validUntilFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
			validUntilFieldConstraints.gridy = 3;
			validUntilFieldConstraints.weightx = 1.0D;
			validUntilFieldConstraints.insets = new Insets(2, 5, 2, 5);
			// The date fields span one column, while the licensee, serial and certificate fields
			// span three.
			validUntilFieldConstraints.gridwidth = 1;
			validUntilFieldConstraints.gridx = 1;
			GridBagConstraints validUntilLabelConstraints = new GridBagConstraints();
			validUntilLabelConstraints.gridx = 0;
			validUntilLabelConstraints.insets = new Insets(2, 5, 2, 5);
			validUntilLabelConstraints.anchor = GridBagConstraints.EAST;
			validUntilLabelConstraints.gridy = 3;
			validUntilLabel = new JLabel();
			validUntilLabel.setText(Messages.getString("LicenseEditor.label.valid-until")); //$NON-NLS-1$
			GridBagConstraints validFromFieldConstraints = new GridBagConstraints();
			validFromFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
			validFromFieldConstraints.gridy = 2;
			validFromFieldConstraints.weightx = 1.0D;
			validFromFieldConstraints.insets = new Insets(2, 5, 2, 5);
			validFromFieldConstraints.gridwidth = 1;
			validFromFieldConstraints.gridx = 1;
			GridBagConstraints validFromLabelConstraints = new GridBagConstraints();
			validFromLabelConstraints.gridx = 0;
			validFromLabelConstraints.insets = new Insets(2, 5, 2, 5);
			validFromLabelConstraints.anchor = GridBagConstraints.EAST;
			validFromLabelConstraints.gridy = 2;
			validFromLabel = new JLabel();
			validFromLabel.setText(Messages.getString("LicenseEditor.label.valid-from")); //$NON-NLS-1$
			GridBagConstraints serialFieldConstraints = new GridBagConstraints();
			serialFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
			serialFieldConstraints.gridy = 1;
			serialFieldConstraints.weightx = 1.0D;
			serialFieldConstraints.insets = new Insets(2, 5, 2, 5);
			serialFieldConstraints.gridwidth = 3;
			serialFieldConstraints.gridx = 1;
			GridBagConstraints serialLabelConstraints = new GridBagConstraints();
			serialLabelConstraints.gridx = 0;
			serialLabelConstraints.anchor = GridBagConstraints.EAST;
			serialLabelConstraints.insets = new Insets(2, 5, 2, 5);
			serialLabelConstraints.gridy = 1;
			serialLabel = new JLabel();
			serialLabel.setText(Messages.getString("LicenseEditor.label.serial")); //$NON-NLS-1$
			serialLabel.setHorizontalTextPosition(SwingConstants.LEADING);
			serialLabel.setHorizontalAlignment(SwingConstants.LEADING);
			GridBagConstraints licenseeFieldConstraints = new GridBagConstraints();
			licenseeFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
			licenseeFieldConstraints.gridy = 0;
			licenseeFieldConstraints.weightx = 1.0D;
			licenseeFieldConstraints.insets = new Insets(2, 5, 2, 5);
			licenseeFieldConstraints.gridwidth = 3;
			licenseeFieldConstraints.gridx = 1;
			GridBagConstraints licenseeLabelConstraints = new GridBagConstraints();
			licenseeLabelConstraints.gridx = 0;
			licenseeLabelConstraints.insets = new Insets(2, 5, 2, 5);
			licenseeLabelConstraints.anchor = GridBagConstraints.EAST;
			licenseeLabelConstraints.gridy = 0;
			licenseeLabel = new JLabel();
			licenseeLabel.setText(Messages.getString("LicenseEditor.label.licensee")); //$NON-NLS-1$
			// Each component carries its own gridx and gridy, so the order of these add calls does
			// not change where anything is placed.
			formPanel.add(licenseeLabel, licenseeLabelConstraints);
			formPanel.add(getLicenseeField(), licenseeFieldConstraints);
			formPanel.add(serialLabel, serialLabelConstraints);
			formPanel.add(getSerialField(), serialFieldConstraints);
			formPanel.add(validFromLabel, validFromLabelConstraints);
			formPanel.add(getValidFromField(), validFromFieldConstraints);
			formPanel.add(validUntilLabel, validUntilLabelConstraints);
			formPanel.add(getValidUntilField(), validUntilFieldConstraints);
			formPanel.add(attributesLabel, attributesLabelConstraints);
			formPanel.add(getJScrollPane(), jScrollPaneConstraints);
			formPanel.add(signatureLabel, signatureLabelConstraints);
			formPanel.add(getSignatureStateField(), signatureStateFieldConstraints);
			formPanel.add(getSignButton(), signButtonConstraints);
			formPanel.add(getAttributeButtonPanel(), attributeButtonPanelConstraints);
			formPanel.add(certificateLabel, certificateLabelConstraints);
			formPanel.add(getCertificateField(), certificateFieldConstraints);
		}
		return formPanel;
	}

	/**
	 * This method initializes signatureStateField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getSignatureStateField() {
		if (signatureStateField == null) {
			signatureStateField = new JTextField();
			// The preferred width of 10 is only a minimum hint. The HORIZONTAL fill in the form
			// grid stretches the field across its cell.
			signatureStateField.setPreferredSize(new Dimension(10, 20));
			signatureStateField.setEditable(false);
		}
		return signatureStateField;
	}

	/**
	 * This method initializes signButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getSignButton() {
		if (signButton == null) {
			signButton = new JButton();
			signButton.setText(Messages.getString("LicenseEditor.button.sign")); //$NON-NLS-1$
			signButton.setToolTipText(Messages.getString("LicenseEditor.button.sign.tooltip")); //$NON-NLS-1$
			signButton.setVerticalAlignment(SwingConstants.CENTER);
			signButton.setEnabled(false);
			signButton.setPreferredSize(new Dimension(100, 20));
			signButton.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					// The keystore handler signs the current license, then the signature text and
					// menu state are recomputed. dirty is left as it was, so after an edit
					// followed by signing, Save becomes available as soon as the license
					// validates.
					keystoreHandler.signLicense(license);
					updateSignatureState();
					updateMenu();
				}
			});
		}
		return signButton;
	}

	/**
	 * This method initializes fillerPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getFillerPanel() {
		if (fillerPanel == null) {
			fillerPanel = new JPanel();
			fillerPanel.setLayout(new GridBagLayout());
			// The 1x1 preferred size adds no height of its own. The grid weight in the button
			// panel gives it the remaining space.
			fillerPanel.setPreferredSize(new Dimension(1, 1));
		}
		return fillerPanel;
	}

	/**
	 * This method initializes openKeystoreMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getOpenKeystoreMenuItem() {
		if (openKeystoreMenuItem == null) {
			openKeystoreMenuItem = new JMenuItem();
			openKeystoreMenuItem.setActionCommand("OpenKeystore"); //$NON-NLS-1$
			openKeystoreMenuItem.setText(Messages.getString("LicenseEditor.menu.open-keystore")); //$NON-NLS-1$
			openKeystoreMenuItem.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					// The chooser is parented to the frame. Nothing happens when the dialog is
					// cancelled.
					if (getKeystoreChooser().showOpenDialog(jFrame) == JFileChooser.APPROVE_OPTION) {
						// With another keystore the validation result can change, so the signature
						// text and the Sign and Save states are refreshed.
						keystoreHandler.openKeystore(keystoreChooser.getSelectedFile());
						updateSignatureState();
						updateMenu();
					}
				}
			});
		}
		return openKeystoreMenuItem;
	}

	/**
	 * Get the keystore chooser.
	 * 
	 * @return File chooser for choosing key store files.
	 */
	private JFileChooser getKeystoreChooser() {
		// Created once. Its current directory is restored from preferences and saved on exit, and
		// its default filter shows .keystore files.
		if (keystoreChooser == null) {
			keystoreChooser = new JFileChooser();
			keystoreChooser.setDialogTitle(Messages.getString("LicenseEditor.dialog.open-keystore.title")); //$NON-NLS-1$
			FileFilter filter = new FileNameExtensionFilter(
					Messages.getString("LicenseEditor.filetype.keystores"), "keystore"); //$NON-NLS-1$ //$NON-NLS-2$
			keystoreChooser.addChoosableFileFilter(filter);
			keystoreChooser.addChoosableFileFilter(keystoreChooser.getAcceptAllFileFilter());
			keystoreChooser.setFileFilter(filter);
			keystoreChooser.setLocation(20, 20);
		}
		
		return keystoreChooser;
	}

	/**
	 * This method initializes certificateField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getCertificateField() {
		if (certificateField == null) {
			certificateField = new JTextField();
			// Read-only. Only setLicense writes to it.
			certificateField.setEditable(false);
		}
		return certificateField;
	}

	/**
	 * This method initializes helpMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getHelpMenuItem() {
		if (helpMenuItem == null) {
			helpMenuItem = new JMenuItem();
			helpMenuItem.setText(Messages.getString("LicenseEditor.menu.documentation")); //$NON-NLS-1$
			helpMenuItem.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {
					showHelp();
				}
			});
		}
		return helpMenuItem;
	}

	/**
	 * Browse to the help home page. Try to use the local documentation at
	 * ./site, if that's not found, fall back to the online documentation
	 * at the default help URL.
	 */
	private void showHelp() {
		// Uses the local site/index.html if it exists, otherwise the help URL from Version.
		String url = getDocIndex();
		try {
			// Any failure, such as a desktop without browse support or a string that is not a
			// valid URI, is only logged, and the user sees no dialog.
			Desktop.getDesktop().browse(new URI(url));
		}
		catch (Exception e1) {
			log.error("Failed to browse to " + url, e1); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the URL for the home page of our documentation. This is either the
	 * local version at ./site or the help URL from the version information.
	 */
	private String getDocIndex() {
		try {
			// The path is relative to the process working directory.
			File f = new File("site/index.html"); //$NON-NLS-1$
			if (f.exists())
				return f.getAbsoluteFile().toURI().toURL().toString();
		}
		catch (MalformedURLException e) {
			// Should never happen; fall back to the help URL.
		}
		// Reached when the local page is missing or its URL could not be built.
		return Version.getString("help-url"); //$NON-NLS-1$
	}

	/**
	 * Launch the application.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// All Swing setup runs on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// Use the platform look and feel. If that fails, the default one stays in
					// place and startup continues.
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception ex) {}
				LicenseEditor application = new LicenseEditor();
				// The frame is shown before initialize runs, so the keystore handler and the first
				// license are installed while the window is already visible.
				application.getJFrame().setVisible(true);
				application.initialize();
			}
		});
	}

	/**
	 * This method initializes jFrame	
	 * 	
	 * @return javax.swing.JFrame	
	 */
	private JFrame getJFrame() {
		if (jFrame == null) {
			jFrame = new JFrame();
			// Closing is left to the window listener, which calls terminate. The unsaved-changes
			// prompt can then cancel the close.
			jFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			// The icon is loaded from the classpath root.
			jFrame.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/licensing.gif"))); //$NON-NLS-1$
			jFrame.setTitle("License Editor"); //$NON-NLS-1$
			jFrame.setJMenuBar(getJJMenuBar());
			jFrame.setSize(445, 288);
			jFrame.setContentPane(getJContentPane());
			jFrame.addWindowListener(new java.awt.event.WindowAdapter() { 
				public void windowClosing(java.awt.event.WindowEvent e) {    
					terminate();
				}
			});
			// The platform chooses the initial window position.
			jFrame.setLocationByPlatform(true);
		}
		return jFrame;
	}

	/**
	 * This method initializes jContentPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			// The form panel fills the whole frame.
			jContentPane.add(getFormPanel(), BorderLayout.CENTER);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jJMenuBar	
	 * 	
	 * @return javax.swing.JMenuBar	
	 */
	private JMenuBar getJJMenuBar() {
		if (jJMenuBar == null) {
			jJMenuBar = new JMenuBar();
			// Menus appear in the order File, Keystore, Help.
			jJMenuBar.add(getFileMenu());
			jJMenuBar.add(getKeystoreMenu());
			jJMenuBar.add(getHelpMenu());
		}
		return jJMenuBar;
	}

	/**
	 * This method initializes fileMenu	
	 * 	
	 * @return javax.swing.JMenu	
	 */
	private JMenu getFileMenu() {
		if (fileMenu == null) {
			fileMenu = new JMenu();
			fileMenu.setText(Messages.getString("LicenseEditor.menu.file")); //$NON-NLS-1$
			fileMenu.add(getNewMenuItem());
			fileMenu.add(getOpenMenuItem());
			fileMenu.add(getSaveMenuItem());
			fileMenu.add(getSaveAsMenuItem());
			fileMenu.add(getExitMenuItem());
		}
		return fileMenu;
	}

	/**
	 * This method initializes keystoreMenu	
	 * 	
	 * @return javax.swing.JMenu		
	 */
	private JMenu getKeystoreMenu() {
		if (keystoreMenu == null) {
			keystoreMenu = new JMenu();
			keystoreMenu.setText(Messages.getString("LicenseEditor.menu.keystore")); //$NON-NLS-1$
			keystoreMenu.setActionCommand("Keystore"); //$NON-NLS-1$
			keystoreMenu.add(getOpenKeystoreMenuItem());
		}
		return keystoreMenu;
	}

	/**
	 * This method initializes helpMenu	
	 * 	
	 * @return javax.swing.JMenu	
	 */
	private JMenu getHelpMenu() {
		if (helpMenu == null) {
			helpMenu = new JMenu();
			helpMenu.setText(Messages.getString("LicenseEditor.menu.help")); //$NON-NLS-1$
			helpMenu.add(getHelpMenuItem());
			helpMenu.add(getAboutMenuItem());
		}
		return helpMenu;
	}
	/**
	 * This method initializes exitMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getExitMenuItem() {
		if (exitMenuItem == null) {
			exitMenuItem = new JMenuItem();
			exitMenuItem.setText(Messages.getString("LicenseEditor.menu.exit")); //$NON-NLS-1$
			exitMenuItem.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					// Same path as closing the window: ask about unsaved changes, then save
					// preferences and exit.
					terminate();
				}
			});
		}
		return exitMenuItem;
	}

	/**
	 * Terminate the application, saving preferences and asking about the
	 * saving of unsaved changes.
	 */
	private void terminate() {
		// Preferences are saved and the JVM exits only when the user did not cancel. A cancelled
		// prompt or a failed save leaves the window open.
		if (mayDiscard()) {
			savePreferences();
			System.exit(0);
		}
	}

	/**
	 * Load application preferences.
	 */
	private void loadPreferences() {
		// On a backing-store error nothing further is loaded, and both choosers keep their default
		// directories.
		try {
			Preferences prefs = Preferences.userRoot();
			// nodeExists does not create the node, so the first run loads nothing and leaves the
			// defaults.
			if (prefs.nodeExists(PREFERENCES_PATH)) {
				prefs = prefs.node(PREFERENCES_PATH);
				String s = prefs.get("licensedir", null); //$NON-NLS-1$
				// Each stored directory is optional and only applied when present.
				if (s != null)
					getFileChooser().setCurrentDirectory(new File(s));
				
				s = prefs.get("keystoredir", null); //$NON-NLS-1$
				if (s != null)
					getKeystoreChooser().setCurrentDirectory(new File(s));
				
				// The keystore handler reads its own settings from the same node.
				keystoreHandler.loadPreferences(prefs);
			}
		} catch (BackingStoreException ex) {}
	}

	/**
	 * Save application preferences.
	 */
	private void savePreferences() {
		try {
			// node() creates the path if it does not exist yet, so the first exit creates the
			// preferences node.
			Preferences prefs = Preferences.userRoot().node(PREFERENCES_PATH);
			// The current directories of both choosers are stored as path strings, which
			// loadPreferences turns back into File objects.
			prefs.put("licensedir", getFileChooser().getCurrentDirectory().toString()); //$NON-NLS-1$
			prefs.put("keystoredir", getKeystoreChooser().getCurrentDirectory().toString()); //$NON-NLS-1$
			keystoreHandler.savePreferences(prefs);
			// sync pushes the values to the backing store before terminate calls System.exit.
			prefs.sync();
		} catch (BackingStoreException ex) {}
	}

	/**
	 * This method initializes aboutMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getAboutMenuItem() {
		if (aboutMenuItem == null) {
			aboutMenuItem = new JMenuItem();
			aboutMenuItem.setText(Messages.getString("LicenseEditor.menu.about")); //$NON-NLS-1$
			aboutMenuItem.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) { 
					JDialog aboutDialog = getAboutDialog();
					// pack sizes the dialog to its labels, which overrides the fixed size set in
					// getAboutDialog.
					aboutDialog.pack();
					Point loc = getJFrame().getLocation();
					// The dialog is placed 20 pixels right of and below the frame's top-left
					// corner.
					loc.translate(20, 20);
					aboutDialog.setLocation(loc);
					// The dialog is modal, so this call blocks until the user closes it.
					aboutDialog.setVisible(true);
				}
			});
		}
		return aboutMenuItem;
	}

	/**
	 * This method initializes aboutDialog	
	 * 	
	 * @return javax.swing.JDialog		
	 */
	private JDialog getAboutDialog() {
		if (aboutDialog == null) {
			// Modal and owned by the frame. It is created once and then reused on every About
			// click.
			aboutDialog = new JDialog(getJFrame(), true);
			aboutDialog.setTitle(Messages.getString("LicenseEditor.about.title")); //$NON-NLS-1$
			aboutDialog.setSize(new java.awt.Dimension(448,105));
			aboutDialog.setContentPane(getAboutContentPane());
		}
		return aboutDialog;
	}

	/**
	 * This method initializes aboutContentPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getAboutContentPane() {
		if (aboutContentPane == null) {
			
			GridBagConstraints helpUrlLabelConstraints = new GridBagConstraints();
			helpUrlLabelConstraints.gridx = 0;
			helpUrlLabelConstraints.gridy = 1;

			String url = Version.getString("help-url"); //$NON-NLS-1$
			helpUrlLabel = new JLabel();
			helpUrlLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			// The HTML only styles the URL as a link. Clicks are handled by the mouse listener
			// below, not by the label itself.
			helpUrlLabel.setText("<html><a href='" + url + "'>" + url + "</a></html>"); //$NON-NLS-2$ //$NON-NLS-1$
			helpUrlLabel.addMouseListener(new java.awt.event.MouseAdapter() { 
				public void mouseClicked(java.awt.event.MouseEvent e) {  
					// showHelp prefers the local site/index.html, so the label can show the online
					// URL while opening the local copy.
					showHelp();
				}
			});

			GridBagConstraints copyrightLabelConstraints = new GridBagConstraints();
			copyrightLabelConstraints.gridx = 0;
			copyrightLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
			copyrightLabelConstraints.insets = new Insets(2, 5, 2, 5);
			copyrightLabelConstraints.gridy = 2;
			copyrightLabel = new JLabel();
			copyrightLabel.setText(Version.getString("copyright")); //$NON-NLS-1$
			copyrightLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			copyrightLabel.setHorizontalAlignment(SwingConstants.CENTER);
			GridBagConstraints versionLabelConstraints = new GridBagConstraints();
			versionLabelConstraints.insets = new Insets(2, 5, 2, 5);
			versionLabelConstraints.gridy = 0;
			versionLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
			versionLabelConstraints.gridx = 0;
			aboutContentPane = new JPanel();
			aboutContentPane.setLayout(new GridBagLayout());
			aboutContentPane.add(getAboutVersionLabel(), versionLabelConstraints);
			aboutContentPane.add(copyrightLabel, copyrightLabelConstraints);
			aboutContentPane.add(helpUrlLabel, helpUrlLabelConstraints);
		}
		return aboutContentPane;
	}

	/**
	 * This method initializes aboutVersionLabel	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getAboutVersionLabel() {
		if (aboutVersionLabel == null) {
			aboutVersionLabel = new JLabel();
			// Same name and version text that updateMenu uses at the start of the window title.
			aboutVersionLabel.setText(Version.getString("name") + " " + Version.getString("version")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			aboutVersionLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			aboutVersionLabel.setHorizontalAlignment(SwingConstants.CENTER);
		}
		return aboutVersionLabel;
	}

	/**
	 * This method initializes saveMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getSaveMenuItem() {
		if (saveMenuItem == null) {
			saveMenuItem = new JMenuItem();
			saveMenuItem.setText(Messages.getString("LicenseEditor.menu.save")); //$NON-NLS-1$
			// Disabled until updateMenu sees a dirty, valid license.
			saveMenuItem.setEnabled(false);
			// Ctrl+S, fired on key release.
			saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK, true));
			saveMenuItem.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					// Validates the license, then saves to the known file or asks for one.
					saveLicense();
				}
			});
		}
		return saveMenuItem;
	}

	/**
	 * Initialize the window: create the keystore handler, load preferences
	 * and start with a new license.
	 */
	void initialize() {
		// This must run before anything calls updateMenu, setDirty, saveLicense or
		// updateSignatureState, because all of them use the handler.
		keystoreHandler = new KeystoreHandler(jFrame);
		// Preferences are loaded after the handler exists, because the handler is given the
		// preference node.
		loadPreferences();
		// Start with an empty license that has no file and no unsaved changes.
		setLicense(new License(), null);
	}

} //  @jve:decl-index=0:visual-constraint="65,7"
