/*
 * Builds a Swing view of a model loaded through DummyEngine. For each template instance it draws a
 * JUNG graph at the fixed coordinates stored in location and edge attributes, using custom shapes,
 * colours and coloured labels, and it adds one variable table per instance beside a global one.
 * setTalvitecModel loads the engine and its templates, instances and heap, then calls
 * initializeTemplateGraphs. That call fills the maps keyed by instance id, which later calls rely
 * on. The update methods queue their work on the Swing event thread to mark an instance's current
 * location or refresh a table. After each resize, every viewer is scaled and centred on the
 * bounding points gathered while it was built.
 */
package gui;

import elteto.ast.ASTNode;
import elteto.gui.DummyEngine;
import elteto.template.ELocType;
import elteto.template.Edge;
import elteto.template.Location;
import elteto.template.Template;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.algorithms.layout.StaticLayout;
import edu.uci.ics.jung.graph.DirectedSparseMultigraph;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.decorators.ToStringLabeller;
import edu.uci.ics.jung.visualization.renderers.BasicEdgeArrowRenderingSupport;
import edu.uci.ics.jung.visualization.renderers.BasicEdgeLabelRenderer;
import edu.uci.ics.jung.visualization.renderers.BasicEdgeRenderer;
import edu.uci.ics.jung.visualization.renderers.BasicVertexLabelRenderer;
import edu.uci.ics.jung.visualization.transform.MutableTransformer;
import edu.uci.ics.jung.visualization.transform.shape.GraphicsDecorator;

import gui.utility.WrapLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.TransformerUtils;

import taskgraph.TaskGraphInterpreter;

public class GUI {
    // helping class to simulate the engine operation
	protected DummyEngine engine;
        
    protected DefaultModalGraphMouse<Location, Edge> graphMouse;
	/**
	 * One graph per instance id, taken from the keys of the instances map passed to
	 * initializeTemplateGraphs.
	 */
	protected LinkedHashMap<Integer, DirectedSparseMultigraph<Location, Edge>> templateGraphs;
	/**
	 * A single instance is shared by every viewer, so its set of starting locations holds the
	 * starting location of every instantiated template.
	 */
	protected LocationShapeTransformer locationShapeTransformer;
	/**
	 * One paint transformer per instance id, each remembering that instance's current location;
	 * both updateCurrentLocation methods look the instance up here.
	 */
	protected LinkedHashMap<Integer, LocationPaintTransformer> locationPaintTransformers;
	/**
	 * Shared by every viewer; its shape cache holds the edges of all instantiated templates.
	 */
	protected EdgeRenderer edgeRenderer;
	protected EdgeLabelRenderer edgeLabelRenderer;
	protected EdgeLabelTransformer edgeLabelTransformer;
	/**
	 * Table models keyed by instance id, plus one under TaskGraphInterpreter.GLOBAL_SECTION for
	 * globals; updateVariableTable finds models here.
	 */
	protected LinkedHashMap<Integer, GUITableModel> variableTables;
	/**
	 * Template name to template; set only by setTalvitecModel and read by
	 * updateCurrentLocation(int, String).
	 */
	protected HashMap<String, Template> templates;
        /**
         * Instance id to template name, read by updateCurrentLocation(int, String) to find the
         * template.
         */
        protected HashMap<Integer, String> instances;
        /**
         * Instance id to a map of variable names and values; the GLOBAL_SECTION key holds the
         * globals.
         */
        protected HashMap<Integer, HashMap<String, Object>> heap;
    
    /**
     * Receives one titled panel per instance, wrapped left to right by WrapLayout.
     */
    protected JPanel templatesPanel; 
    /**
     * Tabs sit on the left: "Globals" first, then one tab per instance in the iteration order of
     * the instances map.
     */
    protected JTabbedPane tabbedPane; 

        
    
    /**
     * Draws up to four labels per edge, each at its own stored position and in its own colour,
     * instead of the single label string JUNG passes in.
     */
    public class EdgeLabelRenderer extends BasicEdgeLabelRenderer<Location, Edge> {
    	private final Color SYNC_LABEL_COLOR = Color.CYAN.darker();
    	private final Color GUARD_LABEL_COLOR = Color.GREEN.darker();
    	private final Color SELECT_LABEL_COLOR = Color.YELLOW.darker();
    	private final Color UPDATE_LABEL_COLOR = Color.BLUE.darker();
    	
    	/**
    	 * Each prefix, joined with "text", "x" or "y", gives an edge attribute key; insertion
    	 * order makes the labels draw as sync, guard, select, then update.
    	 */
    	private final LinkedHashMap<String, Color> prefixesToColors;
    	
