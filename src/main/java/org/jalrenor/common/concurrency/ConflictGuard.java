package org.jalrenor.common.concurrency;

import java.util.concurrent.TimeUnit;

/**
 * Provides the ability to aquire lock and perform logic that cannot be executed in parallel with the same lock.
 *
 */
public interface ConflictGuard {

    /**
     * Try to aquire the lock for the given time.
     *
     * @param timeout  Timeout for trying to aquire the lock.
     * @param timeUnit Time unit of the timeout.
     * @return false if timed out before acquiring the lock or if the lock is already locked (or was already released), true otherwise
     * @throws InterruptedException in case of an interrupt during the waiting for the lock
     */
    boolean tryToLock(long timeout, TimeUnit timeUnit) throws InterruptedException;

    /**
     * Unlock the lock.
     */
    void unlock();

    /**
     * Force unlock and possibly the lock was not acquired.
     */
    void forceUnlock();

    /**
     * Checks if the lock is locked.
     * <p>
     * Note that the lock may be locked on different node.
     * <p>
     * This can be helpful to implement some logic when there is no need to lock
     * But in general it is more recommended to simply call {@link #tryToLock(long, TimeUnit)}
     */
    boolean isLocked();
}
