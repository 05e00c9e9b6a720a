package com.atlassian.utt.matchers;

import java.util.function.Function;

import org.hamcrest.FeatureMatcher;
import org.hamcrest.Matcher;

/**
 * A {@link Function} with a name, which describes the matchers made from it.
 *
 * @param <A> the argument type
 * @param <B> the result type
 */
public class NamedFunction<A,B> implements Function<A,B> {
    private final String name;
    private final Function<A,B> function;

    private NamedFunction(String name, Function<A,B> function) {
        this.name = name;
        this.function = function;
    }

    public static <A,B> NamedFunction<A,B> namedFunction(String name,
            Function<A,B> function) {
        return new NamedFunction<>(name, function);
    }

    @Override
    public B apply(A a) {
        return function.apply(a);
    }

    /**
     * Matches an object whose value under this function matches
     * <code>matcher</code>; described and mismatched by this function's name.
     */
    public Matcher<A> is(Matcher<? super B> matcher) {
        return new FeatureMatcher<A,B>(matcher, name, name) {
            @Override
            protected B featureValueOf(A actual) {
                return apply(actual);
            }
        };
    }
}
