/* Stand-in for the FCS file server (com.calnera.fcs.fcs): a private workspace folder for one piece of work. */
package com.calnera.fcs.fcs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import com.calnera.fcs.common.Resources;

public class FcsContext {

    private Path workspaceDir;

    /** The workspace folder of this context, created under the workspace root on first call. */
    public synchronized String getWorkspaceDir() {
        if (workspaceDir == null) {
            try {
                workspaceDir = Files.createTempDirectory(new File(Resources.getWorkspaceRoot()).toPath(), "ctx");
            } catch (IOException e) {
                throw new UncheckedIOException("FCS stand-in: cannot create a workspace folder", e);
            }
        }
        return workspaceDir.toString();
    }

    /** Deletes the workspace folder and all it holds. */
    public synchronized void dispose() throws IOException {
        if (workspaceDir == null) {
            return;
        }
        try (Stream<Path> walk = Files.walk(workspaceDir)) {
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(p);
            }
        }
        workspaceDir = null;
    }
}
