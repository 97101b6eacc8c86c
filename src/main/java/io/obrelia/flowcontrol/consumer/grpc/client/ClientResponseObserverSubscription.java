/*
 * Bridges a gRPC client response stream to one Reactive Streams subscriber, acting both as the
 * gRPC observer and as the subscriber's Subscription. Every gRPC event is turned into a Signal and
 * put in a concurrent queue. drain then delivers the signals in order, from one thread at a time,
 * and hands on a message only while the subscriber's demand is positive. beforeStart switches off
 * gRPC's automatic requesting, so request is what asks gRPC for messages. Nothing is delivered
 * before afterSubscribe runs, or after cancel.
 */
package io.obrelia.flowcontrol.consumer.grpc.client;

import io.grpc.stub.ClientCallStreamObserver;
import io.grpc.stub.ClientResponseObserver;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ClientResponseObserverSubscription<Message> implements ClientResponseObserver<Object, Message>, Subscription {

    private static final Logger logger = LoggerFactory.getLogger(ClientResponseObserverSubscription.class);


    private final Subscriber<? super Message> subscriber;
    /**
     * Receives the request stream in beforeStart, the only time gRPC lets its handlers be set.
     */
    private final Consumer<ClientCallStreamObserver<Object>> beforeStartHandler;

    /**
     * Set by cancel. It stops all further delivery and makes a later beforeStart skip its setup.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Stays false until afterSubscribe, so no signal reaches the subscriber before its onSubscribe
     * has returned.
     */
    private final AtomicBoolean subscribed = new AtomicBoolean(false);
    /**
     * Null until beforeStart stores the call. While it is null, request and cancel do not touch
     * gRPC.
     */
    private final AtomicReference<ClientCallStreamObserver<Object>> outgoingStream = new AtomicReference<>();
    private final Queue<Signal> queue = new ConcurrentLinkedQueue<>();
    /**
     * Outstanding demand. request raises it, capped at Long.MAX_VALUE, and each delivered Next
     * lowers it by one.
     */
    private final AtomicLong requested = new AtomicLong(0);
    /**
     * True while one thread is draining. The compare-and-set on it keeps calls to the subscriber
     * serial.
     */
    private final AtomicBoolean signalGate = new AtomicBoolean(false);

    public ClientResponseObserverSubscription(Subscriber<? super Message> subscriber) {
        this(subscriber, requestStream -> {
        });
    }

    ClientResponseObserverSubscription(Subscriber<? super Message> subscriber,
                                       Consumer<ClientCallStreamObserver<Object>> beforeStartHandler) {
        this.subscriber = subscriber;
        this.beforeStartHandler = beforeStartHandler;
    }

    @Override
    public void beforeStart(ClientCallStreamObserver<Object> requestStream) {
        logger.debug("invoking before start on call {}", System.identityHashCode(this));
        // When cancelled first, the stream is neither stored nor switched to manual requesting.
        if (cancelled.get()) {
            logger.debug("Call {} has been cancelled before start.", System.identityHashCode(this));
            return;
        }
        try {
            outgoingStream.set(requestStream);
            logger.debug("Disabling the automatic gRPC request for permits for call {}.",
                         System.identityHashCode(this));
            // An initial request of 0 means the server is asked for no message until request
            // forwards the subscriber's demand.
            requestStream.disableAutoRequestWithInitial(0);
            logger.debug("gRPC manual request mode enabled for call {}.", System.identityHashCode(this));
            beforeStartHandler.accept(requestStream);
        } catch (Exception e) {
            logger.warn("error during before start: ", e);
            // A setup failure is queued like any gRPC event, so it reaches the subscriber only
            // after subscription, in order.
            submit(new Error(e));
        }
    }

    @Override
    public void onNext(Message value) {
        logger.trace("Message received for call {}.", System.identityHashCode(this));
        submit(new Next(value));
    }

    @Override
    public void onError(Throwable t) {
        logger.debug("Call completed exceptionally. ", t);
        submit(new Error(t));
    }

    @Override
    public void onCompleted() {
        logger.debug("Call {} completed.", System.identityHashCode(this));
        submit(new Complete());
    }

    @Override
    public void request(long n) {
        if (n <= 0) {
            // provide bad Flow control by requesting a negative amount of messages
            subscriber.onError(new IllegalArgumentException("negative subscription request"));
            return;
        }
        // gRPC takes an int. For example, n = 5_000_000_000 sends Integer.MAX_VALUE to gRPC, while
        // the full n still counts as local demand.
        int request = n > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) n;
        // Without a call stream the invocation failed, and only its queued error is left to deliver.
        ClientCallStreamObserver<?> streamObserver = outgoingStream.get();
        if (streamObserver != null) {
            streamObserver.request(request);
        }
        // This is a saturating add. With current = Long.MAX_VALUE - 3 and n = 10, only 3 is added,
        // so the value stops at Long.MAX_VALUE instead of wrapping negative.
        requested.updateAndGet(current -> current + Math.min(Long.MAX_VALUE - current, n));
        signal();
    }

    @Override
    public void cancel() {
        logger.debug("The call has been cancelled.");
        // Once set, no queued signal is delivered. If the call has started, it is cancelled.
        cancelled.set(true);
        ClientCallStreamObserver<?> streamObserver = outgoingStream.get();
        if (streamObserver != null) {
            streamObserver.cancel("cancelled by the subscriber", null);
        }
    }

    /**
     * Called once the subscriber's onSubscribe has returned. It opens delivery and drains whatever
     * gRPC queued in the meantime.
     */
    void afterSubscribe() {
        subscribed.set(true);
        signal();
    }

    private void submit(Signal signal) {
        queue.add(signal);
        signal();
    }

    private void signal() {
        // canSignal is checked before the gate is taken. A thread that loses the compare-and-set
        // just returns, because the active drainer keeps looping while anything is deliverable.
        if (canSignal() && signalGate.compareAndSet(false, true)) {
            drain();
        }
    }

    private void drain() {
        while (canSignal()) {
            Signal signal = queue.poll();
            if (signal != null) {
                signal.run();
                // Demand is taken only after the message is handed over, and only for Next
                // signals.
                if (signal.consumeRequest()) {
                    requested.decrementAndGet();
                }
            }
        }
        signalGate.set(false);
        // there may be pending signals that were enqueued while we were draining
        // we call signal again
        signal();
    }

    private boolean canSignal() {
        Signal peek = queue.peek();
        return
                subscribed.get()
                && !cancelled.get()
                && peek != null
                && (!peek.consumeRequest() || requested.get() > 0);
    }

    /**
     * consumeRequest tells whether delivering the signal uses up one unit of demand.
     */
    private interface Signal {

        boolean consumeRequest();

        void run();
    }

    private class Next implements Signal {

        private final Message message;

        private Next(Message message) {
            this.message = message;
        }

        @Override
        public boolean consumeRequest() {
            return true;
        }

        @Override
        public void run() {
            subscriber.onNext(message);
        }
    }

    private class Error implements Signal {

        private final Throwable exception;

        private Error(Throwable exception) {
            this.exception = exception;
        }

        @Override
        public boolean consumeRequest() {
            return false;
        }

        @Override
        public void run() {
            subscriber.onError(exception);
        }
    }

    private class Complete implements Signal {

        @Override
        public boolean consumeRequest() {
            return false;
        }

        @Override
        public void run() {
            subscriber.onComplete();
        }
    }
}
