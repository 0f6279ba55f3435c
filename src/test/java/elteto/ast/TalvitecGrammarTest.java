/*
 * Checks the Talvitec lexer and parser in three ways. A DummyEngine is built once from the
 * grammar/model.xml resource and queried for its templates, interpreted globals and goal checks.
 * Parsers also run directly on small inline model texts, and the tests inspect or clone the
 * ASTNode trees they return. Single goals are parsed and compared as tree strings. Each inline
 * parser collects its error messages in a caller-owned list, so a test can assert that there were
 * none, or exactly which ones there were.
 */
package elteto.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import elteto.gui.DummyEngine;
import elteto.template.ELocType;
import elteto.template.Edge;
import elteto.template.Location;
import elteto.template.Template;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.junit.BeforeClass;
import org.junit.Test;

import taskgraph.TaskGraphInterpreter;
import tools.GMLHelper;

/**
 * The grammar against grammar/model.xml, which holds every construct the engine can run, and
 * against goals and small texts for the rest.
 */
public class TalvitecGrammarTest {

	/**
	 * Set once by loadModel before any test runs and only read afterwards.
	 */
	private static DummyEngine engine;

	@BeforeClass
	public static void loadModel() throws IOException {
		// Reads the whole resource as UTF-8 text before the engine sees it; try-with-resources
		// closes the stream even if the DummyEngine constructor throws.
		try (InputStream in = TalvitecGrammarTest.class.getResourceAsStream("/grammar/model.xml")) {
			engine = new DummyEngine(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** A parser that collects its error messages instead of printing them. */
	private static TalvitecParser parser(String text, final List<String> errors) {
		// ANTLR 3 calls emitErrorMessage with each formatted syntax error, so this override sends
		// the errors to the given list instead of standard error; pass a fresh list per parse so
		// one parse's errors are not mixed with another's.
		return new TalvitecParser(new CommonTokenStream(new TalvitecLexer(new ANTLRStringStream(text)))) {
			@Override
			public void emitErrorMessage(String message) {
				errors.add(message);
			}
		};
	}

	/** A goal's tree as text, its operators shown by their node names. */
	private static String goalTree(String goal) throws RecognitionException {
		// The goal is escaped because the grammar lexes it like label text in the XML model, where
		// the operators appear as entities: "x < 3" becomes "x &lt; 3". Errors go to a throwaway
		// list, so a bad goal shows up only as an unexpected tree.
		TalvitecParser parser = parser(GMLHelper.escapeHtml(goal), new ArrayList<String>());
		// toStringTree prints each node as "(name child child ...)", the form in which
		// expressionsNestByPrecedence writes its expected strings.
		return ((CommonTree) parser.singleExpressionGoal().getTree()).toStringTree();
	}

	@Test
	public void referenceParamsAndReturnsAreKnownByTokenType() throws RecognitionException {
		// The &amp; is the XML form of the & that marks r as a reference parameter.
		String model = "<nta><declaration>int f(int &amp;r) { return r; }</declaration>"
				+ "<system>system P;</system></nta>";
		ASTNode.TalvitecXmlFile root = (ASTNode.TalvitecXmlFile) parser(model, new ArrayList<String>())
				.xmlFile().getTree();
		ASTNode.Function function = root.getGlobalDeclarations().getFunctionList().get(0);
		assertTrue(function.getParameters().get(0).getVarDef().isReferenceParam());
		ASTNode.StmntList statements = function.getStatementBlock().getStatements();
		// The node types are the parser's token constants: STMNT_LIST for the body and RETURN for
		// "return r;".
		assertEquals(TalvitecParser.STMNT_LIST, statements.getType());
		assertEquals(TalvitecParser.RETURN, statements.get(0).getType());
	}

	@Test
	public void modelGivesTemplatesLocationsAndEdgesAsWritten() {
		HashMap<String, Template> templates = engine.getTemplates();
		// The counts and indices below follow the order in which model.xml lists templates,
		// locations and edges, so editing that resource means updating them.
		assertEquals(2, templates.size());
		Template p = templates.get("P");
		List<Location> locations = p.getLocations();
		assertEquals(3, locations.size());

		Location idle = locations.get(0);
		assertEquals("Idle", idle.getName());
		// assertSame, because the starting location must be the very object in the location list,
		// not an equal copy.
		assertSame(idle, p.getStartingLocation());
		assertEquals("id0", idle.getId());
		assertEquals("#ff0000", idle.getAttributeValue("color"));
		// Name label attributes are read under NAME_PREFIX-prefixed keys; this one holds the
		// label's y value as text.
		assertEquals("-30", idle.getAttributeValue(Location.NAME_PREFIX + "y"));
		assertNotNull(idle.getInvariant());
		assertNotNull(idle.getExponentialRate());
		assertEquals(ELocType.SIMPLE, idle.getLocType());
		assertEquals("Hurry", locations.get(1).getName());
		assertEquals(ELocType.URGENT, locations.get(1).getLocType());
		// The third location has no name and yields null, not an empty string.
		assertNull(locations.get(2).getName());
		assertEquals(ELocType.COMMITTED, locations.get(2).getLocType());

		List<Edge> edges = p.getEdges();
		assertEquals(3, edges.size());
		Edge first = edges.get(0);
		assertSame(idle, first.getSource());
		// Label text and position come back as plain strings under the GUARD_PREFIX, SYNC_PREFIX
		// and UPDATE_PREFIX keys, while getSyncType gives the parsed direction: "cs[id]!" is SEND
		// and the next edge's receive is RECV.
		assertEquals("y > 1 && id == 0", first.getAttributeValue(Edge.GUARD_PREFIX + "text"));
		assertEquals("20", first.getAttributeValue(Edge.GUARD_PREFIX + "x"));
		assertEquals("cs[id]!", first.getAttributeValue(Edge.SYNC_PREFIX + "text"));
		assertEquals(ASTNode.ESync.SEND, first.getSyncType());
		assertEquals("y = 0, v++", first.getAttributeValue(Edge.UPDATE_PREFIX + "text"));
		ASTNode.NailList nails = first.getEdgeAST().getNailList();
		assertEquals(2, nails.size());
		// Nails keep their order in the file; the second one sits at (60, -40), compared exactly.
		assertEquals(60.0, nails.get(1).getPoint().getX(), 0.0);
		assertEquals(-40.0, nails.get(1).getPoint().getY(), 0.0);
		assertEquals(ASTNode.ESync.RECV, edges.get(1).getSyncType());
		assertNotNull(edges.get(2).getProbability());
		// An edge without nails has a null NailList rather than an empty one.
		assertNull(edges.get(2).getEdgeAST().getNailList());
		assertTrue(templates.get("Q").getEdges().isEmpty());
	}

	@Test
	public void declarationsAreInterpretedAsParsed() {
		TaskGraphInterpreter interpreter = engine.getInterpreter();
		// Globals sit in the heap section keyed by GLOBAL_SECTION; values are compared through
		// toString, so the test does not depend on which number classes the interpreter uses.
		HashMap<String, Object> globals = interpreter.getHeap().get(TaskGraphInterpreter.GLOBAL_SECTION);
		// precedence and left associativity
		assertEquals("9", globals.get("prec").toString());
		assertEquals("3", globals.get("left").toString());
		// nested initialisers fill the array in order
		assertEquals("[[1, 2], [3, 4]]", globals.get("g").toString());
		assertEquals("4", globals.get("r").toString());
		// calc returns 3 and stores it through its reference parameter
		assertEquals("3", globals.get("res").toString());
		assertEquals("3", globals.get("x").toString());
		// P1 = P(1, x), P2 = P(0, m) and Q for each id_t value
		assertEquals(4, interpreter.getTemplates().size());
		assertTrue(interpreter.getInstanceNames().containsValue("P2"));
	}

	@Test
	public void expressionsNestByPrecedence() throws RecognitionException {
		// Each operator in this goal is one precedence level tighter than the one to its left, so
		// the tree nests one level per operator, from assignment at the top to postfix ++ at the
		// bottom; <? parses as MinOp and the whole goal sits under ChannelExpr.
		assertEquals("(ChannelExpr (AssignmentOp = a (TernaryOp b c (ImplyOp d (LogicOrOp (OrOp e f) "
				+ "(LogicalAndOp (LogicalAndOp g h) (UnaryNot (BitwiseInclOrOp i (BitwiseExclOrOp j "
				+ "(BitwiseAndOp k (EqualOp l (LtOp m (MinOp n (LeftShiftOp o (PlusOp p (MultOp q "
				+ "(UnaryMinus (PostIncrement r))))))))))))))))))",
				goalTree("a = b ? c : d imply e or f || g and h && not i | j ^ k & l == m < n <? o << p + q * -r++"));
		// Binary operators of one level group to the left, e.g. c - d - e gives (MinusOp (MinusOp
		// c d) e). Assignments group to the right, so a -= holds b = as its value.
		assertEquals("(ChannelExpr (AssignmentOp -= a (AssignmentOp = b (MinusOp (MinusOp c d) "
				+ "(RemainderOp (DivisionOp e f) g)))))", goalTree("a -= b = c - d - e / f % g"));
		// The postfix -- binds before the prefix ++ and !, and the parentheses let >? sit inside a
		// comparison.
		assertEquals("(ChannelExpr (NotEqualOp (GtEqualOp (RightShiftOp (UnaryNot (PreIncrement "
				+ "(PostDecrement x))) 2) 1) (MaxOp y 2)))", goalTree("!++x-- >> 2 >= 1 != (y >? 2)"));
		// Each quantifier takes a typed binder and its body runs to the end of the goal, so the
		// three nest. int[0,1] becomes a Range and a named type becomes TypeRef, and the trailing
		// prime wraps the whole qualified access.
		assertEquals("(ChannelExpr (forall i (DeclType (Range 0 1)) (exists j (DeclType TypeRef) "
				+ "(sum k (DeclType TypeRef) (GtOp (MethodRef f (ArgumentList (' (QualifiedAcess "
				+ "(ArrayAccess a i))) j k)) 0)))))", goalTree("forall (i : int[0,1]) exists (j : T) sum (k : T) f(a[i].b', j, k) > 0"));
	}

	@Test
	public void goalIsOneExpressionAndNothingElse() {
		// A goal is rejected when it is incomplete, has a trailing token or parenthesis, or has a
		// character the lexer refuses; the last three show that the goal rule must consume the
		// whole input.
		assertTrue(engine.checkGoal("x < 3"));
		assertFalse(engine.checkGoal("x <"));
		assertFalse(engine.checkGoal("x < 3 3"));
		assertFalse(engine.checkGoal("x < 3)"));
		assertFalse(engine.checkGoal("x < 3 #"));
	}

	@Test
	public void selectAndIterationParseIntoTheirNodes() throws RecognitionException {
		List<String> errors = new ArrayList<String>();
		String model = "<nta><declaration>void f() { for (i : int[0,2]) i; }</declaration>"
				+ "<template><name>P</name><location id=\"a\"></location><init ref=\"a\"/>"
				+ "<transition><source ref=\"a\"/><target ref=\"a\"/>"
				+ "<label kind=\"select\">i : int[0,1], j : T</label></transition></template>"
				+ "<system>system P;</system></nta>";
		ASTNode.TalvitecXmlFile root = (ASTNode.TalvitecXmlFile) parser(model, errors).xmlFile().getTree();
		// Comparing against an empty list prints any messages if the parse reported errors.
		assertEquals(new ArrayList<String>(), errors);
		ASTNode.Select select = root.getTemplates().get(0).getTransitions().get(0).getSelect();
		// getInputText gives the select label exactly as written in the file.
		assertEquals("i : int[0,1], j : T", select.getInputText());
		assertEquals("j", select.getSelectList().get(1).getId());
		assertTrue(select.getSelectList().get(0).getSelectType().getTypeId() instanceof ASTNode.Range);
		ASTNode.Block body = root.getGlobalDeclarations().getFunctionList().get(0).getStatementBlock();
		// The for (i : int[0,2]) statement becomes an Iteration node that carries the bound name.
		assertEquals("i", ((ASTNode.Iteration) body.getStatements().get(0)).getId());
	}

	@Test
	public void modelSyntaxErrorsAreReportedByTokenName() throws RecognitionException {
		List<String> errors = new ArrayList<String>();
		// The only error is the missing semicolon after "system P". It is reported by its token
		// name, and the message itself is the assertion text.
		parser("<nta><system>system P</system></nta>", errors).xmlFile();
		assertEquals(1, errors.size());
		assertTrue(errors.get(0), errors.get(0).contains("missing SEMI"));
	}

	@Test
	public void cloneKeepsIncrementsAndDecrements() throws RecognitionException {
		String model = "<nta><declaration>void f(int &amp;v) { v++; ++v; v--; --v; }</declaration>"
				+ "<system>system P;</system></nta>";
		ASTNode.TalvitecXmlFile root = (ASTNode.TalvitecXmlFile) parser(model, new ArrayList<String>())
				.xmlFile().getTree();
		// The tree text checks structure and node text, and the instanceof check adds the node
		// class for --v, the fourth statement, which the text alone would not show.
		ASTNode.Block body = root.clone().getGlobalDeclarations().getFunctionList().get(0).getStatementBlock();
		assertEquals(root.getGlobalDeclarations().getFunctionList().get(0).getStatementBlock().toStringTree(),
				body.toStringTree());
		assertTrue(body.getStatements().get(3) instanceof ASTNode.PreDecrementOp);
	}

	@Test
	public void cloneKeepsAssignmentsAndSynchronisations() throws RecognitionException {
		String model = "<nta><declaration>chan c; void f(int &amp;v) { v = 1; }</declaration>"
				+ "<template><name>P</name><location id=\"a\"></location><init ref=\"a\"/>"
				+ "<transition><source ref=\"a\"/><target ref=\"a\"/>"
				+ "<label kind=\"synchronisation\">c!</label></transition></template>"
				+ "<system>system P;</system></nta>";
		ASTNode.TalvitecXmlFile root = (ASTNode.TalvitecXmlFile) parser(model, new ArrayList<String>())
				.xmlFile().getTree();
		ASTNode.TalvitecXmlFile clone = root.clone();
		// Declarations and templates are compared separately, covering an assignment and a "c!"
		// synchronisation label.
		assertEquals(root.getGlobalDeclarations().toStringTree(), clone.getGlobalDeclarations().toStringTree());
		assertEquals(root.getTemplates().toStringTree(), clone.getTemplates().toStringTree());
	}

	@Test
	public void cloneKeepsTheSystemProcesses() throws RecognitionException {
		String model = "<nta><system>system P;</system></nta>";
		ASTNode.TalvitecXmlFile root = (ASTNode.TalvitecXmlFile) parser(model, new ArrayList<String>())
				.xmlFile().getTree();
		// clone is called on an inner subtree here, not only on the root.
		ASTNode.SystemProcesses processes = root.getSystemDeclarations().getProcesses().clone();
		// "system P;" gives a one-entry PriorityExprList, reached by its node name, holding a
		// VarRef to P.
		ASTNode.PriorityExprList list = (ASTNode.PriorityExprList) processes.getNode("PriorityExprList");
		assertEquals(1, list.size());
		assertEquals("P", ((ASTNode.VarRef) list.get(0)).getId());
	}
}
