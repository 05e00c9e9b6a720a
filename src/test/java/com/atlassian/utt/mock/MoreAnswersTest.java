/*
 * Tests the MoreAnswers helpers. flipFlop builds an answer that switches a mock between a first
 * answer and a second, and its arguments are checked for null. strictMock makes a mock that fails
 * unstubbed calls but answers stubbed ones. reject makes one chosen call of a spy fail while the
 * spy's other methods keep their real behaviour.
 */
package com.atlassian.utt.mock;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

import org.junit.Test;
import org.mockito.stubbing.Answer;

public class MoreAnswersTest {
    public interface Named {
        String name();
    }

    public static class Pair {
        public String first() {
            return "first";
        }

        public String second() {
            return "second";
        }
    }

    @Test
    public void flipFlopSwitchesBetweenDefaultsAndTheGivenAnswer() {
        Answer<String> fixed = invocation -> "flipped";
        FlipFlop<String> answer = MoreAnswers.flipFlop(fixed);
        Named named = mock(Named.class, answer);

        // Before any flip the first answer is used, and it returns null for name.
        assertNull(named.name());
        // flip returns the new state: true after the first flip, false after the second, which
        // switches back.
        assertTrue(answer.flip());
        assertTrue(answer.isFlipped());
        assertEquals("flipped", named.name());
        assertFalse(answer.flip());
        assertNull(named.name());
        // toString lists the given answer under the label answer1.
        assertThat(answer.toString(), containsString("answer1=" + fixed));
    }

    @Test
    public void flipFlopRefusesANullAnswer() {
        Answer<Object> any = invocation -> null;
        // The one-argument form reports its given answer as answer1; the two-argument form reports
        // its first argument as answer0, each in the NullPointerException message.
        assertEquals("answer1", assertThrows(NullPointerException.class,
                () -> MoreAnswers.flipFlop(null)).getMessage());
        assertEquals("answer0", assertThrows(NullPointerException.class,
                () -> MoreAnswers.flipFlop(null, any)).getMessage());
    }

    @Test
    public void strictMockFailsUnstubbedCallsAndAnswersStubbedOnes() {
        Named named = MoreAnswers.strictMock(Named.class);

        AssertionError e = assertThrows(AssertionError.class, named::name);
        assertThat(e.getMessage(), startsWith("Unexpected invocation: "));

        // doReturn stubs name without calling it, which on the strict mock would itself throw.
        doReturn("stubbed").when(named).name();
        assertEquals("stubbed", named.name());
    }

    @Test
    public void rejectFailsOnlyTheChosenCall() {
        Pair pair = spy(new Pair());
        // Calling first on the object that reject returns picks that method on the spy; second
        // keeps its real result.
        MoreAnswers.reject(pair).first();

        assertThrows(AssertionError.class, pair::first);
        assertEquals("second", pair.second());
    }
}
