package local.tomas.license.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A document listener that handles every kind of change in the same way.
 */
public abstract class AbstractDocumentChangeListener implements DocumentListener {

	/**
	 * Called on every change of the document.
	 */
	protected abstract void documentChanged();

	/**
	 * {@inheritDoc}
	 */
	public void insertUpdate(DocumentEvent e) {
		// Insertions, removals and attribute changes all end here alike; subclasses cannot tell
		// which one happened.
		documentChanged();
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeUpdate(DocumentEvent e) {
		documentChanged();
	}

	/**
	 * {@inheritDoc}
	 */
	public void changedUpdate(DocumentEvent e) {
		documentChanged();
	}
}
