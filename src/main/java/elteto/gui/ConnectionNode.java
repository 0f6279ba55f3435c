package elteto.gui;

import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import networking.GoalStatus;
import networking.PubSubNode;
import networking.Topics;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The link of one device row to the engine of its device. It asks the engine for its model and
 * goals, passes the engine's messages to the row and the goal data, and publishes goals and model
 * updates to the engine.
 */
public class ConnectionNode {

	/**
	 * How often, and how many milliseconds apart, the model and the goals are asked for until the
	 * model arrives; the first asks may go out before the engine has taken our subscriptions.
	 */
	static final int REQUESTS = 10;
	static final long REQUEST_INTERVAL = 300;

	private Device device;
	private PubSubNode node;
	private volatile Socket socket;
	private volatile boolean modelReceived = false;
	private volatile boolean disposed = false;

	/**
	 * Incoming messages in arrival order, as {topic, contents}. One thread hands them to the Swing
	 * event thread one at a time and waits for each, so whatever a message queues there (the row
	 * builds its model window later) comes before the next message.
	 */
	private LinkedBlockingQueue<String[]> messages = new LinkedBlockingQueue<String[]>();
	private Thread dispatcher;

	public ConnectionNode(Device device) {
		this.device = device;
		// Port 0: any free port for this node's own server socket.
		node = new PubSubNode("monitor:" + device.getName() + ":" + System.identityHashCode(this), 0);

		node.announceTopic(Topics.GET_MODEL);
		node.announceTopic(Topics.GET_GOALS);
		node.announceTopic(Topics.ADD_GOAL);
		node.announceTopic(Topics.REM_GOAL);
		node.announceTopic(Topics.UPDATE_MODEL);

		subscribe(Topics.SET_MODEL);
		subscribe(Topics.TRANSITION);
		subscribe(Topics.UPDATE_DATA);
		subscribe(Topics.UPDATE_GOALS);

		dispatcher = new Thread(new Runnable() {
			public void run() {
				dispatch();
			}
		}, "ConnectionNode " + device.getName());
		dispatcher.setDaemon(true);
		dispatcher.start();
	}

	private void subscribe(String topic) {
		node.subscribeTopic(topic, new PubSubNode.MessageHandler(topic) {
			@Override
			public void onIncomingMessage(String message, Socket parent) {
				receive(getTopic(), message);
			}
		});
	}

	/**
	 * Queues a message from the engine for the Swing event thread; runs on the socket's thread.
	 */
	void receive(String topic, String contents) {
		if(!disposed) {
			messages.add(new String[] { topic, contents });
		}
	}

	private void dispatch() {
		while(!disposed) {
			try {
				final String[] message = messages.take();
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						if(!disposed) {
							handleMessage(message[0], message[1]);
						}
					}
				});
			} catch (InterruptedException e) {
				return;
			} catch (InvocationTargetException e) {
				// A message that cannot be handled is dropped; the next ones still are handled.
				e.getCause().printStackTrace();
			}
		}
	}

	/**
	 * Runs on the Swing event thread.
	 */
	private void handleMessage(String topic, String contents) {
		JSONObject msg = (JSONObject) JSONValue.parse(contents);
		if(msg == null) {
			return;
		}
		PanelDeviceRow row = device.getPanel();
		if(Topics.SET_MODEL.equals(topic)) {
			modelReceived = true;
			row.setTalvitecModel((String) msg.get("model"));
		} else if(Topics.TRANSITION.equals(topic)) {
			row.setTransition(((Number) msg.get("process")).intValue(), (String) msg.get("location"));
		} else if(Topics.UPDATE_DATA.equals(topic)) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.putAll((Map<String, Object>) msg.get("data"));
			row.updateData(((Number) msg.get("process")).longValue(), data);
		} else if(Topics.UPDATE_GOALS.equals(topic)) {
			LinkedList<GoalStatus> status = new LinkedList<GoalStatus>();
			for(Object object:(JSONArray) msg.get("goals")) {
				JSONObject goal = (JSONObject) object;
				status.add(new GoalStatus((String) goal.get("goal"), (Boolean) goal.get("status")));
			}
			ElteTo.goals.updateStatus(status, device, (Boolean) msg.get("updated"));
			refreshGoals();
		}
	}

	/**
	 * Connects to the device's url (host:port) and asks for its model and goals. When the device
	 * cannot be reached, nothing else happens: the row stays disconnected and shows Refresh.
	 */
	public void connect() {
		if(disposed) {
			return;
		}
		String host;
		int port;
		try {
			URI url = new URI("my://" + device.getUrl());
			host = url.getHost();
			port = url.getPort();
		} catch (URISyntaxException e) {
			System.err.println("Wrong URL: " + device.getUrl());
			return;
		}
		if(host == null || port == -1) {
			System.err.println("Wrong URL: " + device.getUrl());
			return;
		}
		socket = node.connectToNode(host, port);
		if(socket == null) {
			return;
		}
		modelReceived = false;
		// publishMessage waits for the engine's handshake, so the asks are sent from their own
		// thread.
		Thread requests = new Thread(new Runnable() {
			public void run() {
				for(int i = 0; i < REQUESTS && !modelReceived && !disposed; i++) {
					publish(Topics.GET_MODEL, new JSONObject());
					publish(Topics.GET_GOALS, new JSONObject());
					try {
						Thread.sleep(REQUEST_INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		requests.setDaemon(true);
		requests.start();
	}

	/**
	 * Closes the link to the engine; messages still on their way are dropped. The device's goals
	 * are no longer known, so they leave the goal data.
	 */
	public void dispose() {
		disposed = true;
		dispatcher.interrupt();
		Socket s = socket;
		if(s != null) {
			try {
				s.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			node.unregisterConnection(s);
		}
		ElteTo.goals.removeGoals(device);
		refreshGoals();
	}

	public void addGoal(String goal) {
		JSONObject msg = new JSONObject();
		msg.put("goal", goal);
		publish(Topics.ADD_GOAL, msg);
	}

	public void removeGoal(String goal) {
		JSONObject msg = new JSONObject();
		msg.put("goal", goal);
		publish(Topics.REM_GOAL, msg);
	}

	public void updateModel(String model) {
		JSONObject msg = new JSONObject();
		msg.put("model", model);
		publish(Topics.UPDATE_MODEL, msg);
	}

	private void publish(String topic, JSONObject contents) {
		if(!disposed && socket != null) {
			node.publishMessage(topic, contents.toJSONString());
		}
	}

	/**
	 * Refreshes the goal manager's goal table, if it has been opened.
	 */
	private static void refreshGoals() {
		if(FrameGoals.tableGoals != null) {
			((AbstractTableModel) FrameGoals.tableGoals.getModel()).fireTableDataChanged();
		}
	}
}
