/*
 * Runs one peer of a publish/subscribe network that exchanges newline-delimited JSON messages over
 * TCP sockets. The constructor opens a server socket and starts an accept thread. Each accepted or
 * outgoing connection gets its own thread, which registers the socket, announces this node's
 * published topics, requests its subscribed topics, sends a ready message and then reads messages
 * until the stream ends. The handshake for a topic runs as ANNOUNCE from the publisher, SUBSCRIBE
 * from an interested peer, then SUBSCRIBED_TO back, and each side records the other's socket under
 * that topic. All shared maps and sets are guarded by locking the collection object itself.
 */
package networking;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class PubSubNode {
	public static final String NODE_ID = "NODE_ID";
	public static final String MESSAGE_TYPE = "MESSAGE_TYPE";
	public static final String TOPIC = "TOPIC";
	public static final String CONTENTS = "CONTENTS";
	public static final String SIGNAL = "SIGNAL";
	public static final String SIGNAL_DATA = "SIGNAL_DATA";
	
	public static final String ANNOUNCE = "ANNOUNCE";
	public static final String SUBSCRIBE = "SUBSCRIBE";
	public static final String UNSUBSCRIBE = "UNSUBSCRIBE";
	public static final String SUBSCRIBED_TO = "SUBSCRIBED_TO";	
	public static final String UNSUBSCRIBED_FROM = "UNSUBSCRIBED_FROM";
	public static final String NEW_PUBLICATION = "NEW_PUBLICATION";
	public static final String READY = "ready";
	/**
	 * Milliseconds a publication waits at most for a peer's ready message; after that no
	 * publication waits any more.
	 */
	public static final long READY_WAIT = 2000;
	
	/**
	 * Socket sets per topic: topicsPublished holds, for each topic this node announced, the peers
	 * that subscribed to it; topicsSubscribed holds, for each topic this node subscribed to, the
	 * peers confirmed as publishers.
	 */
	private String nodeId;
	private volatile ServerSocket serverSocket;
	private Set<Socket> connections; 
	
	/**
	 * Topics this node both announced and subscribed to, so publishMessage also hands its own
	 * publications to the local handler.
	 */
	private Set<String> localSubscriptions;
	
	private Map<String, LinkedHashSet<Socket>> topicsPublished;
	private Map<String, LinkedHashSet<Socket>> topicsSubscribed;
	private Map<String, MessageHandler> subscriptionHandlers;
	
	/**
	 * Set to true at construction and cleared either by a peer's ready message or by
	 * publishMessage once its wait ends.
	 */
	private AtomicBoolean inProcess = new AtomicBoolean();
	
	public PubSubNode (String nodeId, int serverPort) {
		this.nodeId = nodeId;
		// Synchronized wrappers still need an explicit lock on the wrapper while iterating, which
		// is why the methods below synchronize on these collections.
		connections = Collections.synchronizedSet(new LinkedHashSet<Socket>());
		localSubscriptions = Collections.synchronizedSet(new LinkedHashSet<String>());
		topicsPublished = Collections.synchronizedMap(new LinkedHashMap<String, LinkedHashSet<Socket>>());
		topicsSubscribed = Collections.synchronizedMap(new LinkedHashMap<String, LinkedHashSet<Socket>>());
		subscriptionHandlers = Collections.synchronizedMap(new LinkedHashMap<String, MessageHandler>());
		// A port that cannot be bound makes the constructor fail with an unchecked exception, and
		// no accept thread is started.
		try {
			serverSocket = new ServerSocket (serverPort);
		} catch (IOException e) {
			throw new UncheckedIOException (e);
		}
		
		inProcess.set(true);
		
		new Thread (new Runnable () {
			@Override
			public void run() {
				try {
					// Loops until accept throws, for example when the server socket is closed; the
					// error is printed and the thread ends.
					while (true) {
						final Socket socket = serverSocket.accept();
						new Thread (new Runnable () {
							@Override
							public void run() {
								// Registering first puts the socket into connections, so a later
								// announceTopic or subscribeTopic broadcast also reaches it.
								registerConnection (socket);
								announceExistingTopics (socket);
								subscribeExistingTopics (socket);
								connectionLoop (socket);
							}
						}).start();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public String getNodeId () {
		return nodeId;
	}
	
	public Socket connectToNode (String host, int port) {
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName (host);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		// Refuses to connect to this node's own port on a loopback or unresolved host; for example
		// "localhost" with the local server port returns null.
		if ((addr == null || addr.isLoopbackAddress ()) && (port == serverSocket.getLocalPort())) {
			return null;
		}
		
		// Ignore double connect
		synchronized (connections) {
			for (Socket socket : connections) {
				if (socket.getInetAddress ().equals(addr) &&
					(socket.getPort() == port)) {
					return socket;
				}
			}
		}
		
		try {
			final Socket socket = new Socket (host, port);			
			Thread thread = new Thread (new Runnable () {
				@Override
				public void run() {
					registerConnection (socket);
					announceExistingTopics (socket);
					subscribeExistingTopics (socket);
					connectionLoop (socket);
				}
			});
			thread.start();
			return socket;
		} catch (Exception e) {
			System.err.println("Unable to connect: " + host + ":" + port + " :" + e.getMessage());
			return null;
		}
	}
	
	private void registerConnection (Socket socket) {
		synchronized (connections) {
			connections.add (socket);
		}
	}
	
	/**
	 * Removes the socket from the connection set and from every per-topic set, so no later
	 * broadcast or publication targets it.
	 */
	public void unregisterConnection (Socket socket) {
		synchronized (connections) {
			connections.remove (socket);
		}
		
		synchronized (topicsSubscribed) {
			for (LinkedHashSet<Socket> sockets : topicsSubscribed.values()) {
				sockets.remove(socket);
			}
		}
		
		synchronized (topicsPublished) {
			for (LinkedHashSet<Socket> sockets : topicsPublished.values()) {
				sockets.remove(socket);
			}
		}
	}
	
	/**
	 * Reads one JSON message per line; the finally block unregisters and closes the socket however
	 * the loop ends.
	 */
	private void connectionLoop (Socket socket) {
		try {
			@SuppressWarnings("unused")
			PrintWriter out = new PrintWriter (socket.getOutputStream (), true);
			BufferedReader in = new BufferedReader (
					new InputStreamReader (socket.getInputStream ()));
			
			String line = null;
			while (true) {
				line = in.readLine ();

				if (line == null || socket.isClosed ()) {
					break;
				}

				processMessage (socket, line);
			}
		} catch (IOException e) {
			e.printStackTrace ();
		} finally {
			unregisterConnection (socket);
			try {
				socket.close ();
			} catch (IOException e) {
				e.printStackTrace ();
			}
		}
	}
	
	/**
	 * Each call wraps the stream in a new auto-flushing writer; a socket already closed is
	 * unregistered instead of written to.
	 */
	private void sendMessage (Socket socket, String message) {
		try {
			if (socket.isClosed ()) {
				unregisterConnection (socket);
				return;
			}
			
			PrintWriter out = new PrintWriter (socket.getOutputStream (), true);
			out.println (message);
			out.flush ();			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void processMessage (Socket socket, String message) {
		if (message == null) return;
		
		// Unparsable text gives null from JSONValue.parse, so it is dropped like an empty object.
		JSONObject msg = (JSONObject) JSONValue.parse (message);
		if (msg == null || msg.isEmpty()) {
			return;
		}
		
		String command = (String) msg.get (MESSAGE_TYPE);
		String topic = (String) msg.get (TOPIC);
		String contents = (String) msg.get (CONTENTS);
		
		// Publisher-side commands are ANNOUNCE-driven replies, SUBSCRIBE and UNSUBSCRIBE;
		// subscriber-side ones are SUBSCRIBED_TO and NEW_PUBLICATION.
		if (ANNOUNCE.equals(command)) {
			checkAnnouncement(socket, topic);
		} else if (SUBSCRIBE.equals(command)) {
			addSubscriber (socket, topic);
		} else if (UNSUBSCRIBE.equals(command)) {
			removeSubscriber(socket, topic);
		} else if (SUBSCRIBED_TO.equals(command)) {
			addPublisher(socket, topic);
		} else if (UNSUBSCRIBED_FROM.equals(command)) {
			// Not currently used
		}  else if (READY.equals(command)) {
			inProcess.set(false);
		} else if (NEW_PUBLICATION.equals(command)) {
			handlePublishedMessage(socket, topic, contents);
		}
	}
	
	/**
	 * Keeps an existing subscriber set when a topic is announced again, and marks the topic for
	 * local delivery if a handler is already registered.
	 */
	public void announceTopic (String topic) {
		JSONObject msg = new JSONObject ();
		msg.put (NODE_ID, nodeId);
		msg.put (MESSAGE_TYPE, ANNOUNCE);
		msg.put (TOPIC, topic);
		
		String jsonString = msg.toJSONString ();
		
		synchronized (topicsPublished) {
			if (!topicsPublished.containsKey (topic) ||
				topicsPublished.get (topic) == null) {
				topicsPublished.put (topic, new LinkedHashSet <Socket>());
			}
		}
		
		if (subscriptionHandlers.containsKey (topic)) {
			localSubscriptions.add (topic);
		}
		
		synchronized (connections) {
			for (Socket socket : connections) {
				synchronized (socket) {
					sendMessage (socket, jsonString);
				}
			}
		}
	}
	
	/**
	 * Reuses one JSON object, overwriting its topic field for each published topic before
	 * serializing it.
	 */
	private void announceExistingTopics (Socket socket) {
		JSONObject msg = new JSONObject();
		msg.put (NODE_ID, nodeId);
		msg.put (MESSAGE_TYPE, ANNOUNCE);
		
		synchronized (topicsPublished) {
			for (String topic : topicsPublished.keySet()) {
				msg.put(TOPIC, topic);
				String jsonString = msg.toJSONString ();
				synchronized (socket) {
					sendMessage (socket, jsonString);
				}
			}
		}
	}
	
	public void publishMessage (String topic, String message) {
		JSONObject msg = new JSONObject ();
		msg.put (NODE_ID, nodeId);
		msg.put (MESSAGE_TYPE, NEW_PUBLICATION);
		msg.put (TOPIC, topic);
		msg.put (CONTENTS, message);
		
		String jsonString = msg.toJSONString ();
		
		// With READY_WAIT of 2000 the loop spins until the ready flag clears or two seconds have
		// passed, whichever comes first.
		long end = System.currentTimeMillis () + READY_WAIT;
		while (inProcess.get () && System.currentTimeMillis () < end) {
			// Busy-wait
		}
		inProcess.set (false);
		
		synchronized (topicsPublished) {
			// A topic this node never announced is neither sent to peers nor delivered to its own
			// handler.
			if (!topicsPublished.containsKey(topic) || topicsPublished.get(topic) == null) {
				return;
			}
			
			for (Socket socket : topicsPublished.get (topic)) {
				synchronized (socket) {
					sendMessage (socket, jsonString);
				}
			}
		}
		
		// Local delivery passes null as the parent socket, so a handler can tell its own node's
		// publications from remote ones.
		synchronized (localSubscriptions) {
			if (!localSubscriptions.contains (topic)) {
				return;
			}
			
			synchronized (subscriptionHandlers) {
				MessageHandler handler = subscriptionHandlers.get(topic);
				if (handler != null) {
					handler.onIncomingMessage(message, null);
				}
			}
		}
	}
	
	/**
	 * Sends SUBSCRIBE to every connection, not only publishers; only peers that announced the
	 * topic answer, through addSubscriber.
	 */
	public void subscribeTopic (String topic, MessageHandler handler) {
		JSONObject msg = new JSONObject();
		msg.put (NODE_ID, nodeId);
		msg.put (MESSAGE_TYPE, SUBSCRIBE);
		msg.put (TOPIC, topic);
		
		String jsonString = msg.toJSONString();
		
		synchronized (topicsSubscribed) {
			if (!topicsSubscribed.containsKey(topic)) {
				topicsSubscribed.put(topic, new LinkedHashSet<Socket>());
			}

			synchronized (connections) {
				for (Socket socket : connections) {
					sendMessage(socket, jsonString);
				}
			}
		}

		// A second subscription to the same topic replaces the earlier handler.
		synchronized (subscriptionHandlers) {
			subscriptionHandlers.put(topic, handler);
		}
		
		synchronized (topicsPublished) {
			if (topicsPublished.containsKey (topic)) {
				synchronized (localSubscriptions) {
					localSubscriptions.add (topic);
				}
			}
		}
	}
	
	/**
	 * The ready message goes last, after every subscription request, and clears the peer's
	 * inProcess flag when processed.
	 */
	private void subscribeExistingTopics (Socket socket) {
		JSONObject msg = new JSONObject();
		msg.put(NODE_ID, nodeId);
		msg.put(MESSAGE_TYPE, SUBSCRIBE);
		
		synchronized (topicsSubscribed) {
			for (String topic : topicsSubscribed.keySet ()) {
				msg.put(TOPIC, topic);
				String jsonString = msg.toJSONString ();
				synchronized (socket) {				
					sendMessage(socket, jsonString);
				}
			}
		}
		
		msg = new JSONObject();
		msg.put(NODE_ID, nodeId);
		msg.put(MESSAGE_TYPE, READY);
		
		synchronized (socket) {
			sendMessage(socket, msg.toJSONString ());
		}
	}
	
	/**
	 * Confirmations for topics this node is not subscribed to are ignored.
	 */
	private void addPublisher (Socket socket, String topic) {
		synchronized (topicsSubscribed) {
			if (!topicsSubscribed.containsKey (topic)) {
				return;
			}
			
			topicsSubscribed.get (topic).add (socket);
		}
	}
	
	/**
	 * UNSUBSCRIBE goes only to confirmed publishers; the topic entry and its handler are then
	 * dropped.
	 */
	public void unsubscribeTopic (String topic) {
		JSONObject msg = new JSONObject();
		msg.put(NODE_ID, nodeId);
		msg.put(MESSAGE_TYPE, UNSUBSCRIBE);
		msg.put(TOPIC, topic);
		
		String jsonString = msg.toJSONString ();		
		synchronized (topicsSubscribed) {
			if (!topicsSubscribed.containsKey(topic)) {
				return;
			}
			
			if (topicsSubscribed.get(topic) != null) {
				for (Socket socket : topicsSubscribed.get(topic)) {
					sendMessage(socket, jsonString);
				}
			}
			
			topicsSubscribed.remove (topic);
		}
		
		synchronized (subscriptionHandlers) {
			subscriptionHandlers.remove(topic);
		}
	}
	
	/**
	 * Answers a peer's announcement with SUBSCRIBE to that peer alone, covering topics announced
	 * after this node subscribed.
	 */
	private void checkAnnouncement (Socket socket, String topic) {
		synchronized (topicsSubscribed) {
			if (!topicsSubscribed.containsKey(topic)) {
				return;
			}
			
			JSONObject msg = new JSONObject ();
			msg.put (NODE_ID, nodeId);
			msg.put (MESSAGE_TYPE, SUBSCRIBE);
			msg.put (TOPIC, topic);
			
			String jsonString = msg.toJSONString ();
			sendMessage (socket, jsonString);
		}
	}
	
	/**
	 * The handler runs on the connection's reader thread while both the socket and the handler map
	 * are locked.
	 */
	private void handlePublishedMessage (Socket socket, String topic, String message) {
		synchronized (socket) {
			synchronized (subscriptionHandlers) {
				if (!subscriptionHandlers.containsKey(topic)) {
					return;
				}
				
				subscriptionHandlers.get(topic).onIncomingMessage (message, socket);
			}
		}
	}
	
	/**
	 * SUBSCRIBED_TO is sent once per socket and topic; a repeated SUBSCRIBE from the same socket
	 * is ignored.
	 */
	private void addSubscriber (Socket socket, String topic) {
		synchronized (topicsPublished) {
			if (!topicsPublished.containsKey(topic)) {
				return;
			}
			
			if (!topicsPublished.get(topic).contains(socket)) {
				JSONObject msg = new JSONObject();
				msg.put(NODE_ID, nodeId);
				msg.put(MESSAGE_TYPE, SUBSCRIBED_TO);
				msg.put(TOPIC, topic);
				
				String jsonString = msg.toJSONString ();
				sendMessage (socket, jsonString);
				
				topicsPublished.get (topic).add (socket);
			}
		}
	}
	
	/**
	 * Only a socket already recorded as subscriber receives UNSUBSCRIBED_FROM before being
	 * removed.
	 */
	private void removeSubscriber (Socket socket, String topic) {
		synchronized (topicsPublished) {
			if (!topicsPublished.containsKey(topic)) {
				return;
			}
			
			if (topicsPublished.get(topic).contains(socket)) {
				JSONObject msg = new JSONObject();
				msg.put(NODE_ID, nodeId);
				msg.put(MESSAGE_TYPE, UNSUBSCRIBED_FROM);
				msg.put(TOPIC, topic);
				
				String jsonString = msg.toJSONString ();
				sendMessage (socket, jsonString);
				
				topicsPublished.get (topic).remove (socket);
			}
		}
	}
	
	/**
	 * PubSubNode keys handlers by the topic passed to subscribeTopic, not by this class's own
	 * topic field.
	 */
	public static abstract class MessageHandler {
		protected String topic;
		
		public MessageHandler (String topic) {
			this.topic = topic;
		}

		public String getTopic () {
			return topic;
		}

		public void setTopic (String topic) {
			this.topic = topic;
		}
		
		/**
		 * parent is the socket the publication arrived on, or null for a publication made by the
		 * same node.
		 */
		public abstract void onIncomingMessage (String message, Socket parent);
	}
}
