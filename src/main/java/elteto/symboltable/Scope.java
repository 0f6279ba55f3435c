package elteto.symboltable;

import elteto.ast.ASTNode;

import java.util.Iterator;
import java.util.Map;

/**
 * A node in the scope tree. Children are keyed by name, so adding a second child with the same
 * name replaces the first under that key.
 */
public class Scope {
		
	/***********************************************************
	 * Relation Section -  Declare the relations of Scope
	 **********************************************************/
	
	/**
	 * Whether this is a toplevel (global) Scope
	 */
	private boolean global = false;

	
	/**
	 * All the declarations belonging to this scope.
	 */
	SymbolList decls = new SymbolList();
	
	/**
	 * Scopes contained in this scope belong here.
	 */
	SymbolList children = new SymbolList();
	
	/**
	 * All the typedefs belonging to this scope.
	 */
	SymbolList typedefs = new SymbolList();
	
	/**
	 * Points to the node from where this scope was created.
	 */
	private ASTNode node;
	
	/**
	 * Parent Scope (null for toplevel scope)
	 */
	protected Scope parent;
	
	
	/**
	 * Unique ID of this scope
	 */
	protected int id;
	
	/**
	 * Symbolic name for the scope 
	 */
	protected String name;
	
	public Scope(String name,boolean global, int id,ASTNode astNode) {
		super();
		this.global=global;
		this.id=id;
		this.name = name;
		setNode(astNode);
	}

	/**
	 * Add Scope belonging to current Scope
	 * @param name Scope name
	 * @param innerScope Added Scope
	 */
	public void addChild(String name, Scope innerScope){
		children.put(name, innerScope);
	}
	
	/**
	 * Get parent Scope (null for toplevel Scope)
	 * @return
	 */
	public Scope getParent() {
		return this.parent;
	}
	
	public void setParent(Scope parent) {
		this.parent=parent;
	}
	
	public boolean isGlobal() {
		return global;
	}

	public void setGlobal(boolean global) {
		this.global = global;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void addDecl(String id, Object decl){
		decls.put(id, decl);
	}
	
	public Iterator<Map.Entry<String,Object>> declIterator(){
		return decls.entrySet().iterator();
	}
	
	public Iterator<Map.Entry<String,Object>> childrenIterator(){
		return children.entrySet().iterator();
	}
	
	/**
	 * Looks only at this scope and its direct children, and throws instead of returning null when
	 * the id is absent.
	 */
	public Scope getScope(int id){
		if (this.id==id) return this;
		for (Object i : children.values() ){
			if (((Scope) i).id==id) return (Scope)i;
		}
		throw new RuntimeException("Scope "+id+" not found");
	}
	
	/** 
	 * Looks for the scope with the given id on this and it's children.
	 * @param id - id of Scope to find.
	 * @return Scope
	 */
	public Scope getScopeRecusively(int id){
		if (this.id==id) return this;
		for (Object i : children.values() ){
			if (((Scope) i).id==id) return (Scope)i;
		}
		// Direct children are all checked before descending, so a shallower scope with the id wins
		// over a deeper one.
		for (Object i : children.values() ){
			Scope childScope = ((Scope)i).getScopeRecusively(id);
			if (childScope!=null) return childScope;
		}
		return null;
	}
	
	/**
	 * Returns ID of scope where decl was defined. 
	 * @param id Identifier (Variable Name)
	 * @return ID of scope
	 */
	public int findScopeId(String id){
		// Callers must ask only for ids declared here or in an ancestor, because the top scope has
		// no parent to fall back to.
		if (decls.containsKey(id)){
			return this.id;
		} else {
			return parent.findScopeId(id);		
		}
	}
	
	/**
	 * Find a Scope with a given key. Looks in all children too. 
	 * @param key
	 * @return Scope or null
	 */
	public Scope findScope(String key){
		// Searches this scope's whole subtree, then each ancestor's subtree, so the nearest
		// enclosing match is returned.
		Scope childScope = findScopeRecursively(key);
		if (childScope!=null) return childScope;
		if (parent != null) return parent.findScope(key);
		return null;
	}
	
	/**
	 * Search for child scope with a given key recursively.
	 * @param key
	 * @return Scope or null
	 */
	private Scope findScopeRecursively(String key){
		if (children.containsKey(key)){
			return (Scope) children.get(key);
		}
		for (Object v : children.values()){
			Scope childScope = ((Scope) v).findScopeRecursively(key);
			if (childScope!=null) return childScope;
		}
		return null;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("\nName:"+name);
		sb.append("\nScopeID:"+id);
		sb.append("\nGlobal:"+global);
		sb.append("\nChildren:"+children.size());
		sb.append("\nDeclarations:"+decls.size());
		for (Map.Entry<String,Object> decl : decls.entrySet()){
			sb.append("\n"+decl.getKey()+":"+decl.getValue());
		}
		return sb.toString();
	}
	
	/**
	 * Returns symbolic name for this scope.
	 * @return Name of Scope
	 */
	public String getName(){
		return name;
	}

	/**
	 * Returns the ASTNode where Scope was created
	 * @return ASTNode or null
	 */
	public ASTNode getNode() {
		return node;
	}

	/**
	 * Sets ASTNode where Scope was created.
	 * @param node
	 */
	public void setNode(ASTNode node) {
		this.node = node;
	}
	
	/**
	 * Adds TypeDef to current Scope
	 * @param id Type name
	 * @param declType Declared type of the typedef
	 */
	public void addTypeDef(String id, ASTNode.DeclType declType) {
		typedefs.put(id, declType);
	}
	
	public ASTNode.DeclType getTypeDef(String id) {
		if (typedefs.containsKey(id)){
			ASTNode.DeclType wrappedDeclType= (ASTNode.DeclType) typedefs.get(id);
			// A typedef naming another typedef is followed by that name, starting again from this
			// scope, until a non-reference type is reached.
			if (wrappedDeclType.getTypeId() instanceof ASTNode.TypeRef){
				return getTypeDef(((ASTNode.TypeRef)wrappedDeclType.getTypeId()).getId());
			} else {
				return wrappedDeclType;
			}
		}
		// As with findScopeId, the name must be a typedef in this scope or some enclosing one.
		return parent.getTypeDef(id);
	}
	
	public boolean isTypeDef(String id) {
		// A variable declared in this scope hides any typedef of the same name here or further
		// out.
		if (decls.containsKey(id)) return false;
		if (typedefs.containsKey(id)) return true;
		if (parent!=null && parent.isTypeDef(id)) return true;
		return false;
	}
	

}
