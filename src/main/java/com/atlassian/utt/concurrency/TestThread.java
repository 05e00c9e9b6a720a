/*
 * Runs test bodies on separate threads and turns their failures into JUnit failures on the test
 * thread. Each thread's run() wraps go() in the ExpectedException rule held in thrown, records any
 * throwable that escapes in killedBy, and rethrows it. runTest starts every given thread, joins
 * them all against one shared deadline, kills any still alive, then reports each recorded
 * throwable to System.err before failing. killedBy is volatile so a value written by a test thread
 * is seen by the thread that joined it.
 */
package com.atlassian.utt.concurrency;

import com.google.common.base.Throwables;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import javax.annotation.Nullable;

import org.junit.Assert;
import org.junit.rules.ExpectedException;
import org.junit.runners.model.Statement;

/**
 * A {@link Thread} subclass that encloses a concurrent test.  This thread
 * handles tracking potential assertion failures and interruption.
 */
public abstract class TestThread extends Thread
{
    private volatile Throwable killedBy = null;

    /**
     * Subclasses can set expectations on this rule inside go(); because run() applies it, an
     * expected exception is swallowed and an expected one that never arrives becomes a failure.
     */
    protected final ExpectedException thrown = ExpectedException.none();

    /**
     * Thread wrapper for a JUnit statement.
     *
     * @param name the thread name (suffix)
     * @param statement JUnit statement to execute
     */
    public static TestThread forStatement(final String name, final Statement statement)
    {
        return new TestThread(name)
        {
            @Override
            protected void go() throws Exception
            {
                try
                {
                    statement.evaluate();
                }
                catch (Throwable e)
                {
                    // Exceptions and errors are rethrown unchanged; only a throwable that is
                    // neither, such as a direct Throwable subclass, is wrapped in an Error, since
                    // go() may declare only Exception.
                    Throwables.propagateIfInstanceOf(e, Exception.class);
                    Throwables.propagateIfInstanceOf(e, Error.class);
                    throw new Error(e);
                }
            }
        };
    }

    /**
     * Thread wrapper for a runnable.
     *
     * @param name the thread name (suffix)
     * @param runnable runnable to execute
     */
    public static TestThread forRunnable(final String name, final Runnable runnable)
    {
        return new TestThread(name)
        {
            @Override
            protected void go()
            {
                runnable.run();
            }
        };
    }

    public TestThread(final String name)
    {
        super("TestThread[" + name + ']');
    }

    /**
     * This method is final - for testing, override go() instead.
     */
    @Override public final void run()
    {
        Statement go = new Statement()
        {
            @Override
            public void evaluate() throws Exception
            {
                go();
            }
        };
        // Wrapping go in the rule is what makes expectations set on thrown during go() take
        // effect.
        final Statement goWithExceptionHandling = thrown.apply(go, null);

        try
        {
            goWithExceptionHandling.evaluate();
        }
        catch (Throwable e)
        {
            // The throwable is stored before rethrowing so runTest and getUncaughtException can
            // still see it after the thread dies; checked exceptions are wrapped in Error because
            // run() cannot declare them.
            killedBy = e;
            Throwables.propagateIfInstanceOf(e, Error.class);
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new Error(e);
        }
    }

    /**
     * Stops this thread with {@link #stop()} and reports the stack trace
     * it had at the time it was killed.
     */
    public void kill()
    {
        // Created on the calling thread, so its stack trace shows where kill() was invoked; it
        // becomes the cause of the reported error.
        Error err = new AssertionError("Called kill() on thread \"" + getName() + '"');
        // The target's stack is captured before stop() so the report shows where it was stuck;
        // getThreadInfo returns null for a thread that has already ended, which gives an empty
        // trace.
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(getId(), Integer.MAX_VALUE);

        stop();

        AssertionError killer = new AssertionError("Killed");
        killer.setStackTrace(info != null ? info.getStackTrace() : new StackTraceElement[0]);
        killer.initCause(err);

        reportStackTrace(this, killer);
    }

    @Nullable
    public Throwable getUncaughtException()
    {
        // Only a finished thread has a final answer; null means no throwable escaped run(), which
        // is also the result for a thread that was never started.
        if (isAlive())
        {
            throw new IllegalStateException("Still running: " + this);
        }
        return killedBy;
    }

    /**
     * Override this method to implement the test.
     */
    protected abstract void go() throws Exception;

    public static void runTest(final TestThread... testThreads)
    {
        // Uses a total budget of 10000 ms shared by all the threads.
        runTest(10000, testThreads);
    }

    public static void runTest(final long timeout, final TestThread... testThreads)
    {
        startAll(testThreads);
        // verifyAll runs before the kill check so each thread's own exception is reported and
        // fails the test first; the kill failure only surfaces when no thread recorded one.
        boolean ok = joinAll(timeout, testThreads);
        verifyAll(testThreads);
        if (!ok)
        {
            Assert.fail("Had to kill at least one thread");
        }
    }

    private static void startAll(final TestThread... threads)
    {
        for (TestThread thd : threads)
        {
            thd.start();
        }
    }

    private static boolean joinAll(final long timeout, final TestThread... threads)
    {
        boolean ok = true;
        // One deadline covers all threads, so a slow first thread shortens the wait for later
        // ones: with a timeout of 10000 and a first join lasting 9990 ms, the second thread gets
        // about 10 ms.
        long deadline = System.currentTimeMillis() + timeout;
        try
        {
            for (TestThread thd : threads)
            {
                long timeleft = deadline - System.currentTimeMillis();
                if (timeleft > 0L)
                {
                    thd.join(timeleft);
                }
                else
                {
                    // Once the deadline has passed, each remaining thread still gets a 50 ms grace
                    // join before being judged stuck; join(0) would instead wait forever.
                    thd.join(50L);
                }

                if (thd.isAlive())
                {
                    ok = false;
                    thd.kill();
                }
            }

            return ok;
        }
        catch (InterruptedException ie)
        {
            // An interrupt of the joining thread ends the loop and surfaces as an assertion
            // failure carrying the interrupt.
            throw new AssertionError(ie);
        }
    }

    private static void verifyAll(final TestThread... threads)
    {
        boolean ok = true;
        // Every failed thread is reported before the single failure, so one run shows all of them.
        for (TestThread thd : threads)
        {
            Throwable caught = thd.killedBy;
            if (caught != null)
            {
                ok = false;
                reportStackTrace(thd, caught);
            }
        }

        if (!ok)
        {
            Assert.fail("One or more test threads terminated abnormally.");
        }
    }


    private static void reportStackTrace(final Thread thd, final Throwable e)
    {
        // Output is built in memory and printed with a single println so the separator lines and
        // the trace stay together.
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);

        pw.println("================================================================");
        pw.println("Exception in thread \"" + thd.getName() + '"');
        e.printStackTrace(pw);
        pw.println("----------------------------------------------------------------");

        pw.flush();
        System.err.println(sw);
    }
}
