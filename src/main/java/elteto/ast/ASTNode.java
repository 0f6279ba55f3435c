/*
 * Nested node classes of an ANTLR CommonTree-based syntax tree. Each node can clone itself, and
 * the executable parts can lower themselves into a chain of TaskGraph tasks. Lowering is lazy:
 * getFirst builds a node's chain once, caches its entry and exit in the shared first and last
 * fields, and returns the entry. setNext then hooks that exit to whatever follows, so a parent
 * must call getFirst on a child before calling setNext or getLast on it. List nodes stitch their
 * children in order by linking each child's exit to the next child's entry. Name lookups go
 * through the static symbolTable, which TalvitecXmlFile.getAllTaskGraphs installs, and Template
 * and Function lowering enter and leave scopes in it.
 */
package elteto.ast;

import elteto.symboltable.FunctionScope;
import elteto.symboltable.SymbolTable;
import elteto.symboltable.TemplateScope;
import elteto.types.EScopeType;

import java.awt.geom.Point2D;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;

import taskgraph.TaskGraph;
import taskgraph.TaskGraph.ALLOC;
import taskgraph.TaskGraph.ARRAY_ACCESS;
import taskgraph.TaskGraph.BinaryOp;
import taskgraph.TaskGraph.CALL;
import taskgraph.TaskGraph.DECL;
import taskgraph.TaskGraph.EAssignOp;
import taskgraph.TaskGraph.EBinaryOp;
import taskgraph.TaskGraph.EUnaryOp;
import taskgraph.TaskGraph.End;
import taskgraph.TaskGraph.IF;
import taskgraph.TaskGraph.INSTANTIATE;
import taskgraph.TaskGraph.IntLiteral;
import taskgraph.TaskGraph.LIST_END;
import taskgraph.TaskGraph.LIST_ITEM;
import taskgraph.TaskGraph.LIST_START;
import taskgraph.TaskGraph.Load;
import taskgraph.TaskGraph.PUSH;
import taskgraph.TaskGraph.QUALIFIED_ACCESS;
import taskgraph.TaskGraph.RANGE;
import taskgraph.TaskGraph.RATE;
import taskgraph.TaskGraph.RETURN;
import taskgraph.TaskGraph.SYNC;
import taskgraph.TaskGraph.Store;
import taskgraph.TaskGraph.UnaryOp;

/**
 * Root of every node type. The token holds the node's ANTLR type and a fixed label. Concrete nodes
 * decide which children they expect at which index or class name.
 */
public abstract class ASTNode extends CommonTree {
	/**
	 * Shared by every node of every tree. Name resolution during lowering reads currentScope from
	 * it, so it must be set before any getFirst that looks up a template, function or typedef.
	 * getAllTaskGraphs does this.
	 */
	public static SymbolTable symbolTable = null;
	/**
	 * Next scope id. The SystemDecl, Template, Function and Block constructors each take one and
	 * increment it, and so do the copies clone builds, so a clone never shares its source's id. It
	 * starts at 1 while TalvitecXmlFile uses 0 for the global scope, so the two never meet.
	 */
	private static int declarationID = 1;
	
	/**
	 * Cached exit and entry of this node's lowered chain. Both are null until getFirst runs. A
	 * non-null first is what makes later getFirst calls return the cached chain instead of
	 * building new tasks.
	 */
	public TaskGraph last;
	public TaskGraph first;
	
	/**
	 * Depth-first dump of token texts, each parent printed before its children. Children that are
	 * not ASTNode are skipped.
	 */
	public void print() {
		if (token!=null)
			System.out.println(token.getText());
		if (children != null)
			for (Object i : children){
				if (i instanceof ASTNode){
					((ASTNode) i).print();
				}
			}
	}
	
		
	/**
	 * At this level it only recurses into ASTNode children in order and registers nothing itself.
	 */
	public void setSymbolTable() {
		if (children != null){
			for (Object i : children){
				if (i instanceof ASTNode){
					((ASTNode) i).setSymbolTable();
				}
			}
		}
	}

	
	/** Checks whether node with specified name exists */
	public boolean isExists(String name) {
		// Matches on the child's runtime simple class name, not on instanceof. A SystemDeclList
		// child therefore does not count as a DeclList.
		for (int i = 0; i < getChildCount(); i++)
			if (getChild(i).getClass().getSimpleName().equals(name))
				return true;
		return false;
	}
	
	/**
	 * Returns the first child whose simple class name equals name, or null. Every typed getter
	 * below that passes X.class.getSimpleName() finds only exact X instances, never subclasses.
	 * Child order does not matter to these getters.
	 */
	public ASTNode getNode(String name) {
		for (int i = 0; i < getChildCount(); i++)
			if (getChild(i).getClass().getSimpleName().equals(name))
				return (ASTNode) getChild(i);
		return null;
	}
	
	/**
	 * Every clone goes through a constructor and does not copy first or last, so a clone starts
	 * with empty caches. Lowering a clone therefore creates new tasks and leaves the source's
	 * chain alone, which is why Param and Range nodes are cloned before each lowering below.
	 */
	@Override
	public abstract ASTNode clone();
	
	
	
	
	/**
	 * 
	 * Structural nodes
	 * 
	 */
	
	
	public static abstract class ASTList<T> extends ASTNode implements Iterable<T>{
		/**
		 * The synthetic token gives the list node its tree type and a fixed label, which print
		 * shows.
		 */
		public ASTList(int ttype, String nodeName) {
			token = new CommonToken(ttype, nodeName);
		}
		
		/**
		 * Unchecked generic cast. A child of another class is not caught here and only fails with
		 * ClassCastException where the caller uses it as T.
		 */
		public T get(int i) {
			return (T) getChild(i);
		}
		
		public int size() {
			return getChildCount();
		}

		@Override
		public Iterator<T> iterator() {
			// Index-based cursor over the live child list. getChildCount is read again on each
			// hasNext, so children appended during a loop are returned too.
			return new Iterator<T>() {
				int it = 0;
				@Override
				public boolean hasNext() {
					return it<getChildCount();
				}

				@SuppressWarnings("unchecked")
				@Override
				public T next() {
					return (T) getChild(it++);
				}

				@Override
				public void remove() {
					
				}
				
			};
		}
		
		@Override
		public abstract ASTList<T> clone();
	}
	
	/**
	 * Groups up to one each of a function list, variable list, typedef list and channel-priority
	 * list, found by class name. Only the variable declarations produce tasks.
	 */
	public static class DeclList extends ASTNode {
		public DeclList(int ttype) {
			token = new CommonToken(ttype, "Declaration");
		}
		
		LinkedList<Function> functions = null;
		
		public FunctionList getFunctionList() {
			return (FunctionList) getNode(FunctionList.class.getSimpleName());
		}
		
		public VarDeclList getVarDeclList() {
			return (VarDeclList) getNode(VarDeclList.class.getSimpleName());
		}
		
		public TypeDefList getTypeDefList() {
			return (TypeDefList) getNode(TypeDefList.class.getSimpleName());
		}
		
		public ChanPriorityList getChanPriorityList() {
			return (ChanPriorityList) getNode(ChanPriorityList.class.getSimpleName());
		}
	
		/**
		 * Rebuilds the children in a fixed order (functions, variables, typedefs, priorities)
		 * whatever their original order. This is harmless because every getter finds children by
		 * class name.
		 */
		@Override
		public DeclList clone() {
			DeclList result = new DeclList(getType());
			if (getFunctionList() != null)
				result.addChild(getFunctionList().clone());
			if (getVarDeclList() !=	null)
				result.addChild(getVarDeclList().clone());
			if (getTypeDefList() != null)
				result.addChild(getTypeDefList().clone());
			if (getChanPriorityList() != null)
				result.addChild(getChanPriorityList().clone());
			return result;
		}
		
		/**
		 * The entry is the variable-declaration chain in the given scope type. With no VarDeclList
		 * the result is null, unless setNext already ran and put its target in first, in which
		 * case that target is returned.
		 */
		public TaskGraph getFirst(EScopeType scopeType) {
			if (first == null) {
				VarDeclList list = getVarDeclList(); 
				if (list != null)
					first = getVarDeclList().getFirst(scopeType);
			}
			return first;
		}
		
		/**
		 * Without declarations there is no chain to attach to, so the successor itself is stored
		 * as first. SystemDeclList.getFirst relies on this to make its instance chain the entry
		 * when the system has no variables.
		 */
		public void setNext(TaskGraph next){
			if (getVarDeclList() != null) {
				getVarDeclList().setNext(next);
			} else {
				first = next;				
			}
		}
	}
	
	public static class TypeDefList extends ASTList<TypeDef> {
		public TypeDefList(int ttype) {
			super(ttype, "TypeDefList");
		}

		@Override
		public TypeDefList clone() {
			// Deep-copies each child in its original order. The other list classes below follow
			// the same pattern with their own element type.
			TypeDefList result = new TypeDefList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				TypeDef child = get(i).<TypeDef> clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	public static class FunctionList extends ASTList<Function> {
		public FunctionList(int ttype) {
			super(ttype, "FunctionList");
		}

		@Override
		public FunctionList clone() {
			FunctionList result = new FunctionList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				Function child = get(i).<Function> clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	public static class StmntList extends ASTList<Stmnt>{
		public StmntList(int ttype) {
			super(ttype, "StmntList");
		}
		
		/**
		 * Lowers every statement and links statement i's exit to statement i+1's entry, so control
		 * follows source order. The list must not be empty, because get(0) is read
		 * unconditionally. Block checks the child count first, and Function adds a Return before
		 * lowering.
		 */
		public TaskGraph getFirst() {
			if (first != null){
				return first; 
			}
			first = get(0).getFirst();
			// Each element caches its chain, so calling getFirst on the next element inside this
			// loop returns the same tasks that a later call will return.
			for (int i = 0; i < size()-1;i++) {
				get(i).setNext(get(i+1).getFirst());
			}
			
			return first;
		}
		
		@Override
		public StmntList clone() {
			StmntList result = new StmntList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				Stmnt child = get(i).<Stmnt> clone();
				result.addChild(child);
			}
			return result;
		}
		
	}
	
	/**
	 * Expressions evaluated one after another. It serves assignment labels and the three parts of
	 * a for loop, and PriorityExprList extends it.
	 */
	public static class ExprList extends ASTList<Expression> {
		public ExprList(int ttype) {
			super(ttype, "ExprList");
		}

		/**
		 * Same order-preserving stitching as StmntList. An expression list with one element lowers
		 * to that element's chain unchanged.
		 */
		public TaskGraph getFirst(){
			if (first != null){
				return first; 
			}
			first = get(0).getFirst();
			for (int i = 0; i < size()-1;i++) {
				get(i).setNext(get(i+1).getFirst());
			}
			
			return first;
		}
		
		/**
		 * The exit of the list is the exit of its final expression, so the value is only set once
		 * getFirst has run.
		 */
		public TaskGraph getLast() {
			return get(size()-1).getLast();
		}
		
		/**
		 * Only the final expression is linked forward. The earlier ones were already linked to
		 * their successors in getFirst.
		 */
		public void setNext(TaskGraph next) {
			get(size()-1).setNext(next);
		}

		@Override
		public ExprList clone() {
			ExprList result = new ExprList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				Expression child = get(i).<Expression> clone();
				result.addChild(child);
			}
			return result;
		}
		
	}
	
	public static class AttributeList extends ASTList<Attribute> {
		public AttributeList(int ttype) {
			super(ttype, "AttributeList");
		}

		@Override
		public AttributeList clone() {
			AttributeList result = new AttributeList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				Attribute child = get(i).<Attribute> clone();
				result.addChild(child);
			}
			return result;
		}

	}
	
	public static class PrefixList extends ASTList<Prefix> {
		public PrefixList(int ttype) {
			super(ttype, "PrefixList");
		}
		
		/**
		 * Resolves each Prefix child to its enum value in child order. A child with an
		 * unrecognised token makes Prefix.getPrefix throw.
		 */
		public List<EPrefix> getPrefixes() {
			List<EPrefix> list = new LinkedList<EPrefix>();
			for (Prefix prefix : this) {
				list.add(prefix.getPrefix());
			}
			return list;
		}

		@Override
		public PrefixList clone() {
			PrefixList result = new PrefixList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				Prefix child = get(i).<Prefix> clone();
				result.addChild(child);
			}
			return result;
		}
		
	}
	
	public static class LocationList extends ASTList<Location> {
		public LocationList(int ttype) {
			super(ttype, "LocationList");
		}

