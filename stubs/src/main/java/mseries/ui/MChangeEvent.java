package mseries.ui;

import java.util.EventObject;

/**
 * Stand-in for the MSeries date chooser: the event sent to an
 * {@link MChangeListener} when the user changes a value.
 */
public class MChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Object value;

	private final int type;

	/**
	 * Create an event.
	 * 
	 * @param source the field
	 * @param value the new value
	 * @param type the type of the event, 0 for a change of the value
	 */
	public MChangeEvent(Object source, Object value, int type) {
		super(source);
		this.value = value;
		this.type = type;
	}

	/**
	 * Get the new value.
	 * 
	 * @return the new value, null when the field was emptied
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Get the type of the event.
	 * 
	 * @return 0 for a change of the value
	 */
	public int getType() {
		return type;
	}
}
