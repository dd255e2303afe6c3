package org.jalrenor.common.concurrency;

/**
 * Creates a {@link ConflictGuard} locks per given object.
 *
 */
public interface ConflictsGuard<K> extends LockingMap<K> {

    /**
     * @return a {@link ConflictGuard} including the given lock key.
     */
    ConflictGuard getLock(K lock);
}
