/*
 * Consumer of publishers: each accepted publisher supplies messages for the stream to send.
 */
package io.obrelia.flowcontrol;

import java.util.function.Consumer;

import org.reactivestreams.Publisher;

public interface OutgoingStream<Message> extends Consumer<Publisher<Message>> {

    @Override
    void accept(Publisher<Message> publisher);
}
