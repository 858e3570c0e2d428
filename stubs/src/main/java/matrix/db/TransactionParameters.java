/* Stand-in for the PLM kernel API (matrix.db): settings for the transaction a query runs in (name -> value). */
package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

public class TransactionParameters {

    private final Map<String, String> data = new LinkedHashMap<>();

    private TransactionParameters() {
    }

    public static TransactionParameters getParams() {
        return new TransactionParameters();
    }

    public TransactionParameters setData(Context context, String name, String value) {
        data.put(name, value);
        return this;
    }

    public Map<String, String> getData() {
        return data;
    }
}
