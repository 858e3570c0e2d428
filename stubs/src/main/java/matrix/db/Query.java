/* Stand-in for the PLM kernel API (matrix.db): a business object query ("temp query bus", run through Kernel.mql). */
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query {

    private String businessObjectType = "*";
    private String businessObjectName = "*";
    private String businessObjectRevision = "*";
    private String vaultPattern = "*";
    private String ownerPattern = "*";
    private String whereExpression = "";
    private boolean expandType;

    public String getBusinessObjectType() {
        return businessObjectType;
    }

    public void setBusinessObjectType(String businessObjectType) {
        this.businessObjectType = businessObjectType;
    }

    public void setBusinessObjectName(String businessObjectName) {
        this.businessObjectName = businessObjectName;
    }

    public void setBusinessObjectRevision(String businessObjectRevision) {
        this.businessObjectRevision = businessObjectRevision;
    }

    public String getVaultPattern() {
        return vaultPattern;
    }

    public void setVaultPattern(String vaultPattern) {
        this.vaultPattern = vaultPattern;
    }

    public void setOwnerPattern(String ownerPattern) {
        this.ownerPattern = ownerPattern;
    }

    public String getWhereExpression() {
        return whereExpression;
    }

    public void setWhereExpression(String whereExpression) {
        this.whereExpression = whereExpression;
    }

    /** Whether objects of sub types of the type pattern are found too. */
    public void setExpandType(boolean expandType) {
        this.expandType = expandType;
    }

    public QueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
        return getIterator(context, selects, pageSize, new StringList());
    }

    public QueryIterator getIterator(Context context, StringList selects, short pageSize, StringList orderBys)
            throws MatrixException {
        return new QueryIterator(find(context, businessObjectType, businessObjectName, businessObjectRevision,
                vaultPattern, ownerPattern, whereExpression, new StringList(), expandType, orderBys, selects),
                pageSize);
    }

    /**
     * Runs "temp query bus TYPE NAME REV vault V owner O where W [expandtype] orderby ... select id ...". $1..$n
     * in the where expression stand for the where parameters.
     */
    static List<BusinessObjectWithSelect> find(Context context, String type, String name, String revision,
            String vault, String owner, String where, StringList whereParams, boolean expandType,
            StringList orderBys, StringList selects) throws MatrixException {
        List<String> args = new ArrayList<>(whereParams);
        StringBuilder command = new StringBuilder("temp query bus");
        for (String value : new String[] { type, name, revision }) {
            args.add(value);
            command.append(" $").append(args.size());
        }
        args.add(vault);
        command.append(" vault $").append(args.size());
        args.add(owner);
        command.append(" owner $").append(args.size());
        if (where != null && !where.isEmpty() && whereParams.isEmpty()) {
            // the where expression as one argument: it may hold quotes of its own (modified != "")
            args.add(where);
            command.append(" where $").append(args.size());
        } else if (where != null && !where.isEmpty()) {
            command.append(" where \"").append(where).append('"');
        }
        if (expandType) {
            command.append(" expandtype");
        }
        for (String orderBy : orderBys) {
            args.add(orderBy);
            command.append(" orderby $").append(args.size());
        }
        StringList all = new StringList("id");
        all.addAll(selects);
        command.append(Kernel.selectClause(all, args));
        List<BusinessObjectWithSelect> objects = new ArrayList<>();
        for (Map<String, StringList> data : Kernel.select(context, command.toString(), args)) {
            StringList ids = data.get("id");
            objects.add(new BusinessObjectWithSelect(ids == null || ids.isEmpty() ? "" : ids.get(0), data));
        }
        return objects;
    }
}
