/*
 * Holds one map vertex: its grid coordinates, display label, enabled flag, type, and the ids of
 * the robots using it as a source or a destination, where -1 means none. The constructors chain
 * from fewest to most arguments, each setting one more field. The three-argument form leaves the
 * point REGULAR and disabled, using Java's default false. MapManager reads and writes these fields
 * when robots report positions and when users edit the map.
 */
package talvitec.test.robots.mapmanagermockup;

public class MapPoint {
    public enum PointType {REGULAR, PARKING, SOURCE, DESTINATION};

    private String label;
    private int x;
    private int y;
    /**
     * False unless a constructor taking enabled sets it.
     */
    private boolean enabled;
    private int usedAsSrcBy;
    private int usedAsDestBy;
    private PointType pointType;

    public MapPoint(int x, int y, String label) {
        this.x = x;
        this.y = y;
        this.label = label;
        this.pointType = PointType.REGULAR;
        this.usedAsSrcBy = -1;      //nobody has occupied this node as src (yet)
        this.usedAsDestBy = -1;     //nobody has occupied this node as dest (yet)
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
