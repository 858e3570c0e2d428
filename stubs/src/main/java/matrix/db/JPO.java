/* Stand-in for the PLM kernel API (matrix.db): runs JPO programs (through Kernel.mql) and packs their arguments. */
package matrix.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import matrix.util.MatrixException;

public final class JPO {

    private JPO() {
    }

    /**
     * Runs the method of the JPO program ("execute program NAME -construct ARG ... -method METHOD ARGS");
     * returns its output.
     */
    public static Object invoke(Context context, String program, String[] constructorArgs, String method,
            String[] args, Class<?> returnType) throws MatrixException {
        List<String> all = new ArrayList<>();
        StringBuilder command = new StringBuilder("execute program $1");
        all.add(program);
        if (constructorArgs != null) {
            for (String arg : constructorArgs) {
                all.add(arg);
                command.append(" -construct $").append(all.size());
            }
        }
        all.add(method);
        command.append(" -method $").append(all.size());
        if (args != null) {
            for (String arg : args) {
                all.add(arg);
                command.append(" $").append(all.size());
            }
        }
        // returnType is ignored here: the result is always the command output as a String, whereas
        // the kernel API returns the method's result as that type.
        return Kernel.mql(context, command.toString(), all.toArray(new String[0]));
    }

    /** Packs an object (serializable) into strings: its encoded length, then its Base64 encoded form. */
    public static String[] packArgs(Object object) throws MatrixException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new MatrixException(e);
        }
        String encoded = Base64.getEncoder().encodeToString(bytes.toByteArray());
        return new String[] { String.valueOf(encoded.length()), encoded };
    }

    /** Packs an object for a program run in another process: the same form as packArgs. */
    public static String[] packArgsRemote(Object object) throws MatrixException {
        return packArgs(object);
    }

    /** The objects packed by packArgs or packArgsRemote: the packed array, or the packed object alone in an array. */
    public static Object[] unpackArgs(String[] packed) throws MatrixException {
        if (packed == null || packed.length < 2 || packed[1] == null
                || !String.valueOf(packed[1].length()).equals(packed[0])) {
            throw new MatrixException("Not packed arguments");
        }
        byte[] bytes = Base64.getDecoder().decode(packed[1]);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            Object object = in.readObject();
            return object instanceof Object[] ? (Object[]) object : new Object[] { object };
        } catch (IOException | ClassNotFoundException e) {
            throw new MatrixException(e);
        }
    }
}
