/*
 * Runs PubSubNode over loopback sockets to check topic routing between nodes, local delivery of a
 * node's own publications, failure on a busy port, and dropping a connection the peer ends or
 * resets. Each test uses its own fixed ports, so no two tests bind the same one. The into helper
 * turns a topic handler into a queue of "topic:message" strings. Tests wait on that queue with
 * timeouts because remote delivery runs on the node's connection threads.
 */
package networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PubSubNodeTest {

	/**
	 * The prefix comes from getTopic, so a message routed to the wrong handler would show under
	 * the wrong topic.
	 */
	private static PubSubNode.MessageHandler into(final LinkedBlockingQueue<String> queue, String topic) {
		return new PubSubNode.MessageHandler(topic) {
			@Override
			public void onIncomingMessage(String message, Socket parent) {
				queue.add(getTopic() + ":" + message);
			}
		};
	}

	@Test
	public void publicationsReachSubscribersOfTheirTopicOnly() throws Exception {
		PubSubNode publisher = new PubSubNode("publisher", 9501);
		PubSubNode subscriber = new PubSubNode("subscriber", 9502);
		LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
		publisher.announceTopic("news");
		publisher.announceTopic("other");
		subscriber.subscribeTopic("news", into(received, "news"));
		assertTrue(subscriber.connectToNode("localhost", 9501) != null);

		// The subscription handshake runs on the connection threads: publish until it is through.
		String first = null;
		// This makes up to 50 tries of 100 ms, about five seconds. Extra "hello"s from earlier
		// tries may still arrive after the first one, which is why the queue is cleared below.
		for (int i = 0; i < 50 && first == null; i++) {
			publisher.publishMessage("news", "hello");
			first = received.poll(100, TimeUnit.MILLISECONDS);
		}
		assertEquals("news:hello", first);
		received.clear();
		// "other" goes out before "second". Getting "second" first and then nothing for 200 ms
		// shows that a topic the subscriber never joined is not forwarded.
		publisher.publishMessage("other", "ignored");
		publisher.publishMessage("news", "second");
		assertEquals("news:second", received.poll(2, TimeUnit.SECONDS));
		assertEquals(null, received.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void aNodeThatPublishesAndSubscribesATopicHearsItself() throws Exception {
		PubSubNode node = new PubSubNode("loop", 9503);
		PubSubNode peer = new PubSubNode("peer", 9504);
		LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
		node.announceTopic("echo");
		node.subscribeTopic("echo", into(received, "echo"));
		peer.connectToNode("localhost", 9503);
		// publishMessage waits until a peer's handshake is ready.
		node.publishMessage("echo", "self");
		assertEquals("echo:self", received.poll(2, TimeUnit.SECONDS));
	}

	/**
	 * The timeout fails the test if publishMessage blocks with no peer connected. poll does not
	 * wait, so the local handler must have run before publishMessage returns.
	 */
	@Test(timeout = 10000)
	public void publishingWithoutAnyPeerReturnsAndReachesTheLocalHandler() throws Exception {
		PubSubNode node = new PubSubNode("alone", 9505);
		LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
		node.announceTopic("solo");
		node.subscribeTopic("solo", into(received, "solo"));
		node.publishMessage("solo", "nobody else");
		assertEquals("solo:nobody else", received.poll());
	}

	@Test
	public void aPortAlreadyInUseFailsTheConstruction() {
		new PubSubNode("first", 9506);
		// The first node still holds 9506, so the second constructor is expected to report the
		// bind failure as an UncheckedIOException.
		assertThrows(UncheckedIOException.class, () -> new PubSubNode("second", 9506));
	}

	@Test
	public void aConnectionThePeerEndsIsClosed() throws Exception {
		// A bare ServerSocket acts as the peer, so the test decides when it stops writing.
		ServerSocket peer = new ServerSocket(9507);
		PubSubNode node = new PubSubNode("left", 9508);
		Socket socket = node.connectToNode("localhost", 9507);
		// shutdownOutput sends end-of-stream to the node, which is expected to close its socket.
		// The loop allows 40 × 50 ms, two seconds.
		peer.accept().shutdownOutput();
		for (int i = 0; i < 40 && !socket.isClosed(); i++) {
			Thread.sleep(50);
		}
		assertTrue(socket.isClosed());
		peer.close();
	}

	@Test
	public void aConnectionWhoseReadFailsIsClosedAndDropped() throws Exception {
		ServerSocket peer = new ServerSocket(9509);
		PubSubNode node = new PubSubNode("reset", 9510);
		Socket socket = node.connectToNode("localhost", 9509);
		Socket accepted = peer.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(accepted.getInputStream()));
		// Reading up to the node's READY line makes the reset land after the handshake, on the
		// node's read.
		while (!in.readLine().contains(PubSubNode.READY)) {
			// the node's handshake
		}
		// The peer aborts: the node's read fails with a reset.
		accepted.setSoLinger(true, 0);
		accepted.close();
		// Once dropped, connecting again opens a new connection instead of returning the old one.
		Socket again = socket;
		// connectToNode is expected to hand back the old socket while the node still keeps it, so
		// this retries every 50 ms for up to two seconds until a different socket comes back.
		for (int i = 0; i < 40 && again == socket; i++) {
			Thread.sleep(50);
			again = node.connectToNode("localhost", 9509);
		}
		assertTrue(again != socket);
		assertTrue(socket.isClosed());
		peer.close();
	}

	@Test
	public void aTopicSubscribedBeforeItIsAnnouncedIsHeardLocally() throws Exception {
		PubSubNode node = new PubSubNode("late", 9511);
		LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
		// Subscribing first and announcing second is the order under test. poll does not wait, so
		// delivery must happen inside publishMessage.
		node.subscribeTopic("late", into(received, "late"));
		node.announceTopic("late");
		node.publishMessage("late", "self");
		assertEquals("late:self", received.poll());
	}
}
