package talvitec.test.robots.robot;

import elteto.engine.ElteToEngine;
import elteto.engine.Synchronizer;
import elteto.utility.Utility;

import java.io.IOException;
import java.util.HashMap;

public class RobotSynchronizer implements Synchronizer {
	private ElteToEngine engine;
	private int sDestUpdateChan;
	private int sPosUpdateChan;
	private int sAddDestChan;
	private int sRemDestChan;
	private int sAddEdgeChan;
	private int sRemEdgeChan;
	private int sAddLocChan;
	private int sRemLocChan;
	private int posUpdateChan;
	private int updateDestChan;
	private int updatePositionChan;
	private int waitingChan;
	private int jobRequestChan;
	private int jobResponseChan;
	private int addDestinationChan;
	private int remDestinationChan;
	private int addEdgeChan;
	private int remEdgeChan;
	private int addLocationChan;
	private int remLocationChan;
	
	public RobotSynchronizer(ElteToEngine engine) {
		this.engine = engine;
		
		// Get the channels of interest and register the engine interest on them.
		// Make sure you have the right channel name, otherwise the registration
		// might fail or you might register the wrong channel.
		updatePositionChan = engine.getChannel("update_position");
		waitingChan = engine.getChannel("waiting");
		jobRequestChan = engine.getChannel("jobRequest");
		jobResponseChan = engine.getChannel("jobResponse");
		sDestUpdateChan = engine.getChannel("sDestUpdate[0]");
		sPosUpdateChan = engine.getChannel("sPosUpdate[0]");
		sAddDestChan = engine.getChannel("sAddDest[0]");
		sRemDestChan = engine.getChannel("sRemDest[0]");
		sAddEdgeChan = engine.getChannel("sAddEdge[0]");
		sRemEdgeChan = engine.getChannel("sRemEdge[0]");
		sAddLocChan = engine.getChannel("sAddLoc[0]");
		sRemLocChan = engine.getChannel("sRemLoc[0]");
		posUpdateChan = engine.getChannel("posUpdate[0]");
		updateDestChan = engine.getChannel("update_dest[0]");
		addDestinationChan = engine.getChannel("addDestination[0]");
		remDestinationChan = engine.getChannel("remDestination[0]");
		addEdgeChan = engine.getChannel("addEdge[0]");
		remEdgeChan = engine.getChannel("remEdge[0]");
		addLocationChan = engine.getChannel("addLocation[0]");
		remLocationChan = engine.getChannel("remLocation[0]");
		engine.register(jobRequestChan, this);
		engine.register(waitingChan, this);
		engine.register(posUpdateChan, this,  "position.x", "position.y", "prevPos.x", "prevPos.y");
		engine.register(addDestinationChan, this, "sLoc.x", "sLoc.y");
		engine.register(remDestinationChan, this, "sLoc.x", "sLoc.y");
		engine.register(addEdgeChan, this, "sEdge.src.x", "sEdge.src.y", "sEdge.dest.x", "sEdge.dest.y", "sEdge.srcDir", "sEdge.destDir");
		engine.register(remEdgeChan, this, "sEdge.src.x", "sEdge.src.y", "sEdge.dest.x", "sEdge.dest.y", "sEdge.srcDir", "sEdge.destDir");
		engine.register(addLocationChan, this, "sLoc.x", "sLoc.y");
		engine.register(remLocationChan, this, "sLoc.x", "sLoc.y");
	}

	@Override
	public boolean readyToReceive(int channelId) {
		// we are always ready to receive data even if we do nothing with it
		return true;
	}
	
	@Override
	public void receive(int channelId, HashMap<String, Object> data) {
		// The passed data HashMap contains key, value pairs in which the key
		// is the name of the published global variable and the value is the value of
		// the published global variable. Note that the type of the value
		// depends on the type of the global variable. It could be for example
		// an Integer (int in Talvitec), ArrayList (array in Talvitec), 
		// Boolean (bool in Talvitec) etc..
		System.out.println("Received data for channel " + channelId);
		System.out.println(data.toString());
		System.out.println();
	}
	
	@Override
	public void accepted(int channelId) {
		// nothing to do here
	}

	/**
	 * Runs the model file on an engine with a RobotSynchronizer registered, serving monitors on
	 * the port (default 9000).
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("Usage: RobotSynchronizer <model file> [port]");
			System.exit(1);
		}
		ElteToEngine engine = new ElteToEngine(Utility.readFile(args[0]));
		new RobotSynchronizer(engine);
		engine.start(args.length > 1 ? Integer.parseInt(args[1]) : ElteToEngine.DEFAULT_PORT);
	}

}
