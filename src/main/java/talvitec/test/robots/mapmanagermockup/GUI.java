package talvitec.test.robots.mapmanagermockup;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.algorithms.layout.StaticLayout;
import edu.uci.ics.jung.graph.SparseMultigraph;
import edu.uci.ics.jung.visualization.GraphZoomScrollPane;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;
import edu.uci.ics.jung.visualization.control.PickingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.ScalingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.TranslatingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.ViewScalingControl;
import edu.uci.ics.jung.visualization.decorators.EdgeShape;
import edu.uci.ics.jung.visualization.decorators.ToStringLabeller;
import edu.uci.ics.jung.visualization.renderers.BasicVertexLabelRenderer;
import edu.uci.ics.jung.visualization.transform.MutableTransformer;
import edu.uci.ics.jung.visualization.transform.shape.GraphicsDecorator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.commons.collections15.Transformer;

/**
 * GUI of the system, contains both main window and map visualization elements.
 */
public class GUI {
	
	/**
	 * GUI window instance
	 */
	private GUIWindow window;
	
	/**
	 * Instance of GUI's controller
	 */
	private MapManager mapManager;
	
	/**
	 * Current map graph
	 */
	private SparseMultigraph<MapPoint, MapEdge> graph;
	
	/**
	 * Destinations that allow switching
	 */
	private LinkedHashSet<MapPoint> switchableDestinations;

	/**
	 * Edges that allow switching
	 */
	private LinkedHashSet<MapEdge> switchableEdges;
	
	
	/**
	 * Visualization viewer for displaying the map graph
	 */
	private VisualizationViewer<MapPoint, MapEdge> viewer;
	

	// JUNG librares specific objects //
	/**
	 * Graph mouse handler
	 */
	private DefaultModalGraphMouse<MapPoint, MapEdge> graphMouse;
	
	/**
	 * Transformer for node locations (coordinates)
	 */
	private NodeLayoutTransformer nodeLayoutTransformer;
	
	/**
	 * Transformer for node colors
	 */
	private NodePaintTransformer nodePaintTransformer;
	
	/**
	 * Transformer for node shapes
	 */
	private NodeShapeTransformer nodeShapeTransformer;
	
	/**
	 * Transformer for edge colors
	 */
	private EdgePaintTransformer edgePaintTransformer;

	/**
	 * Transformer for the edge colors
	 */
	private class EdgePaintTransformer implements Transformer<MapEdge, Paint> {

		/**
		 * Default color for edges when source is null.
		 */
        private final Color DEFAULT_EDGE_COLOR = Color.LIGHT_GRAY.brighter();
        
        /**
         * Color for regular (enabled) edges
         */
        private final Color REGULAR_EDGE_COLOR = Color.BLACK;
        
        /**
         * Color for edges used by robot 0
         */
        private final Color RID_0_COLOR = Color.RED;
        
        /**
         * Color for edges used by robot 1
         */
        private final Color RID_1_COLOR = Color.CYAN;

        
		/**
		 * Order matters: robot use is checked before the enabled flag, so an edge held by robot 0
		 * or 1 keeps that robot's color even while disabled. Ids other than 0 and 1 fall through
		 * to the enabled check.
		 */
		@Override
		public Paint transform(MapEdge edge) {
			// JUNG may ask for a paint with no edge; the pale default is then used.
			if (edge == null)
				return DEFAULT_EDGE_COLOR;
		
			// highlight edges used by single or more robots
			if (edge.getUsedBy() == 0)
				return RID_0_COLOR;

			if (edge.getUsedBy() == 1)
				return RID_1_COLOR;

			
			// Disabled edges, including those used by robots other than 0 and 1, are drawn in the
			// same pale color as a null edge.
			if (!edge.isEnabled())
				return DEFAULT_EDGE_COLOR;
			
			return REGULAR_EDGE_COLOR;
		}
	}

	/**
	 * Renderer for the node's location labels.
	 *
	 */
	private class LocationLabelRenderer extends BasicVertexLabelRenderer<MapPoint, MapEdge> {

		/**
		 * Color of the node label
		 */
		private final Color NODE_LABEL_COLOR = Color.BLACK;
		
		/**
		 * Font for the location (node label)
		 */
		final Font font = new Font("Sans Serif", Font.PLAIN, 16);
		
