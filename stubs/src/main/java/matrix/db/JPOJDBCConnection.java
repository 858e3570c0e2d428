/* Stand-in for the PLM kernel API (matrix.db): marks the JDBC connection parameter that the kernel passes to a JPO method. */
package matrix.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface JPOJDBCConnection {
}
