package io.obrelia.flowcontrol.producer.grpc.subscriptions;

import io.obrelia.flowcontrol.producer.grpc.ActiveSubscriptions;

import java.util.Arrays;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class RoundRobinSubscriptionsTest {

    private static class NoOpSubscription implements ActiveSubscriptions.ActiveSubscription {

        @Override
        public void request() {
        }

        @Override
        public void cancel() {
        }
    }

    @Test
    void rotatesAndStaysInRangeAfterRemovals() {
        NoOpSubscription a = new NoOpSubscription();
        NoOpSubscription b = new NoOpSubscription();
        NoOpSubscription c = new NoOpSubscription();
        RoundRobinSubscriptions subscriptions = new RoundRobinSubscriptions();
        subscriptions.add(a);
        subscriptions.add(b);
        subscriptions.add(c);
        assertEquals(Arrays.asList(b, c, a, b, c), Arrays.asList(subscriptions.next().get(), subscriptions.next().get(),
                                                                 subscriptions.next().get(), subscriptions.next().get(),
                                                                 subscriptions.next().get()));

        subscriptions.remove(c);
        assertEquals(Arrays.asList(a, b, a), Arrays.asList(subscriptions.next().get(), subscriptions.next().get(),
                                                           subscriptions.next().get()));

        subscriptions.remove(a);
        subscriptions.remove(b);
        assertFalse(subscriptions.hasNext());
        assertEquals(Optional.empty(), subscriptions.next());
    }
}
