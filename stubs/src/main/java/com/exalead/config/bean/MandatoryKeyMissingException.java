/* Stand-in for the CloudView component configuration beans (com.exalead.config.bean): a mandatory property has no value. */
package com.exalead.config.bean;

public class MandatoryKeyMissingException extends Exception {
    private static final long serialVersionUID = 1L;

    public MandatoryKeyMissingException(String message) {
        super(message);
    }
}
