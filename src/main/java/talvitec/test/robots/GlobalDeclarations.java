/*
 * Holds the shared configuration for a two-robot test on a 5 by 5 grid: message key strings, named
 * grid points, the edges joining them, and per-robot starting tables for sources, destinations,
 * cell availability and per-direction edge availability. Point, Edge and Job are small value types
 * that compare by their fields and convert to and from json-simple objects. Most tables are public
 * and mutable, and several per-robot rows refer to one shared starting array.
 */
package talvitec.test.robots;

import org.json.simple.JSONObject;

public class GlobalDeclarations {
	public static final String MAP_MANAGER_ID = "MapManager";
	public static final String TASK_MANAGER_ID = "TaskManager";
	public static final String ROBOT_ID = "RiD";
	
	public static final String ROBOT_TOPIC = "Robots";

	public static final String OK = "ok";

	public static final String ADD_DEST = "addDest";
	public static final String REM_DEST = "remDest";
	public static final String B_ADD_DEST = "bAddDest";
	public static final String B_REM_DEST = "bRemDest";
	public static final String B_ADD_LOC = "bAddLoc";
	public static final String B_REM_LOC = "bRemLoc";
	public static final String B_ADD_EDGE = "bAddEdge";
	public static final String B_REM_EDGE = "bRemEdge";
	
	public static final String JOB_REQUEST = "jobRequest";
	public static final String JOB_RESPONSE = "jobResponse";
	public static final String JOB_REQUESTER_ID = "JOB_REQUESTER_ID";
	
	public static final String UPDATE_DEST = "update_dest";

	public static final String MOVING_NORTH = "N";
	public static final String MOVING_EAST = "E";
	public static final String MOVING_SOUTH = "S";
	public static final String MOVING_WEST = "W";
	public static final String UPDATE_POSITION = "update_position";
	public static final String UPDATE_MOVEMENT = "update_movement";
	public static final String MOVEMENT_STARTED = "movement_started";
	public static final String POSITION = "position";
	public static final String PREVIOUS_POSITION = "prevPos";

	public static final String WAITING = "waiting";

	/**
	 * Robot count; initialPositions, noOfDest, sources, destinations, map and edges each hold
	 * exactly this many per-robot entries.
	 */
	public static final int ROBOTS = 2;

	/**
	 * These match the 5 by 5 size of STARTING_MAP and the first two dimensions of STARTING_EDGES.
	 */
	public static final int GRID_WIDTH = 5;
	public static final int GRID_HEIGHT = 5;

	/**
	 * DIRECTIONS counts the four headings 0 to 3, which is the length of the innermost arrays of
	 * STARTING_EDGES.
	 */
	public static final int WAIT = -1;
	public static final int NORTH = 0;
	public static final int EAST = 1;
	public static final int SOUTH = 2;
	public static final int WEST = 3;

	/**
	 * The edge list shows the axis sense: P1 (3,0) to a (3,1) is SOUTH, so y grows southward, and
	 * P1 to d (2,0) is WEST, so x grows eastward.
	 */
	public static final Point P1 = new Point(3, 0);
	public static final Point P2 = new Point(3, 4);
	public static final Point A = new Point(4, 1);
	public static final Point B = new Point(4, 2);
	public static final Point C = new Point(4, 3);
	public static final Point D = new Point(0, 2);
	public static final Point Y = new Point(0, 1);
	public static final Point Z = new Point(0, 3);
	/**
	 * (-1,-1) lies outside the 0 to 4 grid, so it can pad the source and destination arrays and
	 * fill EMPTY without naming a real cell.
	 */
	public static final Point empty = new Point(-1, -1);

	public static final Point a = new Point(3, 1);
	public static final Point b = new Point(3, 2);
	public static final Point c = new Point(3, 3);
	public static final Point d = new Point(2, 0);
	public static final Point e = new Point(2, 1);
	public static final Point f = new Point(2, 2);
	public static final Point g = new Point(2, 3);
	public static final Point h = new Point(2, 4);
	public static final Point i = new Point(1, 1);
	public static final Point j = new Point(1, 2);
	public static final Point k = new Point(1, 3);

