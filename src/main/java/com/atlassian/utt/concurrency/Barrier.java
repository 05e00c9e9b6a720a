package com.atlassian.utt.concurrency;

import org.junit.Assert;

/**
 * A one-shot barrier for use in thread testing.
 */
public class Barrier
{
    public static final String DEFAULT_TIMEOUT_PROPERTY = "com.atlassian.utt.concurrency.Barrier.DEFAULT_TIMEOUT";

    /**
     * The default timeout, in milliseconds.
     */
    public static final long DEFAULT_TIMEOUT = 5000;

    /**
     * Get the default timeout value, in milliseconds.
     */
    public static long getDefaultTimeout()
    {
        // Long.getLong falls back to DEFAULT_TIMEOUT when the property is unset or does not parse
        // as a long.
        return Long.getLong(DEFAULT_TIMEOUT_PROPERTY, DEFAULT_TIMEOUT);
    }

    private volatile boolean signalled;

    /**
     * Signal all threads waiting on this instance.  A fail assertion
     * will be triggered if the barrier has already been signalled.
     *
     * @see #trySignal()
     */
    public void signal()
    {
        if (!trySignal())
        {
            Assert.fail("Already signalled");
        }
    }

    /**
     * Signal all threads waiting on this instance.
     *
     * @return true if this is the first time the barrier has been signalled.
     * @see #signal()
     */
    public synchronized boolean trySignal()
    {
        // This check runs under the monitor, so of any number of concurrent callers exactly one
        // sees false and returns true.
        if (signalled)
        {
            return false;
        }

        signalled = true;
        // This wakes every thread blocked in await(long). They recheck the flag once they regain
        // the monitor.
        notifyAll();
        return true;
    }

    /**
     * Wait for another thread to signal this instance.  A fail assertion
     * will be triggered if this instance is not signalled within a default
     * timeout.  The default timeout can be set by system property.
     *
     * @see #getDefaultTimeout()
     */
    public void await()
    {
        await(Long.getLong(DEFAULT_TIMEOUT_PROPERTY, DEFAULT_TIMEOUT));
    }

    /**
     * Wait for another thread to signal this instance.  Returns at once
     * if the barrier has already been signalled.  A fail assertion will be
     * triggered if this instance is not signalled within the timeout
     * provided, in milliseconds.
     */
    public synchronized void await(final long timeout)
    {
        if (signalled)
        {
            return;
        }

        long timeleft = timeout;
        // The deadline is fixed once, so a wakeup without a signal waits only for the time left.
        // For example, with a 5000 ms timeout and a wakeup at 1200 ms, the next wait is 3800 ms.
        final long deadline = System.currentTimeMillis() + timeleft;

        do
        {
            try
            {
                // wait() releases the monitor so trySignal() can get in. A timeout of 0 waits
                // until notified, and a negative one makes wait throw IllegalArgumentException.
                wait(timeleft);
            }
            catch (InterruptedException ie)
            {
                Assert.fail("Interrupted in await()");
            }

            if (signalled)
            {
                return;
            }

            timeleft = deadline - System.currentTimeMillis();
        }
        while (timeleft > 0);

        Assert.fail("Not signalled within " + timeout + " milliseconds");
    }
}
