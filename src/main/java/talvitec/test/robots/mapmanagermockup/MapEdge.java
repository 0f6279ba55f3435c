package talvitec.test.robots.mapmanagermockup;

/**
 * Represents a map edge (a graph edge).
 */
public class MapEdge {

	/**
	 * "Name" of the edge
	 */
	private String label;
	
	/**
	 * If enabled/disabled
	 */
	private boolean enabled;
	
	/**
	 * Id of the robot that uses/reserves this edge
	 */
	private int usedBy;
	
	/**
	 * Creates an edge with specified label
	 * 
	 * @param label label for edge that will appear on map
	 */
	public MapEdge(String label) {
		// equals and hashCode are not overridden, so sets of edges compare by identity, not by
		// label.
		this.label = label;
		// -1 means no robot uses the edge. GUI colors only ids 0 and 1.
		usedBy = -1;
		
	}
	
	/**
	 * Creates a new edge and explicitly sets if edge is enabled.
	 * @param label label for edge that will appear on map
	 * @param enabled establishes if edge is enabled
	 */
	public MapEdge(String label, boolean enabled) {
		// The one-argument constructor leaves enabled at its default false.
		this(label);
		this.enabled = enabled;
	}
	
	
	/**
	 * Returns the edge label
	 * @return edge label
	 */
	public String getLabel() {
		return label;
	}
	
	
	/**
	 * Returns the edge label
	 * @return edge label
	 */
	@Override
	public String toString() {
		return label;
	}	
	
	
	/**
	 * Returns {@code true} if edge is enabled (i.e. traversable by robots).
	 * 
	 * @return true if edge is enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}
	

	/**
	 * Sets edge enabled status
	 * @param enabled sets if the edge is enabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Returns ID of robot that uses this edge
	 * @return robot ID that reserves the edge
	 */
	public int getUsedBy() {
		return usedBy;
	}
	
	/**
	 * Sets robots ID using this edge
	 * @param usedBy id of the robot that uses the edge
	 */
	public void setUsedBy(int usedBy) {
		this.usedBy = usedBy;
	}

}
