/*
 * Turns each parsed template into a Template model in three passes: locations, then transitions,
 * then the initial location. Transitions are resolved by location id only after all locations
 * exist, so an edge may point to a location listed later in the source. Each edge is added both to
 * the template and to its source location's outgoing list. The result maps each template name to
 * its Template, and a later template with the same name replaces an earlier one.
 */
package elteto.template;

import elteto.ast.ASTNode;

import java.util.HashMap;

public class TemplateVisitor {

	public static HashMap<String,Template> getTemplates(ASTNode.TalvitecXmlFile i_TalvitecSystem) {
		HashMap<String,Template> templates = new HashMap<String,Template>();
		for (ASTNode.Template tmp : i_TalvitecSystem.getTemplates() ){
			Template template = new Template (tmp.getName());
			//
			// Create locations
			//
			for (ASTNode.Location loc : tmp.getLocations()){
				Location location = new Location(loc.getName());
				// Copy attributes
				for (ASTNode.Attribute attr : loc.getAttributes()){
					// Attributes are copied verbatim as strings; a repeated attribute id
					// overwrites the earlier value.
					location.addAttribute(attr.getId() , attr.getValue());
				}
				// Copy name node attributes
				if (loc.getNameAttributes()!=null){
					for (ASTNode.Attribute attr : loc.getNameAttributes().getAttributes()){
						location.addAttribute(Location.NAME_PREFIX+attr.getId() , attr.getValue());
					}
				}
				// Add invariant 
				ASTNode.Invariant inv = loc.getInvariant();
				if ( inv != null ) {
					location.setInvariant( inv.getFirst() );
				}
				// Add exponential rate
				ASTNode.ExponentialRate er = loc.getExponentialRate();
				if ( er != null ) {
					location.setExponentialRate( er.getFirst() );
				}
				
				ASTNode.LocType locType = loc.getLocType();
				if (locType != null){
					// Both flags are checked in turn, so a location marked both urgent and
					// committed ends up COMMITTED; with neither flag set it stays SIMPLE.
					if (locType.isUrgent()) location.setLocType(ELocType.URGENT);
					if (locType.isCommitted()) location.setLocType( ELocType.COMMITTED );
				}
					
				
				template.addLocation(location);
			}
			//
			// Create Transitions
			//
			for (ASTNode.Transition trans : tmp.getTransitions() ){
				// Source and target ids are matched against the locations' "id" attributes. A
				// missing location throws instead of creating an edge with a null end.
				String srcId = trans.getSource().getLocRef().getLocationID();
				String tgtId = trans.getTarget().getLocRef().getLocationID();
				Location startLocation = template.getLocation(srcId);
				Location endLocation = template.getLocation(tgtId);
				if (startLocation==null || endLocation==null){
					throw new RuntimeException("Source or Target location not found in Template:"+tmp.getName());
				}
				Edge edge = new Edge(startLocation,endLocation);
				edge.setEdgeAST(trans);
				startLocation.addEdge(edge);
				
				ASTNode.Select select = trans.getSelect();
				if (select!=null) {
					edge.setSelect(select.getFirst());
					// The raw label text is stored unescaped next to the parsed TaskGraph; for
					// example, "x &lt; 5" is kept as "x < 5" under "select_text".
					edge.addAttribute(Edge.SELECT_PREFIX+"text",unescapeXml(select.getInputText()));
					for (ASTNode.Attribute attr :  select.getAttributes()){
						edge.addAttribute(Edge.SELECT_PREFIX+attr.getId(),attr.getValue());
					}
				}
				
				ASTNode.Guard guard = trans.getGuard();
				if (guard!=null) {
					edge.setGuard(guard.getFirst());
					edge.addAttribute(Edge.GUARD_PREFIX+"text",unescapeXml(guard.getInputText()));
					for (ASTNode.Attribute attr :  guard.getAttributes()){
						edge.addAttribute(Edge.GUARD_PREFIX+attr.getId(), attr.getValue());
					}
				}
				
				ASTNode.Synchronisation synchronisation = trans.getSynchronisation();
				if (synchronisation!=null) {
					edge.setSynchronization(synchronisation.getFirst());
					// Both the sync type and the sync text come from the sync expression, whereas
					// the other labels take their text from the label node itself.
					edge.setSyncType(synchronisation.getSyncExpr().getSynctype());
    				edge.addAttribute(Edge.SYNC_PREFIX+"text",unescapeXml(synchronisation.getSyncExpr().getInputText()));
					for (ASTNode.Attribute attr :  synchronisation.getAttributeList()){
		                edge.addAttribute(Edge.SYNC_PREFIX+attr.getId(), attr.getValue());
					}
				}

				ASTNode.Assignment assignment = trans.getAssignment();
				if (assignment!=null) {
					edge.setUpdate(assignment.getFirst());
					edge.addAttribute(Edge.UPDATE_PREFIX+"text",unescapeXml(assignment.getInputText()));
					for (ASTNode.Attribute attr :  assignment.getAttributes()){
		                edge.addAttribute(Edge.UPDATE_PREFIX+attr.getId(), attr.getValue());
					}
				}
				
				ASTNode.Probability probability = trans.getProbability();
				// Probability gets only its TaskGraph, with no text or attributes.
				if (probability!=null){
					edge.setProbability( probability.getFirst());
				}
				template.addEdge(edge);
			}

			//
			// Create Initial Location
			//
			ASTNode.Init init = tmp.getInitialLocation();
			
			// The initial location is resolved by the same id attribute as the transitions; a
			// reference that matches no location throws.
			String initialLocationName =  init.getInitialLocationName();
			Location startingLocation = template.getLocation(initialLocationName);
			if (startingLocation==null){
				throw new RuntimeException("Initial Location cannot be null of template:"+template.getName());
			}
			template.setStartingLocation(startingLocation);
			templates.put(template.getName(),template);
		}
		return templates;
	}
	
	/**
	 * Only these three entities are translated; any other entity, such as &quot;, is left as
	 * written.
	 */
	private static String unescapeXml(String xmlNotation){
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
		return xmlNotation.replace("&lt;","<").replace("&gt;",">").replace("&amp;","&");

	}

}
