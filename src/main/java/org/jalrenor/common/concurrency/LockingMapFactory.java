/*
 * Hands out a LockingMap by name; results are declared non-null.
 */
package org.jalrenor.common.concurrency;

import javax.annotation.Nonnull;

public interface LockingMapFactory {

	@Nonnull
	LockingMap getLockingMap(String lockingMapName);

}
