/*
 * Drives the Swing monitor from the test thread against FakeEngine nodes that answer its requests
 * over PubSubNode topics. Every Swing call goes through onEdt so that it runs on the event thread.
 * waitFor polls a condition and then drains the event queue, so assertions see a settled UI. A
 * click that opens a modal JOptionPane or file chooser blocks until the dialog closes, so such
 * clicks go through invokeLater; message or choose then finds the dialog among the open windows
 * and closes it. Devices and goals live in static ElteTo state shared by all tests, and each test
 * uses its own port.
 */
package elteto.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import networking.PubSubNode;
import networking.Topics;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The monitor against a small stand-in engine that follows the protocol, on ports 9371-9375.
 */
public class MonitorTest {

	/**
	 * Set once by readModel; modelFile is also the file picked in the update tests.
	 */
	static File modelFile;
	static String model;

	@BeforeClass
	public static void readModel() throws Exception {
		modelFile = new File(MonitorTest.class.getResource("/monitor/model.xml").toURI());
		model = new String(Files.readAllBytes(modelFile.toPath()), "UTF-8");
	}

	/** The engine side of the protocol: model, one location, globals, goals "x > 0" true else false. */
	static class FakeEngine {
		PubSubNode node;
		/**
		 * One thread, so answers go out in the order the requests arrived and never on the network
		 * handler's thread.
		 */
		ExecutorService sender = Executors.newSingleThreadExecutor();
		/**
		 * Written on the network thread and read by waitFor on the test thread.
		 */
		List<String> received = new CopyOnWriteArrayList<String>();
		/**
		 * Insertion order fixes the order of the UPDATE_GOALS list; changed only on the sender
		 * thread.
		 */
		Map<String, Boolean> goals = new LinkedHashMap<String, Boolean>();
		/**
		 * Replaced by UPDATE_MODEL, so a test can read what the monitor sent.
		 */
		String model;

		FakeEngine(int port, String model) {
			this.model = model;
			node = new PubSubNode("fake" + port, port);
			// Announces the topics it publishes and subscribes to the ones it answers.
			for(String topic:new String[] { Topics.SET_MODEL, Topics.TRANSITION, Topics.UPDATE_DATA, Topics.UPDATE_GOALS })
				node.announceTopic(topic);
			for(String topic:new String[] { Topics.GET_MODEL, Topics.GET_GOALS, Topics.ADD_GOAL, Topics.REM_GOAL, Topics.UPDATE_MODEL }) {
				node.subscribeTopic(topic, new PubSubNode.MessageHandler(topic) {
					public void onIncomingMessage(final String message, Socket parent) {
						received.add(getTopic() + " " + message);
						// The raw message is recorded before the answer is queued, so a test can
						// check exactly what the monitor sent.
						sender.execute(() -> answer(getTopic(), (JSONObject) JSONValue.parse(message)));
					}
				});
			}
		}

		/**
		 * ADD_GOAL stores a goal as true when its text contains "> 0": "counter > 0" is true and
		 * "counter > 5" false. GET_MODEL and UPDATE_MODEL are answered with the model, location
		 * id1 for process 2 and counter 7 for process 0, in that order. GET_GOALS, ADD_GOAL and
		 * REM_GOAL get the whole goal list.
		 */
		void answer(String topic, JSONObject msg) {
			if(topic.equals(Topics.ADD_GOAL))
				goals.put((String) msg.get("goal"), ((String) msg.get("goal")).contains("> 0"));
			if(topic.equals(Topics.REM_GOAL))
				goals.remove(msg.get("goal"));
			if(topic.equals(Topics.UPDATE_MODEL))
				model = (String) msg.get("model");
			if(topic.equals(Topics.GET_MODEL) || topic.equals(Topics.UPDATE_MODEL)) {
				publish(Topics.SET_MODEL, "model", model);
				publish(Topics.TRANSITION, "process", 2, "location", "id1");
				publish(Topics.UPDATE_DATA, "process", 0, "data", new JSONObject(Map.of("counter", "7")));
			} else {
				JSONArray list = new JSONArray();
				for(Map.Entry<String, Boolean> goal:goals.entrySet())
					list.add(new JSONObject(Map.of("goal", goal.getKey(), "status", goal.getValue())));
				publish(Topics.UPDATE_GOALS, "updated", true, "goals", list);
			}
		}

