/* Stand-in for the CloudView component configuration beans (com.exalead.config.bean): reflection helpers used to describe configuration classes. */
package com.exalead.config.bean;

import com.exalead.mercury.component.config.CVComponentConfig;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class Reflection {
    private Reflection() {
    }

    /** A public instance method named setXxx taking one argument. */
    public static boolean isSetter(Method method) {
        int modifiers = method.getModifiers();
        return Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)
            && method.getName().length() > 3 && method.getName().startsWith("set")
            && method.getParameterTypes().length == 1;
    }

    /** Whether the class has at least one setter. */
    public static boolean hasSetters(Class<?> klass) {
        for (Method method : klass.getMethods()) {
            if (isSetter(method)) {
                return true;
            }
        }
        return false;
    }

    /** Whether values of the class are built from their text by a static valueOf(String). */
    public static boolean hasValueOf(Class<?> klass) {
        return findValueOf(klass) != null;
    }

    /** The value of the class built from its text by its static valueOf(String). */
    public static Object toValueOf(Class<?> klass, String value) throws ReflectiveOperationException {
        Method valueOf = findValueOf(klass);
        if (valueOf == null) {
            throw new NoSuchMethodException(klass.getName() + ".valueOf(String)");
        }
        return valueOf.invoke(null, value);
    }

    /**
     * Whether the class is a kind of component configuration (an interface or abstract class extending
     * CVComponentConfig) whose concrete class is chosen when the component is configured.
     */
    public static boolean isGenericTypeClass(Class<?> klass) {
        return CVComponentConfig.class.isAssignableFrom(klass)
            && (klass.isInterface() || Modifier.isAbstract(klass.getModifiers()));
    }

    /** Calls a method without arguments on the target (null for a static method). */
    public static Object invoke(Method method, Object target) throws ReflectiveOperationException {
        return method.invoke(target);
    }

    private static Method findValueOf(Class<?> klass) {
        Class<?> boxed = box(klass);
        try {
            Method valueOf = boxed.getMethod("valueOf", String.class);
            if (Modifier.isStatic(valueOf.getModifiers()) && boxed.isAssignableFrom(valueOf.getReturnType())) {
                return valueOf;
            }
        } catch (NoSuchMethodException e) {
            // no valueOf(String)
        }
        return null;
    }

    private static Class<?> box(Class<?> klass) {
        if (!klass.isPrimitive()) {
            return klass;
        }
        if (klass == int.class) return Integer.class;
        if (klass == long.class) return Long.class;
        if (klass == short.class) return Short.class;
        if (klass == byte.class) return Byte.class;
        if (klass == boolean.class) return Boolean.class;
        if (klass == double.class) return Double.class;
        if (klass == float.class) return Float.class;
        if (klass == char.class) return Character.class;
        return Void.class;
    }
}
