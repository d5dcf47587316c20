package local.tomas.license.ui;

import java.awt.Component;
import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import local.tomas.license.License;
import local.tomas.license.LicenseException;
import local.tomas.license.LicenseValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens a keystore, keeps its signing key, and signs and validates licenses
 * with that key.
 */
public class KeystoreHandler {

	/** The log. */
	private static final Log log = LogFactory.getLog(KeystoreHandler.class);

	/** The parent of the dialogs. */
	private final Component parent;

	/** The opened keystore, null before one is opened. */
	private KeyStore keystore;

	/** The alias of the signing key, or the one remembered in the preferences. */
	private String alias;

	/** The signing key. */
	private PrivateKey privateKey;

	/** The certificate of the signing key. */
	private X509Certificate certificate;

	/**
	 * Create a keystore handler.
	 * 
	 * @param parent the parent of the dialogs
	 */
	public KeystoreHandler(Component parent) {
		this.parent = parent;
	}

	/**
	 * Open a keystore: ask for its password, let the user choose the signing
	 * key if there are several and recover it with the same password. On
	 * failure show an error and keep the keystore opened before.
	 * 
	 * @param file the keystore file
	 */
	public void openKeystore(File file) {
		try {
			char[] password = askPassword(file);
			// The keystore type is detected from the file; a wrong password fails here.
			KeyStore ks = KeyStore.getInstance(file, password);
			String keyAlias = chooseAlias(ks);
			// The key is recovered with the keystore password, so a key entry with a password of
			// its own fails here and is reported below.
			privateKey = (PrivateKey) ks.getKey(keyAlias, password);
			certificate = (X509Certificate) ks.getCertificate(keyAlias);
			// alias and keystore are assigned only after key and certificate were read.
			alias = keyAlias;
			keystore = ks;
		} catch (Exception ex) {
			// Cancelling, a wrong password or an unreadable file all end here in one dialog naming
			// the file.
			log.error(ex.getMessage(), ex);
			showError(MessageFormat.format(Messages.getString("KeystoreHandler.error.open-failed"), //$NON-NLS-1$
					file.getName(), ex.getLocalizedMessage()));
		}
	}

	/**
	 * Ask the user for the password of a keystore.
	 * 
	 * @param file the keystore file
	 * @return the password
	 * @throws KeyStoreException if the user cancelled
	 */
	private char[] askPassword(File file) throws KeyStoreException {
		JPasswordField field = new JPasswordField(20);
		int rc = JOptionPane.showConfirmDialog(parent,
				new Object[] { MessageFormat.format(Messages.getString("KeystoreHandler.dialog.password"), file.getName()), field }, //$NON-NLS-1$
				Messages.getString("KeystoreHandler.dialog.password.title"), //$NON-NLS-1$
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Closing the dialog counts as cancelling too; the exception makes openKeystore stop.
		if (rc != JOptionPane.OK_OPTION)
			throw new KeyStoreException(Messages.getString("KeystoreHandler.error.cancelled")); //$NON-NLS-1$
		return field.getPassword();
	}

	/**
	 * Choose the private key entry of a keystore. If there are several, the
	 * user chooses one; the alias remembered comes first.
	 * 
	 * @param ks the keystore
	 * @return the alias of the entry
	 * @throws KeyStoreException if there is no private key or the user cancelled
	 */
	private String chooseAlias(KeyStore ks) throws KeyStoreException {
		List<String> aliases = new ArrayList<String>();
		// Only private key entries can sign. The remembered alias goes to index 0 so the dialog
		// preselects it; the others keep keystore order, e.g. a, b (remembered), c gives b, a, c.
		for (String a : Collections.list(ks.aliases()))
			if (ks.entryInstanceOf(a, KeyStore.PrivateKeyEntry.class))
				aliases.add(a.equals(alias) ? 0 : aliases.size(), a);
		if (aliases.isEmpty())
			throw new KeyStoreException(Messages.getString("KeystoreHandler.error.no-key")); //$NON-NLS-1$
		// With a single key the user is not asked.
		if (aliases.size() == 1)
			return aliases.get(0);
		Object chosen = JOptionPane.showInputDialog(parent,
				Messages.getString("KeystoreHandler.dialog.alias"), //$NON-NLS-1$
				Messages.getString("KeystoreHandler.dialog.alias.title"), //$NON-NLS-1$
				JOptionPane.QUESTION_MESSAGE, null, aliases.toArray(), aliases.get(0));
		// null when the user cancels or closes the dialog.
		if (chosen == null)
			throw new KeyStoreException(Messages.getString("KeystoreHandler.error.cancelled")); //$NON-NLS-1$
		return (String) chosen;
	}

	/**
	 * Get the opened keystore.
	 * 
	 * @return the keystore, null before one is opened
	 */
	public KeyStore getKeystore() {
		return keystore;
	}

	/**
	 * Sign a license with the signing key. The license gets the key's
	 * certificate first, as setting it drops the signature.
	 * 
	 * @param license the license
	 */
	public void signLicense(License license) {
		try {
			license.setCertificate(certificate);
			// Before a keystore is opened, certificate is null; the exception this raises is
			// caught below and shown as a signing error.
			Signature signature = Signature.getInstance(certificate.getSigAlgName());
			signature.initSign(privateKey);
			signature.update(license.getSignable());
			license.setSignature(signature.sign());
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			showError(MessageFormat.format(Messages.getString("KeystoreHandler.error.sign-failed"), //$NON-NLS-1$
					ex.getLocalizedMessage()));
		}
	}

	/**
	 * Check whether a license is validly signed with the signing key.
	 * 
	 * @param license the license
	 * @return null if the license is valid, else why it is not
	 */
	public String validateLicense(License license) {
		// The checks run in this order and only the first reason is returned, e.g. an unsigned
		// license with no keystore reports the missing keystore.
		if (license == null)
			return Messages.getString("KeystoreHandler.state.no-license"); //$NON-NLS-1$
		if (keystore == null)
			return Messages.getString("KeystoreHandler.state.no-keystore"); //$NON-NLS-1$
		if (!license.isSigned())
			return Messages.getString("KeystoreHandler.state.unsigned"); //$NON-NLS-1$
		try {
			// Checked against the opened key's certificate, so a license signed with any other key
			// is refused.
			new LicenseValidator(certificate).validate(license);
			return null;
		} catch (LicenseException ex) {
			return ex.getMessage();
		}
	}

	/**
	 * Load the alias of the signing key.
	 * 
	 * @param prefs the preferences
	 */
	public void loadPreferences(Preferences prefs) {
		// null when nothing was saved; then chooseAlias keeps keystore order.
		alias = prefs.get("alias", null); //$NON-NLS-1$
	}

	/**
	 * Save the alias of the signing key.
	 * 
	 * @param prefs the preferences
	 */
	public void savePreferences(Preferences prefs) {
		// A null alias leaves the stored one as it is.
		if (alias != null)
			prefs.put("alias", alias); //$NON-NLS-1$
	}

	/**
	 * Show an error message.
	 * 
	 * @param message the message
	 */
	private void showError(String message) {
		JOptionPane.showMessageDialog(parent, message,
				Messages.getString("LicenseEditor.message.error.title"), //$NON-NLS-1$
				JOptionPane.ERROR_MESSAGE);
	}
}