	/**
	 * pointsList has 19 entries and edgeList has 18; A, B, C, D, Y and Z appear in pointsList but
	 * in no edge.
	 */
	public static final Point[] pointsList = {P1,P2,A,B,C,D,Y,Z,a,b,c,d,e,f,g,h,i,j,k};
	/**
	 * Each edge stores the heading from src to dest and the heading from dest back to src, always
	 * an opposite pair here (SOUTH/NORTH or WEST/EAST).
	 */
	public static final Edge[] edgeList = {new Edge(P1,a,SOUTH,NORTH),new Edge(a,b,SOUTH,NORTH),new Edge(b,c,SOUTH,NORTH),new Edge(c,P2,SOUTH,NORTH),
			new Edge(d,e,SOUTH,NORTH),new Edge(e,f,SOUTH,NORTH),new Edge(f,g,SOUTH,NORTH),new Edge(g,h,SOUTH,NORTH),new Edge(i,j,SOUTH,NORTH),new Edge(j,k,SOUTH,NORTH),
			new Edge(P1,d,WEST,EAST),new Edge(a,e,WEST,EAST),new Edge(b,f,WEST,EAST),new Edge(c,g,WEST,EAST),new Edge(P2,h,WEST,EAST),new Edge(e,i,WEST,EAST),
			new Edge(f,j,WEST,EAST),new Edge(g,k,WEST,EAST)};

	public static final Job EMPTY = new Job(empty,empty);

	/**
	 * Index 0 starts at P2's coordinates and index 1 at P1's; these are new objects, but equals
	 * compares coordinates, so each equals its named point.
	 */
	public static Point[] initialPositions = new Point[] { new Point(3, 4),new Point(3, 0) };
	
	/**
	 * noOfSrc is 3 because STARTING_SOURCES holds A, B and C before its padding; each robot's
	 * destination count is 1, for D.
	 */
	public static int noOfSrc = 3;
	public static int[] noOfDest = new int[] { 1,1 };

	/**
	 * Both arrays have a fixed length of 5, and unused slots hold empty rather than null.
	 */
	public static final Point[] STARTING_SOURCES = new Point[]{A,B,C,empty,empty};
	public static final Point[] STARTING_DESTINATIONS = new Point[]{D,empty,empty,empty,empty};
	
	/**
	 * Both robot rows refer to the same array object, so an in-place write through either index is
	 * seen through the other.
	 */
	public static Point[][] sources = new Point[][]{STARTING_SOURCES,STARTING_SOURCES};
	public static Point[][] destinations = new Point[][]{STARTING_DESTINATIONS,STARTING_DESTINATIONS};
	
	/**
	 * Cells in STARTING_MAP hold one of these negative codes.
	 */
	public static final int Available = -1;
	public static final int UnAvailable = -2;

	public static final int DIRECTIONS = 4;
	public static final int[][] STARTING_MAP = {
			{UnAvailable,UnAvailable,Available,Available,UnAvailable},
			{UnAvailable,Available,Available,Available,Available},
			{Available,Available,Available,Available,Available},
			{UnAvailable,Available,Available,Available,Available},
			{UnAvailable,UnAvailable,Available,Available,UnAvailable}};
	
	/**
	 * As with sources, both robot entries are the same STARTING_MAP object, so changing a cell for
	 * one robot changes it for both.
	 */
	public static int[][][] map = new int[][][] { STARTING_MAP,STARTING_MAP };
	
	//the robot's position
	public static Point position;
	
	//the robot's previous position
	public static Point prevPos;
	
	//the robot's direction
	public static int sDirection;
	
	public static final boolean EDGE_AVAILABLE = true;
	public static final boolean EDGE_UNAVAILABLE = false;

	/**
	 * Shaped [5][5][4]: two grid coordinates, then one flag per heading from NORTH (0) to WEST
	 * (3).
	 */
	public static final boolean[][][] STARTING_EDGES = new boolean[][][] {
	    	{
	    		{EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE},
	    		{EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE},
	    		{EDGE_UNAVAILABLE,EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_UNAVAILABLE},
	    		{EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_AVAILABLE,EDGE_AVAILABLE},
	    		{EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE},
	    	},
	    	{
	    		{EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE},
	    		{EDGE_UNAVAILABLE,EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_UNAVAILABLE},
	    		{EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_AVAILABLE},
	    		{EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_AVAILABLE},
	    		{EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_AVAILABLE},
	    	},
	    	{
	    		{EDGE_UNAVAILABLE,EDGE_AVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE},
	    		{EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_AVAILABLE},
	    		{EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_AVAILABLE},
	    		{EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_AVAILABLE},
	    		{EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_AVAILABLE},
	    	},
	    	{
	    		{EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE},
	    		{EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE},
	    		{EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_AVAILABLE},
	    		{EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_AVAILABLE},
	    		{EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_AVAILABLE},
	    	},
	    	{
	    		{EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE},
	    		{EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE},
	    		{EDGE_AVAILABLE,EDGE_AVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE},
	    		{EDGE_AVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_AVAILABLE},
	    		{EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE,EDGE_UNAVAILABLE},
	    	}
	    };

	/**
	 * Both robot entries share the one STARTING_EDGES array.
	 */
	public static boolean[][][][] edges = new boolean[][][][] { STARTING_EDGES,STARTING_EDGES };


	/**
	 * x and y are public and mutable, and hashCode depends on them, so changing a Point while it
	 * sits in a hash-based collection can make it unfindable.
	 */
	public static class Point{
		public int x;
		public int y;

