/* Stand-in for the PLM kernel's JDL library (com.calnera.jdl): the low-level server calls of a session. */
package com.calnera.jdl;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import matrix.db.Kernel;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

public final class bosInterface {

    public static final bosInterface INSTANCE = new bosInterface();

    private bosInterface() {
    }

    public bosSelectDataLoader allocSelectDataLoader(bosSession session) {
        return new bosSelectDataLoader(session);
    }

    /** Frees a loader: the stand-in's loaders hold nothing on the server. */
    public void freeSelectDataLoader(bosSession session, bosSelectDataLoader loader) {
    }

    /** The current time of the server as the indexer's time stamp: MM/dd/yyyy HH:mm:ss, GMT. */
    public String getCurrentTime(bosSession session) throws MatrixException {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /** The given time (month 1 to 12) in the kernel's normal date format. */
    public String convertTime(bosSession session, int year, int month, int day, int hour, int minute, int second)
            throws MatrixException {
        Calendar calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);
        return DateFormatUtil.initDateFormat(session.getContext()).format(calendar.getTime());
    }

    public bosSelectObjectsDataSt getSelectBusinessObjectData(bosSession session, String[] ids, String[] selects,
            boolean option) throws MatrixException {
        throw Kernel.unsupported("JDL select data");
    }

    /** Stores the search index configuration (XML) in the kernel: the system property SearchIndexDefault. */
    public void setIndexConfig(bosSession session, String config) throws MatrixException {
        Kernel.mql(session.getContext(), "set system $1 $2", "SearchIndexDefault", config);
    }

    /** Stores the custom search index configuration (XML) in the kernel: the system property SearchIndexCustom. */
    public void setIndexConfigCustom(bosSession session, String config) throws MatrixException {
        Kernel.mql(session.getContext(), "set system $1 $2", "SearchIndexCustom", config);
    }
}
