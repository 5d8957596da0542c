/*
 * Holds the state for a pool with a fixed capacity: an ArrayDeque sized to that capacity, a
 * private lock object and the owner passed in.
 */
package util.pool;

import java.util.ArrayDeque;

public abstract class BoundedPool {
    final PoolOwner owner;

    final private int capacity;
    final private Object lock = new Object();
    final private ArrayDeque items;

    public BoundedPool(int capacity, PoolOwner owner) {
        this.capacity = capacity;
        this.items = new ArrayDeque(capacity);
        this.owner = owner;
    }
}
