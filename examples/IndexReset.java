// J12: the kernel's part of resetting the indexer (IndexerImpl.reset; no MQL verb maps to it). From the repo
// root, after installing the example config (see README, J5):
//   java -cp target/classes:$(cat target/cp.txt) examples/IndexReset.java
import com.calnera.search.index.impl.IndexerImpl;

import matrix.db.Context;

public class IndexReset {

    public static void main(String[] args) throws Exception {
        // Takes no arguments; any given are ignored.
        IndexerImpl.reset(new Context(""));
        System.out.println("indexer reset");
    }
}