    	public EdgeLabelRenderer() {
    		prefixesToColors = new LinkedHashMap<String, Color>();
    		prefixesToColors.put("sync_", SYNC_LABEL_COLOR);
    		prefixesToColors.put("guard_", GUARD_LABEL_COLOR);
    		prefixesToColors.put("select_", SELECT_LABEL_COLOR);
    		prefixesToColors.put("update_", UPDATE_LABEL_COLOR);
    	}
    	
    	/**
    	 * For each prefix with a text attribute, the position comes from getEdgePosition, which
    	 * defaults a missing coordinate to 0. For example, guard_text "x>2" with guard_x 100 and
    	 * guard_y 50 is drawn in dark green at layout point (100,50). The label argument is
    	 * overwritten by each prefix's text.
    	 */
    	@Override
		public void labelEdge(RenderContext<Location, Edge> rc,
				Layout<Location, Edge> layout, Edge edge, String label) {
	        GraphicsDecorator g = rc.getGraphicsContext();
	        for(String prefix : prefixesToColors.keySet()) {
	        	if (edge.getAttributeValue(prefix + "text") == null) continue;
		        // The stored coordinates are layout coordinates, so they pass through the
		        // layout-layer transformer just as the vertex and edge positions do.
		        Point2D p = rc.getMultiLayerTransformer().getTransformer(Layer.LAYOUT).transform(getEdgePosition(edge, prefix));
		        label = edge.getAttributeValue(prefix + "text");
		        Component c = prepareRenderer(rc, rc.getEdgeLabelRenderer(),
		        		label, rc.getPickedEdgeState().isPicked(edge), edge);
		        // Setting the foreground after prepareRenderer makes the prefix colour the one
		        // that gets drawn.
		        c.setForeground(prefixesToColors.get(prefix));
		        g.draw(c, rc.getRendererPane(),
		        		(int)p.getX(), (int)p.getY(), 
		        		(int)c.getPreferredSize().getWidth(), 
		        		(int)c.getPreferredSize().getHeight(),
		        		true);
	        }
		}
    }
    
    /**
     * Returns the edge's sync_text, or null when the edge has none; EdgeLabelRenderer reads every
     * label text straight from the edge attributes rather than using this string.
     */
    public class EdgeLabelTransformer implements Transformer<Edge, String> {
		@Override
		public String transform(Edge edge) {
    		return edge.getAttributeValue("sync_text");
		}
    }
    
    /**
     * Draws edges from shapes precomputed in absolute layout coordinates: straight lines, or
     * polylines through nails. Any edge without a registered shape falls back to JUNG's default
     * drawing.
     */
    public class EdgeRenderer extends BasicEdgeRenderer<Location, Edge> {
    	/**
    	 * Filled by addEdgeShape while initializeTemplateGraphs builds each graph; an edge's entry
    	 * is replaced if it is added again.
    	 */
    	private LinkedHashMap<Edge, Shape> edgeShapes;
    	private BasicEdgeArrowRenderingSupport<Location, Edge> arrowSupport;
    	
    	public EdgeRenderer()
    	{
    		edgeShapes = new LinkedHashMap<Edge, Shape>();
    		arrowSupport = new BasicEdgeArrowRenderingSupport<Location, Edge>();
    	}
    	
    	/**
    	 * Transforms the stored shape, draws it in black, and then places an arrowhead where the
    	 * edge meets the target vertex's outline.
    	 */
    	@Override
    	protected void drawSimpleEdge(RenderContext<Location,Edge> rc,
    			Layout<Location,Edge> layout, Edge edge) {
    		rc.getEdgeShapeTransformer();
    		if (!edgeShapes.containsKey(edge)) {
            	// we have no shape information (simple edge), do the default
            	super.drawSimpleEdge(rc, layout, edge);
            	return;
    		}

    		GraphicsDecorator g = rc.getGraphicsContext();
            MutableTransformer t = rc.getMultiLayerTransformer().getTransformer(Layer.LAYOUT);

            g.setColor(Color.BLACK);
        	Shape edgeShape = edgeShapes.get(edge);
        	edgeShape = t.transform(edgeShape);
			g.draw(edgeShape);
			// Vertex shapes are built around the origin, as in LocationShapeTransformer, so the
			// target shape is moved to the target position before the arrow support intersects it
			// with the edge.
			Point2D tgt = t.transform(getLocationPosition(edge.getTarget()));
			Shape tgtShape = rc.getVertexShapeTransformer().transform(edge.getTarget());
    		AffineTransform at = AffineTransform.getTranslateInstance(tgt.getX(), tgt.getY());
    		tgtShape = at.createTransformedShape(tgtShape);
        	
    		// The returned transform positions and rotates the arrowhead on the target boundary.
    		at = arrowSupport.getArrowTransform(rc, edgeShape, tgtShape);
    		
	        // no arrow placement found for this edge
	        if(at == null) return ;
	        
            // The arrow shape comes from the edge arrow transformer for this graph and edge, and
            // it is both filled and outlined.
            Shape arrowShape = at.createTransformedShape(rc.getEdgeArrowTransformer().transform(Context.<Graph<Location,Edge>,Edge>getInstance(layout.getGraph(),edge)));
            g.fill(arrowShape);
            g.draw(arrowShape);
    	}
    	
