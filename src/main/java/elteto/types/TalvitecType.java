package elteto.types;

import java.util.LinkedList;
import java.util.List;

/**
 * A runtime value held as an int, with a name and a constant flag. Changes made with
 * temporary=true remember the value from before the first such change and register the variable
 * in the static temporaryVars list, shared by all interpreters, so that clear() can restore it.
 */
public abstract class TalvitecType implements Cloneable {
	/**
	 * Variables changed temporarily since the last clearTemporaryVars, each listed once.
	 */
	public static List<TalvitecType> temporaryVars = new LinkedList<TalvitecType>();

	protected String name;
	protected int value;
	protected boolean constant;

	/**
	 * The value before the first temporary change; only meaningful while temporary is true.
	 */
	protected int savedValue;
	protected boolean temporary = false;

	public TalvitecType() {
	}

	public TalvitecType(String name) {
		this.name = name;
	}

	public TalvitecType(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public TalvitecType(int value, boolean constant) {
		this.value = value;
		this.constant = constant;
	}

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Sets the value. A temporary change keeps the old value for clear() and lists this variable
	 * in temporaryVars the first time; a permanent change is also what clear() will restore.
	 */
	public void setValue(int value, boolean temporary) {
		if (temporary && !this.temporary) {
			savedValue = this.value;
			this.temporary = true;
			temporaryVars.add(this);
		} else if (!temporary)
			savedValue = value;
		this.value = value;
	}

	/**
	 * Restores the value from before the first temporary change, if there was one.
	 */
	public void clear() {
		if (temporary) {
			value = savedValue;
			temporary = false;
		}
	}

	public boolean isConstant() {
		return constant;
	}

	public void setConstant(boolean constant) {
		this.constant = constant;
	}

	/**
	 * A copy with the same name, value and flags, not listed as temporary.
	 */
	@Override
	public TalvitecType clone() {
		try {
			TalvitecType result = (TalvitecType) super.clone();
			result.temporary = false;
			return result;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
