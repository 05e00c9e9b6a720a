/*
 * Tests ReflectionFunctions, which builds NamedFunction readers for a class's members, found by
 * name. accessor finds a plain method, a get or is getter, or a public field, checked against the
 * requested type. iterableAccessor reads an Iterable of a given element type. The tests also check
 * the descriptions of the matchers a NamedFunction makes and the errors for unknown names, wrong
 * types and throwing methods.
 */
package com.atlassian.utt.reflect;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.instanceOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;

import com.atlassian.utt.matchers.NamedFunction;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import org.hamcrest.Matcher;
import org.hamcrest.StringDescription;
import org.junit.Test;

public class ReflectionFunctionsTest {
    public static class Item {
        public String label = "field";

        public String name() {
            return "plain";
        }

        public String getName() {
            return "getter";
        }

        public int getCount() {
            return 3;
        }

        public boolean isActive() {
            return true;
        }

        public List<String> getTags() {
            return Arrays.asList("a", "b");
        }

        public Object broken() {
            throw new IllegalStateException("broken");
        }
    }

    private final Item item = new Item();

    @Test
    public void accessorReadsTheFirstMemberFoundAndMatchesByName() {
        // Item has both name() and getName(); the plain method wins, so the result is plain rather
        // than getter.
        NamedFunction<Item, String> name = ReflectionFunctions.accessor(Item.class, String.class, "name");
        assertEquals("plain", name.apply(item));
        // Primitive types are matched as such: count finds getCount with int.class, and active
        // finds isActive with boolean.class.
        assertEquals(3, (int) ReflectionFunctions.accessor(Item.class, int.class, "count").apply(item));
        assertEquals(true, ReflectionFunctions.accessor(Item.class, boolean.class, "active").apply(item));
        // No method fits label, so the public field is read.
        assertEquals("field", ReflectionFunctions.accessor(Item.class, String.class, "label").apply(item));

        assertThat(item, name.is(equalTo("plain")));
        Matcher<Item> other = name.is(equalTo("other"));
        assertFalse(other.matches(item));
        // The description is the function's name followed by the inner matcher's description; the
        // mismatch gives the name and then the actual value.
        assertEquals("name \"other\"", StringDescription.toString(other));
        StringDescription mismatch = new StringDescription();
        other.describeMismatch(item, mismatch);
        assertEquals("name was \"plain\"", mismatch.toString());
    }

    @Test
    public void accessorErrors() {
        assertThrows(IllegalArgumentException.class,
                () -> ReflectionFunctions.accessor(Item.class, String.class, "missing"));
        // The requested type must match what the member declares: name returns String, so Object
        // is refused, while broken, declared as Object, is accepted.
        assertThrows(IllegalArgumentException.class,
                () -> ReflectionFunctions.accessor(Item.class, Object.class, "name"));

        // A method that throws is reported as a RuntimeException wrapping the reflective
        // InvocationTargetException, which in turn wraps the method's own exception.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> ReflectionFunctions.accessor(Item.class, Object.class, "broken").apply(item));
        assertThat(e.getCause(), instanceOf(InvocationTargetException.class));
        assertThat(e.getCause().getCause(), instanceOf(IllegalStateException.class));
    }

    @Test
    public void iterableAccessorReadsIterablesOfTheElementType() {
        assertThat(item, ReflectionFunctions.iterableAccessor(Item.class, String.class, "tags")
                .is(contains("a", "b")));

        // Integer does not fit the String elements of getTags, and name returns no Iterable, so
        // both readers are refused when built.
        assertThrows(IllegalArgumentException.class,
                () -> ReflectionFunctions.iterableAccessor(Item.class, Integer.class, "tags"));
        assertThrows(IllegalArgumentException.class,
                () -> ReflectionFunctions.iterableAccessor(Item.class, String.class, "name"));
    }
}
