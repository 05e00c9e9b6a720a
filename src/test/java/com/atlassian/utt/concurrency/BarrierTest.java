/*
 * Exercises Barrier, a one-shot signal that threads can wait on, and Sync, which meets a fixed
 * number of parties. The tests check four things: one signal releases every waiter and every later
 * await, a timed or default-timed await fails with an AssertionError naming its limit, a second
 * signal is refused, and Sync fails with a TimeoutException cause when too few parties arrive.
 */
package com.atlassian.utt.concurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class BarrierTest
{
    @Test
    public void signalReleasesEveryWaiter() throws InterruptedException
    {
        final Barrier barrier = new Barrier();
        final AtomicInteger released = new AtomicInteger();
        final Thread first = new Thread(() -> { barrier.await(); released.incrementAndGet(); });
        final Thread second = new Thread(() -> { barrier.await(); released.incrementAndGet(); });
        first.start();
        second.start();

        barrier.signal();
        first.join();
        second.join();
        assertEquals(2, released.get());
        // Once signalled, the barrier stays open, so this await returns at once instead of waiting
        // out the timeout.
        barrier.await();
    }

    @Test
    public void timeoutAndSecondSignalFail()
    {
        final Barrier barrier = new Barrier();
        assertEquals("Not signalled within 200 milliseconds",
            assertThrows(AssertionError.class, () -> barrier.await(200)).getMessage());

        barrier.signal();
        assertFalse(barrier.trySignal());
        assertEquals("Already signalled", assertThrows(AssertionError.class, barrier::signal).getMessage());
    }

    @Test
    public void defaultTimeoutComesFromTheSystemProperty()
    {
        System.setProperty(Barrier.DEFAULT_TIMEOUT_PROPERTY, "100");
        try
        {
            assertEquals("Not signalled within 100 milliseconds",
                assertThrows(AssertionError.class, new Barrier()::await).getMessage());
        }
        finally
        {
            // Clearing the property in finally keeps the 100 ms limit from leaking into other
            // tests; the check after it shows the default falls back to 5000.
            System.clearProperty(Barrier.DEFAULT_TIMEOUT_PROPERTY);
        }
        assertEquals(5000, Barrier.getDefaultTimeout());
    }

    @Test
    public void syncMeetsAllPartiesAndFailsWhenLeftAlone() throws InterruptedException
    {
        final Sync sync = new Sync(2);
        final Thread other = new Thread(sync::sync);
        other.start();
        sync.sync();
        other.join();

        // Only one of the two parties ever calls sync, so it waits its 200 ms and then fails.
        final AssertionError e = assertThrows(AssertionError.class, () -> new Sync(2).sync(200));
        assertEquals("Sync failed", e.getMessage());
        assertEquals(TimeoutException.class, e.getCause().getClass());
    }
}
