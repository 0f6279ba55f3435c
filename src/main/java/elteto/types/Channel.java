package elteto.types;

/**
 * A channel: it holds no value, only its name and whether it is broadcast and urgent.
 */
public class Channel implements Cloneable {
	private String name;
	private boolean broadcast;
	private boolean urgent;

	public Channel(boolean broadcast, boolean urgent) {
		this(null, broadcast, urgent);
	}

	public Channel(String name, boolean broadcast, boolean urgent) {
		this.name = name;
		this.broadcast = broadcast;
		this.urgent = urgent;
	}

	public String getName() {
		return name;
	}

	public boolean isBroadcast() {
		return broadcast;
	}

	public boolean isUrgent() {
		return urgent;
	}

	@Override
	public Channel clone() {
		return new Channel(name, broadcast, urgent);
	}

	/**
	 * Shows the channel's kind, e.g. "urgent broadcast chan".
	 */
	@Override
	public String toString() {
		return (urgent ? "urgent " : "") + (broadcast ? "broadcast " : "") + "chan";
	}
}
