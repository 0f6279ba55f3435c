package elteto.symboltable;

import elteto.ast.ASTNode;

/**
 * Scope of a function, holding its parameters in addition to its declarations.
 */
public class FunctionScope extends Scope { 

	public FunctionScope(String name,boolean isGlobal, int id,ASTNode functionDef) {
		super(name,isGlobal,id,functionDef);
	}

	/**
	 * All the parameters belonging to this scope.
	 */
	SymbolList parameters = new SymbolList();
	
	public void addParameter(String id,Object parameter){
		parameters.put(id, parameter);
	}

	public SymbolList getParameters() {
		return parameters;
	}

	/**
	 * Parameters resolve to this scope just like local declarations. Any other id climbs to the
	 * parent, so the id must be declared in some enclosing scope.
	 */
	@Override
	public int findScopeId(String id) {
		if (decls.containsKey(id) || parameters.containsKey(id)){
			return this.id;
		} else {
			return parent.findScopeId(id);
		}
	}
}
