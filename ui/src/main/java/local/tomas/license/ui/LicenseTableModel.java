package local.tomas.license.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import local.tomas.license.License;

/**
 * The table model for the attributes of a license: a name and a value
 * column, both editable. Edits go to the license at once; a row whose name is
 * still empty is not in the license yet.
 */
public class LicenseTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	/** The license whose attributes are shown. */
	private License license;

	/** The name and value of each row. */
	private final List<String[]> rows = new ArrayList<String[]>();

	/**
	 * Show the attributes of a license.
	 * 
	 * @param license the license
	 */
	public void setLicense(License license) {
		this.license = license;
		rows.clear();
		List<String> names = new ArrayList<String>(license.getAttributeNames());
		// Rows are sorted by name in a copy of the names, so the license's own names stay
		// untouched.
		Collections.sort(names);
		for (String name : names)
			rows.add(new String[] { name, license.getAttribute(name) });
		fireTableDataChanged();
	}

	/**
	 * Append an empty row.
	 */
	public void addRow() {
		rows.add(new String[] { "", "" }); //$NON-NLS-1$ //$NON-NLS-2$
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	/**
	 * Remove a row and its attribute.
	 * 
	 * @param row the row
	 */
	public void deleteRow(int row) {
		String name = rows.remove(row)[0];
		// Only a named row has an attribute in the license to remove.
		if (name.length() > 0)
			license.removeAttribute(name);
		fireTableRowsDeleted(row, row);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRowCount() {
		return rows.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumnCount() {
		return 2;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getColumnName(int column) {
		return Messages.getString(column == 0 ? "LicenseTableModel.column.name" //$NON-NLS-1$
				: "LicenseTableModel.column.value"); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getValueAt(int row, int column) {
		return rows.get(row)[column];
	}

	/**
	 * Set an attribute's name or value. A new name renames the attribute,
	 * keeping its value.
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		String[] attribute = rows.get(row);
		// The old name is removed before the cell changes, so a rename leaves nothing under the
		// old name and the value moves to the new one.
		if (attribute[0].length() > 0)
			license.removeAttribute(attribute[0]);
		attribute[column] = (String) value;
		// A row with an empty name stays out of the license, and clearing a name drops its
		// attribute.
		if (attribute[0].length() > 0)
			license.setAttribute(attribute[0], attribute[1]);
		fireTableCellUpdated(row, column);
	}
}
