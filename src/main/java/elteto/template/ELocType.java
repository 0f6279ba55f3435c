package elteto.template;

/**
 * Declares the Location Type of Talvitec Locations
 *
 */
public enum ELocType {
	/**
	 * SIMPLE is the default given to every new Location.
	 */
	SIMPLE,COMMITTED,URGENT
}
