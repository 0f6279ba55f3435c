package elteto.gui;

import java.util.LinkedList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over a device list: a check column (column 0) and the device's name. The checks are
 * kept on the devices under the owner's name, so each owner has its own.
 */
public class DevicesTableModel extends AbstractTableModel {
	List<Device> devices;
	String owner;
	String[] columnNames = new String[] { "Select", "Name" };

	public DevicesTableModel(List<Device> devices, String owner) {
		this.devices = devices;
		this.owner = owner;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex == 0;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if(columnIndex == 0)
			return Boolean.class;
		return String.class;
	}

	@Override
	public int getRowCount() {
		return devices.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Device device = devices.get(rowIndex);
		if(columnIndex == 0)
			return device.isChecked(owner);
		return device.getName();
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		devices.get(row).setChecked(owner, (Boolean)value);
	}

	/**
	 * Returns a new list, in list order, of the devices checked by this owner.
	 */
	public List<Device> getCheckedConnectedModels() {
		List<Device> checkedDevices = new LinkedList<Device>();
		for(Device device:devices) {
			if(device.isChecked(owner))
				checkedDevices.add(device);
		}
		return checkedDevices;
	}
}
