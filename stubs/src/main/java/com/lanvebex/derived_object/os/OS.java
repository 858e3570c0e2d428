/* Stand-in for the derived-object services (com.lanvebex.derived_object.os): operating-system helpers. */
package com.lanvebex.derived_object.os;

public final class OS {

    private OS() {
    }

    /** The stack frames, one per line. */
    public static String getStrFromStack(StackTraceElement[] stack) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : stack) {
            sb.append("\tat ").append(element).append(System.lineSeparator());
        }
        return sb.toString();
    }
}
