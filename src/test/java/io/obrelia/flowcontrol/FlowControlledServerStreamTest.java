/*
 * Tests the client-side FlowControlledServerStream against a server that streams the numbers 1 to
 * N, where N is the request. The cases check that messages arrive only within the subscriber's
 * demand and that completion still comes once all are sent. They also check that cancelling stops
 * delivery and cancels the server's publisher. Finally, a request of 0 and a call factory that
 * throws must each end in onError after onSubscribe.
 */
package io.obrelia.flowcontrol;

import io.obrelia.flowcontrol.consumer.grpc.client.FlowControlledServerStream;
import io.obrelia.flowcontrol.producer.grpc.FlowControlledOutgoingStream;
import io.grpc.stub.ServerCallStreamObserver;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlowControlledServerStreamTest extends InProcessTest {

    /**
     * JUnit makes a new test instance per test, so each test gets a fresh latch. It is counted
     * down when the server's Flux is cancelled.
     */
    private final CountDownLatch publisherCancelled = new CountDownLatch(1);

    /**
     * Only the server-streaming method is served. A request "5" streams "1" to "5".
     */
    private void serveCount() throws Exception {
        serve((request, responseObserver) -> new FlowControlledOutgoingStream<>(
                (ServerCallStreamObserver<String>) responseObserver, executor)
                .accept(Flux.range(1, Integer.parseInt(request))
                            .map(String::valueOf)
                            .doOnCancel(publisherCancelled::countDown)), null);
    }

    @Test
    void deliversMessagesOnlyWithinDemandThenCompletes() throws Exception {
        serveCount();
        // The initial demand of 2 allows only "1" and "2".
        Recorder recorder = new Recorder(2);
        Example.serverStream(channel, "5").subscribe(recorder);

        assertEquals(Arrays.asList("subscribed", "1", "2"), recorder.next(3));
        // 200 ms with no signal shows that "3" is held back until more is requested.
        assertNull(recorder.within(200));
        // Three more requests cover "3" to "5", and completion needs no demand of its own.
        recorder.subscription.request(3);
        assertEquals(Arrays.asList("3", "4", "5", "completed"), recorder.next(4));
    }

    @Test
    void cancelStopsMessagesAndCancelsTheServersPublisher() throws Exception {
        serveCount();
        Recorder recorder = new Recorder(1);
        // 1000 messages ensure the publisher is still running when the cancel comes.
        Example.serverStream(channel, "1000").subscribe(recorder);
        assertEquals(Arrays.asList("subscribed", "1"), recorder.next(2));

        recorder.subscription.cancel();
        // A request after cancel must not restart delivery.
        recorder.subscription.request(5);
        // The client's cancel reaches the server, whose outgoing stream cancels the Flux.
        assertTrue(publisherCancelled.await(5, TimeUnit.SECONDS));
        assertNull(recorder.within(200));
    }

    @Test
    void nonPositiveRequestIsAnsweredWithIllegalArgumentException() throws Exception {
        serveCount();
        // With an initial request of 0, Recorder requests nothing in onSubscribe, so the test
        // makes the zero request itself.
        Recorder recorder = new Recorder(0);
        Example.serverStream(channel, "5").subscribe(recorder);
        recorder.subscription.request(0);

        assertEquals(Arrays.asList("subscribed", "error java.lang.IllegalArgumentException: negative subscription request"),
                     recorder.next(2));
    }

    @Test
    void invocationFailureGivesOnSubscribeThenOnError() throws Exception {
        Recorder recorder = new Recorder(1);
        // The factory throws before any call starts, yet the subscriber still gets onSubscribe
        // before onError.
        new FlowControlledServerStream<String>(observer -> {
            throw new IllegalStateException("cannot build request");
        }).subscribe(recorder);

        assertEquals(Arrays.asList("subscribed", "error java.lang.IllegalStateException: cannot build request"),
                     recorder.next(2));
    }
}
