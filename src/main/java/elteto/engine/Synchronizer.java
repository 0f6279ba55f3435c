package elteto.engine;

import java.util.HashMap;

/**
 * A receiver outside the model, registered on channels of an ElteToEngine through
 * ElteToEngine.register. It takes part in every synchronisation on those channels.
 */
public interface Synchronizer {

	/**
	 * Asked while the engine looks for enabled transitions: a send on the channel is enabled only
	 * while this returns true.
	 */
	public boolean readyToReceive(int channelId);

	/**
	 * Called when a send on the channel fires, after the sender's update. The data holds each
	 * variable named at registration with its value: Integer for an int, Boolean for a bool,
	 * ArrayList for an array.
	 */
	public void receive(int channelId, HashMap<String, Object> data);

	/**
	 * Called once the transition that synchronised on the channel is complete.
	 */
	public void accepted(int channelId);
}
