/* Stand-in for the PLM kernel API (matrix.util): the kernel's normal date format. */
package matrix.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

import matrix.db.Context;
import matrix.db.Environment;

public final class DateFormatUtil {

    /** The kernel's normal date-time format when MX_NORMAL_DATETIME_FORMAT is not set. */
    private static final String DEFAULT_PATTERN = "M/d/yyyy h:mm:ss a";

    private DateFormatUtil() {
    }

    public static SimpleDateFormat initDateFormat(Context context) throws MatrixException {
        return initDateFormat(context, context.getLocale());
    }

    /** The normal date format of the kernel: MX_NORMAL_DATETIME_FORMAT of its environment, else the default. */
    public static SimpleDateFormat initDateFormat(Context context, Locale locale) throws MatrixException {
        String pattern = Environment.getValue(context, "MX_NORMAL_DATETIME_FORMAT");
        if (pattern.isEmpty()) {
            pattern = DEFAULT_PATTERN;
        }
        return new SimpleDateFormat(pattern, locale);
    }
}
