/*
 * A Mockito answer that passes each invocation to one of two answers, chosen by an atomic flag
 * that starts false. Calling flip toggles which answer later invocations use, and toString reports
 * the current state.
 */
package com.atlassian.utt.mock;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Choose between answers depending on some state.
 *
 * @param <T> the return type
 */
public class FlipFlop<T> implements Answer<T> {
    private final Answer<?> answer0;
    private final Answer<?> answer1;

    // Do we need to provide something more complex here? This didn't seem
    // obviously useful/necessary.
    private final AtomicBoolean flipped = new AtomicBoolean();

    protected FlipFlop(Answer<?> answer0, Answer<?> answer1) {
        this.answer0 = Objects.requireNonNull(answer0, "answer0");
        this.answer1 = Objects.requireNonNull(answer1, "answer1");
    }

    public boolean isFlipped() {
        return flipped.get();
    }

    public boolean flip() {
        // Retries whenever another thread changes the flag between the read and the compareAndSet,
        // so no toggle is lost; returns the new state, e.g. false becomes true and true is
        // returned.
        for (;;) {
            boolean oldState = flipped.get();
            if (flipped.compareAndSet(oldState, !oldState)) {
                return !oldState;
            }
        }
    }

    @Override
    public final T answer(InvocationOnMock invocation) throws Throwable {
        // Unchecked: callers must pair answers whose results fit T.
        @SuppressWarnings("unchecked")
        Answer<T> selected = (Answer<T>) (isFlipped() ? answer1 : answer0);
        return selected.answer(invocation);
    }

    @Override
    public String toString() {
        return "FlipFlopAnswer[isFlipped=" + isFlipped()
                + ",answer0=" + answer0
                + ",answer1=" + answer1
                + ']';
    }
}
