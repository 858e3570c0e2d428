/* Stand-in for the FCS file server (com.calnera.fcs.mcs): remote execution of a JPO class on an FCS server. */
package com.calnera.fcs.mcs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import matrix.db.Context;
import matrix.util.JPOInvocationParams;
import matrix.util.MatrixException;

/**
 * Runs the named class in this JVM instead of on the FCS server: the method {@code (Context, String[])} is called,
 * on a new instance made with the constructor {@code (Context, String[])} unless the method is static.
 */
public final class Exec {

    private Exec() {
    }

    /**
     * @param fcsUrl   FCS server URL; not used (the class runs in this JVM)
     * @param location FCS location; not used
     * @param store    file store; not used
     * @return the method's result when the params ask for a result type, else null
     */
    public static Object doIt(Context context, String fcsUrl, String location, String store, JPOInvocationParams params)
            throws MatrixException {
        String[] constructorArgs = params.getConstructorArgs() == null ? new String[0] : params.getConstructorArgs();
        String[] methodArgs = params.getMethodArgs() == null ? new String[0] : params.getMethodArgs();
        try {
            Class<?> clazz = Class.forName(params.getClassName());
            Method method = clazz.getMethod(params.getMethodName(), Context.class, String[].class);
            Object target = null;
            if (!Modifier.isStatic(method.getModifiers())) {
                target = clazz.getConstructor(Context.class, String[].class).newInstance(context, constructorArgs);
            }
            Object result = method.invoke(target, context, methodArgs);
            return params.getReturnType() == null ? null : params.getReturnType().cast(result);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof MatrixException) {
                throw (MatrixException) cause;
            }
            throw new MatrixException(cause);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new MatrixException(e);
        }
    }
}
