package taskgraph;

import java.util.HashMap;

import taskgraph.TaskGraph.Expression;

/**
 * One stack frame: the local variables of a function call (or of the base frame), how many
 * callee frames are being pushed above it, the CALL task to return to and the index of the
 * caller's frame.
 */
public class Frame {
	public HashMap<String, Object> variables = new HashMap<String, Object>();
	public int pushing = 0;
	public Expression returnTask = null;
	public int returnSF = 0;
}
