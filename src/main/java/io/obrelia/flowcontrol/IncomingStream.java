/*
 * Marker type: a Reactive Streams publisher that adds no methods of its own.
 */
package io.obrelia.flowcontrol;

import org.reactivestreams.Publisher;

public interface IncomingStream<Message> extends Publisher<Message> {
}
