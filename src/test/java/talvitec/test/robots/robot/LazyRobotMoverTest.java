/*
 * Starts LazyRobotMover in a child JVM working in stubs/, passing one argument, and keeps the text
 * after each "received " line it prints, so the test can check the pose count and the last pose
 * for each argument.
 */
package talvitec.test.robots.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs the mover test program as README does: from stubs/, where mover.py is found.
 */
public class LazyRobotMoverTest {

	private static List<String> run(String argument) throws Exception {
		// The child uses the running JVM's java binary and class path, so it loads the same
		// compiled classes as the test.
		ProcessBuilder builder = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				LazyRobotMover.class.getName(), argument);
		builder.directory(new File("stubs"));
		// Merging stderr into stdout lets one reader drain both streams, so the child never blocks
		// on a full error pipe.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		List<String> received = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("received ")) {
				received.add(line.substring("received ".length()));
			}
		}
		// The read loop ends when output closes, and the timeout then limits the wait for exit; a
		// hang fails the test.
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		return received;
	}

	@Test
	public void eachSequenceGetsAPoseForEveryCommand() throws Exception {
		List<String> first = run("0");
		assertEquals(4, first.size());
		// forward 1, forward 1, turn left, forward 0.5
		assertEquals("{\"x\": 2.0, \"y\": 0.5, \"heading\": 90.0}", first.get(3));

		// Argument "1" gives three poses, and the last one is x=1.0 facing 180.
		List<String> second = run("1");
		assertEquals(3, second.size());
		assertEquals("{\"x\": 1.0, \"y\": 0.0, \"heading\": 180.0}", second.get(2));
	}
}
