/*
 * Set of producer subscriptions from which the outgoing stream picks one, through next, to request
 * a message.
 */
package io.obrelia.flowcontrol.producer.grpc;

import java.util.Optional;

public interface ActiveSubscriptions {

    void add(ActiveSubscription subscription);

    void remove(ActiveSubscription subscription);

    boolean hasNext();

    Optional<ActiveSubscription> next();

    interface ActiveSubscription {

        void request();

        void cancel();
    }
}
