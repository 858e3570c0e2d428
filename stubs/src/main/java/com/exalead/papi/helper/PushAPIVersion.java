/* Stand-in for the CloudView push API (com.exalead.papi.helper): protocol versions of the push API. */
package com.exalead.papi.helper;

public enum PushAPIVersion {
    PAPI_V4
}
