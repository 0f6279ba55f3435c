/*
 * Shows the MapManager's graph in a Swing window and lets the user switch destination nodes and
 * edges on or off by clicking them. The constructor takes the graph and the two switchable sets
 * from MapManager and queues the window and mouse setup on the event dispatch thread;
 * initializeVisualization then queues creation of the viewer, which uses that window and mouse, so
 * it relies on invokeLater running tasks in order. The inner transformers colour and place nodes
 * and edges from their robot-usage, enabled and type state at every repaint. Clicks are checked
 * against the switchable sets and handed to MapManager on a new thread, followed by a repaint.
 */
package talvitec.test.robots.mapmanager;

import edu.uci.ics.jung.algorithms.layout.StaticLayout;
import edu.uci.ics.jung.graph.SparseMultigraph;
import edu.uci.ics.jung.visualization.GraphZoomScrollPane;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;
import edu.uci.ics.jung.visualization.control.PickingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.ScalingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.TranslatingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.ViewScalingControl;
import edu.uci.ics.jung.visualization.decorators.EdgeShape;
import edu.uci.ics.jung.visualization.decorators.ToStringLabeller;
import edu.uci.ics.jung.visualization.transform.MutableTransformer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.commons.collections15.Transformer;

/**
 * GUI for the MapManager
 */
public class GUI {
	
	/**
	 * Created on the event dispatch thread by setupWindow; the other queued tasks and the status
	 * bar methods read it from there.
	 */
	private GUIWindow window;
	
	private MapManager mapManager;
	
	private SparseMultigraph<MapPoint, MapEdge> graph;
		
	/**
	 * Only nodes in this set react to a click; any other picked node is ignored.
	 */
	private LinkedHashSet<MapPoint> switchableDestinations;
	
	/**
	 * Only edges in this set react to a click.
	 */
	private LinkedHashSet<MapEdge> switchableEdges;
	
	/**
	 * Null until the task queued by initializeVisualization has run, so repaint and the click
	 * handlers need that method called first.
	 */
	private VisualizationViewer<MapPoint, MapEdge> viewer;
	
	private DefaultModalGraphMouse<MapPoint, MapEdge> graphMouse;
	
	private NodeLayoutTransformer nodeLayoutTransformer;
	
	private NodePaintTransformer nodePaintTransformer;
	
	private NodeShapeTransformer nodeShapeTransformer;
	
	private EdgePaintTransformer edgePaintTransformer;
	
	/**
	 * Transforms the paint color of the edges during rendering
	 *
	 */
	private class EdgePaintTransformer implements Transformer<MapEdge, Paint> {
		
		private final Color DEFAULT_EDGE_COLOR = Color.LIGHT_GRAY;
		
		private final Color REGULAR_EDGE_COLOR = Color.BLACK;
		
		private final Color RID_0_COLOR = Color.RED;
	
		private final Color RID_1_COLOR = Color.CYAN;
		
		@Override
		public Paint transform(MapEdge edge) {
			// Robot use is checked before the enabled flag, so an edge used by robot 0 is red even
			// when disabled; usedBy -1, the MapEdge default, means unused, e.g. usedBy -1 and
			// disabled gives light gray.
			if (edge == null)
				return DEFAULT_EDGE_COLOR;
			if (edge.getUsedBy() == 0)
				return RID_0_COLOR;
			if (edge.getUsedBy() == 1)
				return RID_1_COLOR;
			if (!edge.isEnabled())
				return DEFAULT_EDGE_COLOR;
			return REGULAR_EDGE_COLOR;
		}
		
	}
	
	/**
	 * Transform an {@link MapPoint} object to a new layout {@link Point2D}
	 *
	 */
	private class NodeLayoutTransformer implements Transformer<MapPoint, Point2D> {
		
		@Override
		public Point2D transform(MapPoint node) {
			// Map coordinates are scaled by 100 into layout space, e.g. a point at (2, 3) is
			// placed at (200, 300).
			return new Point2D.Double(node.getX()*100, node.getY()*100);
		}
		
	}
	
	/**
	 * Transforms the paint color of the nodes (i.e. {@link MapPoint} objects) during rendering
	 *
	 */
	private class NodePaintTransformer implements Transformer<MapPoint, Paint> {
		
