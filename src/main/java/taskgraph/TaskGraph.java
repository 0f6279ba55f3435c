package taskgraph;

import elteto.ast.ASTNode.EPrefix;
import elteto.ast.ASTNode.ESync;
import elteto.types.EScopeType;

import java.util.List;

/**
 * One task of a task graph. Tasks are linked through next, the task that runs after this one,
 * and prev, the task whose result this one reads; both links are set explicitly by whoever builds
 * the graph, setNext does not touch the other task's prev. Branching tasks (IF) hold their other
 * targets themselves. The nested classes are the kinds of task the interpreter runs.
 */
public class TaskGraph {

	public enum ETaskType {
		END, LITERAL, IF, UNARY_OP, BINARY_OP, TERNARY_OP, LOAD, STORE, DECL, ALLOC, INSTANTIATE,
		PUSH, CALL, RETURN, LIST_START, LIST_ITEM, LIST_END, ARRAY_ACCESS, QUALIFIED_ACCESS,
		RANGE, RATE, SYNC, STRUCT_START, STRUCT_END
	}

	public enum EAssignOp {
		ASSIGN, MULT_ASSIGN, DIVIDE_ASSIGN, REMAINDER_ASSIGN, PLUS_ASSIGN, MINUS_ASSIGN,
		LEFT_SHIFT_ASSIGN, RIGHT_SHIFT_ASSIGN, BITWISE_AND_ASSIGN, BITWISE_XOR_ASSIGN,
		BITWISE_OR_ASSIGN
	}

	public enum EBinaryOp {
		LOGIC_OR, IMPLY, LOGIC_AND, BITWISE_INCL_OR, BITWISE_EXCL_OR, BITWISE_AND, EQUAL,
		NOT_EQUAL, LT, GT, LT_EQUAL, GT_EQUAL, MIN, MAX, LEFT_SHIFT, RIGHT_SHIFT, PLUS, MINUS,
		MULT, DIVISION, REMAINDER
	}

	public enum EUnaryOp {
		PLUS, MINUS, NOT, PREFIX_INCREMENT, PREFIX_DECREMENT, POSTFIX_INCREMENT, POSTFIX_DECREMENT
	}

	protected ETaskType taskType;
	protected TaskGraph next = null;
	protected TaskGraph prev = null;

	public TaskGraph(ETaskType taskType) {
		this.taskType = taskType;
	}

	public ETaskType getTaskType() {
		return taskType;
	}

	public TaskGraph getNext() {
		return next;
	}

	public void setNext(TaskGraph next) {
		this.next = next;
	}

	public TaskGraph getPrev() {
		return prev;
	}

	public void setPrev(TaskGraph prev) {
		this.prev = prev;
	}

	/**
	 * Follows next from this task to the task whose next is null.
	 */
	public TaskGraph getLast() {
		TaskGraph task = this;
		while (task.getNext() != null)
			task = task.getNext();
		return task;
	}

	/**
	 * A task that produces a value; the interpreter sets it when the task runs, and tasks after
	 * it read it through their prev or operand links.
	 */
	public static class Expression extends TaskGraph {
		protected Object value = null;

		public Expression(ETaskType taskType) {
			super(taskType);
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}
	}

	/**
	 * Ends a graph; the result of the graph is the value of its prev.
	 */
	public static class End extends TaskGraph {
		public End() {
			super(ETaskType.END);
		}
	}

	/**
	 * Branches on the boolean value of its prev: to trueTask, else to falseTask or, without one,
	 * to next. Its own value is the condition's result.
	 */
	public static class IF extends Expression {
		private TaskGraph trueTask = null;
		private TaskGraph falseTask = null;

		public IF() {
			super(ETaskType.IF);
		}

		public TaskGraph getTrue() {
			return trueTask;
		}

		public void setTrue(TaskGraph trueTask) {
			this.trueTask = trueTask;
		}

		public TaskGraph getFalse() {
			return falseTask;
		}

		public void setFalse(TaskGraph falseTask) {
			this.falseTask = falseTask;
		}
	}

	/**
	 * An int constant; its value is set when the graph is built.
	 */
	public static class IntLiteral extends Expression {
		public IntLiteral() {
			super(ETaskType.LITERAL);
		}
	}

	/**
	 * A bool constant, kept as 1 or 0; its value is set when the graph is built.
	 */
	public static class BooleanLiteral extends Expression {
		public BooleanLiteral() {
			super(ETaskType.LITERAL);
		}
	}

	public static class BinaryOp extends Expression {
		private EBinaryOp binaryOp;
		private TaskGraph left;
		private TaskGraph right;

