/*
 * Drives the editor's window through AssertJ Swing, acting as a user would. Each test starts the
 * application through main and finds its frame by title. It then works through menus, file
 * choosers, option panes, the attribute table and the text fields, found by their shown text or
 * component name. Results are checked in the window and by reading saved files back with Java
 * serialization; one test also runs LicenseViewer on a saved file. A keystore must be opened
 * before signing, and the save items are enabled only for a signed license.
 */
package local.tomas.license.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import local.tomas.license.License;
import local.tomas.license.LicenseViewer;

import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.core.KeyPressInfo;
import org.assertj.swing.core.matcher.JButtonMatcher;
import org.assertj.swing.data.TableCell;
import org.assertj.swing.finder.WindowFinder;
import org.assertj.swing.fixture.DialogFixture;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JButtonFixture;
import org.assertj.swing.fixture.JFileChooserFixture;
import org.assertj.swing.fixture.JMenuItemFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.assertj.swing.fixture.JTableFixture;
import org.assertj.swing.fixture.JTextComponentFixture;
import org.assertj.swing.junit.testcase.AssertJSwingJUnitTestCase;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the license editor through its window, as started by
 * {@link LicenseEditor#main(String[])}. The keystore test.keystore holds the
 * key "vendor" with the password "secret".
 */
public class LicenseEditorTest extends AssertJSwingJUnitTestCase {

	/**
	 * These are indices into the list that field() collects, so they follow the order of the text
	 * fields in the panel.
	 */
	private static final int LICENSEE = 0, SERIAL = 1, VALID_FROM = 2, VALID_UNTIL = 3, SIGNATURE = 4, CERTIFICATE = 5;

	/**
	 * This relative path resolves against the working directory, so the tests must run from the
	 * module's root.
	 */
	private static final File KEYSTORE = new File("src/test/resources/test.keystore");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FrameFixture window;

	@Override
	protected void onSetUp() {
		// main returns without handing back the frame, so the frame is found as a showing frame
		// whose title starts with the application name.
		LicenseEditor.main(new String[0]);
		window = WindowFinder.findFrame(new GenericTypeMatcher<JFrame>(JFrame.class) {
			@Override
			protected boolean isMatching(JFrame frame) {
				return frame.isShowing() && frame.getTitle().startsWith("License Editor ");
			}
		}).using(robot());
	}

	/** The text fields in the order they are shown. */
	private JTextComponentFixture field(int index) {
		List<Component> fields = new ArrayList<Component>();
		// The text fields are the JTextField children of the add-attribute button's grandparent
		// container; other component types are skipped.
		for (Component c : window.button("addAttributeButton").target().getParent().getParent().getComponents())
			if (c instanceof JTextField)
				fields.add(c);
		return new JTextComponentFixture(robot(), (JTextField) fields.get(index));
	}

	private JMenuItemFixture menu(String menuKey, String itemKey) {
		// Menu paths are looked up through Messages, so the tests follow whatever texts the bundle
		// supplies.
		return window.menuItemWithPath(Messages.getString(menuKey), Messages.getString(itemKey));
	}

	private JButtonFixture signButton() {
		return window.button(JButtonMatcher.withText(Messages.getString("LicenseEditor.button.sign")));
	}

	private void openKeystore(String password) {
		menu("LicenseEditor.menu.keystore", "LicenseEditor.menu.open-keystore").click();
		window.fileChooser().selectFile(KEYSTORE.getAbsoluteFile()).approve();
		JOptionPaneFixture pane = window.optionPane();
		// The password dialog holds a single text box, the password field.
		pane.textBox().enterText(password);
		pane.okButton().click();
	}

	private void sign() {
		signButton().click();
		// Waiting for the valid state makes a failed signature surface at the point of signing.
		field(SIGNATURE).requireText(Messages.getString("LicenseEditor.signature-state.valid"));
	}

	/** Click into a field and type a text, committing it with Enter. */
	private void type(int index, String text) {
		// deleteText clears the old content first, and Enter commits the text so that the field
		// sends its value.
		field(index).click().deleteText().enterText(text).pressAndReleaseKeys(KeyEvent.VK_ENTER);
	}

	private File saveAs(String name) {
		menu("LicenseEditor.menu.file", "LicenseEditor.menu.save-as").click();
		JFileChooserFixture chooser = window.fileChooser().setCurrentDirectory(folder.getRoot());
		chooser.fileNameTextBox().setText(name);
		chooser.approve();
		// Mirrors the editor's extension rule: "acme" becomes "acme.lic", while "attributes.lic"
		// already has a dot and stays as it is.
		return new File(folder.getRoot(), name.indexOf('.') < 0 ? name + ".lic" : name);
	}

	private static License read(File file) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return (License) in.readObject();
		} finally {
			// The stream is closed even when reading or the cast fails.
			in.close();
		}
	}

	private void requireSaveQuery() {
		window.optionPane().requireMessage(Messages.getString("LicenseEditor.message.save-query"));
	}

	@Test
	public void startsWithEmptyLicense() {
		// The title must show the name followed by a version such as 1.2.
		assertTrue(window.target().getTitle().matches("License Editor \\d+\\.\\d+.*"));
		assertNotNull(window.target().getIconImage());
		// With no license signed yet, both save items start disabled.
		menu("LicenseEditor.menu.file", "LicenseEditor.menu.save").requireDisabled();
		menu("LicenseEditor.menu.file", "LicenseEditor.menu.save-as").requireDisabled();
		menu("LicenseEditor.menu.keystore", "LicenseEditor.menu.open-keystore").requireEnabled();
		menu("LicenseEditor.menu.help", "LicenseEditor.menu.about").requireEnabled();
		field(LICENSEE).requireEmpty();
		field(VALID_FROM).requireEmpty();
		field(SIGNATURE).requireText(Messages.getString("KeystoreHandler.state.no-keystore"));
		signButton().requireDisabled();
		window.button("deleteAttributeButton").requireDisabled();
	}

	@Test
	public void editsDropSignature() throws Exception {
		openKeystore("secret");
		DateFormat format = DateFormat.getDateInstance();
		// Formatting and parsing again drops the time of day, so the expected dates equal what the
		// date fields can show and commit.
		Date from = format.parse(format.format(new Date(1000000000000L)));
		Date until = format.parse(format.format(new Date(4000000000000L)));
		String[] texts = { "ACME", "0001", format.format(from), format.format(until) };
		// Each pass signs, edits one field and checks that the state turned unsigned, covering the
		// licensee, the serial and both dates in turn.
		for (int i = LICENSEE; i <= VALID_UNTIL; i++) {
			sign();
			type(i, texts[i]);
			field(SIGNATURE).requireText(Messages.getString("KeystoreHandler.state.unsigned"));
		}
		sign();
		File file = saveAs("acme");
		License license = read(file);
		assertEquals("ACME", license.getLicensee());
		assertEquals("0001", license.getSerial());
		assertEquals(from, license.getValidFrom());
		assertEquals(until, license.getValidUntil());

		// An emptied date field commits null, which removes the end date.
		type(VALID_UNTIL, "");
		field(SIGNATURE).requireText(Messages.getString("KeystoreHandler.state.unsigned"));
		sign();
		// Ctrl+S saves to the file chosen by the earlier save-as. The reread file must lack the
		// end date and keep the start date.
		field(VALID_UNTIL).pressAndReleaseKey(KeyPressInfo.keyCode(KeyEvent.VK_S).modifiers(KeyEvent.CTRL_MASK));
		assertNull(read(file).getValidUntil());
		assertEquals(from, read(file).getValidFrom());
	}

	@Test
	public void editsAttributes() throws Exception {
		openKeystore("secret");
		JTableFixture table = window.table();
		JButtonFixture add = window.button("addAttributeButton");
		add.click();
		// Adding a row starts editing its name cell at once, so the typed name and newline go into
		// row 0.
		assertEquals(0, table.target().getEditingRow());
		robot().enterText("seats\n");
		table.enterValue(TableCell.row(0).column(1), "10");
		add.click();
		robot().enterText("edition\n");
		table.enterValue(TableCell.row(1).column(1), "pro");
		// Renaming row 0 from seats to users must keep its value of 10.
		table.enterValue(TableCell.row(0).column(0), "users");
		table.selectRows(1);
		window.button("deleteAttributeButton").click();
		table.requireRowCount(1);
		// A row whose name is cancelled with Escape stays empty and never enters the license, so
		// the saved file has only users=10.
		add.click();
		table.pressAndReleaseKeys(KeyEvent.VK_ESCAPE);
		sign();
		License license = read(saveAs("attributes.lic"));
		assertEquals(1, license.getAttributeCount());
		assertEquals("10", license.getAttribute("users"));

		// Row 1 is that empty row. Deleting both rows leaves nothing selected, so the delete
		// button is disabled again.
		table.selectRows(1);
		window.button("deleteAttributeButton").click();
		table.selectRows(0);
		window.button("deleteAttributeButton").click();
		table.requireRowCount(0);
		window.button("deleteAttributeButton").requireDisabled();
	}

	@Test
	public void opensKeystoreAndSigns() {
		// A wrong password shows an error and opens no keystore, so signing stays disabled.
		openKeystore("wrong");
		window.optionPane().requireErrorMessage().okButton().click();
		signButton().requireDisabled();
		field(SIGNATURE).requireText(Messages.getString("KeystoreHandler.state.no-keystore"));

		openKeystore("secret");
		signButton().requireEnabled();
		field(SIGNATURE).requireText(Messages.getString("KeystoreHandler.state.unsigned"));
		sign();
	}

	@Test
	public void savesOnlySignedLicenses() throws Exception {
		openKeystore("secret");
		type(LICENSEE, "ACME");
		// The edit left the license unsigned, so save-as is disabled.
		menu("LicenseEditor.menu.file", "LicenseEditor.menu.save-as").requireDisabled();
		menu("LicenseEditor.menu.file", "LicenseEditor.menu.new").click();
		// Answering Yes to the save query for an unsigned license shows the unsigned state as an
		// error and keeps the license in the editor.
		window.optionPane().yesButton().click();
		window.optionPane().requireErrorMessage().requireMessage(Messages.getString("KeystoreHandler.state.unsigned")).okButton().click();
		field(LICENSEE).requireText("ACME");

		sign();
		File file = saveAs("acme");
		assertTrue(file.getName().equals("acme.lic") && file.exists());
		File cert = folder.newFile("vendor.cer");
		FileOutputStream out = new FileOutputStream(cert);
		// The vendor certificate is written in its encoded form so that LicenseViewer can check
		// the saved file apart from the editor.
		out.write(KeyStore.getInstance(KEYSTORE, "secret".toCharArray()).getCertificate("vendor").getEncoded());
		out.close();
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(bytes, true));
			LicenseViewer.main(new String[] { "-cert", cert.getPath(), file.getPath() });
		} finally {
			System.setOut(stdout);
		}
		assertTrue(bytes.toString(), bytes.toString().endsWith("license is valid\n"));

		type(SERIAL, "0002");
		// Save is disabled while the license is unsigned, enabled once it is signed, and disabled
		// again after saving.
		menu("LicenseEditor.menu.file", "LicenseEditor.menu.save").requireDisabled();
		sign();
		menu("LicenseEditor.menu.file", "LicenseEditor.menu.save").requireEnabled();
		field(SERIAL).pressAndReleaseKey(KeyPressInfo.keyCode(KeyEvent.VK_S).modifiers(KeyEvent.CTRL_MASK));
		assertEquals("0002", read(file).getSerial());
		menu("LicenseEditor.menu.file", "LicenseEditor.menu.save").requireDisabled();
	}

	@Test
	public void opensLicense() throws Exception {
		openKeystore("secret");
		type(LICENSEE, "ACME");
		window.button("addAttributeButton").click();
		// The attribute gets a name only, so after reopening its value shows as an empty string.
		robot().enterText("seats\n");
		sign();
		File file = saveAs("acme");
		// No query is answered here, since the license was saved just before.
		menu("LicenseEditor.menu.file", "LicenseEditor.menu.new").click();
		field(LICENSEE).requireEmpty();
		window.table().requireRowCount(0);

		menu("LicenseEditor.menu.file", "LicenseEditor.menu.open").click();
		window.fileChooser().selectFile(file).approve();
		field(LICENSEE).requireText("ACME");
		field(CERTIFICATE).requireText("CN=Editor Test");
		field(SIGNATURE).requireText(Messages.getString("LicenseEditor.signature-state.valid"));
		window.table().requireContents(new String[][] { { "seats", "" } });
		// After opening, the title ends with the opened file's name.
		assertTrue(window.target().getTitle().endsWith(" - acme.lic"));

		menu("LicenseEditor.menu.file", "LicenseEditor.menu.open").click();
		// A keystore file is no license, so opening it must fail. Only the message text before the
		// first placeholder is compared, because the rest depends on the file and the exception.
		window.fileChooser().selectFile(KEYSTORE.getAbsoluteFile()).approve();
		String message = (String) window.optionPane().target().getMessage();
		String pattern = Messages.getString("LicenseEditor.error.open-failed");
		assertTrue(message, message.startsWith(pattern.substring(0, pattern.indexOf("{0}"))));
	}

	@Test
	public void newAsksToSaveChanges() {
		// No keystore is opened here; typing alone makes the license unsaved, which triggers the
		// query.
		type(LICENSEE, "ACME");
		menu("LicenseEditor.menu.file", "LicenseEditor.menu.new").click();
		requireSaveQuery();
		// Cancel keeps the edited license; No, below, discards it.
		window.optionPane().cancelButton().click();
		field(LICENSEE).requireText("ACME");
		menu("LicenseEditor.menu.file", "LicenseEditor.menu.new").click();
		window.optionPane().noButton().click();
		field(LICENSEE).requireEmpty();
	}

	@Test
	public void exitAsksToSaveChanges() {
		type(SERIAL, "0001");
		menu("LicenseEditor.menu.file", "LicenseEditor.menu.exit").click();
		requireSaveQuery();
		window.optionPane().cancelButton().click();
		// Closing the window asks the same question, and Cancel keeps the window open.
		window.close();
		requireSaveQuery();
		window.optionPane().cancelButton().click();
		window.requireVisible();
	}

	@Test
	public void showsAboutAndDocumentation() {
		menu("LicenseEditor.menu.help", "LicenseEditor.menu.about").click();
		DialogFixture about = window.dialog();
		List<String> texts = new ArrayList<String>();
		for (Component c : ((JDialog) about.target()).getContentPane().getComponents())
			texts.add(((JLabel) c).getText());
		String url = Version.getString("help-url");
		assertEquals("[" + window.target().getTitle() + ", " + Version.getString("copyright")
				+ ", <html><a href='" + url + "'>" + url + "</a></html>]", texts.toString());
		about.close();

		// Collects the records logged by the editor's java.util.logging logger. The test expects
		// opening the documentation to log exactly one message, a failure naming the address.
		final List<String> logged = new ArrayList<String>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}
			@Override
			public void flush() { }
			@Override
			public void close() { }
		};
		Logger logger = Logger.getLogger(LicenseEditor.class.getName());
		logger.addHandler(handler);
		try {
			menu("LicenseEditor.menu.help", "LicenseEditor.menu.documentation").click();
			// The wait lets the menu action finish before the handler is removed in the finally
			// block.
			robot().waitForIdle();
		} finally {
			logger.removeHandler(handler);
		}
		assertEquals("[Failed to browse to " + url + "]", logged.toString());
	}
}
