package elteto.gui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * The ElteTo monitor: the list of devices, with the ways to add a device and to open the goal
 * manager and the model updation manager. The goals and the connected devices are shared by all
 * its windows.
 */
public class ElteTo extends JFrame {

	public static GoalData goals = new GoalData();
	private static ConnectedDevices connectedDevices = new ConnectedDevices();

	private PanelConnectedModels panelConnectedModels;
	private DialogConnect dialogConnect;
	private FrameGoals frameGoals;
	private FrameUpdation frameUpdation;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					ElteTo frame = new ElteTo();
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
	public ElteTo() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 700, 400);
		setTitle("ElteTo Monitor");
		JPanel contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		panelConnectedModels = new PanelConnectedModels(this);
		JPanel panelTop = new JPanel(new BorderLayout(0, 0));
		panelTop.add(panelConnectedModels, BorderLayout.NORTH);
		contentPane.add(new JScrollPane(panelTop), BorderLayout.CENTER);

		JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		contentPane.add(panelButtons, BorderLayout.NORTH);

		JButton btnAddDevice = new JButton("Add Device");
		btnAddDevice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// One dialog serves every add; it is only hidden after OK or Cancel.
				if(dialogConnect == null) {
					dialogConnect = new DialogConnect(panelConnectedModels);
				}
				dialogConnect.setVisible(true);
			}
		});
		panelButtons.add(btnAddDevice);

		JButton btnGoals = new JButton("Goal Manager");
		btnGoals.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Built once, since its tables are registered for updates; closing only hides it.
				if(frameGoals == null) {
					frameGoals = new FrameGoals();
				}
				frameGoals.setVisible(true);
			}
		});
		panelButtons.add(btnGoals);

		JButton btnUpdation = new JButton("Model Updation");
		btnUpdation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(frameUpdation == null) {
					frameUpdation = new FrameUpdation();
				}
				frameUpdation.setVisible(true);
			}
		});
		panelButtons.add(btnUpdation);
	}

	public static ConnectedDevices getConnectedDevices() {
		return connectedDevices;
	}
}