		public BinaryOp() {
			super(ETaskType.BINARY_OP);
		}

		public EBinaryOp getBinaryOp() {
			return binaryOp;
		}

		public void setBinaryOp(EBinaryOp binaryOp) {
			this.binaryOp = binaryOp;
		}

		public TaskGraph getLeft() {
			return left;
		}

		public void setLeft(TaskGraph left) {
			this.left = left;
		}

		public TaskGraph getRight() {
			return right;
		}

		public void setRight(TaskGraph right) {
			this.right = right;
		}
	}

	/**
	 * Applies its operator to the value of its prev.
	 */
	public static class UnaryOp extends Expression {
		private EUnaryOp unaryOp;

		public UnaryOp() {
			super(ETaskType.UNARY_OP);
		}

		public EUnaryOp getUnaryOp() {
			return unaryOp;
		}

		public void setUnaryOp(EUnaryOp unaryOp) {
			this.unaryOp = unaryOp;
		}
	}

	/**
	 * Takes the value of trueTask or falseTask, the exits of the two branches, as the condition
	 * in its prev says.
	 */
	public static class TernaryOp extends Expression {
		private TaskGraph trueTask;
		private TaskGraph falseTask;

		public TernaryOp() {
			super(ETaskType.TERNARY_OP);
		}

		public TaskGraph getTrue() {
			return trueTask;
		}

		public void setTrue(TaskGraph trueTask) {
			this.trueTask = trueTask;
		}

		public TaskGraph getFalse() {
			return falseTask;
		}

		public void setFalse(TaskGraph falseTask) {
			this.falseTask = falseTask;
		}
	}

	/**
	 * Reads the variable with varName; local marks a variable of the current stack frame.
	 */
	public static class Load extends Expression {
		private String varName;
		private boolean local = false;

		public Load() {
			super(ETaskType.LOAD);
		}

		public String getVarName() {
			return varName;
		}

		public void setVarName(String varName) {
			this.varName = varName;
		}

		public boolean isLocal() {
			return local;
		}

		public void setLocal(boolean local) {
			this.local = local;
		}
	}

	/**
	 * Assigns: either to the variable varName from the value of prev, or, without a name, to the
	 * object prev produced, from the value of right with assignOp.
	 */
	public static class Store extends Expression {
		private String varName = null;
		private boolean local = false;
		private TaskGraph right;
		private EAssignOp assignOp = EAssignOp.ASSIGN;

		public Store() {
			super(ETaskType.STORE);
		}

		public String getVarName() {
			return varName;
		}

		public void setVarName(String varName) {
			this.varName = varName;
		}

		public boolean isLocal() {
			return local;
		}

		public void setLocal(boolean local) {
			this.local = local;
		}

		public TaskGraph getRight() {
			return right;
		}

		public void setRight(TaskGraph right) {
			this.right = right;
		}

		public EAssignOp getAssignOp() {
			return assignOp;
		}

		public void setAssignOp(EAssignOp assignOp) {
			this.assignOp = assignOp;
		}
	}

	/**
	 * Declares a variable. type is an EPrimitiveType, a RANGE for a bounded int, or
	 * EScopeType.STRUCT for a struct; value is the task holding the initial value (or the
	 * referenced object for a reference), null without an initialiser. An array declaration has
	 * the list of its dimensions as prev.
	 */
	public static class DECL extends Expression {
		private EScopeType scopeType;
		private String varName;
		private Object type;
		private List<EPrefix> prefixList = null;
		private boolean array = false;
		private boolean reference = false;
		private boolean local = false;

		public DECL(EScopeType scopeType) {
			super(ETaskType.DECL);
			this.scopeType = scopeType;
		}

		public EScopeType getScopeType() {
			return scopeType;
		}

		public void setScopeType(EScopeType scopeType) {
			this.scopeType = scopeType;
		}

		public String getVarName() {
			return varName;
		}

		public void setVarName(String varName) {
			this.varName = varName;
		}

		public Object getType() {
			return type;
		}

		public void setType(Object type) {
			this.type = type;
		}

		public List<EPrefix> getPrefixList() {
			return prefixList;
		}

		public void setPrefixList(List<EPrefix> prefixList) {
			this.prefixList = prefixList;
		}

		public boolean isArray() {
			return array;
		}

		public void setArray(boolean array) {
			this.array = array;
		}

		public boolean isReference() {
			return reference;
		}

		public void setReference(boolean reference) {
			this.reference = reference;
		}

		public boolean isLocal() {
			return local;
		}

		public void setLocal(boolean local) {
			this.local = local;
		}
	}

