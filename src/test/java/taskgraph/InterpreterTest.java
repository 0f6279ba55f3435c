package taskgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.junit.Test;

import elteto.ast.ASTNode;
import elteto.ast.TalvitecLexer;
import elteto.ast.TalvitecParser;
import elteto.gui.DummyEngine;
import elteto.symboltable.SymbolTable;
import elteto.types.Channel;
import elteto.types.Int;
import elteto.types.TalvitecType;

/**
 * Loads small models through DummyEngine and checks the heap their declarations, template
 * instances and functions leave.
 */
public class InterpreterTest {

	private static DummyEngine load(String name) throws IOException {
		try (InputStream in = InterpreterTest.class.getResourceAsStream("/runtime/" + name)) {
			return new DummyEngine(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** A heap section as sorted name=value text, each value shown by its toString. */
	private static String show(Map<String, Object> section) {
		return new TreeMap<String, Object>(section).toString();
	}

	private static int idOf(TaskGraphInterpreter interpreter, String instanceName) {
		for (Map.Entry<Integer, String> entry : interpreter.getInstanceNames().entrySet())
			if (entry.getValue().equals(instanceName))
				return entry.getKey();
		throw new AssertionError("no instance " + instanceName);
	}

	/** The heap section of the first instance of a template. */
	private static HashMap<String, Object> sectionOf(TaskGraphInterpreter interpreter, String template) {
		for (Map.Entry<Integer, String> entry : new TreeMap<Integer, String>(interpreter.getTemplates()).entrySet())
			if (entry.getValue().equals(template))
				return interpreter.getHeap().get(entry.getKey());
		throw new AssertionError("no template " + template);
	}

	/** The value a goal expression yields, evaluated as checkGoal evaluates it. */
	private static Object value(DummyEngine engine, String goal) throws RecognitionException {
		TalvitecParser parser = new TalvitecParser(new CommonTokenStream(new TalvitecLexer(new ANTLRStringStream(goal))));
		TaskGraph task = ((ASTNode.ChannelExpr) parser.singleExpressionGoal().getTree()).getFirst();
		return engine.getInterpreter().interpret(task, TaskGraphInterpreter.GLOBAL_SECTION, true);
	}

	@Test
	public void declarationsAndInstancesGiveTheDeclaredHeap() throws IOException {
		TaskGraphInterpreter interpreter = load("declarations.xml").getInterpreter();
		HashMap<Integer, HashMap<String, Object>> heap = interpreter.getHeap();
		HashMap<String, Object> globals = heap.get(TaskGraphInterpreter.GLOBAL_SECTION);
		assertEquals("{N=3, a1=[0, 0, 0], a2=[1, 2, 3], b=4, ba=[true, false], bch=broadcast chan, "
				+ "bd=0, c=0, ch=chan, chs=[chan, chan], f=false, k=7, m=[[1, 2, 3], [4, 5, 6]], "
				+ "ns={a=1, q={x=2, y=3}}, p={x=1, y=2}, pa=[{x=0, y=0}, {x=0, y=0}], "
				+ "pb=[{x=5, y=6}, {x=7, y=8}], t=true, ta=[0, 0], tid=2, uch=urgent chan, x=0, "
				+ "xo=6, y=5}", show(globals));
		assertTrue(((TalvitecType) globals.get("k")).isConstant());
		assertFalse(((TalvitecType) globals.get("y")).isConstant());
		Int bounded = (Int) globals.get("b");
		assertEquals(0, bounded.getMin());
		assertEquals(10, bounded.getMax());
		assertTrue(((Channel) globals.get("bch")).isBroadcast());
		assertTrue(((Channel) globals.get("uch")).isUrgent());

		assertEquals("{sv=20}", show(heap.get(TaskGraphInterpreter.SYSTEM_SECTION)));

		// Instances named in the system part: a reference parameter is the argument's object.
		HashMap<String, Object> p1 = heap.get(idOf(interpreter, "P1"));
		assertEquals("{id=1, loc=15, r=5}", show(p1));
		assertSame(globals.get("y"), p1.get("r"));
		assertEquals("{id=2, loc=27, r=7}", show(heap.get(idOf(interpreter, "P2"))));

		// Template Q reads the system variable; template F is instantiated once per value of
		// its free parameter.
		List<String> q = new ArrayList<String>();
		List<String> f = new ArrayList<String>();
		for (Map.Entry<Integer, String> entry : interpreter.getTemplates().entrySet()) {
			String section = show(heap.get(entry.getKey()));
			if (entry.getValue().equals("Q"))
				q.add(section);
			else if (entry.getValue().equals("F"))
				f.add(section);
		}
		assertEquals("[{w=21}]", q.toString());
		assertEquals("[{i=0, sq=0}, {i=1, sq=1}, {i=2, sq=4}, {i=3, sq=9}]", f.toString());
	}

	@Test
	public void functionsComputeTheirResults() throws IOException {
		HashMap<String, Object> globals = load("functions.xml").getInterpreter().getHeap()
				.get(TaskGraphInterpreter.GLOBAL_SECTION);
		// sum: for and +=; fact: while, *= and --; sign: if/else; bumped: reference parameters,
		// ++, --, -= and <<=; maxOf: ?:; safeDiv: && skips 10 / 0; steps: pre/post ++ and --;
		// ops: %= |= ^= /= &= >>=.
		assertEquals("{bv=24, d0=false, d3=true, f5=120, g=8, mx=13, op=2, s4=10, sg=-99, "
				+ "st=3553}", show(globals));
	}

	@Test
	public void temporaryGoalLeavesTheHeapUnchanged() throws IOException {
		DummyEngine engine = load("functions.xml");
		TaskGraphInterpreter interpreter = engine.getInterpreter();
		HashMap<String, Object> globals = interpreter.getHeap().get(TaskGraphInterpreter.GLOBAL_SECTION);
		String before = show(globals);
		// bumped() changes g through a reference, g++ and the assignment change globals directly.
		assertTrue(engine.checkGoal("bumped() == 24 && g++ == 36 && (s4 = 1) == 1"));
		assertEquals("37", globals.get("g").toString());
		interpreter.clearTemporaryVars();
		assertEquals(before, show(globals));
		assertTrue(TalvitecType.temporaryVars.isEmpty());
	}

	@Test
	public void incrementAndDecrementChangeArrayElementsAndStructMembers() throws IOException, RecognitionException {
		DummyEngine engine = load("declarations.xml");
		HashMap<String, Object> globals = engine.getInterpreter().getHeap().get(TaskGraphInterpreter.GLOBAL_SECTION);
		// postfix forms yield the old value, prefix forms the new one
		assertEquals(1, value(engine, "a2[0]++"));
		assertEquals(3, value(engine, "++a2[1]"));
		assertEquals(1, value(engine, "p.x--"));
		assertEquals(1, value(engine, "--p.y"));
		assertEquals("[2, 3, 3]", globals.get("a2").toString());
		assertEquals("{x=0, y=1}", globals.get("p").toString());
		engine.getInterpreter().clearTemporaryVars();
	}

	@Test
	public void siblingBlocksKeepTheirOwnScopes() throws IOException {
		TaskGraphInterpreter interpreter = load("functions.xml").getInterpreter();
		assertEquals("111", sectionOf(interpreter, "T").get("bl").toString());
		// blocks() holds two blocks, each declaring a local
		SymbolTable table = interpreter.getSymbolTable();
		ASTNode.Function blocks = (ASTNode.Function) table.globalDeclaration.findScope("blocks").getNode();
		for (int i = 0; i < 2; i++) {
			ASTNode.Block block = (ASTNode.Block) blocks.getStatementBlock().getStatements().get(i);
			assertSame(block, table.getScopeRecursively(block.getScopeId()).getNode());
		}
	}

	@Test
	public void rangeBoundsMayCallIndexAndChoose() throws IOException {
		// Template T declares ranges bounded by lim[1], maxOf(2, 6) and g > 0 ? 7 : 3; each
		// declarator lowers its own copy of the type.
		HashMap<String, Object> t = sectionOf(load("functions.xml").getInterpreter(), "T");
		assertEquals("{bl=111, lim=[4, 8], ra=3, rb=0, rf=5, rt=2}", show(t));
		assertEquals(8, ((Int) t.get("ra")).getMax());
		assertEquals(8, ((Int) t.get("rb")).getMax());
		assertEquals(6, ((Int) t.get("rf")).getMax());
		assertEquals(7, ((Int) t.get("rt")).getMax());
	}
}
