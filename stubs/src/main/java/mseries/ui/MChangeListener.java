package mseries.ui;

import java.util.EventListener;

/**
 * Stand-in for the MSeries date chooser: a listener for the value changes
 * of an {@link MDateEntryField}.
 */
public interface MChangeListener extends EventListener {

	/**
	 * Called when the user has changed the value.
	 * 
	 * @param e the event
	 */
	void valueChanged(MChangeEvent e);
}
