/*
 * Lets the user pick an XML model file, shows that model's templates through a GUI instance, and
 * hands the model text to every checked device's node when Update is pressed. The file text is
 * kept in the model field between the two buttons, so Update sends whatever Select Model last read
 * successfully. The device table is built over the connected-device list and registered for its
 * updates, as in the goal window.
 */
package elteto.gui;

import elteto.utility.Utility;

import gui.GUI;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Frame that loads an Talvitec XML model, previews its templates, and sends the model text to the
 * checked devices.
 */
public class FrameUpdation extends JFrame {

	private JPanel contentPane;
	/**
	 * Absolute path of the last chosen file. JFileChooser opens in that file's parent directory
	 * next time, and in the user's default directory while this is null.
	 */
	private String startingDir;
	private JTable tableDevices;
	/**
	 * Text of the selected model file; null until a file is read, and null again after a failed
	 * read.
	 */
	private String model;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					FrameUpdation frame = new FrameUpdation();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public FrameUpdation() {
		this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setBounds(100, 100, 750, 550);
		setTitle("Model Updation Manager");
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		final DevicesTableModel devicesModel = new DevicesTableModel(ElteTo.getConnectedDevices().getDevices(), "FrameUpdation");

		JSplitPane splitPane = new JSplitPane();
		contentPane.add(splitPane, BorderLayout.CENTER);
		splitPane.setDividerLocation(200);
		// The split starts 200 pixels from the left and gives 20% of extra width to the device
		// list.
		splitPane.setResizeWeight(0.2);

		JPanel panelRightSide = new JPanel();
		splitPane.setRightComponent(panelRightSide);
		panelRightSide.setLayout(new BorderLayout(0, 0));

		JPanel panel = new JPanel();
		panelRightSide.add(panel, BorderLayout.SOUTH);

		final JButton btnSelectAnotherModel = new JButton("Select Model");

		final JScrollPane scrollPaneNewModel = new JScrollPane();
		btnSelectAnotherModel.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				File file = chooseXMLFile();
				// A cancelled chooser gives null, which leaves the current model and preview
				// untouched.
				if(file != null){
					try {
						// If the file cannot be read or holds no model, the user is told, and the
						// previous model and its preview are dropped, so Update asks for a model.
						model = Utility.readFile(file.getAbsolutePath());
						// A RuntimeException while building the preview is handled like a read
						// error, so text that the GUI cannot load is never kept as the model.
						GUI gui = new GUI();
						gui.setTalvitecModel(model);
						JPanel templatesPanel = gui.getTamplatesPanel();
						scrollPaneNewModel.setViewportView(templatesPanel);
					} catch (IOException | RuntimeException e1) {
						e1.printStackTrace();
						model = null;
						scrollPaneNewModel.setViewportView(null);
						JOptionPane.showMessageDialog(null, "Cannot read a model from " + file.getName() + "!",
								"Model not read", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		btnSelectAnotherModel.setToolTipText("Choose a model first");

		panel.add(btnSelectAnotherModel);

		JButton btnUpdate = new JButton("Update");
		btnUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An empty file counts as no model, so nothing is sent.
				if(model == null || model.isEmpty()) {
					JOptionPane.showMessageDialog(null, "Please select a model first!", 
							"No model selected", JOptionPane.ERROR_MESSAGE);
					return;
				}
				List<Device> checkedDevices = devicesModel.getCheckedConnectedModels();
				if(checkedDevices.size() == 0) {
					JOptionPane.showMessageDialog(null, "Please select a device first!", 
							"No device selected", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Each checked device's node gets the same text. The message after the loop
				// reports that sending began, not whether any device took the update.
				for(Device device:checkedDevices){
					device.getPanel().getNode().updateModel(model);
				}
				JOptionPane.showMessageDialog(null, "Model updation started!", 
						"Model update", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		btnUpdate.setToolTipText("Update model on all selected devices");
		panel.add(btnUpdate);

		JLabel lblNewModel = new JLabel("    New Model");
		panelRightSide.add(lblNewModel, BorderLayout.NORTH);

		panelRightSide.add(scrollPaneNewModel, BorderLayout.CENTER);

		JPanel panelLeftSide = new JPanel();
		splitPane.setLeftComponent(panelLeftSide);
		panelLeftSide.setLayout(new BorderLayout(0, 0));

		JLabel lblSelectDevices = new JLabel("    Select Devices");
		panelLeftSide.add(lblSelectDevices, BorderLayout.NORTH);

		JScrollPane scrollPane = new JScrollPane();
		panelLeftSide.add(scrollPane, BorderLayout.CENTER);

		tableDevices = new JTable();
		scrollPane.setViewportView(tableDevices);
		tableDevices.setModel(devicesModel);
		tableDevices.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		tableDevices.getColumnModel().getColumn(0).setMinWidth(58);
		tableDevices.getColumnModel().getColumn(0).setMaxWidth(58);
		tableDevices.setAutoCreateRowSorter(true);

		ElteTo.getConnectedDevices().addTableToUpdate(tableDevices);
	}


	public File chooseXMLFile(){
		JFileChooser dialog = new JFileChooser(startingDir);

		dialog.setFileFilter(new FileNameExtensionFilter("Talvitec XML file", "xml"));
		// Only .xml files are listed, since the All Files choice is removed.
		dialog.setAcceptAllFileFilterUsed(false);

		// The dialog is modal over this frame and blocks until the user approves or cancels.
		int ret = dialog.showOpenDialog(this);

		if(ret == JFileChooser.APPROVE_OPTION){
			startingDir = dialog.getSelectedFile().getAbsolutePath();
			return dialog.getSelectedFile();
		}else {
			return null;
		}
	}
}
