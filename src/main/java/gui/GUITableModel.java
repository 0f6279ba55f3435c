package gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

/**
 * Table of one heap section: one row per variable, its name and its value (shown by the value's
 * toString), rows in name order.
 */
public class GUITableModel extends AbstractTableModel {
	private final String[] columnNames = new String[] { "Name", "Value" };

	private HashMap<String, Object> data;
	/**
	 * Names of the rows, taken from data when the table is told the data changed, so the row
	 * count stays the one the table was last told even while setData runs on another thread.
	 */
	private ArrayList<String> names;

	public GUITableModel(HashMap<String, Object> data) {
		this.data = data;
		this.names = new ArrayList<String>();
		readNames();
	}

	/**
	 * Replaces the shown map; the rows follow once fireTableDataChanged is called.
	 */
	public void setData(HashMap<String, Object> data) {
		this.data = data;
	}

	private void readNames() {
		ArrayList<String> newNames = new ArrayList<String>(data.keySet());
		Collections.sort(newNames);
		names = newNames;
	}

	@Override
	public void fireTableDataChanged() {
		readNames();
		super.fireTableDataChanged();
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public int getRowCount() {
		return names.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		String name = names.get(rowIndex);
		if (columnIndex == 0)
			return name;
		return data.get(name);
	}
}