    	/**
    	 * Positions are read from the attributes at call time, so later changes to those
    	 * attributes do not reach the cached shape. For example, source (0,0), nail (50,-20) and
    	 * target (100,0) give the path (0,0)→(50,-20)→(100,0).
    	 */
    	public void addEdgeShape(Edge edge) {
    		Point2D src = getLocationPosition(edge.getSource());
    		Point2D tgt = getLocationPosition(edge.getTarget());
    		if (edge.getEdgeAST().getNailList() == null) {
    			edgeShapes.put(edge, new Line2D.Double(src, tgt));
    		} else {
    			Path2D.Double path = new Path2D.Double();
    			path.moveTo(src.getX(), src.getY());
    			ASTNode.NailList nailList = edge.getEdgeAST().getNailList();
    			for (int i=0; i<nailList.size(); i++) {
    				Point2D nail = nailList.get(i).getPoint();
    				path.lineTo(nail.getX(), nail.getY());
    			}
    			path.lineTo(tgt.getX(), tgt.getY());
    			edgeShapes.put(edge, path);
    		}
    	}
    }
    
	/**
	 * Produces edge shapes in the unit frame where an edge runs from (0,0) to (1,0), mapping each
	 * nail into that frame from the real source and target positions.
	 */
	protected class EdgeShapeTransformer implements Transformer<Context<Graph<Location, Edge>,Edge>,Shape>{
            private LinkedHashMap<Edge, Shape> edgeShapes;

            public EdgeShapeTransformer()
            {
                    edgeShapes = new LinkedHashMap<Edge, Shape>();
            }

    		@Override
    		public Shape transform(Context<Graph<Location, Edge>,Edge> context) {
    			// Returns null for any edge not registered through addEdgeShape.
    			return edgeShapes.get(context.element);
    		}

    		/**
    		 * An edge without nails becomes the unit line. Otherwise each nail becomes a point
    		 * found from the three pairwise distances using the law of cosines.
    		 */
    		public void addEdgeShape(Edge edge) {
    			if (edge.getEdgeAST().getNailList() == null) {
    				edgeShapes.put(edge, new Line2D.Double(0.0, 0.0, 1.0, 0.0));
    			} else {
    				Point2D src = getLocationPosition(edge.getSource());
    				Point2D tgt = getLocationPosition(edge.getTarget());
    				Path2D.Double path = new Path2D.Double();
    				path.moveTo(0.0, 0.0);
    				ASTNode.NailList nailList = edge.getEdgeAST().getNailList();
    				for (int i=0; i<nailList.size(); i++) {
    					Point2D nail = nailList.get(i).getPoint();
                        // st is the source–target distance, nt the nail–target distance and sn the
                        // source–nail distance. A zero distance becomes 0.01 so that the divisions
                        // by st and nt below stay finite.
                        double st = Math.sqrt(Math.pow(tgt.getX()-src.getX(), 2.0) + Math.pow(tgt.getY()-src.getY(), 2.0));
                        if (st == 0.0)
                        	st = 0.01;
                        double nt = Math.sqrt(Math.pow(tgt.getX()-nail.getX(), 2.0) + Math.pow(tgt.getY()-nail.getY(), 2.0));
                        if (nt == 0.0)
                        	nt = 0.01;
                        double sn = Math.sqrt(Math.pow(nail.getX()-src.getX(), 2.0) + Math.pow(nail.getY()-src.getY(), 2.0));
                        if (sn == 0.0)
                        	sn = 0.01;
                        
                        // position of the nail relative to a unit edge from (0,0) to (1,0)
                        double projLength = (Math.pow(st, 2.0)+Math.pow(nt, 2.0) - Math.pow(sn, 2.0))/(2*st);
                        // projLength is nt times the cosine of the angle at the target, so it
                        // measures the nail's foot along the edge from the target. Subtracting its
                        // fraction from 1 measures from the source instead. For source (0,0),
                        // target (100,0) and nail (50,30): st=100, nt=sn≈58.31, projLength=50, so
                        // x=0.5.
                        double x = 1.0 - projLength / st;
                        // The sine of an acos result is never negative, so y is never positive. In
                        // the same example, y = -58.31·sin(acos(0.8575)) ≈ -30, which is not
                        // divided by st.
                        double y = (-nt) * Math.sin(Math.acos(projLength/nt)); 
                        
    					path.lineTo(x, y);
    				}
    				path.lineTo(1.0, 0.0);
    				edgeShapes.put(edge, path);
    			}
    		}
    	}
    
