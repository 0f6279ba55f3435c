package talvitec.test.robots.mapmanagermockup;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;

/**
 * The main window of the program
 */
public class GUIWindow extends JFrame {

	
	/**
	 * Window title
	 */
	public static final String WINDOW_TITLE = "Robot System Manager";

	/**
	 * Menu exit action, MenuItem object
	 */
	private JMenuItem menuExit;

		
	/**
	 * "Status bar" field (on southern side) of the program
	 */
	private JLabel statusBar;
	
	/**
	 * Panel containing map visualization
	 */
	private JPanel graphPanel;
	
	
	
	/**
	 * Creates and prepares the window for use.
	 */
	public GUIWindow() {
		
		// setup menu bar
		setupMenu();
		
		// Panes are added after the status bar, both into the frame's default BorderLayout (SOUTH
		// and CENTER).
		setupPanes();
		
		// set window title
		setTitle(WINDOW_TITLE);
				
		// set window size
		setSize(850, 650);

		// center window
		setLocationRelativeTo(null);
		
		// set default close operation
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	
	

	
	
	

	/**
	 * Sets up the menu items and the status bar at the bottom of the window.
	 */
	private void setupMenu() {

		// setup menu bar
		JMenuBar menuBar = new JMenuBar();
				
		// setup 'File' menu
		JMenu menuFile = new JMenu("File");
		
		// setup 'Exit' menu item
		menuExit = new JMenuItem("Exit");
		menuFile.add(menuExit);
		
		// add 'File' to bar
		menuBar.add(menuFile);
		setJMenuBar(menuBar);
		
		
		// set up status bar for the bottom
		statusBar = new JLabel();
		// The frame's add goes to its content pane, whose default layout is BorderLayout.
		add(statusBar, BorderLayout.SOUTH);
	}
	
	
	private void setupPanes() {

		
    	// setup Tasks panel
      	JPanel tasksPanel = new JPanel();
    	tasksPanel.setBorder(BorderFactory.createTitledBorder("Tasks"));
    	tasksPanel.setLayout(new BoxLayout(tasksPanel, BoxLayout.PAGE_AXIS));
		{
	    	// setup Tasks panel and the table below
			JPanel tasksButtonsPanel = new JPanel();
			JButton showTasksButton = new JButton("Show");
			JButton editTasksButton = new JButton("Edit");

			showTasksButton.setSelected(true);

			tasksButtonsPanel.add(showTasksButton);
			tasksButtonsPanel.add(editTasksButton);
			
			tasksPanel.add(tasksButtonsPanel);
			
			// task table with demo data
			

			String[] columnNames = {
				                        "Pick",
				                        "Drop",
				                        "Status" };

			Object[][] data = {
					{ "A", "D", "Done"},
					{ "B", "D", "Done"},
					{ "C", "D", "R1"},
					{ "B", "D", "R2"},
					{ "A", "D", "Pending"},
					{ "C", "D", "Pending"}					
					};

			// Fixed sample rows; the table is not linked to the map state.
			JTable table = new JTable(data, columnNames);
			
			JScrollPane tablePane = new JScrollPane(table);
			tablePane.setAlignmentY(TOP_ALIGNMENT);
			
			Font f = new Font ("Sans Serif", Font.PLAIN, 14); 
			  table.setFont (f);
			  table.getTableHeader ().setFont (f);
			  table.setBorder(BorderFactory.createEmptyBorder());
			  table.setShowGrid(false);
			  table.setShowHorizontalLines(false);
			  table.setShowVerticalLines(false);
			  
			  
			  tablePane.setBorder(BorderFactory.createEmptyBorder());
			  
			tasksPanel.add(tablePane);
			
			
			// add glue at the end
			tasksPanel.add(Box.createVerticalGlue());
		}
		    	
    	
    	
    	// setup panels
    	graphPanel = new JPanel();
    	graphPanel.setBorder(BorderFactory.createTitledBorder("Map"));
    	// Vertical layout: buttons on top, map view added below later by GUI.
    	graphPanel.setLayout(new BoxLayout(graphPanel, BoxLayout.PAGE_AXIS));
		{
	    	// setup Map buttons panel
			JPanel mapButtonsPanel = new JPanel();
			JButton showMapButton = new JButton("Show");
			JButton editMapButton = new JButton("Edit");

			showMapButton.setSelected(true);

			mapButtonsPanel.add(showMapButton);
			mapButtonsPanel.add(editMapButton);
			
			graphPanel.add(mapButtonsPanel);
			
			
		}
		    	
		JPanel mainPanel = new JPanel();		
		// One row of two equal columns: tasks on the left, map on the right.
		mainPanel.setLayout(new GridLayout(1,2));
		mainPanel.add(tasksPanel);
		mainPanel.add(graphPanel);

 	
		add(mainPanel, BorderLayout.CENTER);
	}


	
	
	/**
	 * Returns Exit menu bar post. Used (e.g. in program's class) to add 'click-on-exit' event listener to it.
	 * 
	 * @return Exit menu post
	 */
	public JMenuItem getMenuExit() {
		return menuExit;
	}


	
	/**
	 * Displays the supplied message in status bar until overwritten by another message.
	 * @param message message to display
	 */
	public void displayStatusBarMessage(String message) {
		
		// Must run on the event thread; GUI wraps calls in invokeLater.
		statusBar.setText(message);

	}

	

	/**
	 * Displays given message for a given duration of time, then takes it off. If meanwhile other message was fed to the status bar, does not take it off (i.e. does not overwrite its intent).
	 * 
	 * @param message message to display
	 * @param duration duration for which message must be displayed, in milliseconds
	 */
	public void displayStatusBarMessage(final String message, int duration) {
	
		statusBar.setText(message); 			
		  
		
		  ActionListener handler = new ActionListener() { 
		    @Override
		    public void actionPerformed(ActionEvent event) { 
			      // Matching is by text, so a later call with an identical message is cleared by
			      // the earlier timer. The Timer fires on the event thread.
			      if (statusBar.getText().equals(message))
			    	  statusBar.setText("");  // if nobody overwritten, delete it   
			      }
		    };
		    // A javax.swing.Timer repeats by default; it must fire only once, after duration
		    // milliseconds.
		    Timer timer = new Timer(duration, handler);
		    timer.setRepeats(false);
		    timer.start(); 

	
	}
	
	/**
	 * Removes all contents of the map panel.
	 */
	public void reset() {
		// This also removes the map buttons panel, not only the visualization.
		graphPanel.removeAll();
	}
	
	
	/**
	 * Returns reference to the map visualization panel
	 * 
	 * @return reference to the map visualization panel
	 */
	public JPanel getGraphPanel() {
		return graphPanel;
	}
	
}
