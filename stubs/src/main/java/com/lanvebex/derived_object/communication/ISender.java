/* Stand-in for the derived-object services (com.lanvebex.derived_object.communication): senders of task messages. */
package com.lanvebex.derived_object.communication;

import java.io.IOException;

import com.lanvebex.derived_object.messaging.MessageWrapper;

/**
 * Sends derived-object task messages to the task-list servlet.
 */
public interface ISender {

    /** Sends messages asking derived objects of representations. */
    interface ForReps extends ISender {
        void sendMessageToRepQueue(MessageWrapper.ForReps message) throws SenderException, IOException;
    }

    /** Sends messages asking to delete derived objects. */
    interface ForDeletes extends ISender {
        void sendMessageToDeleteQueue(MessageWrapper.ForReps message) throws SenderException, IOException;
    }

    /** A message could not be sent, or a sender could not be built. */
    class SenderException extends Exception {
        private static final long serialVersionUID = 1L;

        public SenderException(String message) {
            super(message);
        }

        public SenderException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Builds senders for a task-list URL. */
    final class Factory {
        private Factory() {
        }

        public static ForReps buildRepsTaskListSender(String taskListURL) throws SenderException {
            throw new UnsupportedOperationException(
                    "derived-object stand-in: sending to the task list is not stood in");
        }

        public static ForDeletes cachedDeleteTaskListSender(String taskListURL) throws SenderException {
            throw new UnsupportedOperationException(
                    "derived-object stand-in: sending to the task list is not stood in");
        }
    }
}
