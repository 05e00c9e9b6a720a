package com.atlassian.utt.mock;

import org.mockito.Answers;
import org.mockito.Mockito;
import org.mockito.stubbing.Answer;

/**
 * Utility methods for working with {@linkplain Answer answers}.
 */
public class MoreAnswers {
    /**
     * Throws rather than just being private, so even reflective instantiation fails.
     */
    private MoreAnswers() {
        throw new Error("Keep out!");
    }

    /**
     * Create an answer that initially returns a default value for the return
     * type, and invokes the given answer once flipped.
     *
     * @param answer1 the answer to invoke once flipped
     */
    public static <T> FlipFlop<T> flipFlop(Answer<?> answer1) {
        return new FlipFlop<T>(Answers.RETURNS_DEFAULTS.get(), answer1);
    }

    /**
     * Create an answer that switches between two given answers.
     *
     * @param answer0 the initial answer
     * @param answer1 the answer used after toggling
     */
    public static <T> FlipFlop<T> flipFlop(Answer<?> answer0, Answer<?> answer1) {
        return new FlipFlop<T>(answer0, answer1);
    }

    /**
     * Doesn't allow <em>any</em> interactions.
     */
    public static <T> Strict<T> strict() {
        // One shared raw instance serves every T. Strict keeps no state.
        return Strict.INSTANCE;
    }

    /**
     * Doesn't allow <em>any</em> interactions.
     */
    public static <T> Strict<T> strict(Class<T> tClass) {
        // tClass only fixes T for type inference and is otherwise ignored.
        return strict();
    }

    public static <T> T strictMock(Class<T> tClass) {
        // Every invocation that is not stubbed later fails with an AssertionError.
        return Mockito.mock(tClass, strict());
    }

    public static <T> T reject(T mockOrSpy) {
        // Returns the stubbing proxy: the next method called on it is stubbed to fail.
        return Mockito.doAnswer(strict()).when(mockOrSpy);
    }
}
