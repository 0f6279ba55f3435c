/*
 * Groups a template's locations and edges, both kept in insertion order, together with its
 * starting location. Locations are looked up by their "id" attribute, and setStartingLocation also
 * flags the chosen location as initial.
 */
package elteto.template;

import elteto.ast.ASTNode;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A template with its locations and edges.
 *
 */
public class Template{
	
	private String name;
	private List<Location> locations;
	private List<Edge> edges;
	private List<ASTNode.BranchPoint> branchPoints;
	private Location startingLocation;
	
	public Template(String n){
		name = n;
		locations = new LinkedList<Location>();
		edges = new LinkedList<Edge>();
	}
	
	public void addLocation(Location l){
		locations.add(l);
	}
	
	public void addEdge(Edge e){
		edges.add(e);
	}
	
	public List<Location> getLocations(){
		return locations;
	}
	
	public List<Edge> getEdges(){
		return edges;
	}
	
	public String getName() {
		return name;
	}

	public Location getStartingLocation() {
		return startingLocation;
	}

	public void setStartingLocation(Location startingLocation) {
		this.startingLocation = startingLocation;
		// Marks the location itself as well, so Location.isInitialLoc agrees with this template; a
		// null argument throws here.
		this.startingLocation.setInitialLoc(true);
	}
	
	public Location getLocation(String locationID){
		for (Location l : locations){
			// A linear scan that returns the first location whose id attribute equals the given
			// id, or null when none does. Every location must carry an "id" attribute, since its
			// value is dereferenced.
			if (l.getAttributeValue("id").equals(locationID)) {
				return l;
			}
		}
		return null;
	}
	
	public String toString(){
		return name;
	}

}
