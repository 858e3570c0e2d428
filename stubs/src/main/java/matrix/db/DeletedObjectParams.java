/*
 * Stand-in for the PLM kernel API (matrix.db): the parameters of a query of deleted objects, run by exec(): the
 * deletions the kernel recorded ($STANDIN_DIR/kernel/deleted.txt, see KernelState).
 */
package matrix.db;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import matrix.db.kernel.KernelState;
import matrix.db.kernel.KernelState.Rec;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class DeletedObjectParams extends QueryParamsBase<DeletedObjectParams> {

    private String fromDate;
    private String toDate;
    private DeletedObjectIterator.Kind kind = DeletedObjectIterator.Kind.businessobject;
    private boolean includeTenant;

    private DeletedObjectParams() {
    }

    public static DeletedObjectParams getParams() {
        return new DeletedObjectParams();
    }

    @Override
    protected DeletedObjectParams self() {
        return this;
    }

    /** Objects deleted between the dates (kernel date strings, null for open ends). */
    public DeletedObjectParams setFromToDate(String fromDate, String toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        return this;
    }

    public DeletedObjectParams setKind(DeletedObjectIterator.Kind kind) {
        this.kind = kind;
        return this;
    }

    public DeletedObjectParams setIncludeTenant(boolean includeTenant) {
        this.includeTenant = includeTenant;
        return this;
    }

    /**
     * The objects of the kind deleted from the vaults of the pattern between the dates, by the context's tenant; the
     * selects are keys of the records. The tenant option does not change the stand-in kernel's answer.
     */
    public DeletedObjectIterator exec(Context context) throws MatrixException {
        Pattern vaults = Pattern.compile(Pattern.quote(vaultPattern).replace("*", "\\E.*\\Q"));
        List<BusinessObjectWithSelect> objects = new ArrayList<>();
        for (Rec record : KernelState.load("deleted")) {
            Date deleted = date(record.str("deleted"));
            if (!record.str("kind").equals(kind.name()) || !record.str("tenant").equals(context.getTenant())
                    || !vaults.matcher(record.str("vault")).matches()
                    || fromDate != null && !fromDate.isEmpty() && deleted.before(date(fromDate))
                    || toDate != null && !toDate.isEmpty() && deleted.after(date(toDate))) {
                continue;
            }
            Map<String, StringList> data = new LinkedHashMap<>();
            for (String select : selectStatements) {
                data.put(select, new StringList(record.all(select)));
            }
            objects.add(new BusinessObjectWithSelect(record.str("id"), data));
        }
        return new DeletedObjectIterator(objects);
    }

    private static Date date(String text) throws MatrixException {
        try {
            return new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).parse(text);
        } catch (ParseException e) {
            throw new MatrixException("PLM kernel stand-in: not a kernel date: " + text);
        }
    }
}
