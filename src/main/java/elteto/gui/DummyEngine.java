/*
 * Parses a Talvitec model once, at construction, into a symbol table, templates and task graphs.
 * It keeps a TaskGraphInterpreter primed by running the global section of task graph 0. checkGoal
 * then reuses that interpreter to test single goal expressions against the parsed model.
 */
package elteto.gui;

import elteto.ast.ASTNode;
import elteto.ast.TalvitecLexer;
import elteto.ast.TalvitecParser;
import elteto.symboltable.SymbolTable;
import elteto.symboltable.SymbolTableVisitor;
import elteto.template.Template;
import elteto.template.TemplateVisitor;

import java.util.HashMap;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;

import taskgraph.TaskGraph;
import taskgraph.TaskGraphInterpreter;

import tools.GMLHelper;

/**
 * Keeps static Talvitec model, in order to harvest TaskGraphs, upon initialization.
 * Enables harvested TaskGraphs to be interpreted on-demand, e.g. to calculate fresh Goal Status.
 *
 */
public class DummyEngine {

	//fields
	protected HashMap<String, Template> templates;
	protected TaskGraphInterpreter interpreter;

	public DummyEngine(String talvitecModel) {
		initialize(talvitecModel);
	}

	/**
	 * A parse failure is printed and rethrown as IllegalArgumentException, so the constructor
	 * fails and no half-built engine is returned.
	 */
	private synchronized void initialize(String talvitecModel) {
		TalvitecLexer lexer = new TalvitecLexer(new ANTLRStringStream(talvitecModel));

		CommonTokenStream tokens = new CommonTokenStream(lexer);
		TalvitecParser parser = new TalvitecParser(tokens);
		ASTNode.TalvitecXmlFile root = null;
		try {
			root = (ASTNode.TalvitecXmlFile) (parser.xmlFile().getTree());
		} catch (RecognitionException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
		SymbolTableVisitor st = new SymbolTableVisitor();
		SymbolTable symbolTable = st.getSymbolTable(root);

		symbolTable.reset();

		HashMap<Integer, TaskGraph> allTaskGraphs = root.getAllTaskGraphs(symbolTable);
		templates = TemplateVisitor.getTemplates(root);

		interpreter = new TaskGraphInterpreter();
		interpreter.setSymbolTable(symbolTable);
		interpreter.setTaskGraphs(allTaskGraphs);
		interpreter.interpret(allTaskGraphs.get(0), TaskGraphInterpreter.GLOBAL_SECTION, false);
	}

	public HashMap<String, Template> getTemplates() {
		return templates;
	}

	public TaskGraphInterpreter getInterpreter() {
		return interpreter;
	}

	public boolean checkGoal(String newGoal) {
		String xmlString = GMLHelper.escapeHtml(newGoal);
		TalvitecLexer lexer = new TalvitecLexer(new ANTLRStringStream(xmlString));

		CommonTokenStream tokens = new CommonTokenStream(lexer);
		TalvitecParser parser = new TalvitecParser(tokens);
		ASTNode.ChannelExpr varExpr = null;
		try {
			// Here a syntax error gives false rather than an exception.
			varExpr = (ASTNode.ChannelExpr) (parser.singleExpressionGoal().getTree());
		}catch(RecognitionException e) {
			e.printStackTrace();
			return false;
		}
		// Only the first task graph of the parsed expression is interpreted.
		TaskGraph task = varExpr.getFirst();
		Object object = interpreter.interpret(task, TaskGraphInterpreter.GLOBAL_SECTION, true);
		// The result's type decides, not its value. A goal that evaluates to Boolean.FALSE still
		// returns true, while a number, another object or null returns false.
		if(object != null && object instanceof Boolean) {
			return true;
		}
		return false;
	}
}
