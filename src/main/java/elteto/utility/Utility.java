/*
 * Converts between the value shapes the interpreter works with: nested Java arrays of TalvitecType
 * or Struct objects, plain lists, flat int and boolean arrays, and Structs keyed by integer index.
 * The flattening helpers turn any nesting into one ordered sequence. The initialising, copying and
 * cloning helpers walk array trees depth-first and consume or match that same order. The get*Array
 * builders read a TaskGraph.DECL: its previous node's value holds the index dimensions, and its
 * own value may be an initializer list or a loaded array. They collect leaf values into a list,
 * then nest one Struct per dimension, taking leaves from the front of that list.
 */
package elteto.utility;

import elteto.types.Bool;
import elteto.types.Channel;
import elteto.types.Clock;
import elteto.types.Int;
import elteto.types.Struct;
import elteto.types.TalvitecType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import taskgraph.TaskGraph;

public class Utility {
	/**
	 * Works recursively: a Struct is replaced by its flat values list, which is flattened again,
	 * and arrays are expanded at any depth, so [a, {b, {c}}] becomes [a, b, c]. A null entry at
	 * any depth throws NullPointerException.
	 */
	public static List<Object> toFlatObjectsList(List<Object> list)
	{
		LinkedList<Object> result = new LinkedList<Object>();
		for (Object obj: list)
		{
			if (obj == null)
				throw new NullPointerException("Null object in toFlatValuesList call!");
			if (obj instanceof Struct)
				result.addAll(toFlatObjectsList(((Struct)obj).getFlatValuesList()));
			else if (obj.getClass().isArray())
			{
				int N = Array.getLength(obj);
				for(int i=0;i<N;i++)
				{
					// Each element is wrapped in a one-item list so the same null check and Struct
					// and array handling apply to it.
					Object member = Array.get(obj, i);
					LinkedList<Object> tempList = new LinkedList<Object>();
					tempList.add(member);
					result.addAll(toFlatObjectsList(tempList));
				}
			}
			else
				result.add(obj);
		}
		return result;
	}

	/**
	 * After flattening, a TalvitecType contributes getValue() and anything else is cast to
	 * Integer, so any other leaf type throws ClassCastException.
	 */
	public static int[] toIntArray(List<Object> list) {
		List<Object> tempList = toFlatObjectsList(list);
		int[] ret = new int[tempList.size()];
		for (int i = 0; i < ret.length; i++)
		{
			Object obj = tempList.get(i);
			if (obj instanceof TalvitecType)
				ret[i] = ((TalvitecType)obj).getValue();
			else 
				ret[i] = (Integer)obj;
		}
		return ret;
		}

	public static boolean[] toBoolArray(List<Object> list) {
		List<Object> tempList = toFlatObjectsList(list);
		boolean[] ret = new boolean[tempList.size()];
		for (int i = 0; i < ret.length; i++)
		{
			Object obj = tempList.get(i);
			if (obj instanceof TalvitecType)
				ret[i] = ((TalvitecType)obj).getValue() == 0 ? false: true;
			else 
				ret[i] = (Boolean)obj;
		}
		return ret;
	}

	/**
	 * Returns the next unused list index so that recursion into a subarray resumes where the
	 * previous one stopped; a 2x2 array filled from index 0 takes items 0 to 3 and returns 4. Null
	 * elements count as leaves and are overwritten. A short list throws IndexOutOfBoundsException.
	 * A non-array argument returns index unchanged.
	 */
	public static int initializeArray(Object array, List list, int index)
	{
		if(array.getClass().isArray())
		{
			int N = Array.getLength(array);
			for(int i=0;i<N;i++)
			{
				Object o = Array.get(array, i);
				if(o!=null && o.getClass().isArray())
					index = initializeArray(o, list, index);
				else
					Array.set(array, i, list.get(index++));
			}	
		}
		return index;
	}

