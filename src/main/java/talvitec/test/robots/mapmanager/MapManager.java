/*
 * Runs the map side of a robot test setup: it builds a fixed 5x5 grid graph of MapPoint vertices
 * and MapEdge links, and talks to the robots over a PubSubNode topic. Incoming JSON messages flow
 * through the message handler, either into counting OK confirmations or into marking which robot
 * is using which point and edge, followed by a GUI repaint. Destination and edge toggles, driven
 * from outside, publish JSON signals on the same topic. Removals then block in waitForOK until two
 * confirmations arrive or five seconds pass. The okReceived counter and the occupied flag are the
 * state shared between the message path and these blocking operations.
 */
package talvitec.test.robots.mapmanager;

import edu.uci.ics.jung.graph.SparseMultigraph;
import edu.uci.ics.jung.graph.util.Pair;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import networking.PubSubNode;
import networking.PubSubNode.MessageHandler;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import talvitec.test.robots.GlobalDeclarations;
import talvitec.test.robots.GlobalDeclarations.Edge;
import talvitec.test.robots.GlobalDeclarations.Point;
import talvitec.test.robots.mapmanager.MapPoint.PointType;

/**
 * This class handles message communication between the map manager and the
 * robots. It is important to note here that this class has the Map
 * definition.
 */
public class MapManager {
	
	/**
	 * Default port constant; the constructor passes 9001 to PubSubNode directly rather than this
	 * value.
	 */
	public static final int DEFAULT_PORT = 9000;
	/**
	 * Upper bound in milliseconds that waitForOK spins before giving up on missing confirmations.
	 */
	public static final int WAIT_TIME = 5000;
	/**
	 * Number of OK messages that ends a waitForOK early.
	 */
	public static final int CONFIRMATIONS = 2;
	
	private PubSubNode node;
	private MessageHandler mapMessageHandler;
	/**
	 * Grid topology built by constructGraph; all lookups below search it linearly by coordinates.
	 */
	private SparseMultigraph<MapPoint, MapEdge> graph;
	/**
	 * Destination vertices that start disabled and so can be toggled on and off; filled once in
	 * the constructor.
	 */
	private LinkedHashSet<MapPoint> switchableDestinations;
	/**
	 * Edges between two enabled endpoints that neither leave a SOURCE nor enter a DESTINATION;
	 * filled once in the constructor.
	 */
	private LinkedHashSet<MapEdge> switchableEdges;
	
