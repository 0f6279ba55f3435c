package elteto.types;

/**
 * An int variable: plain, bounded to [min, max], or, when range is set, the descriptor of a range
 * such as the index type of an array or a free template parameter.
 */
public class Int extends TalvitecType {
	private int min = Integer.MIN_VALUE;
	private int max = Integer.MAX_VALUE;
	private boolean range = false;

	public Int() {
		super();
	}

	public Int(String name) {
		super(name);
	}

	public Int(String name, int value) {
		super(name, value);
	}

	public Int(int value, boolean constant) {
		super(value, constant);
	}

	/**
	 * A bounded int without initialiser: it starts at 0, or at the bound nearest to 0 when 0 is
	 * out of [min, max].
	 */
	public Int(int min, int max) {
		this(min, max, null);
	}

	public Int(int min, int max, String name) {
		super(name, Math.min(Math.max(0, min), max));
		this.min = min;
		this.max = max;
	}

	public Int(String name, int min, int max, int value, boolean constant) {
		super(name, value);
		this.min = min;
		this.max = max;
		this.constant = constant;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public boolean isRange() {
		return range;
	}

	public void setRange(boolean range) {
		this.range = range;
	}

	@Override
	public Int clone() {
		return (Int) super.clone();
	}

	/**
	 * A range shows its bounds as [min,max]; any other int shows its value.
	 */
	@Override
	public String toString() {
		if (range)
			return "[" + min + "," + max + "]";
		return super.toString();
	}
}
