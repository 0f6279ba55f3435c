/*
 * A Location subtype that adds no state or behaviour of its own.
 */
package elteto.template;

public class BranchPoint extends Location {
	
	BranchPoint(String name) {
		super(name);
	}
}
