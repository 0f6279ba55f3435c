package elteto.engine;

import elteto.ast.ASTNode;
import elteto.ast.TalvitecLexer;
import elteto.ast.TalvitecParser;
import elteto.gui.DummyEngine;
import elteto.template.ELocType;
import elteto.template.Edge;
import elteto.template.Location;
import elteto.types.Bool;
import elteto.types.Channel;
import elteto.types.Clock;
import elteto.types.Struct;
import elteto.types.TalvitecType;
import elteto.utility.Utility;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

import networking.PubSubNode;
import networking.Topics;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import taskgraph.TaskGraph;
import taskgraph.TaskGraphInterpreter;
import tools.GMLHelper;

/**
 * Runs a Talvitec model: keeps the current location of every process, fires enabled transitions
 * (handshake and broadcast synchronisation, committed and urgent locations, urgent channels,
 * invariants), lets time pass one unit at a time, feeds registered Synchronizers and keeps goal
 * statuses. start(port) runs it in real time and serves ElteTo monitors over a PubSubNode.
 */
public class ElteToEngine {

	public static final int DEFAULT_PORT = 9000;

	/**
	 * The model text as loaded, sent to monitors in SET_MODEL.
	 */
	private String model;
	/**
	 * Parses the model and holds its templates and interpreter; replaced on a model update.
	 */
	private DummyEngine engine;
	/**
	 * Current location of each process, keyed by the process's heap id, in heap id order.
	 */
	private LinkedHashMap<Integer, Location> locations;

	/**
	 * Channel ids index both lists: the name given to getChannel and the channel it evaluated to
	 * in the current model (null when the model has no such channel any more).
	 */
	private ArrayList<String> channelNames = new ArrayList<String>();
	private ArrayList<Channel> channels = new ArrayList<Channel>();
	private HashMap<Integer, Registration> registrations = new HashMap<Integer, Registration>();

	/**
	 * Goal texts with their status after the last step.
	 */
	private LinkedHashMap<String, Boolean> goals = new LinkedHashMap<String, Boolean>();
	/**
	 * Task graphs of the expressions parsed for the current model (goals, channel names,
	 * registered variables); null for a text that does not parse.
	 */
	private HashMap<String, TaskGraph> expressions = new HashMap<String, TaskGraph>();

	private Random random = new Random();
	/**
	 * Milliseconds of real time per model time unit.
	 */
	private long timeUnit = 1000;

	private PubSubNode node;
	/**
	 * Publications (topic, contents) waiting for the sender thread.
	 */
	private LinkedBlockingQueue<String[]> outbox = new LinkedBlockingQueue<String[]>();
	/**
	 * Set once a monitor has asked something. Until then nothing is published: no backlog builds
	 * up, and the sender never waits in publishMessage for a peer.
	 */
	private boolean served = false;
	private LinkedHashSet<Integer> moved = new LinkedHashSet<Integer>();
	private HashMap<Integer, String> publishedData = new HashMap<Integer, String>();
	private String publishedGoals = "";

	private static class Registration {
		Synchronizer synchronizer;
		String[] variables;

		Registration(Synchronizer synchronizer, String[] variables) {
			this.synchronizer = synchronizer;
			this.variables = variables;
		}
	}

	/**
	 * One process's part in a transition.
	 */
	private static class Part {
		int process;
		Edge edge;
		Channel channel;

		Part(int process, Edge edge, Channel channel) {
			this.process = process;
			this.edge = edge;
			this.channel = channel;
		}
	}

	/**
	 * An enabled transition: the lone edge or the sender first, then the receivers.
	 */
	private static class Move {
		ArrayList<Part> parts = new ArrayList<Part>();
		int channelId = -1;

		Move(Part first) {
			parts.add(first);
		}
	}

	public ElteToEngine(String model) {
		load(model, new DummyEngine(model));
	}