		void publish(String topic, Object... keysAndValues) {
			JSONObject msg = new JSONObject();
			// Arguments come in key, value pairs; an odd count throws
			// ArrayIndexOutOfBoundsException.
			for(int i = 0; i < keysAndValues.length; i += 2)
				msg.put(keysAndValues[i], keysAndValues[i + 1]);
			node.publishMessage(topic, msg.toJSONString());
		}
	}

	/** A row that notes whether its model window existed when each location and data update came. */
	static class OrderRow extends PanelDeviceRow {
		/**
		 * One entry per setTransition call, saying whether the model window existed at that
		 * moment.
		 */
		List<Boolean> windowThere = new CopyOnWriteArrayList<Boolean>();

		OrderRow(PanelConnectedModels parent) {
			super(parent);
		}

		public void setTransition(int templateId, String locationId) {
			// Recorded before delegating, so the entry shows the state the super call starts from.
			windowThere.add(gui != null);
			super.setTransition(templateId, locationId);
		}
	}

	@Test
	public void monitorAddsConnectsAndDeletesDevice() throws Exception {
		new FakeEngine(9371, model);
		ElteTo elteTo = onEdt(() -> new ElteTo());
		PanelConnectedModels panel = find(elteTo, PanelConnectedModels.class, null);
		click(find(elteTo, AbstractButton.class, "Add Device"));
		JDialog dialog = (JDialog) visibleWindow(DialogConnect.class);
		List<JTextField> fields = findAll(dialog, JTextField.class);
		AbstractButton ok = find(dialog, AbstractButton.class, "OK");

		// With empty fields the name is checked first; "localhost" without a port then fails the
		// URL check, and "localhost:9371" passes it.
		assertEquals("Please provide a name for the device!", message(ok));
		onEdt(() -> { fields.get(0).setText("Dev"); fields.get(1).setText("localhost"); return null; });
		assertEquals("URL syntax is not correct!", message(ok));
		onEdt(() -> { fields.get(1).setText("localhost:9371"); return null; });
		click(ok);

		// The new device is the last one in the panel's list.
		Device device = panel.getDevices().get(panel.getDevices().size() - 1);
		assertEquals("Dev", device.getName());
		// Connected and with its model window built means the SET_MODEL answer has arrived.
		waitFor(() -> device.getPanel().isConnected() && device.getPanel().gui != null);
		assertTrue(ElteTo.getConnectedDevices().getDevices().contains(device));
		assertTrue(device.getPanel().btnView.isVisible());
		click(device.getPanel().btnView);
		device.getPanel().addGoal("counter > 0");
		// The count reaching 1 shows the ADD_GOAL round trip to the engine has finished.
		waitFor(() -> ElteTo.goals.getGoals(device).size() == 1);

		// invokeLater, because deleting asks for confirmation in a modal JOptionPane, which would
		// block onEdt until it is closed.
		SwingUtilities.invokeLater(() -> device.getPanel().btnDelete.doClick());
		click(find(windowWith(JOptionPane.class), AbstractButton.class, "OK"));
		waitFor(() -> !panel.getDevices().contains(device));
		assertFalse(ElteTo.getConnectedDevices().getDevices().contains(device));
		assertTrue("its link is closed and its goals are gone", ElteTo.goals.getGoals(device).isEmpty());
		assertFalse("its model window is closed", device.getPanel().gui.isDisplayable());
		onEdt(() -> { elteTo.dispose(); return null; });
	}

	@Test
	public void locationAfterModelReachesItsWindow() throws Exception {
		OrderRow row = onEdt(() -> {
			OrderRow r = new OrderRow(new PanelConnectedModels(null));
			r.setModelInformation(new Device("Order", "localhost:9372"));
			// Both arrive while the event thread is busy, as a burst from the engine does.
			r.getNode().receive(Topics.SET_MODEL, new JSONObject(Map.of("model", model)).toJSONString());
			r.getNode().receive(Topics.TRANSITION, "{\"process\":2,\"location\":\"id1\"}");
			Thread.sleep(200);
			return r;
		});
		waitFor(() -> !row.windowThere.isEmpty());
		assertEquals(Arrays.asList(true), row.windowThere);
		// Closes the row's node so that it does not outlive the test.
		row.getNode().dispose();
	}