		public Point(int x,int y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * Copies the coordinates, so later changes to p do not affect the copy; a null p throws
		 * NullPointerException.
		 */
		public Point(Point p) {
			this.x = p.x;
			this.y = p.y;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + x;
			result = prime * result + y;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Point other = (Point) obj;
			if (x != other.x)
				return false;
			if (y != other.y)
				return false;
			return true;
		}
		
		public String toSimpleString() {
			// P2 gives "3,4" and empty gives "-1,-1".
			return "" + x + "," + y;
		}
		
		@SuppressWarnings("unchecked")
		public JSONObject toJSONObject() {
			JSONObject result = new JSONObject();
			result.put("x", x);
			result.put("y", y);
			return result;
		}
		
		/**
		 * The casts to Long fit objects parsed from JSON text, where json-simple returns integers
		 * as Long; the Integer values that toJSONObject stores would fail the cast, and a missing
		 * key gives a NullPointerException.
		 */
		public static Point fromJSONObject(JSONObject jsonObject) {
			int x = ((Long)jsonObject.get("x")).intValue();
			int y = ((Long)jsonObject.get("y")).intValue();

			return new Point(x,y);
		}
	}

	public static class Edge{
		public Point src;
		public Point dest;
		public int srcDir;
		public int destDir;
		public Edge(Point src, Point dest, int srcDir, int destDir) {
			this.src = src;
			this.dest = dest;
			this.srcDir = srcDir;
			this.destDir = destDir;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((dest == null) ? 0 : dest.hashCode());
			result = prime * result + destDir;
			result = prime * result + ((src == null) ? 0 : src.hashCode());
			result = prime * result + srcDir;
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Edge other = (Edge) obj;
			if (dest == null) {
				if (other.dest != null)
					return false;
			} else if (!dest.equals(other.dest))
				return false;
			if (destDir != other.destDir)
				return false;
			if (src == null) {
				if (other.src != null)
					return false;
			} else if (!src.equals(other.src))
				return false;
			if (srcDir != other.srcDir)
				return false;
			return true;
		}
		
		public String toSimpleString() {
			// The first edge in edgeList gives "3,0:3,1:2:0", with headings written as their
			// integer codes.
			return "" + src.toSimpleString() + ":" + dest.toSimpleString() + ":" + srcDir + ":" + destDir;
		}
		
		@SuppressWarnings("unchecked")
		public JSONObject toJSONObject() {
			JSONObject result = new JSONObject();
			result.put("src", src.toJSONObject());
			result.put("dest", dest.toJSONObject());
			result.put("srcDir", srcDir);
			result.put("destDir", destDir);
			return result;
		}
		
		/**
		 * Nested points go through Point.fromJSONObject, so the same Long requirement holds for
		 * the coordinates and for both headings.
		 */
		public static Edge fromJSONObject(JSONObject jsonObject) {
			Point src = Point.fromJSONObject((JSONObject) jsonObject.get("src"));
			Point dest = Point.fromJSONObject((JSONObject) jsonObject.get("dest"));
			int srcDir = ((Long)jsonObject.get("srcDir")).intValue();
			int destDir = ((Long)jsonObject.get("destDir")).intValue();
			
			return new Edge(src,dest,srcDir,destDir);
		}
	}
	
	public static class Job{
		public Point src;
		public Point dest;
		public Job(Point src, Point dest) {
			this.src = src;
			this.dest = dest;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((dest == null) ? 0 : dest.hashCode());
			result = prime * result + ((src == null) ? 0 : src.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Job other = (Job) obj;
			if (dest == null) {
				if (other.dest != null)
					return false;
			} else if (!dest.equals(other.dest))
				return false;
			if (src == null) {
				if (other.src != null)
					return false;
			} else if (!src.equals(other.src))
				return false;
			return true;
		}
		
		public String toSimpleString() {
			// EMPTY gives "-1,-1:-1,-1"; a null src or dest throws NullPointerException here even
			// though equals accepts nulls.
			return "" + src.toSimpleString() + ":" + dest.toSimpleString();
		}
		
		@SuppressWarnings("unchecked")
		public JSONObject toJSONObject() {
			JSONObject result = new JSONObject();
			result.put("src", src.toJSONObject());
			result.put("dest", dest.toJSONObject());
			
			return result;
		}
		
		/**
		 * Expects both "src" and "dest" keys holding parsed point objects.
		 */
		public static Job fromJSONObject(JSONObject jsonObject) {
			Point src = Point.fromJSONObject((JSONObject) jsonObject.get("src"));
			Point dest = Point.fromJSONObject((JSONObject) jsonObject.get("dest"));
			
			return new Job(src,dest);
		}
	}

}
