/*
 * Concrete pool that adds nothing; its constructor passes the capacity and owner straight to
 * BoundedPool.
 */
package util.pool;

public final class DefaultBoundedPool extends BoundedPool {

    public DefaultBoundedPool(int capacity, PoolOwner owner) {
        super(capacity, owner);
    }
}
