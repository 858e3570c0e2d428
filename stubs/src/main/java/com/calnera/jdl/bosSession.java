/* Stand-in for the PLM kernel's JDL library (com.calnera.jdl): the server session of a context. */
package com.calnera.jdl;

import matrix.db.Context;

public class bosSession {

    private final Context context;

    public bosSession(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** The language of the session (that of the context's locale). */
    public String getLanguage() {
        return context.getLocale().getLanguage();
    }

    /** Frees what the server keeps for an iterator or loader of this session: nothing in the stand-in. */
    public void freeIterator(Object iterator) {
    }
}