	public static void initializeArrayValues(Object array, LinkedList<Integer> values)
	{
		if(array.getClass().isArray())
		{
			int N = Array.getLength(array);
			for(int i=0;i<N;i++)
			{
				Object o = Array.get(array, i);
				if(o!=null && o.getClass().isArray())
					initializeArrayValues(o, values);
				else
				{
					// Leaves must be non-null here. Direct TalvitecType subclasses take one value,
					// Structs take their own share, and anything else is skipped.
					if(o.getClass().getSuperclass() == TalvitecType.class)
						((TalvitecType)o).setValue(values.removeFirst(), false);
					else if(o.getClass() == Struct.class)
						((Struct)o).initialize(values);
				}
			}	

		}
	}

	/**
	 * Walks leftArray's shape and reads the same index from rightArray, so rightArray must be at
	 * least as long at every level. A null right leaf throws NullPointerException at getClass.
	 */
	public static void copyArray(Object leftArray, Object rightArray, boolean temporary)
	{
		if(leftArray.getClass().isArray())
		{
			int N = Array.getLength(leftArray);
			for(int i=0;i<N;i++)
			{
				Object r = Array.get(rightArray, i);
				Object l = Array.get(leftArray, i);
				if(l!=null && l.getClass().isArray())
					copyArray(l, r, temporary);
				else
				{
					// A leaf counts as a value only if its class directly extends TalvitecType;
					// every other leaf is cast to Struct.
					if(r.getClass().getSuperclass() == TalvitecType.class)
					{
						TalvitecType rightValue = (TalvitecType)r;
						TalvitecType leftValue = (TalvitecType)l;
						// A null left slot, as in a freshly allocated array, receives a clone
						// rather than r itself. An existing left object is updated in place, with
						// temporary passed through.
						if (leftValue == null)
							Array.set(leftArray, i, rightValue.clone());
						else
							leftValue.setValue(rightValue.getValue(), temporary);
					}
					else
					{
						Struct rightValue = (Struct) r;
						Struct leftValue = (Struct)l;
						if (leftValue == null)
							Array.set(leftArray, i, rightValue.clone());
						else
							leftValue.copyStruct(rightValue, temporary);
					}
				}
			}	
		}
	}

	/**
	 * Leaves are appended depth-first in index order, and null elements are added as they are.
	 */
	public static void asList(List list, Object array)
	{
		if(array.getClass().isArray())
		{
			int N = Array.getLength(array);
			for(int i=0;i<N;i++)
			{
				Object o = Array.get(array, i);
				if(o!=null && o.getClass().isArray())
					asList(list, o);
				else
					list.add(Array.get(array, i));
			}	
		}		
	}


	/**
	 * Descends to the innermost element class, so Int[][] gives Int. A non-array argument makes
	 * getComponentType return null and throws NullPointerException.
	 */
	public static Class getArrayType(Object object)
	{
		Class cls = object.getClass().getComponentType();
		while(cls.isArray())
		{
			cls = cls.getComponentType();
		}
		return cls;
	}

	/**
	 * Follows element 0 at each level only, so the array is assumed rectangular; an Int[3][4]
	 * whose [0][0] is set gives [3, 4]. An empty level throws ArrayIndexOutOfBoundsException, and
	 * a null element on the index-0 path throws NullPointerException.
	 */
	public static void getArrayDimensions(Object object, List list)
	{
		if(object.getClass().isArray())
		{
			list.add(Array.getLength(object));
			getArrayDimensions(Array.get(object, 0), list);
		}		
	}


	/**
	 * Only Int, Bool, Clock and Struct element classes are allocated. A non-array argument returns
	 * null.
	 */
	public static Object cloneArray(Object object)
	{
		Object newArray = null;
		if (object.getClass().isArray())
		{
			List list = new LinkedList();
			getArrayDimensions(object, list);
			// The list holds boxed lengths, which toIntArray casts back to ints.
			int[] dimensions = toIntArray(list);
			Class type = getArrayType(object);
			if (type == Int.class)
				newArray = Array.newInstance(Int.class, dimensions);
			else if (type == Bool.class)
				newArray = Array.newInstance(Bool.class, dimensions);
			else if (type == Clock.class)
				newArray = Array.newInstance(Clock.class, dimensions);
			else if (type == Struct.class)
			{
				newArray = Array.newInstance(Struct.class, dimensions);
			}
			// Every leaf of the new array starts null, so copyArray fills each slot with a clone
			// of the matching source leaf.
			copyArray(newArray, object, false);
		}
		return newArray;
	}

