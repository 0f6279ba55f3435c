/*
 * Builds the goal manager window: a device table whose checked rows pick targets, a text area for
 * a new goal with Add and Remove buttons, and below them the table of all goals. Add checks the
 * text against every checked device's panel and only then adds it to each of them. Remove takes
 * each checked goal off its device's panel and out of the goal table model. The two tables are
 * static fields, and the device table is registered with the connected-device list for updates.
 */
package elteto.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class FrameGoals extends JFrame{

	private JPanel contentPane;
	/**
	 * Static, so building a second FrameGoals replaces the table that refreshGoals and the
	 * listeners of every instance update.
	 */
	public static JTable tableGoals;
	public static JTable tableDevices;

	/**
	 * Create the frame.
	 */
	public FrameGoals() {
		this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setBounds(100, 100, 700, 550);
		setTitle("Goal Manager");
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));

		JSplitPane splitPaneTop = new JSplitPane();
		splitPaneTop.setOneTouchExpandable(true);
		splitPaneTop.setOrientation(JSplitPane.VERTICAL_SPLIT);
		// The vertical split starts at 400 pixels and gives 60% of any extra height to the upper
		// part.
		splitPaneTop.setDividerLocation(400);
		splitPaneTop.setResizeWeight(0.6);
		contentPane.add(splitPaneTop);

		JSplitPane splitPaneInner = new JSplitPane();
		splitPaneInner.setOneTouchExpandable(true);
		splitPaneInner.setDividerLocation(200);
		splitPaneTop.setLeftComponent(splitPaneInner);

		JPanel panelAddGoals = new JPanel();
		splitPaneInner.setRightComponent(panelAddGoals);
		panelAddGoals.setLayout(new BorderLayout(0, 0));

		JLabel lblEnterNewGoal = new JLabel("    Enter New Goal");
		panelAddGoals.add(lblEnterNewGoal, BorderLayout.NORTH);

		JScrollPane scrollPane_1 = new JScrollPane();
		panelAddGoals.add(scrollPane_1, BorderLayout.CENTER);

		final JTextArea textArea = new JTextArea();
		scrollPane_1.setViewportView(textArea);

		JPanel panelButtons = new JPanel();
		panelAddGoals.add(panelButtons, BorderLayout.SOUTH);

		// Both table models are created before the buttons because the listeners capture them as
		// final locals.
		final GoalTableModel goalModel = new GoalTableModel(ElteTo.goals,true);
		final DevicesTableModel devicesModel = new DevicesTableModel(ElteTo.getConnectedDevices().getDevices(), "FrameGoals");
		JButton btnAdd = new JButton("Add");
		panelButtons.add(btnAdd);
		btnAdd.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent e) {
				String newGoal = textArea.getText();
				if(newGoal.isEmpty()) {
					JOptionPane.showMessageDialog(null,
							"Please write a goal first!","Error reading new goal", JOptionPane.ERROR_MESSAGE);
					return;
				}
				List<Device> checkedDevices = devicesModel.getCheckedConnectedModels();
				if(checkedDevices.size() == 0) {
					JOptionPane.showMessageDialog(null,
							"Please select a device first!","No device selected", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Every checked device checks the goal before any device receives it, so a syntax
				// error on one device leaves all of them unchanged.
				for(Device model:checkedDevices){
					if(!model.getPanel().checkGoal(newGoal)){
						JOptionPane.showMessageDialog(null,
								"Goal syntex is incorrect for: "+model.getName(),"Inncorrect Syntax", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				//Goals are correct.
				for(Device model:checkedDevices){
					model.getPanel().addGoal(newGoal);
				}

				// tableGoals is assigned later in this constructor; this listener only runs on a
				// click, after it is set.
				tableGoals.updateUI();
			}
		});
		JButton btnRemove = new JButton("Remove");
		panelButtons.add(btnRemove);
		btnRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				List<Goal> checkedGoals = goalModel.getCheckedGoals();
				for(Goal goal:checkedGoals){
					// The goal is removed from its own device's panel first, then from the table
					// model; goals that are not checked stay.
					goal.getModel().getPanel().removeGoal(goal.getGoal());
					goalModel.removeGoal(goal);
				}
				tableGoals.updateUI();
			}
		});

		JPanel panelDevices = new JPanel();
		splitPaneInner.setLeftComponent(panelDevices);
		panelDevices.setLayout(new BorderLayout(0, 0));

		JLabel lblSelectDevices = new JLabel("    Select Devices");
		panelDevices.add(lblSelectDevices, BorderLayout.NORTH);

		JScrollPane scrollPane = new JScrollPane();
		panelDevices.add(scrollPane, BorderLayout.CENTER);

		tableDevices = new JTable();
		scrollPane.setViewportView(tableDevices);
		tableDevices.setModel(devicesModel);
		tableDevices.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		tableDevices.getColumnModel().getColumn(0).setMinWidth(58);
		tableDevices.getColumnModel().getColumn(0).setMaxWidth(58);
		tableDevices.setAutoCreateRowSorter(true);

		ElteTo.getConnectedDevices().addTableToUpdate(tableDevices);

		JScrollPane scrollPaneGoals = new JScrollPane();
		splitPaneTop.setRightComponent(scrollPaneGoals);

		tableGoals = new JTable();
		scrollPaneGoals.setViewportView(tableGoals);
		// Cells of type ImageIcon (the goal status) are drawn by CellImageRenderer.
		tableGoals.setDefaultRenderer(ImageIcon.class,new CellImageRenderer());
		tableGoals.setModel(goalModel);
		tableGoals.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		// Columns 0 and 3 are fixed at 60 and 58 pixels, so the goal model needs at least four
		// columns.
		tableGoals.getColumnModel().getColumn(0).setMinWidth(60);
		tableGoals.getColumnModel().getColumn(0).setMaxWidth(60);
		tableGoals.getColumnModel().getColumn(3).setMinWidth(58);
		tableGoals.getColumnModel().getColumn(3).setMaxWidth(58);
		tableGoals.setRowHeight(20);
		tableGoals.setAutoCreateRowSorter(true);

		tableGoals.updateUI();
	}

	/**
	 * Updates Goals table to match Goal Data.
	 */
	public void refreshGoals(){
		tableGoals.updateUI();
	}
}