    /**
     * Draws each location's label at its own name_x/name_y position in dark magenta, rather than
     * at JUNG's default offset from the vertex.
     */
    public class LocationLabelRenderer extends BasicVertexLabelRenderer<Location, Edge> {
        private final Color NODE_LABEL_COLOR = Color.MAGENTA.darker().darker().darker();

        @Override
        public void labelVertex(RenderContext<Location,Edge> rc,
        		Layout<Location,Edge> layout, Location location, String label) {
	        GraphicsDecorator g = rc.getGraphicsContext();
	        // Missing name_x or name_y attributes put the label at 0 on that axis.
	        Point2D p = rc.getMultiLayerTransformer().getTransformer(Layer.LAYOUT).transform(getLocationPosition(location, "name_"));
	        Component c = prepareRenderer(rc,
	        		rc.getVertexLabelRenderer(), label,
	        		rc.getPickedVertexState().isPicked(location), location);
	        c.setForeground(NODE_LABEL_COLOR);
	        
	        g.draw(c, rc.getRendererPane(),
        		(int)p.getX(), (int)p.getY(), 
        		(int)c.getPreferredSize().getWidth(), 
        		(int)c.getPreferredSize().getHeight(),
        		true);
	        
        }
    }
    
    /**
     * Each instance has its own transformer. The current location starts as the template's
     * starting location and is moved by setCurrentLocation.
     */
    public class LocationPaintTransformer implements Transformer<Location, Paint> {
    	private final Color DEFAULT_NODE_COLOR = Color.GRAY;
    	private final Color STARTING_NODE_COLOR = Color.RED.darker();
        private Location currentLocation;
        
        public LocationPaintTransformer(Location location) {
            this.currentLocation = location;
        }
        
        public void setCurrentLocation(Location location) {
            this.currentLocation = location;
        }

        @Override
        public Paint transform(Location location) {
        	// This is an identity check, so the current location must be the very Location object
        	// held by the template.
        	if (location == currentLocation)
        		return STARTING_NODE_COLOR;
        	// Color.decode reads forms such as "#RRGGBB", "0x…" or plain decimal, and throws
        	// NumberFormatException for anything else.
        	if (location.getAttributeValue("color") != null) {
        		String hexColor = location.getAttributeValue("color");
				return Color.decode(hexColor);
        	}
        	return DEFAULT_NODE_COLOR;
		}
    }
    
    /**
     * Every location gets a 24-pixel circle centred on the origin. A starting location adds an
     * inner 16-pixel circle; otherwise a committed or urgent location adds its own curve. The
     * starting mark wins over the location type.
     */
    public class LocationShapeTransformer implements Transformer<Location, Shape> {
    	/**
    	 * Public because initializeTemplateGraphs uses it for the zoom bounds; NODE_SIZE/2 is
    	 * integer division, giving 12.
    	 */
    	public final static int NODE_SIZE = 24;
    	private final static int STARTING_NODE_SIZE = 16;
    	private final Ellipse2D.Double REGULAR_NODE = new Ellipse2D.Double(-NODE_SIZE/2, -NODE_SIZE/2, 
				NODE_SIZE, NODE_SIZE);
    	private final Ellipse2D.Double STARTING_NODE = new Ellipse2D.Double(-STARTING_NODE_SIZE/2, -STARTING_NODE_SIZE/2, 
				STARTING_NODE_SIZE, STARTING_NODE_SIZE);
    	private final CubicCurve2D.Double COMMITED_NODE = new CubicCurve2D.Double(5, 5, -8, 10, -8, -10, 5, -5);
    	private final CubicCurve2D.Double URGENT_NODE = new CubicCurve2D.Double(5, -4, 10, 10, -10, 10, -5, -4);
    	
    	/**
    	 * The getter returns this live set, which initializeTemplateGraphs fills with each
    	 * template's starting location.
    	 */
    	private Set<Location> startingLocations;
    	
    	public LocationShapeTransformer() {
    		startingLocations = new LinkedHashSet<Location>();
    	}
    	
    	public Set<Location> getStartingLocations() {
    		return startingLocations;
    	}
    	
        @Override
        public Shape transform(Location location) {
        	// Appending with connect set to false keeps the circle and its mark as separate
        	// subpaths in one new shape per call.
        	Path2D path = new Path2D.Double();
        	path.append(REGULAR_NODE, false);
        	if (startingLocations.contains(location)) {
        		path.append(STARTING_NODE, false);
        	} else if (location.getLocType() == ELocType.COMMITTED) {
        		path.append(COMMITED_NODE, false);
        	} else if (location.getLocType() == ELocType.URGENT) {
        		path.append(URGENT_NODE, false);
        	}
            return path;
        }
    }
    
        /**
         * Only prepares the empty templates panel; graphs and tables appear once setTalvitecModel
         * or initializeTemplateGraphs runs.
         */
        public GUI() {
        super();
        setupWindow();
    }

