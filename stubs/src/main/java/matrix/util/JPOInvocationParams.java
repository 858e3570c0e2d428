/* Stand-in for the PLM kernel API (matrix.util): what to run of a JPO class (class, constructor arguments, method, method arguments, result type). */
package matrix.util;

import java.io.Serializable;

public class JPOInvocationParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String className;
    private final String[] constructorArgs;
    private final String methodName;
    private final String[] methodArgs;
    private final Class<?> returnType;

    public JPOInvocationParams(String className, String[] constructorArgs, String methodName, String[] methodArgs,
            Class<?> returnType) {
        this.className = className;
        this.constructorArgs = constructorArgs;
        this.methodName = methodName;
        this.methodArgs = methodArgs;
        this.returnType = returnType;
    }

    public String getClassName() {
        return className;
    }

    /** The arguments of the constructor, or null for none. */
    public String[] getConstructorArgs() {
        return constructorArgs;
    }

    public String getMethodName() {
        return methodName;
    }

    /** The arguments of the method, or null for none. */
    public String[] getMethodArgs() {
        return methodArgs;
    }

    /** The type of the method's result, or null when no result is wanted. */
    public Class<?> getReturnType() {
        return returnType;
    }
}
