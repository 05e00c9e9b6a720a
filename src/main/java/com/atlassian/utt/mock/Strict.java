package com.atlassian.utt.mock;

import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Fails on any invocation.
 *
 * @param <T> the return type.
 */
public class Strict<T> implements Answer<T> {
    /**
     * Raw type so that strict() can return it for any T.
     */
    static final Strict INSTANCE = new Strict();

    @Override
    public T answer(InvocationOnMock invocationOnMock) throws Throwable {
        // An Error, so code under test that catches Exception does not swallow it.
        throw new AssertionError("Unexpected invocation: " + invocationOnMock);
    }
}
