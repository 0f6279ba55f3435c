/*
 * A FunctionScope for a template, holding its parameters and declarations alike.
 */
package elteto.symboltable;

import elteto.ast.ASTNode;

public class TemplateScope extends FunctionScope  {
	

	public TemplateScope(String name,boolean isGlobal,int id, ASTNode functionDef) {
		super(name,isGlobal,id,functionDef);
	}

}
