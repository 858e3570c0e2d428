/* Stand-in for the CloudView push API (com.exalead.papi.helper): how synced entries under a root are enumerated. */
package com.exalead.papi.helper;

public enum EnumerationMode {
    NOT_RECURSIVE_DOCUMENTS
}