		private final Color DEFAULT_NODE_COLOR = Color.LIGHT_GRAY;
		
		private final Color REGULAR_NODE_COLOR = Color.BLUE;
	
		private final Color PARKING_NODE_COLOR = Color.GREEN;
		
		private final Color SOURCE_NODE_COLOR = Color.MAGENTA;
		
		private final Color DESTINATION_NODE_COLOR = Color.ORANGE;
		
		private final Color RID_0_SRC_COLOR = new Color(160, 128, 128);
		private final Color RID_0_DEST_COLOR = Color.RED.brighter();
		
		private final Color RID_1_SRC_COLOR = new Color(128, 160, 160);
		private final Color RID_1_DEST_COLOR = Color.CYAN.brighter();
		

		@Override
		public Paint transform(MapPoint node) {
			if (node == null)
				return DEFAULT_NODE_COLOR;
			// Destination use wins over source use, and both win over enabled and type; e.g. a
			// node that is robot 1's destination and robot 0's source is shown in the brighter
			// cyan.
			if (node.getUsedAsDestBy() == 0)
				return RID_0_DEST_COLOR;
			if (node.getUsedAsDestBy() == 1)
				return RID_1_DEST_COLOR;
			if (node.getUsedAsSrcBy() == 0)
				return RID_0_SRC_COLOR;
			if (node.getUsedAsSrcBy() == 1)
				return RID_1_SRC_COLOR;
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
	 * Transforms the shape of the nodes (i.e. {@link MapPoint} objects) during rendering
	 *
	 */
	private class NodeShapeTransformer implements Transformer<MapPoint, Shape> {	
		
		private static final int NODE_SIZE = 16;
		
		/**
		 * Centred on the origin so the circle sits on the node position, spanning -8 to 8 on both
		 * axes; one instance is shared by every node.
		 */
		private final Ellipse2D.Double REGULAR_NODE = new Ellipse2D.Double(-NODE_SIZE/2, -NODE_SIZE/2, NODE_SIZE, NODE_SIZE);
		
		@Override
		public Shape transform(MapPoint node) {
			return REGULAR_NODE;
		}
		
	}
	
	/**
	 * The graph and both switchable sets are those MapManager returns, so its changes to them show
	 * up at the next repaint.
	 */
	public GUI(MapManager mapManager) {
		this.mapManager = mapManager;
		this.graph = mapManager.getGraph();
		this.switchableDestinations = mapManager.getSwitchableDestinations();
		this.switchableEdges = mapManager.getSwitchableEdges();
		setupWindow();
	}
	
	/**
	 * Thread safe method to use the status bar
	 * 
	 * @param message
	 */
	public void displayStatusBarMessage(final String message) {
		// Queued on the event dispatch thread because the window's label is a Swing component and
		// this may be called from MapManager's worker threads.
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() { 
				window.displayStatusBarMessage(message);
		    }
		});
	}
	