	/**
	 * Every line, including the last, gets the platform separator appended, so line endings are
	 * normalised and a file without a final newline gains one. The finally block closes the reader
	 * even when reading fails.
	 */
	static public String readFile( String file ) throws IOException 
	{
    	BufferedReader reader = new BufferedReader( new FileReader(file));
		String         line = null;
		StringBuilder  stringBuilder = new StringBuilder();
		String         ls = System.getProperty("line.separator");

		try {
			while( ( line = reader.readLine() ) != null ) 
			{
				stringBuilder.append( line );
				stringBuilder.append( ls );
			}
		} finally {
			reader.close();
		}
		return stringBuilder.toString();
	}
		
	// Builds nested Structs, one level per index dimension; leaves take the next
	// initial value, or a new default instance when none are left.
	private static Object newMultiDimensionalArray(List indexList, List values, Class defaultClass, int index)
	{
		Struct struct = null;
		// An Integer n gives keys 0..n-1, a range Int gives getMin()..getMax() inclusive, and a
		// plain Int v gives 0..v-1. For example, Integer 3 gives keys 0, 1 and 2, and a range 2..4
		// gives keys 2, 3 and 4. Any other index object leaves min and max at 0, giving the single
		// key 0.
		if (indexList.size() > index)
		{
			struct = new Struct();
			int min = 0;
			int max = 0;
			{
				Object object = indexList.get(index);
				if (object instanceof Integer)
				{
					min = 0;
					max = (Integer)object - 1;
				}
				else if (object instanceof Int)
				{
					Int range = (Int)object;
					if (range.isRange())
					{
						min = range.getMin();
						max = range.getMax();
					}
					else 
						max = range.getValue() - 1;
				}
				for (int i = min; i <= max; i++)
				{
					// Recursing in key order makes leaves consume values row-major; a [2][2]
					// declaration puts values 0 and 1 under key 0, and values 2 and 3 under key 1.
					struct.put(i, newMultiDimensionalArray(indexList, values, defaultClass, index + 1));
				}
			}
			return struct;
		}
		else {
			// Surplus values are left unused, and missing ones fall back to defaults. newInstance
			// needs an accessible no-argument constructor; on failure the stack trace is printed
			// and the leaf becomes null.
			if(values!=null && values.size() > 0)
				return values.remove(0);
			else
				try {
					return defaultClass.newInstance();
				} catch (InstantiationException | IllegalAccessException e) {
					e.printStackTrace();
				}
		}
		return null;
	}


	/**
	 * A LIST_END initializer is flattened to ints, and each int is wrapped through typeClass's
	 * (int, boolean) constructor with the constant flag. A LOAD source is flattened, and each
	 * value is copied into a new instance, so the result shares no leaf objects with the source.
	 * Reflection failures are printed, and whatever values were built by then are used.
	 */
	public static Object getArray(TaskGraph.DECL decl, boolean constant, Class typeClass) 
	{
		List values = new ArrayList();
		try 
		{
			if (decl.getValue() != null)
			{
				TaskGraph value = (TaskGraph)decl.getValue();
				if (value.getTaskType() == TaskGraph.ETaskType.LIST_END)
				{
					List initializeList = (List)((TaskGraph.LIST_END)decl.getValue()).getValue();
					int[] list = toIntArray(initializeList);
					for (int i = 0; i < list.length; i++)
						values.add(typeClass.getConstructor(int.class, boolean.class).newInstance(list[i], constant));
				}
				else if (value.getTaskType() == TaskGraph.ETaskType.LOAD)
				{
					Object rightSideArray = ((TaskGraph.Load)decl.getValue()).getValue();
					List listOfValues = new ArrayList();
					asList(listOfValues, rightSideArray);
					for (int i = 0; i < listOfValues.size(); i ++)
						values.add(typeClass.getDeclaredConstructor(int.class, boolean.class).newInstance(((TalvitecType)listOfValues.get(i)).getValue(), constant));
				}
			}
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
		}
		// This read sits outside the try, so a prev node that is not an Expression throws
		// ClassCastException to the caller.
		List indexList = (List)((TaskGraph.Expression)decl.getPrev()).getValue();
		return newMultiDimensionalArray(indexList, values, typeClass, 0);
	}


