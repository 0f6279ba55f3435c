/*
 * Shows connected devices as a vertical stack of PanelDeviceRow panels, one per Device, and keeps
 * the same devices in a list. One edit listener and one delete listener are shared by all rows.
 * Each listener finds its row as the parent of the clicked button, so the buttons must stay direct
 * children of the row. The constructor starts the list with one default device.
 */
package elteto.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class PanelConnectedModels extends JPanel{

	protected List<Device> devices = new LinkedList<Device>();

	/**
	 * Lets the inner listener classes reach this panel, since inside them this refers to the
	 * listener.
	 */
	PanelConnectedModels thisPanel = this;
	private EditActionListener editActionListener = new EditActionListener();
	private DeleteActionListener deleteActionListener = new DeleteActionListener();

	public List<Device> getDevices() {
		return devices;
	}

	private JFrame parent;

	public PanelConnectedModels(JFrame parent) {
		this.parent = parent;
		addConnectedModel(new Device("Robot 1", "localhost:9000"));
	}

	public void addConnectedModel(Device model) {
		devices.add(model);
		
		// The layout is set again on every add.
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		PanelDeviceRow panel = new PanelDeviceRow(thisPanel);
		panel.setModelInformation(model);
		add(panel);
		updateUI();
	}

	

	public class EditActionListener implements ActionListener{
		
		public void actionPerformed(ActionEvent e) {
			DialogConnect connect=new DialogConnect(thisPanel);
			connect.setTitle("Edit Device");
			JButton imageButton = (JButton)e.getSource();

			PanelDeviceRow panel=(PanelDeviceRow) imageButton.getParent();
			
		    connect.setModelInformation(panel.getModel());
		    connect.setVisible(true);
		}	
	}

	public class DeleteActionListener implements ActionListener{
		
		public void actionPerformed(ActionEvent e) {
			JButton imageButton = (JButton)e.getSource();

			PanelDeviceRow panel=(PanelDeviceRow) imageButton.getParent();
			Device model=panel.getModel();
			Object[] options={"OK","CANCEL"};
			int option=JOptionPane.showOptionDialog(parent, "Are you sure you want to delete connection?", "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
			// showOptionDialog returns the index of the chosen option, so OK at index 0 matches
			// YES_OPTION; choosing CANCEL or closing the dialog keeps the device.
			if (option==JOptionPane.YES_OPTION){
				// The row's link and model window are closed and the device leaves the connected
				// devices too.
				model.getPanel().getNode().dispose();
				model.getPanel().connected(false);
				if (model.getPanel().gui != null)
					model.getPanel().gui.dispose();
				// The row is reached through the device's link back to its panel, which
				// setModelInformation set.
				remove(model.getPanel());
				devices.remove(model);
				updateUI();
			}
		}	
	}

	public EditActionListener getEditActionListener() {
		return editActionListener;
	}

	public DeleteActionListener getDeleteActionListener() {
		return deleteActionListener;
	}
}