		@Override
		public void labelVertex(RenderContext<MapPoint, MapEdge> rc,
				Layout<MapPoint, MapEdge> layout, MapPoint vertex, String label) {
			GraphicsDecorator g = rc.getGraphicsContext();
			Point2D p = layout.transform(vertex);

			Component c = prepareRenderer(rc, rc.getVertexLabelRenderer(), label,
					rc.getPickedVertexState().isPicked(vertex), vertex);

			c.setForeground(NODE_LABEL_COLOR);
			c.setFont(font);

			int offsetX = 0;
			int offsetY = 0;

			// A node used as a destination is drawn as the 32 px circle around its location, so
			// its label sits near the center. Other labels are lifted 32 px above the point.
			if (vertex.getUsedAsDestBy() > -1) {

				offsetY = -9;
				offsetX = -9;
			} else {
				offsetX = -5;
				offsetY = -32;
			}

			// The coordinates are cast to int, so labels snap to whole pixels.
			g.draw(c, rc.getRendererPane(), (int) p.getX() + offsetX, (int) p.getY() + offsetY,
					(int) c.getPreferredSize().getWidth(), (int) c.getPreferredSize().getHeight(),
					true);

		}
	}
	
	
	
	/***
	 * Transformer for the node coordinates. Simply creates a Point2D object from node's x and y coordinates.
	 *
	 */
	private class NodeLayoutTransformer implements Transformer<MapPoint, Point2D> {
		@Override
		public Point2D transform(MapPoint node) {
			// Map units are scaled by 100, e.g. node (2, 3) is laid out at (200, 300). The 400x400
			// layout size set later therefore fits coordinates 0..4.
			return new Point2D.Double(node.getX()*100, node.getY()*100);
		}
	}

	/**
	 * Transformer for node colors. Colors nodes differently for parking nodes, source nodes and destination nodes, and enabled/disabled destination nodes.
	 *
	 */
	private class NodePaintTransformer implements Transformer<MapPoint, Paint> {

        private final Color DEFAULT_NODE_COLOR = Color.LIGHT_GRAY.brighter();
        
        private final Color REGULAR_NODE_COLOR = Color.BLUE;

        private final Color PARKING_NODE_COLOR = Color.GREEN;


        private final Color SOURCE_NODE_COLOR = Color.MAGENTA;


        private final Color DESTINATION_NODE_COLOR = Color.ORANGE;
        
        private final Color RID_0_SRC_COLOR = new Color(160,128,128);
        private final Color RID_0_DEST_COLOR = Color.RED.brighter();
        
        private final Color RID_1_SRC_COLOR = new Color(128,160,160);
        private final Color RID_1_DEST_COLOR = Color.CYAN.brighter();

        
		@Override
		public Paint transform(MapPoint node) {
			if (node == null)
				return DEFAULT_NODE_COLOR;
		
			// Priority: destination use, then source use, then disabled, then point type. A node
			// that is both a destination and a source for robots shows the destination color.
			if (node.getUsedAsDestBy() == 0)
				return RID_0_DEST_COLOR;

			if (node.getUsedAsDestBy() == 1)
				return RID_1_DEST_COLOR;
			
			if (node.getUsedAsSrcBy() == 0)
				return RID_0_SRC_COLOR;
			
			if (node.getUsedAsSrcBy() == 1)
				return RID_1_SRC_COLOR;

			
			// A disabled node loses its type color but keeps any robot-use color checked above.
			if (!node.isEnabled())
				return DEFAULT_NODE_COLOR;
			
			if (node.getPointType() == MapPoint.PointType.PARKING)
				return PARKING_NODE_COLOR;
			
			if (node.getPointType() == MapPoint.PointType.SOURCE)
				return SOURCE_NODE_COLOR;
			
			if (node.getPointType() == MapPoint.PointType.DESTINATION)
				return DESTINATION_NODE_COLOR;
			
			return REGULAR_NODE_COLOR;
		}
	}

	
	/**
	 * Transformer for node shapes. Shows large shapes for nodes used as destinations.
	 *
	 */
	private class NodeShapeTransformer implements Transformer<MapPoint, Shape> {

		private static final int NODE_SIZE = 16;

