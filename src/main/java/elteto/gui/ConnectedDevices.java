package elteto.gui;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The devices that are connected now, i.e. whose model has arrived. The device tables of the goal
 * and updation managers show this list and are refreshed whenever it changes.
 */
public class ConnectedDevices {

	private CopyOnWriteArrayList<Device> devices = new CopyOnWriteArrayList<Device>();
	private List<JTable> tables = new LinkedList<JTable>();

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Device> getDevices() {
		return devices;
	}

	/**
	 * A device already in the list is not added again.
	 */
	public void addDevice(Device device) {
		if(devices.addIfAbsent(device)) {
			updateTables();
		}
	}

	public void removeDevice(Device device) {
		if(devices.remove(device)) {
			updateTables();
		}
	}

	public void addTableToUpdate(JTable table) {
		tables.add(table);
	}

	private void updateTables() {
		for(JTable table:tables) {
			if(table.getModel() instanceof AbstractTableModel) {
				((AbstractTableModel) table.getModel()).fireTableDataChanged();
			} else {
				table.updateUI();
			}
		}
	}
}
