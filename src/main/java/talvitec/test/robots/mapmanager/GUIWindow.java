package talvitec.test.robots.mapmanager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.Timer;

public class GUIWindow extends JFrame {
	
	public static final String WINDOW_TITLE = "MapManager";
	
	private JMenuItem menuExit;
	
	private JLabel statusBar;
	
    private JPanel graphPanel;


	public GUIWindow() {
		setupMenu();
		setupPanes();
		setTitle(WINDOW_TITLE);
		setSize(650, 650);
		setLocationRelativeTo(null);
		// Closing the window ends the JVM, including any running map manager threads.
		setDefaultCloseOperation(EXIT_ON_CLOSE);	
	}
	
	/**
	 * Creates the menu
	 */
	private void setupMenu() {
		JMenuBar menuBar = new JMenuBar();		
		JMenu menuFile = new JMenu("File");
		menuExit = new JMenuItem("Exit");
		menuFile.add(menuExit);
		menuBar.add(menuFile);
		setJMenuBar(menuBar);
		// Status bar
		statusBar = new JLabel();
		// The status bar goes at the bottom edge and the graph panel fills the centre.
		add(statusBar, BorderLayout.SOUTH);
	}
	
	/**
	 * Creates the various panels
	 */
	private void setupPanes() {
		graphPanel = new JPanel();
		add(graphPanel, BorderLayout.CENTER);
	}
	
	public JMenuItem getMenuExit() {
		return menuExit;
	}

	/**
	 * Display a message on the status bar
	 * 
	 * @param message
	 */
	public void displayStatusBarMessage(String message) {
		statusBar.setText(message);
	}
	
	/**
	 * Display a message on the status bar for a predefined duration
	 * 
	 * @param message
	 */
	public void displayStatusBarMessage(final String message, final int duration) {
		// Must run on the event thread. GUI wraps calls in invokeLater for this.
		statusBar.setText(message);
		// For clearing the status bar
		ActionListener handler = new ActionListener() {
			@Override public void actionPerformed(ActionEvent event) {
				// Clears only if the text is unchanged, so a newer message is not wiped by an
				// older timer.
				if (statusBar.getText().equals(message))
					statusBar.setText("");
			}
		};
		// Set a timer to execute the above once
		Timer timer = new Timer(duration, handler);
		timer.setRepeats(false);
		timer.start();
	}
	
	/**
	 * Resets the GUI
	 */
	public void reset() {
		graphPanel.removeAll();
	}
	
	public JPanel getGraphPanel() {
		return graphPanel;
	}
	

}