	/**
	 * Must be set through setGui before messages arrive, because both update handlers repaint it.
	 */
	private GUI gui;
	/**
	 * Used to know if MapManager is in the process of doing an operation, and thus
	 * when an event such as onDestinationRemoved is being processed, it hasn't been
	 * re-fired because another onDestination/EdgeRemoved event has occurred during
	 * the removal procedure.
	 */
	private AtomicBoolean occupied;
	
	
	public MapManager() {
		// The node publishes and subscribes on the MAP_MANAGER_ID topic, so outgoing signals and
		// robot replies share one channel.
		node = new PubSubNode(GlobalDeclarations.MAP_MANAGER_ID, 9001);
		
		// Set up Message Handler
		mapMessageHandler = new MessageHandler(GlobalDeclarations.MAP_MANAGER_ID) {
			public void onIncomingMessage(String message, Socket socket) {
				
				JSONObject msg = (JSONObject)JSONValue.parse(message);
				// Unparseable or empty payloads are dropped silently.
				if (msg == null || msg.isEmpty()) {
					return;
				}
				
				String signal = (String)msg.get(PubSubNode.SIGNAL);
				if (signal == null) {
					return;
				}
				
				if (GlobalDeclarations.OK.equals(signal)) {
					processOKMessage();
				}
				else if (GlobalDeclarations.UPDATE_POSITION.equals(signal)) {
					JSONObject signalData = (JSONObject)msg.get(PubSubNode.SIGNAL_DATA);
					// The robot id sits at the top level of the message, while positions sit
					// inside SIGNAL_DATA; json-simple parses integers as Long, hence the cast.
					int RiD = ((Long)msg.get(GlobalDeclarations.ROBOT_ID)).intValue();
					
					Point destPoint = Point.fromJSONObject((JSONObject)signalData.get(GlobalDeclarations.POSITION));
					Point srcPoint = Point.fromJSONObject((JSONObject)signalData.get(GlobalDeclarations.PREVIOUS_POSITION));
					processPositionUpdate(RiD, srcPoint, destPoint);						
				}
				else if (GlobalDeclarations.UPDATE_MOVEMENT.equals(signal)) {
					JSONObject signalData = (JSONObject)msg.get(PubSubNode.SIGNAL_DATA);
					int RiD = ((Long)msg.get(GlobalDeclarations.ROBOT_ID)).intValue();
					
					Point destPoint = Point.fromJSONObject((JSONObject)signalData.get(GlobalDeclarations.POSITION));
					Point srcPoint = Point.fromJSONObject((JSONObject)signalData.get(GlobalDeclarations.PREVIOUS_POSITION));
					// True when the robot begins traversing from srcPoint to destPoint, false when
					// that movement is over.
					boolean started = (Boolean)signalData.get(GlobalDeclarations.MOVEMENT_STARTED);
					
					processMovementUpdate(started, RiD, srcPoint, destPoint);
				}
			}
		};
		
		
		// Set up Map Graph topology
		graph = constructGraph();
		
		// Set up switchableDestinations
		switchableDestinations = new LinkedHashSet<MapPoint>();
		// With the grid as built, this picks Y (0,1) and Z (0,3); D (0,2) is a DESTINATION but
		// starts enabled, so it is left out.
		for (MapPoint node : graph.getVertices()) {
			if (node.getPointType() == PointType.DESTINATION && !node.isEnabled()) {
				switchableDestinations.add(node);
			}
		}
		
		// Set up switchableEdges
		switchableEdges = new LinkedHashSet<MapEdge>();
		for (MapEdge edge : graph.getEdges()) {
			Pair<MapPoint> endpoints = graph.getEndpoints(edge);
			MapPoint srcNode = endpoints.getFirst();
			MapPoint tgtNode = endpoints.getSecond();
			
			if (!srcNode.isEnabled() || !tgtNode.isEnabled()) {
				continue;
			}
			
			// Example: edge a-A, whose first endpoint is the SOURCE A, is excluded; edge j-D
			// enters the DESTINATION D and is excluded; edge e-i joins two enabled regular points
			// and is kept.
			if (srcNode.getPointType() != PointType.SOURCE && tgtNode.getPointType() != PointType.DESTINATION) {
				switchableEdges.add(edge);
			}
		}
		
		occupied = new AtomicBoolean(false);
	}
	
	public PubSubNode getNode() {
		return node;
	}
	
	/**
	 * Lets callers see whether a removal that waits for confirmations is still in progress.
	 */
	public boolean isOccupied() {
		return occupied.get();
	}
	
	public MessageHandler getMessageHandler() {
		return mapMessageHandler;
	}
	
	public SparseMultigraph<MapPoint, MapEdge> getGraph() {
		return graph;
	}
	
	public LinkedHashSet<MapPoint> getSwitchableDestinations() {
		return switchableDestinations;
	}
	
	public LinkedHashSet<MapEdge> getSwitchableEdges() {
		return switchableEdges;
	}
	
	Point[] destinations = new Point[] {GlobalDeclarations.Y, GlobalDeclarations.Z};
	/**
	 * Incremented by processOKMessage and polled by waitForOK; reset to zero before each
	 * confirmation step.
	 */
	AtomicInteger okReceived = new AtomicInteger(0);
	/**
	 * Links Y to i and Z to k, indexed 0 and 1 to match destIndex in onDestinationAdded and
	 * onDestinationRemoved.
	 */
	Edge[] edges = new Edge[] {new Edge(GlobalDeclarations.Y, GlobalDeclarations.i, GlobalDeclarations.EAST, GlobalDeclarations.WEST), new Edge(GlobalDeclarations.Z, GlobalDeclarations.k, GlobalDeclarations.EAST, GlobalDeclarations.WEST)};
	
