/*
 * Runs a server-streaming gRPC call and exposes its responses as a Reactive Streams publisher with
 * backpressure. Each subscribe invokes the call afresh with a new
 * ClientResponseObserverSubscription. A failure to invoke is logged and delivered through onError;
 * it is not thrown.
 */
package io.obrelia.flowcontrol.consumer.grpc.client;

import io.obrelia.flowcontrol.IncomingStream;
import io.grpc.stub.StreamObserver;

import javax.annotation.Nonnull;

import org.reactivestreams.Subscriber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowControlledServerStream<Message> implements IncomingStream<Message> {

    private final ServerStreamingCall<Message> call;
    private final Logger logger = LoggerFactory.getLogger(FlowControlledServerStream.class);

    public FlowControlledServerStream(ServerStreamingCall<Message> call) {
        this.call = call;
    }

    @Override
    public void subscribe(@Nonnull Subscriber<? super Message> s) {
        if (s == null) {
            throw new NullPointerException("subscriber must not be null");
        }
        doSubscribe(s);
    }

    private void doSubscribe(@Nonnull Subscriber<? super Message> s) {
        ClientResponseObserverSubscription<Message> responseObserver = new ClientResponseObserverSubscription<>(s);
        Exception error = null;
        try {
            call.invoke(responseObserver);
            logger.debug("gRPC call {} invoked with success.", System.identityHashCode(responseObserver));
        } catch (Exception e) {
            logger.warn("Error during call invocation: ", e);
            error = e;
        }
        // The subscriber gets its Subscription only after invoke returns. afterSubscribe sits in
        // finally so responses queued meanwhile are released, even if the subscriber throws.
        try {
            s.onSubscribe(responseObserver);
            if (error != null) {
                s.onError(error);
            }
        } finally {
            responseObserver.afterSubscribe();
        }
    }

    public interface ServerStreamingCall<Message> {

        void invoke(StreamObserver<Message> responseObserver);
    }
}
