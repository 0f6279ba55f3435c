package elteto.types;

/**
 * A clock, held as its current int value; clocks start at 0.
 */
public class Clock extends TalvitecType {

	public Clock() {
		super();
	}

	public Clock(String name) {
		super(name);
	}

	public Clock(int value, boolean constant) {
		super(value, constant);
	}

	@Override
	public Clock clone() {
		return (Clock) super.clone();
	}
}
