package mseries.Calendar;

/**
 * Stand-in for the MSeries date chooser: the settings of the pull-down
 * calendar. The stand-in has no pull-down; it keeps the values only.
 */
public class MDefaultPullDownConstraints {

	/** The first day of the week, as in {@link java.util.Calendar}. */
	public int firstDay;

	/** The style of the month changer. */
	public int changerStyle;

	/** Whether the pull-down has a shadow. */
	public boolean hasShadow;

	/** Whether selecting a day sends events. */
	public boolean selectionEventsEnabled;

	/** The number of clicks that select a day. */
	public int selectionClickCount;
}
