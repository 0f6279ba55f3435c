/*
 * Runs a publish/subscribe node that answers job requests and tracks a list of destination points.
 * Incoming JSON goes through the message handler into processIncomingSignal, which is synchronized
 * because it shares newJob, the destination array and noOfDest. Add and remove signals edit the
 * destination list. A job request picks a random source and destination and publishes the job on
 * the task manager topic. main announces and subscribes to the topics before it connects to the
 * peer node.
 */
package talvitec.test.robots.taskmanager;

import java.io.IOException;
import java.net.Socket;
import java.util.Random;

import networking.PubSubNode;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import talvitec.test.robots.GlobalDeclarations;

public class TaskManager {
  
  public static final int DEFAULT_PORT = 8000;
  
  private GlobalDeclarations.Job newJob;
  private PubSubNode node;
  private PubSubNode.MessageHandler messageHandler;
  
  public TaskManager() {
    this.node = new PubSubNode(GlobalDeclarations.TASK_MANAGER_ID, DEFAULT_PORT);
    this.newJob = new GlobalDeclarations.Job(GlobalDeclarations.empty, GlobalDeclarations.empty);
    // Messages that fail to parse, are empty or carry no SIGNAL field are dropped without a reply.
    this.messageHandler = new PubSubNode.MessageHandler(GlobalDeclarations.TASK_MANAGER_ID) {
      @Override
      public void onIncomingMessage(String message, Socket socket) {
        System.out.println(this.topic + " handler launched: " + message);
        
        JSONObject msg = (JSONObject) JSONValue.parse(message);
        if (msg == null || msg.isEmpty()) {
        	return;
        }
        
        String signal = (String) msg.get(PubSubNode.SIGNAL);
  	    if (signal != null) {
  	    	processIncomingSignal(signal, msg);
  	    }
      }
    };
  }
  
  public PubSubNode getNode() {
    return this.node;
  }
  
  public PubSubNode.MessageHandler getMessageHandler() {
    return this.messageHandler;
  }
	
  /**
   * Count of usable leading slots in source and destination; noOfDest starts with one destination.
   */
  int noOfSrc = 3;
  int noOfDest = 1;

  /**
   * The arrays are the GlobalDeclarations arrays themselves, not copies, so additions and removals
   * write into those shared arrays.
   */
  GlobalDeclarations.Point [] source = GlobalDeclarations.STARTING_SOURCES;
  GlobalDeclarations.Point [] destination = GlobalDeclarations.STARTING_DESTINATIONS;

  /**
   * Any index at or beyond noOfSrc turns the whole job into the shared EMPTY job instead of
   * setting a source.
   */
  void set_source(int src) {
    if (src >= noOfSrc)
    	newJob = GlobalDeclarations.EMPTY;
    else
    	newJob.src = source[src];
  }

  void set_destination(int dest) {
    newJob.dest = destination[dest];
  }

  /**
   * Appends at slot noOfDest and advances the count; the point is ignored once every slot is used.
   */
  void add_destination(GlobalDeclarations.Point loc) {
    if (noOfDest < 0 || noOfDest >= destination.length)
    	return;
    destination[noOfDest++] = loc;
  }

  /**
   * Searches only the first noOfDest slots, skipping nulls, then shifts every later slot one place
   * left; the last slot keeps its old value, which then lies beyond the count.
   */
  void rem_destination(GlobalDeclarations.Point location) {
    int count = Math.min(noOfDest, destination.length);
    int index = 0;
    
    while (index < count && (destination[index] == null || !destination[index].equals(location)))
    	index++;
    
    if (index >= count)
    	return;
    
    for(; index < destination.length - 1; index++)
    	destination[index] = destination[index + 1];

    noOfDest--;
  }
  
  public synchronized void processIncomingSignal(String signal, JSONObject messageData) {
    if (signal.equals(GlobalDeclarations.ADD_DEST)) {
      JSONObject signalData = (JSONObject) messageData.get(PubSubNode.SIGNAL_DATA);
      GlobalDeclarations.Point sLoc = GlobalDeclarations.Point.fromJSONObject(signalData);
      add_destination(sLoc);
    }
    else if (signal.equals(GlobalDeclarations.REM_DEST)) {
    	JSONObject signalData = (JSONObject) messageData.get(PubSubNode.SIGNAL_DATA);
    	GlobalDeclarations.Point sLoc = GlobalDeclarations.Point.fromJSONObject(signalData);
      rem_destination(sLoc);
    }
    else if (signal.equals(GlobalDeclarations.JOB_REQUEST)) {
      // Copied unchanged into the response message.
      Object requesterId = messageData.get(GlobalDeclarations.JOB_REQUESTER_ID);
      
      int i;
      newJob = new GlobalDeclarations.Job(GlobalDeclarations.empty, GlobalDeclarations.empty);
      
      // Draws a source index in 0..noOfSrc-1, so with noOfSrc 3 the value is 0, 1 or 2.
      i = new Random().nextInt(noOfSrc);
      set_source(i);
      
      // with no destination left there is no job to give
      if (noOfDest == 0)
      	newJob = GlobalDeclarations.EMPTY;
      
      // Redraws until the chosen destination is not empty; noOfDest is positive here because zero
      // was turned into EMPTY just above.
      if (!newJob.equals(GlobalDeclarations.EMPTY)) {
        do {
        	i = new Random().nextInt(noOfDest);
        	set_destination(i);
        } while (newJob.dest.equals(GlobalDeclarations.empty));
      }
      
      JSONObject msg = new JSONObject();
      msg.put(PubSubNode.SIGNAL, GlobalDeclarations.JOB_RESPONSE);
      msg.put(GlobalDeclarations.JOB_REQUESTER_ID, requesterId);
      msg.put(PubSubNode.SIGNAL_DATA, newJob.toJSONObject());
      String jsonString = msg.toJSONString();
  		// processIncomingSignal has no branch for JOB_RESPONSE, so this message changes nothing if
  		// it reaches this node's own handler.
  		node.publishMessage(GlobalDeclarations.TASK_MANAGER_ID, jsonString);
    }
  }
  
  public static void main(String[] args) throws IOException {
    TaskManager manager = new TaskManager();
    PubSubNode node = manager.getNode();
    
    node.announceTopic(GlobalDeclarations.TASK_MANAGER_ID);
    node.subscribeTopic(GlobalDeclarations.TASK_MANAGER_ID, manager.getMessageHandler());
    
    // The same handler serves both topics; the map manager topic brings the add and remove
    // destination signals.
    node.subscribeTopic(GlobalDeclarations.MAP_MANAGER_ID, manager.getMessageHandler());
    
    node.connectToNode("localhost", 9000);
  }
  
}