	private void load(String text, DummyEngine loaded) {
		model = text;
		engine = loaded;
		expressions.clear();
		locations = new LinkedHashMap<Integer, Location>();
		TreeMap<Integer, String> processes = new TreeMap<Integer, String>(engine.getInterpreter().getTemplates());
		for (Map.Entry<Integer, String> process : processes.entrySet()) {
			locations.put(process.getKey(), engine.getTemplates().get(process.getValue()).getStartingLocation());
		}
		for (int id = 0; id < channelNames.size(); id++) {
			channels.set(id, channelOf(channelNames.get(id)));
		}
		publishedData.clear();
		updateGoalStatuses();
	}

	/**
	 * Restarts from the given model, keeping goals, channel ids and registrations, and sends the
	 * new model to the monitors. A model that does not load leaves the running one in place.
	 */
	public synchronized void updateModel(String newModel) {
		DummyEngine loaded;
		try {
			loaded = new DummyEngine(newModel);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return;
		}
		load(newModel, loaded);
		moved.clear();
		sendModel();
		publishGoals(false);
	}

	public synchronized void setTimeUnit(long millis) {
		timeUnit = millis;
	}

	/**
	 * A copy of the current location of every process, keyed by heap id.
	 */
	public synchronized LinkedHashMap<Integer, Location> getLocations() {
		return new LinkedHashMap<Integer, Location>(locations);
	}

	/**
	 * A copy of every goal with its status after the last step.
	 */
	public synchronized LinkedHashMap<String, Boolean> getGoals() {
		return new LinkedHashMap<String, Boolean>(goals);
	}

	/*** Expressions ***/

	/**
	 * Parses the text as a goal expression (escaped first, as DummyEngine.checkGoal does).
	 */
	private TaskGraph parse(String text) {
		if (expressions.containsKey(text)) {
			return expressions.get(text);
		}
		TaskGraph task = null;
		try {
			TalvitecLexer lexer = new TalvitecLexer(new ANTLRStringStream(GMLHelper.escapeHtml(text)));
			TalvitecParser parser = new TalvitecParser(new CommonTokenStream(lexer));
			task = ((ASTNode.ChannelExpr) parser.singleExpressionGoal().getTree()).getFirst();
		} catch (RecognitionException | RuntimeException e) {
			task = null;
		}
		expressions.put(text, task);
		return task;
	}

