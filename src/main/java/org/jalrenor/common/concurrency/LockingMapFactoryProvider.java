package org.jalrenor.common.concurrency;

/**
 * Use this service to get {@link ConflictsGuard} objects.
 *
 */
public interface LockingMapFactoryProvider {

	/**
	 * @return a conflicts guard object. use its {@link ConflictsGuard#getLock(Object)} function to get lock an unlock objects.
	 */
	ConflictsGuard getConflictsGuard();

	/**
	 * @return a cluster singleton conflicts guard supporting string keys. use its {@link ConflictsGuard#getLock(Object)} function to get lock an unlock objects.
	 * However, unlike {@link #getConflictsGuard()}, this conflicts guard object will ensure the lock is held if the node that took the lock would be shut down
	 */
	ConflictsGuard<String> getClusterSingletonConflictsGuard();
}