	/**
	 * Counts one robot confirmation; waitForOK consumes the count.
	 */
	public void processOKMessage() {
		okReceived.incrementAndGet();
	}
	
	/**
	 * A position update means the robot has arrived, so the source point is released (-1) and the
	 * destination is marked with the robot id; points not on the grid are ignored.
	 */
	public void processPositionUpdate(int RiD, Point srcPoint, Point destPoint) {
		MapPoint srcMapPoint = getMapPoint(srcPoint);
		if (srcMapPoint != null) {
			srcMapPoint.setUsedAsSrcBy(-1);
		}
		
		MapPoint destMapPoint = getMapPoint(destPoint);
		if (destMapPoint != null) {
			destMapPoint.setUsedAsDestBy(RiD);
		}
		
		gui.repaint();	
	}
	
	/**
	 * When started is true, the source, destination and connecting edge are all tagged with the
	 * robot id; when it is false, all three are reset to -1, meaning unused.
	 */
	public void processMovementUpdate(boolean started, int RiD, Point srcPoint, Point destPoint) {
		MapPoint srcMapPoint = getMapPoint(srcPoint);
		if (srcMapPoint != null) {
			srcMapPoint.setUsedAsSrcBy(started ? RiD : -1);
		}
		
		MapPoint destMapPoint = getMapPoint(destPoint);
		if (destMapPoint != null) {
			destMapPoint.setUsedAsDestBy(started ? RiD : -1);
		}
		
		MapEdge mapEdge = getMapEdge(srcPoint, destPoint);
		if (mapEdge != null) {
			mapEdge.setUsedBy(started ? RiD : -1);
		}
		
		gui.repaint();
	}
	
	private void waitForOK() {
		System.out.println("waitForOK started");
		if (gui != null) {
			gui.displayStatusBarMessage("Waiting for robot confirmation...");
		}
		// Busy-waits until CONFIRMATIONS OKs are counted or WAIT_TIME elapses. For example, two
		// OKs after 1.2 s end the loop then, while a single OK keeps it spinning the full 5000 ms.
		long startTime = System.currentTimeMillis();
		while (System.currentTimeMillis() - startTime < WAIT_TIME && okReceived.get() < CONFIRMATIONS);
		System.out.println("waitForOK finishing with " + okReceived.get());
		if (gui != null) {
			gui.displayStatusBarMessage("");
		}
		// Clears the count so confirmations from this step do not satisfy the next wait.
		okReceived.set(0);
	}
	
	
	
	
	/**
	 * Maps grid coordinates back to the shared Point instance in GlobalDeclarations.pointsList, or
	 * null if none matches.
	 */
	private Point getPoint(int x, int y) {
		for (Point point : GlobalDeclarations.pointsList) {
			if (point.x == x && point.y == y) {
				return point;
			}
		}
		return null;
	}
	
	private MapPoint getMapPoint(Point point) {
		if (point == null) {
			return null;
		}
		
		for (MapPoint mapPoint : graph.getVertices()) {
			if (mapPoint.getX() == point.x && mapPoint.getY() == point.y) {
				return mapPoint;
			}
		}
		return null;
	}
	
	/**
	 * Matches regardless of direction. The local edges array is searched before
	 * GlobalDeclarations.edgeList, so the Y-i and Z-k definitions take precedence there.
	 */
	private Edge getEdge(int srcX, int srcY, int tgtX, int tgtY) {
		Point p1 = getPoint(srcX, srcY);
		Point p2 = getPoint(tgtX, tgtY);
		
		if (p1 == null || p2 == null) {
			return null;
		}
		
		for (Edge edge : edges) {
			if ((edge.src.equals(p1) && edge.dest.equals(p2)) ||
					(edge.src.equals(p2) && edge.dest.equals(p1))) {
				return edge;
			}
		}
		
		for (Edge edge : GlobalDeclarations.edgeList) {
			if ((edge.src.equals(p1) && edge.dest.equals(p2)) ||
					(edge.src.equals(p2) && edge.dest.equals(p1))) {
				return edge;
			}
		}
		
		return null;
	}
	