    public GUI(File startingDir) {
        super();
        setupWindow();
    }
    
    /**
     * Creates the panel that initializeTemplateGraphs later fills, with left-aligned wrapping so
     * that instance panels flow onto new rows.
     */
    protected void setupWindow() {
        templatesPanel = new JPanel(new WrapLayout(FlowLayout.LEFT));
        templatesPanel.setBackground(Color.WHITE);
                
        SwingUtilities.invokeLater(new Runnable() {
            
                @Override
                public void run() {
                }
            
        });
    }

    /**
     * Rebuilds the transformers, renderers, table map and tab pane on each call, but only appends
     * to templatesPanel. The templates and instances parameters shadow the fields without setting
     * them, so updateCurrentLocation(int, String) still relies on setTalvitecModel.
     */
    public void initializeTemplateGraphs(HashMap<String, Template> templates, HashMap<Integer, String> instances, HashMap<Integer, String> instanceNames, HashMap<Integer, HashMap<String, Object>> heap) {

    	templateGraphs = new LinkedHashMap<Integer, DirectedSparseMultigraph<Location, Edge>>();
        locationShapeTransformer = new LocationShapeTransformer();
        locationPaintTransformers = new LinkedHashMap<Integer, LocationPaintTransformer>();
        edgeRenderer = new EdgeRenderer();
        edgeLabelRenderer = new EdgeLabelRenderer();
        edgeLabelTransformer = new EdgeLabelTransformer();

        // initialize the global table
        variableTables = new LinkedHashMap<Integer, GUITableModel>();
        // The global variables sit in the heap under GLOBAL_SECTION and get their own model and
        // the first tab.
        int globalId = TaskGraphInterpreter.GLOBAL_SECTION;
        GUITableModel tableModel = new GUITableModel(heap.get(globalId));
        variableTables.put(globalId, tableModel);

        tabbedPane = new JTabbedPane(JTabbedPane.LEFT);
        JTable table= new JTable(tableModel);
        table.setAutoCreateRowSorter(true);
        JScrollPane tablePane = new JScrollPane(table);
        tablePane.setBorder(BorderFactory.createTitledBorder("Globals"));
        tablePane.revalidate();
        tabbedPane.addTab("Globals", tablePane);
        
        Set<Location> startingLocations = locationShapeTransformer.getStartingLocations();

        for (Integer templateId : instances.keySet()) {
            // Instances of the same template share Location and Edge objects. The shared shape set
            // and edge cache therefore receive the same entries more than once, with equal values.
            Template template = templates.get(instances.get(templateId));
            String description;
            String tabDescription;
            // When the instance has a name, the panel title is "name: template" and the tab shows
            // the name; otherwise both use the template name.
            if(instanceNames.containsKey(templateId)){
                description = String.format("%s: %s",instanceNames.get(templateId), instances.get(templateId));
                tabDescription = instanceNames.get(templateId);
            }else{
                description = String.format("%s",instances.get(templateId));
                tabDescription = instances.get(templateId);
            }
            startingLocations.add(template.getStartingLocation()); // Add the starting location of the template to the set
            LocationPaintTransformer locationPaintTransformer = new LocationPaintTransformer(template.getStartingLocation());
            locationPaintTransformers.put(templateId, locationPaintTransformer);
            
            // nodeCoordinates feeds the static layout. points collects the bounding points that
            // size the layout and drive the zoom.
            LinkedHashMap<Location, Point2D> nodeCoordinates = new LinkedHashMap<Location, Point2D>();
            ArrayList<Point2D> points = new ArrayList<Point2D>();
        	DirectedSparseMultigraph<Location, Edge> graph = new DirectedSparseMultigraph<Location, Edge>();
            for (Location location : template.getLocations()) {
            	graph.addVertex(location);
                Point2D point = getLocationPosition(location);
                nodeCoordinates.put(location, point);
                // add the (points) of location to the helper array for zooming
                Point2D point2 = (Point2D)point.clone();
                point2.setLocation(point.getX()-LocationShapeTransformer.NODE_SIZE/2, point.getY()-LocationShapeTransformer.NODE_SIZE/2);
                points.add(point2);
                Point2D point3 = (Point2D)point.clone();
                point3.setLocation(point.getX()+LocationShapeTransformer.NODE_SIZE/2, point.getY()+LocationShapeTransformer.NODE_SIZE/2);
                points.add(point3);
                // The label box is estimated from its top-left corner; for example, "idle" at
                // (90,60) adds (90,60) and (90+4·6.5, 72) = (116,72).
                if (location.getName() != null && !location.getName().isEmpty()) {
                	Point2D namePoint = getLocationPosition(location, "name_");
                	points.add(namePoint);
                	// 6.5 is length of one letter
                	// 12.0 is the height of the name text
                	points.add(new Point2D.Double(namePoint.getX() + location.getName().length()*6.5, namePoint.getY() + 12.0));
                }
            }
            // Each edge is added to the graph, registered with the shared edge renderer, and
            // contributes its nails and label boxes to the bounding points.
            for (Edge edge : template.getEdges()) {
            	graph.addEdge(edge, edge.getSource(), edge.getTarget());
            	edgeRenderer.addEdgeShape(edge);
            	if (edge.getEdgeAST().getNailList() != null) {
	                ASTNode.NailList nailList = edge.getEdgeAST().getNailList();
	                for (int i=0; i<nailList.size(); i++) {
	                	points.add(nailList.get(i).getPoint());
	                	// add also a point with little offset below the nail coordinates
	                	Point2D newPoint = (Point2D)nailList.get(i).getPoint().clone();
	                	newPoint.setLocation(newPoint.getX(), newPoint.getY() + 2.0);
	                	points.add(newPoint);
	                }
            	}
            	// Each label box requires the matching prefix_text attribute whenever the edge
            	// part is non-null; otherwise text.length() throws a NullPointerException.
            	if (edge.getGuard() != null) {
	                Point2D namePoint = getEdgePosition(edge, "guard_");
                	points.add(namePoint);
                	String text = edge.getAttributeValue("guard_text"); 
	                // 6.5 is length of one letter
                	// 12.0 is the height of the name text
	                points.add(new Point2D.Double(namePoint.getX() + text.length()*6.5, namePoint.getY() + 12.0));
            	}
            	if (edge.getSelect() != null) {
	                Point2D namePoint = getEdgePosition(edge, "select_");
                	points.add(namePoint);
                	String text = edge.getAttributeValue("select_text"); 
	                // 6.5 is length of one letter
                	// 12.0 is the height of the name text
	                points.add(new Point2D.Double(namePoint.getX() + text.length()*6.5, namePoint.getY() + 12.0));
            	}
            	if (edge.getSynchronization() != null) {
	                Point2D namePoint = getEdgePosition(edge, "sync_");
                	points.add(namePoint);
                	String text = edge.getAttributeValue("sync_text"); 
	                // 6.5 is length of one letter
                	// 12.0 is the height of the name text
	                points.add(new Point2D.Double(namePoint.getX() + text.length()*6.5, namePoint.getY() + 12.0));
            	}
            	if (edge.getUpdate() != null) {
	                Point2D namePoint = getEdgePosition(edge, "update_");
                	points.add(namePoint);
                	String text = edge.getAttributeValue("update_text"); 
	                // 6.5 is length of one letter
                	// 12.0 is the height of the name text
	                points.add(new Point2D.Double(namePoint.getX() + text.length()*6.5, namePoint.getY() + 12.0));
            	}
            }
        	templateGraphs.put(templateId, graph);
        	// The static layout puts every vertex at the coordinate mapped for it in
        	// nodeCoordinates, with no automatic placement.
        	Transformer<Location, Point2D> layoutTransformer = TransformerUtils.mapTransformer(nodeCoordinates);
        	final StaticLayout<Location, Edge> graphLayout = new StaticLayout<Location, Edge>(graph, layoutTransformer);
        	// The size is the bounding box of points plus 2 pixels (see getEstimatedLayoutSize),
        	// and it also becomes the viewer's preferred size.
        	graphLayout.setSize(this.getEstimatedLayoutSize(points));

        	VisualizationViewer<Location,Edge> viewer = new VisualizationViewer<Location,Edge>(graphLayout);
            viewer.setPreferredSize(viewer.getGraphLayout().getSize());
            viewer.getRenderContext().setVertexLabelTransformer(new ToStringLabeller());
            viewer.getRenderer().setVertexLabelRenderer(new LocationLabelRenderer());
            viewer.setBackground(Color.WHITE);
            viewer.getRenderContext().setVertexFillPaintTransformer(locationPaintTransformer);
            viewer.getRenderContext().setVertexShapeTransformer(locationShapeTransformer);
            viewer.getRenderer().setEdgeRenderer(edgeRenderer);
            viewer.getRenderer().setEdgeLabelRenderer(edgeLabelRenderer);
            viewer.getRenderContext().setEdgeLabelTransformer(edgeLabelTransformer);
            
            // Each instance's table wraps its own heap entry, keyed by the same id that
            // updateVariableTable uses.
            GUITableModel tableModelT = new GUITableModel(heap.get(templateId));
            variableTables.put(templateId, tableModelT);
            
            JTable tableT= new JTable(tableModelT);
            JScrollPane tablePaneT = new JScrollPane(tableT);
            tablePaneT.setPreferredSize(new Dimension(200, 300));
            tablePaneT.setBorder(BorderFactory.createTitledBorder(description));
            tablePaneT.revalidate();
            tabbedPane.addTab(tabDescription, tablePaneT);

            JPanel templatePanel = new JPanel();
            templatePanel.add(viewer);
            
            templatePanel.setBackground(Color.WHITE);
            templatePanel.revalidate();
            Border blackline = BorderFactory.createLineBorder(Color.BLACK);
            templatePanel.setBorder(BorderFactory.createTitledBorder(blackline, description));
            
            templatePanel.setDoubleBuffered(true);
            templatesPanel.setDoubleBuffered(true);
            templatesPanel.add(templatePanel);
            
            // The same points list is captured, so every resize refits to the bounds computed
            // here.
            viewer.addComponentListener(new ResizeAdapter(viewer, points));
            // The viewer may have no size yet at this point; a zero dimension keeps that axis at
            // scale 1.0, and the resize listener refits later.
            this.zoomAndFitToLayout(viewer, points);
        }
	}
    
