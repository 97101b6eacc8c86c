/*
 * Runs the stored shutdown callback when the publisher completes, and hands a publisher error to
 * the stored error callback. Every event is first forwarded to a wrapped delegate policy, so
 * policies can be chained. initialize must run before either publisher event, because the
 * callbacks are only stored there.
 */
package io.obrelia.flowcontrol.producer.grpc.shutdown;

import io.obrelia.flowcontrol.producer.grpc.ShutdownPolicy;

import java.util.function.Consumer;

public class ProducerCompletedShutDownPolicy<OUT> implements ShutdownPolicy<OUT> {

    private final ShutdownPolicy<OUT> delegate;
    private Runnable shutdown;
    private Consumer<Throwable> onError;

    public ProducerCompletedShutDownPolicy() {
        this(new NeverShutdownPolicy<>());
    }

    public ProducerCompletedShutDownPolicy(ShutdownPolicy<OUT> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void initialize(Runnable shutdown, Consumer<Throwable> onError) {
        // The delegate gets the same callbacks, so it can still trigger shutdown by its own rule.
        delegate.initialize(shutdown, onError);
        this.shutdown = shutdown;
        this.onError = onError;
    }

    @Override
    public void onMessageConsumed(OUT message) {
        delegate.onMessageConsumed(message);
    }

    @Override
    public void onPublisherError(Throwable t) {
        delegate.onPublisherError(t);
        // This runs after the delegate, so the delegate sees the error before the error callback
        // does.
        onError.accept(t);
    }

    @Override
    public void onPublisherComplete() {
        delegate.onPublisherComplete();
        shutdown.run();
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

}
