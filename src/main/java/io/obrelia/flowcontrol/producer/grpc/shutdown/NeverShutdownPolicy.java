/*
 * A shutdown policy whose every callback does nothing, so it never triggers shutdown or an error;
 * the other two policies use it as their default delegate.
 */
package io.obrelia.flowcontrol.producer.grpc.shutdown;

import io.obrelia.flowcontrol.producer.grpc.ShutdownPolicy;

import java.util.function.Consumer;

public class NeverShutdownPolicy<OUT> implements ShutdownPolicy<OUT> {

    /**
     * The callbacks are dropped rather than stored, so this policy can never run them.
     */
    @Override
    public void initialize(Runnable shutdown, Consumer<Throwable> shutdownExceptionally) {

    }

    @Override
    public void onMessageConsumed(OUT message) {

    }

    @Override
    public void onPublisherError(Throwable t) {

    }

    @Override
    public void onPublisherComplete() {

    }

    @Override
    public void shutdown() {

    }
}
