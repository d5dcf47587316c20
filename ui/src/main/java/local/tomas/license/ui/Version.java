package local.tomas.license.ui;

import java.util.ResourceBundle;

/**
 * The version information of the editor: its name, version, copyright and
 * the address of its documentation.
 */
public class Version {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("local.tomas.license.ui.version"); //$NON-NLS-1$

	private Version() {
	}

	/**
	 * Get an item of the version information.
	 * 
	 * @param key name, version, copyright or help-url
	 * @return the item
	 */
	public static String getString(String key) {
		// A missing key throws MissingResourceException here, unlike Messages.
		return RESOURCE_BUNDLE.getString(key);
	}
}
