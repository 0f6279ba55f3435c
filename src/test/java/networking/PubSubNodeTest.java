package networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PubSubNodeTest {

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
		for (int i = 0; i < 50 && first == null; i++) {
			publisher.publishMessage("news", "hello");
			first = received.poll(100, TimeUnit.MILLISECONDS);
		}
		assertEquals("news:hello", first);
		received.clear();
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
}