    /**
     * Scales the view by the smaller of the view-to-layout ratios on each axis, then translates it
     * so the layout centre lands at the view centre. For example, a 400×300 view and an 800×400
     * layout give min(0.5, 0.75) = 0.5.
     */
    protected void zoomAndFitToLayout(VisualizationViewer<Location, Edge> viewer, Collection<Point2D> points) {
        double scaleCoef = 1.0;
        MutableTransformer viewTransformer = viewer.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW);
        
        Dimension layoutSize = viewer.getGraphLayout().getSize();
        // if for some reason, getGraphLayout().getSize() would return null,
        // we need to create a new Dimension
        if (layoutSize == null)
            layoutSize = new Dimension();
        
        Dimension viewSize = viewer.getSize();
        double scaleWidth = 1.0;
        double scaleHeight = 1.0;
        double resultingScale = 1.0;
        
        // A zero width or height on either side leaves that axis at 1.0, which avoids dividing by
        // zero and a zero scale.
        if (viewSize.getWidth() != 0 && layoutSize.getWidth() != 0)
            scaleWidth = viewSize.getWidth() / layoutSize.getWidth();
        if (viewSize.getHeight() != 0 && layoutSize.getHeight() != 0)
            scaleHeight = viewSize.getHeight() / layoutSize.getHeight();
        