	/**
	 * Thread safe method to use the status bar
	 * 
	 * @param message
	 */
	public void displayStatusBarMessage(final String message, final int duration) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() { 
				// duration is in milliseconds; GUIWindow clears the text afterwards only if it
				// still shows this same message.
				window.displayStatusBarMessage(message, duration);
		    }
		});
	}
	
	private void setupWindow() {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {  
		    	window = new GUIWindow();
				window.setVisible(true);
				window.getMenuExit().addActionListener(new ActionListener() {
					@Override public void actionPerformed(ActionEvent event) {
						// Ends the whole JVM, not just the window.
						System.exit(0);
					}
				});
				window.displayStatusBarMessage("GUI initialized", 1000);
				
				graphMouse = new DefaultModalGraphMouse<MapPoint, MapEdge>() {
					@Override protected void loadPlugins() {
						translatingPlugin = new TranslatingGraphMousePlugin();
				        // Modifier mask 0 lets the mouse wheel zoom the view without holding any
				        // key.
				        scalingPlugin = new ScalingGraphMousePlugin(new ViewScalingControl(), 0);
					    add(scalingPlugin);
						add(new PickingGraphMousePlugin<MapPoint, MapEdge>() {
							
							// Empty so a drag neither moves nodes nor starts a rubber-band
							// selection.
							public void mouseDragged(MouseEvent e) {};
							public void mouseClicked(MouseEvent e) {
								// The picking plugin has already picked what lies under the
								// pointer on mouse press, so the click reads that selection.
								Set<MapPoint> pickedNodes = viewer.getPickedVertexState().getPicked();
								if (pickedNodes != null && !pickedNodes.isEmpty())
									onNodeClick(pickedNodes);
								Set<MapEdge> pickedEdges = viewer.getPickedEdgeState().getPicked();
								if (pickedEdges != null && !pickedEdges.isEmpty())
									onEdgeClick(pickedEdges);
								// Clearing both selections keeps a pick from carrying over into
								// the next click.
								viewer.getPickedVertexState().clear();
								viewer.getPickedEdgeState().clear();
							}
							
						});
					}
				};
				graphMouse.setMode(ModalGraphMouse.Mode.PICKING);				
		    }
		});
	}
	
	/**
	 * Called when the user clicked a node
	 * 
	 * @param nodes the set of nodes picked
	 */
	private void onNodeClick(Set<MapPoint> nodes) {
		// Clicks are ignored while MapManager is occupied, so only one change runs at a time.
		if (mapManager.isOccupied())
			return;
		// Only the first node of the picked set is acted on.
		MapPoint node = nodes.iterator().next();
		if (switchableDestinations.contains(node)) {
			// An enabled destination is removed, a disabled one is added back, so each click
			// toggles it.
			if (node.isEnabled()) {
				// MapManager runs on its own thread so the event dispatch thread is not blocked;
				// the repaint follows once the change is done.
				new Thread(new Runnable() { @Override public void run() {
					mapManager.onDestinationRemoved(node);
					viewer.repaint();
				}}).start();
			} else {
				new Thread(new Runnable() { @Override public void run() {
					mapManager.onDestinationAdded(node);
					viewer.repaint();
				}}).start();
			}
		}
	}
	
	/**
	 * Called when the user clicked an edge
	 * 
	 * @param edges the set of edges picked
	 */
	private void onEdgeClick(Set<MapEdge> edges) {
		if (mapManager.isOccupied())
			return;
		MapEdge edge = edges.iterator().next();
		if (switchableEdges.contains(edge)) {
			// Same toggle as for nodes: an enabled edge is disabled, a disabled one enabled.
			if (edge.isEnabled()) {
				new Thread(new Runnable() { @Override public void run() {
					mapManager.onEdgeDisabled(edge);
					viewer.repaint();
				}}).start();				
			} else {
				new Thread(new Runnable() { @Override public void run() {
					mapManager.onEdgeEnabled(edge);
					viewer.repaint();
				}}).start();
			}
		}
	}
	
	/**
	 * Thread safe method to repaint the visualization
	 */
	public void repaint() {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() { 
				viewer.repaint();
		    }
		});
	}
	
	/**
	 * Initiates the visualization of the internal graph
	 */
	public void initializeVisualization() {
		
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
		    	nodePaintTransformer = new NodePaintTransformer();
		    	nodeLayoutTransformer = new NodeLayoutTransformer();
		    	nodeShapeTransformer = new NodeShapeTransformer();
		    	edgePaintTransformer = new EdgePaintTransformer();
	
				// The graph layout engine
		    	StaticLayout<MapPoint, MapEdge> graphLayout = new StaticLayout<MapPoint, MapEdge>(graph, nodeLayoutTransformer);
		    	// zoomAndFitToLayout fits this declared size, not the node positions, so nodes
		    	// placed beyond 400 lie outside the fitted area.
		    	graphLayout.setSize(new Dimension(400, 400));
		    	
				// Initialize 2D visualization viewer
		    	viewer = new VisualizationViewer<MapPoint, MapEdge>(graphLayout);
		    	
				// graphMouse comes from the task setupWindow queued earlier, which has run by now.
				viewer.setGraphMouse(graphMouse);

		    	
		    	viewer.setPreferredSize(new Dimension(600, 600));
		    	
		    	viewer.setBackground(Color.WHITE);

		    	// Outline and fill use the same transformer, so each node is one solid colour.
		    	viewer.getRenderContext().setVertexDrawPaintTransformer(nodePaintTransformer);

		    	viewer.getRenderContext().setVertexFillPaintTransformer(nodePaintTransformer);

		    	viewer.getRenderContext().setVertexShapeTransformer(nodeShapeTransformer);

		    	// Node labels come from MapPoint's toString.
		    	viewer.getRenderContext().setVertexLabelTransformer(new ToStringLabeller());

		    	viewer.getRenderContext().setEdgeDrawPaintTransformer(edgePaintTransformer);
		    	

		    	// Arrowheads take the edge colour, so direction markers match the line.
		    	viewer.getRenderContext().setArrowDrawPaintTransformer(edgePaintTransformer);
		    	viewer.getRenderContext().setArrowFillPaintTransformer(edgePaintTransformer);
		    	
		    	// Edges are drawn straight, with no curving for parallel edges.
		    	viewer.getRenderContext().setEdgeShapeTransformer(new EdgeShape.Line());
		    	
		    	
				// The zoomable component and the scrollpane
				final GraphZoomScrollPane visPane = new GraphZoomScrollPane(viewer);
		    	
		    	// The window comes from setupWindow's task, which was queued before this one.
		    	window.getGraphPanel().add(visPane);
		    	
		    	// The view is refitted on every resize, so the whole layout stays visible.
		    	viewer.addComponentListener(new ResizeAdapter(viewer));
		    	
		    	zoomAndFitToLayout(viewer);
				
		    }
		});
	}
	
	/**
	 * Zooms and centers the visualization to fit the whole layout
	 * 
	 * @param viewer visualization viewer
	 */
	private void zoomAndFitToLayout(VisualizationViewer<MapPoint, MapEdge> viewer) {
		// Keeps the fitted layout at 80 % of the view, leaving a margin.
		double scaleCoef = 0.80;
		
		MutableTransformer viewTransformer = viewer.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW);
		
		Dimension layoutSize = viewer.getGraphLayout().getSize();
		// A missing layout size counts as zero, which leaves the scale factors at 1.0.
		if (layoutSize == null)
			layoutSize = new Dimension();
		Dimension viewSize = viewer.getSize();
		
		// Calculate new scale
		double scaleWidth = 1.0;
		double scaleHeight = 1.0;
		double resultingScale = 1.0;
		// Zero sizes, e.g. before the viewer has been laid out, leave the factor at 1.0, giving a
		// scale of 0.8.
		if (viewSize.getWidth() != 0 && layoutSize.getWidth() != 0)
			scaleWidth = viewSize.getWidth()/layoutSize.getWidth();
		if (viewSize.getHeight() != 0 && layoutSize.getHeight() != 0)
			scaleHeight = viewSize.getHeight()/layoutSize.getHeight();
		// The smaller factor fits both axes; e.g. a 600x600 view and 400x400 layout give 1.5 each,
		// times 0.8 is 1.2.
		resultingScale = Math.min(scaleWidth, scaleHeight)*scaleCoef;
		// The translation this sets around the viewer centre is discarded by the next line,
		// leaving a plain scale.
		viewTransformer.setScale(resultingScale, resultingScale, viewer.getCenter());
		// Reset translation
		viewTransformer.setTranslate(0, 0);
		// calculate new center
		Point2D.Double layoutCorner = new Point2D.Double(0, 0);
		Point2D.Double layoutCenter = new Point2D.Double(layoutCorner.getX() + layoutSize.getWidth()/2,
				layoutCorner.getY() + layoutSize.getHeight()/2);
		// Finds where the layout centre falls after scaling; e.g. (200, 200) at scale 1.2 becomes
		// (240, 240).
		Point2D p = viewTransformer.transform(layoutCenter);
		// Moves that point to the middle of the view; in the example the shift is 300 - 240 = 60
		// on each axis.
		viewTransformer.setTranslate(viewSize.getWidth()/2  - p.getX(), viewSize.getHeight()/2  - p.getY());
		
		viewer.revalidate();
	}
	
	/**
	 * Component adapter that calls zoomAndFitToLayout when the component is resized
	 */
	private class ResizeAdapter extends ComponentAdapter {
		private VisualizationViewer<MapPoint, MapEdge> viewer;
		public ResizeAdapter(VisualizationViewer<MapPoint, MapEdge> viewer) {
			this.viewer = viewer;
		}
		@Override
		public void componentResized(ComponentEvent e) {
			// Uses the viewer given at construction, the same one this adapter listens to.
			zoomAndFitToLayout(viewer);
		}
	}
	
}
