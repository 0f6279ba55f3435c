/*
 * Shows a small dialog with name and URL fields that either adds a new device to the parent panel
 * or edits an existing one. setModelInformation switches it into edit mode by storing a device and
 * filling the fields. On OK the fields are checked for emptiness and for a host:port URL. The
 * dialog then hides, and either updateModel writes the text back into the stored device, or a new
 * device from getModelInformation goes to the parent's addConnectedModel.
 */
package elteto.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

public class DialogConnect extends JDialog {

	private final JPanel contentPanel = new JPanel();
	private JTextField textFieldName;
	private JTextField textFieldUrl;

	/**
	 * Device being edited; null means OK creates a new device instead. It is cleared after a
	 * successful edit, so the next OK adds again.
	 */
	private Device model = null;
	private JLabel lblName;
	private JLabel lblUrl;
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			// A null parent skips both the relative positioning and the add step on OK, so the
			// dialog can be opened on its own.
			DialogConnect dialog = new DialogConnect(null);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 */
	public DialogConnect(final PanelConnectedModels parent) {
		
		setTitle("Add Device");
		
		if(isAlwaysOnTopSupported()) {
			setAlwaysOnTop(true);
		}
		
		// Bounds are set first, and setLocationRelativeTo then moves the window next to the
		// parent, so the 100,100 position holds only without a parent.
		setBounds(100, 100, 450, 148);
		
		if(parent != null) {
			setLocationRelativeTo(parent);
		}
		
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		
		lblName = new JLabel("Name:");
		
		textFieldName = new JTextField();
		textFieldName.setColumns(10);
		
		lblUrl = new JLabel("URL:");
		
		textFieldUrl = new JTextField();
		textFieldUrl.setColumns(10);
		// Labels share one column and text fields another; the URL field prefers 297 pixels and
		// may grow without bound when the dialog widens.
		GroupLayout gl_contentPanel = new GroupLayout(contentPanel);
		gl_contentPanel.setHorizontalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(44)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(lblName)
						.addComponent(lblUrl))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(textFieldName)
						.addComponent(textFieldUrl, GroupLayout.DEFAULT_SIZE, 297, Short.MAX_VALUE))
					.addGap(47))
		);
		gl_contentPanel.setVerticalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(11)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblName)
						.addComponent(textFieldName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblUrl)
						.addComponent(textFieldUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		contentPanel.setLayout(gl_contentPanel);
		
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(textFieldName.getText().isEmpty()) {
					JOptionPane.showMessageDialog(contentPanel, "Please provide a name for the device!",
							"Empty Name", JOptionPane.ERROR_MESSAGE);
				} else if(textFieldUrl.getText().isEmpty()) {
					JOptionPane.showMessageDialog(contentPanel, "Please provide URL for the device!",
							"URL Empty", JOptionPane.ERROR_MESSAGE);
				} else {
					URI url;
					try {
						url = new URI("my://"+textFieldUrl.getText());
						if(url.getHost() == null || url.getPort() == -1) {
							JOptionPane.showMessageDialog(contentPanel, "URL syntax is not correct!",
									"Wrong URL", JOptionPane.ERROR_MESSAGE);
							return;
						}
					} catch (URISyntaxException e1) {
						e1.printStackTrace();
						JOptionPane.showMessageDialog(contentPanel, "URL syntax is not correct!",
								"Wrong URL", JOptionPane.ERROR_MESSAGE);
						return;
					}
					// Hiding rather than disposing keeps the field text, which updateModel and
					// getModelInformation read right after.
					setVisible(false);
					if(model != null) {
						updateModel();
						model = null;
					}else if(parent != null){//Adding a new connected model
						// A dialog without a parent (its own main) has no list to add to.
						parent.addConnectedModel(getModelInformation());
					}
				}
				
			}
		});
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel only hides the dialog; the field text and any stored device are left as
				// they are.
				setVisible(false);
			}
		});
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(cancelButton);
	}
	
	/**
	 * The device must not be null, as its getters are called directly.
	 */
	public void setModelInformation(Device model) {
		this.model = model;
		textFieldName.setText(model.getName());
		textFieldUrl.setText(model.getUrl());
	}
	
	/**
	 * When Device information is updated view setting this Method updates its information.
	 */
	public void updateModel() {
		if(model != null) {
			model.setName(textFieldName.getText());
			model.setUrl(textFieldUrl.getText());
			
			// After the field text is copied into the device, its panel is told to refresh what it
			// shows.
			model.getPanel().updateFields();
		}
	}
	
	public Device getModelInformation() {
		// No check is made here; the OK handler validates the fields before calling this.
		return new Device(textFieldName.getText(), textFieldUrl.getText());
	}

	public Device getModel() {
		return model;
	}

	public void setModel(Device model) {
		// Unlike setModelInformation, this leaves the fields untouched.
		this.model = model;
	}
}
