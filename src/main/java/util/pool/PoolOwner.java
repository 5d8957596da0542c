package util.pool;

/**
 * The owner that a BoundedPool is created for.
 */
public interface PoolOwner {
}
