/*
 * Keeps a fixed 5×5 grid map as a JUNG graph of MapPoint vertices and MapEdge edges, and links it
 * to robots through a publish/subscribe node on the map manager topic. Incoming robot messages
 * update which robot occupies each point and edge, then repaint the GUI. GUI edits to destinations
 * and edges become JSON signals published on the same topic. Some edits block the calling thread
 * until robots answer: okReceived is raised by the message handler and polled and reset by
 * waitForOK. main must call setGui before subscribing, because the update handlers call
 * gui.repaint without a null check.
 */
package talvitec.test.robots.mapmanagermockup;

import edu.uci.ics.jung.graph.SparseMultigraph;
import edu.uci.ics.jung.graph.util.Pair;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import networking.PubSubNode;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import talvitec.test.robots.GlobalDeclarations;
import talvitec.test.robots.GlobalDeclarations.Point;

import static talvitec.test.robots.GlobalDeclarations.Y;
import static talvitec.test.robots.GlobalDeclarations.Z;
import static talvitec.test.robots.GlobalDeclarations.i;
import static talvitec.test.robots.GlobalDeclarations.k;
import static talvitec.test.robots.GlobalDeclarations.edgeList;

public class MapManager {
    public static final int DEFAULT_PORT = 9000;
    public static final int WAIT_TIME = 5000;       //ms
    public static final int CONFIRMATIONS = 2;      //number of "ok" messages we wait for to consider the change applied
    private PubSubNode node;
    private PubSubNode.MessageHandler mapMessageHandler;
    private SparseMultigraph<MapPoint, MapEdge> graph;
    /**
     * Destination-type vertices that start disabled; with constructGraph these are (0,1) and
     * (0,3), while the enabled destination (0,2) is left out.
     */
    private LinkedHashSet<MapPoint> switchableDestinations;
    /**
     * Edges whose endpoints are both enabled, whose first endpoint is not a SOURCE and whose
     * second endpoint is not a DESTINATION. For example (4,1)→(3,1) is excluded for its source and
     * (1,2)→(0,2) for its destination, but (2,1)→(1,1) is kept.
     */
    private LinkedHashSet<MapEdge> switchableEdges;
    private GUI gui;
    private AtomicBoolean occupied;     //used by GUI to detect when the application state is changing

    public MapManager() {
        node = new PubSubNode(GlobalDeclarations.MAP_MANAGER_ID, DEFAULT_PORT);
        // Parses each message as JSON and ignores it if it is unparseable, empty or has no signal.
        // It then dispatches on OK, UPDATE_POSITION or UPDATE_MOVEMENT and silently drops any
        // other signal.
        mapMessageHandler = new PubSubNode.MessageHandler(GlobalDeclarations.MAP_MANAGER_ID) {
            @Override
            public void onIncomingMessage(String message, Socket socket) {
                JSONObject msg = (JSONObject) JSONValue.parse(message);
                if(msg == null || msg.isEmpty())
                    return;
                String signal = (String) msg.get(PubSubNode.SIGNAL);
                if(signal == null)
                    return;
                if(GlobalDeclarations.OK.equals(signal)) {
                    processOKMessage();
                } else if(GlobalDeclarations.UPDATE_POSITION.equals(signal)) {
                    JSONObject signalData = (JSONObject) msg.get(PubSubNode.SIGNAL_DATA);
                    // json-simple parses integer numbers as Long, so the id is cast to Long before
                    // narrowing to int.
                    int RiD = ((Long) msg.get(GlobalDeclarations.ROBOT_ID)).intValue();
                    GlobalDeclarations.Point destPoint = Point.fromJSONObject((JSONObject) signalData.get(GlobalDeclarations.POSITION));
                    GlobalDeclarations.Point srcPoint = Point.fromJSONObject((JSONObject) signalData.get(GlobalDeclarations.PREVIOUS_POSITION));
                    processPositionUpdate(RiD, srcPoint, destPoint);
                } else if(GlobalDeclarations.UPDATE_MOVEMENT.equals(signal)) {
                    JSONObject signalData = (JSONObject) msg.get(PubSubNode.SIGNAL_DATA);
                    int RiD = ((Long) msg.get(GlobalDeclarations.ROBOT_ID)).intValue();
                    GlobalDeclarations.Point destPoint = Point.fromJSONObject((JSONObject) signalData.get(GlobalDeclarations.POSITION));
                    GlobalDeclarations.Point srcPoint = Point.fromJSONObject((JSONObject) signalData.get(GlobalDeclarations.PREVIOUS_POSITION));
                    // True marks the source, destination and edge as held by this robot; false
                    // releases all three.
                    boolean started = (Boolean) signalData.get(GlobalDeclarations.MOVEMENT_STARTED);
                    processMovementUpdate(started, RiD, srcPoint, destPoint);
                }
            }
        };
        // The graph has to exist first, because both switchable sets below are derived by scanning
        // it.
        graph = constructGraph();
        //create switchable destinations list:
        switchableDestinations = new LinkedHashSet<MapPoint>();
        // This loop variable shadows the node field only inside the loop.
        for(MapPoint node : graph.getVertices()) {
            if(node.getPointType() == MapPoint.PointType.DESTINATION && !node.isEnabled()) {
                switchableDestinations.add(node);
            }
        }
        //create switchable edges list:
        switchableEdges = new LinkedHashSet<MapEdge>();
        for(MapEdge edge : graph.getEdges()) {
            Pair<MapPoint> endpoints = graph.getEndpoints(edge);
            MapPoint srcNode = endpoints.getFirst();
            MapPoint tgtNode = endpoints.getSecond();
            if(!srcNode.isEnabled() || !tgtNode.isEnabled())
                continue;
            if(srcNode.getPointType() == MapPoint.PointType.SOURCE
                    || tgtNode.getPointType() == MapPoint.PointType.DESTINATION)
                continue;
            switchableEdges.add(edge);
        }
        occupied = new AtomicBoolean(false);
    }

