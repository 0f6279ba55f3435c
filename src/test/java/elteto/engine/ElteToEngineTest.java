/*
 * Runs ElteToEngine one step at a time over small models from the /engine resources. After each
 * step it checks where every process is and how each goal stands. The tests cover handshake and
 * broadcast synchronisation, committed locations, and clock guards with invariants. They also
 * cover a Synchronizer registered on a channel element and the networked start mode answering
 * GET_MODEL. Each test builds its own engine from the model text.
 */
package elteto.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import elteto.template.Location;

import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import networking.PubSubNode;
import networking.Topics;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class ElteToEngineTest {

	private static String model(String name) {
		InputStream in = ElteToEngineTest.class.getResourceAsStream("/engine/" + name);
		// "\\A" matches only the start of the input, so next() returns the whole resource as one
		// token.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.next();
		scanner.close();
		return text;
	}

	/** The current location names of all processes, in heap id order. */
	private static String where(ElteToEngine engine) {
		ArrayList<String> names = new ArrayList<String>();
		for (Location location : engine.getLocations().values()) {
			names.add(location.getName());
		}
		return names.toString();
	}

	@Test
	public void handshakeWaitsForAnEnabledReceiverAndRunsTheSendersUpdateFirst() {
		ElteToEngine engine = new ElteToEngine(model("handshake.xml"));
		engine.addGoal("y == 2");
		assertEquals("[s0, r0, o0]", where(engine));
		// c! has no enabled c? yet, so only O's internal edge can fire.
		assertTrue(engine.step());
		assertEquals("[s0, r0, o1]", where(engine));
		assertFalse(engine.getGoals().get("y == 2"));
		// The second step is the handshake: sender and receiver move together, and y == 2 holding
		// afterwards shows the order in which their updates ran.
		assertTrue(engine.step());
		assertEquals("[s1, r1, o1]", where(engine));
		assertTrue(engine.getGoals().get("y == 2"));
	}

	@Test
	public void broadcastTakesEveryEnabledReceiverOnly() {
		ElteToEngine engine = new ElteToEngine(model("broadcast.xml"));
		engine.addGoal("heard == 1");
		assertTrue(engine.step());
		// Only the receiver whose edge is enabled moves (to y1) while the other stays at n0, and
		// heard == 1 shows that exactly one receiver update ran.
		assertEquals("[s1, y1, n0]", where(engine));
		assertTrue(engine.getGoals().get("heard == 1"));
	}

	@Test
	public void aCommittedLocationGoesFirst() {
		// Either edge alone would do; the choice is random, so try it a number of times.
		String text = model("committed.xml");
		// Each run builds a fresh engine from the same text, so every run is a new random choice.
		for (int i = 0; i < 20; i++) {
			ElteToEngine engine = new ElteToEngine(text);
			assertTrue(engine.step());
			assertEquals("[q0, p1]", where(engine));
		}
	}

	@Test
	public void clockGuardWaitsAndInvariantStopsTime() {
		ElteToEngine engine = new ElteToEngine(model("clock.xml"));
		engine.addGoal("t == 3");
		// With no edge enabled, a step lets time pass by one unit, as the comments count t.
		assertTrue(engine.step()); // t = 1
		assertTrue(engine.step()); // t = 2
		assertEquals("[l0]", where(engine));
		assertTrue(engine.step()); // t >= 2 holds
		assertEquals("[l1]", where(engine));
		assertTrue(engine.step()); // t = 3
		// t = 4 would break t <= 3, and nothing is enabled.
		assertFalse(engine.step());
		assertEquals("[l1]", where(engine));
		assertTrue(engine.getGoals().get("t == 3"));
	}

	@Test
	public void goalStatusFollowsEachStepAndAGoalThatDoesNotParseIsFalse() {
		ElteToEngine engine = new ElteToEngine(model("handshake.xml"));
		engine.addGoal("x ==");
		engine.addGoal("!open && x == 0");
		// Goals are evaluated when added, before any step.
		assertTrue(engine.getGoals().get("!open && x == 0"));
		engine.step();
		assertFalse(engine.getGoals().get("!open && x == 0"));
		// A goal that does not parse is kept with status false rather than refused, until
		// removeGoal drops it.
		assertFalse(engine.getGoals().get("x =="));
		engine.removeGoal("x ==");
		assertEquals("[!open && x == 0]", engine.getGoals().keySet().toString());
	}

	@Test
	public void aSynchronizerReceivesTheRegisteredValuesWhenReady() {
		ElteToEngine engine = new ElteToEngine(model("synchronizer.xml"));
		final List<String> events = new ArrayList<String>();
		final boolean[] ready = { false };
		final HashMap<String, Object> received = new HashMap<String, Object>();
		// getChannel gives an id for an element of a channel array. It gives -1 for a name that is
		// not a channel and for one that does not exist. The same name always gives the same id,
		// and different indices give different ids.
		int out = engine.getChannel("out[1]");
		assertEquals(-1, engine.getChannel("pos"));
		assertEquals(-1, engine.getChannel("nothing[0]"));
		assertEquals(out, engine.getChannel("out[1]"));
		assertTrue(out != engine.getChannel("out[0]"));
		// The names after the synchronizer are the variables whose values are sent on each
		// receive, keyed by those same names.
		engine.register(out, new Synchronizer() {
			@Override
			public boolean readyToReceive(int channelId) {
				return ready[0];
			}

			@Override
			public void receive(int channelId, HashMap<String, Object> data) {
				events.add("receive " + channelId);
				received.putAll(data);
			}

			@Override
			public void accepted(int channelId) {
				events.add("accepted " + channelId);
			}
		}, "pos.x", "flag", "arr");
		// Not ready: the send is not enabled, so time passes instead.
		assertTrue(engine.step());
		assertEquals("[l0]", where(engine));
		assertTrue(events.isEmpty());
		ready[0] = true;
		assertTrue(engine.step());
		assertEquals("[l1]", where(engine));
		// receive comes before accepted, and an array arrives as a list of its values.
		assertEquals(Arrays.asList("receive " + out, "accepted " + out), events);
		assertEquals(5, received.get("pos.x"));
		assertEquals(true, received.get("flag"));
		assertEquals(new ArrayList<Object>(Arrays.asList(3, 4)), received.get("arr"));
	}

	@Test
	public void startServesTheModelAndLocationsOnGetModel() throws Exception {
		String text = model("clock.xml");
		ElteToEngine engine = new ElteToEngine(text);
		// A long time unit, so the location reported below is still the initial l0.
		engine.setTimeUnit(60000);
		engine.start(9311);
		final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
		PubSubNode monitor = new PubSubNode("monitor", 0);
		monitor.announceTopic(Topics.GET_MODEL);
		for (String topic : new String[] { Topics.SET_MODEL, Topics.TRANSITION }) {
			monitor.subscribeTopic(topic, new PubSubNode.MessageHandler(topic) {
				@Override
				public void onIncomingMessage(String message, Socket parent) {
					received.add(getTopic() + " " + message);
				}
			});
		}
		assertNotNull(monitor.connectToNode("localhost", 9311));
		String first = null;
		// GET_MODEL is repeated up to 30 times, 300 ms apart, because a publish sent before the
		// link is ready may get no answer.
		for (int i = 0; i < 30 && first == null; i++) {
			monitor.publishMessage(Topics.GET_MODEL, "{}");
			first = received.poll(300, TimeUnit.MILLISECONDS);
		}
		assertNotNull(first);
		assertTrue(first.startsWith(Topics.SET_MODEL + " "));
		JSONObject setModel = (JSONObject) JSONValue.parse(first.substring(Topics.SET_MODEL.length() + 1));
		assertEquals(text, setModel.get("model"));
		// After SET_MODEL the engine sends a TRANSITION for the first process; the process id is
		// compared as a Long because json-simple parses integers as Long.
		String transition = received.poll(2, TimeUnit.SECONDS);
		JSONObject location = (JSONObject) JSONValue.parse(transition.substring(Topics.TRANSITION.length() + 1));
		assertEquals("l0", location.get("location"));
		assertEquals(engine.getLocations().keySet().iterator().next().longValue(), location.get("process"));
	}
}
