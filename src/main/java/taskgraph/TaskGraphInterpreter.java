/*
 * Runs a compiled task graph by walking its linked nodes from a start node to an END node. Each
 * node stores its result on itself, and later nodes read their operands through getPrev, getLeft,
 * getRight or the branch links. Variables live in a heap split into sections and in a stack of
 * frames for locals. The sections are global, system and one per template instance made by ALLOC,
 * and PUSH, CALL and RETURN move between frames. STRUCT_START and LIST_START gather members and
 * items in working state that the following DECL and LIST_END nodes consume. The heap, template
 * names and instance names outlive a single interpret call, while the stack, list and struct state
 * start fresh each call.
 */
package taskgraph;

import elteto.ast.ASTNode.EPrefix;
import elteto.ast.ASTNode.EPrimitiveType;
import elteto.symboltable.SymbolTable;
import elteto.symboltable.TemplateScope;
import elteto.types.Bool;
import elteto.types.Channel;
import elteto.types.Clock;
import elteto.types.EScopeType;
import elteto.types.Int;
import elteto.types.Struct;
import elteto.types.TalvitecType;
import elteto.utility.Utility;
import taskgraph.TaskGraph.ALLOC;
import taskgraph.TaskGraph.ARRAY_ACCESS;
import taskgraph.TaskGraph.BinaryOp;
import taskgraph.TaskGraph.CALL;
import taskgraph.TaskGraph.DECL;
import taskgraph.TaskGraph.ETaskType;
import taskgraph.TaskGraph.Expression;
import taskgraph.TaskGraph.IF;
import taskgraph.TaskGraph.INSTANTIATE;
import taskgraph.TaskGraph.LIST_END;
import taskgraph.TaskGraph.Load;
import taskgraph.TaskGraph.QUALIFIED_ACCESS;
import taskgraph.TaskGraph.RANGE;
import taskgraph.TaskGraph.RATE;
import taskgraph.TaskGraph.Store;
import taskgraph.TaskGraph.TernaryOp;
import taskgraph.TaskGraph.UnaryOp;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TaskGraphInterpreter {
    /**
     * Fixed heap section ids; template instance sections are numbered from SYSTEM_SECTION + 1,
     * which is 2.
     */
    public static final int GLOBAL_SECTION = 0, SYSTEM_SECTION = 1;

    /**
     * Maps a section id to that section's variables by name; global and system names use the fixed
     * ids, and TEMPLATE-scoped names use whatever templateId is current during interpret.
     */
    private HashMap<Integer, HashMap<String, Object>> heap = new HashMap<>();
    /**
     * Subgraphs keyed by id: CALL looks up the body to run by its target id, and INSTANTIATE looks
     * up a template's declaration subgraph by its scope id.
     */
    private HashMap<Integer, TaskGraph> taskGraphs;
    private SymbolTable symbolTable;
    /**
     * Maps each template heap section id to the template name of the ALLOC that created it.
     */
    private HashMap<Integer, String> templates = new HashMap<>();

    /**
     * Maps a template heap section id to its instance name, filled only for ALLOC nodes that carry
     * one.
     */
    private HashMap<Integer, String> instanceNames = new HashMap<>();

    /**
     * Only the global and system sections exist at first; template sections appear as ALLOC nodes
     * run, so a TEMPLATE declaration before any ALLOC needs templateId to name a section that
     * already exists.
     */
    public TaskGraphInterpreter() {
        heap.put(SYSTEM_SECTION, new HashMap<>());
        heap.put(GLOBAL_SECTION, new HashMap<>());
    }

    public HashMap<Integer, String> getInstanceNames() {
        return instanceNames;
    }


    public HashMap<Integer, TaskGraph> getTaskGraphs() {
        return taskGraphs;
    }

    public HashMap<Integer, HashMap<String, Object>> getHeap() {
        return heap;
    }

    /**
     * Replaces the whole heap; the new map must hold sections GLOBAL_SECTION and SYSTEM_SECTION,
     * because declarations, loads and stores fetch them without checking.
     */
    public void setHeap(HashMap<Integer, HashMap<String, Object>> heap) {
        this.heap = heap;
    }

    /**
     * Returns null for a section id that neither the constructor nor an ALLOC has created.
     */
    public HashMap<String, Object> getHeapObject(int heapPointer) {
        return heap.get(heapPointer);
    }

    public void setTaskGraphs(HashMap<Integer, TaskGraph> taskGraphs) {
        this.taskGraphs = taskGraphs;
    }

    public SymbolTable getSymbolTable() {
        return symbolTable;
    }

    /**
     * Must be set before interpret runs, since interpret resets it first and INSTANTIATE searches
     * its global declarations.
     */
    public void setSymbolTable(SymbolTable symbolTable) {
        this.symbolTable = symbolTable;
    }

    /**
     * Returns the value of the Expression just before END, or null when there is none or a LOAD
     * finds no variable. templateId picks the heap section for TEMPLATE names until an ALLOC
     * switches it, and temporary is passed to every setValue and copy call. Example: LOAD x, a
     * literal 1 and BINARY_OP PLUS, then END, returns x + 1 as an Integer.
     */
    public Object interpret(TaskGraph first, int templateId, boolean temporary) {
        if (first == null) System.err.println("Interpreter received null taskgraph (templateId " + templateId + ")");
        symbolTable.reset();
        TaskGraph current = first;
        // Frame 0 is the caller's frame. frameIndex marks the running frame, and each frame's
        // pushing counts the frames built above it for calls not yet entered.
        StackFrame stack = new StackFrame();
        int frameIndex = 0;
        // Template instance ids restart at 2 on every call, so a second run reuses the ids and
        // ALLOC replaces those sections with empty maps.
        int heapCounter = SYSTEM_SECTION + 1;
        stack.add(new Frame());
        // list and struct carry state from one node to the next: the nodes from LIST_START to
        // LIST_END gather items, and STRUCT_START plus member DECLs build the struct that a later
        // struct DECL consumes.
        List<Object> list = null;
        Struct struct = null;
        while (true) {
            // END stops the walk; the result comes only from an Expression predecessor, so any
            // other predecessor yields null.
            if (current.getTaskType() == ETaskType.END) {
                TaskGraph last = current.getPrev();
                if (last != null && last instanceof Expression) {
                    return ((Expression) last).getValue();
                }
                return null;
            }

            switch (current.getTaskType()) {
                case LIST_START:
                    // Only one list is gathered at a time, so a later LIST_START replaces it and
                    // items attach to the most recently started list.
                    list = new LinkedList<>();
                    current = current.getNext();
                    break;
                case LIST_ITEM: {
                    // Each LIST_ITEM follows the node that computed the item, so the item is read
                    // from its predecessor; with no LIST_START earlier in the run, list is null
                    // and this throws NullPointerException.
                    Expression exp = (Expression) current.getPrev();
                    list.add(exp.getValue());
                    current = current.getNext();
                    break;
                }
                // The gathered list becomes the LIST_END node's value, which a struct DECL with a
                // brace initializer reads, and the working list is then reset to null.
                case LIST_END: {
                    ((LIST_END) current).setValue(list);
                    list = null;
                    current = current.getNext();
                    break;
                }

                case DECL: {
                    Object type = null;
                    DECL decl = (DECL) current;
                    Object declType = decl.getType();
                    List<EPrefix> prefixs = decl.getPrefixList();
                    // Const is read from the prefix list; it is applied to the new Int or Bool,
                    // and it lets a redeclaration overwrite an existing global, system or template
                    // entry.
                    boolean constant = prefixs != null && prefixs.contains(EPrefix.CONST);

                    // A reference declaration binds the name to the very object its initializer
                    // produced, so both names reach the same value object.
                    if (decl.isReference()) type = ((Expression) decl.getValue()).getValue();
                    else if (declType instanceof EPrimitiveType) {
                        EPrimitiveType primitiveType = (EPrimitiveType) declType;
                        switch (primitiveType) {
                            case INT:
                                if (decl.isArray()) {
                                    type = Utility.getArray(decl, constant, Int.class);
                                } else {
                                    if (decl.getValue() == null)
                                        type = new Int(decl.getVarName());
                                    else {
                                        // The initializer was evaluated earlier in the graph;
                                        // getIntValue converts its stored value, so a Boolean true
                                        // gives 1.
                                        int value = getIntValue((TaskGraph) decl.getValue());
                                        type = new Int(decl.getVarName(), value);
                                    }
                                    ((Int) type).setConstant(constant);
                                }
                                break;
                            case BOOL:
                                if (decl.isArray()) {
                                    type = Utility.getArray(decl, constant, Bool.class);
                                } else {
                                    if (decl.getValue() == null) type = new Bool(decl.getVarName());
                                    else {
                                        boolean value = getBooleanValue((TaskGraph) decl.getValue());
                                        // Bool is built from an int, so true becomes 1 and false
                                        // 0.
                                        type = new Bool(decl.getVarName(), value ? 1 : 0);
                                    }
                                    ((Bool) type).setConstant(constant);
                                }

                                break;
                            case CHAN:
                                // Broadcast and urgent prefixes pass to single channels and
                                // channel arrays alike.
                                boolean broadcast = prefixs != null && prefixs.contains(EPrefix.BROADCAST);
                                boolean urgent = prefixs != null && prefixs.contains(EPrefix.URGENT);
                                if (decl.isArray()) {
                                    type = Utility.getChannelArray(decl, broadcast, urgent);
                                } else type = new Channel(decl.getVarName(), broadcast, urgent);
                                break;
                            case CLOCK:
                                if (decl.isArray()) {
                                    type = Utility.getClockArray(decl);
                                } else type = new Clock(decl.getVarName());
                                break;
                        }
                    } else if (declType instanceof RANGE) {
                        RANGE rangeDecl = (RANGE) declType;
                        // Bounds come from nodes already evaluated, so a range of 0 to 5 gives
                        // minDecl 0 and maxDecl 5 before any element or initial value is built.
                        int minDecl = getIntValue(rangeDecl.getMin());
                        int maxDecl = getIntValue(rangeDecl.getMax());
                        if (decl.isArray()) {
                            type = Utility.getRangeArray(decl, constant, minDecl, maxDecl);
                        } else {
                            if (decl.getValue() == null) {
                                // An uninitialized range variable gets only its bounds and name;
                                // with an initializer, the constant flag goes into the
                                // constructor.
                                type = new Int(minDecl, maxDecl, decl.getVarName());
                            } else {
                                int value = getIntValue((TaskGraph) decl.getValue());
                                type = new Int(decl.getVarName(), minDecl, maxDecl, value, constant);

                            }
                        }
                    } else if (declType instanceof EScopeType && declType == EScopeType.STRUCT) {
                        if (decl.isArray()) {
                            // After an array of a nested struct is built, struct moves back to the
                            // enclosing struct so later members land there.
                            type = Utility.getStructArray(decl, struct);
                            if (struct.getParentStruct() != null) struct = struct.getParentStruct();
                        } else {
                            if (decl.value != null) {
                                Object object = ((Expression) decl.getValue()).getValue();

                                // A brace initializer arrives as the List built by LIST_END and
                                // fills the struct; any other initializer must be a Struct, which
                                // is copied in with the temporary flag false.
                                if (object instanceof List) {
                                    LinkedList valueList = (LinkedList) object;
                                    struct.initialize(valueList);
                                } else {
                                    Struct value = (Struct) ((Expression) decl.getValue()).getValue();
                                    struct.copyStruct(value, false);
                                }


                                type = struct;
                            } else {
                                // A nested struct without initializer is popped back to its
                                // parent, so the next member declaration goes into the enclosing
                                // struct; an outermost struct has no parent and stays current.
                                if (struct.getParentStruct() != null) {
                                    type = struct;
                                    struct = struct.getParentStruct();
                                } else {
                                    type = struct;
                                }
                            }
                        }

                    }
                    // Placement depends on scope, and for global, system and template scopes a
                    // non-const declaration never overwrites an existing entry. Example: if global
                    // x already holds 3 from an earlier run, a non-const int x = 5 leaves the 3
                    // stored, while const int x = 5 replaces it.
                    switch (decl.getScopeType()) {
                        case SYSTEM:
                            // system variable can only set once by initializer.
                            if (!heap.get(SYSTEM_SECTION).containsKey(decl.getVarName()) || constant)
                                heap.get(SYSTEM_SECTION).put(decl.getVarName(), type);
                            break;
                        case GLOBAL:
                            // global variable can only set once by initializer.
                            if (!heap.get(GLOBAL_SECTION).containsKey(decl.getVarName()) || constant)
                                heap.get(GLOBAL_SECTION).put(decl.getVarName(), type);

                            break;
                        case TEMPLATE:
                            // template variable can only set once by initializer.
                            if (!heap.get(templateId).containsKey(decl.getVarName()) || constant)
                                heap.get(templateId).put(decl.getVarName(), type);
                            break;
                        case LOCAL: {
                            // local variable is on stack, in the frame currently being pushed.
                            Frame f = stack.get(frameIndex + stack.get(frameIndex).pushing);
                            f.variables.put(decl.getVarName(), type);
                            break;
                        }
                        case STRUCT: {
                            // Members go into the innermost struct being built; with no
                            // STRUCT_START earlier in the run, struct is null and this throws
                            // NullPointerException.
                            struct.put(decl.getVarName(), type);
                            break;
                        }
                        default:
                            throw new RuntimeException("Scope type not implemented in Store");
                    }
                    current = current.getNext();
                    break;
                }

                case LITERAL: {
                    // A literal's value is already on the node, so it only advances.
                    current = current.getNext();
                    break;
                }
                case IF: {
                    // The condition is the node just before IF, and its truth value is kept on the
                    // IF node.
                    boolean expResult = getBooleanValue(current.getPrev());
                    IF ifTask = ((IF) current);
                    ifTask.setValue(expResult);
                    if (expResult) current = ifTask.getTrue();
                    else if (!expResult) {
                        // With no false branch, a false condition skips to the IF's next node.
                        current = ifTask.getFalse() != null ? ifTask.getFalse() : ifTask.getNext();
                    }

                    break;
                }
                case UNARY_OP:
                    // PLUS and MINUS yield Integers rather than the operand object, and NOT yields
                    // a Boolean.
                    UnaryOp op = (UnaryOp) current;

                    Object unaryResult = null;
                    switch (op.getUnaryOp()) {
                        case PLUS:
                            unaryResult = getIntValue(current.getPrev());
                            break;
                        case MINUS:
                            unaryResult = -getIntValue(current.getPrev());
                            break;
                        case NOT:
                            unaryResult = !getBooleanValue(current.getPrev());
                            break;
                        // Increment and decrement act on the object the operand produced: a
                        // variable, an array element or a struct member. Prefix forms yield the
                        // updated value and postfix forms the old one. With x = 5, ++x gives 6 and
                        // x++ gives 5, and both leave x at 6.
                        case PREFIX_INCREMENT:
                            // If the operand node is not an Expression, unaryResult stays null.
                            if (current.getPrev() instanceof Expression) {
                                TalvitecType value = (TalvitecType) ((Expression) current.getPrev()).getValue();
                                value.setValue(value.getValue() + 1, temporary);
                                unaryResult = value.getValue();
                            }
                            break;
                        case PREFIX_DECREMENT:
                            if (current.getPrev() instanceof Expression) {
                                TalvitecType value = (TalvitecType) ((Expression) current.getPrev()).getValue();
                                value.setValue(value.getValue() - 1, temporary);
                                unaryResult = value.getValue();
                            }
                            break;
                        case POSTFIX_INCREMENT:
                            if (current.getPrev() instanceof Expression) {
                                TalvitecType value = (TalvitecType) ((Expression) current.getPrev()).getValue();
                                unaryResult = value.getValue();
                                value.setValue(value.getValue() + 1, temporary);

                            }
                            break;
                        case POSTFIX_DECREMENT:
                            if (current.getPrev() instanceof Expression) {
                                TalvitecType value = (TalvitecType) ((Expression) current.getPrev()).getValue();
                                unaryResult = value.getValue();
                                value.setValue(value.getValue() - 1, temporary);

                            }
                            break;
                    }

                    // The result is stored even when null, and a later getIntValue reads null as
                    // 0.
                    op.setValue(unaryResult);
                    current = current.getNext();
                    break;
                case BINARY_OP:
                    BinaryOp binaryOp = (BinaryOp) current;
                    Object bExpResult = null;
                    // Operands are read from the values already stored on the left and right
                    // nodes, so the short-circuit forms below only skip reading the right value.
                    switch (binaryOp.getBinaryOp()) {
                        // conditional or
                        case LOGIC_OR:
                            bExpResult = getBooleanValue(binaryOp.getLeft()) || getBooleanValue(binaryOp.getRight());
                            break;

                        case IMPLY:
                            // Implication is computed as not-left or right, so a false left gives
                            // true whatever the right is: left 0, right 0 gives true, while left
                            // 1, right 0 gives false.
                            bExpResult = !getBooleanValue(binaryOp.getLeft()) || getBooleanValue(binaryOp.getRight());
                            break;

                        // conditional and
                        case LOGIC_AND:
                            bExpResult = getBooleanValue(binaryOp.getLeft()) && getBooleanValue(binaryOp.getRight());
                            break;

                        case BITWISE_INCL_OR:
                            bExpResult = getIntValue(binaryOp.getLeft()) | getIntValue(binaryOp.getRight());
                            break;

                        case BITWISE_EXCL_OR:
                            bExpResult = getIntValue(binaryOp.getLeft()) ^ getIntValue(binaryOp.getRight());
                            break;

                        case BITWISE_AND:
                            bExpResult = getIntValue(binaryOp.getLeft()) & getIntValue(binaryOp.getRight());
                            break;

                        case EQUAL:
                            // Two structs compare through isEqual; any other pair compares as
                            // ints, so a Bool true equals an Int 1.
                            if (((Expression) binaryOp.getLeft()).getValue() instanceof Struct &&
                                    ((Expression) binaryOp.getRight()).getValue() instanceof Struct) {
                                Struct leftStruct = (Struct) ((Expression) binaryOp.getLeft()).getValue();
                                Struct rightStruct = (Struct) ((Expression) binaryOp.getRight()).getValue();
                                bExpResult = leftStruct.isEqual(rightStruct);
                            } else {
                                bExpResult = getIntValue(binaryOp.getLeft()) == getIntValue(binaryOp.getRight());
                            }
                            break;
                        case NOT_EQUAL:
                            if (((Expression) binaryOp.getLeft()).getValue() instanceof Struct &&
                                    ((Expression) binaryOp.getRight()).getValue() instanceof Struct) {
                                Struct leftStruct = (Struct) ((Expression) binaryOp.getLeft()).getValue();
                                Struct rightStruct = (Struct) ((Expression) binaryOp.getRight()).getValue();
                                bExpResult = !leftStruct.isEqual(rightStruct);
                            } else {
                                bExpResult = getIntValue(binaryOp.getLeft()) != getIntValue(binaryOp.getRight());
                            }
                            break;
                        case LT:
                            bExpResult = getIntValue(binaryOp.getLeft()) < getIntValue(binaryOp.getRight());
                            break;
                        case GT:
                            bExpResult = getIntValue(binaryOp.getLeft()) > getIntValue(binaryOp.getRight());
                            break;
                        case LT_EQUAL:
                            bExpResult = getIntValue(binaryOp.getLeft()) <= getIntValue(binaryOp.getRight());
                            break;
                        case GT_EQUAL:
                            bExpResult = getIntValue(binaryOp.getLeft()) >= getIntValue(binaryOp.getRight());
                            break;
                        case MIN:
                            bExpResult = Math.min(getIntValue(binaryOp.getLeft()), getIntValue(binaryOp.getRight()));
                            break;
                        case MAX:
                            bExpResult = Math.max(getIntValue(binaryOp.getLeft()), getIntValue(binaryOp.getRight()));
                            break;
                        case LEFT_SHIFT:
                            // Java masks int shift counts to their low five bits, so a count of 33
                            // shifts by 1.
                            bExpResult = getIntValue(binaryOp.getLeft()) << getIntValue(binaryOp.getRight());
                            break;
                        case RIGHT_SHIFT:
                            bExpResult = getIntValue(binaryOp.getLeft()) >> getIntValue(binaryOp.getRight());
                            break;
                        case PLUS:
                            // Arithmetic is plain Java int, so overflow wraps: Integer.MAX_VALUE +
                            // 1 gives Integer.MIN_VALUE.
                            bExpResult = getIntValue(binaryOp.getLeft()) + getIntValue(binaryOp.getRight());
                            break;
                        case MINUS:
                            bExpResult = getIntValue(binaryOp.getLeft()) - getIntValue(binaryOp.getRight());
                            break;
                        case MULT:
                            bExpResult = getIntValue(binaryOp.getLeft()) * getIntValue(binaryOp.getRight());
                            break;
                        case DIVISION:
                            // Division truncates toward zero, so -7 / 2 gives -3, and a zero
                            // divisor throws ArithmeticException.
                            bExpResult = getIntValue(binaryOp.getLeft()) / getIntValue(binaryOp.getRight());
                            break;
                        case REMAINDER:
                            // The remainder keeps the dividend's sign, so -7 % 2 gives -1.
                            bExpResult = getIntValue(binaryOp.getLeft()) % getIntValue(binaryOp.getRight());
                            break;
                    }
                    binaryOp.setValue(bExpResult);
                    current = current.getNext();
                    break;
                case STORE: {
                    Store store = (Store) current;
                    // An unnamed store assigns into the object its target expression produced,
                    // found at the store's predecessor, and the right side comes from the store's
                    // right node.
                    if (store.getVarName() == null) {

                        TaskGraph rightTask = store.getRight();
                        Object object = ((Expression) store.getPrev()).getValue();
                        // Whole arrays and structs are copied into the existing target object
                        // instead of rebinding a name.
                        if (object.getClass().isArray()) {

                            Object rightArray = ((Expression) rightTask).getValue();
                            Utility.getArrayType(object);
                            Utility.copyArray(object, rightArray, temporary);
                        } else if (object instanceof Struct) {
                            Object rightStruct = ((Expression) rightTask).getValue();
                            ((Struct) object).copyStruct((Struct) rightStruct, temporary);
                        } else {
                            TalvitecType leftValue =  (TalvitecType) object;
                            // Scalar targets take the right side as an int, so a Bool right side
                            // counts as 1 or 0. Example: a target holding 7 with MINUS_ASSIGN 3
                            // becomes 4, and with LEFT_SHIFT_ASSIGN 2 becomes 28.
                            int rightValue = getIntValue(rightTask);
                            int result;
                            switch (store.getAssignOp()) {
                                case ASSIGN:
                                    result = rightValue;
                                    break;
                                case MULT_ASSIGN:
                                    result = leftValue.getValue() * rightValue;
                                    break;
                                case DIVIDE_ASSIGN:
                                    result = leftValue.getValue() / rightValue;
                                    break;
                                case REMAINDER_ASSIGN:
                                    result = leftValue.getValue() % rightValue;
                                    break;
                                case PLUS_ASSIGN:
                                    result = leftValue.getValue() + rightValue;
                                    break;
                                case MINUS_ASSIGN:
                                    result = leftValue.getValue() - rightValue;
                                    break;
                                case LEFT_SHIFT_ASSIGN:
                                    result = leftValue.getValue() << rightValue;
                                    break;
                                case RIGHT_SHIFT_ASSIGN:
                                    result = leftValue.getValue() >> rightValue;
                                    break;
                                case BITWISE_AND_ASSIGN:
                                    result = leftValue.getValue() & rightValue;
                                    break;
                                case BITWISE_XOR_ASSIGN:
                                    result = leftValue.getValue() ^ rightValue;
                                    break;
                                case BITWISE_OR_ASSIGN:
                                    result = leftValue.getValue() | rightValue;
                                    break;
                                default:
                                    throw new RuntimeException("Assignment operator is not handled:" + store.getAssignOp().toString());
                            }
                            leftValue.setValue(result, temporary);

                        }
                        // The store's value is the target object itself, not the number assigned.
                        store.setValue(object);

                    } else {
                        // get frame number of store with name
                        int sf = stack.findFrame(store.getVarName());

                        // get value from right expression
                        int value = (int) ((Expression) current.getPrev()).getValue();
                        // Lookup order is local, then the current template section, then global,
                        // then system, so a local hides a template or global of the same name. A
                        // name found nowhere leaves leftValue null, and the setValue call throws
                        // NullPointerException.
                        TalvitecType leftValue = null;

                        if (sf != -1) {
                            // Local variable
                            leftValue = (TalvitecType) stack.get(frameIndex + stack.get(frameIndex).pushing).variables.get(store.getVarName());
                        } else if (heap.get(templateId).containsKey(store.getVarName())) {
                            // Template variable
                            leftValue = (TalvitecType) heap.get(templateId).get(store.getVarName());
                        } else if (heap.get(GLOBAL_SECTION).containsKey(store.getVarName())) {
                            // Global variable
                            leftValue = (TalvitecType) heap.get(GLOBAL_SECTION).get(store.getVarName());
                        } else if(heap.get(SYSTEM_SECTION).containsKey(store.getVarName())) {
                            // system variable
                            leftValue = (TalvitecType) heap.get(SYSTEM_SECTION).get(store.getVarName());
                        }
                        // set new value of int variable
                        leftValue.setValue(value, temporary);
                        // A named store's value is the assigned int.
                        store.setValue(value);
                    }

                    current = current.getNext();
                    break;
                }
                case LOAD: {
                    Load load = (Load) current;
                    Object valueLoaded = null;
                    // findFrame only decides whether the name is local; the value itself is then
                    // read from the running frame.
                    int sf = stack.findFrame(load.getVarName());

                    if (sf != -1) {
                        // Local variable
                        valueLoaded = stack.get(frameIndex).variables.get(load.getVarName());
                    } else if (heap.get(templateId).containsKey(load.getVarName())) {
                        // Template variable
                        valueLoaded = heap.get(templateId).get(load.getVarName());
                    } else if (heap.get(GLOBAL_SECTION).containsKey(load.getVarName())) {
                        // Global variable
                        valueLoaded = heap.get(GLOBAL_SECTION).get(load.getVarName());
                    } else if(heap.get(SYSTEM_SECTION).containsKey(load.getVarName())) {
                        // system variable
                        valueLoaded = heap.get(SYSTEM_SECTION).get(load.getVarName());
                    }
                    // An unknown name, or one bound to null, ends the whole run with null instead
                    // of throwing.
                    if (valueLoaded == null) return null;
                    ((Expression) current).setValue(valueLoaded);
                    current = current.getNext();
                    break;
                }
                case ARRAY_ACCESS: {
                    ARRAY_ACCESS arrayAccess = (ARRAY_ACCESS) current;
                    // The index node was evaluated earlier; getIntValue converts it, so a Bool
                    // index of true selects element 1.
                    int index = getIntValue(arrayAccess.getIndex());
                    Object object = ((Expression) current.getPrev()).getValue();
                    Object element;
                    if (object.getClass().isArray()) {
                        // Array.get throws ArrayIndexOutOfBoundsException for an index outside the
                        // array, so the null check below only sees null elements or a null from
                        // Struct.get.
                        element = Array.get(object, index);
                    } else {
                        // A non-array object is read with Struct.get(index), and any other kind of
                        // object throws ClassCastException.
                        element = ((Struct) object).get(index);
                    }

                    if (element == null) throw new RuntimeException("Index out of range exception!");
                    arrayAccess.setValue(element);
                    current = current.getNext();
                    break;
                }
                case TERNARY_OP: {
                    // Only the chosen branch's stored value is copied, and the condition comes
                    // from the predecessor node.
                    boolean ternaryResult = getBooleanValue(current.getPrev());
                    TernaryOp ternaryOp = (TernaryOp) current;
                    if (ternaryResult) {
                        ternaryOp.setValue(((Expression) ternaryOp.getTrue()).getValue());
                    } else {
                        ternaryOp.setValue(((Expression) ternaryOp.getFalse()).getValue());
                    }
                    current = current.getNext();
                    break;
                }
                case QUALIFIED_ACCESS: {
                    QUALIFIED_ACCESS qualifiedAccess = (QUALIFIED_ACCESS) current;
                    Object structure = ((Expression) current.getPrev()).getValue();
                    // The member is looked up by the id stored on the node, so the predecessor
                    // must yield a Struct.
                    Object member = ((Struct) structure).get(qualifiedAccess.getMemberId());
                    qualifiedAccess.setValue(member);
                    current = current.getNext();
                    break;
                }
                case ALLOC: {
                    ALLOC alloc = (ALLOC) current;
                    // Each ALLOC takes the next id from a counter that restarts after the system
                    // section on every interpret call. Switching templateId makes the following
                    // TEMPLATE declarations, loads and stores use this instance's heap section.
                    alloc.setValue(heapCounter);

                    templates.put(heapCounter, alloc.getName());
                    if (alloc.getInstanceName() != null) {
                        instanceNames.put(heapCounter, alloc.getInstanceName());
                    }
                    templateId = heapCounter;
                    // Post-increment keys the new section by the current counter and leaves the
                    // next id for the next ALLOC. Example: the first ALLOC in a run gets section 2
                    // and sets templateId to 2, and the second gets 3.
                    heap.put(heapCounter++, new HashMap<>());
                    current = current.getNext();
                    break;
                }

                case INSTANTIATE: {
                    // INSTANTIATE splices the template's declaration subgraph in front of itself
                    // and runs it once, so template variables are declared in the section the
                    // preceding ALLOC just made.
                    INSTANTIATE instTask = ((INSTANTIATE) current);

                    // second visit: unlink the template's declaration subgraph again and continue
                    if (instTask.getTargetEnd() != null) {
                        // Cutting the link restores the shared subgraph, so another instance of
                        // the same template can splice it in again.
                        instTask.getTargetEnd().setNext(null);
                        instTask.setTargetEnd(null);
                        current = current.getNext();
                    } else {
                        // first visit: run the template's declarations, then come back here
                        ALLOC prevAlloc = ((ALLOC) current.getPrev());
                        TemplateScope scope = (TemplateScope) symbolTable.globalDeclaration.findScope(prevAlloc.getName());
                        TaskGraph declSubgraph = taskGraphs.get(scope.getId());
                        // A template with no declaration subgraph needs no splice, so the walk
                        // simply moves on.
                        if (declSubgraph == null) {
                            current = current.getNext();
                            break;
                        }
                        // Linking the subgraph's last node to this INSTANTIATE brings the walk
                        // back here, and the stored targetEnd is what marks that next visit as the
                        // second one.
                        instTask.setTargetEnd(declSubgraph.getLast());
                        declSubgraph.getLast().setNext(instTask);
                        current = declSubgraph;

                    }

                    break;
                }
                case RETURN: {
                    // The value before RETURN, if any, becomes the value of the CALL node, which
                    // the caller's following nodes read as the call result.
                    if (current.getPrev() != null)
                        stack.get(frameIndex).returnTask.setValue(((Expression) current.getPrev()).getValue());
                    // Execution resumes after the CALL, and the callee frame is removed once
                    // frameIndex is back at the caller. Example: a call from frame 0 runs in frame
                    // 1, and RETURN sets frameIndex to 0 and removes frame 1.
                    current = stack.get(frameIndex).returnTask.getNext();
                    int deleteSF = frameIndex;
                    frameIndex = stack.get(frameIndex).returnSF; // set stack frame to return frame
                    stack.remove(deleteSF);
                    break;
                }
                case PUSH: {
                    // PUSH adds the frame for an upcoming call. pushing counts how far above the
                    // running frame it sits, so the LOCAL declarations that follow go into it.
                    stack.get(frameIndex).pushing++;
                    stack.add(new Frame());
                    current = current.getNext();
                    break;
                }
                case CALL:
                    // The new frame records where to resume and which frame to return to.
                    // frameIndex then advances by pushing, and the post-decrement lowers the
                    // caller's counter. Example: frameIndex 0 with pushing 1 gives frameIndex 1
                    // and leaves frame 0's pushing at 0.
                    stack.get(frameIndex + stack.get(frameIndex).pushing).returnTask = (Expression) current;
                    stack.get(frameIndex + stack.get(frameIndex).pushing).returnSF = frameIndex;
                    frameIndex += stack.get(frameIndex).pushing--;
                    // Control jumps to the body stored in taskGraphs under the call's target id.
                    current = taskGraphs.get(((CALL) current).getTarget());
                    break;

                case SYNC:
                    // Synchronisation nodes have no effect during interpretation and only advance.
                    current = current.getNext();
                    break;

                case RATE: {
                    RATE rateTask = ((RATE) current);
                    int r = getIntValue(rateTask.getR());
                    int q = 1;
                    if(rateTask.getQ() != null) q = getIntValue(rateTask.getQ());

                    // The rate is r divided by q in floating point, with q taken as 1 when absent.
                    // So r 3 and q 2 give 1.5, a q of 0 gives Infinity, and r and q both 0 give
                    // NaN.
                    double rateValue = ((double)r)/q;
                    rateTask.setValue(rateValue);
                    current = current.getNext();
                    break;
                }
                case STRUCT_START: {
                    // A STRUCT_START while a struct is open nests a new struct under it, and the
                    // struct DECL after the nested members pops back to the parent.
                    if (struct != null) {
                        Struct nestedStruct = new Struct();
                        nestedStruct.setParentStruct(struct);
                        struct = nestedStruct;
                    } else {
                        struct = new Struct();
                    }

                    current = current.getNext();
                    break;
                }
                case STRUCT_END:
                    // Nothing is popped here; struct DECL nodes do the popping.
                    current = current.getNext();
                    break;

                case RANGE: {
                    RANGE range = (RANGE) current;
                    // Bounds are cast straight to int, so both nodes must hold Integers; bounds 0
                    // and 5 yield an Int built from 0 and 5 and flagged as a range.
                    int min = (int) ((Expression) range.getMin()).getValue();
                    int max = (int) ((Expression) range.getMax()).getValue();
                    Int rangeValue = new Int(min, max);
                    rangeValue.setRange(true);
                    range.setValue(rangeValue);
                    current = current.getNext();
                    break;
                }

                default:
                    // Any node kind not handled above ends the run with an exception naming it.
                    throw new RuntimeException("Task type is not handled:" + current.getTaskType().toString());
            }
        }
    }

    /**
     * Clears every variable in the static TalvitecType.temporaryVars list, then empties that list,
     * which all interpreters share.
     */
    public void clearTemporaryVars() {
        for (TalvitecType temporaryVar : TalvitecType.temporaryVars) {
            temporaryVar.clear();
        }
        TalvitecType.temporaryVars.clear();
    }


    /**
     * Null reads as 0, a TalvitecType as its value, a Boolean as 1 or 0, and a String is parsed, so
     * "42" gives 42. Any other value type throws ClassCastException, and a non-numeric string
     * throws NumberFormatException.
     */
    public static int getIntValue(TaskGraph task) {
        // A task that is not an Expression throws ClassCastException here, and an Integer value is
        // returned as it is.
        Expression exp = (Expression) task;
        Object value = exp.getValue();
        if(value == null) return 0;
        else if (value instanceof TalvitecType) {
            return ((TalvitecType) value).getValue();
        }
        else if(value instanceof Integer) {
            return (int) value;
        }
        else if(value instanceof Boolean) {
            return (boolean) value ? 1 : 0;
        }
        return Integer.parseInt(((String)value));
    }

    /**
     * Reads a stored node value as a truth value: a Boolean is returned directly, and a
     * TalvitecType or Integer is true when non-zero. Anything else, including null or a String, is
     * false. Example: an Int holding 3 gives true, and one holding 0 gives false.
     */
    public static boolean getBooleanValue(TaskGraph task) {
        Expression exp = ((Expression) task);

        Object value = exp.getValue();

        int result = 0;
        if (value instanceof TalvitecType) {
            result = ((TalvitecType) value).getValue();
        }
        if (value instanceof Integer) {
            result = (int) exp.getValue();
        }
        if (value instanceof Boolean) {
            return (boolean) exp.getValue();
        }
        return result != 0;
    }

    /**
     * Template names by heap section id, filled by ALLOC during interpret.
     */
    public HashMap<Integer, String> getTemplates() {
        return templates;
    }
}
