/* Stand-in for the FCS file server (com.calnera.fcs.common): where the file server keeps its workspace. */
package com.calnera.fcs.common;

import java.io.File;

import standin.StandinDir;

public final class Resources {

    private Resources() {
    }

    /** The workspace root, {@code $STANDIN_DIR/fcs/workspace} (created when missing), as an absolute path. */
    public static String getWorkspaceRoot() {
        File root = StandinDir.get("fcs/workspace").getAbsoluteFile();
        root.mkdirs();
        return root.getPath();
    }
}
