package gui;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Window showing the model of one device: the graphs of its processes on the left, the tabs of
 * its variables on the right. Closing it only hides it, so it can be shown again.
 */
public class GUIWindow extends JFrame {

	public static final String WINDOW_TITLE = "Model";

	private GUI gui;

	public GUIWindow() {
		gui = new GUI();
		setTitle(WINDOW_TITLE);
		setSize(1000, 650);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	}

	/**
	 * Hands the model text to the GUI, which builds the graphs and the variable tabs, and shows
	 * them side by side.
	 */
	public void setTalvitecModel(String talvitecModel) {
		gui.setTalvitecModel(talvitecModel);

		JScrollPane templatesScrollPane = new JScrollPane(gui.getTamplatesPanel());
		templatesScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				templatesScrollPane, gui.getVariablesPane());
		// The graphs get most of any extra width.
		splitPane.setResizeWeight(0.75);
		getContentPane().removeAll();
		getContentPane().add(splitPane);
		validate();
	}

	public GUI getGui() {
		return gui;
	}
}
