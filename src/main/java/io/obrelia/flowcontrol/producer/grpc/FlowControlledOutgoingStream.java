/*
 * Sends messages from one or more publishers onto a gRPC call stream, asking for one message at a
 * time and only while the stream is ready. By default the subscriptions are chosen round robin.
 * flowGate keeps at most one request outstanding. flow opens the gate when there is a subscription
 * and the stream is ready. Each onNext writes the message, then either requests the next one or
 * closes the gate and checks again. The onReady handler reopens the flow on the executor. The
 * ShutdownPolicy decides when the call is completed or failed, and a server-side cancel or close
 * cancels every subscription.
 */
package io.obrelia.flowcontrol.producer.grpc;

import io.obrelia.flowcontrol.OutgoingStream;
import io.obrelia.flowcontrol.producer.grpc.shutdown.ProducerCompletedShutDownPolicy;
import io.obrelia.flowcontrol.producer.grpc.subscriptions.RoundRobinSubscriptions;
import io.grpc.stub.CallStreamObserver;
import io.grpc.stub.ServerCallStreamObserver;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowControlledOutgoingStream<Message> implements OutgoingStream<Message> {

    private final ShutdownPolicy<Message> shutdownPolicy;
    private final ActiveSubscriptions activeSubscriptions;
    private final CallStreamObserver<Message> outgoingStream;
    /**
     * True while a single one-message request is outstanding across all subscriptions.
     */
    private final AtomicBoolean flowGate = new AtomicBoolean();
    private final Logger logger = LoggerFactory.getLogger(FlowControlledOutgoingStream.class);

    public FlowControlledOutgoingStream(CallStreamObserver<Message> outgoingStream, Executor executor) {
        this(outgoingStream,
             new ProducerCompletedShutDownPolicy<>(),
             new RoundRobinSubscriptions(),
             executor);
    }

    public FlowControlledOutgoingStream(CallStreamObserver<Message> outgoingStream,
                                        ShutdownPolicy<Message> shutdownPolicy,
                                        ActiveSubscriptions activeSubscriptions,
                                        Executor executor) {
        this.outgoingStream = outgoingStream;
        // The handler is installed in the constructor because gRPC accepts it only before the call
        // starts. flow runs on the executor, not on gRPC's callback thread.
        this.outgoingStream.setOnReadyHandler(() -> executor.execute(this::flow));
        if (outgoingStream instanceof ServerCallStreamObserver) {
            ServerCallStreamObserver<Message> serverCallStreamObserver =
                    (ServerCallStreamObserver<Message>) outgoingStream;
            // A server-side cancel or close cancels all publishers. Observers that throw
            // UnsupportedOperationException here are only logged.
            try {
                serverCallStreamObserver.setOnCancelHandler(this::cancel);
            } catch (UnsupportedOperationException unsupportedOperationException) {
                logger.debug("ServerCallStreamObserver {} does not support setOnCancelHandler",
                             serverCallStreamObserver.getClass().getName());
            }
            try {
                serverCallStreamObserver.setOnCloseHandler(this::cancel);
            } catch (UnsupportedOperationException unsupportedOperationException) {
                logger.debug("ServerCallStreamObserver {} does not support setOnCloseHandler",
                             serverCallStreamObserver.getClass().getName());
            }
        }
        this.shutdownPolicy = shutdownPolicy;
        // The method references resolve by overload: the Runnable gets shutdown() and the Consumer
        // gets shutdown(Throwable).
        this.shutdownPolicy.initialize(this::shutdown, this::shutdown);
        this.activeSubscriptions = activeSubscriptions;
    }

    @Override
    public void accept(Publisher<Message> publisher) {
        publisher.subscribe(new FlowControlledSubscriber());
    }

    private void flow() {
        // Only the first caller to win the compare-and-set issues a request. The others rely on
        // the one already outstanding.
        if (activeSubscriptions.hasNext() && outgoingStream.isReady()) {
            if (flowGate.compareAndSet(false, true)) {
                request();
                logger.debug("Flow control gate opened.");
            } else {
                logger.debug("Flow control gate already open.");
            }
        } else {
            logger.debug("Flow control gate still closed.");
        }
    }

    private void cancel() {
        // The loop ends when next returns empty, which depends on remove taking each cancelled
        // subscription out.
        for (Optional<ActiveSubscriptions.ActiveSubscription> activeSubscription = activeSubscriptions.next();
             activeSubscription.isPresent();
             activeSubscription = activeSubscriptions.next()) {
            activeSubscription.get().cancel();
            activeSubscriptions.remove(activeSubscription.get());
        }
    }

    private void request() {
        boolean hasNext = activeSubscriptions.hasNext();
        if (hasNext && outgoingStream.isReady()) {
            // next may come back empty even after hasNext, and then control falls through to close
            // the gate.
            Optional<ActiveSubscriptions.ActiveSubscription> subscription = activeSubscriptions.next();
            if (subscription.isPresent()) {
                subscription.get().request();
                return;
            }
        }

        // The gate is released and then flow checks again, so a subscription added, or readiness
        // gained, between the check and the release is not lost.
        flowGate.set(false);
        String cause = hasNext ? "stream is not ready" : "no message available yet";
        logger.debug("Flow control gate closed. Cause: {}.", cause);
        flow();
    }

    private void shutdown() {
        if (logger.isDebugEnabled()) {
            logger.debug("Shutdown call: {}",
                         Arrays.stream(Thread.currentThread().getStackTrace())
                               .map(StackTraceElement::toString)
                               .collect(Collectors.joining("\n")));
        }
        // The policy is told first, then the call is completed. Debug logging records the calling
        // stack.
        shutdownPolicy.shutdown();
        outgoingStream.onCompleted();
    }

    private void shutdown(Throwable t) {
        if (logger.isDebugEnabled()) {
            logger.debug("Shutdown call exceptionally: " + Arrays.stream(Thread.currentThread().getStackTrace())
                                                                 .map(StackTraceElement::toString)
                                                                 .collect(Collectors.joining("\n")),
                         t);
        }
        shutdownPolicy.shutdown();
        outgoingStream.onError(t);
    }

    protected class FlowControlledSubscriber implements Subscriber<Message>, ActiveSubscriptions.ActiveSubscription {

        private final AtomicReference<Subscription> subscription = new AtomicReference<>();
        /**
         * True from request until a message arrives, meaning this subscription owes the stream one
         * message.
         */
        private volatile boolean pending = false;

        @Override
        public void onSubscribe(Subscription subscription) {
            if (subscription == null) {
                throw new NullPointerException("Subscription must not be null!");
            }
            // On a second onSubscribe the new subscription is cancelled and the first one is kept.
            if (!this.subscription.compareAndSet(null, subscription)) {
                subscription.cancel();
                return;
            }

            // The subscription is registered before flow, so flow can open the gate and request
            // from it at once.
            activeSubscriptions.add(this);
            flow();
        }

        @Override
        public void onNext(Message message) {
            if (message == null) {
                throw new NullPointerException();
            }
            // Cleared before the send, so a dispose after this message does not request again.
            pending = false;
            outgoingStream.onNext(message);
            shutdownPolicy.onMessageConsumed(message);

            // If the stream is still ready, the next message is requested at once, possibly from
            // another subscription. If not, the gate closes and the onReady handler reopens it
            // later.
            if (outgoingStream.isReady()) {
                FlowControlledOutgoingStream.this.request();
            } else {
                flowGate.set(false);
                logger.debug("Flow control gate closed. Cause: stream is not ready.");
                flow();
            }
        }

        @Override
        public void onComplete() {
            shutdownPolicy.onPublisherComplete();
            dispose();
        }

        @Override
        public void onError(Throwable t) {
            if (t == null) {
                throw new NullPointerException();
            }
            shutdownPolicy.onPublisherError(t);
            dispose();
        }

        @Override
        public void request() {
            pending = true;
            Subscription s = subscription.get();
            if (s != null) {
                s.request(1);
            }
        }

        private void dispose() {
            logger.debug("Disposing subscription.");
            activeSubscriptions.remove(this);
            // When a request went to this subscription and it ended without sending, the request
            // is passed to another subscription. Otherwise the gate would stay open with nothing
            // in flight.
            if (pending) {
                FlowControlledOutgoingStream.this.request();
            }
        }

        @Override
        public void cancel() {
            // getAndSet(null) makes the cancel happen only once, and afterwards request does
            // nothing.
            Subscription s = subscription.getAndSet(null);
            if (s != null) {
                s.cancel();
            }
        }
    }
}
