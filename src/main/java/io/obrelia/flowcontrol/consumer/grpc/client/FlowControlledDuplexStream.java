/*
 * Starts a bidirectional gRPC call. Its responses go, with backpressure, to one Reactive Streams
 * subscriber, and its requests come from publishers handed to a FlowControlledOutgoingStream.
 * duplexSubscribe first invokes the call, which builds the outgoing stream inside beforeStart. It
 * then gives that stream to the consumer, calls onSubscribe, and finally calls afterSubscribe so
 * that queued responses start to flow. A failure while invoking reaches the subscriber as onError
 * and the caller as a DuplexStreamException.
 */
package io.obrelia.flowcontrol.consumer.grpc.client;

import io.obrelia.flowcontrol.DuplexStreamException;
import io.obrelia.flowcontrol.IncomingStream;
import io.obrelia.flowcontrol.OutgoingStream;
import io.obrelia.flowcontrol.producer.grpc.FlowControlledOutgoingStream;
import io.grpc.stub.CallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.reactivestreams.Subscriber;

public class FlowControlledDuplexStream<IncomingMessage, OutgoingMessage> implements IncomingStream<IncomingMessage> {

    private final BidirectionalCall<IncomingMessage, OutgoingMessage> call;
    /**
     * Receives the outgoing stream right after the call is invoked. The two-argument constructor
     * passes a no-op here.
     */
    private final Consumer<OutgoingStream<OutgoingMessage>> consumer;
    private final Executor executor;

    public FlowControlledDuplexStream(BidirectionalCall<IncomingMessage, OutgoingMessage> call,
                                      Executor executor) {
        this(call, os -> {
        }, executor);
    }

    public FlowControlledDuplexStream(BidirectionalCall<IncomingMessage, OutgoingMessage> call,
                                      Consumer<OutgoingStream<OutgoingMessage>> consumer,
                                      Executor executor) {
        this.call = call;
        this.consumer = consumer;
        this.executor = executor;
    }

    @Override
    public void subscribe(@Nonnull Subscriber<? super IncomingMessage> s) {
        // The exception is dropped because duplexSubscribe has already delivered the same error
        // through the subscriber's onError.
        try {
            duplexSubscribe(s);
        } catch (DuplexStreamException e) {
            // ignore
        }
    }

    public OutgoingStream<OutgoingMessage> duplexSubscribe(@Nonnull Subscriber<? super IncomingMessage> s) {
        if (s == null) {
            throw new NullPointerException("subscriber must not be null");
        }

        // The outgoing stream sets the call's onReady handler, which gRPC accepts only before the
        // call starts, so it is built on the request stream that beforeStart receives.
        AtomicReference<FlowControlledOutgoingStream<OutgoingMessage>> startedStream = new AtomicReference<>();
        ClientResponseObserverSubscription<IncomingMessage> responseObserver =
                new ClientResponseObserverSubscription<>(s, requestStream -> startedStream.set(
                        new FlowControlledOutgoingStream<>((CallStreamObserver<OutgoingMessage>) requestStream,
                                                           executor)));
        Exception error = null;
        FlowControlledOutgoingStream<OutgoingMessage> outgoingStream = null;
        try {
            call.invoke(responseObserver);
            // This holds a stream only if beforeStart ran inside invoke. Otherwise null is what
            // the consumer receives and what is returned.
            outgoingStream = startedStream.get();
            consumer.accept(outgoingStream);
        } catch (Exception e) {
            error = e;
        }

        // onSubscribe comes after invocation. The finally block runs afterSubscribe even when
        // onSubscribe or onError throws.
        try {
            s.onSubscribe(responseObserver);
            if (error == null) {
                return outgoingStream;
            }
            s.onError(error);
        } finally {
            responseObserver.afterSubscribe();
        }
        // Reached only when error is non-null, after the subscriber has been told.
        throw new DuplexStreamException(error);
    }

    public interface BidirectionalCall<Res, Req> {

        /**
         * duplexSubscribe ignores the returned observer. Requests are written through the stream
         * captured in beforeStart instead.
         */
        StreamObserver<Req> invoke(StreamObserver<Res> responseObserver);
    }
}
