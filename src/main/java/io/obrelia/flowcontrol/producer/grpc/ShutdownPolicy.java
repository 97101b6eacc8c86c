/*
 * Decides when the outgoing call ends, based on consumed messages and publisher outcomes, through
 * the handlers passed to initialize.
 */
package io.obrelia.flowcontrol.producer.grpc;

import java.util.function.Consumer;

public interface ShutdownPolicy<Message> {

    void initialize(Runnable shutdownHandler, Consumer<Throwable> errorHandler);

    void onMessageConsumed(Message message);

    void onPublisherError(Throwable error);

    void onPublisherComplete();

    void shutdown();
}
