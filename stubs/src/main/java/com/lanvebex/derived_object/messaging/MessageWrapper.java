/* Stand-in for the derived-object services (com.lanvebex.derived_object.messaging): a message of derived-object tasks. */
package com.lanvebex.derived_object.messaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A message to the derived-object stack: a new id, the tenant, and the tasks.
 */
public abstract class MessageWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String id;
    public final String tenant;

    protected MessageWrapper(String tenant) {
        this.id = UUID.randomUUID().toString();
        this.tenant = tenant;
    }

    /** Tasks on representations; each representation id may appear once. */
    public static class ForReps extends MessageWrapper {
        private static final long serialVersionUID = 1L;

        public final List<IDerivedObjectTask.Rep> reps;

        public ForReps(List<IDerivedObjectTask.Rep> reps, String tenant)
                throws TooManyThingsInMessageException.TooManyCGRsInMessageException, DuplicateJobInMessageException {
            super(tenant);
            Set<String> ids = new HashSet<>();
            for (IDerivedObjectTask.Rep rep : reps) {
                if (!ids.add(rep.id)) {
                    throw new DuplicateJobInMessageException("Representation " + rep.id + " appears twice in message " + id);
                }
            }
            this.reps = Collections.unmodifiableList(new ArrayList<>(reps));
        }
    }

    /** A message holds more tasks than it may. */
    public static class TooManyThingsInMessageException extends Exception {
        private static final long serialVersionUID = 1L;

        public TooManyThingsInMessageException(String message) {
            super(message);
        }

        /** A message holds more representation tasks than it may. */
        public static class TooManyCGRsInMessageException extends TooManyThingsInMessageException {
            private static final long serialVersionUID = 1L;

            public TooManyCGRsInMessageException(String message) {
                super(message);
            }
        }
    }

    /** A message holds two tasks on the same object. */
    public static class DuplicateJobInMessageException extends Exception {
        private static final long serialVersionUID = 1L;

        public DuplicateJobInMessageException(String message) {
            super(message);
        }
    }
}
