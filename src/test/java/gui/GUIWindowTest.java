/*
 * Checks that the viewer window builds variable tables and template graphs from a model resource
 * and follows later updates, and that WrapLayout wraps rows to the viewport width. The viewer test
 * reads the tables out of the tabbed pane and the graphs out of titled panels. It paints the split
 * pane once off-screen, then pushes a location change and a variable change. It calls flush after
 * each so the event thread has applied them before the asserts. The window is disposed in a
 * finally block so a failing assertion does not leave it open.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.uci.ics.jung.visualization.VisualizationViewer;
import elteto.template.Edge;
import elteto.template.Location;
import gui.utility.WrapLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

import org.junit.Test;

public class GUIWindowTest {

	/**
	 * Returns the whole resource as one UTF-8 string. If the resource is missing,
	 * getResourceAsStream returns null and the test fails with an exception before any GUI check.
	 */
	private static String readModel() throws Exception {
		try (InputStream in = GUIWindowTest.class.getResourceAsStream("/viewer/model.xml")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Expects each tab to hold a JScrollPane whose viewport view is a JTable; any other
	 * arrangement fails with a ClassCastException.
	 */
	private static TableModel table(JTabbedPane tabs, int index) {
		JScrollPane pane = (JScrollPane) tabs.getComponentAt(index);
		return ((JTable) pane.getViewport().getView()).getModel();
	}

	/**
	 * Scans column 0 for the name and returns column 1 through String.valueOf, so a number or
	 * boolean cell compares as its text form. Returns null when no row matches, which makes the
	 * caller's assertEquals fail rather than throw.
	 */
	private static String value(TableModel model, String name) {
		for (int row = 0; row < model.getRowCount(); row++)
			if (name.equals(model.getValueAt(row, 0)))
				return String.valueOf(model.getValueAt(row, 1));
		return null;
	}

	/** Waits until the updates queued on the event thread have run. */
	private static void flush() throws Exception {
		// invokeAndWait blocks until this empty task has run, and the event queue runs tasks in
		// order, so every task queued before it has run too.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	@Test
	public void viewsModelAndFollowsUpdates() throws Exception {
		final GUIWindow window = new GUIWindow();
		try {
			window.setTalvitecModel(readModel());
			GUI gui = window.getGui();

			JTabbedPane tabs = gui.getVariablesPane();
			List<String> titles = new ArrayList<String>();
			for (int i = 0; i < tabs.getTabCount(); i++)
				titles.add(tabs.getTitleAt(i));
			// The expected titles and cell values depend on the contents of the model resource.
			assertEquals(Arrays.asList("Globals", "R", "Station"), titles);
			assertEquals("3", value(table(tabs, 0), "counter"));
			assertEquals("true", value(table(tabs, 0), "ready"));
			TableModel robotTable = table(tabs, 1);
			assertEquals("2", value(robotTable, "id"));
			assertEquals("0", value(robotTable, "steps"));
			assertEquals("0", value(table(tabs, 2), "served"));

			// one titled panel per process, holding the graph of its template
			Map<String, VisualizationViewer<Location, Edge>> viewers = new LinkedHashMap<String, VisualizationViewer<Location, Edge>>();
			// Each child of the templates panel must be a JPanel whose first component is the
			// viewer and whose border is a TitledBorder. The LinkedHashMap keeps panel order, so
			// the key list below checks the order as well as the titles.
			for (Component c : gui.getTamplatesPanel().getComponents()) {
				JPanel templatePanel = (JPanel) c;
				@SuppressWarnings("unchecked")
				VisualizationViewer<Location, Edge> viewer = (VisualizationViewer<Location, Edge>) templatePanel.getComponent(0);
				viewers.put(((TitledBorder) templatePanel.getBorder()).getTitle(), viewer);
			}
			assertEquals(Arrays.asList("R: Robot", "Station"), new ArrayList<String>(viewers.keySet()));
			VisualizationViewer<Location, Edge> robot = viewers.get("R: Robot");
			Map<String, Location> locations = new HashMap<String, Location>();
			for (Location location : robot.getGraphLayout().getGraph().getVertices())
				locations.put(location.getName(), location);
			// A HashMap key set can equal a TreeSet, because Set equality ignores order and
			// implementation.
			assertEquals(new TreeSet<String>(Arrays.asList("Idle", "Moving", "Done")), locations.keySet());
			assertEquals(3, robot.getGraphLayout().getGraph().getEdgeCount());

			// the window shows the graphs beside the variables, and they paint
			window.setVisible(true);
			// setVisible gives the split pane a real size first; a BufferedImage rejects a width
			// or height of 0. The paint runs on the event thread, and any exception it throws is
			// rethrown here and fails the test.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JSplitPane split = (JSplitPane) window.getContentPane().getComponent(0);
					BufferedImage image = new BufferedImage(split.getWidth(), split.getHeight(), BufferedImage.TYPE_INT_RGB);
					split.paint(image.getGraphics());
				}
			});

			// Finds the instance key whose value is "Robot"; if none matches, robotId stays -1.
			int robotId = -1;
			for (Map.Entry<Integer, String> e : gui.instances.entrySet())
				if (e.getValue().equals("Robot"))
					robotId = e.getKey();
			// Before any update the robot's current location is expected to be Idle, filled with
			// Color.RED.darker().
			Color current = Color.RED.darker();
			assertEquals(current, robot.getRenderContext().getVertexFillPaintTransformer().transform(locations.get("Idle")));
			// After this update the fill checks expect Moving to be current, Idle gray and the not
			// yet reached Done blue.
			gui.updateCurrentLocation(robotId, "id1");
			flush();
			assertEquals(current, robot.getRenderContext().getVertexFillPaintTransformer().transform(locations.get("Moving")));
			assertEquals(Color.GRAY, robot.getRenderContext().getVertexFillPaintTransformer().transform(locations.get("Idle")));
			assertEquals(Color.BLUE, robot.getRenderContext().getVertexFillPaintTransformer().transform(locations.get("Done")));

			// robotTable was taken before this update, so the asserted "5" shows the same table
			// model is updated in place. The Long values are expected to show as plain digits.
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("id", 2L);
			data.put("steps", 5L);
			gui.updateVariableTable(robotId, data);
			flush();
			assertEquals("5", value(robotTable, "steps"));
		} finally {
			window.dispose();
		}
	}

	@Test
	public void wrapLayoutWrapsRowsToViewportWidth() {
		// With FlowLayout's default 5-pixel gaps, a row of n children 100 wide needs n*100 +
		// (n+1)*5 pixels. Three children need 320, and two need 215, which fits in 250.
		JPanel panel = new JPanel(new WrapLayout(FlowLayout.LEFT));
		for (int i = 0; i < 3; i++) {
			JPanel c = new JPanel();
			c.setPreferredSize(new Dimension(100, 50));
			panel.add(c);
		}
		// not yet sized: one row
		assertEquals(new Dimension(3 * 100 + 4 * 5, 50 + 2 * 5), panel.getPreferredSize());

		// Inside a 250-wide viewport the preferred size follows the viewport width. Two children
		// per row give 215 wide, and two rows give 2*50 + 3*5 = 115 high.
		JViewport viewport = new JViewport();
		viewport.setView(panel);
		viewport.setSize(250, 400);
		viewport.doLayout();
		// two fit in 250, the third goes to a second row
		assertEquals(new Dimension(2 * 100 + 3 * 5, 2 * 50 + 3 * 5), panel.getPreferredSize());
		// doLayout places the children so their positions can be checked. The first two share a
		// row, and the third starts at least one row lower but within the preferred height.
		panel.doLayout();
		assertEquals(0, panel.getComponent(1).getY() - panel.getComponent(0).getY());
		assertTrue(panel.getComponent(2).getY() >= 50);
		assertTrue(panel.getComponent(2).getY() + 50 <= panel.getPreferredSize().height);
	}
}
