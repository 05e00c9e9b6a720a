package com.atlassian.utt.reflect;

import com.atlassian.utt.matchers.NamedFunction;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;
import java.util.function.Function;

/**
 * Instances of {@link Function} obtained from Java reflection.
 */
public class ReflectionFunctions {
    /**
     * Empty parameter list, so only no-argument methods match.
     */
    private static final Class<?>[] NO_CLASSES = new Class<?>[0];

    /**
     * Create a function named <code>name</code> that takes an object
     * <code>a</code> of class <code>objectClass</code> and returns the value
     * of the expression <code>a.name()</code>, <code>a.getName()</code>,
     * <code>a.isName()</code> or <code>a.name</code>.
     *
     * @param objectClass the class of the objects taken by this function
     * @param returnClass the class of objects returned by this function
     * @param name the name of the function
     * @throws IllegalArgumentException if the function cannot be created using
     *      reflection
     */
    public static <A, B> NamedFunction<A,B> accessor(Class<A> objectClass,
            Class<B> returnClass, String name) {
        MethodOrField<A,B> mf = findMethodOrField(objectClass, name);
        // Requires that the member's declared type is assignable from returnClass. A primitive
        // declared type only matches its own primitive class, not the wrapper.
        checkSimpleType(objectClass, mf.getName(), returnClass,
                mf.getSimpleReturnType());

        return NamedFunction.namedFunction(name, accessorFunction(mf));
    }

    private static <A,B> MethodOrField<A,B> findMethodOrField(
            Class<A> objectClass, String name) {
        // Tried in order and the first match wins. For name "size" this is size(), getSize(),
        // isSize(), then the public field size.
        String[] possibleMethodNames = {
                name,
                addPrefix("get", name),
                addPrefix("is", name),
        };
        for (String methodName : possibleMethodNames) {
            try {
                // Only public methods are found, including inherited ones.
                Method method = objectClass.getMethod(methodName, NO_CLASSES);
                return new MethodOrFieldFromMethod<>(method);
            } catch (NoSuchMethodException e) {
                // keep trying...
            }
        }
        try {
            // Only public fields are found, including inherited ones.
            Field field = objectClass.getField(name);
            return new MethodOrFieldFromField<>(field);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Could not find a method or " +
                    "field \"" + name + "\" in " + objectClass);
        }
    }

    /**
     * Create a function named <code>name</code> that takes an object
     * <code>a</code> of class <code>objectClass</code> and returns the value
     * of the expression <code>a.name()</code>, <code>a.getName()</code>,
     * <code>a.isName()</code> or <code>a.name</code>.
     *
     * @param objectClass the class of the objects taken by this function
     * @param returnElementClass the class of elements of the collections,
     *      sets, or iterables that are returned by this function
     * @param name the name of the function
     * @throws IllegalArgumentException if the function cannot be created using
     *      reflection
     */
    public static <A,B> NamedFunction<A,Iterable<B>> iterableAccessor(
            Class<A> objectClass, Class<B> returnElementClass, String name) {
        MethodOrField<A,Iterable<B>> mf = findMethodOrField(objectClass, name);
        // A raw Iterable return type passes on the class check alone. A parameterized one must
        // have exactly one type argument equal to returnElementClass, so wildcards and other
        // element types are rejected.
        checkParameterizedType(objectClass, mf.getName(), Iterable.class,
                returnElementClass, mf.getGenericReturnType(),
                mf.getSimpleReturnType());
        return NamedFunction.namedFunction(name, accessorFunction(mf));
    }

    private static String addPrefix(String prefix, String name) {
        // Capitalises only the first character, e.g. ("get", "name") gives "getName". An empty
        // name throws StringIndexOutOfBoundsException before any lookup.
        return prefix + name.substring(0, 1).toUpperCase() +
                name.substring(1);
    }

    private static void checkSimpleType(Class<?> objectClass,
            String memberName, Class<?> shouldBeClass, Class<?> isClass) {
        if (!isClass.isAssignableFrom(shouldBeClass)) {
            throw new IllegalArgumentException("Expected type " +
                    shouldBeClass.getName() + " for " + objectClass.getName() +
                    '.' + memberName + " and instead found " + isClass);
        }
    }

    private static void checkParameterizedType(Class<?> objectClass,
            String memberName, Class<?> wantClass, Class<?> wantTypeParam,
            Type returnType, Class<?> returnClass) {
        // The type-argument check only applies when the generic type is a ParameterizedType. Type
        // variables and raw types skip it.
        if (!wantClass.isAssignableFrom(returnClass) ||
                returnType instanceof ParameterizedType && (
                    (((ParameterizedType)returnType).getActualTypeArguments().length != 1) ||
                    !((ParameterizedType)returnType).getActualTypeArguments()[0]
                        .equals(wantTypeParam))
                ) {
            throw new IllegalArgumentException("Expected return type of " +
                    wantClass.getName() + '<' + wantTypeParam.getName() +
                    "> for " + objectClass.getName() + '.' + memberName);
        }
    }

    private static <A,B> Function<A,B> accessorFunction(
            final MethodOrField<A, B> mf) {
        // Checked reflection exceptions cannot escape a Function, so every failure is rethrown as
        // RuntimeException with the original as its cause. A thrown getter's exception is
        // therefore two causes deep, inside InvocationTargetException. A null target for an
        // instance member surfaces the same way.
        return a -> {
            try {
                return mf.getValue(a);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Lets methods and fields share lookup, type checks and value access.
     */
    private interface MethodOrField<A,B> {
        B getValue(A target) throws
                IllegalAccessException,
                IllegalArgumentException,
                InvocationTargetException;

        String getName();

        Class<?> getSimpleReturnType();

        Type getGenericReturnType();
    }

    private static class MethodOrFieldFromMethod<A,B>
    implements MethodOrField<A,B> {
        private final Method method;

        public MethodOrFieldFromMethod(Method method) {
            this.method = Objects.requireNonNull(method);
        }

        @SuppressWarnings("unchecked")
        @Override
        public B getValue(A a) throws IllegalAccessException,
                IllegalArgumentException, InvocationTargetException {
            // Unchecked cast: the type was only checked when the accessor was built, not per call.
            return (B) method.invoke(a);
        }

        @Override
        public String getName() {
            return method.getName();
        }

        @Override
        public Class<?> getSimpleReturnType() {
            return method.getReturnType();
        }

        @Override
        public Type getGenericReturnType() {
            return method.getGenericReturnType();
        }
    }

    private static class MethodOrFieldFromField<A,B>
    implements MethodOrField<A,B> {
        private final Field field;

        public MethodOrFieldFromField(Field field) {
            this.field = Objects.requireNonNull(field);
        }

        @SuppressWarnings("unchecked")
        @Override
        public B getValue(A a) throws IllegalArgumentException,
                IllegalAccessException {
            return (B) field.get(a);
        }

        @Override
        public String getName() {
            return field.getName();
        }

        @Override
        public Class<?> getSimpleReturnType() {
            return field.getType();
        }

        @Override
        public Type getGenericReturnType() {
            return field.getGenericType();
        }
    }
}