    public PubSubNode getNode() { return node; }
    public boolean isOccupied() { return occupied.get(); }

    public PubSubNode.MessageHandler getMessageHandler() {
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

    /**
     * Parallel to edges: index 0 is destination Y with edge Y–i, and index 1 is Z with Z–k. The
     * destination handlers pick the edge by the index of the matched destination.
     */
    GlobalDeclarations.Point[] destinations = {Y, Z};
    /**
     * Atomic so that increments made by the message handler are seen by waitForOK's polling loop
     * and by the resets in the removal paths.
     */
    AtomicInteger okReceived = new AtomicInteger(0);
    GlobalDeclarations.Edge[] edges = {
            new GlobalDeclarations.Edge(Y, i, GlobalDeclarations.EAST, GlobalDeclarations.WEST),
            new GlobalDeclarations.Edge(Z, k, GlobalDeclarations.EAST, GlobalDeclarations.WEST)
    };

    /**
     * Robots send this when an operation succeeds.  We count how many times this signal has occurred.
     */
    public void processOKMessage() {
        okReceived.incrementAndGet();
    }


    /**
     * Clears the source point's occupant to -1 (nobody) and records the robot as the destination's
     * occupant. Points with no matching vertex are skipped, but the GUI is still repainted.
     */
    public void processPositionUpdate(int RiD, Point srcPoint, Point destPoint) {
        MapPoint srcMapPoint = getMapPoint(srcPoint);
        if(srcMapPoint != null)
            srcMapPoint.setUsedAsSrcBy(-1);
        MapPoint destMapPoint = getMapPoint(destPoint);
        if(destMapPoint != null)
            destMapPoint.setUsedAsDestBy(RiD);
        gui.repaint();
    }

    /**
     * Marks or clears all three of the source point, destination point and connecting edge
     * together. The -1 value means no robot holds the item.
     */
    public void processMovementUpdate(boolean started, int RiD, Point srcPoint, Point destPoint) {
        MapPoint srcMapPoint = getMapPoint(srcPoint);
        if(srcMapPoint != null)
            srcMapPoint.setUsedAsSrcBy(started ? RiD : -1);
        MapPoint destMapPoint = getMapPoint(destPoint);
        if(destMapPoint != null)
            destMapPoint.setUsedAsDestBy(started ? RiD : -1);
        // Matches the edge in either direction, so a robot moving (1,1)→(2,1) finds an edge stored
        // as (2,1)→(1,1).
        MapEdge mapEdge = getMapEdge(srcPoint, destPoint);
        if(mapEdge != null)
            mapEdge.setUsedBy(started ? RiD : -1);
        gui.repaint();
    }


    /**
     * Busy-waits until CONFIRMATIONS ok messages have been received or WAIT_TIME has passed,
     * then resets the counter to zero.
     */
    private void waitForOK() {
        System.out.println("waitForOK started");
        if(gui != null)
            gui.displayStatusBarMessage("Waiting for robot confirmation...");
        long startTime = System.currentTimeMillis();
        // Spins without sleeping, so the calling thread stays busy for up to WAIT_TIME ms.
        while(System.currentTimeMillis() - startTime < WAIT_TIME) {
            if(okReceived.get() >= CONFIRMATIONS)
                break;
        }
        // The caller is not told whether the loop ended on enough confirmations or on the timeout;
        // only this log line shows the count.
        System.out.println("waitForOK finishing with "+okReceived.get());
        if(gui != null)
            gui.displayStatusBarMessage("");
        // The reset means the next wait counts only confirmations that arrive after this point.
        okReceived.set(0);
    }

    /**
     * @return static Point for this x, y pair.
     */
    private Point getPoint(int x, int y) {
        // Linear search by coordinates over the shared point list. It returns the list element
        // itself, or null when no point has these coordinates.
        for(GlobalDeclarations.Point point : GlobalDeclarations.pointsList) {
            if(point.x == x && point.y == y)
                return point;
        }
        return null;
    }

    /**
     * Returns the first graph vertex with the same coordinates, or null for a null point or one
     * outside the grid.
     */
    private MapPoint getMapPoint(Point point) {
        if(point == null)
            return null;
        for(MapPoint mapPoint : graph.getVertices()) {
            if(mapPoint.getX() == point.x && mapPoint.getY() == point.y)
                return mapPoint;
        }
        return null;
    }

    /**
     * Resolves both coordinates to Points, then searches the local edges array before the global
     * edgeList. Either direction matches, and the first match wins. It returns null if either
     * coordinate has no Point or no edge joins them.
     */
    private GlobalDeclarations.Edge getEdge(int srcX, int srcY, int tgtX, int tgtY) {
        Point p1 = getPoint(srcX, srcY);
        Point p2 = getPoint(tgtX, tgtY);
        if(p1 == null || p2 == null)
            return null;
        //scan from edges list:
        for(GlobalDeclarations.Edge edge : edges) {
            if((edge.src.equals(p1) && edge.dest.equals(p2)) || (edge.src.equals(p2) && edge.dest.equals(p1))) {
                return edge;
            }
        }
        //scan from GlobalDeclarations:
        for(GlobalDeclarations.Edge edge : edgeList) {
            if((edge.src.equals(p1) && edge.dest.equals(p2)) || (edge.src.equals(p2) && edge.dest.equals(p1))) {
                return edge;
            }
        }
        return null;
    }

    private MapEdge getMapEdge(GlobalDeclarations.Edge edge) {
        if(edge == null)
            return null;
        // Delegates to the coordinate-based lookup below, which ignores direction.
        return getMapEdge(edge.src, edge.dest);
    }

    private MapEdge getMapEdge(Point src, Point tgt) {
        for(MapEdge mapEdge : graph.getEdges()) {
            Pair<MapPoint> endpoints = graph.getEndpoints(mapEdge);
            MapPoint srcNode = endpoints.getFirst();
            MapPoint tgtNode = endpoints.getSecond();
            // A vertex whose coordinates have no Point yields null here, so that edge cannot
            // match.
            Point srcPoint = getPoint(srcNode.getX(), srcNode.getY());
            Point tgtPoint = getPoint(tgtNode.getX(), tgtNode.getY());
            if((src.equals(srcPoint) && tgt.equals(tgtPoint)) || (src.equals(tgtPoint) && tgt.equals(srcPoint)))
                return mapEdge;
        }
        return null;
    }


    /*****************************************  Listeners to user input in the GUI  *****************************************/

    /**
     * Called in context of the GUI, but should update the network
     */
    public void onDestinationAdded(MapPoint mapPoint) {
        // Publishes B_ADD_DEST, B_ADD_LOC (via enableNode), B_ADD_EDGE (via enableEdge) and
        // finally ADD_DEST, without waiting for confirmations and without setting occupied. Only
        // points equal to Y or Z go further; any other point returns before anything is published.
        if(mapPoint == null)
            return;
        Point point = getPoint(mapPoint.getX(), mapPoint.getY());
        // The initial 0 is overwritten by the branches below, and any other point returns.
        int destIndex=0;
        if(point.equals(destinations[0])) destIndex=0;
        else if(point.equals(destinations[1])) destIndex=1;
        else return;

        JSONObject msg = new JSONObject();
        msg.put(PubSubNode.SIGNAL, GlobalDeclarations.B_ADD_DEST);
        msg.put(PubSubNode.SIGNAL_DATA, point.toJSONObject());
        String jsonString = msg.toJSONString();
        node.publishMessage(GlobalDeclarations.MAP_MANAGER_ID, jsonString);

        enableNode(mapPoint);
        // enableNode only publishes, so the local enabled flag is set here.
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
        if(mapPoint == null)
            return;
        // Set before any work, so the GUI sees the state as changing for the whole sequence, which
        // can take up to three WAIT_TIME periods.
        occupied.set(true);
        Point point = getPoint(mapPoint.getX(), mapPoint.getY());
        int destIndex=0;
        if(point.equals(destinations[0])) destIndex=0;
        else if(point.equals(destinations[1])) destIndex=1;
        else return;

        JSONObject msg = new JSONObject();
        msg.put(PubSubNode.SIGNAL, GlobalDeclarations.REM_DEST);
        msg.put(PubSubNode.SIGNAL_DATA, point.toJSONObject());
        String jsonString = msg.toJSONString();
        node.publishMessage(GlobalDeclarations.MAP_MANAGER_ID, jsonString);
        // Clears confirmations left over from earlier operations before counting the ones for this
        // removal.
        okReceived.set(0);

        //update the edge first:
        MapEdge mapEdge = getMapEdge(edges[destIndex]);
        disableEdge(mapEdge);
        waitForOK();
        //update nodes:
        disableNode(mapPoint);
        // disableNode only publishes, so the local flag is cleared here.
        mapPoint.setEnabled(false);
        waitForOK();
        msg = new JSONObject();
        msg.put(PubSubNode.SIGNAL, GlobalDeclarations.B_REM_DEST);
        msg.put(PubSubNode.SIGNAL_DATA, point.toJSONObject());
        jsonString = msg.toJSONString();
        node.publishMessage(GlobalDeclarations.MAP_MANAGER_ID, jsonString);
        waitForOK();
        occupied.set(false);
    }


    /**
     * The user wants to add a node to a map, now we have to let the robots know about it.
     */
    private void enableNode(MapPoint mapPoint) {
        if(mapPoint == null)
            return;
        Point point = getPoint(mapPoint.getX(), mapPoint.getY());
        if(point == null)
            return;
        JSONObject msg = new JSONObject();
        msg.put(PubSubNode.SIGNAL, GlobalDeclarations.B_ADD_LOC);
        msg.put(PubSubNode.SIGNAL_DATA, point.toJSONObject());
        String jsonString = msg.toJSONString();
        node.publishMessage(GlobalDeclarations.MAP_MANAGER_ID, jsonString);
    }

    /**
     * Mirror of enableNode with B_REM_LOC, again leaving the vertex flag to the caller.
     */
    private void disableNode(MapPoint mapPoint) {
        if(mapPoint == null)
            return;
        Point point = getPoint(mapPoint.getX(), mapPoint.getY());
        if(point == null)
            return;
        JSONObject msg = new JSONObject();
        msg.put(PubSubNode.SIGNAL, GlobalDeclarations.B_REM_LOC);
        msg.put(PubSubNode.SIGNAL_DATA, point.toJSONObject());
        String jsonString = msg.toJSONString();
        node.publishMessage(GlobalDeclarations.MAP_MANAGER_ID, jsonString);
    }


    /**
     * Called after user is allowed to change the selection.  We replicate the selection to the map.
     */
    public void onEdgeEnabled(MapEdge mapEdge) {
        // Unlike disabling, this publishes without waiting for confirmations or setting occupied.
        enableEdge(mapEdge);
    }

    /**
     * Finds the declared Edge between the two vertices' coordinates. If there is none, nothing is
     * published and the MapEdge stays unchanged. Otherwise it publishes B_ADD_EDGE and marks the
     * MapEdge enabled.
     */
    private void enableEdge(MapEdge mapEdge) {
        if(mapEdge == null)
            return;
        Pair<MapPoint> endpoints = graph.getEndpoints(mapEdge);
        MapPoint srcNode = endpoints.getFirst();
        MapPoint tgtNode = endpoints.getSecond();
        GlobalDeclarations.Edge edge = getEdge(srcNode.getX(), srcNode.getY(), tgtNode.getX(), tgtNode.getY());
        if(edge == null)
            return;
        JSONObject msg = new JSONObject();
        msg.put(PubSubNode.SIGNAL, GlobalDeclarations.B_ADD_EDGE);
        msg.put(PubSubNode.SIGNAL_DATA, edge.toJSONObject());
        String jsonString = msg.toJSONString();
        node.publishMessage(GlobalDeclarations.MAP_MANAGER_ID, jsonString);
        mapEdge.setEnabled(true);
    }

    /**
     * Blocks the caller for up to WAIT_TIME ms while robots confirm, with occupied true for the
     * whole time.
     */
    public void onEdgeDisabled(MapEdge mapEdge) {
        occupied.set(true);
        disableEdge(mapEdge);
        waitForOK();
        occupied.set(false);
    }

    private void disableEdge(MapEdge mapEdge) {
        if(mapEdge == null)
            return;
        Pair<MapPoint> endpoints = graph.getEndpoints(mapEdge);
        MapPoint srcNode = endpoints.getFirst();
        MapPoint tgtNode = endpoints.getSecond();
        GlobalDeclarations.Edge edge = getEdge(srcNode.getX(), srcNode.getY(), tgtNode.getX(), tgtNode.getY());
        if(edge == null)
            return;
        // Reset before publishing, so that only confirmations for this removal count toward the
        // next waitForOK.
        okReceived.set(0);
        JSONObject msg = new JSONObject();
        msg.put(PubSubNode.SIGNAL, GlobalDeclarations.B_REM_EDGE);
        msg.put(PubSubNode.SIGNAL_DATA, edge.toJSONObject());
        String jsonString = msg.toJSONString();
        node.publishMessage(GlobalDeclarations.MAP_MANAGER_ID, jsonString);
        mapEdge.setEnabled(false);
    }

    /**
     * Order matters: the GUI is attached before the subscription, so the first position or
     * movement update already finds gui set.
     */
    public static void main(String[] args) throws IOException {
        MapManager manager = new MapManager();
        PubSubNode node = manager.getNode();
        GUI gui = new GUI(manager);
        gui.initializeVisualization();
        manager.setGui(gui);
        node.announceTopic(GlobalDeclarations.MAP_MANAGER_ID);
        node.subscribeTopic(GlobalDeclarations.MAP_MANAGER_ID, manager.getMessageHandler());
    }

    /**
     * Builds the fixed 5×5 grid, where pXY is at column X and row Y. "S" edges join (x,y) to
     * (x,y+1) and "W" edges join (x,y) to (x-1,y). Sources A, B and C sit at column 4, rows 1–3.
     * Destinations sit at column 0, rows 1–3, and only (0,2) is enabled.
     */
    private static SparseMultigraph<MapPoint, MapEdge> constructGraph() {
        SparseMultigraph<MapPoint, MapEdge> graph = new SparseMultigraph<MapPoint, MapEdge>();

        MapPoint p00 = new MapPoint(0, 0, "");
        MapPoint p10 = new MapPoint(1, 0, "");
        MapPoint p20 = new MapPoint(2, 0, "", true);
        MapPoint p30 = new MapPoint(3, 0, "", true);
        MapPoint p40 = new MapPoint(4, 0, "");

        MapPoint p01 = new MapPoint(0, 1, "E", false, MapPoint.PointType.DESTINATION);
        MapPoint p11 = new MapPoint(1, 1, "", true);
        MapPoint p21 = new MapPoint(2, 1, "", true);
        MapPoint p31 = new MapPoint(3, 1, "R2", true);
        // Preset as the destination held by robot id 1; (1,3) is likewise preset for robot id 0.
        p31.setUsedAsDestBy(1);
        MapPoint p41 = new MapPoint(4, 1, "A", true, MapPoint.PointType.SOURCE);

        MapPoint p02 = new MapPoint(0, 2, "D", true, MapPoint.PointType.DESTINATION);
        MapPoint p12 = new MapPoint(1, 2, "", true);
        MapPoint p22 = new MapPoint(2, 2, "", true);
        MapPoint p32 = new MapPoint(3, 2, "", true);
        MapPoint p42 = new MapPoint(4, 2, "B", true, MapPoint.PointType.SOURCE);

        MapPoint p03 = new MapPoint(0, 3, "", false, MapPoint.PointType.DESTINATION);
        MapPoint p13 = new MapPoint(1, 3, "R1", true);
        p13.setUsedAsDestBy(0);
        MapPoint p23 = new MapPoint(2, 3, "", true);
        MapPoint p33 = new MapPoint(3, 3, "", true);
        MapPoint p43 = new MapPoint(4, 3, "C", true, MapPoint.PointType.SOURCE);

        MapPoint p04 = new MapPoint(0, 4, "");
        MapPoint p14 = new MapPoint(1, 4, "");
        MapPoint p24 = new MapPoint(2, 4, "", true);
        MapPoint p34 = new MapPoint(3, 4, "", true);
        MapPoint p44 = new MapPoint(4, 4, "");

        graph.addVertex(p00); graph.addVertex(p10); graph.addVertex(p20); graph.addVertex(p30); graph.addVertex(p40);
        graph.addVertex(p01); graph.addVertex(p11); graph.addVertex(p21); graph.addVertex(p31); graph.addVertex(p41);
        graph.addVertex(p02); graph.addVertex(p12); graph.addVertex(p22); graph.addVertex(p32); graph.addVertex(p42);
        graph.addVertex(p03); graph.addVertex(p13); graph.addVertex(p23); graph.addVertex(p33); graph.addVertex(p43);
        graph.addVertex(p04); graph.addVertex(p14); graph.addVertex(p24); graph.addVertex(p34); graph.addVertex(p44);

        graph.addEdge(new MapEdge("S"), p00, p01);
        graph.addEdge(new MapEdge("S"), p10, p11);
        graph.addEdge(new MapEdge("W"), p10, p00);
        graph.addEdge(new MapEdge("S", true), p20, p21);
        graph.addEdge(new MapEdge("W"), p20, p10);
        graph.addEdge(new MapEdge("S", true), p30, p31);
        graph.addEdge(new MapEdge("W", true), p30, p20);
        graph.addEdge(new MapEdge("S"), p40, p41);
        graph.addEdge(new MapEdge("W"), p40, p30);

        graph.addEdge(new MapEdge("S"), p01, p02);
        graph.addEdge(new MapEdge("S", true), p11, p12);
        graph.addEdge(new MapEdge("W"), p11, p01);
        graph.addEdge(new MapEdge("S", true), p21, p22);
        graph.addEdge(new MapEdge("W", true), p21, p11);
        graph.addEdge(new MapEdge("S", true), p31, p32);
        graph.addEdge(new MapEdge("W", true), p31, p21);
        graph.addEdge(new MapEdge("S"), p41, p42);
        graph.addEdge(new MapEdge("W", true), p41, p31);

        graph.addEdge(new MapEdge("S"), p02, p03);
        graph.addEdge(new MapEdge("S", true), p12, p13);
        graph.addEdge(new MapEdge("W", true), p12, p02);
        graph.addEdge(new MapEdge("S", true), p22, p23);
        graph.addEdge(new MapEdge("W", true), p22, p12);
        graph.addEdge(new MapEdge("S", true), p32, p33);
        graph.addEdge(new MapEdge("W", true), p32, p22);
        graph.addEdge(new MapEdge("S"), p42, p43);
        graph.addEdge(new MapEdge("W", true), p42, p32);

        graph.addEdge(new MapEdge("S"), p03, p04);
        graph.addEdge(new MapEdge("S"), p13, p14);
        graph.addEdge(new MapEdge("W"), p13, p03);
        graph.addEdge(new MapEdge("S", true), p23, p24);
        graph.addEdge(new MapEdge("W", true), p23, p13);
        graph.addEdge(new MapEdge("S", true), p33, p34);
        graph.addEdge(new MapEdge("W", true), p33, p23);
        graph.addEdge(new MapEdge("S"), p43, p44);
        graph.addEdge(new MapEdge("W", true), p43, p33);

        graph.addEdge(new MapEdge("W"), p14, p04);
        graph.addEdge(new MapEdge("W"), p24, p14);
        graph.addEdge(new MapEdge("W", true), p34, p24);
        graph.addEdge(new MapEdge("W"), p44, p34);

        return graph;
    }

    public GUI getGui() {
        return gui;
    }

    /**
     * Must be called before any position or movement message arrives, since those handlers repaint
     * through this reference.
     */
    public void setGui(GUI gui) {
        this.gui = gui;
    }

}
