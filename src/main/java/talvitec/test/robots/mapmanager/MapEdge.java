package talvitec.test.robots.mapmanager;

/**
 * Edge object for using in the graph
 */
public class MapEdge {
	
	private String label;
	
	private boolean enabled;
	
	/**
	 * RID (user/robot) that currently uses this edge 
	 */
	private int usedBy;
	
	/**
	 * @param label label of the edge
	 */
	public MapEdge(String label) {
		// With this constructor the edge starts disabled, because enabled keeps its default of
		// false.
		this.label = label;
		// Initially it is not used by a robot
		usedBy = -1;
	}
	
	/**
	 * @param label label of the edge
	 * @param enabled whether the edge is enabled
	 */
	public MapEdge(String label, boolean enabled) {
		this(label);
		this.enabled = enabled;
	}

	public String getLabel() {
		return label;
	}
	
	@Override
	public String toString() {
		return label;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getUsedBy() {
		return usedBy;
	}

	public void setUsedBy(int usedBy) {
		this.usedBy = usedBy;
	}

}
