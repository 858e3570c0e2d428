/* Stand-in for the derived-object services (com.lanvebex.derived_object.messaging): tasks sent to the derived-object stack. */
package com.lanvebex.derived_object.messaging;

import java.io.Serializable;

import com.lanvebex.derived_object.ProcessingSpec;

public interface IDerivedObjectTask {

    /** Task on one representation: its id, what to compute, and where it lives. */
    class Rep implements IDerivedObjectTask, Serializable {
        private static final long serialVersionUID = 1L;

        public final String id;
        public final ProcessingSpec spec;
        public final String vault;
        public final String collabSpace;

        public Rep(String id, ProcessingSpec spec) {
            this(id, spec, null, null);
        }

        public Rep(String id, ProcessingSpec spec, String vault, String collabSpace) {
            this.id = id;
            this.spec = spec;
            this.vault = vault;
            this.collabSpace = collabSpace;
        }
    }
}
