package org.jalrenor.common.concurrency;

/**
 * Convenient helpers to combine behaviour around ConflictGuard's interface.
 *
 */
public interface LockingUtil {

    /**
     * Acquires a lock and execute the runnable only if it owns it. Then the lock is released.
     *
     * @param conflictsGuard     The conflict guard map that is used to get the locks (supports cluster singleton behavior)
     * @param lock               A lock to be acquired to perform the runnable.
     * @param lockAwareRunnable  A runnable be be executed. This runnable is called if we own the lock.
     * @param <T> type of lock objects.
     */
    <T> void clusterExclusive(ConflictsGuard<T> conflictsGuard, T lock, Runnable lockAwareRunnable);

    /**
     * Acquires a lock and execute the runnable only if it owns it.
     * This function will call tryToLock, but it will never release this lock.
     * So any successful call to this function is expected to be the last call to it (will be close to impossible to send an additional call).
     *
     * @param conflictsGuard     The conflict guard map that is used to get the locks (supports cluster singleton behavior)
     * @param lock               A lock to be acquired to perform the runnable.
     * @param lockAwareRunnable  A runnable be be executed. This runnable is called if we own the lock.
     * @param <T> type of lock objects.
     */
    <T> void unreleasableClusterExclusive(ConflictsGuard<T> conflictsGuard, T lock, Runnable lockAwareRunnable);
}
