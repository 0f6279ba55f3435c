/*
 * Builds robots from temporary property files and drives them either directly (processMessage,
 * updateLock, nextMove) or through their socket listener. The TaskManager and both map managers
 * are driven through Probe nodes that publish JSON signals and queue what the program sends back.
 * Effects that happen on other threads are polled with await, which allows each condition five
 * seconds. The TaskManager and its probe are created once and shared by every TaskManager test, so
 * those tests put back the destinations they change. Windows opened along the way are disposed
 * after the class.
 */
package talvitec.test.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import networking.PubSubNode;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import talvitec.test.robots.GlobalDeclarations.Point;
import talvitec.test.robots.robot.DeliveryRobot;
import talvitec.test.robots.robot.WorldMap;
import talvitec.test.robots.taskmanager.TaskManager;

/**
 * The robot programs' rules that run without a window: WorldMap.navigate, the DeliveryRobots'
 * lock messages, the TaskManager's jobs and destinations and the map managers' signals. The
 * programs use fixed ports (TaskManager 8000, MapManager 9001, mockup 9000); the robots and
 * the probe nodes here use 9410-9449.
 */
public class RobotsTest {

	/**
	 * This is the forward command navigate gives for one step between neighbours. Turns are
	 * "angle" commands, where the tests read 90 as a left turn, -90 as a right turn and 180 as
	 * turning around.
	 */
	private static final String FWD = "{ \"d\": 1.0}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A node beside the program that records what the program publishes to it. */
	private static class Probe {
		final PubSubNode node;
		final BlockingQueue<JSONObject> got = new LinkedBlockingQueue<JSONObject>();

		/** answerOk: answer each "bRem..." signal with two "ok", as two robots do. */
		Probe(int port, int peer, final boolean answerOk, String... topics) {
			node = new PubSubNode("probe" + port, port);
			PubSubNode.MessageHandler handler = new PubSubNode.MessageHandler("probe") {
				@Override
				public void onIncomingMessage(String message, Socket parent) {
					if (parent == null) {
						return; // our own publication, delivered locally
					}
					// Every message is parsed as a JSON object and recorded before any answer is
					// sent.
					JSONObject msg = (JSONObject) JSONValue.parse(message);
					got.add(msg);
					// The two ok answers are published on a new thread, so this handler returns
					// before they go out.
					if (answerOk && ((String) msg.get("SIGNAL")).startsWith("bRem")) {
						new Thread(new Runnable() {
							public void run() {
								publish("MapManager", "ok", null);
								publish("MapManager", "ok", null);
							}
						}).start();
					}
				}
			};
			// Each topic is announced and subscribed with the same handler, so the probe hears
			// both the program's publications and its own. Its own are dropped by the null-parent
			// check above.
			for (String topic : topics) {
				node.announceTopic(topic);
				node.subscribeTopic(topic, handler);
			}
			// The probe connects only after its topics are set up.
			node.connectToNode("localhost", peer);
		}

		@SuppressWarnings("unchecked")
		void publish(String topic, String signal, Object data, Object... more) {
			JSONObject msg = new JSONObject();
			msg.put("SIGNAL", signal);
			if (data != null) {
				msg.put("SIGNAL_DATA", data);
			}
			for (int i = 0; i < more.length; i += 2) {
				msg.put(more[i], more[i + 1]);
			}
			node.publishMessage(topic, msg.toJSONString());
		}

		JSONObject next() throws InterruptedException {
			// Waits up to five seconds and fails the test with "nothing received" instead of
			// returning null.
			JSONObject msg = got.poll(5, TimeUnit.SECONDS);
			assertNotNull("nothing received", msg);
			return msg;
		}

