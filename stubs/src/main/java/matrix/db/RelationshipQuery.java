/* Stand-in for the PLM kernel API (matrix.db): a relationship query ("query connection", run through Kernel.mql). */
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class RelationshipQuery {

    private String relationshipType = "*";
    private String vaultPattern = "*";
    private String whereExpression = "";

    public String getRelationshipType() {
        return relationshipType;
    }

    public void setRelationshipType(String relationshipType) {
        this.relationshipType = relationshipType;
    }

    public String getVaultPattern() {
        return vaultPattern;
    }

    public void setVaultPattern(String vaultPattern) {
        this.vaultPattern = vaultPattern;
    }

    public String getWhereExpression() {
        return whereExpression;
    }

    public void setWhereExpression(String whereExpression) {
        this.whereExpression = whereExpression;
    }

    public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize)
            throws MatrixException {
        return getIterator(context, selects, pageSize, new StringList());
    }

    public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize,
            StringList orderBys) throws MatrixException {
        // In this stub the whole query runs at once, and the page size only splits the finished
        // list.
        return new RelationshipQueryIterator(
                find(context, relationshipType, vaultPattern, whereExpression, new StringList(), orderBys, selects),
                pageSize);
    }

    /**
     * Runs "query connection type T vault V where W orderby ... select ...". $1..$n in the where expression
     * stand for the where parameters.
     */
    static List<RelationshipWithSelect> find(Context context, String type, String vault, String where,
            StringList whereParams, StringList orderBys, StringList selects) throws MatrixException {
        List<String> args = new ArrayList<>(whereParams);
        StringBuilder command = new StringBuilder("query connection");
        args.add(type);
        command.append(" type $").append(args.size());
        args.add(vault);
        command.append(" vault $").append(args.size());
        // With where parameters, the expression is inlined in double quotes so that its $1..$n
        // keep pointing at those parameters, which fill the first argument slots.
        if (where != null && !where.isEmpty() && whereParams.isEmpty()) {
            // the where expression as one argument: it may hold quotes of its own (modified != "")
            args.add(where);
            command.append(" where $").append(args.size());
        } else if (where != null && !where.isEmpty()) {
            command.append(" where \"").append(where).append('"');
        }
        for (String orderBy : orderBys) {
            args.add(orderBy);
            command.append(" orderby $").append(args.size());
        }
        command.append(Kernel.selectClause(selects, args));
        List<RelationshipWithSelect> relationships = new ArrayList<>();
        for (Map<String, StringList> data : Kernel.select(context, command.toString(), args)) {
            relationships.add(new RelationshipWithSelect(data));
        }
        return relationships;
    }
}
