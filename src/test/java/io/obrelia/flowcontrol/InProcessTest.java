/*
 * Base for the in-process tests. Each test instance gets its own executor, a generated server name
 * and a channel to that name. A test starts the server through one of the serve overloads before
 * making calls. The policy overload puts every given publisher into one
 * FlowControlledOutgoingStream per call, taking turns through RoundRobinSubscriptions. After each
 * test the channel, any server and the executor are shut down. Recorder turns subscriber signals
 * into strings on a blocking queue, which tests read with next and within.
 */
package io.obrelia.flowcontrol;

import io.obrelia.flowcontrol.producer.grpc.FlowControlledOutgoingStream;
import io.obrelia.flowcontrol.producer.grpc.ShutdownPolicy;
import io.obrelia.flowcontrol.producer.grpc.subscriptions.RoundRobinSubscriptions;
import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.ServerCalls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * An in-process gRPC server and channel for each test, with the example's String methods.
 */
abstract class InProcessTest {

    /**
     * The pool is shared by server outgoing streams and client duplex streams, and is shut down
     * after each test.
     */
    protected final ExecutorService executor = Executors.newCachedThreadPool();
    private final String name = InProcessServerBuilder.generateName();
    /**
     * The channel exists before the server; serve must run before a test's first call, since the
     * channel reaches the server only by this name.
     */
    protected final ManagedChannel channel = InProcessChannelBuilder.forName(name).build();
    /**
     * Stays null when a test never calls serve; shutDown checks for that.
     */
    private Server server;

    protected void serve(ServerCalls.ServerStreamingMethod<String, String> serverStream,
                         ServerCalls.BidiStreamingMethod<String, String> bidiStream) throws IOException {
        server = Example.start(name, serverStream, bidiStream);
    }

    /**
     * Serves the server-streaming method by sending the publishers through one outgoing stream.
     */
    @SafeVarargs
    protected final void serve(ShutdownPolicy<String> policy, Publisher<String>... publishers) throws IOException {
        // The request is ignored, and each call gets its own outgoing stream.
        serve((request, responseObserver) -> {
            FlowControlledOutgoingStream<String> outgoingStream = new FlowControlledOutgoingStream<>(
                    (ServerCallStreamObserver<String>) responseObserver, policy, new RoundRobinSubscriptions(), executor);
            // Publishers are accepted in array order.
            for (Publisher<String> publisher : publishers) {
                outgoingStream.accept(publisher);
            }
        }, null);
    }

    @AfterEach
    void shutDown() {
        channel.shutdownNow();
        if (server != null) {
            server.shutdownNow();
        }
        // shutdownNow interrupts tasks still running, such as publishers that never end.
        executor.shutdownNow();
    }

    /**
     * Records every signal as a string, and requests the given amount in onSubscribe.
     */
    static class Recorder implements Subscriber<String> {

        /**
         * Signals come from gRPC and executor threads while the test thread polls, so the queue is
         * thread-safe and unbounded.
         */
        private final BlockingQueue<String> signals = new LinkedBlockingQueue<>();
        private final long initialRequest;
        /**
         * Written in onSubscribe on another thread, then read by the test thread to request or
         * cancel.
         */
        volatile Subscription subscription;

        Recorder(long initialRequest) {
            this.initialRequest = initialRequest;
        }

        @Override
        public void onSubscribe(Subscription subscription) {
            this.subscription = subscription;
            signals.add("subscribed");
            // Zero or less requests nothing, which lets a test make its own first request.
            if (initialRequest > 0) {
                subscription.request(initialRequest);
            }
        }

        @Override
        public void onNext(String message) {
            signals.add(message);
        }

        @Override
        public void onError(Throwable t) {
            signals.add("error " + t);
        }

        @Override
        public void onComplete() {
            signals.add("completed");
        }

        /**
         * Each signal may take up to 5 seconds. For example, if next(3) gets only two, it fails
         * after the wait, naming the two it got.
         */
        List<String> next(int count) throws InterruptedException {
            List<String> received = new ArrayList<>();
            while (received.size() < count) {
                String signal = signals.poll(5, TimeUnit.SECONDS);
                assertNotNull(signal, "only " + received + " arrived");
                received.add(signal);
            }
            return received;
        }

        /**
         * What arrives within the time, where nothing should.
         */
        String within(long millis) throws InterruptedException {
            // Returns null when nothing arrives in time, instead of failing, so tests check it
            // with assertNull.
            return signals.poll(millis, TimeUnit.MILLISECONDS);
        }
    }
}
