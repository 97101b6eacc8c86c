/*
 * Tests FlowControlledDuplexStream against Example.shout over the in-process server. Two forms are
 * exercised. In one, duplexSubscribe returns the outgoing stream for the caller to feed. In the
 * other, a consumer given to the constructor feeds the stream when subscribe runs. A call factory
 * that throws must show up both as onError to the subscriber and as a DuplexStreamException.
 */
package io.obrelia.flowcontrol;

import io.obrelia.flowcontrol.consumer.grpc.client.FlowControlledDuplexStream;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FlowControlledDuplexStreamTest extends InProcessTest {

    @Test
    void sendsThroughTheOutgoingStreamAndReceivesTheReplies() throws Exception {
        // Only the bidirectional method is served; the server-streaming handler is left null.
        serve(null, responseObserver -> Example.shout(responseObserver, executor));

        // Demand of 10 is more than the two replies, so nothing is held back by flow control.
        Recorder returned = new Recorder(10);
        new FlowControlledDuplexStream<String, String>(Example.bidiCall(channel), executor)
                .duplexSubscribe(returned)
                .accept(Flux.just("hello", "world"));
        // The replies follow only after the outgoing Flux completes, because shout answers at
        // client completion.
        assertEquals(Arrays.asList("subscribed", "HELLO", "WORLD", "completed"), returned.next(4));

        Recorder consumed = new Recorder(10);
        // A second call goes over the same channel and server, and the outgoing stream comes from
        // the constructor's consumer.
        new FlowControlledDuplexStream<String, String>(Example.bidiCall(channel),
                                                       outgoingStream -> outgoingStream.accept(Flux.just("again")),
                                                       executor)
                .subscribe(consumed);
        assertEquals(Arrays.asList("subscribed", "AGAIN", "completed"), consumed.next(3));
    }

    @Test
    void invocationFailureGivesOnErrorThenDuplexStreamException() throws Exception {
        IllegalStateException failure = new IllegalStateException("cannot start call");
        Recorder recorder = new Recorder(1);
        DuplexStreamException thrown = assertThrows(DuplexStreamException.class, () ->
                new FlowControlledDuplexStream<String, String>(observer -> {
                    throw failure;
                }, executor).duplexSubscribe(recorder));

        assertEquals(failure, thrown.getCause());
        // Both signals are already recorded when duplexSubscribe throws, and the thrown exception
        // carries the same failure object as its cause.
        assertEquals(Arrays.asList("subscribed", "error " + failure), recorder.next(2));
    }
}
