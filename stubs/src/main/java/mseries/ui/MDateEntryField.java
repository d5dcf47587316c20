package mseries.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.swing.JFormattedTextField;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;

import mseries.Calendar.MDefaultPullDownConstraints;

/**
 * Stand-in for the MSeries date chooser: a text field for a date in the
 * default locale's format. A date the user commits (Enter or leaving the
 * field) is sent to the {@link MChangeListener}s; an emptied field commits
 * null, text that is no date is reverted.
 */
public class MDateEntryField extends JFormattedTextField {

	private static final long serialVersionUID = 1L;

	private final List<MChangeListener> listeners = new ArrayList<MChangeListener>();

	/** The settings of the pull-down calendar, which the stand-in does not have. */
	@SuppressWarnings("unused")
	private MDefaultPullDownConstraints constraints;

	/** Whether the pull-down calendar shows a button for today. */
	@SuppressWarnings("unused")
	private boolean showTodayButton;

	/** Whether a change of the value comes from {@link #setValue(Date)}. */
	private boolean settingValue;

	/**
	 * Create an empty date field.
	 */
	public MDateEntryField() {
		super(new DefaultFormatterFactory(new DateFormatter(DateFormat.getDateInstance()) {
			private static final long serialVersionUID = 1L;

			@Override
			public Object stringToValue(String text) throws ParseException {
				return text.trim().length() == 0 ? null : super.stringToValue(text);
			}
		}));
		addPropertyChangeListener("value", new PropertyChangeListener() { //$NON-NLS-1$
			public void propertyChange(PropertyChangeEvent e) {
				if (!settingValue && !Objects.equals(e.getOldValue(), e.getNewValue())) {
					MChangeEvent event = new MChangeEvent(MDateEntryField.this, e.getNewValue(), 0);
					for (MChangeListener listener : listeners)
						listener.valueChanged(event);
				}
			}
		});
	}

	/**
	 * Show a date without notifying the listeners.
	 * 
	 * @param date the date, null for none
	 */
	public void setValue(Date date) {
		settingValue = true;
		try {
			super.setValue(date);
		} finally {
			settingValue = false;
		}
	}

	/**
	 * Add a listener for the dates the user commits.
	 * 
	 * @param listener the listener
	 */
	public void addMChangeListener(MChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Set the settings of the pull-down calendar.
	 * 
	 * @param constraints the settings
	 */
	public void setConstraints(MDefaultPullDownConstraints constraints) {
		this.constraints = constraints;
	}

	/**
	 * Set whether the pull-down calendar shows a button for today.
	 * 
	 * @param showTodayButton whether to show the button
	 */
	public void setShowTodayButton(boolean showTodayButton) {
		this.showTodayButton = showTodayButton;
	}
}
