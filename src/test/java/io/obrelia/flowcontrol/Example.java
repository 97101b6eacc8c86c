/*
 * Runs a gRPC server and client in one process, with plain String messages. The UTF8 marshaller
 * and method() build both method descriptors under one service name. start() binds a handler to
 * each descriptor and registers them on a named in-process server. main() serves a counted server
 * stream and the shout handler, then makes two calls over a channel opened with the same generated
 * name. It waits on each Printer's latch before the next step, and finally shuts down the channel,
 * server and executor. Printer keeps demand at one message, so the flow-controlled streams send
 * one message per request.
 */
package io.obrelia.flowcontrol;

import io.obrelia.flowcontrol.consumer.grpc.client.FlowControlledDuplexStream;
import io.obrelia.flowcontrol.consumer.grpc.client.FlowControlledServerStream;
import io.obrelia.flowcontrol.producer.grpc.FlowControlledOutgoingStream;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ManagedChannel;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import reactor.core.publisher.Flux;

/**
 * Both halves of the library over gRPC's in-process transport, with String messages and no code
 * generation. A server-streaming call sends N messages, which the client takes one at a time; a
 * bidirectional call sends the client's words back upper-cased once the client completes.
 * Arguments: N, then the words.
 */
public class Example {

    /**
     * Serves both directions of both methods. Each message is exactly one string, because parse
     * reads the whole message stream.
     */
    static final MethodDescriptor.Marshaller<String> UTF8 = new MethodDescriptor.Marshaller<String>() {

        @Override
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String parse(InputStream stream) {
            try {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // parse cannot declare IOException, so the failure is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        }
    };
    /**
     * generateFullMethodName joins the service and method names with '/', giving
     * "example.Example/ServerStream".
     */
    static final MethodDescriptor<String, String> SERVER_STREAM =
            method(MethodDescriptor.MethodType.SERVER_STREAMING, "ServerStream");
    static final MethodDescriptor<String, String> BIDI_STREAM =
            method(MethodDescriptor.MethodType.BIDI_STREAMING, "BidiStream");

    /**
     * Both descriptors use the service name "example.Example", which is the name start() gives the
     * service definition that holds them.
     */
    private static MethodDescriptor<String, String> method(MethodDescriptor.MethodType type, String name) {
        return MethodDescriptor.<String, String>newBuilder()
                               .setType(type)
                               .setFullMethodName(MethodDescriptor.generateFullMethodName("example.Example", name))
                               .setRequestMarshaller(UTF8)
                               .setResponseMarshaller(UTF8)
                               .build();
    }

    /**
     * Each handler is adapted by ServerCalls to the descriptor's call type: the server-streaming
     * handler receives the single request, and the bidi handler returns an observer for the
     * incoming messages.
     */
    static Server start(String name,
                        ServerCalls.ServerStreamingMethod<String, String> serverStream,
                        ServerCalls.BidiStreamingMethod<String, String> bidiStream) throws IOException {
        ServerServiceDefinition service =
                ServerServiceDefinition.builder("example.Example")
                                       .addMethod(SERVER_STREAM, ServerCalls.asyncServerStreamingCall(serverStream))
                                       .addMethod(BIDI_STREAM, ServerCalls.asyncBidiStreamingCall(bidiStream))
                                       .build();
        // The channel must be built with this same name to reach the server.
        return InProcessServerBuilder.forName(name).addService(service).build().start();
    }

    /**
     * Server of the bidirectional method: collects the client's words, then sends them back
     * upper-cased.
     */
    static StreamObserver<String> shout(StreamObserver<String> responseObserver, Executor executor) {
        // The cast relies on grpc-java handing server handlers a ServerCallStreamObserver, which
        // the outgoing stream needs to follow the call's readiness.
        OutgoingStream<String> replies =
                new FlowControlledOutgoingStream<>((ServerCallStreamObserver<String>) responseObserver, executor);
        // Words are only buffered here, so no reply leaves before the client completes. For
        // example, "hello", "world" become "HELLO", "WORLD".
        List<String> words = new ArrayList<>();
        return new StreamObserver<String>() {

            @Override
            public void onNext(String word) {
                words.add(word);
            }

            // On a client error the collected words are dropped, and no replies are sent.
            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
                // Upper-casing is lazy: each word is mapped when the outgoing stream pulls it from
                // the Flux.
                replies.accept(Flux.fromIterable(words).map(String::toUpperCase));
            }
        };
    }

    /**
     * The call is not started here; the function receives the observer, and the stream starts the
     * call itself when it is subscribed.
     */
    static FlowControlledServerStream<String> serverStream(Channel channel, String request) {
        return new FlowControlledServerStream<>(observer -> ClientCalls.asyncServerStreamingCall(
                channel.newCall(SERVER_STREAM, CallOptions.DEFAULT), request, observer));
    }

    /**
     * The call factory returns the request observer that asyncBidiStreamingCall gives for the
     * observer passed in.
     */
    static FlowControlledDuplexStream.BidirectionalCall<String, String> bidiCall(Channel channel) {
        return observer -> ClientCalls.asyncBidiStreamingCall(channel.newCall(BIDI_STREAM, CallOptions.DEFAULT),
                                                              observer);
    }

    public static void main(String[] args) throws Exception {
        // The same pool runs the server's outgoing streams and the client's duplex stream.
        ExecutorService executor = Executors.newCachedThreadPool();
        String name = InProcessServerBuilder.generateName();
        // The request text is the message count: "3" sends "message 1", "message 2" and "message
        // 3". Flux.range(1, 0) is empty, so "0" sends nothing.
        Server server = start(name,
                              (request, responseObserver) -> new FlowControlledOutgoingStream<>(
                                      (ServerCallStreamObserver<String>) responseObserver, executor)
                                      .accept(Flux.range(1, Integer.parseInt(request)).map(i -> "message " + i)),
                              responseObserver -> shout(responseObserver, executor));
        ManagedChannel channel = InProcessChannelBuilder.forName(name).build();
        try {
            Printer messages = new Printer("server stream");
            // args[0] is required; without it this line throws before any call is made.
            serverStream(channel, args[0]).subscribe(messages);
            // Waiting here keeps the duplex call from starting until the first call has finished
            // or failed.
            messages.done.await();

            Printer replies = new Printer("duplex stream");
            // duplexSubscribe subscribes the printer and returns the outgoing stream, which then
            // takes the words after N. With only N given, subList(1, 1) is empty and no words are
            // sent.
            new FlowControlledDuplexStream<String, String>(bidiCall(channel), executor)
                    .duplexSubscribe(replies)
                    .accept(Flux.fromIterable(Arrays.asList(args).subList(1, args.length)));
            replies.done.await();
        } finally {
            // This runs even if a wait is interrupted. The executor's shutdown() lets tasks
            // already running finish.
            channel.shutdownNow();
            server.shutdownNow();
            executor.shutdown();
        }
    }

    /**
     * Requests one message at a time and prints each signal.
     */
    private static class Printer implements Subscriber<String> {

        private final String call;
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Set in onSubscribe and then used by onNext to ask for the next message.
         */
        private Subscription subscription;

        private Printer(String call) {
            this.call = call;
        }

        @Override
        public void onSubscribe(Subscription subscription) {
            this.subscription = subscription;
            // Asking for one message here and one more after each message keeps at most one
            // message outstanding.
            subscription.request(1);
        }

        @Override
        public void onNext(String message) {
            System.out.println(call + ": " + message);
            subscription.request(1);
        }

        @Override
        public void onError(Throwable t) {
            System.out.println(call + ": failed with " + t);
            // An error also releases the latch, so main does not wait forever on a failed call.
            done.countDown();
        }

        @Override
        public void onComplete() {
            System.out.println(call + ": completed");
            done.countDown();
        }
    }
}