	private static Object newMultiDimensionalRangeArray(List indexList, List values, int minRange, int maxRange, int index)
	{
		// Indexing matches newMultiDimensionalArray, but a missing value becomes an unset Int
		// bounded by minRange and maxRange.
		Struct struct = null;
		if (indexList.size() > index)
		{
			struct = new Struct();
			int min = 0;
			int max = 0;
			Object object = indexList.get(index);
			if (object instanceof Integer)
			{
				min = 0;
				max = (Integer)object - 1;
			}
			else if (object instanceof Int)
			{
				Int range = (Int)object;
				if (range.isRange())
				{
					min = range.getMin();
					max = range.getMax();
				}
				else 
					max = range.getValue() - 1;
			}
			for (int i = min; i <= max; i++)
				struct.put(i, newMultiDimensionalRangeArray(indexList, values, minRange, maxRange, index + 1));
			return struct;
		}
		else {
			if(values!=null && values.size() > 0)
				return values.remove(0);
			else
				return new Int(minRange, maxRange);
		}
	}

	/**
	 * Each initial value becomes a named Int carrying the declared bounds and constant flag, built
	 * directly without reflection.
	 */
	public static Object getRangeArray(TaskGraph.DECL decl, boolean constant, int min, int max)
	{
		List values = new ArrayList();
		if (decl.getValue() != null)
		{
			TaskGraph value = (TaskGraph)decl.getValue();
			if (value.getTaskType() == TaskGraph.ETaskType.LIST_END)
			{
				List initializeList = (List)((TaskGraph.LIST_END)decl.getValue()).getValue();
				int[] list = toIntArray(initializeList);
				for (int i = 0; i < list.length; i++)
					values.add(new Int(decl.getVarName(), min, max, list[i], constant));
			}
			else if (value.getTaskType() == TaskGraph.ETaskType.LOAD)
			{
				Object rightSideArray = ((TaskGraph.Load)decl.getValue()).getValue();
				List listOfValues = new ArrayList();
				asList(listOfValues, rightSideArray);
				for (int i = 0; i < listOfValues.size(); i ++)
					values.add(new Int(decl.getVarName(), min, max, ((TalvitecType)listOfValues.get(i)).getValue(), constant));
			}
		}
		List indexList = (List)((TaskGraph.Expression)decl.getPrev()).getValue();
		return newMultiDimensionalRangeArray(indexList, values, min, max, 0);
	}

	/**
	 * Every leaf is a new Channel with the same broadcast and urgent flags; no initializer is
	 * read.
	 */
	private static Object newMultiDimensionalChannelArray(List indexList, boolean broadcast, boolean urgent, int index)
	{
		Struct struct = null;
		if (indexList.size() > index)
		{
			struct = new Struct();
			int min = 0;
			int max = 0;
			Object object = indexList.get(index);
			if (object instanceof Integer)
			{
				min = 0;
				max = (Integer)object - 1;
			}
			else if (object instanceof Int)
			{
				Int range = (Int)object;
				if (range.isRange())
				{
					min = range.getMin();
					max = range.getMax();
				}
				else 
					max = range.getValue() - 1;
			}
			for (int i = min; i <= max; i++)
			{
				struct.put(i, newMultiDimensionalChannelArray(indexList, broadcast, urgent, index + 1));
			}
			return struct;
		}
		else {
			return new Channel(broadcast, urgent);
		}
	}

