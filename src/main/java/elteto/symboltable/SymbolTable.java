/*
 * Holds the tree of scopes built while walking a program, plus a cursor, currentScope, that
 * addScope moves down and endScope moves back up. Declarations added here go into whatever scope
 * the cursor is on, so callers must add and end scopes in the same nesting order as the source.
 */
package elteto.symboltable;

/**
 * Symbol Table of an TALVITEC System
 */
public class SymbolTable {

    public SymbolTable() {
    }

    public static final String INIT_SCOPE = "$init";
    public static final String SYSTEM_SCOPE = "$system";


    /*****************************************************************
     * Symbol Table
     *****************************************************************
     */
    public Scope globalDeclaration;

    /**
     * Currently active Scope
     */
    public Scope currentScope = globalDeclaration;

    /*****************************************************************
     * Method Section
     *****************************************************************/
    public void enterScope(int id) {
        // Searches only the current scope and its direct children, so a deeper scope must be
        // entered one level at a time; an unknown id throws.
        currentScope = getScope(id);
    }

    public void addScope(Scope scope) {
        // The first scope added becomes the root. Each later scope becomes a child of the current
        // scope, keyed by its name, and then becomes current itself.
        if (globalDeclaration == null) {
            currentScope = scope;
            globalDeclaration = scope;
        } else {
            scope.setParent(currentScope);
            currentScope.addChild(scope.getName(), scope);
            currentScope = scope;
        }
    }

    public void addDecl(String key, Object value) {
        currentScope.addDecl(key, value);
    }

    public void endScope() {
        // The cursor never moves above the root, so extra endScope calls leave it on the global
        // scope.
        if (currentScope != globalDeclaration) {
            currentScope = currentScope.getParent();
        }
    }

    public void reset() {
        currentScope = globalDeclaration;
    }

    public Scope getScope(int id) {
        return currentScope.getScope(id);
    }

    /**
     * Searches the whole tree from the root and returns null, rather than throwing, when no scope
     * has the id.
     */
    public Scope getScopeRecursively(int id) {
        return globalDeclaration.getScopeRecusively(id);
    }
}
