/*
 * Runs a task only if the guard's lock for the given key is free right now. tryToLock asks with a
 * zero timeout, so a held lock means the task is skipped rather than awaited. clusterExclusive
 * unlocks in a finally block, even when the task throws; unreleasableClusterExclusive never calls
 * unlock. An interrupt counts as not acquired and sets the interrupt flag again.
 */
package org.jalrenor.common.concurrency;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LockingUtilImpl implements LockingUtil {

    @Override
    public <T> void clusterExclusive(ConflictsGuard<T> conflictsGuard, T lock, Runnable lockAwareRunnable) {
        ConflictGuard conflictGuard = conflictsGuard.getLock(lock);
        if (tryToLock(conflictGuard, lock)) {
            try {
                lockAwareRunnable.run();
            } finally {
                conflictGuard.unlock();
            }
        }
    }

    @Override
    public <T> void unreleasableClusterExclusive(ConflictsGuard<T> conflictsGuard, T lock, Runnable lockAwareRunnable) {
        if (tryToLock(conflictsGuard.getLock(lock), lock)) {
            lockAwareRunnable.run();
        }
    }

    private static boolean tryToLock(ConflictGuard conflictGuard, Object lock) {
        try {
            return conflictGuard.tryToLock(0, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.debug("Interrupted while trying to acquire lock '{}'", lock, e);
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
