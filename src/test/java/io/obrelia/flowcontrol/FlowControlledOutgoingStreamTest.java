/*
 * Tests server-side FlowControlledOutgoingStream through InProcessTest.serve(policy, publishers),
 * which puts each publisher into one outgoing stream per call. The cases cover turn-taking between
 * publishers, a publisher error reaching the client as its gRPC status, and a time-based delegate
 * that closes the call and cancels an endless publisher. A further case checks that
 * NeverShutdownPolicy keeps the call open after its only publisher completes.
 */
package io.obrelia.flowcontrol;

import io.obrelia.flowcontrol.producer.grpc.shutdown.NeverShutdownPolicy;
import io.obrelia.flowcontrol.producer.grpc.shutdown.ProducerCompletedShutDownPolicy;
import io.obrelia.flowcontrol.producer.grpc.shutdown.TimeBasedShutDownPolicy;
import io.grpc.Status;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlowControlledOutgoingStreamTest extends InProcessTest {

    @Test
    void publishersAreAskedInTurn() throws Exception {
        // Both subscribe at once, but emit only after the delay, when both take part in the turns.
        serve(new ProducerCompletedShutDownPolicy<>(),
              Flux.range(1, 100).map(i -> "a" + i).delaySubscription(Duration.ofMillis(100)),
              Flux.range(1, 100).map(i -> "b" + i).delaySubscription(Duration.ofMillis(100)));
        // Demand of 6 takes three messages from each publisher.
        Recorder recorder = new Recorder(6);
        Example.serverStream(channel, "").subscribe(recorder);

        // Which one goes first depends on whether the call was ready when the first subscribed.
        List<String> received = recorder.next(7).subList(1, 7);
        // The first message's letter, "a" or "b", shows which publisher went first.
        String first = received.get(0).substring(0, 1);
        String second = first.equals("a") ? "b" : "a";
        // For example, if "b" went first, the expected list is b1, a1, b2, a2, b3, a3.
        assertEquals(Arrays.asList(first + 1, second + 1, first + 2, second + 2, first + 3, second + 3), received);
    }

    @Test
    void publisherErrorFailsTheCallWithItsStatus() throws Exception {
        // After "a", the publisher fails with a StatusRuntimeException that carries NOT_FOUND and
        // a description.
        serve(new ProducerCompletedShutDownPolicy<>(),
              Flux.just("a").concatWith(Flux.error(Status.NOT_FOUND.withDescription("gone").asRuntimeException())));
        Recorder recorder = new Recorder(10);
        Example.serverStream(channel, "").subscribe(recorder);

        // The error text is the client exception's toString: class name, then status code and
        // description.
        assertEquals(Arrays.asList("subscribed", "a", "error io.grpc.StatusRuntimeException: NOT_FOUND: gone"),
                     recorder.next(3));
    }

    @Test
    void timeBasedDelegateCompletesTheCallAndTheCloseCancelsThePublisher() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // The publisher never completes, so only the 200 ms delegate can end the call. doOnCancel
        // counts down when the outgoing stream cancels the publisher.
        serve(new ProducerCompletedShutDownPolicy<>(new TimeBasedShutDownPolicy<>(Duration.ofMillis(200))),
              Flux.just("a").concatWith(Flux.never()).doOnCancel(cancelled::countDown));
        Recorder recorder = new Recorder(10);
        Example.serverStream(channel, "").subscribe(recorder);

        assertEquals(Arrays.asList("subscribed", "a", "completed"), recorder.next(3));
        // The cancellation can come after the client has seen completion, so the test waits for it
        // up to 5 seconds.
        assertTrue(cancelled.await(5, TimeUnit.SECONDS));
    }

    @Test
    void neverShutdownPolicyLeavesTheCallOpen() throws Exception {
        // Flux.just("a") completes right after its one message, yet this policy must keep the call
        // open.
        serve(new NeverShutdownPolicy<>(), Flux.just("a"));
        Recorder recorder = new Recorder(10);
        Example.serverStream(channel, "").subscribe(recorder);

        assertEquals(Arrays.asList("subscribed", "a"), recorder.next(2));
        // No completion or error may arrive within 300 ms.
        assertNull(recorder.within(300));
    }
}
