/*
 * Holds one node of a template automaton: its name, its XML attributes as strings, its location
 * type, optional invariant and exponential-rate expressions as TaskGraphs, and its outgoing edges.
 * TemplateVisitor creates it through the package-private constructor and adds each edge to the
 * edge's source location.
 */
package elteto.template;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import taskgraph.TaskGraph;

public class Location  {

	/**
	 * Prefix for attributes copied from the location's name element, so a name attribute "x" is
	 * kept as "name_x" beside a plain "x".
	 */
	public static final String NAME_PREFIX = "name_";
	/******************************************************
	 * Property
	 ******************************************************/
	
	private String name;
	private HashMap<String,String> attributes=new LinkedHashMap<String,String>();
	/**
	 * Stays SIMPLE unless setLocType is called.
	 */
	private ELocType locType = ELocType.SIMPLE;
	
	private TaskGraph invariant=null;
	private TaskGraph exponentialRate = null;

	
	private LinkedList<Edge> edges = new LinkedList<Edge>();
	
	/**
	 * Set through Template.setStartingLocation.
	 */
	private boolean initialLoc = false;
	
	/******************************************************
	 * Method Section
	 ******************************************************/
	
	
	
	Location( String name) {
		this.name=name;;
	}
	
	/*** Getter & Setter ***/
	
	public String getName() {
		return name;
	}
	
	public void addAttribute(String key,String value){
		attributes.put(key, value);
	}
	
	public void setLocType( ELocType locationType){
		locType=locationType;
	}
	
	public ELocType getLocType() {
		return locType;
	}
	
	public String getAttributeValue( String id ){
		return attributes.get(id);
	}
	
	/**
	 * Template.getLocation matches transitions and the initial reference against this attribute;
	 * returns null when no "id" attribute was copied.
	 */
	public String getId(){
		return attributes.get("id");
	}
	
	/** Invariants **/
	public TaskGraph getInvariant() {
		return invariant;
	}

	public void setInvariant(TaskGraph invariant) {
		this.invariant = invariant;
	}
	
	/** ExponentialRate **/
	public TaskGraph getExponentialRate() {
		return exponentialRate;
	}

	public void setExponentialRate(TaskGraph exponentialRate) {
		this.exponentialRate = exponentialRate;
	}
	/*** Other Methods ***/

	
	public void addEdge(Edge e){
		edges.add(e);
	}
	
	public LinkedList<Edge> getEdges(){
		// Returns a shallow copy. Adding to or removing from the returned list leaves this
		// location's edges unchanged, but the Edge objects themselves are shared.
		return (LinkedList<Edge>) edges.clone();
	}
	
	
	@Override
	public String toString(){ return name; }

	public boolean isInitialLoc() {
		return initialLoc;
	}

	public void setInitialLoc(boolean initialLoc) {
		this.initialLoc = initialLoc;
	}
	
}