	public static Object getChannelArray(TaskGraph.DECL decl, boolean broadCast, boolean urgent) {
		List indexList = (List)((TaskGraph.Expression)decl.getPrev()).getValue();
		return newMultiDimensionalChannelArray(indexList, broadCast, urgent, 0);
	}

	/**
	 * Every leaf is a new Clock; no initializer is read.
	 */
	private static Object newMultiDimensionalClockArray(List indexList, int index)
	{
		Struct struct = null;
		if (indexList.size() > index)
		{
			struct = new Struct();
			int min = 0;
			int max = 0;
			Object object = indexList.get(index);
			if (object instanceof Integer)
			{
				min = 0;
				max = (Integer)object - 1;
			}
			else if (object instanceof Int)
			{
				Int range = (Int)object;
				if (range.isRange())
				{
					min = range.getMin();
					max = range.getMax();
				}
				else 
					max = range.getValue() - 1;
			}
			for (int i = min; i <= max; i++)
			{
				struct.put(i, newMultiDimensionalClockArray(indexList, index + 1));
			}
			return struct;
		}
		else {
			return new Clock();
		}
	}

	public static Object getClockArray(TaskGraph.DECL decl) {
		List indexList = (List)((TaskGraph.Expression)decl.getPrev()).getValue();
		return newMultiDimensionalClockArray(indexList, 0);
	}

	private static Object newMultiDimensionalStructArray(List indexList, List values, Struct originalStruct, int index)
	{
		// Defaults are cloned from originalStruct, so leaves built this way never share one
		// object.
		Struct struct = null;
		if (indexList.size() > index)
		{
			struct = new Struct();
			int min = 0;
			int max = 0;
			{
				Object object = indexList.get(index);
				if (object instanceof Integer)
				{
					max = (Integer)object - 1;
				}
				else if (object instanceof Int)
				{
					Int range = (Int)object;
					if (range.isRange())
					{
						min = range.getMin();
						max = range.getMax();
					}
					else 
						max = range.getValue() - 1;
				}
				for (int i = min; i <= max; i++)
				{
					struct.put(i, newMultiDimensionalStructArray(indexList, values, originalStruct, index + 1));
				}
			}
			return struct;
		}
		else {
			if(values != null && values.size() > 0)
				return values.remove(0);
			else
				return originalStruct.clone();
		}
	}


	public static Object getStructArray(TaskGraph.DECL decl, Struct struct) 
	{
		List values = new ArrayList();
		if (decl.getValue() != null)
		{
			TaskGraph value = (TaskGraph)decl.getValue();
			if (value.getTaskType() == TaskGraph.ETaskType.LIST_END)
			{
				LinkedList initializeList = (LinkedList)((TaskGraph.LIST_END)decl.getValue()).getValue();
				{
					// The initializer is flattened to ints and refilled into a LinkedList of boxed
					// Integers. Each template clone's initialize then reads from its head, and the
					// loop runs while the list is non-empty.
					int[] intList = toIntArray(initializeList);
					initializeList = new LinkedList<Integer>();
					asList(initializeList, intList);
					while (initializeList.size() > 0)
					{
						Struct str = struct.clone();
						str.initialize(initializeList);
						values.add(str);
					}
				}
			}
			else if (value.getTaskType() == TaskGraph.ETaskType.LOAD)
			{
				Object rightSideArray = ((TaskGraph.Load)decl.getValue()).getValue();
				List<Struct> listOfValues = new ArrayList<Struct>();
				asList(listOfValues, rightSideArray);
				// Each loaded Struct is cloned, so changes to the new array do not touch the
				// source array.
				for (int i = 0; i < listOfValues.size(); i ++)
					values.add(listOfValues.get(i).clone());
			}

		}
		else
		{
			// With no initializer, the first leaf is the passed template object itself, and every
			// later leaf is a clone of it.
			values.add(struct);
		}
		List indexList = (List)((TaskGraph.Expression)decl.getPrev()).getValue();
		return newMultiDimensionalStructArray(indexList, values, struct, 0);
	}

}