        // use the smaller of two scales
        resultingScale = Math.min(scaleWidth, scaleHeight) * 1.0;
        
        // scale the view by the resulting scale
        viewTransformer.setScale(resultingScale, resultingScale, viewer.getCenter());
        
        // reset translation of the view
        viewTransformer.setTranslate(0.0, 0.0);
        
        // get centre of the graph (0,0 corner of the view is in the top left)
        Point2D.Double layoutCorner = this.getTopLeftCoordinates(points);
        // The centre is the top-left bounding point plus half the layout size; for example, corner
        // (88,28) and size 400×200 give (288,128).
        Point2D.Double layoutCenter = new Point2D.Double(layoutCorner.getX() + layoutSize.getWidth() / 2.0, layoutCorner.getY() + layoutSize.getHeight() / 2.0);
        
        // The centre is mapped through the already scaled view transform, so the translation below
        // is expressed in view pixels.
        Point2D p = viewTransformer.transform(layoutCenter);

        // translate the view by the exact amount to center the graph
        viewTransformer.setTranslate(viewSize.getWidth() / 2.0 - p.getX(), viewSize.getHeight() / 2.0 - p.getY());
        viewer.revalidate();
    }

    /**
     * Keeps one viewer and its bounding points so that each resize refits that viewer alone.
     */
    public class ResizeAdapter extends ComponentAdapter {
    	private VisualizationViewer<Location, Edge> viewer;
    	private Collection<Point2D> points;
    	
    	public ResizeAdapter(VisualizationViewer<Location, Edge> viewer, Collection<Point2D> points) {
    		this.viewer = viewer;
    		this.points = points;
    	}
    	
		@Override
		public void componentResized(ComponentEvent e) {
			zoomAndFitToLayout(viewer, points);
		}
    }
    
    /**
     * The minimum x and minimum y are found separately and may come from different points. An
     * empty collection returns (Integer.MAX_VALUE, Integer.MAX_VALUE).
     */
    protected Point2D.Double getTopLeftCoordinates(Collection<Point2D> points) {
    	double x = Integer.MAX_VALUE;
    	double y = Integer.MAX_VALUE;
    	for(Point2D point : points) {
    		if (point.getX() < x)
    			x = point.getX();
    		if (point.getY() < y)
    			y = point.getY();
    	}
    	return new Point2D.Double(x, y);
    }
    
    /**
     * Returns the bounding box plus 2 pixels, truncated to int; for example, x from 88 to 300 and
     * y from 28 to 140 give 214×114. With no points the differences are hugely negative, and the
     * int cast yields Integer.MIN_VALUE.
     */
    protected Dimension getEstimatedLayoutSize(Collection<Point2D> points) {
    	double xMin = Integer.MAX_VALUE;
    	double yMin = Integer.MAX_VALUE;
    	
    	double xMax = Integer.MIN_VALUE;
    	double yMax = Integer.MIN_VALUE;
    	double offset = 2.0;
    	for(Point2D point : points) {
    		if (point.getX() < xMin)
    			xMin = point.getX();
    		if (point.getY() < yMin)
    			yMin = point.getY();
    		if (point.getX() > xMax)
    			xMax = point.getX();
    		if (point.getY() > yMax)
    			yMax = point.getY();
    	}
    	return new Dimension((int)(xMax - xMin + offset), (int)(yMax - yMin + offset));
    }
    
	/**
	 * Runs on the event thread. It finds the instance's template by name and then the location by
	 * id, so the templates and instances fields must already be set by setTalvitecModel. An
	 * unknown location id changes nothing and does not repaint.
	 */
	public void updateCurrentLocation(
			final int templateId,
			final String locationId) {

		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				String templateName = instances.get(templateId);
				Location location = templates.get(templateName).getLocation(locationId);
				if (location != null) {
					if (locationPaintTransformers.get(templateId) != null)
						locationPaintTransformers.get(templateId).setCurrentLocation(location);
					templatesPanel.repaint();
				}
			}
		});
	}

	/**
	 * Takes the Location object directly and repaints even when no transformer exists for the id.
	 */
	public void updateCurrentLocation(
			final int templateId,
			final Location location) {

		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				if (locationPaintTransformers.get(templateId) != null)
					locationPaintTransformers.get(templateId).setCurrentLocation(location);
				templatesPanel.repaint();
			}
		});
	}
	
	/**
	 * fireTableDataChanged makes the JTable re-read its whole model; queuing it keeps every Swing
	 * change on the event thread.
	 */
	public void updateVariableTable(final int templateId) {

		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				if (variableTables.get(templateId) != null) {
					variableTables.get(templateId).fireTableDataChanged();
				}
                                tabbedPane.repaint();
			}
		});
	}
	
	/**
	 * Reads the location's own "x" and "y" attributes.
	 */
	protected static Point2D.Double getLocationPosition(Location location) {
		return getLocationPosition(location, "");
	}
	
	/**
	 * The prefix selects which coordinate pair to read, such as "name_". A missing attribute gives
	 * 0, and non-numeric text makes parseDouble throw NumberFormatException.
	 */
	protected static Point2D.Double getLocationPosition(Location location, String prefix) {
		double x = 0.0;
		double y = 0.0;
		if (location.getAttributeValue(prefix + "x") != null)
			x = Double.parseDouble(location.getAttributeValue(prefix + "x"));
		if (location.getAttributeValue(prefix + "y") != null)
			y = Double.parseDouble(location.getAttributeValue(prefix + "y"));
		return new Point2D.Double(x, y);
	}
	
	/**
	 * Same lookup for edge label positions; the prefix is one of "sync_", "guard_", "select_" or
	 * "update_".
	 */
	protected static Point2D.Double getEdgePosition(Edge edge, String prefix) {
		double x = 0.0;
		double y = 0.0;
		if (edge.getAttributeValue(prefix + "x") != null)
			x = Double.parseDouble(edge.getAttributeValue(prefix + "x"));
		if (edge.getAttributeValue(prefix + "y") != null)
			y = Double.parseDouble(edge.getAttributeValue(prefix + "y"));
		return new Point2D.Double(x, y);
	}
    
    /**
     * The engine is built from the model string before its templates, instances, instance names
     * and heap are read, and only then are the views built. A later call replaces all of them.
     */
    public void setTalvitecModel(String talvitecModel) {
    	engine = new DummyEngine(talvitecModel);
    	templates = engine.getTemplates();
        instances = engine.getInterpreter().getTemplates();
        heap = engine.getInterpreter().getHeap();
        
        initializeTemplateGraphs(templates, instances, engine.getInterpreter().getInstanceNames(), heap);
    }
    
	/**
	 * The data is replaced on the caller's thread and the refresh is queued. The call is ignored
	 * before initialization or for an id that has no table.
	 */
	public void updateVariableTable(final int templateId, final HashMap<String, Object> data)
    {
        if (variableTables != null && variableTables.containsKey(templateId))
        {
            variableTables.get(templateId).setData(data);
            updateVariableTable(templateId);
        }
    }
    
    /**
     * Requires setTalvitecModel to have created the engine first.
     */
    public boolean checkGoal(String newGoal)
    {
        return engine.checkGoal(newGoal);
    }
    
        /**
         * The panel exists from construction but stays empty until initializeTemplateGraphs has
         * run.
         */
        public JPanel getTamplatesPanel() {
        return templatesPanel;
    }
        /**
         * Null until initializeTemplateGraphs creates the tab pane.
         */
        public JTabbedPane getVariablesPane(){
            return tabbedPane;
        }
}
