package elteto.types;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A compound value: the members of a struct keyed by field name, or the elements of an array
 * keyed by index (arrays are built as Structs, one level per dimension). Members keep the order
 * they were put in. A struct declared inside another struct links to it as its parent while it is
 * being built.
 */
public class Struct implements Cloneable {
	private LinkedHashMap<Object, Object> members = new LinkedHashMap<Object, Object>();
	private Struct parentStruct = null;

	public Struct() {
	}

	public void put(Object key, Object value) {
		members.put(key, value);
	}

	/**
	 * The member with this field name or index, or null if there is none.
	 */
	public Object get(Object key) {
		return members.get(key);
	}

	public Map<Object, Object> getMembers() {
		return members;
	}

	/**
	 * True for an array: a non-empty Struct whose keys are all indices.
	 */
	private boolean isArray() {
		if (members.isEmpty())
			return false;
		for (Object key : members.keySet())
			if (!(key instanceof Integer))
				return false;
		return true;
	}

	public Struct getParentStruct() {
		return parentStruct;
	}

	public void setParentStruct(Struct parentStruct) {
		this.parentStruct = parentStruct;
	}

	/**
	 * The leaf values in member order, nested structs and arrays expanded depth-first.
	 */
	public List<Object> getFlatValuesList() {
		List<Object> result = new LinkedList<Object>();
		for (Object member : members.values()) {
			if (member instanceof Struct)
				result.addAll(((Struct) member).getFlatValuesList());
			else
				result.add(member);
		}
		return result;
	}

	/**
	 * Sets the value members in order from the front of values, removing each value used, so a
	 * caller can go on with what is left. A struct among the values is copied into a struct
	 * member whole, otherwise nested members take their share one leaf at a time. Channels take
	 * no value. Stops when values run out.
	 */
	public void initialize(List values) {
		for (Object member : members.values()) {
			if (values.isEmpty())
				return;
			if (member instanceof Struct) {
				Object first = values.get(0);
				if (first instanceof Struct) {
					values.remove(0);
					((Struct) member).copyStruct((Struct) first, false);
				} else
					((Struct) member).initialize(values);
			} else if (member instanceof TalvitecType) {
				((TalvitecType) member).setValue(toInt(values.remove(0)), false);
			}
		}
	}

	private static int toInt(Object value) {
		if (value instanceof TalvitecType)
			return ((TalvitecType) value).getValue();
		if (value instanceof Boolean)
			return (Boolean) value ? 1 : 0;
		return (Integer) value;
	}

	/**
	 * Copies the values of other into this struct member by member, in order, keeping this
	 * struct's own member objects. An empty struct takes clones of all of other's members.
	 */
	public void copyStruct(Struct other, boolean temporary) {
		if (members.isEmpty()) {
			for (Map.Entry<Object, Object> entry : other.members.entrySet())
				members.put(entry.getKey(), cloneValue(entry.getValue()));
			return;
		}
		Iterator<Object> right = other.members.values().iterator();
		for (Map.Entry<Object, Object> entry : members.entrySet()) {
			if (!right.hasNext())
				break;
			Object r = right.next();
			Object l = entry.getValue();
			if (l instanceof Struct && r instanceof Struct)
				((Struct) l).copyStruct((Struct) r, temporary);
			else if (l instanceof TalvitecType && r instanceof TalvitecType)
				((TalvitecType) l).setValue(((TalvitecType) r).getValue(), temporary);
			else if (l == null)
				entry.setValue(cloneValue(r));
		}
	}

	/**
	 * True when both have as many members and each pair of values is equal, nested structs
	 * compared the same way.
	 */
	public boolean isEqual(Struct other) {
		if (other == null || other.members.size() != members.size())
			return false;
		Iterator<Object> right = other.members.values().iterator();
		for (Object l : members.values()) {
			Object r = right.next();
			if (l instanceof Struct && r instanceof Struct) {
				if (!((Struct) l).isEqual((Struct) r))
					return false;
			} else if (l instanceof TalvitecType && r instanceof TalvitecType) {
				if (((TalvitecType) l).getValue() != ((TalvitecType) r).getValue())
					return false;
			} else if (l != r)
				return false;
		}
		return true;
	}

	/**
	 * A deep copy of the members, without the parent link.
	 */
	@Override
	public Struct clone() {
		Struct result = new Struct();
		for (Map.Entry<Object, Object> entry : members.entrySet())
			result.members.put(entry.getKey(), cloneValue(entry.getValue()));
		return result;
	}

	private static Object cloneValue(Object value) {
		if (value instanceof Struct)
			return ((Struct) value).clone();
		if (value instanceof TalvitecType)
			return ((TalvitecType) value).clone();
		if (value instanceof Channel)
			return ((Channel) value).clone();
		return value;
	}

	/**
	 * An array (all keys indices) shows as [a, b, c], a struct as {x=a, y=b}.
	 */
	@Override
	public String toString() {
		boolean array = isArray();
		StringBuilder builder = new StringBuilder(array ? "[" : "{");
		boolean firstMember = true;
		for (Map.Entry<Object, Object> entry : members.entrySet()) {
			if (!firstMember)
				builder.append(", ");
			firstMember = false;
			if (!array)
				builder.append(entry.getKey()).append('=');
			builder.append(entry.getValue());
		}
		return builder.append(array ? "]" : "}").toString();
	}
}
