package elteto.types;

/**
 * A bool variable, held as 1 for true and 0 for false.
 */
public class Bool extends TalvitecType {

	public Bool() {
		super();
	}

	public Bool(String name) {
		super(name);
	}

	public Bool(String name, int value) {
		super(name, value != 0 ? 1 : 0);
	}

	public Bool(int value, boolean constant) {
		super(value != 0 ? 1 : 0, constant);
	}

	/**
	 * Any non-zero value is kept as 1.
	 */
	@Override
	public void setValue(int value, boolean temporary) {
		super.setValue(value != 0 ? 1 : 0, temporary);
	}

	@Override
	public Bool clone() {
		return (Bool) super.clone();
	}

	@Override
	public String toString() {
		return value != 0 ? "true" : "false";
	}
}
