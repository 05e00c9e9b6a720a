/*
 * Tests TestThread and its runTest helper, which runs several test threads together. The tests
 * cover the three ways to supply work (a subclass, a Runnable and a JUnit Statement) and expected
 * exceptions. They also cover a failing thread, reported on stderr and as a single AssertionError,
 * the refusal to hand out an uncaught exception while the thread still runs, and the killing of a
 * thread that outlives the timeout.
 */
package com.atlassian.utt.concurrency;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runners.model.Statement;

public class TestThreadTest
{
    /**
     * Runs failing with System.err redirected to a buffer, requires it to throw AssertionError,
     * and returns what was printed; the real stream is restored in finally even when the assertion
     * fails, so later tests still print normally.
     */
    private static String stderrOf(final ThrowingRunnable failing)
    {
        final PrintStream err = System.err;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try
        {
            assertThrows(AssertionError.class, failing);
        }
        finally
        {
            System.setErr(err);
        }
        return printed.toString();
    }

    @Test
    public void runTestRunsEveryKindOfThread()
    {
        final AtomicInteger ran = new AtomicInteger();
        TestThread.runTest(
            new TestThread("subclass")
            {
                @Override
                protected void go()
                {
                    ran.incrementAndGet();
                }
            },
            TestThread.forRunnable("runnable", ran::incrementAndGet),
            TestThread.forStatement("statement", new Statement()
            {
                @Override
                public void evaluate()
                {
                    ran.incrementAndGet();
                }
            }),
            new TestThread("expected")
            {
                @Override
                protected void go()
                {
                    // Declaring the expected exception before throwing lets this thread count as
                    // passing, so runTest succeeds and all four threads are counted.
                    thrown.expect(IllegalStateException.class);
                    ran.incrementAndGet();
                    throw new IllegalStateException();
                }
            });
        assertEquals(4, ran.get());
    }

    @Test
    public void threadThatThrowsFailsTheRun()
    {
        final String printed = stderrOf(() -> {
            try
            {
                // The thread's IllegalStateException surfaces here as one summary AssertionError;
                // rethrowing it lets stderrOf check the type and capture the report.
                TestThread.runTest(TestThread.forRunnable("bad", () -> { throw new IllegalStateException("boom"); }));
            }
            catch (AssertionError e)
            {
                assertEquals("One or more test threads terminated abnormally.", e.getMessage());
                throw e;
            }
        });
        // The report names the thread TestThread[bad], the name given to forRunnable wrapped in
        // that form, and prints the original exception after it.
        assertThat(printed, containsString("=====\nException in thread \"TestThread[bad]\"\njava.lang.IllegalStateException: boom"));
    }

    @Test
    public void uncaughtExceptionIsRefusedWhileRunning() throws InterruptedException
    {
        final Barrier release = new Barrier();
        final IllegalStateException boom = new IllegalStateException("boom");
        final TestThread thread = TestThread.forRunnable("waiting", () -> { release.await(); throw boom; });
        // An empty handler replaces the default one, which would print the expected exception to
        // stderr.
        thread.setUncaughtExceptionHandler((t, e) -> { });
        thread.start();

        // The thread is still blocked on release, so asking for its exception now throws rather
        // than giving an answer that could still change.
        assertThrows(IllegalStateException.class, thread::getUncaughtException);
        release.signal();
        thread.join();
        // After join, the very exception object the thread threw is reported.
        assertSame(boom, thread.getUncaughtException());
    }

    @Test
    public void threadStillRunningAtTheTimeoutIsKilled()
    {
        // The 300 ms limit is far below the 60-second wait, so runTest has to kill the stuck
        // thread, which it reports on stderr before failing.
        final String printed = stderrOf(() -> TestThread.runTest(300,
            TestThread.forRunnable("stuck", () -> new Barrier().await(60000))));
        assertThat(printed, containsString("Called kill() on thread \"TestThread[stuck]\""));
    }
}
