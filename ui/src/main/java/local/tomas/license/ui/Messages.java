package local.tomas.license.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The user-visible texts of the editor.
 */
public class Messages {

	/**
	 * Missing keys come back as !key!, so a wrong key shows in the interface instead of throwing.
	 */
	private static final String BUNDLE_NAME = "local.tomas.license.ui.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Get a text.
	 * 
	 * @param key the key of the text
	 * @return the text, or the key between exclamation marks if there is none
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// Lookups in this class never throw MissingResourceException.
			return '!' + key + '!';
		}
	}
}
