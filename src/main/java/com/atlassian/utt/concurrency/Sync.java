package com.atlassian.utt.concurrency;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

/**
 * Synchronization point for a fixed number of parties, failing with an
 * assertion error if the parties do not meet within the timeout.
 */
public class Sync
{
    private final CyclicBarrier sync;

    public Sync()
    {
        this(2); // to sync main test code and the one thread
    }

    public Sync(final int parties)
    {
        sync = new CyclicBarrier(parties);
    }

    public void sync()
    {
        sync(Barrier.getDefaultTimeout());
    }

    public void sync(final long millis)
    {
        sync(millis, TimeUnit.MILLISECONDS);
    }

    public void sync(final long timeout, final TimeUnit units)
    {
        try
        {
            // A timeout, an interrupt or a broken barrier all end up here. A timeout in one party
            // breaks the barrier for the others as well.
            sync.await(timeout, units);
        }
        catch (Exception e)
        {
            // The original exception is kept as the cause of the assertion failure.
            final AssertionError fail = new AssertionError("Sync failed");
            fail.initCause(e);
            throw fail;
        }
    }
}