	/**
	 * Evaluates the text over the globals with temporary=true; the caller reads the result and
	 * then calls clearTemporaryVars. Null when it does not parse or evaluate.
	 */
	private Object evaluate(String text) {
		TaskGraph task = parse(text);
		if (task == null) {
			return null;
		}
		try {
			return engine.getInterpreter().interpret(task, TaskGraphInterpreter.GLOBAL_SECTION, true);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private Channel channelOf(String name) {
		Object value = evaluate(name);
		engine.getInterpreter().clearTemporaryVars();
		return value instanceof Channel ? (Channel) value : null;
	}

	private static boolean isTrue(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof TalvitecType) {
			return ((TalvitecType) value).getValue() != 0;
		}
		if (value instanceof Integer) {
			return (Integer) value != 0;
		}
		return false;
	}

	/**
	 * Integer for an int or clock, Boolean for a bool, ArrayList for an array, a map of its
	 * fields for a struct.
	 */
	private static Object toJava(Object value) {
		if (value instanceof Bool) {
			return ((Bool) value).getValue() != 0;
		}
		if (value instanceof TalvitecType) {
			return ((TalvitecType) value).getValue();
		}
		if (value instanceof Struct) {
			// Arrays are Structs keyed by index.
			Map<Object, Object> members = ((Struct) value).getMembers();
			boolean array = !members.isEmpty();
			for (Object key : members.keySet()) {
				array &= key instanceof Integer;
			}
			if (array) {
				ArrayList<Object> list = new ArrayList<Object>();
				for (Object member : members.values()) {
					list.add(toJava(member));
				}
				return list;
			}
			LinkedHashMap<String, Object> fields = new LinkedHashMap<String, Object>();
			for (Map.Entry<Object, Object> member : members.entrySet()) {
				fields.put(String.valueOf(member.getKey()), toJava(member.getValue()));
			}
			return fields;
		}
		if (value != null && value.getClass().isArray()) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(toJava(Array.get(value, i)));
			}
			return list;
		}
		return value;
	}

	/*** Channels and synchronizers ***/

	/**
	 * Evaluates the name as an expression (such as "sAddDest[0]") and gives the channel it
	 * denotes an id, the same one each time; -1 when it denotes no channel.
	 */
	public synchronized int getChannel(String name) {
		Channel channel = channelOf(name);
		if (channel == null) {
			return -1;
		}
		for (int id = 0; id < channels.size(); id++) {
			if (channels.get(id) == channel) {
				return id;
			}
		}
		channelNames.add(name);
		channels.add(channel);
		return channels.size() - 1;
	}

	/**
	 * Makes the synchronizer a receiver on the channel: a send on it is enabled only while
	 * readyToReceive(id) holds, and firing it passes the named variables' values to receive.
	 */
	public synchronized void register(int id, Synchronizer synchronizer, String... variables) {
		if (id < 0 || id >= channels.size()) {
			return;
		}
		registrations.put(id, new Registration(synchronizer, variables));
	}

	private int registeredId(Channel channel) {
		for (Integer id : registrations.keySet()) {
			if (channels.get(id) == channel) {
				return id;
			}
		}
		return -1;
	}

	private HashMap<String, Object> collect(String[] variables) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		for (String variable : variables) {
			data.put(variable, toJava(evaluate(variable)));
			engine.getInterpreter().clearTemporaryVars();
		}
		return data;
	}

	/*** Semantics ***/

	/**
	 * Every edge leaving a current location whose guard holds, with the channel it synchronises
	 * on (null for none).
	 */
	private List<Part> enabledEdges() {
		TaskGraphInterpreter interpreter = engine.getInterpreter();
		ArrayList<Part> enabled = new ArrayList<Part>();
		for (Map.Entry<Integer, Location> current : locations.entrySet()) {
			int process = current.getKey();
			for (Edge edge : current.getValue().getEdges()) {
				if (edge.getGuard() != null) {
					boolean holds = isTrue(interpreter.interpret(edge.getGuard(), process, true));
					interpreter.clearTemporaryVars();
					if (!holds) {
						continue;
					}
				}
				Channel channel = null;
				if (edge.getSynchronization() != null) {
					Object value = interpreter.interpret(edge.getSynchronization(), process, true);
					interpreter.clearTemporaryVars();
					if (!(value instanceof Channel)) {
						continue;
					}
					channel = (Channel) value;
				}
				enabled.add(new Part(process, edge, channel));
			}
		}
		return enabled;
	}

	/**
	 * Adds to the move one receive on its channel from every other process that has one
	 * enabled (a random one where a process has several).
	 */
	private void addBroadcastReceivers(Move move, List<Part> enabled) {
		Part sender = move.parts.get(0);
		LinkedHashMap<Integer, ArrayList<Part>> receivers = new LinkedHashMap<Integer, ArrayList<Part>>();
		for (Part part : enabled) {
			if (part.channel == sender.channel && part.process != sender.process
					&& part.edge.getSyncType() == ASTNode.ESync.RECV) {
				if (!receivers.containsKey(part.process)) {
					receivers.put(part.process, new ArrayList<Part>());
				}
				receivers.get(part.process).add(part);
			}
		}
		for (ArrayList<Part> choices : receivers.values()) {
			move.parts.add(choices.get(random.nextInt(choices.size())));
		}
	}

	/**
	 * Every enabled transition, before the committed-location rule.
	 */
	private List<Move> enabledMoves() {
		List<Part> enabled = enabledEdges();
		ArrayList<Move> moves = new ArrayList<Move>();
		for (Part part : enabled) {
			if (part.channel == null) {
				moves.add(new Move(part));
				continue;
			}
			if (part.edge.getSyncType() != ASTNode.ESync.SEND) {
				continue;
			}
			int id = registeredId(part.channel);
			if (id != -1) {
				// The synchronizer is the receiver; on a broadcast channel the model's receivers
				// join in too.
				if (!registrations.get(id).synchronizer.readyToReceive(id)) {
					continue;
				}
				Move move = new Move(part);
				move.channelId = id;
				if (part.channel.isBroadcast()) {
					addBroadcastReceivers(move, enabled);
				}
				moves.add(move);
			} else if (part.channel.isBroadcast()) {
				Move move = new Move(part);
				addBroadcastReceivers(move, enabled);
				moves.add(move);
			} else {
				for (Part receiver : enabled) {
					if (receiver.channel == part.channel && receiver.process != part.process
							&& receiver.edge.getSyncType() == ASTNode.ESync.RECV) {
						Move move = new Move(part);
						move.parts.add(receiver);
						moves.add(move);
					}
				}
			}
		}
		return moves;
	}

	/**
	 * While a process is in a committed location, only moves with such a process in them.
	 */
	private List<Move> committedOnly(List<Move> moves) {
		boolean committed = false;
		for (Location location : locations.values()) {
			committed |= location.getLocType() == ELocType.COMMITTED;
		}
		if (!committed) {
			return moves;
		}
		ArrayList<Move> result = new ArrayList<Move>();
		for (Move move : moves) {
			for (Part part : move.parts) {
				if (locations.get(part.process).getLocType() == ELocType.COMMITTED) {
					result.add(move);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Runs the sender's update, hands the data to the synchronizer, runs the receivers' updates,
	 * moves every process taking part, then tells the synchronizer the transition is complete.
	 */
	private void fire(Move move) {
		TaskGraphInterpreter interpreter = engine.getInterpreter();
		Registration registration = move.channelId == -1 ? null : registrations.get(move.channelId);
		for (int i = 0; i < move.parts.size(); i++) {
			Part part = move.parts.get(i);
			if (part.edge.getUpdate() != null) {
				interpreter.interpret(part.edge.getUpdate(), part.process, false);
			}
			if (i == 0 && registration != null) {
				registration.synchronizer.receive(move.channelId, collect(registration.variables));
			}
		}
		for (Part part : move.parts) {
			locations.put(part.process, part.edge.getTarget());
			moved.add(part.process);
		}
		if (registration != null) {
			registration.synchronizer.accepted(move.channelId);
		}
	}

	private boolean fireEnabled() {
		List<Move> moves = committedOnly(enabledMoves());
		if (moves.isEmpty()) {
			return false;
		}
		fire(moves.get(random.nextInt(moves.size())));
		return true;
	}

	private static void collectClocks(Object value, Set<Clock> clocks) {
		if (value instanceof Clock) {
			clocks.add((Clock) value);
		} else if (value instanceof Struct) {
			for (Object member : ((Struct) value).getMembers().values()) {
				collectClocks(member, clocks);
			}
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				collectClocks(Array.get(value, i), clocks);
			}
		}
	}

	/**
	 * Lets one time unit pass when no transition is enabled, no process is in an urgent or
	 * committed location, no synchronisation on an urgent channel is enabled, and every current
	 * invariant holds with every clock one higher.
	 */
	private boolean delay() {
		List<Move> moves = enabledMoves();
		if (!committedOnly(moves).isEmpty()) {
			return false;
		}
		for (Location location : locations.values()) {
			if (location.getLocType() != ELocType.SIMPLE) {
				return false;
			}
		}
		for (Move move : moves) {
			if (move.parts.get(0).channel != null && move.parts.get(0).channel.isUrgent()) {
				return false;
			}
		}
		TaskGraphInterpreter interpreter = engine.getInterpreter();
		Set<Clock> clocks = Collections.newSetFromMap(new IdentityHashMap<Clock, Boolean>());
		for (HashMap<String, Object> section : interpreter.getHeap().values()) {
			for (Object value : section.values()) {
				collectClocks(value, clocks);
			}
		}
		for (Clock clock : clocks) {
			clock.setValue(clock.getValue() + 1, true);
		}
		boolean holds = true;
		for (Map.Entry<Integer, Location> current : locations.entrySet()) {
			if (holds && current.getValue().getInvariant() != null) {
				holds = isTrue(interpreter.interpret(current.getValue().getInvariant(), current.getKey(), true));
			}
		}
		interpreter.clearTemporaryVars();
		if (!holds) {
			return false;
		}
		for (Clock clock : clocks) {
			clock.setValue(clock.getValue() + 1, false);
		}
		return true;
	}

	/**
	 * One step: a random enabled transition fires, or else one time unit passes if it may. Goals
	 * are evaluated afterwards. Returns false when neither could happen.
	 */
	public synchronized boolean step() {
		boolean stepped = fireEnabled() || delay();
		afterStep();
		return stepped;
	}

	/*** Goals ***/

	private void updateGoalStatuses() {
		for (Map.Entry<String, Boolean> goal : goals.entrySet()) {
			goal.setValue(Boolean.TRUE.equals(evaluate(goal.getKey())));
			engine.getInterpreter().clearTemporaryVars();
		}
	}

	public synchronized void addGoal(String goal) {
		if (!goals.containsKey(goal)) {
			goals.put(goal, false);
			updateGoalStatuses();
		}
		publishGoals(true);
	}

	public synchronized void removeGoal(String goal) {
		goals.remove(goal);
		publishGoals(true);
	}

	private void afterStep() {
		updateGoalStatuses();
		for (Integer process : moved) {
			publishLocation(process);
		}
		moved.clear();
		publishData(TaskGraphInterpreter.GLOBAL_SECTION, false);
		for (Integer process : locations.keySet()) {
			publishData(process, false);
		}
		publishGoals(false);
	}

	/*** Serving ***/

	private void publish(String topic, JSONObject contents) {
		if (node != null && served) {
			outbox.add(new String[] { topic, contents.toJSONString() });
		}
	}

	@SuppressWarnings("unchecked")
	private void publishLocation(int process) {
		JSONObject contents = new JSONObject();
		contents.put("process", process);
		contents.put("location", locations.get(process).getId());
		publish(Topics.TRANSITION, contents);
	}

	/**
	 * Publishes the section's variables as text, when they changed since last published or when
	 * forced.
	 */
	@SuppressWarnings("unchecked")
	private void publishData(int section, boolean force) {
		JSONObject data = new JSONObject();
		HashMap<String, Object> variables = engine.getInterpreter().getHeapObject(section);
		if (variables != null) {
			for (Map.Entry<String, Object> variable : variables.entrySet()) {
				data.put(variable.getKey(), String.valueOf(variable.getValue()));
			}
		}
		String text = data.toJSONString();
		if (!force && text.equals(publishedData.get(section))) {
			return;
		}
		publishedData.put(section, text);
		JSONObject contents = new JSONObject();
		contents.put("process", section);
		contents.put("data", data);
		publish(Topics.UPDATE_DATA, contents);
	}

	/**
	 * Publishes every goal with its status; unless the list changed, only when a status did.
	 */
	@SuppressWarnings("unchecked")
	private void publishGoals(boolean updated) {
		JSONArray list = new JSONArray();
		for (Map.Entry<String, Boolean> goal : goals.entrySet()) {
			JSONObject item = new JSONObject();
			item.put("goal", goal.getKey());
			item.put("status", goal.getValue());
			list.add(item);
		}
		String text = list.toJSONString();
		if (!updated && text.equals(publishedGoals)) {
			return;
		}
		publishedGoals = text;
		JSONObject contents = new JSONObject();
		contents.put("updated", updated);
		contents.put("goals", list);
		publish(Topics.UPDATE_GOALS, contents);
	}

	/**
	 * SET_MODEL, then every process's location, then the data of the globals and every process.
	 */
	@SuppressWarnings("unchecked")
	private void sendModel() {
		JSONObject contents = new JSONObject();
		contents.put("model", model);
		publish(Topics.SET_MODEL, contents);
		for (Integer process : locations.keySet()) {
			publishLocation(process);
		}
		publishData(TaskGraphInterpreter.GLOBAL_SECTION, true);
		for (Integer process : locations.keySet()) {
			publishData(process, true);
		}
	}

	private synchronized void handle(String topic, String message) {
		served = true;
		Object parsed = JSONValue.parse(message);
		JSONObject contents = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
		if (Topics.GET_MODEL.equals(topic)) {
			sendModel();
		} else if (Topics.GET_GOALS.equals(topic)) {
			publishGoals(true);
		} else if (Topics.ADD_GOAL.equals(topic) && contents.get("goal") != null) {
			addGoal((String) contents.get("goal"));
		} else if (Topics.REM_GOAL.equals(topic) && contents.get("goal") != null) {
			removeGoal((String) contents.get("goal"));
		} else if (Topics.UPDATE_MODEL.equals(topic) && contents.get("model") != null) {
			updateModel((String) contents.get("model"));
		}
	}

	/**
	 * Opens a PubSubNode on the port, serves monitors and runs the model in real time, one model
	 * time unit per time unit set (a second by default).
	 */
	public synchronized void start(int port) {
		node = new PubSubNode("engine" + port, port);
		for (String topic : new String[] { Topics.SET_MODEL, Topics.TRANSITION, Topics.UPDATE_DATA, Topics.UPDATE_GOALS }) {
			node.announceTopic(topic);
		}
		for (String topic : new String[] { Topics.GET_MODEL, Topics.GET_GOALS, Topics.ADD_GOAL, Topics.REM_GOAL, Topics.UPDATE_MODEL }) {
			node.subscribeTopic(topic, new PubSubNode.MessageHandler(topic) {
				@Override
				public void onIncomingMessage(String message, Socket parent) {
					handle(getTopic(), message);
				}
			});
		}
		// publishMessage waits until a peer is ready, so only this thread calls it.
		Thread sender = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						String[] publication = outbox.take();
						node.publishMessage(publication[0], publication[1]);
					}
				} catch (InterruptedException e) {
					// ends the sender
				}
			}
		}, "ElteTo engine sender");
		sender.setDaemon(true);
		sender.start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				runSteps();
			}
		}, "ElteTo engine").start();
	}

	/**
	 * Fires enabled transitions as they come; when none is enabled, waits one time unit and lets
	 * the time pass.
	 */
	private void runSteps() {
		while (true) {
			boolean fired;
			long wait;
			try {
				synchronized (this) {
					fired = fireEnabled();
					if (fired) {
						afterStep();
					}
					wait = timeUnit;
				}
				if (!fired) {
					Thread.sleep(wait);
					synchronized (this) {
						if (delay()) {
							afterStep();
						}
					}
				}
			} catch (InterruptedException e) {
				return;
			} catch (RuntimeException e) {
				e.printStackTrace();
				try {
					Thread.sleep(timeUnit);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	/**
	 * Runs the model file on the port (default 9000) and serves monitors.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("Usage: ElteToEngine <model file> [port]");
			System.exit(1);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		ElteToEngine engine = new ElteToEngine(Utility.readFile(args[0]));
		engine.start(port);
		System.out.println("ElteTo engine runs " + args[0] + " on port " + port);
	}
}
