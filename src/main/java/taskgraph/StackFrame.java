package taskgraph;

import java.util.ArrayList;

/**
 * The interpreter's call stack, frames indexed from 0, the base frame.
 */
public class StackFrame {
	private ArrayList<Frame> frames = new ArrayList<Frame>();

	public Frame get(int index) {
		return frames.get(index);
	}

	public void add(Frame frame) {
		frames.add(frame);
	}

	public Frame remove(int index) {
		return frames.remove(index);
	}

	/**
	 * The index of the newest frame holding a variable called name, or -1 if none does.
	 */
	public int findFrame(String name) {
		for (int i = frames.size() - 1; i >= 0; i--)
			if (frames.get(i).variables.containsKey(name))
				return i;
		return -1;
	}
}