	/**
	 * Allocates the heap section of an instance of template name; its value becomes the new
	 * section's id.
	 */
	public static class ALLOC extends Expression {
		private String name;
		private String instanceName = null;

		public ALLOC() {
			super(ETaskType.ALLOC);
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getInstanceName() {
			return instanceName;
		}

		public void setInstanceName(String instanceName) {
			this.instanceName = instanceName;
		}
	}

	/**
	 * Runs the declarations of the template allocated by the ALLOC in prev. While they run,
	 * targetEnd is the last declaration task, temporarily linked back to this task.
	 */
	public static class INSTANTIATE extends TaskGraph {
		private TaskGraph targetEnd = null;

		public INSTANTIATE() {
			super(ETaskType.INSTANTIATE);
		}

		public TaskGraph getTargetEnd() {
			return targetEnd;
		}

		public void setTargetEnd(TaskGraph targetEnd) {
			this.targetEnd = targetEnd;
		}
	}

	/**
	 * Opens the stack frame of a call to function name.
	 */
	public static class PUSH extends TaskGraph {
		private String name;

		public PUSH() {
			super(ETaskType.PUSH);
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Calls the function whose task graph is keyed target; its value is the function's result.
	 */
	public static class CALL extends Expression {
		private int target;

		public CALL() {
			super(ETaskType.CALL);
		}

		public int getTarget() {
			return target;
		}

		public void setTarget(int target) {
			this.target = target;
		}
	}

	/**
	 * Returns from a function with the value of prev, if there is one.
	 */
	public static class RETURN extends TaskGraph {
		public RETURN() {
			super(ETaskType.RETURN);
		}
	}

	public static class LIST_START extends TaskGraph {
		public LIST_START() {
			super(ETaskType.LIST_START);
		}
	}

	/**
	 * Adds the value of prev to the list being collected.
	 */
	public static class LIST_ITEM extends TaskGraph {
		public LIST_ITEM() {
			super(ETaskType.LIST_ITEM);
		}
	}

	/**
	 * Its value is the collected list.
	 */
	public static class LIST_END extends Expression {
		public LIST_END() {
			super(ETaskType.LIST_END);
		}
	}

	/**
	 * Its value is the element of the array in prev at the value of index.
	 */
	public static class ARRAY_ACCESS extends Expression {
		private TaskGraph index;

		public ARRAY_ACCESS() {
			super(ETaskType.ARRAY_ACCESS);
		}

		public TaskGraph getIndex() {
			return index;
		}

		public void setIndex(TaskGraph index) {
			this.index = index;
		}
	}

	/**
	 * Its value is the member memberId of the struct in prev.
	 */
	public static class QUALIFIED_ACCESS extends Expression {
		private String memberId;

		public QUALIFIED_ACCESS() {
			super(ETaskType.QUALIFIED_ACCESS);
		}

		public String getMemberId() {
			return memberId;
		}

		public void setMemberId(String memberId) {
			this.memberId = memberId;
		}
	}

	/**
	 * Its value is a range Int from the values of min and max.
	 */
	public static class RANGE extends Expression {
		private TaskGraph min;
		private TaskGraph max;

		public RANGE() {
			super(ETaskType.RANGE);
		}

		public TaskGraph getMin() {
			return min;
		}

		public void setMin(TaskGraph min) {
			this.min = min;
		}

		public TaskGraph getMax() {
			return max;
		}

		public void setMax(TaskGraph max) {
			this.max = max;
		}
	}

	/**
	 * Its value is the exponential rate r/q, q being 1 when absent.
	 */
	public static class RATE extends Expression {
		private TaskGraph r;
		private TaskGraph q = null;

		public RATE() {
			super(ETaskType.RATE);
		}

		public TaskGraph getR() {
			return r;
		}

		public void setR(TaskGraph r) {
			this.r = r;
		}

		public TaskGraph getQ() {
			return q;
		}

		public void setQ(TaskGraph q) {
			this.q = q;
		}
	}

	/**
	 * Marks a synchronisation, sending or receiving on the channel expression that follows.
	 */
	public static class SYNC extends TaskGraph {
		private ESync syncType;

		public SYNC() {
			super(ETaskType.SYNC);
		}

		public ESync getSyncType() {
			return syncType;
		}

		public void setSyncType(ESync syncType) {
			this.syncType = syncType;
		}
	}

	/**
	 * Starts building a struct; the field declarations that follow go into it.
	 */
	public static class STRUCT_START extends TaskGraph {
		public STRUCT_START() {
			super(ETaskType.STRUCT_START);
		}
	}

	public static class STRUCT_END extends TaskGraph {
		public STRUCT_END() {
			super(ETaskType.STRUCT_END);
		}
	}
}
