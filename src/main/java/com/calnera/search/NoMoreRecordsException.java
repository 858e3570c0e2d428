/*
 * MatrixException subtype that signals no further records, carrying only a message.
 */
package com.calnera.search;

import matrix.util.MatrixException;

public class NoMoreRecordsException extends MatrixException {
    private static final long serialVersionUID = 1L;

    public NoMoreRecordsException(String message){
    super(message);
  }
}
