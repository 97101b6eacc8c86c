/*
 * Holds the active subscriptions and hands them out in turn. Each next call advances a shared
 * atomic index and returns the subscription at that position, going back to the start after the
 * last one. add and remove take the write lock, while hasNext and next take the read lock. This
 * way the list cannot change between next's size check and its get.
 */
package io.obrelia.flowcontrol.producer.grpc.subscriptions;

import io.obrelia.flowcontrol.producer.grpc.ActiveSubscriptions;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RoundRobinSubscriptions implements ActiveSubscriptions {


    /**
     * Copy-on-write, so reads do not block each other; every change also goes through the write
     * lock.
     */
    private final List<ActiveSubscriptions.ActiveSubscription> subscriptions = new CopyOnWriteArrayList<>();
    private final AtomicInteger index = new AtomicInteger(0);
    private final ReentrantReadWriteLock.ReadLock readLock;
    private final ReentrantReadWriteLock.WriteLock writeLock;

    public RoundRobinSubscriptions() {
        ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
        readLock = readWriteLock.readLock();
        writeLock = readWriteLock.writeLock();
    }

    @Override
    public void add(ActiveSubscriptions.ActiveSubscription subscription) {
        writeLock.lock();
        try {
            // Duplicates are kept, so a subscription added twice is returned twice in each round.
            subscriptions.add(subscription);
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void remove(ActiveSubscriptions.ActiveSubscription subscription) {
        writeLock.lock();
        try {
            // Removing an absent subscription changes nothing. The index is not adjusted here, and
            // next resets it if it now points past the end.
            subscriptions.remove(subscription);
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public boolean hasNext() {
        readLock.lock();
        try {
            return !subscriptions.isEmpty();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public Optional<ActiveSubscriptions.ActiveSubscription> next() {
        readLock.lock();
        try {
            if (subscriptions.isEmpty()) {
                // An empty list returns empty and leaves the index untouched.
                return Optional.empty();
            }
            // Using >= also resets an index left past the end after a removal, so it never points
            // outside the list. The step is one atomic update, as several threads may call next.
            int next = index.updateAndGet(current -> current >= (subscriptions.size() - 1) ? 0 : current + 1);
            // For example, with three subscriptions and a fresh index of 0, calls return positions
            // 1, 2, 0, 1, so the first call skips position 0.
            return Optional.of(subscriptions.get(next));
        } finally {
            readLock.unlock();
        }
    }
}
