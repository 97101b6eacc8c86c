/*
 * Triggers shutdown once a fixed duration has passed since initialize, by scheduling the shutdown
 * callback on a scheduled executor. Events are forwarded unchanged to a delegate policy, which
 * gets the same callbacks and may shut down earlier. shutdown cancels a pending timer, stops the
 * executor and then shuts the delegate down. A second initialize call would schedule another timer
 * and keep only the latest future.
 */
package io.obrelia.flowcontrol.producer.grpc.shutdown;

import io.obrelia.flowcontrol.producer.grpc.ShutdownPolicy;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class TimeBasedShutDownPolicy<OUT> implements ShutdownPolicy<OUT> {

    private final Duration duration;
    private final ShutdownPolicy<OUT> delegate;
    private final ScheduledExecutorService executor;
    /**
     * This is null until initialize runs, and volatile so that a shutdown called on another thread
     * sees the future.
     */
    private volatile ScheduledFuture<?> scheduled;

    public TimeBasedShutDownPolicy(Duration duration) {
        // Creates its own single-thread scheduler, which shutdown stops.
        this(duration, Executors.newSingleThreadScheduledExecutor());
    }

    public TimeBasedShutDownPolicy(Duration duration, ScheduledExecutorService executor) {
        this(duration, new NeverShutdownPolicy<>(), executor);
    }

    public TimeBasedShutDownPolicy(Duration duration,
                                   ShutdownPolicy<OUT> delegate,
                                   ScheduledExecutorService executor) {
        this.duration = duration;
        this.delegate = delegate;
        this.executor = executor;
    }

    @Override
    public void initialize(Runnable shutdown, Consumer<Throwable> onError) {
        delegate.initialize(shutdown, onError);
        // The duration is cut down to whole milliseconds, so 1500 microseconds schedules the
        // callback after 1 ms.
        scheduled = executor.schedule(shutdown,
                                      duration.toMillis(),
                                      TimeUnit.MILLISECONDS);
    }

    @Override
    public void onMessageConsumed(OUT message) {
        delegate.onMessageConsumed(message);
    }

    @Override
    public void onPublisherError(Throwable t) {
        delegate.onPublisherError(t);
    }

    @Override
    public void onPublisherComplete() {
        delegate.onPublisherComplete();
    }

    @Override
    public void shutdown() {
        // A callback not yet run is cancelled first, so the stopped scheduler drops it.
        ScheduledFuture<?> task = scheduled;
        if (task != null) {
            // Passing false lets a callback that is already running finish instead of being
            // interrupted.
            task.cancel(false);
        }
        executor.shutdown();
        delegate.shutdown();
    }

}
