/*
 * Runs one delivery robot that shares a table of position locks with peer robots and drives its
 * motion through a LazyRobotMover child process. Peers talk over short TCP connections, each
 * carrying one text line. The constructor loads settings, starts the mover and then the listener
 * thread, sends REGISTER to every configured peer, and broadcasts the lock on its start position.
 * The listener starts before REGISTER so that STATUS replies sent to selfPort can be accepted.
 * Incoming UPDATE, REGISTER and STATUS commands write into positionLocks, which both threads
 * access under a lock on that map, and the move-choice methods combine it with WorldMap's cost
 * table.
 */
package talvitec.test.robots.robot;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeliveryRobot {
	
	public static final String DEFAULT_CONFIG = "robot.properties";
	public static final String START_POSITION = "startPosition";
	public static final int DEFAULT_START_POSITION = 0;
	public static final String ROBOT_ID = "robotId";
	public static final int DEFAULT_ROBOT_ID = 0;
	public static final String SELF_ADDRESS = "selfAddress";
	public static final String DEFAULT_SELF_ADDRESS = "localhost";
	public static final String SELF_PORT = "selfPort";
	public static final int DEFAULT_SELF_PORT = 8011;
	public static final String NOTIFICATIONS_RECIPIENTS = "notificationsRecipients";
	public static final String DEFAULT_NOTIFICATIONS_RECIPIENTS = "";
	public static final String TASKMANAGER_ADDRESS = "taskManagerAddress";
	public static final String DEFAULT_TASKMANAGER_ADDRESS = "localhost";
	public static final String TASKMANAGER_PORT = "taskManagerPort";
	public static final int DEFAULT_TASKMANAGER_PORT = 8000;
	public static final String ROS_PREFIX = "rosPrefix";
	/**
	 * Lock value for the free position.
	 */
	public static final int Free = -1;
	/**
	 * Value in `newPackage` indicating the robot has no packages to deliver
	 */
	public static final int Empty = -1;
	private int robotId;
	private int myPosition;
	private int newPackage = Empty;
	private int myDestination = Free;
	/**
	 * Number of consecutive Wait results from nextMove; lockNextPosition resets it to zero.
	 */
	private int waitCount = 0;
	private int pathCount = 0;
	/**
	 * Heading passed to WorldMap.navigate in main as the starting orientation.
	 */
	private int myOrientation = WorldMap.West;
	private String taskManagerAddress;
	private int taskManagerPort;
	private LazyRobotMover mover;
	private String selfAddress;
	private int selfPort;
	/**
	 * Peers that receive every outgoing message; after construction this is the
	 * CopyOnWriteArrayList from constructRecipients, so the listener thread can add peers while
	 * updateLock iterates.
	 */
	private List<RobotProxy> recipients;
	private Thread listenerThread;
	/**
	 * Maps each position index to the id of the robot holding it, or Free; every access
	 * synchronizes on this map.
	 */
	private Map<Integer, Integer> positionLocks;
	private WorldMap worldMap;

	public DeliveryRobot(WorldMap worldMap) {
		this(null, worldMap);
	}
	public DeliveryRobot(String configPath, WorldMap worldMap) {
		this.worldMap = worldMap;
		// One entry per key of the map connections, all starting Free; LinkedHashMap keeps that
		// order, which is the order of STATUS replies and of the logged lock table.
		this.positionLocks = new LinkedHashMap<Integer, Integer>();
		for (Integer key : worldMap.getMapConnections().keySet()) {
			positionLocks.put(key, Free);
		}
		this.robotId = DEFAULT_ROBOT_ID;
		this.myPosition = DEFAULT_START_POSITION;
		this.taskManagerAddress = DEFAULT_TASKMANAGER_ADDRESS;
		this.taskManagerPort = DEFAULT_TASKMANAGER_PORT;
		this.selfAddress = DEFAULT_SELF_ADDRESS;
		this.selfPort = DEFAULT_SELF_PORT;
		this.recipients = new LinkedList<RobotProxy>();
		String ROS_Prefix = "";
		String recipientsString = DEFAULT_NOTIFICATIONS_RECIPIENTS;
		Properties config = new Properties();
		if (configPath == null) {
			configPath = DEFAULT_CONFIG;
		}
		// If the file cannot be opened the IOException is only printed and every default stays in
		// place.
		try (FileInputStream configStream = new FileInputStream(configPath)) {
			config.load(configStream);
			robotId = Integer.parseInt(
					config.getProperty(ROBOT_ID, Integer.toString(DEFAULT_ROBOT_ID)));
			myPosition = Integer.parseInt(
					config.getProperty(START_POSITION, Integer.toString(DEFAULT_START_POSITION)));
			taskManagerAddress = config.getProperty(TASKMANAGER_ADDRESS, DEFAULT_TASKMANAGER_ADDRESS);
			taskManagerPort = Integer.parseInt(config.getProperty(TASKMANAGER_PORT, Integer.toString(DEFAULT_TASKMANAGER_PORT)));
			selfAddress = config.getProperty(SELF_ADDRESS, DEFAULT_SELF_ADDRESS);
			selfPort = Integer.parseInt(config.getProperty(SELF_PORT, Integer.toString(DEFAULT_SELF_PORT)));
			recipientsString = config.getProperty(NOTIFICATIONS_RECIPIENTS, DEFAULT_NOTIFICATIONS_RECIPIENTS);
			ROS_Prefix = config.getProperty(ROS_PREFIX, "");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			// A malformed number stops the reads at that property: values parsed before it are
			// kept and later ones keep their defaults, e.g. a bad selfPort leaves the recipients
			// list and ROS prefix empty.
			e.printStackTrace();
		}
		System.out.println("Robot " + robotId + " @ " + selfAddress + ":" + selfPort);
		
		mover = new LazyRobotMover(ROS_Prefix);
		// Blocks until mover.py prints its first line.
		mover.startProcess();
		startNotificationsListener();
		
		// Replaces the empty list created above; an entry naming this robot's own address and port
		// is dropped.
		recipients = RobotProxy.constructRecipients(recipientsString, selfAddress, selfPort);
		System.out.println("List of recipients: " + recipients);
		registerSelfRecipient();
		System.out.println("Robot starting in position " + myPosition);
		// Claims the start position for this robot's id and broadcasts it, e.g. "UPDATE=0:0" with
		// the defaults.
		updateLock(myPosition, robotId);
	}
	
	/**
	 * Announces this robot as "REGISTER=address:port" to every peer; a peer holding any locked
	 * position answers with a STATUS line to that address.
	 */
	public void registerSelfRecipient() {
		String message = RobotProxy.REGISTER + "=" + selfAddress + ":" + selfPort;
		for (RobotProxy recipient : recipients) {
			recipient.notify(message);
		}
	}
	
	/**
	 * The local table changes before broadcasting, so this robot sees its own change even if every
	 * notify fails; an unreachable peer misses the update, since notify only logs connection
	 * errors.
	 */
	public void updateLock(int position, int lockValue) {
		synchronized(positionLocks) {
			positionLocks.put(position, lockValue);
		}
		String message = RobotProxy.UPDATE_LOCK + "=" + position + ":" + lockValue;
		System.out.println("Sending outgoing message " + message);
		for (RobotProxy recipient : recipients) {
			recipient.notify(message);
		}
	}
	
	/**
	 * Accepts several commands in one line separated by ';', each as command=argument, e.g.
	 * "UPDATE=3:1;STATUS=4:2,5:1"; entries without '=' and unknown commands are skipped.
	 */
	public void processMessage(String message) {
		System.out.println("Processing incoming message " + message);
		for (String entry : message.split(";")) {
			if (entry == null || entry == "") {
				continue;
			}
			String[] tokens = entry.split("=");
			if (tokens == null || tokens.length < 2) {
				continue;
			}
			String command = tokens[0];
			if (RobotProxy.UPDATE_LOCK.equals(command)) {
				processLockMessage(tokens[1]);
			} else if (RobotProxy.REGISTER.equals(command)) {
				processRegistrationMessage(tokens[1]);
			} else if (RobotProxy.STATUS.equals(command)) {
				processStatusMessage(tokens[1]);
			}
		}
		synchronized(positionLocks) {
			System.out.println("Locks: " + positionLocks);
		}
	}
	
	/**
	 * Parses a lock message (UPDATE=...) to extract the position's index and 
	 * lock value. Does nothing if the message has fewer than two fields.
	 */
	private void processLockMessage(String arg) {
		// The argument has the form position:lockValue; "7:2" marks position 7 as held by robot 2
		// and "7:-1" frees it again.
		String[] tokens = arg.split(":");
		if (tokens == null || tokens.length < 2) {
			return;
		}
		int position = Free;
		int lockValue = Free;
		try {
			position = Integer.parseInt(tokens[0]);
			lockValue = Integer.parseInt(tokens[1]);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		synchronized(positionLocks) {
			positionLocks.put(position, lockValue);
		}
	}
	
	private void processRegistrationMessage(String arg) {
		String[] tokens = arg.split(":");
		if (tokens == null || tokens.length < 2) {
			return;
		}
		String address = tokens[0];
		int port = -1;
		try {
			port = Integer.parseInt(tokens[1]);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return;
		}
		// A REGISTER naming this robot itself is ignored so it never becomes its own peer.
		if (selfAddress.equals(address) && selfPort == port) {
			return;
		}
		// Reuses a known peer with the same address and port, otherwise adds one, so repeated
		// REGISTER messages create no duplicates.
		RobotProxy proxy = null;
		for (RobotProxy recipient : recipients) {
			if (recipient.getAddress().equals(address)
					&& recipient.getPort() == port) {
				proxy = recipient;
				break;
			}
		}
		if (proxy == null) {
			proxy = new RobotProxy(address, port);
			recipients.add(proxy);
		}
		// Replies with only the non-Free entries, e.g. "STATUS=3:0,9:2", built while holding the
		// map's lock so the reply reflects one consistent state.
		StringBuilder sb = new StringBuilder(RobotProxy.STATUS + "=");
		synchronized(positionLocks) {
			Map<Integer, Integer> locked = new LinkedHashMap<Integer, Integer>();
			for (Integer key : positionLocks.keySet()) {
				if (positionLocks.get(key) != Free) {
					locked.put(key, positionLocks.get(key));
				}
			}
			// With nothing locked no reply is sent, but the peer stays registered.
			if (locked.isEmpty()) {
				return;
			}
			Iterator<Integer> i = locked.keySet().iterator();
			while (i.hasNext()) {
				int key = i.next();
				int value = locked.get(key);
				sb.append(key).append(":").append(value);
				if (i.hasNext()) {
					sb.append(",");
				}
			}
		}
		proxy.notify(sb.toString());
	}
	
	/**
	 * Each comma-separated position:lockValue pair overwrites the local entry and unlisted
	 * positions keep their values; all pairs are applied under one lock, so other threads never
	 * see a half-applied batch.
	 */
	private void processStatusMessage(String arg) {
		String[] entries = arg.split(",");
		if (entries == null || entries.length < 1) {
			return;
		}
		synchronized(positionLocks) {
			for (String entry : entries) {
				if (entry == null || entry == "") {
					continue;
				}
				String[] tokens = entry.split(":");
				if (tokens == null || tokens.length < 2) {
					continue;
				}
				int key = Free;
				int value = Free;
				try {
					key = Integer.parseInt(tokens[0]);
					value = Integer.parseInt(tokens[1]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				positionLocks.put(key, value);
			}
		}
	}
	
	/**
	 * Serves one connection at a time on selfPort and reads only its first line, matching
	 * RobotProxy.notify, which opens a new connection per message. If the port cannot be bound the
	 * thread prints the error and ends, and nothing is received.
	 */
	private void startNotificationsListener() {
		listenerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try (ServerSocket serverSocket = new ServerSocket(selfPort)) {
					while (true) {
						Socket socket = serverSocket.accept();
						BufferedReader in = null;
						try {
							in = new BufferedReader(
									new InputStreamReader(socket.getInputStream()));
							String line = in.readLine();
							if (line != null) {
								processMessage(line);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								if (in != null) {
									in.close();
								}
								if (socket != null) {
									socket.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		});
		listenerThread.start();
	}
	
	
	/**
	 * Connects to the task manager, reads one line and prints it as an integer; nothing is sent
	 * and the value is not stored.
	 */
	private void requestTask() {
		Socket socket = null;
		BufferedReader in = null;
		PrintWriter out = null;
		try {
			String line;
			socket = new Socket(taskManagerAddress, taskManagerPort);
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			line = in.readLine();
			System.out.println("Received task " + Integer.parseInt(line));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean inDelivery() {
		if (myPosition == WorldMap.D) {
			return true;
		};
		return false;
	}
	
	public boolean inMyDelivery() {
		if (myPosition == WorldMap.D && myDestination == WorldMap.D) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only when the current position equals the destination and that destination is
	 * WorldMap.A, B or C.
	 */
	public boolean inMyLoading() {
		if ((myPosition == WorldMap.A && myDestination == WorldMap.A) || (myPosition == WorldMap.B && myDestination == WorldMap.B) 
			|| (myPosition == WorldMap.C && myDestination == WorldMap.C)) {
			return true;
		}
		return false;
	}
	
	public boolean inMyParking() {
		if (myPosition == WorldMap.P1 || myPosition == WorldMap.P2) {
			return true;
		}
		return false;
	}
	
	/**
	 * Identifies the next available move to make if the next move in the optimal path
	 * seems locked.
	 */
	public int nextAvailableMove() {
		int option = WorldMap.Wait;
		int nPP, nPPS;
		// 9999 is a ceiling: a cost at or above it is never chosen.
		int thisCost, minCost = 9999;
		synchronized(positionLocks) {
			for (int i = 0; i < 4; i++) {
				thisCost = worldMap.getCostTo().get(myPosition).get(i).get(myDestination);
				nPP = worldMap.getMapConnections().get(myPosition).get(i);
				// Unlike nextMove, a cost of zero counts here; only neighbours with an index of at
				// least WorldMap.P1 whose lock is Free qualify, so a position held by this robot
				// does not, and ties go to the lowest direction index.
				if (thisCost >= 0 && nPP >= WorldMap.P1) { //Safe Move
					nPPS = positionLocks.get(nPP);
					if (nPPS == Free && minCost > thisCost) {
						minCost = thisCost;
						option = i;
					}
				}
			}
		}
		return option;
	}
	
	/**
	 * Returns the direction index (0 to 3) of a cheapest step toward myDestination whose target is
	 * Free or already held by this robot, otherwise WorldMap.Wait or the result of
	 * nextAvailableMove.
	 */
	public int nextMove() {
		int nPP, nPPS;
		int thisCost, minCost = 9999;
		// Finds the smallest positive cost; if none is positive, minCost stays 9999, no direction
		// matches below and the robot waits.
		for (int i = 0; i < 4; i++) {
			thisCost = worldMap.getCostTo().get(myPosition).get(i).get(myDestination);
			if (thisCost > 0  && thisCost < minCost) {
					minCost = thisCost;
			}
		}
		synchronized(positionLocks) {
			for (int i = 0; i < 4; i++) {
				thisCost = worldMap.getCostTo().get(myPosition).get(i).get(myDestination);
				nPP = worldMap.getMapConnections().get(myPosition).get(i);
				if (thisCost == minCost) {
					nPPS = positionLocks.get(nPP);
					if (nPPS == Free || nPPS == robotId) {
						return i;
					}
				}
			}
		}
		// With waitCount starting at 0 the first three blocked calls return Wait and raise it to
		// 3; the fourth calls nextAvailableMove, which may pick a costlier detour.
		if (waitCount >= 3) {
			return nextAvailableMove();
		}
		waitCount++;
		return WorldMap.Wait;
	}
	
	/**
	 * Only moves the position; lockNextPosition must be called with the same direction before
	 * this, since it resolves the target from the current position.
	 */
	public void updatePosition(int direction) {
		myPosition = worldMap.getMapConnections().get(myPosition).get(direction);
	}
	
	/**
	 * Classifies myDestination as WorldMap.Loading, Delivery or Parking, or -1 when it matches
	 * none, which includes the initial Free.
	 */
	public int isDestination() {
		if (myDestination == WorldMap.A || myDestination == WorldMap.B || myDestination == WorldMap.C) {
			return WorldMap.Loading;
		} else if (myDestination == WorldMap.D) {
			return WorldMap.Delivery;
		} else if (myDestination == WorldMap.P1 || myDestination == WorldMap.P2) {
			return WorldMap.Parking;
		}
		return -1;
	}
	
	public boolean gotPackage() {
		if (newPackage != Empty) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only reads the table: prefers WorldMap.P1 over P2 when both are Free and returns -1 when
	 * neither is.
	 */
	public int parking() {
		synchronized(positionLocks) {
			if (positionLocks.get(WorldMap.P1) == Free) {
				return WorldMap.P1;
			} else if (positionLocks.get(WorldMap.P2) == Free) {
				return WorldMap.P2;
			}
		}
		return -1;
	}
	
	/**
	 * Changes only the local table; peers learn of the claim only through updateLock or a later
	 * STATUS reply.
	 */
	public void lockNextPosition(int direction) {
		int nP = worldMap.getMapConnections().get(myPosition).get(direction);
		synchronized(positionLocks) {
			positionLocks.put(nP, robotId);
		}
		if (waitCount > 0) waitCount = 0;
		pathCount++;
	}
	
	/**
	 * Keeps the previous position locked while the robot sits at its own loading or delivery
	 * destination; otherwise it becomes Free locally, without a broadcast.
	 */
	public void freePreviousPosition(int previousPosition) {
		if (!inMyLoading() && !inMyDelivery()) {
			synchronized(positionLocks) {
				positionLocks.put(previousPosition, Free);
			}
		}
	}
	
	public static void main(String[] args) throws InterruptedException {
		WorldMap map = WorldMap.buildScenarioMap();
		DeliveryRobot robot = null;
		if (args.length >= 1) {
			robot = new DeliveryRobot(args[0], map);
		} else {
			robot = new DeliveryRobot(map);
		}
		// Plans a route from the start position and orientation to WorldMap.a facing South.
		List<String> commands = map.navigate(robot.myPosition, robot.myOrientation, WorldMap.a, WorldMap.South);
		System.out.println("commands: " + commands);
		// Claims the target and releases the start position, each broadcast, before any command is
		// sent; an empty route leaves the locks unchanged.
		if (!commands.isEmpty()) {
			robot.updateLock(WorldMap.a, robot.robotId);
			robot.updateLock(robot.myPosition, Free);
		}
		for (String command : commands) {
			// Each call blocks until mover.py answers and throws UncheckedIOException if it has
			// stopped.
			robot.mover.sendNavigationCommand(command);
		}
		// Keeps main from returning while the listener thread serves messages.
		while (true) {
			Thread.sleep(1000);
		}
	}
	
	/**
	 * Address and port of one peer, plus the three command keywords of the line protocol.
	 */
	private static class RobotProxy {
		
		public static final String UPDATE_LOCK = "UPDATE";
		public static final String REGISTER = "REGISTER";
		public static final String STATUS = "STATUS";
		private String address;
		private int port;
		
		public RobotProxy(String address, int port) {
			this.address = address;
			this.port = port;
		}
		public String getAddress() {
			return address;
		}
		public int getPort() {
			return port;
		}
		
		@Override
		public String toString() {
			return new StringBuilder("RobotProxy(").append(address)
					.append(":").append(port).append(")").toString();
		}
		
		/**
		 * Sends the message as one line over a new TCP connection with a 1000 ms connect timeout,
		 * then closes; connection errors are printed, never thrown, so the caller continues.
		 */
		public void notify(String message) {
			Socket socket = null;
			BufferedReader in = null;
			PrintWriter out = null;
			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(address, port), 1000);
				out = new PrintWriter(socket.getOutputStream(), true);
				in = new BufferedReader(
						new InputStreamReader(socket.getInputStream()));
				out.println(message);
				out.flush();
			} catch (IOException e) {
				System.err.println("Connection error in RobotProxy.notify()");
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
					if (socket != null) {
						socket.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Parses comma-separated "host:port" entries, skipping those without a ':' and the one
		 * equal to this robot's address and port; an empty string yields an empty list, since its
		 * single empty entry has no second field.
		 */
		public static List<RobotProxy> constructRecipients(String recipientsString,
				String selfAddress, int selfPort) {
			// CopyOnWriteArrayList lets the listener thread add peers while another thread
			// iterates the list.
			List<RobotProxy> result = new CopyOnWriteArrayList<RobotProxy>();
			for (String entry : recipientsString.split(",")) {
				if (entry == null || entry == "") {
					continue;
				}
				String[] tokens = entry.split(":");
				if (tokens == null || tokens.length < 2) {
					continue;
				}
				String address = tokens[0];
				int port = -1;
				try {
					port = Integer.parseInt(tokens[1]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if (selfAddress.equals(address) && selfPort == port) {
					continue;
				}
				result.add(new RobotProxy(address, port));
			}
			return result;
		}
		
	}
}
