/* Stand-in support: the folder where all stand-ins keep their state (STANDIN_DIR). */
package standin;
import java.io.File;
public final class StandinDir {
    private StandinDir() {}
    /** System property standin.dir, else environment STANDIN_DIR, else ./standin. */
    public static File get() {
        String dir = System.getProperty("standin.dir");
        if (dir == null || dir.isEmpty()) dir = System.getenv("STANDIN_DIR");
        if (dir == null || dir.isEmpty()) dir = "standin";
        return new File(dir);
    }
    public static File get(String sub) { return new File(get(), sub); }
}