	@Test
	public void unreachableDeviceShowsRefreshUntilItsEngineIsUp() throws Exception {
		Device device = new Device("Later", "localhost:9373");
		// No engine listens on 9373 yet, so the row offers Refresh instead of View and the device
		// is not counted as connected.
		onEdt(() -> { new PanelConnectedModels(null).addConnectedModel(device); return null; });
		PanelDeviceRow row = device.getPanel();
		assertTrue(row.btnRefresh.isVisible());
		assertFalse(row.btnView.isVisible());
		assertFalse(ElteTo.getConnectedDevices().getDevices().contains(device));

		// The engine starts only now; Refresh retries the connection.
		new FakeEngine(9373, model);
		click(row.btnRefresh);
		waitFor(() -> row.isConnected());
		assertTrue(row.btnView.isVisible() && !row.btnRefresh.isVisible());
		row.getNode().dispose();
	}

	@Test
	public void goalManagerRefusesThenAddsAndRemovesGoals() throws Exception {
		FakeEngine engine = new FakeEngine(9374, model);
		Device device = connectedDevice("Goals", 9374);
		FrameGoals frame = onEdt(() -> new FrameGoals());
		JTextComponent text = find(frame, JTextComponent.class, null);
		AbstractButton add = find(frame, AbstractButton.class, "Add");

		// The frame checks in order: empty text, no checked device, then the syntax for each
		// checked device, whose name ends the message.
		assertEquals("Please write a goal first!", message(add));
		onEdt(() -> { text.setText("counter > 0"); return null; });
		assertEquals("Please select a device first!", message(add));
		// Ticks the device's row in the static tableDevices model.
		check(device, FrameGoals.tableDevices.getModel());
		onEdt(() -> { text.setText("counter >"); return null; });
		assertEquals("Goal syntex is incorrect for: Goals", message(add));

		for(String goal:new String[] { "counter > 0", "counter > 5" }) {
			// Taken anew each round, so each add waits for exactly one more goal.
			int before = ElteTo.goals.getGoals(device).size();
			onEdt(() -> { text.setText(goal); return null; });
			click(add);
			waitFor(() -> ElteTo.goals.getGoals(device).size() == before + 1);
		}
		GoalTableModel goals = (GoalTableModel) FrameGoals.tableGoals.getModel();
		List<String> icons = new ArrayList<String>();
		for(int i = 0; i < goals.getRowCount(); i++) {
			// ElteTo.goals also holds other tests' goals, so only this device's rows count. Column
			// 0 is the icon, cut to its file name, and column 2 is the goal text. Green and red
			// follow the status the engine gave.
			if(ElteTo.goals.getGoal(i).getModel() == device)
				icons.add(goals.getValueAt(i, 2) + " " + ((ImageIcon) goals.getValueAt(i, 0)).getDescription().replaceAll(".*/", ""));
		}
		assertEquals(Arrays.asList("counter > 0 circle_green16.png", "counter > 5 circle_red16.png"), icons);

		// The goal is ticked in the data directly, and Remove must then send REM_GOAL with its
		// text exactly as in the JSON below.
		ElteTo.goals.getGoals(device).getFirst().setChecked(true);
		click(find(frame, AbstractButton.class, "Remove"));
		waitFor(() -> engine.received.contains(Topics.REM_GOAL + " {\"goal\":\"counter > 0\"}"));
		// Waits until both the engine and the monitor are left with only "counter > 5".
		waitFor(() -> engine.goals.size() == 1 && ElteTo.goals.getGoals(device).size() == 1);
		assertEquals("counter > 5", ElteTo.goals.getGoals(device).getFirst().getGoal());
		device.getPanel().getNode().dispose();
		onEdt(() -> { frame.dispose(); return null; });
	}

