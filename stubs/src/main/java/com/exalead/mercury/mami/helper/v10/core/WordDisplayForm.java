/* Stand-in for the CloudView management helpers (com.exalead.mercury.mami.helper.v10.core): form in which category words are shown. */
package com.exalead.mercury.mami.helper.v10.core;

public enum WordDisplayForm {
    NORMALIZED,
    EXACT,
    LOWERCASE
}
