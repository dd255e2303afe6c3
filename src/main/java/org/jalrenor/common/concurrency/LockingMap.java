package org.jalrenor.common.concurrency;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * {@link ConflictsGuard} internal map of locks.
 * <p>Use the {@link ConflictsGuard#getLock(Object) #getLock} method to get the map object.
 *
 */
public interface LockingMap<T> {

    /**
     * Try to acquire a lock for the given object.
     * If the object has no current lock, a new lock will be created and acquired for the given object.
     *
     * @param object   Object to acquire lock for.
     * @param timeout  Timeout for trying to acquire the lock.
     * @param timeUnit Time unit of the timeout param.
     * @return false if timed out before acquiring the lock or if the lock is already locked (or was already released), true otherwise
     * @throws InterruptedException in case of an interrupt during the waiting for the lock
     */
    boolean tryToLock(T object, long timeout, TimeUnit timeUnit) throws InterruptedException;

    /**
     * Unlocks the given object, in order to allow another acquired lock to continue.
     *
     * @param object the object to release the lock for
     */
    void unlock(T object);

    /**
     * Forcibly releases the lock for the object.
     *
     * @param object the object to forcibly unlock
     */
    void forceUnlock(T object);

    /**
     * Returns whether the given object is currently locked.
     * <p>
     * Note that the lock may be locked on different node.
     * <p>
     * This can be helpful to implement some logic when there is no need to lock
     * But in general it is more recommended to simply call {@link #tryToLock(Object, long, TimeUnit)}
     *
     * @param object the object to check
     * @return true if the object is currently locked, false otherwise
     */
    boolean isLocked(T object);

    /**
     * @return the number of objects currently being locked/waiting to be locked.
     */
    int size();

    /**
     * @return a set of all the locked/waiting to be locked objects.
     */
    Set<T> keySet();
}
