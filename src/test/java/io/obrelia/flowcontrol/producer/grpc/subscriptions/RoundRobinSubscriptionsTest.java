/*
 * Tests RoundRobinSubscriptions on its own, with subscriptions whose only role is their identity.
 * One test checks the rotation order after three additions, that it stays in range after removals,
 * and the empty case. The other test calls next from three threads at once over two entries, and
 * every call must return a subscription.
 */
package io.obrelia.flowcontrol.producer.grpc.subscriptions;

import io.obrelia.flowcontrol.producer.grpc.ActiveSubscriptions;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RoundRobinSubscriptionsTest {

    /**
     * request and cancel do nothing; the assertions compare these objects by identity only.
     */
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
        // Rotation starts at the second subscription added: after adding a, b and c, five calls
        // give b, c, a, b, c.
        assertEquals(Arrays.asList(b, c, a, b, c), Arrays.asList(subscriptions.next().get(), subscriptions.next().get(),
                                                                 subscriptions.next().get(), subscriptions.next().get(),
                                                                 subscriptions.next().get()));

        // The last call returned c, the last entry. With c removed, the rotation stays within a
        // and b and wraps around.
        subscriptions.remove(c);
        assertEquals(Arrays.asList(a, b, a), Arrays.asList(subscriptions.next().get(), subscriptions.next().get(),
                                                           subscriptions.next().get()));

        subscriptions.remove(a);
        subscriptions.remove(b);
        assertFalse(subscriptions.hasNext());
        // Empty, next returns an empty Optional and does not throw.
        assertEquals(Optional.empty(), subscriptions.next());
    }

    @Test
    void concurrentNextStaysInRange() {
        RoundRobinSubscriptions subscriptions = new RoundRobinSubscriptions();
        subscriptions.add(new NoOpSubscription());
        subscriptions.add(new NoOpSubscription());
        // Three threads make a million calls each against two entries, and every call must find a
        // subscription.
        Runnable nexts = () -> {
            for (int i = 0; i < 1_000_000; i++) {
                assertTrue(subscriptions.next().isPresent());
            }
        };
        // join rethrows, wrapped, an assertion failure from any of the three tasks, so the test
        // fails.
        CompletableFuture.allOf(CompletableFuture.runAsync(nexts), CompletableFuture.runAsync(nexts),
                                CompletableFuture.runAsync(nexts)).join();
    }
}
