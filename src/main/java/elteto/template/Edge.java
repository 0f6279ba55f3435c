/*
 * Holds one transition between two Locations of a template. It stores the parsed select, guard,
 * synchronisation, update and probability expressions as TaskGraphs, plus string attributes whose
 * keys carry the prefix constants below. TemplateVisitor fills it in from the transition's AST
 * node, which stays reachable through edgeAST.
 */
package elteto.template;

import elteto.ast.ASTNode;

import java.util.HashMap;
import java.util.LinkedHashMap;

import taskgraph.TaskGraph;

public class Edge {


	/**
	 * The prefixes keep each label's attributes apart in the single attributes map. For example,
	 * an attribute "x" on the guard is stored as "guard_x", and the guard's text as "guard_text".
	 */
	public static final String SYNC_PREFIX = "sync_";
	public static final String SELECT_PREFIX = "select_";
	public static final String GUARD_PREFIX = "guard_";
	public static final String UPDATE_PREFIX = "update_";
	/******************************************************
	 * Relations - Properties of this Edge
	 ******************************************************/

	/** 
	 * Start Location
	 */
	private Location source;

	/** 
	 * End Location
	 */
	private Location target;

	/**
	 * Select
	 */
	private TaskGraph select;

	private TaskGraph guard;

	private TaskGraph synchronization;

	private TaskGraph update;

	private TaskGraph probability;

	/**
	 * False unless setUrgent is called.
	 */
	private boolean urgent = false;

	/**
	 * Synchronization Type ?,!
	 */
	private ASTNode.ESync syncType;

	private ASTNode.Transition edgeAST;
	/**
	 * Keeps insertion order; adding an existing key overwrites its value.
	 */
	private HashMap<String,String> attributes=new LinkedHashMap<String,String>();

	public ASTNode.Transition getEdgeAST() {
		return edgeAST;
	}

	public void setEdgeAST(ASTNode.Transition edgeAST) {
		this.edgeAST = edgeAST;
	}

	/**
	 * Leaves source and target null until the setters are called.
	 */
	public Edge(){}

	public Edge(Location source, Location target){
		this.source = source;
		this.target = target;
	}

	public Location getSource() {
		return source;
	}

	public void setSource(Location source) {
		this.source = source;
	}

	public Location getTarget() {
		return target;
	}

	public void setTarget(Location target) {
		this.target = target;
	}

	public TaskGraph getSelect() {
		return select;
	}

	public void setSelect(TaskGraph select) {
		this.select = select;
	}

	public TaskGraph getGuard() {
		return guard;
	}

	public void setGuard(TaskGraph guard) {
		this.guard = guard;
	}

	public TaskGraph getSynchronization() {
		return synchronization;
	}

	public void setSynchronization(TaskGraph synchronization) {
		this.synchronization = synchronization;
	}

	public TaskGraph getUpdate() {
		return update;
	}

	public void setUpdate(TaskGraph update) {
		this.update = update;
	}

	public TaskGraph getProbability() {
		return probability;
	}

	public void setProbability(TaskGraph probability) {
		this.probability = probability;
	}

	@Override
	public String toString(){
		// Relies on Location.toString, which gives the location's name, e.g. "A-->B".
		return source+"-->"+target;
	}

	public ASTNode.ESync getSyncType() {
		return syncType;
	}

	public void setSyncType(ASTNode.ESync syncType) {
		this.syncType = syncType;
	}

	public boolean isUrgent() {
		return urgent;
	}

	public void setUrgent(boolean urgent) {
		this.urgent = urgent;
	}

	public void addAttribute(String key,String value){
		attributes.put(key, value);
	}
	
	/**
	 * Returns null for a key that was never added.
	 */
	public String getAttributeValue( String id ){
		return attributes.get(id);
	}
}
