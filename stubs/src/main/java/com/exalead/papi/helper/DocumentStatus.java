/* Stand-in for the CloudView push API (com.exalead.papi.helper): status of a pushed document (only named as a return type). */
package com.exalead.papi.helper;

public class DocumentStatus {
}
