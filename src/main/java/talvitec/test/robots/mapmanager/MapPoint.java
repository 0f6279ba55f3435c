/*
 * Holds one grid vertex: its coordinates, its label and type, an enabled flag, and the ids of
 * robots currently using it as a source or destination, where -1 means none. The constructors
 * chain, so the three-argument form yields a disabled REGULAR point with both ids at -1, and the
 * longer forms then override enabled and type.
 */
package talvitec.test.robots.mapmanager;

public class MapPoint {
	public static enum PointType {REGULAR, PARKING, SOURCE, DESTINATION};
	
	private String label;
	private int x;
	private int y;
	private boolean enabled;
	/**
	 * Robot id set by MapManager's update handlers, or -1 when no robot is using this point.
	 */
	private int usedAsSrcBy;
	private int usedAsDestBy;
	private PointType pointType;
	
	
	public MapPoint(int x, int y, String label) {
		this.x = x;
		this.y = y;
		this.label = label;
		pointType = PointType.REGULAR;
		usedAsSrcBy = -1;
		usedAsDestBy = -1;
	}

	
	public MapPoint(int x, int y, String label, boolean enabled) {
		this(x, y, label);
		this.enabled = enabled;
	}
	
	public MapPoint(int x, int y, String label, boolean enabled, PointType nodeType) {
		this(x, y, label, enabled);
		this.pointType = nodeType;
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}
	
	public String getLabel() {
		return label;
	}
	
	/**
	 * Returns the label, so points built with an empty label print as an empty string.
	 */
	public String toString() {
		return label;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public PointType getPointType() {
		return pointType;
	}

	public void setPointType(PointType pointType) {
		this.pointType = pointType;
	}


	public int getUsedAsSrcBy() {
		return usedAsSrcBy;
	}


	public void setUsedAsSrcBy(int usedAsSrcBy) {
		this.usedAsSrcBy = usedAsSrcBy;
	}


	public int getUsedAsDestBy() {
		return usedAsDestBy;
	}


	public void setUsedAsDestBy(int usedAsDestBy) {
		this.usedAsDestBy = usedAsDestBy;
	}
	
	
}
