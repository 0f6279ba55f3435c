/*
 * Draws one device row, with a status icon, name, address, edit, delete, and a view or refresh
 * button, and ties that device to a ConnectionNode and to a GUIWindow. setModelInformation must
 * run first: it links the device back to this row, fills the labels and starts a fresh node
 * connection. Model text passed to setTalvitecModel builds the window on the Swing event thread
 * and marks the row connected. Later transition and data updates reach that window only if it
 * exists. connected(boolean) keeps the icon, the visible button and the shared connected-devices
 * registry in step.
 */
package elteto.gui;

import gui.GUIWindow;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class PanelDeviceRow extends JPanel {

	JLabel lblImage;
	JLabel lblName;
	JLabel lblUrl;
	JButton btnEdit;
	JButton btnDelete;
	JButton btnView;
	JButton btnRefresh;

	private Device model;
	ConnectionNode node;
	GUIWindow gui;

	/**
	 * The flag is atomic, so isConnected sees the latest value from any thread.
	 */
	AtomicBoolean connected=new AtomicBoolean(false);

	public void setModelInformation(Device model) {
		this.model = model;
		model.setPanel(this);
		updateFields();
	}

	/**
	 * The parent supplies the shared edit and delete listeners.
	 */
	public PanelDeviceRow(PanelConnectedModels parent) {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 75, 75, 75, 75, 75, 75, 0 };
		gridBagLayout.rowHeights = new int[] { 54, 0 };
		// Only the name and address columns, with weight 1.0, take extra width when the row is
		// resized.
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 1.0, 0.0,
				0.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);

		lblImage = new JLabel("");
		lblImage.setEnabled(false);
		lblImage.setIcon(new ImageIcon(getClass().getResource("/synchronize_32.png")));
		lblImage.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblImage = new GridBagConstraints();
		gbc_lblImage.fill = GridBagConstraints.VERTICAL;
		gbc_lblImage.insets = new Insets(0, 0, 0, 5);
		gbc_lblImage.gridx = 0;
		gbc_lblImage.gridy = 0;
		add(lblImage, gbc_lblImage);

		lblName = new JLabel("name");
		lblName.setFont(new Font("Lucida Grande", Font.PLAIN, 14));
		GridBagConstraints gbc_lblName = new GridBagConstraints();
		gbc_lblName.fill = GridBagConstraints.BOTH;
		gbc_lblName.insets = new Insets(0, 0, 0, 5);
		gbc_lblName.gridx = 1;
		gbc_lblName.gridy = 0;
		add(lblName, gbc_lblName);

		lblUrl = new JLabel("url");
		lblUrl.setFont(new Font("Lucida Grande", Font.PLAIN, 14));
		GridBagConstraints gbc_lblUrl = new GridBagConstraints();
		gbc_lblUrl.fill = GridBagConstraints.BOTH;
		gbc_lblUrl.insets = new Insets(0, 0, 0, 5);
		gbc_lblUrl.gridx = 2;
		gbc_lblUrl.gridy = 0;
		add(lblUrl, gbc_lblUrl);

		btnEdit = new JButton();
		btnEdit.setToolTipText("Edit");
		btnEdit.setIcon(new ImageIcon(getClass().getResource("/Edit.png")));
		GridBagConstraints gbc_btnEdit = new GridBagConstraints();
		gbc_btnEdit.fill = GridBagConstraints.BOTH;
		gbc_btnEdit.insets = new Insets(0, 0, 0, 5);
		gbc_btnEdit.gridx = 3;
		gbc_btnEdit.gridy = 0;
		add(btnEdit, gbc_btnEdit);
		btnEdit.setBorder(BorderFactory.createEmptyBorder());
		btnEdit.setContentAreaFilled(false);
		
		btnEdit.addActionListener(parent.getEditActionListener());

		
		btnDelete = new JButton();
		btnDelete.setToolTipText("Delete");
		btnDelete.setIcon(new ImageIcon(getClass().getResource("/Delete.png")));
		GridBagConstraints gbc_btnDelete = new GridBagConstraints();
		gbc_btnDelete.fill = GridBagConstraints.VERTICAL;
		gbc_btnDelete.insets = new Insets(0, 0, 0, 5);
		gbc_btnDelete.gridx = 4;
		gbc_btnDelete.gridy = 0;
		add(btnDelete, gbc_btnDelete);
		btnDelete.setBorder(BorderFactory.createEmptyBorder());
		btnDelete.setContentAreaFilled(false);
		btnDelete.addActionListener(parent.getDeleteActionListener());
		
		btnView = new JButton();
		// Before any window exists, viewing starts a connection instead of showing a window.
		btnView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(gui==null){
					node.connect();
				}
				else{
					gui.setVisible(true);
				}
			}
		});
		btnView.setToolTipText("View");
		btnView.setIcon(new ImageIcon(getClass().getResource("/View.png")));
		GridBagConstraints gbc_btnView = new GridBagConstraints();
		gbc_btnView.fill = GridBagConstraints.BOTH;
		gbc_btnView.gridx = 5;
		gbc_btnView.gridy = 0;
		add(btnView, gbc_btnView);
		btnView.setBorder(BorderFactory.createEmptyBorder());
		btnView.setContentAreaFilled(false);
		
		btnRefresh = new JButton();
		btnRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				node.connect();
			}
		});
		btnRefresh.setToolTipText("Refresh");
		btnRefresh.setIcon(new ImageIcon(getClass().getResource("/refresh_red32.png")));
		GridBagConstraints gbc_btnRefresh = new GridBagConstraints();
		gbc_btnRefresh.fill = GridBagConstraints.BOTH;
		// View and refresh share column 5, and connected() shows exactly one of them, so they
		// never overlap on screen.
		gbc_btnRefresh.gridx = 5;
		gbc_btnRefresh.gridy = 0;
		add(btnRefresh, gbc_btnRefresh);
		btnRefresh.setBorder(BorderFactory.createEmptyBorder());
		btnRefresh.setContentAreaFilled(false);
		
		btnView.setVisible(false);
	}


	public Device getModel() {
		return model;
	}

	public void updateFields() {
		lblName.setText(model.getName());
		lblUrl.setText(model.getUrl());
		updateUI();

		// Connection state is cleared before the old node is replaced. The row shows refresh, and
		// the device leaves the registry until connected(true) runs again, as setTalvitecModel
		// does.
		connected(false);

		if (node == null) {
			node = new ConnectionNode(model);
		} else {
			// The old node is disposed before a new one is built for the device, whose name or
			// address may have changed.
			node.dispose();
			node = new ConnectionNode(model);
		}
		node.connect();
	}

	public synchronized void setTalvitecModel(final String talvitecModel) {
		// Swing components are created and swapped on the event thread; the synchronized method
		// only schedules this work.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				GUIWindow newGui=new GUIWindow();
				newGui.setTitle(model.getName());
				newGui.setTalvitecModel(talvitecModel);
				connected(true);
				// A replacement window takes the old one's bounds and visibility, so a reload does
				// not move the window or make it pop up.
				if (gui != null) {
					newGui.setBounds(gui.getBounds());
					newGui.setVisible(gui.isVisible());
					gui.dispose();
				}
				gui=newGui;
			}
		});
	}

	public void setTransition(int templateId, String locationId){
		if(gui!=null){
			gui.getGui().updateCurrentLocation(templateId, locationId);
		}
	}

	public void updateData(long templateId, HashMap<String, Object> data) {
		if(gui!=null){
			// The window's update method takes an int template id, so the long is narrowed.
			gui.getGui().updateVariableTable((int)templateId, data);
		}
	}

	public void connected(boolean value) {
		lblImage.setEnabled(value);
		btnView.setVisible(value);		
		btnRefresh.setVisible(!value);
		connected.set(value);
		
		
		if(value){
			ElteTo.getConnectedDevices().addDevice(model);
		}
		else{
			ElteTo.getConnectedDevices().removeDevice(model);
		}

	}

	public void removeGoal(String goal) {
		node.removeGoal(goal);
	}

	public boolean checkGoal(String newGoal) {
		// Requires an existing window, because gui is dereferenced without a null check.
		return gui.getGui().checkGoal(newGoal);
	}

	public void addGoal(String newGoal) {
		node.addGoal(newGoal);
	}


	public boolean isConnected() {
		return connected.get();
	}


	public ConnectionNode getNode() {
		return node;
	}
}
