/* Stand-in for the PLM kernel's JDL library (com.calnera.jdl): loads the selects of many objects at once. */
package com.calnera.jdl;

import matrix.db.Kernel;
import matrix.util.MatrixException;

public class bosSelectDataLoader {

    private final bosSession session;
    private boolean businessObjects;
    private bosSelectableMapSt[] selectables;
    private boolean allowPartial;

    public bosSelectDataLoader(bosSession session) {
        this.session = session;
    }

    /**
     * @param businessObjects true to load business objects, false for relationships
     * @param selectables the selects to load, per type
     * @param allowPartial whether a load may answer part of the objects
     */
    public void init(boolean businessObjects, bosSelectableMapSt[] selectables, boolean allowPartial)
            throws MatrixException {
        this.businessObjects = businessObjects;
        this.selectables = selectables;
        this.allowPartial = allowPartial;
    }

    public bosSelectObjectsDataSt load(String[] ids) throws MatrixException {
        throw Kernel.unsupported("JDL loading of " + (businessObjects ? "business objects" : "relationships"));
    }
}
