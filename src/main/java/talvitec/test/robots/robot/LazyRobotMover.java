/*
 * Launches mover.py from the working directory as a child process and talks to it line by line:
 * each command is one line on its standard input, answered by one line on its standard output,
 * with standard error merged into that stream. startProcess must run first, since it opens both
 * streams and consumes the startup line; sendNavigationCommand then blocks for each reply.
 */
package talvitec.test.robots.robot;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/*
 * Moves the robot by sending navigation commands to the external mover.py process.
 */
public class LazyRobotMover {

	/**
	 * Command lines written verbatim to mover.py's input.
	 */
	public static final String FWD = "{ \"d\": 1.0}";
	public static final String STOP = "{ \"onetime\": true, \"quit\": true }";
	public static final String DELAY = "{ \"d\": 0.0}";
	public static final String FWD_SMALL = "{ \"d\": 0.5}";
	public static final String TURN_RIGHT = "{ \"angle\": -90}";
	public static final String TURN_LEFT = "{ \"angle\": 90}";
	public static final String TURN_AROUND = "{ \"angle\": 180}";
	
	private static final String EXTERNAL_APP = "mover.py";
	private String rosPrefix;
	
	private Process   process;
	private BufferedReader br;
	private BufferedWriter bw;

	public LazyRobotMover(String rosPrefix) {
		this.rosPrefix = rosPrefix;
	}

	public void startProcess() {
		ArrayList<String> commands = new ArrayList<String>();
		// The file is executed directly, so mover.py must be executable; the optional ROS prefix
		// is its only argument.
		commands.add(new File(EXTERNAL_APP).getAbsolutePath());
		if (rosPrefix != null && !rosPrefix.isEmpty()) {
			commands.add(rosPrefix);
		}

		ProcessBuilder pBuilder = new ProcessBuilder(commands);
		pBuilder.redirectErrorStream(true);
		try {
			process = pBuilder.start();
			br      = new BufferedReader(new InputStreamReader(process.getInputStream()));
			bw      = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
			// Blocks until mover.py writes its first line or exits.
			String line = br.readLine();
			System.out.println("initially received " + line + "\n");
		}
		catch (IOException e) {
			// On failure the streams stay null and every later sendNavigationCommand throws
			// UncheckedIOException.
			e.printStackTrace();
		}
	}

	public void stopProcess() {
		if (process == null) {
			return;
		}
		process.destroy();
	}

	public void sendNavigationCommand(String command) {
		try {
			System.out.println("sending " + command);
			if (bw == null) {
				throw new IOException("mover.py is not running");
			}
			// add \n to make the b. reader in the external app
			// read in the supplied parameter
			bw.write(command + "\n");
			bw.flush();
			// Because standard error is merged in, whatever line arrives next, including an error
			// message, is taken as the reply.
			String line = br.readLine();
			if (line == null) {
				throw new IOException("mover.py ended");
			}
			System.out.println("received " + line + "\n");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}	    	
	}

	public static void main(String[] args) {
		// The first argument serves both as ROS prefix and as the choice of test sequence, so "0"
		// is also passed to mover.py.
		LazyRobotMover mover = new LazyRobotMover(args.length > 0 ? args[0] : null);
		mover.startProcess();
		List<String> commands = new LinkedList<String>();
		if (args.length == 0 || args[0].equals("0")) {
			commands.add(FWD);
			commands.add(FWD);
			commands.add(TURN_LEFT);
			commands.add(FWD_SMALL);
		} else {
			commands.add(DELAY);
			commands.add(FWD);
			commands.add(TURN_AROUND);
		}
		for (String command : commands) {
			mover.sendNavigationCommand(command);
		}
	}
}
