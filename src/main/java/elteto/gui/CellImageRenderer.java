/*
 * Turns a cell value into an icon on the shared renderer label, after the superclass has styled
 * the cell.
 */
package elteto.gui;

import java.awt.Component;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws an image cell (an icon or an image, e.g. a goal's status) centred, without text.
 */
public class CellImageRenderer extends DefaultTableCellRenderer {

	public CellImageRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// Passing null instead of the value leaves the label's text empty while the superclass
		// still applies selection and focus colours.
		super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
		if(value instanceof Icon) {
			setIcon((Icon) value);
		} else if(value instanceof Image) {
			setIcon(new ImageIcon((Image) value));
		} else {
			// One renderer instance draws every cell, so without this a previous cell's icon would
			// remain.
			setIcon(null);
		}
		return this;
	}
}
