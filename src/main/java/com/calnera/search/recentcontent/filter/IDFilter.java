package com.calnera.search.recentcontent.filter;

/**
 * The IDFilter provide a level of indirection when resolving against specific ids.
 */
public interface IDFilter {
    /**
     * Out parameter letting allowed() hand a second flag back to the caller.
     */
    class MutableBoolean {
        public Boolean _val = Boolean.FALSE;
    }

    boolean allowed(String type, String policy, String state, MutableBoolean fuzzy);
}