	private MapEdge getMapEdge(Edge edge) {
		if (edge == null) {
			return null;
		}
		return getMapEdge(edge.src, edge.dest);
	}
	
	/**
	 * Compares through getPoint so that equality uses the shared Point objects; either endpoint
	 * order matches.
	 */
	private MapEdge getMapEdge(Point src, Point tgt) {
		for (MapEdge mapEdge : graph.getEdges()) {
			Pair<MapPoint> endpoints = graph.getEndpoints(mapEdge);
			MapPoint srcNode = endpoints.getFirst();
			MapPoint tgtNode = endpoints.getSecond();
			Point srcPoint = getPoint(srcNode.getX(), srcNode.getY());
			Point tgtPoint = getPoint(tgtNode.getX(), tgtNode.getY());
			
			if ((src.equals(srcPoint) && tgt.equals(tgtPoint)) || (src.equals(tgtPoint) && tgt.equals(srcPoint))) {
				return mapEdge;
			}
		}
		
		return null;
	}
	
	/**
	 * Only Y and Z are accepted; any other point returns before anything is published.
	 */
	public void onDestinationAdded(MapPoint mapPoint) {
		if (mapPoint == null) {
			return;
		}

		Point point = getPoint(mapPoint.getX(), mapPoint.getY());
		int destIndex = 0;
		if (point.equals(GlobalDeclarations.Y)) {
			destIndex = 0;
		}
		else if (point.equals(GlobalDeclarations.Z)) {
			destIndex = 1;
		}
		else {
			return;
		}
		
		JSONObject msg = new JSONObject();
		// The order of signals is B_ADD_DEST, then B_ADD_LOC for the node, then B_ADD_EDGE for the
		// Y-i or Z-k link, and finally ADD_DEST. No confirmation is awaited in between.
		msg.put(PubSubNode.SIGNAL, GlobalDeclarations.B_ADD_DEST);
		msg.put(PubSubNode.SIGNAL_DATA, point.toJSONObject());
		String jsonString = msg.toJSONString();
		node.publishMessage(GlobalDeclarations.MAP_MANAGER_ID, jsonString);
		
		enableNode(mapPoint);
		mapPoint.setEnabled(true);
		
		MapEdge mapEdge = getMapEdge(edges[destIndex]);
		enableEdge(mapEdge);
		
		msg = new JSONObject();
		msg.put(PubSubNode.SIGNAL, GlobalDeclarations.ADD_DEST);
		msg.put(PubSubNode.SIGNAL_DATA, point.toJSONObject());
		jsonString = msg.toJSONString();
		node.publishMessage(GlobalDeclarations.MAP_MANAGER_ID, jsonString);
	}
		