		/**
		 * NODE_SIZE/2 is the int 8, giving a 16 px circle centered on the vertex location;
		 * LARGE_NODE is the 32 px circle with the same center.
		 */
		private final Ellipse2D.Double REGULAR_NODE = new Ellipse2D.Double(-NODE_SIZE/2, -NODE_SIZE/2, NODE_SIZE, NODE_SIZE);
		private final Ellipse2D.Double LARGE_NODE = new Ellipse2D.Double(-NODE_SIZE, -NODE_SIZE, NODE_SIZE*2, NODE_SIZE*2);
		
		@Override
		public Shape transform(MapPoint node) {
			// SOURCE and DESTINATION type nodes always get the small circle, even when used as a
			// destination, so they never grow.
			if ((node.getPointType() == MapPoint.PointType.SOURCE)
				|| (node.getPointType() == MapPoint.PointType.DESTINATION))
				return REGULAR_NODE;
			
			if (node.getUsedAsDestBy() > -1)
				return LARGE_NODE;
			
			// An empty path draws nothing, so any other node that no robot uses as a destination
			// is invisible. Its label is still drawn.
			return new GeneralPath();
		}
	}

	
	
	/**
	 * Creates the GUI instance for the map of the given manager.
	 * 
	 * @param mapManager controller providing the map graph and switchable elements
	 */
	public GUI(MapManager mapManager) {

		// setupWindow only queues work on the event thread, so window and graphMouse are still
		// null when the constructor returns. Later invokeLater calls from this thread run after
		// it, in order.
		this.mapManager = mapManager;
		
		// get map graph
		graph = mapManager.getGraph();
		
		// get set of switchable destinations
		switchableDestinations = mapManager.getSwitchableDestinations();

		// get set of switchable edges
		switchableEdges = mapManager.getSwitchableEdges();

		
		// set up the window
		setupWindow();
	
	
	}
	