		/**
		 * Takes the next count messages in arrival order, so callers can assert an exact signal
		 * sequence.
		 */
		List<String> signals(int count) throws InterruptedException {
			List<String> result = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				result.add((String) next().get("SIGNAL"));
			}
			return result;
		}
	}

	/**
	 * Checks every 20 ms and fails with the given text once five seconds pass with the condition
	 * still false.
	 */
	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Writes the properties the robot reads from its file. recipients is a comma-separated
	 * host:port list and may be empty. Every robot gets the same scenario map that the navigate
	 * tests use.
	 */
	private DeliveryRobot robot(int id, int start, int port, String recipients) throws IOException {
		File config = folder.newFile("robot" + port + ".properties");
		FileWriter out = new FileWriter(config);
		out.write("robotId=" + id + "\nstartPosition=" + start + "\nselfAddress=localhost\nselfPort=" + port
				+ "\nnotificationsRecipients=" + recipients + "\n");
		out.close();
		return new DeliveryRobot(config.getPath(), WorldMap.buildScenarioMap());
	}

	@AfterClass
	public static void closeWindows() {
		for (Frame frame : Frame.getFrames()) {
			frame.dispose();
		}
	}

	/* ---------------------------------- WorldMap.navigate ---------------------------------- */

	@Test
	public void navigateDrivesToTheNeighbourAndTurnsToTheTargetOrientation() {
		WorldMap map = WorldMap.buildScenarioMap();
		// A lies east of a: facing West the robot drives on, then turns left to face South
		assertEquals(Arrays.asList(FWD, "{ \"angle\": 90}"),
				map.navigate(WorldMap.A, WorldMap.West, WorldMap.a, WorldMap.South));
	}

	@Test
	public void navigateTurnsFirstOnlyWhenNeededAndRefusesNoMoveOrUnconnectedTargets() {
		WorldMap map = WorldMap.buildScenarioMap();
		// from P1 a is East: turn around from West, drive, then East to South is a right turn
		assertEquals(Arrays.asList("{ \"angle\": 180}", FWD, "{ \"angle\": -90}"),
				map.navigate(WorldMap.P1, WorldMap.West, WorldMap.a, WorldMap.South));
		// arriving already in the target orientation needs no last turn
		assertEquals(Arrays.asList("{ \"angle\": -90}", FWD),
				map.navigate(WorldMap.b, WorldMap.North, WorldMap.B, WorldMap.East));
		// Same position and same orientation: the test expects an empty command list, not null.
		assertEquals(Collections.emptyList(), map.navigate(WorldMap.a, WorldMap.South, WorldMap.a, WorldMap.South));
		// D is not next to A
		assertEquals(Collections.emptyList(), map.navigate(WorldMap.A, WorldMap.West, WorldMap.D, WorldMap.South));
	}

	@Test
	public void navigateTurnsInPlaceWhenOnlyTheOrientationDiffers() {
		WorldMap map = WorldMap.buildScenarioMap();
		// facing South, West is a right turn
		assertEquals(Arrays.asList("{ \"angle\": -90}"),
				map.navigate(WorldMap.a, WorldMap.South, WorldMap.a, WorldMap.West));
	}

	/* --------------------------------- DeliveryRobot locks --------------------------------- */

	@Test
	public void twoRobotsRegisterAndShareTheirPositionLocks() throws Exception {
		// Both robots list both addresses, their own included, as notification recipients.
		String both = "localhost:9410,localhost:9411";
		final DeliveryRobot first = robot(0, WorldMap.P1, 9410, both);
		// As these tests read parking, it returns a free parking position, P1 before P2, or -1
		// when both are locked. In a lock entry the value after the colon is a robot id, and -1
		// frees the position.
		assertEquals("first robot holds P1 only", WorldMap.P2, first.parking());
		// the second registers with the first, which answers with STATUS=4:0; it then sends UPDATE=5:1
		final DeliveryRobot second = robot(1, WorldMap.P2, 9411, both);
		// Each robot's listener updates its locks on its own thread, so every check waits rather
		// than asserting at once.
		await("UPDATE from the second robot", () -> first.parking() == -1);
		// register again, now that the second robot surely listens, to get the STATUS answer
		second.registerSelfRecipient();
		await("STATUS from the first robot", () -> second.parking() == -1);
		first.updateLock(WorldMap.P1, DeliveryRobot.Free);
		await("UPDATE freeing P1", () -> second.parking() == WorldMap.P1);
	}

	@Test
	public void lockMessagesHoldSeveralEntriesAndSkipMalformedOnes() throws Exception {
		DeliveryRobot robot = robot(0, WorldMap.A, 9412, "");
		// Entries are split on ';'. A STATUS entry carries several position:value pairs split on
		// ','. The test expects "bad", which has no colon, to be skipped without losing the pairs
		// before it.
		robot.processMessage("UPDATE=4:1;UPDATE=5:0");
		assertEquals(-1, robot.parking());
		robot.processMessage("STATUS=4:-1,5:1,bad");
		assertEquals(WorldMap.P1, robot.parking());
		robot.processMessage("UPDATE=4;HELLO=4:1;UPDATE=5:-1");
		assertEquals("a lock needs position and value", WorldMap.P1, robot.parking());
		robot.processMessage("UPDATE=4:0");
		assertEquals(WorldMap.P2, robot.parking());
	}

	/** Sends a line (none if null) to a robot's listener as a peer does, once it listens. */
	private static void send(int port, String line) throws Exception {
		// Retries on ConnectException every 20 ms for up to five seconds, because the robot's
		// listener may not be bound yet. With a null line the connection opens and closes with no
		// data, which only proves the listener is up.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			try (Socket socket = new Socket("localhost", port)) {
				if (line != null) {
					socket.getOutputStream().write((line + "\n").getBytes("UTF-8"));
				}
				return;
			} catch (ConnectException e) {
				assertTrue("robot listening on " + port, System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
		}
	}

	@Test
	public void aRobotThatRegistersLaterGetsTheLaterLockUpdates() throws Exception {
		final DeliveryRobot first = robot(0, WorldMap.b, 9430, "");
		final DeliveryRobot second = robot(1, WorldMap.a, 9431, "localhost:9430");
		// once both robots listen, register again, then lock P1
		send(9430, null);
		send(9431, null);
		second.registerSelfRecipient();
		// The second robot names the first in its file, so this lock reaches the first robot
		// directly, and the first should then offer P2.
		second.updateLock(WorldMap.P1, 1);
		await("UPDATE from the second robot", () -> first.parking() == WorldMap.P2);
		// The first robot's file lists no recipients, so this update can reach the second robot
		// only through the second robot's REGISTER.
		first.updateLock(WorldMap.P2, 0);
		await("UPDATE from the first robot", () -> second.parking() == -1);
	}

	@Test
	public void theListenerGoesOnAfterEntriesWithoutValueOrWithABadPort() throws Exception {
		final DeliveryRobot robot = robot(0, WorldMap.A, 9432, "");
		// Each line arrives on its own connection: an entry with no value, then a REGISTER whose
		// port is not a number. The lock on the third connection is applied only if the listener
		// kept accepting.
		send(9432, "UPDATE");
		send(9432, "REGISTER=localhost:x");
		send(9432, "UPDATE=4:1");
		await("the lock after the malformed entries", () -> robot.parking() == WorldMap.P2);
	}

	@Test
	public void theListenerGoesOnAfterAPeerThatSendsNoLine() throws Exception {
		final DeliveryRobot robot = robot(0, WorldMap.A, 9433, "");
		send(9433, null);
		send(9433, "UPDATE=4:1");
		await("the lock after the empty connection", () -> robot.parking() == WorldMap.P2);
	}

	@Test
	public void aRobotKeptWaitingByALockTakesAnotherFreeMove() throws Exception {
		DeliveryRobot robot = robot(0, WorldMap.a, 9434, "");
		// myDestination is private and set by reflection, so renaming that field breaks this test
		// at run time.
		Field destination = DeliveryRobot.class.getDeclaredField("myDestination");
		destination.setAccessible(true);
		destination.setInt(robot, WorldMap.D);
		assertEquals("from a the way to D is West, through d", WorldMap.West, robot.nextMove());
		// Locking d blocks the way West, since d is the next point on the way to D.
		robot.processMessage("UPDATE=" + WorldMap.d + ":1");
		for (int i = 0; i < 3; i++) {
			assertEquals(WorldMap.Wait, robot.nextMove());
		}
		// then the cheapest free safe move: North to P1 (East leads to A, not safe)
		assertEquals(WorldMap.North, robot.nextMove());
	}

	/* ------------------------------------- TaskManager ------------------------------------- */

	private static TaskManager taskManager;
	private static Probe taskProbe;

	/** The TaskManager as its main joins it (without the mockup), and a probe beside it. */
	private static synchronized Probe taskManager() {
		// Created on first use under the class lock and then reused, because a second TaskManager
		// would need the same fixed port.
		if (taskManager == null) {
			taskManager = new TaskManager();
			PubSubNode node = taskManager.getNode();
			node.announceTopic("TaskManager");
			// The TaskManager's handler takes both its own topic and MapManager, where the
			// destination changes arrive.
			node.subscribeTopic("TaskManager", taskManager.getMessageHandler());
			node.subscribeTopic("MapManager", taskManager.getMessageHandler());
			taskProbe = new Probe(9420, TaskManager.DEFAULT_PORT, false, "TaskManager", "MapManager");
		}
		return taskProbe;
	}

	/**
	 * Expects the very next recorded message to be the matching jobResponse. The id is passed as a
	 * long, so it is compared as a Long against the Long read back from the JSON.
	 */
	private static GlobalDeclarations.Job requestJob(Probe probe, long requester) throws InterruptedException {
		probe.publish("TaskManager", "jobRequest", null, "JOB_REQUESTER_ID", requester);
		JSONObject response = probe.next();
		assertEquals("jobResponse", response.get("SIGNAL"));
		assertEquals(requester, response.get("JOB_REQUESTER_ID"));
		return GlobalDeclarations.Job.fromJSONObject((JSONObject) response.get("SIGNAL_DATA"));
	}

	@Test
	public void taskManagerAnswersAJobRequestFromItsLists() throws Exception {
		GlobalDeclarations.Job job = requestJob(taskManager(), 7);
		List<Point> sources = Arrays.asList(GlobalDeclarations.A, GlobalDeclarations.B, GlobalDeclarations.C);
		// The source is any of A, B and C, and D is expected as the only starting destination.
		assertTrue(job.toSimpleString(), sources.contains(job.src));
		assertEquals(GlobalDeclarations.D, job.dest);
	}

	@Test
	public void taskManagerFollowsAddedAndRemovedDestinations() throws Exception {
		Probe probe = taskManager();
		Point[] destinations = GlobalDeclarations.STARTING_DESTINATIONS;
		// destinations is compared and changed in place below as the TaskManager's live list, so a
		// copy is kept for the finally block.
		Point[] start = destinations.clone();
		Point Y = GlobalDeclarations.Y, Z = GlobalDeclarations.Z, i = GlobalDeclarations.i;
		try {
			// Five points are added beside D, but the list holds five in all, so k is expected to
			// be dropped.
			for (Point point : new Point[] {Y, Z, i, GlobalDeclarations.j, GlobalDeclarations.k}) {
				probe.publish("MapManager", "addDest", point.toJSONObject());
			}
			requestJob(probe, 1); // answered after the signals before it
			assertEquals("the list holds five, k is dropped",
					Arrays.asList(GlobalDeclarations.D, Y, Z, i, GlobalDeclarations.j), Arrays.asList(destinations));
			// The order in which destinations are handed out is not fixed here, so the test asks
			// up to 60 times until Y comes back.
			boolean gotY = false;
			for (int n = 0; n < 60 && !gotY; n++) {
				gotY = Y.equals(requestJob(probe, n).dest);
			}
			assertTrue("an added destination is handed out", gotY);

			// Removes D, then k, which is not in the list, then Z, i and j. This should leave only
			// Y, moved to the front of the array.
			probe.publish("MapManager", "remDest", GlobalDeclarations.D.toJSONObject());
			probe.publish("MapManager", "remDest", GlobalDeclarations.k.toJSONObject()); // not in the list
			probe.publish("MapManager", "remDest", Z.toJSONObject());
			probe.publish("MapManager", "remDest", i.toJSONObject());
			probe.publish("MapManager", "remDest", GlobalDeclarations.j.toJSONObject());
			for (int n = 0; n < 10; n++) {
				assertEquals("only Y is left", Y, requestJob(probe, n).dest);
			}
			assertEquals(Y, destinations[0]);
		} finally {
			// Puts D back as the only destination for the other tests sharing this TaskManager.
			// The job request is answered only after those two signals, and the array copy
			// restores any slot still changed.
			probe.publish("MapManager", "remDest", Y.toJSONObject());
			probe.publish("MapManager", "addDest", GlobalDeclarations.D.toJSONObject());
			requestJob(probe, 0);
			System.arraycopy(start, 0, destinations, 0, start.length);
		}
	}

	@Test
	public void taskManagerAnswersWithNoJobWhenItsOnlyDestinationIsRemoved() throws Exception {
		Probe probe = taskManager();
		try {
			probe.publish("MapManager", "remDest", GlobalDeclarations.D.toJSONObject());
			// With no destination left, the answer is expected to be the EMPTY job rather than no
			// response.
			assertEquals(GlobalDeclarations.EMPTY, requestJob(probe, 3));
		} finally {
			probe.publish("MapManager", "addDest", GlobalDeclarations.D.toJSONObject());
		}
		assertEquals(GlobalDeclarations.D, requestJob(probe, 4).dest);
	}

	/* ------------------------------------- Map managers ------------------------------------- */

	@Test
	public void mapManagerPublishesDestinationSignalsInOrderAndWaitsForOk() throws Exception {
		// The manager is set up with its topic and handler, and the probe on 9421 answers each
		// bRem signal with two ok.
		talvitec.test.robots.mapmanager.MapManager manager = new talvitec.test.robots.mapmanager.MapManager();
		manager.getNode().announceTopic("MapManager");
		manager.getNode().subscribeTopic("MapManager", manager.getMessageHandler());
		Probe probe = new Probe(9421, 9001, true, "MapManager");
		talvitec.test.robots.mapmanager.MapPoint y = null;
		// Picks the switchable destination at (0,1); if none is there, y stays null and the calls
		// below fail.
		for (talvitec.test.robots.mapmanager.MapPoint point : manager.getSwitchableDestinations()) {
			if (point.getX() == 0 && point.getY() == 1) {
				y = point;
			}
		}
		manager.onDestinationAdded(y);
		// Adding sends the destination, location and edge setup before announcing addDest.
		// Removing below runs in the reverse order, with remDest first.
		assertEquals(Arrays.asList("bAddDest", "bAddLoc", "bAddEdge", "addDest"), probe.signals(4));
		assertTrue(y.isEnabled());

		long begin = System.currentTimeMillis();
		manager.onDestinationRemoved(y);
		// Each bRem signal gets its two ok answers at once, so the whole removal is expected to
		// finish in less than one WAIT_TIME.
		assertTrue("each wait ended by two ok", System.currentTimeMillis() - begin
				< talvitec.test.robots.mapmanager.MapManager.WAIT_TIME);
		assertEquals(Arrays.asList("remDest", "bRemEdge", "bRemLoc", "bRemDest"), probe.signals(4));
		assertFalse(y.isEnabled());
		assertFalse(manager.isOccupied());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void mockupTogglesEdgesAndColoursRobotMovements() throws Exception {
		// The mockup gets its GUI built and attached before it is connected. The probe on 9422
		// then answers its bRem signals with two ok.
		talvitec.test.robots.mapmanagermockup.MapManager manager = new talvitec.test.robots.mapmanagermockup.MapManager();
		talvitec.test.robots.mapmanagermockup.GUI gui = new talvitec.test.robots.mapmanagermockup.GUI(manager);
		gui.initializeVisualization();
		manager.setGui(gui);
		manager.getNode().announceTopic("MapManager");
		manager.getNode().subscribeTopic("MapManager", manager.getMessageHandler());
		Probe probe = new Probe(9422, 9000, true, "MapManager");

		talvitec.test.robots.mapmanagermockup.MapEdge ab = null, ei = null;
		talvitec.test.robots.mapmanagermockup.MapPoint a = null, b = null;
		// Finds, by endpoint coordinates, the edge from (3,1) to a point at y 2 and the edge from
		// (2,1) to a point at x 1. A variable stays null when no edge matches it.
		for (talvitec.test.robots.mapmanagermockup.MapEdge edge : manager.getGraph().getEdges()) {
			talvitec.test.robots.mapmanagermockup.MapPoint src = manager.getGraph().getEndpoints(edge).getFirst();
			talvitec.test.robots.mapmanagermockup.MapPoint dest = manager.getGraph().getEndpoints(edge).getSecond();
			if (src.getX() == 3 && src.getY() == 1 && dest.getY() == 2) {
				ab = edge; a = src; b = dest;
			} else if (src.getX() == 2 && src.getY() == 1 && dest.getX() == 1) {
				ei = edge;
			}
		}
		assertTrue(manager.getSwitchableEdges().contains(ei));
		manager.onEdgeDisabled(ei);
		JSONObject removed = probe.next();
		assertEquals("bRemEdge", removed.get("SIGNAL"));
		// The edge is checked through its toSimpleString text, so the expected form depends on
		// that method.
		assertEquals("2,1:1,1:3:1", GlobalDeclarations.Edge.fromJSONObject((JSONObject) removed.get("SIGNAL_DATA")).toSimpleString());
		assertFalse(ei.isEnabled());
		manager.onEdgeEnabled(ei);
		assertEquals("bAddEdge", probe.next().get("SIGNAL"));
		assertTrue(ei.isEnabled());

		final talvitec.test.robots.mapmanagermockup.MapEdge used = ab;
		final talvitec.test.robots.mapmanagermockup.MapPoint from = a, to = b;
		JSONObject move = new JSONObject();
		move.put("position", GlobalDeclarations.b.toJSONObject());
		move.put("prevPos", GlobalDeclarations.a.toJSONObject());
		move.put("movement_started", true);
		// RiD names the robot. movement_started true marks the edge, its source and its target as
		// used by robot 1, and false resets them to -1.
		probe.publish("MapManager", "update_movement", move, "RiD", 1);
		await("movement started", () -> used.getUsedBy() == 1 && from.getUsedAsSrcBy() == 1 && to.getUsedAsDestBy() == 1);
		move.put("movement_started", false);
		probe.publish("MapManager", "update_movement", move, "RiD", 1);
		await("movement ended", () -> used.getUsedBy() == -1 && from.getUsedAsSrcBy() == -1 && to.getUsedAsDestBy() == -1);
		move.put("movement_started", true);
		// A move started by robot 0 followed by update_position with the same data frees the
		// source and leaves the edge and the target marked by robot 0.
		probe.publish("MapManager", "update_movement", move, "RiD", 0);
		probe.publish("MapManager", "update_position", move, "RiD", 0);
		await("position reached", () -> from.getUsedAsSrcBy() == -1 && to.getUsedAsDestBy() == 0 && used.getUsedBy() == 0);
	}

	@Test
	public void mockupWindowHasTheFileExitMenu() {
		talvitec.test.robots.mapmanagermockup.GUIWindow window = new talvitec.test.robots.mapmanagermockup.GUIWindow();
		assertNotNull("menu bar installed", window.getJMenuBar());
		assertEquals("File", window.getJMenuBar().getMenu(0).getText());
		assertSame(window.getMenuExit(), window.getJMenuBar().getMenu(0).getItem(0));
		window.dispose();
	}

	/** Shows "Saved" for 100 ms, then again for 2000 ms: the first message's timer must not clear the second. */
	private static void statusMessageIsClearedOnceAfterItsDuration(JFrame window, BiConsumer<String, Integer> display)
			throws Exception {
		// The status label is taken as the SOUTH component of the content pane's BorderLayout; any
		// other layout manager throws a ClassCastException.
		JLabel status = (JLabel) ((BorderLayout) window.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
		// The message is shown on the event thread, with its duration in milliseconds.
		SwingUtilities.invokeAndWait(() -> display.accept("Saved", 100));
		await("cleared after 100 ms", () -> status.getText().isEmpty());
		SwingUtilities.invokeAndWait(() -> display.accept("Saved", 2000));
		// 500 ms is five times the first message's 100 ms, so a first timer still running would
		// have cleared the text by now.
		Thread.sleep(500);
		assertEquals("still shown", "Saved", status.getText());
		await("cleared after 2000 ms", () -> status.getText().isEmpty());
		window.dispose();
	}

	@Test
	public void mapManagerStatusMessageIsClearedOnceAfterItsDuration() throws Exception {
		talvitec.test.robots.mapmanager.GUIWindow window = new talvitec.test.robots.mapmanager.GUIWindow();
		statusMessageIsClearedOnceAfterItsDuration(window, window::displayStatusBarMessage);
	}

	@Test
	public void mockupStatusMessageIsClearedOnceAfterItsDuration() throws Exception {
		talvitec.test.robots.mapmanagermockup.GUIWindow window = new talvitec.test.robots.mapmanagermockup.GUIWindow();
		statusMessageIsClearedOnceAfterItsDuration(window, window::displayStatusBarMessage);
	}
}