	public void onDestinationRemoved(MapPoint mapPoint) {
		if (mapPoint == null) {
			return;
		}

		// Marks the manager busy for the whole multi-step removal, which can block for up to three
		// WAIT_TIME periods.
		occupied.set(true);
		
		Point point = getPoint(mapPoint.getX(), mapPoint.getY());
		int destIndex = 0;
		if (point.equals(GlobalDeclarations.Y)) {
			destIndex = 0;
		}
		else if (point.equals(GlobalDeclarations.Z)) {
			destIndex = 1;
		}
		else {
			return;
		}
		
		JSONObject msg = new JSONObject();
		msg.put(PubSubNode.SIGNAL, GlobalDeclarations.REM_DEST);
		msg.put(PubSubNode.SIGNAL_DATA, point.toJSONObject());
		String jsonString = msg.toJSONString();
		node.publishMessage(GlobalDeclarations.MAP_MANAGER_ID, jsonString);
		
		// First wait for robot confirmation that it has received the action
		okReceived.set(0);
		MapEdge mapEdge = getMapEdge(edges[destIndex]);
		// The connecting edge is withdrawn first, with the robots confirming, before the location
		// itself is removed.
		disableEdge(mapEdge);
		waitForOK();
		
		// Second, disable node and wait for robot confirmation
		disableNode(mapPoint);
		mapPoint.setEnabled(false);
		waitForOK();
		
		// Let the robot know it can proceed
		msg = new JSONObject();
		// Final signal telling the robots that the destination removal is complete; its
		// confirmation is awaited before clearing occupied.
		msg.put(PubSubNode.SIGNAL, GlobalDeclarations.B_REM_DEST);
		msg.put(PubSubNode.SIGNAL_DATA, point.toJSONObject());
		jsonString = msg.toJSONString();
		node.publishMessage(GlobalDeclarations.MAP_MANAGER_ID, jsonString);
		
		waitForOK();
		occupied.set(false);
		
	}
	
	
	/**
	 * Publishes B_ADD_LOC for the point; the caller is responsible for updating the MapPoint's
	 * enabled flag.
	 */
	private void enableNode(MapPoint mapPoint) {
		if (mapPoint == null) {
			return;
		}
		
		Point point = getPoint(mapPoint.getX(), mapPoint.getY());
		if (point == null) {
			return;
		}
		
		JSONObject msg = new JSONObject();
		msg.put(PubSubNode.SIGNAL, GlobalDeclarations.B_ADD_LOC);
		msg.put(PubSubNode.SIGNAL_DATA, point.toJSONObject());
		String jsonString = msg.toJSONString();
		node.publishMessage(GlobalDeclarations.MAP_MANAGER_ID, jsonString);
	}
	
	
	/**
	 * Publishes B_REM_LOC for the point; the caller is responsible for updating the MapPoint's
	 * enabled flag.
	 */
	private void disableNode(MapPoint mapPoint) {
		if (mapPoint == null) {
			return;
		}
		
		Point point = getPoint(mapPoint.getX(), mapPoint.getY());
		if (point == null) {
			return;
		}
		
		JSONObject msg = new JSONObject();
		msg.put(PubSubNode.SIGNAL, GlobalDeclarations.B_REM_LOC);
		msg.put(PubSubNode.SIGNAL_DATA, point.toJSONObject());
		String jsonString = msg.toJSONString();
		node.publishMessage(GlobalDeclarations.MAP_MANAGER_ID, jsonString);
	}
	
	
	public void onEdgeEnabled(MapEdge mapEdge) {		
		enableEdge(mapEdge);
	}
	
	
	/**
	 * Resolves the graph edge to its Edge definition through the endpoint coordinates. If no
	 * definition exists, nothing is published and the edge's state is left unchanged.
	 */
	private void enableEdge(MapEdge mapEdge) {
		if (mapEdge == null) {
			return;
		}
		
		Pair<MapPoint> endpoints = graph.getEndpoints(mapEdge);
		MapPoint srcNode = endpoints.getFirst();
		MapPoint tgtNode = endpoints.getSecond();
		
		Edge edge = getEdge(srcNode.getX(), srcNode.getY(), tgtNode.getX(), tgtNode.getY());
		if (edge == null) {
			return;
		}
		
		JSONObject msg = new JSONObject();
		msg.put(PubSubNode.SIGNAL, GlobalDeclarations.B_ADD_EDGE);
		msg.put(PubSubNode.SIGNAL_DATA, edge.toJSONObject());
		String jsonString = msg.toJSONString();
		node.publishMessage(GlobalDeclarations.MAP_MANAGER_ID, jsonString);
		
		mapEdge.setEnabled(true);
	}
	
	/**
	 * Unlike onEdgeEnabled, this blocks until robots confirm or WAIT_TIME passes, with occupied
	 * set meanwhile.
	 */
	public void onEdgeDisabled(MapEdge mapEdge) {
		occupied.set(true);
		disableEdge(mapEdge);
		waitForOK();
		occupied.set(false);
	}
	