	/**
	 * Displays the supplied message without timeout.
	 * 
	 * @param message status message
	 */
	public void displayStatusBarMessage(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				window.displayStatusBarMessage(message);
			}
		});			
	}

	/**
	 * Displays the supplied message for selected duration and deletes it afterwards,
	 * unless another message has replaced it meanwhile.
	 * @param message message to display
	 * @param duration duration of message displaying in milliseconds
	 */
	public void displayStatusBarMessage(final String message, final int duration) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				window.displayStatusBarMessage(message, duration);
			}
		});			
	}
	
	
	
	/**
	 * Sets up GUI window's absolute properties.
	 */
	private void setupWindow() {		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				
				// get window instance
				window = new GUIWindow();
				
				// show window
				window.setVisible(true);

		
				// and setup menu exit event handler
				window.getMenuExit().addActionListener(new ActionListener() {
		            @Override
		            public void actionPerformed(ActionEvent event)  {
		                System.exit(0);
		            }
		        });
				
				
				window.displayStatusBarMessage("GUI initialized", 1000);
				
				
				
				// setup graph mouse handler
				graphMouse = new DefaultModalGraphMouse<MapPoint, MapEdge>() {
					
					/**
					 * Redefinition to load only the scaling and picking plugins
					 */
					@Override
					protected void loadPlugins() {
						// The translating plugin is created but never added, so dragging does not
						// pan the view.
						translatingPlugin = new TranslatingGraphMousePlugin();
				        // Modifier mask 0 means the mouse wheel zooms with no key held.
				        scalingPlugin = new ScalingGraphMousePlugin(new ViewScalingControl(), 0);
				        add(scalingPlugin);
				        add(new PickingGraphMousePlugin<MapPoint,MapEdge>() {
				        	
				        	// Dragging is swallowed so picked nodes cannot be moved off their
				        	// fixed map coordinates.
				        	@Override
						    public void mouseDragged(MouseEvent e) {}
				        	
				        	// The mouse press, which precedes the click, has already set the
				        	// picked state that is read here.
				        	@Override
				        	public void mouseClicked(MouseEvent e) {
				        		// get picked vertices (nodes)
				        		Set<MapPoint> pickedNodes = viewer.getPickedVertexState().getPicked();
				        		// handle node click event
				        		if ((pickedNodes != null) && (!pickedNodes.isEmpty()))
				        			onNodeClick(pickedNodes);

				        		
				        		// get picked edges
				        		Set<MapEdge> pickedEdges = viewer.getPickedEdgeState().getPicked();
				        		// handle edge click event
				        		if ((pickedEdges != null) && (!pickedEdges.isEmpty()))
				        			onEdgeClick(pickedEdges);
				        		
				        		// The pick is cleared after each click so every click acts on one
				        		// fresh selection and nothing stays highlighted.
				        		viewer.getPickedVertexState().clear();
				        		viewer.getPickedEdgeState().clear();
				        	}
				        	
				        });
					}
				};
				// Picking mode makes the modified picking plugin receive clicks.
				graphMouse.setMode(ModalGraphMouse.Mode.PICKING);
				

				

			}
		});		
		
	}

	
	/**
	 * Handles regular node click events
	 * @param nodes nodes that have been clicked
	 */
	private void onNodeClick(final Set<MapPoint> nodes) {
		
		// Clicks are ignored while the manager is busy.
		if (mapManager.isOccupied())
			return;

		// get picked node
		final MapPoint node = nodes.iterator().next();
				
		// destination selected
		if (switchableDestinations.contains(node)) {
					     		
			// if the node is enabled, disable it
			if (node.isEnabled())
				new Thread(new Runnable() {
					public void run() {						
						// The manager call runs on its own thread so the event thread is not
						// blocked. The enable/disable branch was chosen from the node state at
						// click time.
						mapManager.onDestinationRemoved(node);
						viewer.repaint();
					};
				}).start();
			else
			// else enable it
				new Thread(new Runnable() {
					public void run() {
						mapManager.onDestinationAdded(node);
						viewer.repaint();
					};
				}).start();
		
		}

	}
	
	
	/**
	 * Handles regular edge click events
	 * 
	 * @param edges edges that have been clicked
	 */
	private void onEdgeClick(final Set<MapEdge> edges) {
		
		// Only the first picked edge is handled, and only edges in switchableEdges. Other clicks
		// do nothing.
		if (mapManager.isOccupied())
			return;

		// get the edge object
		final MapEdge edge = edges.iterator().next();
		
		// switchable edge selected
		if (switchableEdges.contains(edge)) {
					     		
			// if the edge is enabled, disable it
			if (edge.isEnabled())
				new Thread(new Runnable() {
					public void run() {						
						// Runs off the event thread, like the node handlers. repaint itself may be
						// called from any thread.
						mapManager.onEdgeDisabled(edge);
						viewer.repaint();
					};
				}).start();
			else // edge has to be enabled
				new Thread(new Runnable() {
					public void run() {
						mapManager.onEdgeEnabled(edge);
						viewer.repaint();
					};
				}).start();
		
		}

	}

	
	/**
	 * Asks GUI to repaint the window contents
	 */
	public void repaint() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Must not run before initializeVisualization has created the viewer; queue order
				// on the event thread guarantees this only if that call was made first.
				viewer.repaint();
			}
		});
	}
	
	
	/**
	 * Invokes later the building of the map visualization (using JUNG library).
	 */
	public void initializeVisualization() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {


				// create node transformers
				nodePaintTransformer = new NodePaintTransformer();
				nodeLayoutTransformer = new NodeLayoutTransformer();
		        nodeShapeTransformer = new NodeShapeTransformer();
		        edgePaintTransformer = new EdgePaintTransformer();
		        
		        				
				// create static layout
				Layout<MapPoint, MapEdge> graphLayout = new StaticLayout<MapPoint, MapEdge>(graph, nodeLayoutTransformer);
				        		
				// Matches the ×100 coordinate scale; zoomAndFitToLayout uses this size, not the
				// node positions, to fit the map.
				graphLayout.setSize(new Dimension(400, 400));
					
				// create viewer with given layout
		        viewer = new VisualizationViewer<MapPoint, MapEdge>(graphLayout);
		        
		        // link the existing mouse handler
		        viewer.setGraphMouse(graphMouse);
		        

				viewer.setPreferredSize(new Dimension(400,400));
				
				viewer.setBackground(Color.WHITE);
				
				
		        
		        viewer.getRenderContext().setVertexFontTransformer(new Transformer<MapPoint, Font>() {
					final Font font = new Font("Sans Serif", Font.PLAIN, 16);
		        	@Override
					public Font transform(MapPoint node) {
		        		return font;
					}
				});
		        
		        // Draw and fill share one transformer, so each node's outline matches its fill.
		        viewer.getRenderContext().setVertexDrawPaintTransformer(nodePaintTransformer);
		        viewer.getRenderContext().setVertexFillPaintTransformer(nodePaintTransformer);
		        
		        viewer.getRenderContext().setVertexShapeTransformer(nodeShapeTransformer);
		        
		        

		        
		        viewer.getRenderContext().setVertexLabelTransformer(new ToStringLabeller());
		        
		        // and the custom renderer for location labels
		        viewer.getRenderer().setVertexLabelRenderer(new LocationLabelRenderer());

		        
		        viewer.getRenderContext().setEdgeDrawPaintTransformer( edgePaintTransformer);
				// Arrows use the same paint as their edges, so a robot's color covers the whole
				// edge.
				viewer.getRenderContext().setArrowDrawPaintTransformer(edgePaintTransformer);
				viewer.getRenderContext().setArrowFillPaintTransformer(edgePaintTransformer);

		        
		        viewer.getRenderContext().setEdgeShapeTransformer(new EdgeShape.Line());
		        
		        
		        GraphZoomScrollPane visPane = new GraphZoomScrollPane(viewer);
		        
		        // The pane goes below the map buttons in the panel's vertical BoxLayout.
		        window.getGraphPanel().add(visPane);
		        
		        
		        // Each resize refits the map to the new viewer size.
		        viewer.addComponentListener(new ResizeAdapter(viewer));

		        
		        // The viewer may still be 0x0 here; the zero checks below then keep scale 1, so
		        // the result is 0.8.
		        zoomAndFitToLayout(viewer);
		        
			}
            
		});
		
	}
	

	
	
	private class ResizeAdapter extends ComponentAdapter {
		private VisualizationViewer<MapPoint, MapEdge> viewer;
		
		
		public ResizeAdapter(VisualizationViewer<MapPoint, MapEdge> viewer) {
			this.viewer = viewer;
		}

		@Override
		public void componentResized(ComponentEvent e) {
			zoomAndFitToLayout(viewer);
		}
	}
	
	

	
	
	
	/**
	 *  This adjusts the Layer.VIEW transformer (layout->view) of
	 *  the supplied vv so that the graph is laid out in the visible area of
	 *  the VisualizationViewer.
	 */
	private void zoomAndFitToLayout(VisualizationViewer<MapPoint, MapEdge> viewer) {
	
		// Leaves a 20% margin around the fitted layout.
		double scaleCoef = 0.80; 
		
		// get reference to the multilayer transformer
		MutableTransformer viewTransformer = viewer.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW);
		
		// get graph layout size
		Dimension layoutSize = viewer.getGraphLayout().getSize();
		
		// A missing layout size is treated as 0x0, leaving both scales at 1.
		if (layoutSize == null)
			layoutSize = new Dimension();
		
		// get viewer size
		Dimension viewSize = viewer.getSize();
	
		// find scale for the graph that will scale it to the graph viewer panel
		double scaleWidth = 1, scaleHeight = 1, resultingScale = 1;
		if ((viewSize.getWidth() != 0) && (layoutSize.getWidth() != 0))
			scaleWidth = viewSize.getWidth() / layoutSize.getWidth();
		if ((viewSize.getHeight() != 0) && (layoutSize.getHeight() != 0))
			scaleHeight = viewSize.getHeight() / layoutSize.getHeight();
		
		// Example: a 600x400 view with a 400x400 layout gives 1.5 and 1.0; the smaller times 0.8
		// gives 0.8.
		resultingScale = Math.min(scaleWidth, scaleHeight) * scaleCoef;
				
		
		// 1. scale the graph accordingly
		viewTransformer.setScale(resultingScale, resultingScale, viewer.getCenter());
		
		
		// 2. now we have to center the graph using *view* coordinates
		viewTransformer.setTranslate(0, 0);
		
		// The translation is reset first so this transform applies only the scale. With scale 0.8,
		// the layout center (200, 200) maps to (160, 160). In a 600x400 view the translate becomes
		// (140, 40).
		Point2D.Double layoutCorner = new Point2D.Double(0,0);
		    Point2D.Double layoutCenter = new Point2D.Double(
		    layoutCorner.getX()+layoutSize.getWidth()/2,
		    layoutCorner.getY()+layoutSize.getHeight()/2
		    );
		    Point2D p = viewTransformer.transform(layoutCenter);
		    viewTransformer.setTranslate(
		    	viewSize.getWidth()/2 - p.getX(),
		    	viewSize.getHeight()/2 - p.getY()
		    );
		  
		    
		viewer.revalidate();

	}




}