	@Test
	public void goalStatusShowsItsIconInAPlainTable() throws Exception {
		GoalData data = new GoalData();
		// The device is only a key here; the goal is stored with status true.
		data.addGoal(new Device("Status", "localhost:1"), "counter > 0", true);
		JLabel cell = onEdt(() -> {
			JTable table = new JTable(new GoalTableModel(data, false));
			// prepareRenderer gives the label used for cell (0, 0): the status shows as an icon
			// with no text.
			return (JLabel) table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0);
		});
		assertEquals("", cell.getText());
		assertEquals("circle_green16.png", ((ImageIcon) cell.getIcon()).getDescription().replaceAll(".*/", ""));
	}

	@Test
	public void updationRefusesThenSendsChosenModel() throws Exception {
		// The engine starts with counter = 2 in place of counter = 1, so engine.model equals the
		// file's text only if the monitor sent it.
		FakeEngine engine = new FakeEngine(9375, model.replace("counter = 1", "counter = 2"));
		Device device = connectedDevice("Updated", 9375);
		click(device.getPanel().btnView);
		// Kept to check that the update replaces this window and disposes it.
		Window firstWindow = device.getPanel().gui;
		FrameUpdation frame = onEdt(() -> new FrameUpdation());
		AbstractButton update = find(frame, AbstractButton.class, "Update");

		assertEquals("Please select a model first!", message(update));
		// Select Model opens a modal chooser, so it is clicked with invokeLater; approveSelection
		// closes it with modelFile chosen.
		SwingUtilities.invokeLater(() -> find(frame, AbstractButton.class, "Select Model").doClick());
		JFileChooser chooser = find(windowWith(JFileChooser.class), JFileChooser.class, null);
		onEdt(() -> { chooser.setSelectedFile(modelFile); chooser.approveSelection(); return null; });
		assertEquals("Please select a device first!", message(update));
		check(device, find(frame, JTable.class, null).getModel());
		// With a model and a device chosen, Update confirms and sends UPDATE_MODEL, whose
		// SET_MODEL answer builds a new window.
		assertEquals("Model updation started!", message(update));

		waitFor(() -> device.getPanel().gui != firstWindow);
		assertEquals(model, engine.model);
		assertTrue(device.getPanel().gui.isVisible());
		assertFalse("the old model window is gone", firstWindow.isDisplayable());
		device.getPanel().getNode().dispose();
		onEdt(() -> { frame.dispose(); device.getPanel().gui.dispose(); return null; });
	}

	@Test
	public void updationDropsAModelItCannotRead() throws Exception {
		// A file that is XML but not a model; "gone" names a sibling path that is never created.
		File notModel = File.createTempFile("notmodel", ".xml");
		notModel.deleteOnExit();
		Files.write(notModel.toPath(), "<project/>".getBytes("UTF-8"));
		File gone = new File(notModel.getParentFile(), "gone-" + notModel.getName());
		FrameUpdation frame = onEdt(() -> new FrameUpdation());
		AbstractButton select = find(frame, AbstractButton.class, "Select Model");

		// For each bad file, the good model is chosen first and the bad one second. The dialog
		// then names the bad file, and the earlier choice is dropped too, so Update asks for a
		// model again.
		for(File file:new File[] { gone, notModel }) {
			choose(select, modelFile);
			choose(select, file);
			// Called without a button, because choose has already opened this dialog.
			assertEquals("Cannot read a model from " + file.getName() + "!", message());
			assertEquals("Please select a model first!", message(find(frame, AbstractButton.class, "Update")));
		}
		onEdt(() -> { frame.dispose(); return null; });
	}

	@Test
	public void eachOwnerKeepsItsOwnChecks() {
		Device first = new Device("First", "localhost:1");
		Device second = new Device("Second", "localhost:2");
		List<Device> devices = new ArrayList<Device>(Arrays.asList(first, second));
		// Both table models wrap the same list but keep separate checks per owner name; column 0
		// is the check and column 1 the name.
		DevicesTableModel goalsTable = new DevicesTableModel(devices, "FrameGoals");
		DevicesTableModel updationTable = new DevicesTableModel(devices, "FrameUpdation");

		goalsTable.setValueAt(true, 1, 0);
		updationTable.setValueAt(true, 0, 0);

		assertEquals(Arrays.asList(second), goalsTable.getCheckedConnectedModels());
		assertEquals(Arrays.asList(first), updationTable.getCheckedConnectedModels());
		assertEquals(false, goalsTable.getValueAt(0, 0));
		assertEquals("Second", goalsTable.getValueAt(1, 1));
	}

	// ---- helpers

	static Device connectedDevice(String name, int port) throws Exception {
		Device device = new Device(name, "localhost:" + port);
		// Adds the device through a fresh panel, which starts its connection.
		onEdt(() -> { new PanelConnectedModels(null).addConnectedModel(device); return null; });
		waitFor(() -> device.getPanel().isConnected() && device.getPanel().gui != null);
		// Lets answers to a repeated first ask arrive before the test goes on.
		Thread.sleep(2 * ConnectionNode.REQUEST_INTERVAL);
		// Only drains the event queue, so events queued by those answers have run before
		// returning.
		waitFor(() -> true);
		return device;
	}

	static void check(Device device, javax.swing.table.TableModel table) throws Exception {
		onEdt(() -> {
			// The row index is the device's place in ElteTo's connected list, so the table rows
			// must follow that list's order.
			table.setValueAt(true, ElteTo.getConnectedDevices().getDevices().indexOf(device), 0);
			return null;
		});
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<T>(task);
		// invokeAndWait blocks until the task has run on the event thread; calling it from the
		// event thread itself throws an Error, so these helpers only run on the test thread.
		SwingUtilities.invokeAndWait(future);
		// Returns the task's result, or throws its exception wrapped in an ExecutionException.
		return future.get();
	}

	static void click(AbstractButton button) throws Exception {
		onEdt(() -> { button.doClick(); return null; });
	}

	/**
	 * Polls every 20 ms and fails with "timed out" after 10 s. The closing onEdt waits for events
	 * already queued, so UI changes caused by what the condition saw are finished.
	 */
	static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while(!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		onEdt(() -> null);
	}

	static Window visibleWindow(Class<?> type) throws Exception {
		Window[] found = new Window[1];
		waitFor(() -> {
			// Keeps the last showing window of the type, so with several the last one listed wins.
			for(Window window:Window.getWindows())
				if(type.isInstance(window) && window.isShowing())
					found[0] = window;
			return found[0] != null;
		});
		return found[0];
	}

	static Window windowWith(Class<?> type) throws Exception {
		Window[] found = new Window[1];
		waitFor(() -> {
			for(Window window:Window.getWindows())
				if(window.isShowing() && find(window, type, null) != null)
					found[0] = window;
			return found[0] != null;
		});
		return found[0];
	}

	/** Clicks the button, returns the message of the dialog it opens and closes that dialog. */
	static String message(AbstractButton button) throws Exception {
		// invokeLater, so the modal dialog the click opens does not block the test thread.
		SwingUtilities.invokeLater(() -> button.doClick());
		return message();
	}

	/** Returns the message of the open dialog and closes that dialog. */
	static String message() throws Exception {
		Window dialog = windowWith(JOptionPane.class);
		String text = onEdt(() -> {
			// getMessage returns an Object, hence String.valueOf; the dialog is disposed on the
			// event thread.
			String message = String.valueOf(find(dialog, JOptionPane.class, null).getMessage());
			dialog.dispose();
			return message;
		});
		// Lets the events that follow the dispose run before the caller goes on.
		onEdt(() -> null);
		return text;
	}

	/** Clicks Select Model and picks the file in the chooser that it opens. */
	static void choose(AbstractButton select, File file) throws Exception {
		SwingUtilities.invokeLater(() -> select.doClick());
		JFileChooser chooser = find(windowWith(JFileChooser.class), JFileChooser.class, null);
		onEdt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); return null; });
	}

	static <T> T find(Container root, Class<T> type, String text) {
		for(T component:findAll(root, type))
			if(text == null || text.equals(((AbstractButton) component).getText()))
				return component;
		return null;
	}

	/**
	 * Depth first, each parent before its children; Swing components are Containers, so the search
	 * reaches nested panels.
	 */
	static <T> List<T> findAll(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for(Component component:root.getComponents()) {
			if(type.isInstance(component))
				found.add(type.cast(component));
			if(component instanceof Container)
				found.addAll(findAll((Container) component, type));
		}
		return found;
	}
}
