// J15: the kernel's part of an RSS search. Installs examples/search/indexing-config-search.xml (IndexerImpl.setIndexProperty,
// i.e. "set system searchindex file F"), pushes the kernel stand-in's business objects into the engine stand-in through
// the project's push API (as SearchExample does, shorter), reads the RSS request (JAXB, default
// examples/search/rss-request.xml), calls RssService.rss(ctx, request) and prints the RSS answer as XML.
// Run from the repo root, after: rm -rf standin && cp -r examples/standin standin
//   java -cp target/classes:$(cat target/cp.txt) examples/search/RssExample.java [REQUEST.xml]
import com.calnera.search.RssService;
import com.calnera.search.connection.CVClientsCreator;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.IndexerImpl;
import com.calnera.search.index.impl.SXIThreadPoolExecutor;
import com.calnera.search.indexing.AvailableService;
import com.calnera.search.indexing.IndexingHelper;
import com.calnera.search.rss.Rss;
import com.calnera.search.rss.RssRequest;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.PushAPI;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;

import java.io.File;
import java.util.ArrayList;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class RssExample {

    public static void main(String[] args) throws Throwable {
        Context ctx = new Context("");
        ctx.setUser("alice");
        try {
            // The config is installed before Config.getInstance, so the engine and the fields
            // below come from that file.
            new IndexerImpl().setIndexProperty(ctx, new String[] { "file", "examples/search/indexing-config-search.xml" });
            Config config = Config.getInstance(ctx);
            String tenant = Config.getTenant(ctx);
            // Uses the first connection of the first HA-mapped group; an empty mapping throws.
            Connection engine = new ArrayList<>(config.getCrawlerConfig().getHAMappedConnections()).get(0).get(0);
            PushAPI papi = CVClientsCreator.newInstance(tenant).makePAPIClient(engine.getHost(), engine.getIdxPort(),
                    CVClientsCreator.CONSOLIDATION_SERVER_CONNECTOR_NAME, false, 0);
            // Every dump line must hold at least five columns: index 3 is id and index 4 is
            // physicalid, after type, name and revision.
            for (String line : MQLCommand.exec(ctx, "temp query bus * * * select id physicalid dump |").split("\n")) {
                // The -1 limit keeps trailing empty columns, so the column positions stay fixed.
                String[] cols = line.split("\\|", -1);
                Document doc = new Document(StructureGraph.createTenantURI(StructureGraph.DocumentType.BO, cols[4], tenant));
                doc.addMeta("mxobjecttype", "BUSINESSOBJECT");
                // Every document gets the everybody security, so the search sees it for any user.
                IndexingHelper.addEverybodySecurityToDocument(doc);
                doc.addMeta("mxid", cols[3]);
                doc.addMeta("mxphid", cols[4]);
                doc.addMeta("tenant", tenant);
                AvailableService.makeDocumentAvailable(AvailableService.Service.FTS, doc);
                for (String name : new String[] { "TYPE", "Title", "Material" }) {
                    Field f = config.indexedBOField(name);
                    // One MQL call per field and object; an empty value is skipped, so no empty
                    // meta is added.
                    String v = MQLCommand.exec(ctx, "print bus " + cols[3] + " select " + f.getSelectable() + " dump").trim();
                    if (!v.isEmpty()) {
                        IndexingHelper.addFieldMetaValueToDocument(doc, f, v, null);
                    }
                }
                papi.addDocument(doc);
            }

            // One JAXBContext knows both classes: it reads the request and writes the answer.
            JAXBContext jaxb = JAXBContext.newInstance(RssRequest.class, Rss.class);
            RssRequest request = (RssRequest) jaxb.createUnmarshaller()
                    .unmarshal(new File(args.length > 0 ? args[0] : "examples/search/rss-request.xml"));
            Rss rss = RssService.rss(ctx, request);
            Marshaller m = jaxb.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            m.marshal(rss, System.out);
        } finally {
            // as the kernel keeps running: the tenant's pools finish their work, then the example ends
            SXIThreadPoolExecutor.shutDownTenantExecutor(Config.getTenant(ctx));
        }
    }
}
