/*
 * Checks LockingUtilImpl.clusterExclusive against mocked guards. It fetches the lock for the key
 * from the ConflictsGuard and tries it once with a zero-second wait. When the try succeeds it runs
 * the task and unlocks; when it fails it does neither. Every public method runs as a test because
 * @Test sits on the class.
 */
package org.jalrenor.common.concurrency;

import java.util.concurrent.TimeUnit;

import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.Test;

@Test
public class LockingUtilImplTest {
    @SuppressWarnings("unchecked")
    public void testClusterExclusiveLockAcquired() throws InterruptedException {
        LockingUtilImpl lockingUtil = new LockingUtilImpl();
        // The class literal yields a raw ConflictsGuard mock, hence the unchecked cast to the
        // String-keyed type.
        ConflictsGuard<String> conflictsGuard = (ConflictsGuard<String>) Mockito.mock(ConflictsGuard.class);
        ConflictGuard lock = Mockito.mock(ConflictGuard.class);
        Mockito.when(conflictsGuard.getLock("lockKey")).thenReturn(lock);
        // The stub matches only a zero timeout in seconds; any other arguments would get Mockito's
        // default false, so the task would not run and the unlock verification would fail.
        Mockito.when(lock.tryToLock(0L, TimeUnit.SECONDS)).thenReturn(true);
        lockingUtil.clusterExclusive(conflictsGuard, "lockKey", () -> System.out.println("exec"));
        Mockito.verify(conflictsGuard).getLock("lockKey");
        Mockito.verify(lock).tryToLock(0L, TimeUnit.SECONDS);
        Mockito.verify(lock).unlock();
    }

    @SuppressWarnings("unchecked")
    public void testClusterExclusiveFailedToAcquire() throws InterruptedException {
        LockingUtilImpl lockingUtil = new LockingUtilImpl();
        ConflictsGuard<String> conflictsGuard = (ConflictsGuard<String>) Mockito.mock(ConflictsGuard.class);
        ConflictGuard lock = Mockito.mock(ConflictGuard.class);
        Mockito.when(conflictsGuard.getLock("lockKey")).thenReturn(lock);
        Mockito.when(lock.tryToLock(0L, TimeUnit.SECONDS)).thenReturn(false);
        // Spying on a real Runnable lets Mockito count calls to run while still executing its
        // body.
        Runnable task = Mockito.spy(new Runnable() {
            @Override
            public void run() {
                System.out.println("foo");
            }
        });
        lockingUtil.clusterExclusive(conflictsGuard, "lockKey", task);
        Mockito.verify(conflictsGuard).getLock("lockKey");
        Mockito.verify(lock).tryToLock(0L, TimeUnit.SECONDS);
        Mockito.verify(task, Mockito.times(0)).run();
        // Unlock must not be called for a lock that was never obtained.
        Mockito.verify(lock, Mockito.times(0)).unlock();
    }

    @SuppressWarnings("unchecked")
    public void testClusterExclusiveUnlocksWhenTaskThrows() throws InterruptedException {
        ConflictsGuard<String> conflictsGuard = (ConflictsGuard<String>) Mockito.mock(ConflictsGuard.class);
        ConflictGuard lock = Mockito.mock(ConflictGuard.class);
        Mockito.when(conflictsGuard.getLock("lockKey")).thenReturn(lock);
        Mockito.when(lock.tryToLock(0L, TimeUnit.SECONDS)).thenReturn(true);
        Assert.assertThrows(IllegalStateException.class, () -> new LockingUtilImpl().clusterExclusive(conflictsGuard, "lockKey", () -> {
            throw new IllegalStateException("task failed");
        }));
        Mockito.verify(lock).unlock();
    }

    @SuppressWarnings("unchecked")
    public void testClusterExclusiveInterruptedWhileLocking() throws InterruptedException {
        ConflictsGuard<String> conflictsGuard = (ConflictsGuard<String>) Mockito.mock(ConflictsGuard.class);
        ConflictGuard lock = Mockito.mock(ConflictGuard.class);
        Mockito.when(conflictsGuard.getLock("lockKey")).thenReturn(lock);
        Mockito.when(lock.tryToLock(0L, TimeUnit.SECONDS)).thenThrow(new InterruptedException());
        Runnable task = Mockito.mock(Runnable.class);
        new LockingUtilImpl().clusterExclusive(conflictsGuard, "lockKey", task);
        // Thread.interrupted() also clears the flag, so the next tests run uninterrupted.
        Assert.assertTrue(Thread.interrupted());
        Mockito.verify(task, Mockito.never()).run();
        Mockito.verify(lock, Mockito.never()).unlock();
    }

    @SuppressWarnings("unchecked")
    public void testUnreleasableClusterExclusiveLockAcquired() throws InterruptedException {
        ConflictsGuard<String> conflictsGuard = (ConflictsGuard<String>) Mockito.mock(ConflictsGuard.class);
        ConflictGuard lock = Mockito.mock(ConflictGuard.class);
        Mockito.when(conflictsGuard.getLock("lockKey")).thenReturn(lock);
        Mockito.when(lock.tryToLock(0L, TimeUnit.SECONDS)).thenReturn(true);
        Runnable task = Mockito.mock(Runnable.class);
        new LockingUtilImpl().unreleasableClusterExclusive(conflictsGuard, "lockKey", task);
        Mockito.verify(task).run();
        Mockito.verify(lock, Mockito.never()).unlock();
        Mockito.verify(lock, Mockito.never()).forceUnlock();
    }
}
