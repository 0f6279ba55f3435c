/*
 * Builds the SymbolTable for a parsed system in one pass. An init scope forms the root and holds
 * the global declarations; beneath it sit one scope per template, then function scopes and
 * local-block scopes nested inside those, and finally a system scope. Nesting follows the table's
 * cursor, so every template, function and block scope is closed with endScope. The system scope is
 * left open, so the returned table's currentScope is the system scope. The table is also published
 * through the static ASTNode.symbolTable for code that reads it later.
 */
package elteto.symboltable;

import elteto.ast.ASTNode;

import org.antlr.runtime.tree.CommonTree;

public class SymbolTableVisitor {
	
	private  SymbolTable symbolTable = null;
	
	public  SymbolTable  getSymbolTable(ASTNode.TalvitecXmlFile systemNode){
		symbolTable = new SymbolTable();
		ASTNode.symbolTable = symbolTable;
		symbolTable.addScope(new Scope(SymbolTable.INIT_SCOPE,true,systemNode.getScopeId(),systemNode)); // Init Scope
		visitDeclList(systemNode.getGlobalDeclarations());
		for (ASTNode.Template t : systemNode.getTemplates()){
			visitTemplate(t);
		}
		symbolTable.addScope(new Scope(SymbolTable.SYSTEM_SCOPE,true,systemNode.getSystemDeclarations().getScopeId(),systemNode.getSystemDeclarations())); // System Scope
		visitDeclList(systemNode.getSystemDeclarations().getDeclarations());
		return symbolTable;
	}
	
	private void visitTemplate(ASTNode.Template t){
		// Template scopes are created with the global flag set to true; parameters are added after
		// addScope so that they land on this new scope.
		TemplateScope scope = new TemplateScope(t.getName(),true, t.getScopeId(),t);
		symbolTable.addScope(scope);
		ASTNode.ParamList params = t.getParameters();
		if (params!=null ) {
			for(ASTNode.Param param : params ) scope.addParameter(param.getName(), param );
		}
		// Declarations are added while the template scope is current, then endScope returns the
		// cursor to the init scope before the next template.
		visitDeclList(t.getDeclarations());
		symbolTable.endScope();	
	}
	
	private void visit(CommonTree root){
		if (root.getChildCount()>0){
			for(Object c : root.getChildren()){
				// Blocks are handled here rather than recursed into as plain nodes, so that they
				// can open a scope; every other node is walked recursively, child by child.
				if (c instanceof ASTNode.Block){
					ASTNode.Block block = (ASTNode.Block) c;
					ASTNode.VarDeclList vl = block.getVarDeclList();
					if (vl!=null){
						// Only blocks with local variables get their own scope; other blocks keep
						// declaring into the enclosing one. The name carries the block's id, so
						// sibling blocks stay apart in the parent's children.
						symbolTable.addScope(new Scope("block$"+block.getScopeId(),false,block.getScopeId(),block));
						for (ASTNode.VarDecl vd : vl)	{
							for (ASTNode.VarDef vardef : vd.getVarDefList()){
								symbolTable.addDecl(vardef.getName(), vd.getVarType());
							}
						}
						visit(block.getStatements());
						symbolTable.endScope();
					} else {
						visit(block.getStatements());
					}
				} else {
				  visit((CommonTree)c);
				}
			}
		}
		return;
	}
	
	private void visitDeclList( ASTNode.DeclList decl){
		if (decl==null) return ;

		if (decl.getTypeDefList()!=null){
			// Each name in a typedef gets its own clone of the original type. An array suffix on
			// one name is therefore added only to that name's copy, leaving the shared original
			// type and the other names untouched.
			for (ASTNode.TypeDef typedef : decl.getTypeDefList()){
				ASTNode.DeclType declType = typedef.getOriginalType();
				for (ASTNode.VarDef varDef : typedef.getVarDefList()){
					ASTNode.DeclType newDeclType = declType.clone();
					if (varDef.getArrayDecl()!=null) newDeclType.addChild(varDef.getArrayDecl());
					symbolTable.currentScope.addTypeDef(varDef.getName(),newDeclType);
				}
			}
		}

		if (decl.getFunctionList()!=null){
			for (ASTNode.Function function: decl.getFunctionList()){
				// The function is visited first, which opens and closes its own scope. Its
				// declaration is then added to the enclosing scope, the one the cursor has
				// returned to.
				visitFunction(function);
				symbolTable.addDecl(function.getId(), function);
			}
		}
		if (decl.getVarDeclList()!=null){
		for (ASTNode.VarDecl varDecl : decl.getVarDeclList()){
			for (ASTNode.VarDef varDef: varDecl.getVarDefList()){
					symbolTable.addDecl(varDef.getName(), varDecl.getVarType());
				}
			}
		}
	}

	private void visitFunction(ASTNode.Function function) {
		FunctionScope scope = new FunctionScope(function.getName(),false,function.getScopeId(),function);
		symbolTable.addScope(scope);
		ASTNode.ParamList params = function.getParameters();
		for(ASTNode.Param param : params ) scope.addParameter(param.getName(), param );

		// Variables of the function's outer block are declared straight into the function scope
		// beside the parameters; only nested blocks get scopes of their own, through visit.
		ASTNode.VarDeclList variableList = function.getStatementBlock().getVarDeclList();
		if (variableList!=null){
		for (ASTNode.VarDecl varDecl : variableList){
			for (ASTNode.VarDef varDef: varDecl.getVarDefList()){
					symbolTable.addDecl(varDef.getName(), varDecl.getVarType());
				}
			}
		}
		
		visit(function.getStatementBlock().getStatements());
		symbolTable.endScope();	
		
	}
}
