/*
 * Holds a fixed network of thirteen points and turns a one-hop move into robot commands. A working
 * instance comes from buildScenarioMap, which prefills the connection and cost tables with Error,
 * overwrites them from literal matrices and then builds the turn table; a plain new WorldMap()
 * starts with empty maps. navigate reads the connection table to find which heading leads to an
 * adjacent point, and the turn table to emit turn, forward and turn commands using
 * LazyRobotMover's command strings. The cost table is only filled here and exposed through
 * getCostTo.
 */
package talvitec.test.robots.robot;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WorldMap {

	public final static int Error = -1;
	
	/**
	 * Headings double as column indices of the connection and cost tables, in the order North,
	 * East, West, South, so West is 2 and South is 3.
	 */
	public final static int North = 0;
	public final static int East  = 1;
	public final static int West  = 2;
	public final static int South = 3;

	public final static int Wait  = -1;
	
	/**
	 * Point identifiers 0 to 12 are the row indices of both tables, and A to P2 (0 to 5) also
	 * index the innermost level of the cost table.
	 */
	public final static int A = 0;
	public final static int B = 1;
	public final static int C = 2;
	public final static int D = 3;
	
	public final static int P1 = 4;
	public final static int P2 = 5;
	
	public final static int a = 6;
	public final static int b = 7;
	public final static int c = 8;
	public final static int d = 9;
	public final static int e = 10;
	public final static int f = 11;
	public final static int g = 12;
	
	public final static int Loading  = 0;
	public final static int Delivery = 1;
	public final static int Parking  = 2;
	
	/**
	 * Point to heading to the neighbouring point reached that way, or Error where no path leads in
	 * that heading.
	 */
	private Map<Integer, Map<Integer, Integer>> mapConnections = new LinkedHashMap<>();
	/**
	 * Point to heading to a target 0..5 to a cost value, with Error wherever the scenario gives no
	 * value.
	 */
	private Map<Integer, Map<Integer, Map<Integer, Integer>>> costTo = new LinkedHashMap<>();
	/**
	 * Current heading to desired heading to a turn command; there is no entry for keeping the same
	 * heading, and navigate relies on getting null in that case.
	 */
	private Map<Integer, Map<Integer, String>> turnsMap = new LinkedHashMap<>(); 

	/**
	 * Returns the live map rather than a copy, so changes made through it alter what navigate
	 * sees.
	 */
	public Map<Integer, Map<Integer, Integer>> getMapConnections() {
		return mapConnections;
	}

	public Map<Integer, Map<Integer, Map<Integer, Integer>>> getCostTo() {
		return costTo;
	}

	/// Initialize the mapConnections instance with all the values to Error = -1
	private void initializeConnections() {
		
		// Prefills all 13 points with 4 headings so that setConnections can call get(i) on any row
		// 0..12; it has to run before setConnections.
		for (int i = 0; i <= 12; i++) {
			Map<Integer, Integer> currentPointMap = new LinkedHashMap<>();
			this.mapConnections.put(i, currentPointMap);
			
			for (int j = 0; j <= 3; j++) {
				currentPointMap.put(j, Error);
			}
		}
	}

	/**
	 * The rows are the points, the columns the directions (North, East, West, South),
	 * and the values are the point reached in that direction, or Error
	 * @param entries is the matrix with the connections
	 */
	private void setConnections(int[][] entries) {
		 
		// Only cells present in entries are overwritten, so any heading not given keeps Error.
		for (int i = 0; i < entries.length; i++) {
			 for (int j = 0; j < entries[i].length; j++) {
				 mapConnections.get(i).put(j, entries[i][j]);
			 }
		 }
	}

	/// Initialize the costTo instance with all the values to Error = -1
	private void initializeCosts() {
		// Builds the full 13 by 4 by 6 nesting that setCosts later walks with get calls, so it has
		// to run first.
		for (int i = 0; i <= 12; i++) {
			Map<Integer, Map<Integer, Integer>> currentPointMap = new LinkedHashMap<>();
			this.costTo.put(i, currentPointMap);
			
			for (int j = 0; j <= 3; j++) {
				Map<Integer, Integer> currentDirMap = new LinkedHashMap<>();
				currentPointMap.put(j, currentDirMap);
				
				for (int k = 0; k <= 5; k++) {
					currentDirMap.put(k, Error);
				}
			}
		}
	}

	private void setCosts(int[][][] entries) {
		 for (int i = 0; i < entries.length; i++) {
			 for (int j = 0; j < entries[i].length; j++) {
				 for (int k = 0; k < entries[i][j].length; k++) {
					 costTo.get(i).get(j).put(k, entries[i][j][k]);
				 }
			 }
		 }
	}

	/**
	 * Encodes turns relative to the current facing: from North, East is a right turn and West a
	 * left, and opposite headings give TURN_AROUND.
	 */
	private void initializeTurns() {
		Map<Integer, String> fromNorth = new LinkedHashMap<>();
		turnsMap.put(WorldMap.North, fromNorth);
		fromNorth.put(WorldMap.East,  LazyRobotMover.TURN_RIGHT);
		fromNorth.put(WorldMap.West,  LazyRobotMover.TURN_LEFT);
		fromNorth.put(WorldMap.South, LazyRobotMover.TURN_AROUND);

		Map<Integer, String> fromEast = new LinkedHashMap<>();
		turnsMap.put(WorldMap.East, fromEast);
		fromEast.put(WorldMap.North, LazyRobotMover.TURN_LEFT);
		fromEast.put(WorldMap.West,  LazyRobotMover.TURN_AROUND);
		fromEast.put(WorldMap.South, LazyRobotMover.TURN_RIGHT);

		Map<Integer, String> fromWest = new LinkedHashMap<>();
		turnsMap.put(WorldMap.West, fromWest);
		fromWest.put(WorldMap.North, LazyRobotMover.TURN_RIGHT);
		fromWest.put(WorldMap.East,  LazyRobotMover.TURN_AROUND);
		fromWest.put(WorldMap.South, LazyRobotMover.TURN_LEFT);

		Map<Integer, String> fromSouth = new LinkedHashMap<>();
		turnsMap.put(WorldMap.South, fromSouth);
		fromSouth.put(WorldMap.North, LazyRobotMover.TURN_AROUND);
		fromSouth.put(WorldMap.East,  LazyRobotMover.TURN_LEFT);
		fromSouth.put(WorldMap.West,  LazyRobotMover.TURN_RIGHT);
	}

	public static WorldMap buildScenarioMap() {

		WorldMap worldMap = new WorldMap();

		worldMap.initializeConnections();

		// Rows follow the point constants: row 6 is a, and its {P1, A, d, b} means North leads to
		// P1, East to A, West to d and South to b.
		int[][] mapConnectionsEntries = 
								new int[][]{{Error, Error,   a,   Error}, 
											{Error, Error,   b,   Error}, 
											{Error, Error,   c,   Error}, 
											{Error, g,     Error, Error}, 
											{Error, a,       d,   Error},
											{Error, c,       f,   Error},
											{  P1,  A,       d,     b  },
											{  a,   B,       e,     c  },
											{  b,   C,       f,     P2 },
											{  P1,  a,       g,     e  },
											{  d,   b,       g,     f  },
											{  e,   c,       g,     P2 },
											{  d,   e,       D,     f  } };
		
		worldMap.setConnections(mapConnectionsEntries);
		
		worldMap.initializeCosts();

		// Indexed as [point][heading][target 0..5]; rows A to P2 hold values only under headings
		// along which their connections lead, for example A only under West and D only under East.
		int[][][] costToEntries = {{{ -1, -1, -1, -1, -1, -1}, { -1, -1, -1, -1, -1, -1},		/// Row A
								   { -1,  3,  4,  4,  2,  4}, { -1, -1, -1, -1, -1, -1}}, 
								  {{ -1, -1, -1, -1, -1, -1}, { -1, -1, -1, -1, -1, -1},		/// Row B
								   {  3, -1,  3,  4,  3,  3}, { -1, -1, -1, -1, -1, -1}}, 
								  {{ -1, -1, -1, -1, -1, -1}, { -1, -1, -1, -1, -1, -1},		/// Row C
								   {  4,  3, -1,  4,  4,  2}, { -1, -1, -1, -1, -1, -1}},  
								  {{ -1, -1, -1, -1, -1, -1}, {  4,  4,  4, -1,  4,  4},		/// Row D
								   { -1, -1, -1, -1, -1, -1}, { -1, -1, -1, -1, -1, -1}},  
								  {{ -1, -1, -1, -1, -1, -1}, {  2,  3,  4,  4,  4, -1},		/// Row P1
								   {  3,  4,  5,  3,  4, -1}, { -1, -1, -1, -1, -1, -1}},  
								  {{ -1, -1, -1, -1, -1, -1}, {  4,  3,  2,  4, -1,  4},		/// Row P2
								   {  5,  4,  3,  3, -1,  4}, { -1, -1, -1, -1, -1, -1}},  
								  {{  4,  5,  6,  4,  1,  5}, {  1,  4,  5,  5,  3,  5},		/// Row a
								   {  3,  4,  5,  3,  2,  4}, {  3,  2,  3,  4,  3,  3}},  
								  {{  2,  3,  4,  4,  2,  4}, {  4,  1,  4,  5,  4,  4},		/// Row b
								   {  4,  3,  4,  3,  4,  4}, {  4,  3,  2,  4,  4,  2}},  
								  {{  3,  2,  3,  4,  3,  3}, {  4,  4,  1,  5,  5,  3},		/// Row c
								   {  5,  4,  3,  3,  4,  2}, {  6,  5,  4,  4,  5,  1}},  
								  {{  3,  4,  5,  5,  1,  5}, {  2,  3,  4,  5,  2,  4},		/// Row d
								   {  4,  4,  5,  2,  3,  3}, {  4,  3,  4,  3,  3,  3}},  
								  {{  3,  4,  5,  3,  2,  4}, {  3,  2,  3,  4,  3,  3},		/// Row e
								   {  4,  4,  4,  2,  3,  3}, {  5,  4,  3,  3,  4,  2}},	  
								  {{  4,  3,  4,  3,  3,  3}, {  4,  3,  2,  5,  4,  2},		/// Row f
								   {  4,  4,  4,  2,  3,  3}, {  5,  4,  3,  5,  4,  1}},	  
								  {{  3,  4,  5,  3,  2,  4}, {  4,  3,  4,  3,  3,  3},		/// Row g
								   {  5,  5,  5,  1,  4,  4}, {  5,  4,  3,  3,  4,  2}}};
		
		worldMap.setCosts(costToEntries);
		
		worldMap.initializeTurns();

		return worldMap;
	}
	
	/**
	 * Returns an empty list when nothing changes or when the target is not a direct neighbour,
	 * otherwise up to three commands. Example: at a facing North with target A facing West, row a
	 * shows that East reaches A, so the list is TURN_RIGHT, FWD, then TURN_AROUND for East to
	 * West.
	 */
	public List<String> navigate(int currentPosition, int currentOrientation, int targetPosition, int targetOrientation) {
		List<String> result = new LinkedList<>();
		
		/// The case of no movement
		if (currentPosition == targetPosition && currentOrientation == targetOrientation) {
			return result;
		}
		
		/// The case of turning in place
		if (currentPosition == targetPosition) {
			// For two distinct headings 0..3 the turn table always has an entry.
			result.add(this.turnsMap.get(currentOrientation).get(targetOrientation));
			return result;
		}
		
		/// Compute the just direction needed to go to the target
		int direction = Error;
		// Scans headings in insertion order North, East, West, South and keeps the first one whose
		// neighbour is the target.
		for (Map.Entry<Integer, Integer> entry : this.mapConnections.get(currentPosition).entrySet()) {
		    if (entry.getValue() == targetPosition) {
		    	direction = entry.getKey();
		    	break;
		    }
		}

		/// In case the point is not connected (there is no direction connecting the two points)
		if (direction == Error) {
			return result;
		}

		/// Turn and move to the target in 3 steps
		String turnCommand = this.turnsMap.get(currentOrientation).get(direction);
		// Null means the robot already faces the needed heading, so no turn is emitted.
		if (  turnCommand != null) {
			result.add(turnCommand);
		}
		
		result.add(LazyRobotMover.FWD);
		
		// After the move the robot faces direction, so the final turn is taken from that heading.
		turnCommand = this.turnsMap.get(direction).get(targetOrientation);
		if (  turnCommand != null) {
			result.add(turnCommand);
		}
		
		return result;
	}

}