		@Override
		public LocationList clone() {
			LocationList result = new LocationList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				Location child = get(i).<Location> clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	public static class BranchPointList extends ASTList<BranchPoint> {
		public BranchPointList(int ttype) {
			super(ttype, "BranchPointList");
		}

		@Override
		public BranchPointList clone() {
			BranchPointList result = new BranchPointList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				BranchPoint child = get(i).<BranchPoint> clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	
	public static class TransitionList extends ASTList<Transition> {
		public TransitionList(int ttype) {
			super(ttype, "TransitionList");
		}

		@Override
		public TransitionList clone() {
			TransitionList result = new TransitionList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				Transition child = get(i).<Transition> clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	/**
	 * Declarations evaluated in order. An empty list is allowed and is passed through
	 * transparently, see getFirst and setNext.
	 */
	public static class VarDeclList extends ASTList<VarDecl> {
		public VarDeclList(int ttype) {
			super(ttype, "VarDeclList");
		}
		
		/**
		 * An empty list has no tasks and returns last. last is null unless setNext already stored
		 * a successor there, in which case the empty list simply yields that successor. A
		 * non-empty list chains its declarations in order and caches the entry.
		 */
		public TaskGraph getFirst(EScopeType scopeType) {
			// The child count is rechecked here so that a list that was empty when setNext stored
			// a value in last still builds a chain if declarations are added later.
			if (!(getChildCount() == 0) && first != null){
				return first;
			}
			if (getChildCount() == 0)
				return last;
			first = get(0).getFirst(scopeType);
			for (int i = 0; i < size()-1;i++) {
				get(i).setNext(get(i+1).getFirst(scopeType));
			}
			return first;
		}
		
		/**
		 * For an empty list the successor is kept in last, so getFirst and getLast can hand it
		 * back to a parent that needs an entry task.
		 */
		public void setNext(TaskGraph next) {
			if (size() == 0) {
				last = next;
			} else {
				get(size()-1).setNext(next);
			}
		}
		
		@Override
		public VarDeclList clone() {
			VarDeclList result = new VarDeclList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				VarDecl child = get(i).<VarDecl> clone();
				result.addChild(child);
			}
			return result;
		}
		
		/**
		 * When setNext has not stored anything, the exit is the final declaration's exit. When the
		 * list is empty and nothing was stored, the result is null.
		 */
		public TaskGraph getLast(){
			if (last == null && size() !=0){
				return get(size()-1).getLast();
			}
			return last;
		}
	}
	
	public static class VarDefList extends ASTList<VarDef> {
		public VarDefList(int ttype) {
			super(ttype, "VarDefList");
		}
	
		/**
		 * Every definition receives the same type object here. VarDecl.getFirst differs: it clones
		 * the type for each definition.
		 */
		public TaskGraph getFirst(DeclType type, EScopeType scopeType) {
			if (first != null){
				return first;
			}
			first = get(0).getFirst(type, scopeType);
			for (int i = 0; i < size()-1;i++) {
				get(i).setNext(get(i+1).getFirst(type, scopeType));
			}
			return first;
		}
		
		public void setNext(TaskGraph next) {
			get(size()-1).setNext(next);
		}
		
		@Override
		public VarDefList clone() {
			VarDefList result = new VarDefList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				VarDef child = get(i).<VarDef> clone();
				result.addChild(child);
			}
			return result;
		}
	}

	
	/**
	 * 
	 * Verticies of ASTNode type with child specific content
	 * 
	 */
	
	
	public static class AssignmentStmt extends Expression {
		/**
		 * Children are fixed by index: 0 is the AssignOp, 1 is the target expression and 2 is the
		 * value expression.
		 */
		public AssignmentStmt(int token) {
			super(token, "AssignmentOp");
		}
		
		/**
		 * Token type of child 0, the operator node, rather than of this node.
		 */
		public int getOperatorType() {
			return getChild(0).getType();
		}
		
		/**
		 * Maps a compound assignment to its underlying binary operator, for example PLUS_ASSIGN to
		 * PLUS and BITWISE_XOR_ASSIGN to BITWISE_EXCL_OR. Plain ASSIGN, like any other value,
		 * reaches the default branch and throws.
		 */
		private static EBinaryOp getBinaryOp(EAssignOp assignOp) {
			switch (assignOp) {
				case MULT_ASSIGN:
					return EBinaryOp.MULT;
				case DIVIDE_ASSIGN:
					return EBinaryOp.DIVISION;
				case REMAINDER_ASSIGN:
					return EBinaryOp.REMAINDER;
				case PLUS_ASSIGN:
					return EBinaryOp.PLUS;
				case MINUS_ASSIGN:
					return EBinaryOp.MINUS;
				case LEFT_SHIFT_ASSIGN:
					return EBinaryOp.LEFT_SHIFT;
				case RIGHT_SHIFT_ASSIGN:
					return EBinaryOp.RIGHT_SHIFT;
				case BITWISE_AND_ASSIGN:
					return EBinaryOp.BITWISE_AND;
				case BITWISE_XOR_ASSIGN:
					return EBinaryOp.BITWISE_EXCL_OR;
				case BITWISE_OR_ASSIGN:
					return EBinaryOp.BITWISE_INCL_OR;
				default:
					throw new RuntimeException("Unsupported assignOp " + assignOp);
			}
		}
		
		public Expression getRightExpression() {
			return (Expression) getChild(2);
		}
		
		public Expression getLeftExpression() {
			return (Expression) getChild(1);
		}
		
		/**
		 * Order: the value first, then the target, then one Store. The Store's right input is the
		 * value's last task and its prev is the target's last task. For a = b + 1 the chain is
		 * Load b, IntLiteral 1, BinaryOp PLUS, Load a, Store.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			
			Store store = new TaskGraph.Store();
			last = store;
			first = getRightExpression().getFirst();
			getRightExpression().setNext(getLeftExpression().getFirst());
			store.setRight(getRightExpression().getLast());
			// The operator kind comes from the AssignOp subclass in child 0, so a PlusAssignOp
			// yields a Store marked PLUS_ASSIGN and the Store itself carries the compound
			// semantics.
			store.setAssignOp(((AssignOp)getChild(0)).getAssignmentOp());
			getLeftExpression().setNext(store);
			store.setPrev(getLeftExpression().getLast());
			
			return first;
		}
		
		/**
		 * last is the Store, so whatever follows the assignment runs after the write.
		 */
		@Override
		public void setNext(TaskGraph next) {
			last.setNext(next);
		}
		
		@Override
		public AssignmentStmt clone() {
			AssignmentStmt result = new AssignmentStmt(getType());
			for (int i = 0; i < getChildCount(); i++) {
				ASTNode child = ((ASTNode) getChild(i)).clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	/**
	 * The base class reports plain ASSIGN. The compound subclasses below differ only by overriding
	 * getAssignmentOp.
	 */
	public static class AssignOp extends ASTNode {
		public AssignOp(Token token) {
			this.token = token;
		}
		
		public EAssignOp getAssignmentOp() {
			return EAssignOp.ASSIGN;
		}

		/**
		 * Reflectively calls the runtime class's (Token) constructor, so every subclass clones to
		 * its own type with the same token. Any reflection failure yields null instead of an
		 * exception.
		 */
		@Override
		public AssignOp clone() {
			AssignOp result = null;
			try {
				Constructor<? extends AssignOp> ctor = this.getClass().getConstructor(Token.class);
				result = ctor.newInstance(getToken());
			} catch (Exception e) {
				return null;
			}
			return result;
		}
	}
	
	public static class TernaryOp extends Expression {
		/**
		 * Only the token's type is kept, under a new label token. clone passes getToken, so a copy
		 * keeps the same type and label.
		 */
		public TernaryOp(Token token) {
			super(token.getType(), "TernaryOp");
		}
		
		public Expression getExpression() {
			return (Expression) getChild(0);
		}
		
		public Expression getIfExpression() {
			return (Expression) getChild(1);
		}
		
		public Expression getElseExpression() {
			return (Expression) getChild(2);
		}
		
		/**
		 * The condition feeds an IF whose true edge enters the first branch and false edge enters
		 * the second. Both branch exits, and the IF's next, lead to one TernaryOp task that
		 * records each branch's last task. For c ? 1 : 2 the tasks are Load c, IF, then IntLiteral
		 * 1 or IntLiteral 2, then TernaryOp.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			
			Expression exp = getExpression();
			first = exp.getFirst();
			IF If = new TaskGraph.IF();  
			If.setPrev(exp.getLast());
			exp.setNext(If);
			If.setTrue(getIfExpression().getFirst());
			If.setFalse(getElseExpression().getFirst());
			
			TaskGraph.TernaryOp ternaryOp = new TaskGraph.TernaryOp();
			ternaryOp.setPrev(If);
			If.setNext(ternaryOp);
			ternaryOp.setTrue(getIfExpression().getLast());
			ternaryOp.setFalse(getElseExpression().getLast());
			
			getIfExpression().setNext(ternaryOp);
			getElseExpression().setNext(ternaryOp);
			
			last = ternaryOp;
			
			return first;
			
		}
		
		@Override
		public void setNext(TaskGraph next) {
			last.setNext(next);
		}
		
		@Override
		public TernaryOp clone() {
			TernaryOp result = new TernaryOp(getToken());
			for (int i = 0; i < getChildCount(); i++) {
				Expression child = ((Expression) getChild(i)).clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	public static class LogicOrOp extends BinaryOperator {
		public LogicOrOp(Token token) {
			super(token, "LogicOrOp", EBinaryOp.LOGIC_OR);
		}
	}
	
	/**
	 * Lowered exactly like LogicOrOp, with the same LOGIC_OR BinaryOp kind and the plain
	 * BinaryOperator chain.
	 */
	public static class OrOp extends BinaryOperator {
		public OrOp(Token token) {
			super(token, "OrOp", EBinaryOp.LOGIC_OR);
		}
	}
	
	public static class LogicalAndOp extends BinaryOperator {
		public LogicalAndOp(Token token) {
			super(token, "LogicalAndOp", EBinaryOp.LOGIC_AND);
		}
		
		/**
		 * The left operand feeds an IF whose true edge evaluates the right operand, so the right
		 * side is only run when the IF takes that edge. The IF's next and the right operand's exit
		 * both lead to one BinaryOp LOGIC_AND, whose left input is the IF task and whose right
		 * input is the right operand's last task.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			Expression exp1 = getLeftHandExpression();
			Expression exp2 = getRightHandExpression();
			first = exp1.getFirst();
			IF ifTask = new TaskGraph.IF();
			exp1.setNext(ifTask);
			ifTask.setPrev(exp1.getLast());
			ifTask.setTrue(exp2.getFirst());
			BinaryOp binaryOp = new TaskGraph.BinaryOp();
			binaryOp.setBinaryOp(EBinaryOp.LOGIC_AND);
			ifTask.setNext(binaryOp);
			binaryOp.setLeft(ifTask);
			binaryOp.setRight(exp2.getLast());
			exp2.setNext(binaryOp);
			last = binaryOp;
			return first;
		}
	}
	
	/**
	 * Takes LogicalAndOp's IF-based lowering rather than the plain BinaryOperator chain. Its clone
	 * reaches this class's own (Token) constructor through reflection.
	 */
	public static class AndOp extends LogicalAndOp {
		public AndOp(Token token) {
			super(token);
		}
	}

	/**
	 * Each binary operator subclass only fixes its label and EBinaryOp. Lowering and the
	 * reflective clone come from BinaryOperator, so every subclass must keep a public (Token)
	 * constructor.
	 */
	public static class BitwiseAndOp extends BinaryOperator {
		public BitwiseAndOp(Token token) {
			super(token, "BitwiseAndOp", EBinaryOp.BITWISE_AND);
		}
	}
	
	public static class BitwiseExclOrOp extends BinaryOperator {
		public BitwiseExclOrOp(Token token) {
			super(token, "BitwiseExclOrOp", EBinaryOp.BITWISE_EXCL_OR);
		}
	}
	
	public static class BitwiseInclOrOp extends BinaryOperator {
		public BitwiseInclOrOp(Token token) {
			super(token, "BitwiseInclOrOp", EBinaryOp.BITWISE_INCL_OR);
		}
	}
	
	public static class EqualOp extends BinaryOperator {
		public EqualOp(Token token) {
			super(token, "EqualOp", EBinaryOp.EQUAL);
		}
	}
	
	public static class NotEqualOp extends BinaryOperator {
		public NotEqualOp(Token token) {
			super(token, "NotEqualOp", EBinaryOp.NOT_EQUAL);
		}
	}
	
	public static class LtOp extends BinaryOperator {
		public LtOp(Token token) {
			super(token, "LtOp", EBinaryOp.LT);
		}
	}
	
	public static class LtEqualOp extends BinaryOperator {
		public LtEqualOp(Token token) {
			super(token, "LtEqualOp", EBinaryOp.LT_EQUAL);
		}
	}
	
	public static class GtOp extends BinaryOperator {
		public GtOp(Token token) {
			super(token, "GtOp", EBinaryOp.GT);
		}
	}
	
	public static class GtEqualOp extends BinaryOperator {
		public GtEqualOp(Token token) {
			super(token, "GtEqualOp", EBinaryOp.GT_EQUAL);
		}
		
	}
	
	public static class MinOp extends BinaryOperator {
		public MinOp(Token token) {
			super(token, "MinOp", EBinaryOp.MIN);
		}
	}
	
	public static class MaxOp extends BinaryOperator {
		public MaxOp(Token token) {
			super(token, "MaxOp", EBinaryOp.MAX);
		}
	}
	
	public static class LeftShiftOp extends BinaryOperator {
		public LeftShiftOp(Token token) {
			super(token, "LeftShiftOp", EBinaryOp.LEFT_SHIFT);
		}
	}
	
	public static class RightShiftOp extends BinaryOperator {
		public RightShiftOp(Token token) {
			super(token, "RightShiftOp", EBinaryOp.RIGHT_SHIFT);
		}
	}
	
	public static class MinusOp extends BinaryOperator {
		public MinusOp(Token token) {
			super(token, "MinusOp", EBinaryOp.MINUS);
		}
	}
	
	public static class DivisionOp extends BinaryOperator {
		public DivisionOp(Token token){
			super(token, "DivisionOp", EBinaryOp.DIVISION);
		}
	}
	
	public static class PlusOp extends BinaryOperator {
		public PlusOp(Token token) {
			super(token, "PlusOp", EBinaryOp.PLUS);
		}
		
	}
	
	public static class MultOp extends BinaryOperator {
		public MultOp(Token token) {
			super(token, "MultOp", EBinaryOp.MULT);
		}
	}
	
	public static class RemainderOp extends BinaryOperator {
		public RemainderOp(Token token) {
			super(token, "RemainderOp", EBinaryOp.REMAINDER);
		}
	}
	
	/**
	 * Each unary subclass fixes its EUnaryOp. The extra (int) constructors on the increment and
	 * decrement classes build nodes without a token, but clone always uses the (Token) form, which
	 * every subclass here provides.
	 */
	public static class UnaryNotOp extends UnaryOperator {
		public UnaryNotOp(Token token) {
			super(token, "UnaryNot", EUnaryOp.NOT);
		}
	}
	
	public static class UnaryPlusOp extends UnaryOperator {
		public UnaryPlusOp(Token token) {
			super(token, "UnaryPlus", EUnaryOp.PLUS);
		}
	}
	
	public static class UnaryMinusOp extends UnaryOperator {
		public UnaryMinusOp(Token token) {
			super(token, "UnaryMinus", EUnaryOp.MINUS);
		}
	}
	
	public static class PostIncrement extends UnaryOperator {
		public PostIncrement(int ttype) {
			super(ttype, "PostIncrement", EUnaryOp.POSTFIX_INCREMENT);
		}
		
		public PostIncrement(Token token) {
			super(token, "PostIncrement", EUnaryOp.POSTFIX_INCREMENT);
		}
	}
	
	public static class PreIncrementOp extends UnaryOperator {
		public PreIncrementOp(int ttype) {
			super(ttype, "PreIncrement", EUnaryOp.PREFIX_INCREMENT);
		}
		
		public PreIncrementOp(Token token) {
			super(token, "PreIncrement", EUnaryOp.PREFIX_INCREMENT);
		}
	}
	
	public static class PostDecrement extends UnaryOperator {
		public PostDecrement(int ttype) {
			super(ttype, "PostDecrement", EUnaryOp.POSTFIX_DECREMENT);
		}
		
		public PostDecrement(Token token) {
			super(token, "PostDecrement", EUnaryOp.POSTFIX_DECREMENT);
		}
	}
	
	public static class PreDecrementOp extends UnaryOperator {
		public PreDecrementOp(int ttype) {
			super(ttype, "PreDecrement", EUnaryOp.PREFIX_DECREMENT);
		}
		
		public PreDecrementOp(Token token) {
			super(token, "PreDecrement", EUnaryOp.PREFIX_DECREMENT);
		}
	}
	
	/**
	 * Each compound assignment subclass only overrides getAssignmentOp. Its token and reflective
	 * clone come from AssignOp.
	 */
	public static class MinusAssignOp extends AssignOp {
		public MinusAssignOp(Token token) {
			super(token);
		}
		@Override
		public EAssignOp getAssignmentOp() {
			return EAssignOp.MINUS_ASSIGN;
		}
	}
	
	public static class PlusAssignOp extends AssignOp {
		public PlusAssignOp(Token token) {
			super(token);
		}
		@Override
		public EAssignOp getAssignmentOp() {
			return EAssignOp.PLUS_ASSIGN;
		}
	}

	public static class LeftShiftAssignOp extends AssignOp {
		public LeftShiftAssignOp(Token token) {
			super(token);
		}
		@Override
		public EAssignOp getAssignmentOp() {
			return EAssignOp.LEFT_SHIFT_ASSIGN;
		}
	}
	
	public static class RightShiftAssignOp extends AssignOp {
		public RightShiftAssignOp(Token token) {
			super(token);
		}
		@Override
		public EAssignOp getAssignmentOp() {
			return EAssignOp.RIGHT_SHIFT_ASSIGN;
		}
	}
	
	public static class DivideAssignOp extends AssignOp {
		public DivideAssignOp(Token token) {
			super(token);
		}
		@Override
		public EAssignOp getAssignmentOp() {
			return EAssignOp.DIVIDE_ASSIGN;
		}
	}
	
	public static class RemainderAssignOp extends AssignOp {
		public RemainderAssignOp(Token token) {
			super(token);
		}
		@Override
		public EAssignOp getAssignmentOp() {
			return EAssignOp.REMAINDER_ASSIGN;
		}
	}
	
	public static class MultAssignOp extends AssignOp {
		public MultAssignOp(Token token) {
			super(token);
		}
		@Override
		public EAssignOp getAssignmentOp() {
			return EAssignOp.MULT_ASSIGN;
		}
	}
	
	public static class BitwiseAndAssignOp extends AssignOp {
		public BitwiseAndAssignOp(Token token) {
			super(token);
		}
		@Override
		public EAssignOp getAssignmentOp() {
			return EAssignOp.BITWISE_AND_ASSIGN;
		}
	}
	
	public static class BitwiseXorAssignOp extends AssignOp {
		public BitwiseXorAssignOp(Token token) {
			super(token);
		}
		@Override
		public EAssignOp getAssignmentOp() {
			return EAssignOp.BITWISE_XOR_ASSIGN;
		}
	}
	
	public static class BitwiseOrAssignOp extends AssignOp {
		public BitwiseOrAssignOp(Token token) {
			super(token);
		}
		@Override
		public EAssignOp getAssignmentOp() {
			return EAssignOp.BITWISE_OR_ASSIGN;
		}
	}
	
	/**
	 * Carries the name of an instance being declared. It has no children, so clone only copies the
	 * type and the name.
	 */
	public static class TemplateDef extends ASTNode {
		String name;
		public TemplateDef(int ttype, String name) {
			token = new CommonToken(ttype, "TemplateDef");
			this.name = name;
		}
		
		public String getName() {
			return name;
		}

		@Override
		public TemplateDef clone() {
			TemplateDef result = new TemplateDef(getType(), getName());
			return result;
		}
	}
	
	/**
	 * Reference to a template by name, with its ArgumentList as the only child.
	 */
	public static class TemplateRef extends ASTNode {
		String name;
		public TemplateRef(int ttype, String name) {
			token = new CommonToken(ttype, "TemplateRef");
			this.name = name;
		}
		
		public String getName() {
			return name;
		}

		public ArgumentList getArgumentList() {
			return (ArgumentList) getChild(0);
		}

		@Override
		public TemplateRef clone() {
			TemplateRef result = new TemplateRef(getType(), getName());
			result.addChild(((ArgumentList)getChild(0)).clone());
			return result;
		}
	}
	
	/**
	 * Declares a named instance. Child 0 holds the instance name and child 1 the referenced
	 * template with its arguments.
	 */
	public static class TemplateInst extends ASTNode {
		public TemplateInst(int ttype) {
			token = new CommonToken(ttype, "TemplateInst");
		}
		
		public TemplateDef getTemplateDef() {
			return (TemplateDef) getChild(0);
		}
		
		public TemplateRef getTemplateRef() {
			return (TemplateRef) getChild(1);
		}

		@Override
		public TemplateInst clone() {
			TemplateInst result = new TemplateInst(getType());
			result.addChild(((TemplateDef)getChild(0)).clone());
			result.addChild(((TemplateRef)getChild(1)).clone());
			return result;
		}
		
		
		/**
		 * Chain: an ALLOC naming the template and the instance. Then, for each template parameter,
		 * its argument expression followed by a cloned parameter declaration whose DECL takes the
		 * argument's value in TEMPLATE scope. Last comes an INSTANTIATE. For an instance of P(1,
		 * x) against P(int a, int b): ALLOC, IntLiteral 1, DECL a, Load x, DECL b, INSTANTIATE.
		 */
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			ALLOC allocTask = new ALLOC();
			
			TemplateRef ref = getTemplateRef();
			allocTask.setName(ref.getName());
			if (getTemplateDef() != null) {
				allocTask.setInstanceName(getTemplateDef().getName());
			}
			
			first = allocTask;
			last = allocTask;
			
			// The template is found by name through the scope currently entered in the shared
			// symbol table. A missing scope is reported on standard error.
			TemplateScope scope = (TemplateScope) symbolTable.currentScope.findScope(ref.getName());
			if (scope == null) {
				System.err.println("TemplateScope is null for TemplateRef " + ref.getName());
			}
			
			ArgumentList args = ref.getArgumentList();
			ParamList params = (ParamList) ((Template) scope.getNode()).getNode(ParamList.class.getSimpleName());
			
			
			if (args != null && params != null){
				// Loops over the template's parameters and reads the argument with the same index,
				// so the argument list needs at least as many entries as there are parameters.
				// Extra arguments are never lowered.
				for (int i = 0; i < params.size(); i++) {
					Expression expression = args.get(i);
					last.setNext(expression.getFirst());
					// The clone has empty caches, so the template's own ParamList is never lowered
					// or linked here. Each instantiation gets its own DECL tasks.
					Param cloneParam = params.get(i).<Param> clone();
					TaskGraph firstParamTask = cloneParam.getFirst(EScopeType.TEMPLATE);
					// The cast expects the task reached by getLast to be the parameter's DECL.
					// VarDef.getFirst always appends the DECL as the final task of a parameter
					// chain.
					TaskGraph.DECL decl = (TaskGraph.DECL) firstParamTask.getLast();
					decl.setValue(expression.getLast());
					decl.setScopeType(EScopeType.TEMPLATE);
					expression.setNext(firstParamTask);
					last = decl;
				}
			}
			
			// INSTANTIATE is reached from the last DECL, or from the ALLOC when nothing was
			// passed, but its prev is set to the ALLOC rather than to the preceding task.
			INSTANTIATE instTask = new INSTANTIATE();
			
			last.setNext(instTask);
			instTask.setPrev(allocTask);
			last = instTask;
			
			return first;
		}
		
		
		/**
		 * last is the INSTANTIATE after getFirst, so the next instance or process follows the
		 * instantiation.
		 */
		public void setNext(TaskGraph next) {
			last.setNext(next);
		}
		
		public TaskGraph getLast() {
			return last;
		}
	}
	
	public static class TemplateInstList extends ASTList<TemplateInst> {
		public TemplateInstList(int ttype) {
			super(ttype, "TemplateInstList");
		}
		
		/**
		 * Does nothing for an empty list, since there is no chain to extend.
		 */
		public void setNext(TaskGraph next) {
			if (size() == 0)
				return;
			((TemplateInst) getChild(size()-1)).setNext(next);
		}
		
		/**
		 * An empty list returns null and caches nothing. Otherwise instances are chained in
		 * declaration order, with each instance's INSTANTIATE linked to the next instance's ALLOC.
		 */
		public TaskGraph getFirst(){
			if (first != null) {
				return first;
			}
			if (size() == 0)
				return null;
			
			TemplateInst templateInst = (TemplateInst)getChild(0);
			first = templateInst.getFirst();
			for (int i = 1; i < size(); i++) {
				TemplateInst nextInst = (TemplateInst) getChild(i);
				templateInst.setNext(nextInst.getFirst());
				templateInst = nextInst;
			}
			return first;
		}
		
		@Override
		public TemplateInstList clone() {
			TemplateInstList result = new TemplateInstList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				TemplateInst child = get(i).<TemplateInst> clone();
				result.addChild(child);
			}
			return result;
		}
		
	}
	
	public static class TemplateList extends ASTList<Template> {
		public TemplateList(int ttype) {
			super(ttype, "TemplateList");
		}

		@Override
		public TemplateList clone() {
			TemplateList result = new TemplateList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				Template child = get(i).<Template> clone();
				result.addChild(child);
			}
			return result;
		}
	}

	/**
	 * The system part's declarations. On top of DeclList it can hold a TemplateInstList, whose
	 * chain follows the system variables.
	 */
	public static class SystemDeclList extends DeclList {
		public SystemDeclList(int ttype){
			super(ttype);
		}
		
		public TemplateInstList getTemplateInstList() {
			return (TemplateInstList) getNode(TemplateInstList.class.getSimpleName());
		}
		
		/**
		 * System variables, declared in SYSTEM scope, come first, and the instance chain is hung
		 * off their exit. With no VarDeclList, super.getFirst gives null and super.setNext stores
		 * the instance chain into first. The method then returns that chain, so the instances
		 * become the entry.
		 */
		public TaskGraph getFirst(){
			if (first != null){
				return first;
			}
			first = super.getFirst(EScopeType.SYSTEM);
			TemplateInstList list = getTemplateInstList();
			if (list != null){
				super.setNext(list.getFirst());
			}
			return first;

		}

		/**
		 * The exit is the last instance's INSTANTIATE when instances exist, and otherwise the
		 * declarations' exit.
		 */
		@Override
		public void setNext(TaskGraph next) {
			TemplateInstList list = getTemplateInstList();
			if (list == null) {
				super.setNext(next);
			} else {
				list.setNext(next);
			}
		}
	}
	
	public static class SystemDecl extends ASTNode {
		/**
		 * Scope id taken from the shared counter when the node is built. getAllTaskGraphs enters
		 * this scope while lowering system functions.
		 */
		public int systemScopeId;
		public SystemDecl(int ttype) {
			token = new CommonToken(ttype, "SystemPart");
			systemScopeId = declarationID++;
		}
		
		/**
		 * The system variable declarations run first, then the process chain built by
		 * SystemProcesses.
		 */
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			
			first = getProcesses().getFirst();
			// Only the VarDeclList of the system declarations is prepended here. Template
			// instances declared there are reached through SystemProcesses, which looks them up by
			// name.
			VarDeclList vars = getDeclarations() == null ? null : getDeclarations().getVarDeclList();
			// A missing or empty variable list leaves the process chain as the entry. Otherwise
			// the variable chain becomes the entry and its exit is linked to the processes.
			if (vars != null && vars.size() > 0) {
				TaskGraph processes = first;
				first = vars.getFirst(EScopeType.SYSTEM);
				vars.setNext(processes);
			}
			
			return first;
		}
		
		public SystemProcesses getProcesses() {
			return (SystemProcesses) getNode(SystemProcesses.class.getSimpleName());
		}
		
		public SystemDeclList getDeclarations() {
			return (SystemDeclList) getNode(SystemDeclList.class.getSimpleName());
		}

		/**
		 * Null when the system has no declarations, and also when the declarations hold no
		 * FunctionList.
		 */
		public FunctionList getFunctionList() {
			SystemDeclList list = getDeclarations();
			if (list == null)
				return null;
			return getDeclarations().getFunctionList();
		}
		
		@Override
		public SystemDecl clone() {
			SystemDecl result = new SystemDecl(getType());
			if (getProcesses() != null)
				result.addChild(getProcesses().clone());
			if (getDeclarations() !=null)
				result.addChild(getDeclarations().clone());
			if (getFunctionList() != null)
				result.addChild(getFunctionList().clone());
			return result;
		}

		public int getScopeId() {
			return systemScopeId;
		}
	}
	
	/**
	 * Lowers the system's process list into one chain of instantiations that ends in an End task.
	 */
	public static class SystemProcesses extends ASTNode {
		public SystemProcesses(int ttype) {
			token = new CommonToken(ttype, "SystemProcesses");
		}
		
		/**
		 * Walks the process list in order. A name that resolves to a TemplateScope is instantiated
		 * directly: ALLOC then INSTANTIATE when the template has no parameters, or a loop over
		 * every parameter value when it has some. Any other name is taken as a declared instance,
		 * and that instance's TemplateInst chain is spliced in. The End task closes the chain and
		 * is also the entry when nothing was instantiated.
		 */
		public TaskGraph getFirst() {
			LinkedHashMap<String, TemplateInst> instantiations = getTemplateInstantiations();
			PriorityExprList processes = (PriorityExprList) getNode(PriorityExprList.class.getSimpleName());
			// Without a PriorityExprList a lone VarRef child is accepted. With neither, the whole
			// system lowers to a single End task.
			if (processes == null) {
				VarRef ref = (VarRef) getNode(VarRef.class.getSimpleName());
				if (ref == null) {
					first = new TaskGraph.End();
					return first;
				}
				// a single process reference is wrapped into a one-element list
				processes = new PriorityExprList(TalvitecParser.PRIORITY_EXPR_LIST);
				processes.addChild(ref);
			}
			TaskGraph currentTask = null;
			for (int i = 0; i < processes.size(); i++) {
				// Entries that are not VarRef produce no tasks and are skipped.
				if (processes.get(i) instanceof VarRef) {
					VarRef ref = (VarRef) processes.get(i);
					TemplateScope scope = (TemplateScope) symbolTable.currentScope.findScope(ref.getId());
					if (scope != null) {
						ALLOC allocTask = new ALLOC();
						Template template = (Template) scope.getNode();
						allocTask.setName(template.getName());
						INSTANTIATE instTask = new INSTANTIATE();
						ParamList params = (ParamList) template.getNode(ParamList.class.getSimpleName());
						if (params == null) {
							if (first == null) {
								first = allocTask;
							}
							allocTask.setNext(instTask);
							if (currentTask != null) {
								currentTask.setNext(allocTask);
							}
							instTask.setPrev(allocTask);
							currentTask = instTask;
						} else {
							currentTask = constructInstantiationsLoop(params, allocTask, instTask, currentTask);
						}
					} else {
						// A name without a TemplateScope is looked up among the declared
						// instances, keyed by the instance's TemplateDef name.
						TaskGraph instFirst = instantiations.get(ref.getId()).getFirst();
						if (first == null) {
							first = instFirst;
						}
						if (currentTask != null) {
							currentTask.setNext(instFirst);
						}
						// The instance's INSTANTIATE, not an End, becomes the link point for the
						// next process.
						currentTask = instantiations.get(ref.getId()).getLast();
					}
				}
			}
			// Every process chain ends in this End, including a chain built only from instance
			// references.
			End endTask = new TaskGraph.End();
			if (currentTask != null) {
				currentTask.setNext(endTask);
			}
			if (first == null) {
				first = endTask;
			}
			return first;
		}
		
		/**
		 * Copies only child 0, choosing its clone by runtime type. Any further children are not
		 * carried over.
		 */
		@Override
		public SystemProcesses clone() {
			SystemProcesses result = new SystemProcesses(getType());
			if (getChild(0) instanceof BinaryOperator) {
				result.addChild(((BinaryOperator) getChild(0)).clone());
			} else if (getChild(0) instanceof PriorityExprList) {
				result.addChild(((PriorityExprList) getChild(0)).clone());
			} else if (getChild(0) instanceof VarRef) {
				result.addChild(((VarRef) getChild(0)).clone());
			}
			return result;
		}
		
		/**
		 * Reaches the system node through the symbol table's SYSTEM_SCOPE entry rather than
		 * through this node's parent. LinkedHashMap keeps declaration order, and a later instance
		 * with the same name replaces an earlier one.
		 */
		private LinkedHashMap<String, TemplateInst> getTemplateInstantiations() {
			LinkedHashMap<String, TemplateInst> result = new LinkedHashMap<String, TemplateInst>();
			SystemDecl systemDecl = (SystemDecl) symbolTable.currentScope.findScope(SymbolTable.SYSTEM_SCOPE).getNode();
			if (systemDecl != null && systemDecl.getDeclarations() != null
					&& systemDecl.getDeclarations().getTemplateInstList() != null) {
				TemplateInstList instList = systemDecl.getDeclarations().getTemplateInstList();
				for (TemplateInst inst : instList) {
					result.put(inst.getTemplateDef().getName(), inst);
				}
			}
			return result;
		}
		
		/**
		 * Builds nested loops over every value of the free template parameters,
		 * instantiating the template once per combination. Returns the last task.
		 */
		private TaskGraph constructInstantiationsLoop(ParamList params, ALLOC allocTask,
				INSTANTIATE instTask, TaskGraph previousTask) {
			// headTask and tailTask mark the chain built so far. It starts as the loop body and
			// then grows outward, one loop wrapper per parameter, starting with the last parameter
			// as the innermost loop.
			TaskGraph headTask = allocTask;
			TaskGraph tailTask = allocTask;
			// Body: for each parameter, load its iterator local and pass it as the value of a
			// cloned parameter DECL in TEMPLATE scope. These are chained after the ALLOC and end
			// in the INSTANTIATE.
			for (int i = 0; i < params.size(); i++) {
				Param param = params.get(i);
				Load loadTask = new Load();
				loadTask.setLocal(true);
				loadTask.setVarName(getIteratorName(param.getVarDef().getName()));
				tailTask.setNext(loadTask);
				Param cloneParam = param.clone();
				TaskGraph firstParamTask = cloneParam.getFirst(EScopeType.TEMPLATE);
				loadTask.setNext(firstParamTask);
				DECL decl = (DECL) firstParamTask.getLast();
				decl.setValue(loadTask);
				decl.setScopeType(EScopeType.TEMPLATE);
				tailTask = decl;
			}
			tailTask.setNext(instTask);
			instTask.setPrev(allocTask);
			tailTask = instTask;
			// Wraps the body in one loop per parameter. Each loop computes its limits, stores the
			// lower limit into the iterator, loads it and compares it with <= against the upper
			// limit; on true the IF enters the current head. After the body, the iterator is
			// pre-incremented and control returns to the load.
			for (int i = params.size() - 1; i >= 0; i--) {
				Param param = params.get(i);
				DeclType declType = ((DeclType) param.getNode(DeclType.class.getSimpleName())).getRealDeclType();
				String iteratorName = getIteratorName(param.getVarDef().getName());
				TaskGraph localHeadTask = null;
				TaskGraph minLimit = null;
				TaskGraph maxLimit = null;
				Store storeTask = new Store();
				storeTask.setLocal(true);
				storeTask.setVarName(iteratorName);
				// A primitive parameter type must be INT. Its limits are the literals -32768 and
				// 32767. Any other primitive kind throws.
				if (declType.getTypeId() instanceof PrimitiveType) {
					minLimit = new IntLiteral();
					maxLimit = new IntLiteral();
					switch (((PrimitiveType) declType.getTypeId()).getPrimitiveType()) {
						case INT:
							((IntLiteral) minLimit).setValue(-32768);
							((IntLiteral) maxLimit).setValue(32767);
							localHeadTask = minLimit;
							minLimit.setNext(maxLimit);
							maxLimit.setNext(storeTask);
							break;
						default:
							throw new RuntimeException("Only integers and scalars supported as free template parameters");
					}
				} else if (declType.getTypeId() instanceof Range) {
					// The Range is cloned, so lowering its bounds here leaves the type node's own
					// chain and caches untouched. The bounds' last tasks serve as the limit
					// operands.
					Range origRange = (Range) declType.getTypeId();
					Range cloneRange = origRange.clone();
					localHeadTask = cloneRange.getFirst();
					minLimit = cloneRange.getMinExpression().getLast();
					maxLimit = cloneRange.getMaxExpression().getLast();
					maxLimit.setNext(storeTask);
				}
				Load loadTask = new Load();
				loadTask.setLocal(true);
				loadTask.setVarName(iteratorName);
				BinaryOp opTask = new BinaryOp();
				opTask.setBinaryOp(EBinaryOp.LT_EQUAL);
				IF ifTask = new IF();
				UnaryOp incTask = new UnaryOp();
				incTask.setUnaryOp(EUnaryOp.PREFIX_INCREMENT);
				// A type that is neither primitive nor Range produces no limit tasks, so the store
				// becomes this loop's head.
				if (localHeadTask == null) {
					localHeadTask = storeTask;
				}
				storeTask.setPrev(minLimit);
				storeTask.setNext(loadTask);
				loadTask.setNext(opTask);
				opTask.setLeft(loadTask);
				opTask.setRight(maxLimit);
				opTask.setNext(ifTask);
				ifTask.setPrev(opTask);
				ifTask.setTrue(headTask);
				// The previous tail (the INSTANTIATE for the innermost loop, or the inner loop's
				// IF otherwise) leads into this loop's increment. Finishing an inner range
				// therefore advances the enclosing iterator.
				tailTask.setNext(incTask);
				// The increment takes the Load as its operand and jumps back to it, so the <= test
				// runs again with the new value.
				incTask.setPrev(loadTask);
				incTask.setNext(loadTask);
				headTask = localHeadTask;
				tailTask = ifTask;
			}
			// Declares each iterator once, as a LOCAL int in parameter order, before the outermost
			// loop. These declarations become the new head. For one int parameter n: DECL $n_i,
			// IntLiteral -32768, IntLiteral 32767, Store $n_i, Load $n_i, <=, IF, whose true edge
			// enters ALLOC, Load $n_i, DECL n, INSTANTIATE, increment.
			TaskGraph currentDeclTask = null;
			TaskGraph firstDeclTask = null;
			for (int i = 0; i < params.size(); i++) {
				Param param = params.get(i);
				DECL declTask = new DECL(EScopeType.LOCAL);
				declTask.setLocal(true);
				declTask.setVarName(getIteratorName(param.getVarDef().getName()));
				declTask.setType(EPrimitiveType.INT);
				if (firstDeclTask == null) {
					firstDeclTask = declTask;
				}
				if (currentDeclTask != null) {
					currentDeclTask.setNext(declTask);
				}
				currentDeclTask = declTask;
			}
			if (firstDeclTask != null && currentDeclTask != null) {
				currentDeclTask.setNext(headTask);
				headTask = firstDeclTask;
			}
			// first is set only when this template is the first process in the system chain.
			// previousTask links the loop after the preceding process.
			if (first == null) {
				first = headTask;
			}
			if (previousTask != null) {
				previousTask.setNext(headTask);
			}
			// Returns the outermost IF, so the caller links the next process or the End to it.
			return tailTask;
		}
		
		/**
		 * For a parameter named n this gives "$n_i". The same name is used for the DECL, Store and
		 * Load of one loop, so all three must go through this method.
		 */
		private String getIteratorName(String parameterName) {
			return String.format("$%s_i", parameterName);
		}
		
		public String getId() {
			return "SystemProcesses";
		}
	}
	
	public static class ChannelExpr extends ASTNode{
		public ChannelExpr(int ttype) {
			token = new CommonToken(ttype, "ChannelExpr");
		}
		
		public Expression getExpression() {
			return (Expression) getChild(0);
		}

		
		/**
		 * The expression chain is followed by its own End task, which becomes last.
		 */
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			
			first = getExpression().getFirst();
			last = getExpression().getLast();
			End end = new TaskGraph.End();
			last.setNext(end);
			end.setPrev(last);
			last = end;
			
			return first;
		}

		@Override
		public ASTNode clone() {
			System.out.println("ChannelExpr.clone() stub invoked");
			return null;
		}
	}
	
	public static class TaskList extends ASTList<Expression> {
		public TaskList(int ttype, String type) {
			super(ttype, type);
		}

		/**
		 * A single element without returnList lowers to that element alone. Otherwise the chain is
		 * LIST_START, then each element followed by a LIST_ITEM whose prev is that element's last
		 * task, and finally LIST_END. For {1, 2} it is LIST_START, IntLiteral 1, LIST_ITEM,
		 * IntLiteral 2, LIST_ITEM, LIST_END. returnList forces this framing even for one element.
		 */
		public TaskGraph getFirst(boolean returnList){
			if (first != null){
				return first;
			}
			
			if (size() <= 1 && !returnList) {
				first = get(0).getFirst();
				last = get(0).getLast();
				return first;
			}
			
			LIST_START listStart = new TaskGraph.LIST_START();
			first = listStart;
			
			listStart.setNext(get(0).getFirst());
			LIST_ITEM item = new TaskGraph.LIST_ITEM();
			get(0).setNext(item);
			item.setPrev(get(0).getLast());
			
			// When the loop ends, item holds the LIST_ITEM that follows the final element, which
			// is why LIST_END is attached to it.
			for (int i = 0; i < size()-1;i++) {
				item.setNext(get(i+1).getFirst());
				item = new LIST_ITEM();
				get(i+1).setNext(item);
				item.setPrev(get(i+1).getLast());
			}
			
			LIST_END listEnd = new TaskGraph.LIST_END();
			item.setNext(listEnd);
			
			last = listEnd;
			
			
			return first;
		}		

		/**
		 * Valid only after getFirst: it is the LIST_END, or the single element's exit when the
		 * list was not framed.
		 */
		public TaskGraph getLast() {
			return last;
		}
		
		public void setNext(TaskGraph next){
			last.setNext(next);
		}
		
		/**
		 * The token text is kept as the label, so a plain TaskList copy stays a plain TaskList.
		 * The subclasses override this to keep their own type.
		 */
		@Override
		public TaskList clone() {
			TaskList result = new TaskList(getType(), getToken().getText());
			for (int i = 0; i< getChildCount(); i++) {
				Expression child = get(i).clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	public static class Initialiser extends TaskList {
		public Initialiser(int ttype) {
			super(ttype, "Initialiser");
		}
		
		@Override
		public Initialiser clone() {
			Initialiser result = new Initialiser(getType());
			for (int i = 0; i< getChildCount(); i++) {
				Expression child = get(i).<Expression> clone();
				result.addChild(child);
			}
			return result;
		}

	}
	
	public static class ArgumentList extends TaskList {
		public ArgumentList(int ttype) {
			super(ttype, "ArgumentList");
		}
	
		@Override
		public ArgumentList clone() {
			ArgumentList result = new ArgumentList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				Expression child = get(i).<Expression> clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	/**
	 * Array dimension expressions. VarDef always lowers these with returnList true, so even one
	 * dimension is framed as a list.
	 */
	public static class ArrayDecl extends TaskList {
		public ArrayDecl(int ttype) {
			super(ttype, "ArrayDecl");
		}
	
		@Override
		public ArrayDecl clone() {
			ArrayDecl result = new ArrayDecl(getType());
			for (int i = 0; i< getChildCount(); i++) {
				Expression child = get(i).<Expression> clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	/**
	 * Base for statements. The default getFirst yields no tasks (null), and While and DoWhile
	 * treat a null entry as an empty body.
	 */
	public static abstract class Stmnt extends ASTNode {
		
		public Stmnt(int ttype, String stmnt){
			token = new CommonToken(ttype, stmnt);
		}
			
		public abstract void setNext(TaskGraph next);
		
		public TaskGraph getFirst() {
			return null;
		}
		
		public TaskGraph getLast() {
			return last;
		}
		
		@Override
		public abstract Stmnt clone();
	}

	/**
	 * Concrete base that can also be used directly. Its clone keeps only the token type and text
	 * and drops all children.
	 */
	public static class Expression extends Stmnt {
		
		public Expression(int ttype, String stmnt) {
			super(ttype, stmnt);
		}
		
		@Override
		public TaskGraph getFirst() {
			return null;
		}
		
		@Override
		public TaskGraph getLast() {
			return last;
		}
		
		@Override
		public void setNext(TaskGraph next) {
			last.setNext(next);
		}
		
		@Override
		public Expression clone() {
			Expression result = new Expression(getType(), getToken().getText());
			return result;
		}
	}
	

	
	public static class IntegerLiteral extends Expression {
		
		Integer value;

		public IntegerLiteral(int ttype, int value) {
			super(ttype, "IntegerLiteral");
			this.value = value;
		}
		
		public Integer getLiteralValue() {
			return value;
		}
		
		/**
		 * One IntLiteral task serves as both the entry and the exit.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			IntLiteral literal = new TaskGraph.IntLiteral();
			literal.setValue(value);
			first = literal;
			last = literal;
			
			return first;
		}
		
		
		@Override
		public void setNext(TaskGraph next) {
			last.setNext(next);
		}
		

		@Override
		public TaskGraph getLast() {
			return last;
		}

		@Override
		public String toString(){
			return value.toString();
		}
		
		@Override
		public IntegerLiteral clone() {
			IntegerLiteral result = new IntegerLiteral(getType(), getLiteralValue());
			return result;
		}
	}
	
	public static class BooleanLiteral extends Expression {
		
		/**
		 * Stored as 1 for true and 0 for false. clone turns it back into a boolean.
		 */
		int value;
		
		public BooleanLiteral(int ttype, boolean value) {
			super(ttype, "BooleanLiteral");
			this.value = (value ? 1 : 0);
		}
		
		public int getLiteralValue() {
			return value;
		}
		
		
		/**
		 * Caches the task in last and returns it. first is left null, so parents use the returned
		 * task as this literal's entry.
		 */
		@Override
		public TaskGraph getFirst() {
			if (last !=null){
				return last;
			}
			
			TaskGraph.BooleanLiteral literal = new TaskGraph.BooleanLiteral();
			literal.setValue(value);

			last = literal;
			
			return last;
		}
		

		@Override
		public void setNext(TaskGraph next) {
			last.setNext(next);
		}
		

		@Override
		public BooleanLiteral clone() {
			BooleanLiteral result = new BooleanLiteral(getType(), getLiteralValue() != 0 ? true : false);
			return result;
		}
	}
	
	/**
	 * Keeps the parser's token itself rather than a synthetic label token. Lowering and cloning
	 * come from Expression.
	 */
	public static class Default extends Expression {
		
		public Default(Token token) {
			super(token.getType(), token.getText());
			this.token = token;
		}

	}
	public static class MethodRef extends Expression {
		
		public MethodRef(int ttype) {
			super(ttype, "MethodRef");
		}
		
		/**
		 * Child 0 is a VarRef holding the function name, and child 1 is the argument list.
		 */
		public String getName() {
			return ((VarRef) getChild(0)).getId();
		}
		
	
		public ArgumentList getArguments() {
			return (ArgumentList) getChild(1);
		}


		/**
		 * Chain: a PUSH naming the function, then for each parameter the argument expression
		 * followed by a cloned LOCAL DECL that takes the argument's value, then a CALL targeting
		 * the function scope's id. For f(3) with the parameter int x: PUSH f, IntLiteral 3, DECL
		 * x, CALL. When the function has parameters, a different argument count throws.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			
			FunctionScope scope = (FunctionScope) symbolTable.
									currentScope.findScope(getName());
			if (scope == null) {
				System.err.
					println("FunctionScope is null at MethodRef " + getName());
			}
			
			PUSH push = new TaskGraph.PUSH(); 
			push.setName(getName());
			
			first=push;
			last = push;
			CALL call = new TaskGraph.CALL();
			
			
			// The parameter count comes from the scope, while the Param nodes come from the
			// Function node that the scope holds.
			if (scope.getParameters().size() > 0) {
				ParamList params = ((Function) scope.getNode()).getParameters();
				ArgumentList args = getArguments();
				
				if (args.size() != params.size()) 
					throw new RuntimeException
						("Parameters doesn't match with method:" + getName());
				
				for (int i = 0; i < params.size(); i++) {
					Expression expression = args.get(i);
					last.setNext(expression.getFirst());
					Param param = params.get(i);
					// Cloning keeps the Function's own ParamList unlowered, so each call site gets
					// its own DECL tasks.
					TaskGraph firstParamTask = param.clone().
												getFirst(EScopeType.LOCAL);
					expression.setNext(firstParamTask);
					TaskGraph.DECL decl = 
						(TaskGraph.DECL) firstParamTask.getLast();
					decl.setValue(expression.getLast());
					last = decl;
				}
			}
			
			last.setNext(call);
			last = call;
			call.setTarget(scope.getId());
			return push;
		}
		
		public void setPrev(TaskGraph prev) {
		}
		
		@Override
		public TaskGraph getLast() {
			return last;
		}
		
		@Override
		public void setNext(TaskGraph next) {
			last.setNext(next);
		}
		
		@Override
		public MethodRef clone() {
			MethodRef result = new MethodRef(getType());
			for (int i = 0; i < getChildCount(); i++) {
				ASTNode child = ((ASTNode) getChild(i)).clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	public static class VarRef extends Expression {
		String id;	

		public VarRef(int ttype, String id) {
			super(ttype, "VarRef");
			this.id = id;
		}
		
		public String getId() {
			return id;
		}
		

		/**
		 * A name that the current scope reports as a typedef lowers to its type. For a Range
		 * typedef this is the cloned min and max chains followed by a RANGE task holding both
		 * bounds. A typedef of any other kind produces no tasks here. Any other name becomes a
		 * single Load of the variable.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first !=null){
				return first;
			}
			if (symbolTable.currentScope.isTypeDef(id)) {
				// The typedef's type is cloned before lowering, so the node stored in the symbol
				// table never caches a chain from this use.
				DeclType type = symbolTable.currentScope.getTypeDef(id).
									clone().getRealDeclType();
				TypeId typeId = type.getTypeId();
				
				if (typeId instanceof Range) {
					Range range = (Range)typeId; 
					first = range.getFirst();
					last = range.getLast();
					RANGE r = new TaskGraph.RANGE();
					r.setMin(range.getMinExpression().getLast());
					r.setMax(range.getMaxExpression().getLast());
					range.setNext(r);
					last = r;
				}
			} else {
				Load load = new Load();
				load.setVarName(getId());
				last = load;
				first = load;
			}
			return first;
		}
		
		/**
		 * Forwards to the last task, so it only works after getFirst.
		 */
		public void setPrev(TaskGraph prev) {
			last.setPrev(prev);
		}
		
		@Override
		public TaskGraph getLast() {
			return last;
		}
		
		@Override
		public void setNext(TaskGraph next) {
			last.setNext(next);
		}
		
		
		@Override
		public String toString(){
			return id;
		}
		
		@Override
		public VarRef clone() {
			VarRef result = new VarRef(getType(), getId());
			return result;
		}
	}
	
	public static class Select extends ASTNode {
		String inputText;
		public Select(int ttype, String inputText) {
			token = new CommonToken(ttype, "Select");
			this.inputText = inputText;
		}
		
		public AttributeList getAttributes() {
			return (AttributeList) getChild(0);
		}
	
		public SelectList getSelectList() {
			return (SelectList) getChild(1);
		}
		
		/**
		 * Delegates to the SelectList. SelectDecl.getFirst throws, so lowering a select with
		 * entries ends with that exception.
		 */
		public TaskGraph getFirst() {
			if (first == null) {
				first = getSelectList().getFirst();
			}
			return first;
		}
		
		public String getInputText() {
			return inputText;
		}
		
		@Override
		public Select clone() {
			Select result = new Select(getType(), getInputText());
			result.addChild(getAttributes().clone());
			result.addChild(getSelectList().clone());
			return result;
		}
	}
	
	public static class Guard extends Expression {
		String inputText;
		public Guard(int ttype, String input) {
			super(ttype, "Guard");
			this.inputText = input;
		}
		
		public AttributeList getAttributes() {
			return (AttributeList) getChild(0);
		}
	
		public Expression getExpression() {
			return (Expression) getChild(1);
		}
		
		/**
		 * The guard's expression chain is followed by an End task, which becomes last.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			first = getExpression().getFirst();
			End end = new TaskGraph.End();
			last = getExpression().getLast();
			last.setNext(end);
			end.setPrev(last);
			last = end;
			return first;
		}
		
		@Override
		public void setNext(TaskGraph next) {
			getExpression().setNext(next);
		}
		
		public String getInputText() {
			return inputText;
		}
		
		@Override
		public Guard clone() {
			Guard result = new Guard(getType(), getInputText());
			result.addChild(getAttributes().clone());
			result.addChild(getExpression().clone());
			return result;
		}
	}
	
	public static class Synchronisation extends ASTNode {
		String inputText;
		public Synchronisation(int ttype, String inputText) {
			token = new CommonToken(ttype, "Synchronisation");
			this.inputText = inputText;
		}
		
		/**
		 * The SyncExpr chain is followed by an End task, which becomes last.
		 */
		public TaskGraph getFirst(){
			if (first != null) {
				return first;
			}
			first = getSyncExpr().getFirst();
			End end = new TaskGraph.End();
			last = getSyncExpr().getLast();
			last.setNext(end);
			end.setPrev(last);
			last = end;
			return first;
		}
		
		public SyncExpr getSyncExpr() {
			return (SyncExpr) getNode(SyncExpr.class.getSimpleName());
		}

		public AttributeList getAttributeList() {
			return (AttributeList) getNode(AttributeList.class.getSimpleName());
		}
		
		public String getInputText(){
			return inputText;
		}
		
		@Override
		public Synchronisation clone() {
			Synchronisation result = new Synchronisation(getType(), getInputText());
			if (getAttributeList() != null)
				result.addChild(getAttributeList().clone());
			if (getSyncExpr() != null)
				result.addChild(getSyncExpr().clone());
			return result;
		}
	}
	
	public static class SyncExpr extends Expression {
		/**
		 * Direction of the synchronisation. The token label is "Recv" for both directions, so this
		 * field is the only place the direction is stored.
		 */
		ESync syncType;
		String inputText;
		public SyncExpr(int ttype, ESync type, String inputText) {
			super(ttype, "Recv");
			this.syncType = type;
			this.inputText = inputText;
		}
		
		public Expression getExpression(){
			return (Expression) getChild(0);
		}
		
		/**
		 * A SYNC carrying the direction comes first, then the channel expression. last is the
		 * expression's exit, so the chain runs SYNC, expression.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			SYNC sync = new TaskGraph.SYNC();
			sync.setSyncType(syncType);
			sync.setNext(getExpression().getFirst());
			last = getExpression().getLast();
			first = sync;
			return first;
		}
		
		public ESync getSynctype() {
			return syncType;
		}
		
		public String getInputText() {
			return inputText;
		}

		@Override
		public SyncExpr clone() {
			SyncExpr result = new SyncExpr(getType(), getSynctype(), getInputText());
			for (int i = 0; i < getChildCount(); i++) {
				Expression child = ((Expression) getChild(i)).clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	/**
	 * Child 0 is the declared type and child 1 the VarDef with the parameter's name.
	 */
	public static class Param extends ASTNode {
		public Param(int ttype) {
			token = new CommonToken(ttype, "Param");
		}
		
		public void setNext(TaskGraph next) {
			getVarDef().setNext(next);
		}
		
		/**
		 * Only valid after getFirst, since VarDef.getLast is the DECL built there.
		 */
		public void setValue(TaskGraph value) {
			TaskGraph.DECL decl = getVarDef().getLast();
			decl.setValue(value);
		}
		
		/**
		 * Lowers the parameter's VarDef with the resolved type. The scope type decides whether the
		 * DECL is TEMPLATE or LOCAL, depending on the caller.
		 */
		public TaskGraph getFirst(EScopeType scopeType) {
			if (first != null) {
				return first;
			}
			first = getVarDef().getFirst(getParamType(), scopeType);
			
			return first;
		}
		
		public VarDef getVarDef() {
			return (VarDef) getChild(1);
		}
		
		public String getName() {
			return ((VarDef) getChild(1)).getName();
		}
		
		/**
		 * A TypeRef is replaced by a clone of the typedef's DeclType from the current scope. This
		 * happens one level only: if that type is itself a TypeRef, it is returned as it stands.
		 */
		public DeclType getParamType() {
			DeclType type = (DeclType) getChild(0);
			if (type.getTypeId() instanceof TypeRef) {
				type = ((TypeRef) type.getTypeId()).getDeclType();
			}
			return type;
		}
		
		public TaskGraph.DECL getLast(){
			return getVarDef().getLast();
		}

		@Override
		public Param clone() {
			Param result = new Param(getType());
			result.addChild(((DeclType)getChild(0)).clone());
			result.addChild(((VarDef)getChild(1)).clone());
			return result;
		}

	
	}
	
	public static class ParamList extends ASTList<Param> {
		public ParamList(int ttype) {
			super(ttype, "ParamList");
		}
		
		/**
		 * Same empty-list handling as VarDeclList: an empty list yields whatever setNext stored in
		 * last.
		 */
		public TaskGraph getFirst(EScopeType scopeType) {
			if (!(getChildCount() == 0) && first != null) {
				return first;
			}
			if (getChildCount() == 0) {
				return last;
			}
			first = get(0).getFirst(scopeType);
			for (int i = 0; i < size()-1;i++) {
				get(i).setNext(get(i+1).getFirst(scopeType));
			}
			return first;
		}
		
		public void setNext(TaskGraph next) {
			if (size() == 0) {
				last = next;
			} else {
				get(size()-1).setNext(next);
			}
		}

		@Override
		public ParamList clone() {
			ParamList result = new ParamList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				Param child = get(i).<Param> clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	public static class VarDef extends ASTNode {
		String varName;
		
		public VarDef(int ttype, String name) {
			token = new CommonToken(ttype, "VarDef");
			varName = name;
		}

		
		/**
		 * The & marker child is added as the same object rather than copied. The array and
		 * initialiser children are deep-copied.
		 */
		@Override
		public VarDef clone() {
			VarDef result = new VarDef(getType(), getName());
			if (isReferenceParam())
				result.addChild(getChild(0));
			if (getArrayDecl() != null)
				result.addChild(getArrayDecl().clone());
			if (getInitialiser() != null) {
				result.addChild(getInitialiser().clone());
			}
			
			return result;
		}

		public String getName() {
			return varName;
		}
		
		public ArrayDecl getArrayDecl() {
			return (ArrayDecl) getNode(ArrayDecl.class.getSimpleName());
		}
		
		public Initialiser getInitialiser() {
			return (Initialiser) getNode(Initialiser.class.getSimpleName());
		}
		
		/**
		 * Builds, in order: the initialiser chain, then the range-bound or struct-field chain,
		 * then the array dimension list, then the DECL itself, which is always last. The DECL gets
		 * the initialiser's exit as its value, along with the type's prefixes, type, array flag,
		 * reference flag and name. For int x = 5 the chain is IntLiteral 5, then DECL x with its
		 * value pointing at the literal.
		 */
		public TaskGraph getFirst(DeclType type, EScopeType scopeType) {
			if (first != null){
				return first;
			}
			DECL decl = new DECL(scopeType);
			ArrayDecl arrayDecl = getArrayDecl();
			// Dimensions from the type are appended to the variable's own ArrayDecl, so own
			// dimensions [2] with type dimensions [3] become [2, 3]. With no own ArrayDecl, the
			// type's list is used directly.
			ArrayDecl typeDefArray = 
				(ArrayDecl) type.getNode(ArrayDecl.class.getSimpleName());
			if (arrayDecl == null) {
				arrayDecl = typeDefArray;
			} else {
				if (typeDefArray != null) {
					for (Expression exp : typeDefArray) {
						arrayDecl.addChild(exp);
					}
				}
			}
			
			 
			Initialiser initialiser = getInitialiser();
			if (initialiser != null) {
				// An array variable forces list framing even for a one-element initialiser, so the
				// DECL's value is then the initialiser's LIST_END.
				first = initialiser.getFirst((arrayDecl != null));
				last = initialiser.getLast();
				decl.setValue(last);
			}
			
			PrefixList prefixList = type.getPrefixes();
			if (prefixList != null ){
				decl.setPrefixList(prefixList.getPrefixes());
			}
			
			TypeId typeId = type.getTypeId();
			if (typeId instanceof PrimitiveType) {
				decl.setType(((PrimitiveType) typeId).getPrimitiveType());
			} else if (typeId instanceof Range) {
				Range range = (Range) typeId;
				if (first == null) {
					first = range.getFirst();
					last = range.getLast();
				} else {
					last.setNext(range.getFirst());
					last = range.getLast();
				}
				// min and max refer to the last tasks of the bound expressions, which were just
				// linked earlier into this same chain.
				RANGE r = new TaskGraph.RANGE();
				r.setMin(range.getMinExpression().getLast());
				r.setMax(range.getMaxExpression().getLast());
				decl.setType(r);
			} else if (typeId instanceof Struct) {
				Struct struct = (Struct) typeId;
				if (first == null) {
					first = struct.getFirst();
					last = struct.getLast();
				} else {
					last.setNext(struct.getFirst());
					last = struct.getLast();
				}
				decl.setType(EScopeType.STRUCT);
			}
			if (arrayDecl != null){
				if (first == null) {
					first = arrayDecl.getFirst(true);
					last = arrayDecl.getLast();
				} else {
					last.setNext(arrayDecl.getFirst(true));
					last = arrayDecl.getLast();
				}
				decl.setArray(true);
				// The DECL's prev is the dimension list's LIST_END, and the dimensions lead
				// straight into the DECL.
				decl.setPrev(arrayDecl.getLast());
				arrayDecl.setNext(decl);
			}
			if (first == null) {
				first = decl;
			} else {
				if (last != null)
					last.setNext(decl);
			}
			last = decl;
			decl.setReference(isReferenceParam());
			decl.setVarName(varName);
			return first;
		}
		

		public void setNext(TaskGraph next){
			last.setNext(next);
		}
		
		public DECL getLast() {
			return (DECL)last;
		}
		
		/**
		 * True when the first child is an & token, which marks a reference parameter.
		 */
		public boolean isReferenceParam() {
			if (getChildCount() > 0 && getChild(0).getType() == TalvitecParser.AMP)
				return true;
			return false;
		}
		
	}
	
	public static class VarDecl extends ASTNode {
		public VarDecl(int ttype) {
			token = new CommonToken(ttype, "VarDecl");
		}
		
		/**
		 * Exit of the final VarDef, which is that definition's DECL.
		 */
		public TaskGraph getLast() {
				VarDefList list = getVarDefList();
				return list.get(list.size()-1).getLast();
		}
		 
		public DeclType getVarType() {
			DeclType type = (DeclType) getChild(0);
			if (type.getTypeId() instanceof TypeRef) {
				type = ((TypeRef) type.getTypeId()).getDeclType();
			}
			return type;
		}
		
		public VarDefList getVarDefList() {
			return (VarDefList) getChild(1);
		}
		
		/**
		 * Each definition receives its own clone of the resolved type. VarDef.getFirst may lower
		 * the type's ArrayDecl, whose chain is cached, so a shared node would link the same tasks
		 * into every declaration.
		 */
		public TaskGraph getFirst(EScopeType scopeType) {
			if (!(getChildCount() == 0) && first != null){
				return first;
			}
	
			DeclType type = getVarType();
			VarDefList list = getVarDefList();
			
			first = list.get(0).getFirst(type.<DeclType> clone(), scopeType);
			for (int i = 0; i<list.size()-1; i++) {
				list.get(i).setNext(list.get(i+1).getFirst(type.<DeclType> clone(), scopeType));
			}
			return first;
		}
		
		public void setNext(TaskGraph next){
			VarDefList list = getVarDefList();
			list.get(list.size()-1).setNext(next);
		}
		
		
		@Override
		public VarDecl clone() {
			VarDecl result = new VarDecl(getType());
			result.addChild(((DeclType) getChild(0)).<DeclType> clone());
			result.addChild(getVarDefList().<VarDefList> clone());
			return result;
		}
	}
	

	
	
	/**
	 * The whole model file. Child 0 holds the global declarations, child 1 the templates and child
	 * 2 the system part, all read by index.
	 */
	public static class TalvitecXmlFile extends ASTNode {
		int globalScopeID = 0;
			
		public TalvitecXmlFile(int ttype) {
			token = new CommonToken(ttype, "TalvitecXmlFile");
		}
			
		@Override
		public TalvitecXmlFile clone() {
			TalvitecXmlFile result = new TalvitecXmlFile(getType());
			result.addChild(getGlobalDeclarations().clone());
			result.addChild(getTemplates().clone());
			result.addChild(getSystemDeclarations().clone());
			return result;
		}
		
		public DeclList getGlobalDeclarations() {
			return (DeclList) getChild(0);
		}
		
		public TemplateList getTemplates() {
			return (TemplateList) getChild(1);
		}
		
		public SystemDecl getSystemDeclarations() {
			return (SystemDecl) getChild(2);
		}
		
		/**
		 * Global variables run first, followed by the system chain. When the globals produce no
		 * tasks, the system chain is the entry.
		 */
		public TaskGraph getFirst() {
			if (first == null) {
				first = getGlobalDeclarations().getFirst(EScopeType.GLOBAL);
								
				if (first != null) {
					getGlobalDeclarations().setNext(getSystemDeclarations().getFirst());
				} else {
					first = getSystemDeclarations().getFirst();
				}
			}
			return first;
		}
		
		
		/**
		 * Built once by getAllTaskGraphs and returned on every later call. Keys are scope ids and
		 * values are chain entries.
		 */
		HashMap<Integer, TaskGraph> taskGraphs = null;
		
		/**
		 * Installs the symbol table for every node, then lowers in this order: the file chain
		 * under id 0, the global functions, the system functions inside the system scope, and each
		 * template followed by its functions inside the template's scope. Later calls return the
		 * cached map, although the static table is still replaced.
		 */
		public HashMap<Integer, TaskGraph> getAllTaskGraphs(SymbolTable symbolTable) {
			ASTNode.symbolTable = symbolTable;
			if (taskGraphs == null) {
				taskGraphs = new HashMap<Integer, TaskGraph>();
				
				taskGraphs.put(globalScopeID, getFirst());
				
				// Iterated without a null check, so the global declarations must contain a
				// FunctionList.
				for (Function function: getGlobalDeclarations().getFunctionList()) {
					taskGraphs.put(function.getScopeId(), function.getFirst());
				}
							
				// Function bodies resolve names through currentScope, so they are lowered while
				// their enclosing scope is entered. Every enterScope here is paired with an
				// endScope.
				symbolTable.enterScope(getSystemDeclarations().getScopeId());
				
				
				if (getSystemDeclarations().getFunctionList() !=
					null) {
					for (Function function: 
						getSystemDeclarations().getFunctionList()) {
						taskGraphs.
							put(function.getScopeId(), function.getFirst());
					}
				}
				
				symbolTable.endScope();
				
				
				for (Template template : getTemplates()){
	
					// Template.getFirst enters and leaves its own scope. The scope is entered
					// again here so the template's functions resolve names inside it.
					taskGraphs.put(template.scopeId, template.getFirst());
					symbolTable.enterScope(template.scopeId);
					if (template.getFunctionList() != null)
						for (Function function: template.getFunctionList()) {
							taskGraphs.put(function.getScopeId(), function.getFirst());
						}
					
					symbolTable.endScope();
				}
			}
			return taskGraphs;
		}
	
		public int getScopeId() {
			return globalScopeID;
		}
	}
	
	public static class Template extends ASTNode {
		String templateName;
		/**
		 * Scope id taken from the shared counter. Both getFirst and getAllTaskGraphs enter it.
		 */
		int scopeId;
		
		public Template(int ttype, String tName) {
			token = new CommonToken(ttype, "Template");
			templateName = tName;
			scopeId = declarationID++;
		}
		
		/**
		 * Lowers the declarations inside the template's scope, then each location's invariant and
		 * each transition's labels. Only the declaration chain is returned; locations and
		 * transitions keep their chains in their own caches.
		 */
		public TaskGraph getFirst(){
			if (first != null) {
				return first;
			}
			symbolTable.enterScope(scopeId);
			getParameters();
			DeclList declList = getDeclarations();
			if (declList != null)
				first = getDeclarations().getFirst(EScopeType.TEMPLATE);
			for (Location loc: getLocations()) {
				loc.getFirst();
			}
			for (Transition transition: getTransitions()) {
				transition.getFirst();
			}
			
			symbolTable.endScope();
			
			return first;
		}
		
		public int getScopeId(){
			return scopeId;
		}
		
		public FunctionList getFunctionList() {
			if (getDeclarations() == null)
				return null;
			return getDeclarations().getFunctionList();
		}
		
		public String getName() {
			return templateName;
		}
		
		public String getId() {
			return templateName;
		}
		
		public NameAttributes getNameAttributes() {
			return (NameAttributes) getNode(NameAttributes.class.getSimpleName());
		}
		
		public ParamList getParameters() {
			return (ParamList) getNode(ParamList.class.getSimpleName());
		}
		
		public DeclList getDeclarations() {
			return (DeclList) getNode(DeclList.class.getSimpleName());
		}
		
		public LocationList getLocations() {
			return (LocationList) getNode(LocationList.class.getSimpleName());
		}
		
		public BranchPointList getBranchPoints() {
			return (BranchPointList) getNode(BranchPointList.class.getSimpleName());
		}
		
		
		public Init getInitialLocation() {
			return (Init) getNode(Init.class.getSimpleName());
		}
		
		public TransitionList getTransitions() {
			return (TransitionList) getNode(TransitionList.class.getSimpleName());
		}
		
		/**
		 * The constructor draws a new scope id, so a clone is a distinct scope from its source.
		 */
		@Override
		public Template clone() {
			Template result = new Template(getType(), getId());
			if (getNameAttributes() != null)
				result.addChild(getNameAttributes().clone());
			if (getParameters() != null)
				result.addChild(getParameters().clone());
			if (getDeclarations() !=null)
				result.addChild(getDeclarations().clone());
			if (getLocations() != null)
				result.addChild(getLocations().clone());
			if (getBranchPoints() != null)
				result.addChild(getBranchPoints().clone());
			if (getInitialLocation() != null)
				result.addChild(getInitialLocation().clone());
			if (getTransitions() != null)
				result.addChild(getTransitions().clone());
			return result;
		}
		

		
	}
	
	public static class NameAttributes extends ASTNode {
		public NameAttributes(int ttype) {
			token = new CommonToken(ttype, "NameAttributes");
		}
		
	
		
		public AttributeList getAttributes() {
			return (AttributeList) getNode(AttributeList.class.getSimpleName());
		}

		@Override
		public NameAttributes clone() {
			NameAttributes result = new NameAttributes(getType());
			if (getAttributes() !=null)
				result.addChild(getAttributes().clone());
			return result;
		}
	}
	
	public static class Location extends ASTNode {
		String locName;
		public Location(int ttype, String lName) {
			token = new CommonToken(ttype, "Location");
			locName = lName;
		}
		
		/**
		 * Only the invariant produces tasks, so a location without one has a null entry.
		 */
		TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			Invariant invariant = getInvariant();
			if (invariant != null) {
				first = invariant.getFirst();
			}
			return first;
		}
		
		public String getName() {
			return locName;
		}
		
		@Override
		public String toString() {
			return "Location '" + locName + "'";
		}
		
		public AttributeList getAttributes() {
			return (AttributeList) getChild(0);
		}
		
		public NameAttributes getNameAttributes() {
			return (NameAttributes) getNode(NameAttributes.class.getSimpleName());
		}
		
		public Invariant getInvariant() {
			return (Invariant) getNode(Invariant.class.getSimpleName());
		}
		
		public ExponentialRate getExponentialRate() {
			return (ExponentialRate) getNode(ExponentialRate.class.getSimpleName());
		}
		
		public LocType getLocType() {
			return (LocType) getNode(LocType.class.getSimpleName());
		}
		
		@Override
		public Location clone() {
			Location result = new Location(getType(), getName());
			if (getAttributes() != null)
				result.addChild(getAttributes().clone());
			if (getNameAttributes() != null)
				result.addChild(getNameAttributes().clone());
			if (getInvariant() != null)
				result.addChild(getInvariant().clone());
			if (getExponentialRate() != null)
				result.addChild(getExponentialRate().clone());
			if (getLocType() != null)
				result.addChild(getLocType().clone());
			
			return result;
		}
	}
	
	
	public static class LocType extends ASTNode {
		public LocType(int ttype) {
			token = new CommonToken(ttype, "LocType");
		}
		
		/**
		 * Urgent is recognised only as the first marker.
		 */
		public boolean isUrgent() {
			if (getChildCount()>0 && getChild(0).getType() == TalvitecParser.URGENT_LOC) {
				return true;
			}
			return false;
		}
		
		/**
		 * With two markers, committed is read from the second; with one, it is read from the
		 * first.
		 */
		public boolean isCommitted() {
			if (getChildCount() > 1)
				return getChild(1).getType() == TalvitecParser.COMMITTED;
			if (getChildCount() > 0) 
				return getChild(0).getType() == TalvitecParser.COMMITTED;
			return false;
		}
		
		@Override
		public LocType clone() {
			// The marker children are added as the same objects rather than copied.
			LocType result = new LocType(getType());
			for (int i = 0; i < getChildCount();i++){
				result.addChild(getChild(i));
			}
			return result;
		}
	}
	
	public static class Invariant extends ASTNode {
		public Invariant(int ttype) {
			token = new CommonToken(ttype, "Invariant");
		}
		
		public AttributeList getAttributes() {
			return (AttributeList) getChild(0);
		}
		
		public Expression getExpresssion() {
			return (Expression) getChild(1);
		}
		
		/**
		 * The invariant's expression chain is followed by an End task, which becomes last.
		 */
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			first = getExpresssion().getFirst();
			End end = new TaskGraph.End();
			last = getExpresssion().getLast();
			last.setNext(end);
			end.setPrev(last);
			last = end;
			return first;
		}
		
		@Override
		public Invariant clone() {
			Invariant result = new Invariant(getType());
			result.addChild(getAttributes().clone());
			result.addChild(getExpresssion().clone());
			return result;
		}
	}
	
	public static class ExponentialRate extends ASTNode {
		public ExponentialRate(int ttype) {
			token = new CommonToken(ttype, "ExponentialRate");
		}
		
		public AttributeList getAttributes() {
			return (AttributeList) getChild(0);
		}
		
		public Rate getRateExp() {
			return (Rate) getChild(1);
		}
		
		/**
		 * Delegates to the Rate, whose chain already ends in its own End.
		 */
		public TaskGraph getFirst(){
			if (first != null) {
				return first;
			}
			first = getRateExp().getFirst();
			return first;
		}
		
		@Override
		public ExponentialRate clone() {
			ExponentialRate result = new ExponentialRate(getType());
			result.addChild(getAttributes().clone());
			result.addChild(getRateExp().clone());
			return result;
		}

	}
	
	public static class Transition extends ASTNode {
		public Transition(int ttype) {
			token = new CommonToken(ttype, "Transition");
		}
		
		/**
		 * Lowers each label that is present, so its chain is cached for later readers. No links
		 * are made between the labels, and this method never assigns first.
		 */
		public TaskGraph getFirst() {
			Select select = getSelect();
			if (select != null) {
				select.getFirst();
			}
			Guard guard = getGuard();
			if (guard != null) {
				guard.getFirst();
			}
			Synchronisation sync = getSynchronisation();
			if (sync != null){
				sync.getFirst();
			}
			Assignment assignment = getAssignment();
			if (assignment != null) {
				assignment.getFirst();
			}
			Probability probability = getProbability();
			if (probability != null) {
				probability.getFirst();
			}
			
			return first;
		}
		
		public Source getSource() {
			return (Source) getNode(Source.class.getSimpleName());
		}
		
		public Target getTarget() {
			return (Target) getNode(Target.class.getSimpleName());
		}
		
		public Select getSelect() {
			return (Select) getNode(Select.class.getSimpleName());
		}
		
		public Guard getGuard() {
			return (Guard) getNode(Guard.class.getSimpleName());
		}
		
		public Synchronisation getSynchronisation() {
			return (Synchronisation) getNode(Synchronisation.class.getSimpleName());
		}
		
		public Assignment getAssignment() {
			return (Assignment) getNode(Assignment.class.getSimpleName());
		}
		
		public Probability getProbability() {
			return (Probability) getNode(Probability.class.getSimpleName());
		}
		
		public NailList getNailList() {
			return (NailList) getNode(NailList.class.getSimpleName());
		}
		
		@Override
		public Transition clone() {
			Transition result = new Transition(getType());
			if (getSource() != null)
				result.addChild(getSource().clone());
			if (getTarget() != null)
				result.addChild(getTarget().clone());
			if (getSelect() != null)
				result.addChild(getSelect().clone());
			if (getGuard() != null)
				result.addChild(getGuard().clone());
			if (getSynchronisation() != null)
				result.addChild(getSynchronisation().clone());
			if (getAssignment() != null)
				result.addChild(getAssignment().clone());
			if (getProbability() != null)
				result.addChild(getProbability().clone());
			if (getNailList() != null)
				result.addChild(getNailList().clone());
			return result;
		}
	}
	
	
	public static class Source extends ASTNode {
		public Source(int ttype) {
			token = new CommonToken(ttype, "Source");
		}
		
		public LocRef getLocRef() {
			return (LocRef) getChild(0);
		}
		
		@Override
		public Source clone() {
			Source result = new Source(getType());
			result.addChild(getLocRef().clone());
			return result;
		}
	}
	
	public static class Target extends ASTNode {
		public Target(int ttype) {
			token = new CommonToken(ttype, "Target");
		}

		public LocRef getLocRef() {
			return (LocRef) getChild(0);
		}
		
		@Override
		public Target clone() {
			Target result = new Target(getType());
			result.addChild(getLocRef().clone());
			return result;
		}
	}
	
	public static class SelectList extends ASTList<SelectDecl>{

		public SelectList(int ttype) {
			super(ttype, "SelectList");
		}

		public TaskGraph getFirst(){
			if (first != null){
				return first;
			}
			first = get(0).getFirst();
			for (int i = 0; i < size()-1; i++) {
				get(i).setNext(get(i+1).getFirst());
			}
			return first;
		}
		
		public void setNext(TaskGraph next) {
			get(size()-1).setNext(next);
		}
		
		@Override
		public SelectList clone() {
			SelectList result = new SelectList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				SelectDecl child = get(i).<SelectDecl> clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	/**
	 * Constructing one prints a warning, and lowering or linking it throws.
	 */
	public static class SelectDecl extends ASTNode {
		public SelectDecl(int ttype) {
			token = new CommonToken(ttype, "SelectDecl");
			System.err.println("Warning! Select is not supported.");
		}
		
		public void setNext(TaskGraph next){
			throw new RuntimeException("Select is not supported.");
		}
		
		public TaskGraph getFirst() {
			throw new RuntimeException("Select is not supported.");
		}
		
		/**
		 * Child 0 is the identifier token and child 1 its type.
		 */
		public String getId() {
			return getChild(0).getText();
		}
		
		public DeclType getSelectType() {
			return (DeclType) getChild(1);
		}
		
		@Override
		public SelectDecl clone() {
			SelectDecl result = new SelectDecl(getType());
			result.addChild(getChild(0));
			result.addChild(getSelectType().clone());
			return result;
		}
	}
	
	public static class Assignment extends ASTNode {
		
		String inputText;
		
		public Assignment(int ttype, String inputText) {
			token = new CommonToken(ttype, "Assignment");
			this.inputText = inputText;
		}
		
		public AttributeList getAttributes() {
			return (AttributeList) getChild(0);
		}
	
		public ExprList getAssignmentExprs() {
			return (ExprList) getChild(1);
		}
		
		/**
		 * The updates run in list order, then an End task. For x = 1, y = x the Store to x comes
		 * before the chain that loads x for y.
		 */
		public TaskGraph getFirst() {
			if (first != null){
				return first;
			}
			first = getAssignmentExprs().getFirst();
			End end = new TaskGraph.End();
			last = getAssignmentExprs().getLast();
			last.setNext(end);
			end.setPrev(last);
			last = end;
			return first;
		}
	
		@Override
		public Assignment clone() {
			Assignment result = new Assignment(getType(), getInputText());
			result.addChild(((AttributeList) getChild(0)).clone());
			result.addChild(((ExprList) getChild(1)).clone());
			return result;
		}
	
		public String getInputText() {
			return inputText;
		}
	}
	
	public static class Probability extends ASTNode {
		public Probability(int ttype) {
			token = new CommonToken(ttype, "Probability");
		}
		
		public AttributeList getAttributes() {
			return (AttributeList) getChild(0);
		}
		
		public Expression getProbabilityExpr() {
			return (Expression) getChild(1);
		}
		
		/**
		 * Only the probability expression is lowered. No End task is appended.
		 */
		public TaskGraph getFirst(){
			if (first == null) {
				first = getProbabilityExpr().getFirst();
			}
			return first;
		}
		
		@Override
		public Probability clone() {
			Probability result = new Probability(getType());
			result.addChild(getAttributes().clone());
			result.addChild(getProbabilityExpr().clone());
			return result;
		}
	}
	
	public static class NailList extends ASTList<Nail> {
		public NailList(int ttype) {
			super(ttype, "NailList");
		}

		@Override
		public NailList clone() {
			NailList result = new NailList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				Nail child = get(i).<Nail> clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	public static class Nail extends ASTNode {
		private Point2D point;
		public Nail(int ttype) {
			token = new CommonToken(ttype, "Nail");
		}
		
		/**
		 * Reads the x and y attributes once and caches the point. A missing attribute leaves its
		 * coordinate at 0, and a non-numeric value makes parseDouble throw NumberFormatException.
		 */
		public Point2D getPoint() {
			if (point != null) {
				return point;
			}
			
			double x = 0;
			double y = 0;
			
			
			for (Attribute attribute: this.getAttributes()) {
				if (attribute.getId().equals("x")) {
					x = Double.parseDouble(attribute.getValue());
				}
				if (attribute.getId().equals("y")) {
					y = Double.parseDouble(attribute.getValue());
				}
			}
			
			point = new Point2D.Double(x, y);
			
			return point;
		}
		
		public void setPoint(Point2D point) {
			this.point = point;
		}
		
		public AttributeList getAttributes() {
			return (AttributeList) getChild(0);
		}

		@Override
		public Nail clone() {
			Nail result = new Nail(getType());
			// Passes the same Point2D instance, so the copy does not parse the attributes again.
			result.setPoint(getPoint());
			result.addChild(getAttributes().clone());
			return result;
		}
	}
	
	public static class ImplyOp extends BinaryOperator {
		public ImplyOp(Token token) {
			super(token, "ImplyOp", EBinaryOp.IMPLY);
		}
	}
	
	/**
	 * Sum, Exists and ForAll share a pattern: construction prints a warning and lowering throws.
	 */
	public static class Sum extends ASTNode{
		public Sum(Token token) {
			this.token = token;
			System.err.println("Warning! Sum is not supported!");
		}
		
		public TaskGraph getFirst() {
			throw new RuntimeException("Sum not supported!");
		}

		@Override
		public Sum clone() {
			Sum result = new Sum(getToken());
			return result;
		}
	}
	
	public static class Exists extends ASTNode{
		public Exists(Token token) {
			this.token = token;
			System.err.println("Warning! Exists function is not supported.");
		}
		
		public TaskGraph getFirst() {
			throw new RuntimeException("Exists not supported!");
		}

		@Override
		public Exists clone() {
			Exists result = new Exists(getToken());
			return result;
		}
	}
	
	public static class ForAll extends ASTNode{
		public ForAll(Token token) {
			this.token = token;
			System.err.println("Warning! ForAll is not supported!");
		}
		
		public TaskGraph getFirst() {
			throw new RuntimeException("ForAll not supported!");
		}

		@Override
		public ForAll clone() {
			ForAll result = new ForAll(getToken());
			return result;
		}
	}
	
	public static class Prime extends ASTNode{
		public Prime(Token token) {
			this.token = token;
		}
		
		@Override
		public Prime clone() {
			Prime result = new Prime(getToken());
			for (int i = 0; i < getChildCount(); i++) {
				Expression child = ((Expression) getChild(i)).clone();
				result.addChild(child);
			}
			return result;
		}
	}

	
	public static class BranchPoint extends ASTNode {
		public BranchPoint(int ttype){
			token = new CommonToken(ttype, "BranchPoint");
		}

		@Override
		public BranchPoint clone() {
			// The copy keeps no children, only the token type.
			BranchPoint result = new BranchPoint(getType());
			return result;
		}
		
		public AttributeList getAttributes() {
			return (AttributeList) getChild(0);
		}
	}
	
	public static class Attribute extends ASTNode {
		String id;
		String value;
		
			
		public Attribute(int ttype, String id, String value) {
			token = new CommonToken(ttype, "Attribute");
			this.id = id;
			this.value = value;
		}
		
		public String getId() {
			return id;
		}
		
		public String getValue() {
			return value;
		}

		@Override
		public Attribute clone() {
			Attribute result = new Attribute(getType(), getId(), getValue());
			result.addChild(getChild(0));
			return result;
		}
	}
	
	
	public static class Init extends ASTNode {
		public Init (int ttype) {
			token = new CommonToken(ttype, "Init");
		}
		
		/**
		 * Child 0 is the LocRef naming the initial location.
		 */
		public String getInitialLocationName() {
			LocRef locRef = (LocRef)getChild(0);
			return locRef.getLocationID();
		}

		@Override
		public Init clone() {
			Init result = new Init(getType());
			result.addChild(((LocRef)getChild(0)).clone());
			return result;
		}
	}

	
	public static class LocRef extends ASTNode {
		String id;
		public LocRef(int ttype, String id) {
			token = new CommonToken(ttype, "LocRef");
			this.id = id;
		}
		
		public String getLocationID() {
			return id;
		}

		@Override
		public LocRef clone() {
			LocRef result = new LocRef(getType(), getLocationID());
			return result;
		}
	}
	
	public static class Color extends ASTNode {
		String value;
		public Color(int ttype, String value) {
			token = new CommonToken(ttype, "Color");
			this.value = value;
		}
		
		@Override
		public String toString() {
			return value;
		}

		@Override
		public Color clone() {
			Color result = new Color(getType(), value);
			return result;
		}
	}
	
	public static class Name extends ASTNode {
		private String name;
		public Name(int ttype, String name) {
			token = new CommonToken(ttype, "PrefixList");
			this.name = name;
		}
		
		public String getName() {
			return name;
		}

		@Override
		public Name clone() {
			Name result = new Name(getType(), getName());			
			return result;
		}
	}
	
	
	public static class Function extends ASTNode {
		String funcName;
		/**
		 * Scope id taken from the shared counter. Lowering and getAllTaskGraphs both key on it.
		 */
		int scopeId;
		public Function(int ttype, String fName) {
			token = new CommonToken(ttype, "Function");
			this.funcName = fName;
			scopeId = declarationID++;
		}

		/**
		 * Any StmntList or Return added here becomes part of this tree, so later clones and
		 * lowerings see it. The appended Return contributes a RETURN with no value as the final
		 * task. For a body holding only x = 1 the chain ends with the Store and then RETURN.
		 */
		public TaskGraph getFirst() {
			if (first != null)
				return first;
			symbolTable.enterScope(scopeId);
			
			// make sure the body ends with a return
			Block block = getStatementBlock();
			if (block.getStatements() == null)
				block.addChild(new StmntList(TalvitecParser.STMNT_LIST));
			StmntList list = block.getStatements();
			if (list.size() == 0) {
				list.addChild(new Return(TalvitecParser.RETURN));
			} else {
				// Compares the token type of the last statement. The Return constructor sets this
				// type from its argument.
				if (list.get(list.size()-1).token.getType() !=
					TalvitecParser.RETURN) {
					list.addChild(new Return(TalvitecParser.RETURN));
				}
			}
			first = getStatementBlock().getFirst();
			
			symbolTable.endScope();
			return first;
		}
		
		
		public String getName() {
			return funcName;
		}
		
		/**
		 * Child 0 is the return type, child 1 the parameters and child 2 the body block, all read
		 * by index.
		 */
		public DeclType getReturnType() {
			return (DeclType) getChild(0);
		}
		
		public ParamList getParameters() {
			return (ParamList) getChild(1);
		}
		
		public Block getStatementBlock() {
			return (Block) getChild(2);
		}
		
		public int getScopeId(){
			return scopeId;
		}
		
		public String getId() {
			return getName();
		}

		@Override
		public Function clone() {
			Function result = new Function(getType(), getId());
			result.addChild(getReturnType().clone());
			result.addChild(getParameters().clone());
			result.addChild(getStatementBlock().clone());
			return result;
		}
	}
	
	public static class Block extends Stmnt {
		int scopeId;
		public Block(int ttype) {
			super(ttype, "Block");
			// Each block is its own scope id, drawn from the shared counter when the node is
			// built.
			scopeId = declarationID++;
		}
		
		/**
		 * Local declarations, in LOCAL scope, come first, followed by the statements. With
		 * declarations but no statements, the exit is the declarations' exit. With neither, the
		 * block yields null, which While and DoWhile treat as an empty body.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			VarDeclList list = getVarDeclList();
			StmntList stmntList = getStatements();
			
			if (list != null) {
				first = list.getFirst(EScopeType.LOCAL);
				if (stmntList != null && stmntList.getChildCount() > 0) {
					list.setNext(stmntList.getFirst());
				}
			} else if (stmntList != null && stmntList.getChildCount() > 0) {
				first = stmntList.getFirst();
			}
			
			
			return first;
		}
		
		public int getScopeId() {
			return scopeId;
		}
		
		public TypeDefList getTypeDefList() {
			return (TypeDefList) getNode(TypeDefList.class.getSimpleName());
		}
		
		public VarDeclList getVarDeclList() {
			return (VarDeclList) getNode(VarDeclList.class.getSimpleName());
		}
		
		public StmntList getStatements() {
			return (StmntList) getNode(StmntList.class.getSimpleName());
		}

		@Override
		public Block clone() {
			Block result = new Block(getType());
			if (getTypeDefList() != null)
				result.addChild(getTypeDefList().clone());
			if (getVarDeclList() != null)
				result.addChild(getVarDeclList().clone());
			if (getStatements() != null)
				result.addChild(getStatements().clone());
			return result;
		}

		/**
		 * Hands next to the last statement, or to the last declaration when there are no
		 * statements. With neither, next is dropped.
		 */
		@Override
		public void setNext(TaskGraph next) {
			StmntList stmntList = getStatements();
			if (stmntList != null && stmntList.size() > 0) {
				Stmnt stmnt = getStatements().get(getStatements().size()-1);
				stmnt.setNext(next);
			} else {
				VarDeclList list = getVarDeclList();
				if (list != null && list.size() > 0) {
					VarDecl decl = list.get(list.size() - 1);
					decl.setNext(next);
				}
			}
		}
	}
	public static class Struct extends TypeId {
		public Struct(int ttype) {
			super(ttype, "Struct");
		}
		
		public TaskGraph getLast(){
			if (last!= null) {
				return last;
			}
			TaskGraph last = getFields().getLast();
			TaskGraph.STRUCT_END end = new TaskGraph.STRUCT_END();
			last.setNext(end);
			last = end;
			return last;
		}
		
		/**
		 * STRUCT_START is followed by the field declarations lowered in STRUCT scope.
		 */
		public TaskGraph getFirst(){
			if (first != null) {
				return first;
			}
			first = new TaskGraph.STRUCT_START();
			first.setNext(getFields().getFirst(EScopeType.STRUCT));
			return first;
		}
		
		public VarDeclList getFields() {
			return (VarDeclList) getChild(0);
		}

		@Override
		public Struct clone() {
			Struct result = new Struct(getType());
			result.addChild(getFields().clone());
			return result;
		}
	}

	public static class Range extends TypeId {
		public Range(int ttype) {
			super(ttype, "Range");
		}
		
		/**
		 * The exit is the max expression's exit, because the max expression is lowered after the
		 * min.
		 */
		public TaskGraph getLast(){
			return getMaxExpression().getLast();
		}
		
		/**
		 * The min expression is lowered first and then the max, so later tasks can read both
		 * bounds' last tasks.
		 */
		public TaskGraph getFirst(){
			if (first != null) {
				return first;
			}
			first = getMinExpression().getFirst();
			getMinExpression().setNext(getMaxExpression().getFirst());
			return first;
		}
		
		public void setNext(TaskGraph task) {
			getMaxExpression().setNext(task);
		}
		
		public Expression getMinExpression() {
			return (Expression)getChild(0);
		}

		public Expression getMaxExpression() {
			return (Expression)getChild(1);
		}

		@Override
		public Range clone() {
			Range result = new Range(getType());
			for (int i = 0; i< getChildCount(); i++) {
				Expression child = ((Expression) getChild(i)).clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	public static class Scalar extends TypeId {
		public Scalar(int ttype) {
			super(ttype, "Scalar");
		}
		
		public Expression getExpression() {
			return (Expression) getChild(0);
		}

		@Override
		public Scalar clone() {
			Scalar result = new Scalar(getType());
			result.addChild(((Expression) getChild(0)).clone());
			return result;
		}
	}
	
	public static abstract class UnaryOperator extends Expression {
		protected EUnaryOp unaryOp;
		
		public UnaryOperator(int ttype, String opName, EUnaryOp op) {
			super(ttype, opName);
			this.unaryOp = op;
		}
		
		public UnaryOperator(Token token, String opName,
				EUnaryOp op) {
			super(token.getType(), opName);
			this.unaryOp = op;
		}
		
		public Expression getExpression(){
			return (Expression) getChild(0);
		}
		
		@Override
		public TaskGraph getLast() {
			return last;
		}
		
		@Override
		public void setNext(TaskGraph next){
			last.setNext(next);
		}
		
		/**
		 * The operand's chain is followed by one UnaryOp task whose prev is the operand's last
		 * task. For -x the chain is Load x, UnaryOp MINUS.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			Expression exp = getExpression();
			first = exp.getFirst();
			UnaryOp task = new TaskGraph.UnaryOp();
			exp.setNext(task);
			task.setUnaryOp(unaryOp);
			task.setPrev(exp.getLast());
			last = task;
			
			return first;
		}
		
		/**
		 * Reflectively calls the runtime class's (Token) constructor and deep-copies the operand.
		 * Any failure yields null.
		 */
		@Override	
		public UnaryOperator clone() {
			UnaryOperator result = null;
			try {
				Constructor<? extends UnaryOperator> ctor = this.getClass().getConstructor(Token.class);
				result = ctor.newInstance(getToken());
				for (int i = 0; i < getChildCount(); i++) {
					Expression child = ((Expression) getChild(i)).clone();
					result.addChild(child);
				}
			} catch (Exception e) {
				return null;
			}
			
			return result;
		}
	}
	
	public static class Rate extends Expression {
		/**
		 * Kept so that both the r and q exits can be attached to one RATE task.
		 */
		private RATE rateTask;
		public Rate(int ttype) {
			super(ttype, "Rate");
		}
		
		public Expression getR(){
			return (Expression) getChild(0);
		}
		
		/**
		 * The second part is optional: null when only r is present.
		 */
		public Expression getQ() {
			return getChildCount() > 1 ? (Expression) getChild(1) : null;
		}
		
		/**
		 * With both parts the chain is r, q, RATE, End. With only r it is r, RATE, End. The RATE
		 * task records each part's last task.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			first = getR().getFirst();
			rateTask = new TaskGraph.RATE();
			rateTask.setR(getR().getLast());
			if (getQ() != null) {
				getR().setNext(getQ().getFirst());
				rateTask.setQ(getQ().getLast());
				getQ().setNext(rateTask);
			} else {
				getR().setNext(rateTask);
			}
			End end = new TaskGraph.End();
			rateTask.setNext(end);
			end.setPrev(rateTask);
			last = end;
			return first;
		}
		
		@Override
		public Rate clone() {
			Rate result = new Rate(getType());
			result.addChild(getR().clone());
			if (getQ() != null)
				result.addChild(getQ().clone());
			return result;
		}
	}
	
	public static class While extends Stmnt {
		public While(int ttype) {
			super(ttype, "While");
		}
		
		public Expression getExpression() {
			return (Expression) getChild(0);
		}
		
		public Stmnt getStatement() {
			return (Stmnt) getChild(1);
		}
		
		@Override
		public While clone() {
			While result = new While(getType());
			result.addChild(((Expression)getChild(0)).clone());
			result.addChild(((Stmnt)getChild(1)).clone());
			return result;
		}

		/**
		 * The condition feeds an IF whose true edge enters the body, and the body's exit loops
		 * back to the condition's first task. An empty body (null entry) sends the true edge
		 * straight back to the condition.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			Expression exp = getExpression();
			first = exp.getFirst();
			IF If = new TaskGraph.IF();
			If.setPrev(exp.getLast());
			exp.setNext(If);
			TaskGraph stmntGraph = getStatement().getFirst();
			if (stmntGraph != null) {
				If.setTrue(stmntGraph);
				getStatement().setNext(first);
			} else {
				If.setTrue(first);
			}
			last = If;
			return first;
		}

		/**
		 * Both the IF's false edge and its next point at the code after the loop.
		 */
		@Override
		public void setNext(TaskGraph next) {
			((IF)last).setFalse(next);
			((IF)last).setNext(next);
		}
	}
	
	/**
	 * Child 0 is the body and child 1 the condition, the reverse of While.
	 */
	public static class DoWhile extends Stmnt {
		public DoWhile(int ttype) {
			super(ttype, "DoWhile");
		}
		
		public Expression getExpression() {
			return (Expression) getChild(1);
		}
		
		public Stmnt getStatement() {
			return (Stmnt) getChild(0);
		}
		
		@Override
		public DoWhile clone() {
			DoWhile result = new DoWhile(getType());
			result.addChild(((Stmnt)getChild(0)).clone());
			result.addChild(((Expression)getChild(1)).clone());
			return result;
		}

		/**
		 * The body is the entry and its exit flows into the condition, whose IF loops back to the
		 * body on true. An empty body makes the condition the entry, with the true edge looping to
		 * itself.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			Expression exp = getExpression();
			exp.getFirst();
			IF If = new TaskGraph.IF();
			If.setPrev(exp.getLast());
			exp.setNext(If);
			TaskGraph stmntGraph = getStatement().getFirst();
			if (stmntGraph != null) {
				first = stmntGraph;
				If.setTrue(stmntGraph);
				getStatement().setNext(exp.getFirst());
			} else {
				first = exp.getFirst();
				If.setTrue(exp.getFirst());
			}
			last = If;
			return first;
		}

		@Override
		public void setNext(TaskGraph next) {
			((IF)last).setFalse(next);
			((IF)last).setNext(next);
		}
	}
	
	public static class If extends Stmnt {
		public If(int ttype) {
			super(ttype, "If");
		}
		
		public Expression getExpression() {
			return (Expression) getChild(0);
		}
		
		public Stmnt getIfStatement() {
			return (Stmnt) getChild(1);
		}
		
		public Stmnt getElseStatement() {
			return getChildCount() > 2 ? (Stmnt) getChild(2) : null;
		}
		
		@Override
		public If clone() {
			If result = new If(getType());
			result.addChild(((Expression)getChild(0)).clone());
			result.addChild(((Stmnt)getChild(1)).clone());
			if (getChildCount() > 2)
				result.addChild(((Stmnt)getChild(2)).clone());
			return result;
		}

		/**
		 * The condition feeds an IF whose true edge goes to the then-branch and whose false edge
		 * goes to the else-branch when there is one. No join task is created.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			Expression exp = getExpression();
			first = exp.getFirst();
			IF If1 = new TaskGraph.IF();
			last = If1;
			If1.setPrev(exp.getLast());
			exp.setNext(If1);
			If1.setTrue(getIfStatement().getFirst());
			Stmnt elseStmnt = getElseStatement();
			if (elseStmnt != null) {
				If1.setFalse(elseStmnt.getFirst());
			}
			return first;
		}

		/**
		 * Both branch exits and the IF's own next point at the following task, so without an else
		 * the IF's next is the fall-through.
		 */
		@Override
		public void setNext(TaskGraph next) {
			getIfStatement().setNext(next);
			Stmnt elseStmnt = getElseStatement();
			if (elseStmnt != null) {
				elseStmnt.setNext(next);
			}
			last.setNext(next);
		}
	}
	
	public static class Iteration extends Stmnt {
		String varId;
		
		public Iteration(int ttype, String id) {
			super(ttype, "Iteration");
			varId = id;
			System.err.println("Warning! Iteration loops are not supported");
		}
		
		public String getId() {
			return varId;
		}
		
		public DeclType getVarType() {
			return (DeclType) getChild(0);
		}
		
		public Stmnt getStatement() {
			return (Stmnt) getChild(1);
		}
		
		@Override
		public Iteration clone() {
			Iteration result = new Iteration(getType(), getId());
			result.addChild(((DeclType)getChild(0)).clone());
			result.addChild(((Stmnt)getChild(1)).clone());
			return result;
		}

		@Override
		public TaskGraph getFirst() {
			throw new RuntimeException("Iteration not supported!");
		}

		@Override
		public void setNext(TaskGraph first) {
			throw new RuntimeException("Iteration not supported!");
		}
	}
	
	public static class Return extends Stmnt {
		public Return(int ttype) {
			super(ttype, "Return");
		}
		
		public Expression getExpression() {
			return getChildCount() > 0 ? (Expression) getChild(0) : null;
		}

		@Override
		public Return clone() {
			Return result = new Return(getType());
			if (getExpression() != null)
				result.addChild(getExpression().clone());
			return result;
		}
		
		/**
		 * An optional value chain is followed by RETURN, whose prev is the value's last task.
		 * Without a value, RETURN is both the entry and the exit.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			
			RETURN ret = new RETURN();
			last = ret;
			
			Expression exp = getExpression();
			if (exp != null) {
				first = exp.getFirst();
				exp.setNext(ret);
				ret.setPrev(exp.getLast());
			} else {
				first = ret;
			}
			
			return first;
		}

		/**
		 * Ignores its argument, so nothing is ever linked after a return in the chain.
		 */
		@Override
		public void setNext(TaskGraph first) {}
		
	}
	
	public static class ForLoop extends Stmnt {
		public ForLoop(int ttype) {
			super(ttype, "ForLoop");
		}
		
		public ExprList getInitialization() {
			return (ExprList) getChild(0);
		}
		
		public ExprList getCondition() {
			return (ExprList) getChild(1);
		}
		
		public ExprList getUpdateExpr() {
			return (ExprList) getChild(2);
		}
		
		public Stmnt getStatement() {
			return (Stmnt) getChild(3);
		}

		@Override
		public ForLoop clone() {
			ForLoop result = new ForLoop(getType());
			result.addChild(((ExprList)getChild(0)).clone());
			result.addChild(((ExprList)getChild(1)).clone());
			result.addChild(((ExprList)getChild(2)).clone());
			result.addChild(((Stmnt)getChild(3)).clone());
			return result;
		}
		
		/**
		 * Initialisation, then the condition, then an IF whose true edge runs the body, then the
		 * update, then back to the condition. Only the final expression of the condition list is
		 * lowered and tested.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			first = getInitialization().getFirst();
			Expression condition = getCondition().get(getCondition().size()-1);
			getInitialization().setNext(condition.getFirst());
			IF If = new TaskGraph.IF();
			condition.setNext(If);
			If.setPrev(condition.getLast());
			If.setTrue(getStatement().getFirst());
			getStatement().setNext(getUpdateExpr().getFirst());
			getUpdateExpr().setNext(condition.getFirst());
			
			last = If;
			
			return first;
		}

		@Override
		public void setNext(TaskGraph next) {
			((IF)last).setFalse(next);
			((IF)last).setNext(next);
		}
	}
	
	public static class ChanPriority extends ASTNode {
		public ChanPriority(int ttype) {
			token = new CommonToken(ttype, "ChanPriority");
		}
		
		/**
		 * Child 0 can be any node type, so it is returned as a plain ASTNode.
		 */
		public ASTNode getPriorityExpression() {
			return (ASTNode) getChild(0);
		}
		
		public String getId() {
			return "priority";
		}
		
		@Override
		public ChanPriority clone() {
			ChanPriority result = new ChanPriority(getType());
			result.addChild(((ASTNode)getChild(0)).clone());
			return result;
		}

	}
	
	public static class ChanPriorityList extends ASTList<ChanPriority> {
		public ChanPriorityList(int ttype) {
			super(ttype, "ChanPriorityList");
		}

		@Override
		public ChanPriorityList clone() {
			ChanPriorityList result = new ChanPriorityList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				ChanPriority child = get(i).<ChanPriority> clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	public static class TypeDef extends ASTNode {
		public TypeDef(int ttype) {
			token = new CommonToken(ttype, "TypeDef");
		}
		
		/**
		 * Child 0 is the original type and child 1 the list of names it is given.
		 */
		public DeclType getOriginalType() {
			return (DeclType)getChild(0);
		}
		
		public VarDefList getVarDefList() {
			return (VarDefList)getChild(1);
		}
		
		@Override
		public TypeDef clone() {
			TypeDef result = new TypeDef(getType());
			result.addChild(getOriginalType().<DeclType> clone());
			result.addChild(getVarDefList().<VarDefList> clone());
			return result;
		}
	}
	
	public static class ArrayAccess extends Expression {
		public ArrayAccess(int ttype) {
			super(ttype, "ArrayAccess");
		}
		
		public Expression getLeftExpression() {
			return (Expression) getChild(0);
		}
		
		public Expression getIndex() {
			return (Expression) getChild(1);
		}
		
		/**
		 * The index comes first, then the array expression, then ARRAY_ACCESS, whose index is the
		 * index's last task and whose prev is the array's last task. For a[i] the chain is Load i,
		 * Load a, ARRAY_ACCESS.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			
			ARRAY_ACCESS arraAccess = new TaskGraph.ARRAY_ACCESS();
			first = getIndex().getFirst();
			getIndex().setNext(getLeftExpression().getFirst());
			arraAccess.setIndex(getIndex().getLast());
			getLeftExpression().setNext(arraAccess);
			arraAccess.setPrev(getLeftExpression().getLast());
			last = arraAccess;
			
			return first;
		}
		
		@Override
		public void setNext(TaskGraph next) {
			last.setNext(next);
		}
		
		@Override
		public ArrayAccess clone() {
			ArrayAccess result = new ArrayAccess(getType());
			for (int i = 0; i < getChildCount(); i++) {
				Expression child = ((Expression) getChild(i)).clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	public static class QualifiedAcess extends Expression {
		String memberId;
		
		public QualifiedAcess(int ttype, String memberId) {
			super(ttype, "QualifiedAcess");
			this.memberId = memberId;
		}
		
		public Expression getLeftExpression() {
			return (Expression) getChild(0);
		}
		
		/**
		 * The left expression is followed by QUALIFIED_ACCESS carrying the member name. For s.f
		 * the chain is Load s, then QUALIFIED_ACCESS with member f.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			
			QUALIFIED_ACCESS qualifiedAccess = new TaskGraph.QUALIFIED_ACCESS();
			
			first = getLeftExpression().getFirst();
			getLeftExpression().setNext(qualifiedAccess);
			qualifiedAccess.setMemberId(memberId);
			qualifiedAccess.setPrev(getLeftExpression().getLast());
			last = qualifiedAccess;
			
			return first;
		}
		
		@Override
		public void setNext(TaskGraph next) {
			last.setNext(next);
		}

		@Override
		public QualifiedAcess clone() {
			QualifiedAcess result = new QualifiedAcess(getType(), memberId);
			for (int i = 0; i < getChildCount(); i++) {
				Expression child = ((Expression) getChild(i)).clone();
				result.addChild(child);
			}
			return result;
		}
	}
	
	public static class TypeRef extends TypeId {
		String id;
		public TypeRef(int ttype, String id) {
			super(ttype, "TypeRef");
			this.id = id;
		}
		
		public String getId() {
			return id;
		}
		
		/**
		 * Resolves the name in the scope entered at the time of the call and returns a clone, so
		 * the result depends on which scope is current.
		 */
		public DeclType getDeclType() {
			DeclType declType = symbolTable.currentScope.getTypeDef(id).clone();
			return declType;
		}
		
		@Override
		public TypeRef clone() {
			TypeRef result = new TypeRef(getType(), getId());
			return result;
		}
	}
	
	public static class DeclType extends Expression {
		public DeclType(int ttype) {
			super(ttype, "DeclType");
		}
		
		public PrefixList getPrefixes() {
			return (PrefixList) getNode(PrefixList.class.getSimpleName());
		}
		
		/**
		 * The TypeId is always child 0. The prefixes and array dimensions are optional and found
		 * by class name.
		 */
		public TypeId getTypeId() {
			return (TypeId)getChild(0);
		}
		
		public ArrayDecl getArrayDecl() {
			return (ArrayDecl) getNode(ArrayDecl.class.getSimpleName());
		}
		
		@Override
		public DeclType clone() {
			DeclType result = new DeclType(getType());
			result.addChild(((TypeId)getChild(0)).clone());
			if (getPrefixes() != null)
				result.addChild(getPrefixes().clone());
			if (getArrayDecl() != null)
				result.addChild(getArrayDecl().clone());
			return result;
		}
		
		/**
		 * Resolves one TypeRef level through the current scope. Any other type is returned as the
		 * same object.
		 */
		public DeclType getRealDeclType() {
			DeclType type = this;
			if (type.getTypeId() instanceof TypeRef) {
				type = ((TypeRef) type.getTypeId()).getDeclType();
			}
			return type;
		}
	}
	
	public static abstract class TypeId extends ASTNode {
		public TypeId(int ttype, String name) {
			token = new CommonToken(ttype, name);
		}
		
		@Override
		public abstract TypeId clone();
	}
	
	public static abstract class BinaryOperator extends Expression {		
		private EBinaryOp binaryOp;
		
		public BinaryOperator(Token token, String opName, EBinaryOp op) {
			super(token.getType(), opName);
			this.binaryOp = op;
		}
		
		public Expression getLeftHandExpression() {
			return (Expression) getChild(0);
		}
		
		public Expression getRightHandExpression() {
			return (Expression) getChild(1);
		}
		
		@Override
		public TaskGraph getLast() {
			return last;
		}
		
		/**
		 * Does nothing while last is null, so a call made before getFirst is silently ignored.
		 */
		@Override
		public void setNext(TaskGraph next){
			if (last!=null)
				last.setNext(next);
		}
		
		/**
		 * The left chain comes first, then the right chain, then a BinaryOp holding both operands'
		 * last tasks. For 2 * x the chain is IntLiteral 2, Load x, BinaryOp MULT.
		 */
		@Override
		public TaskGraph getFirst() {
			if (first != null) {
				return first;
			}
			Expression exp1 = getLeftHandExpression();
			Expression exp2 = getRightHandExpression();
			first = exp1.getFirst();
			exp1.setNext(exp2.getFirst());
			BinaryOp task = new TaskGraph.BinaryOp();
			task.setBinaryOp(binaryOp);
			exp2.setNext(task);
			last = task;
			
			task.setLeft(exp1.getLast());
			task.setRight(exp2.getLast());
			
			return first;
		}
		
		/**
		 * Reflectively calls the runtime subclass's (Token) constructor and deep-copies both
		 * operands. Any failure yields null.
		 */
		@Override
		public BinaryOperator clone() {
			BinaryOperator result = null;
			try {
				Constructor<? extends BinaryOperator> ctor = this.getClass().getConstructor(Token.class);
				result = ctor.newInstance(getToken());
				for (int i = 0; i < getChildCount(); i++) {
					Expression child = ((Expression) getChild(i)).clone();
					result.addChild(child);
				}
			} catch (Exception e) {
				return null;
			}
			
			return result;
		}
	}

	public static class PrimitiveType extends TypeId {
		EPrimitiveType type;
		
		public PrimitiveType(int ttype, EPrimitiveType type) {
			super(ttype, "PrimitiveType");
			this.type = type;
		}
		
		public EPrimitiveType getPrimitiveType() {
			return type;
		}

		@Override
		public PrimitiveType clone() {
			PrimitiveType result = 
				new PrimitiveType(getType(), getPrimitiveType());
			return result;
		}
	}

	public enum EPrefix {URGENT, BROADCAST, META, CONST}
	public enum ESync {SEND, RECV};
	public enum EPrimitiveType {INT, BOOL, CHAN, CLOCK, VOID};
	public static class Prefix extends ASTNode {
		
		EPrefix prefix = null;
		
		public Prefix(int ttype) {
			token = new CommonToken(ttype, "Prefix");
		}

		// maps the lexer token type of the child to the prefix kind
		public EPrefix getPrefix() {
			// The prefix kind is resolved on first use and cached, so later calls skip the token
			// comparison.
			if (prefix == null) {
				int child = getChild(0).getType();
				if (child == TalvitecParser.URGENT) {
					prefix = EPrefix.URGENT;
				} else if (child == TalvitecParser.BROADCAST) {
					prefix = EPrefix.BROADCAST;
				} else if (child == TalvitecParser.META) {
					prefix = EPrefix.META;
				} else if (child == TalvitecParser.CONST) {
					prefix = EPrefix.CONST;
				} else throw new RuntimeException("Undefined Prefix");
			}
			return prefix;
		}

		@Override
		public Prefix clone() {
			Prefix result = new Prefix(getType());
			// The prefix token child is added as the same object rather than copied.
			result.addChild(getChild(0));
			return result;
		}
	}
	

	
	/**
	 * ExprList of process references read by SystemProcesses, which also builds one to wrap a
	 * single reference.
	 */
	public static class PriorityExprList extends ExprList {
		public PriorityExprList(int ttype) {
			super(ttype);
		}
		
		@Override
		public PriorityExprList clone() {
			PriorityExprList result = new PriorityExprList(getType());
			for (int i = 0; i< getChildCount(); i++) {
				Expression child = get(i).<Expression> clone();
				result.addChild(child);
			}
			return result;
		}
	}
}