	private void disableEdge(MapEdge mapEdge) {
		if (mapEdge == null) {
			return;
		}
		
		Pair<MapPoint> endpoints = graph.getEndpoints(mapEdge);
		MapPoint srcNode = endpoints.getFirst();
		MapPoint tgtNode = endpoints.getSecond();
		
		Edge edge = getEdge(srcNode.getX(), srcNode.getY(), tgtNode.getX(), tgtNode.getY());
		if (edge == null) {
			return;
		}
		// Clearing the counter here ensures the waitForOK that follows counts only replies to this
		// B_REM_EDGE.
		okReceived.set(0);
		JSONObject msg = new JSONObject();
		msg.put(PubSubNode.SIGNAL, GlobalDeclarations.B_REM_EDGE);
		msg.put(PubSubNode.SIGNAL_DATA, edge.toJSONObject());
		String jsonString = msg.toJSONString();
		node.publishMessage(GlobalDeclarations.MAP_MANAGER_ID, jsonString);
		
		mapEdge.setEnabled(false);
	}
	
	
	
	
	/**
	 * Entry point
	 * 
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		MapManager manager = new MapManager();
		PubSubNode node = manager.getNode();
		
		// Set up GUI
		GUI gui = new GUI(manager);
		gui.initializeVisualization();
		// The GUI is attached before subscribing, so incoming updates can repaint it.
		manager.setGui(gui);
		
		// Start PubSubNode announce "MapManager" topic
		
		
		node.announceTopic(GlobalDeclarations.MAP_MANAGER_ID);
		node.subscribeTopic(GlobalDeclarations.MAP_MANAGER_ID, manager.getMessageHandler());

	}
	
	
	/**
	 * Builds a 5x5 grid whose vertex names are p<x><y>. Edges labelled "S" join (x,y) to (x,y+1),
	 * and edges labelled "W" join (x,y) to (x-1,y). Vertices built with the three-argument
	 * constructor start disabled and REGULAR.
	 */
	private static SparseMultigraph<MapPoint, MapEdge> constructGraph() {
		SparseMultigraph<MapPoint, MapEdge> graph = new SparseMultigraph<MapPoint, MapEdge>();

		// Vertices
	      MapPoint p00 = new MapPoint(0, 0, "");
	      MapPoint p10 = new MapPoint(1, 0, "");
	      MapPoint p20 = new MapPoint(2, 0, "d", true);
	      MapPoint p30 = new MapPoint(3, 0, "P1", true, PointType.PARKING);
	      MapPoint p40 = new MapPoint(4, 0, "");
	      
	      MapPoint p01 = new MapPoint(0, 1, "Y", false, PointType.DESTINATION);
	      MapPoint p11 = new MapPoint(1, 1, "i", true);
	      MapPoint p21 = new MapPoint(2, 1, "e", true);
	      MapPoint p31 = new MapPoint(3, 1, "a", true);
	      MapPoint p41 = new MapPoint(4, 1, "A", true, PointType.SOURCE);
	      
	      MapPoint p02 = new MapPoint(0, 2, "D", true, PointType.DESTINATION);
	      MapPoint p12 = new MapPoint(1, 2, "j", true);
	      MapPoint p22 = new MapPoint(2, 2, "f", true);
	      MapPoint p32 = new MapPoint(3, 2, "b", true);
	      MapPoint p42 = new MapPoint(4, 2, "B", true, PointType.SOURCE);
	      
	      MapPoint p03 = new MapPoint(0, 3, "Z", false, PointType.DESTINATION);
	      MapPoint p13 = new MapPoint(1, 3, "k", true);
	      MapPoint p23 = new MapPoint(2, 3, "g", true);
	      MapPoint p33 = new MapPoint(3, 3, "c", true);
	      MapPoint p43 = new MapPoint(4, 3, "C", true, PointType.SOURCE);
	      
	      MapPoint p04 = new MapPoint(0, 4, "");
	      MapPoint p14 = new MapPoint(1, 4, "");
	      MapPoint p24 = new MapPoint(2, 4, "h", true);
	      MapPoint p34 = new MapPoint(3, 4, "P2", true, PointType.PARKING);
	      MapPoint p44 = new MapPoint(4, 4, "");
	      
	      graph.addVertex(p00);
	      graph.addVertex(p10);
	      graph.addVertex(p20);
	      graph.addVertex(p30);
	      graph.addVertex(p40);
	      
	      graph.addVertex(p01);
	      graph.addVertex(p11);
	      graph.addVertex(p21);
	      graph.addVertex(p31);
	      graph.addVertex(p41);
	      
	      graph.addVertex(p02);
	      graph.addVertex(p12);
	      graph.addVertex(p22);
	      graph.addVertex(p32);
	      graph.addVertex(p42);
	      
	      graph.addVertex(p03);
	      graph.addVertex(p13);
	      graph.addVertex(p23);
	      graph.addVertex(p33);
	      graph.addVertex(p43);
	      
	      graph.addVertex(p04);
	      graph.addVertex(p14);
	      graph.addVertex(p24);
	      graph.addVertex(p34);
	      graph.addVertex(p44);
	      
	      // Edges
	      
	      // First Line
	      graph.addEdge(new MapEdge("S"), p00, p01);
	      
	      graph.addEdge(new MapEdge("S"), p10, p11);
	      graph.addEdge(new MapEdge("W"), p10, p00);
	      
	      graph.addEdge(new MapEdge("S",true), p20, p21);
	      graph.addEdge(new MapEdge("W"), p20, p10); 
	      
	      graph.addEdge(new MapEdge("S", true), p30, p31);
	      graph.addEdge(new MapEdge("W", true), p30, p20);
	      
	      graph.addEdge(new MapEdge("S"), p40, p41);
	      graph.addEdge(new MapEdge("W"), p40, p30);
	      
	      // Second Line
	      graph.addEdge(new MapEdge("S"), p01, p02);
	      
	      graph.addEdge(new MapEdge("S", true), p11, p12);
	      graph.addEdge(new MapEdge("W"), p11, p01);
	      
	      graph.addEdge(new MapEdge("S", true), p21, p22);
	      graph.addEdge(new MapEdge("W", true), p21, p11);
	      
	      graph.addEdge(new MapEdge("S", true), p31, p32);
	      graph.addEdge(new MapEdge("W", true), p31, p21);
	      
	      graph.addEdge(new MapEdge("S"), p41, p42);
	      graph.addEdge(new MapEdge("W", true), p41, p31);
	      
	      // Third Line
	      graph.addEdge(new MapEdge("S"), p02, p03);
	      
	      graph.addEdge(new MapEdge("S", true), p12, p13);
	      graph.addEdge(new MapEdge("W", true), p12, p02);
	      
	      graph.addEdge(new MapEdge("S", true), p22, p23);
	      graph.addEdge(new MapEdge("W", true), p22, p12);
	      
	      graph.addEdge(new MapEdge("S", true), p32, p33);
	      graph.addEdge(new MapEdge("W", true), p32, p22);
	      
	      graph.addEdge(new MapEdge("S"), p42, p43);
	      graph.addEdge(new MapEdge("W", true), p42, p32);
	      
	      // Fourth Line
	      graph.addEdge(new MapEdge("S"), p03, p04);
	      
	      graph.addEdge(new MapEdge("S"), p13, p14);
	      graph.addEdge(new MapEdge("W"), p13, p03);
	      
	      graph.addEdge(new MapEdge("S", true), p23, p24);
	      graph.addEdge(new MapEdge("W", true), p23, p13);
	      
	      graph.addEdge(new MapEdge("S", true), p33, p34);
	      graph.addEdge(new MapEdge("W", true), p33, p23);
	      
	      graph.addEdge(new MapEdge("S"), p43, p44);
	      graph.addEdge(new MapEdge("W", true), p43, p33);
	      
	      // Fifth Line
	      graph.addEdge(new MapEdge("W"), p14, p04);
	      graph.addEdge(new MapEdge("W"), p24, p14);
	      graph.addEdge(new MapEdge("W", true), p34, p24);
	      graph.addEdge(new MapEdge("W"), p44, p34);
	      
		
		return graph;
	}

	public GUI getGui() {
		return gui;
	}

	public void setGui(GUI gui) {
		this.gui = gui;
	}

	
	
}
