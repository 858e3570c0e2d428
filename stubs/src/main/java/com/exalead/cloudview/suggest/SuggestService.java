/*
 * Stand-in for the CloudView engine's suggest service: answers GET /suggest/service/NAME?q=TEXT&output=json on a
 * port with the JSON array of the suggest entries that start with TEXT (compared without case), e.g. ["steel"].
 * The entries are built as the engine builds a suggest: from the documents the push API stand-in stored under
 * $STANDIN_DIR/cloudview/HOST/documents, the values of the suggest's index field ("text": every meta) split
 * into words (lower case) and word sequences of up to splitNGrams words, at most maxEntryLength characters,
 * at most maxSuggestions entries (0: all). The suggests are those of $STANDIN_DIR/cloudview/HOST/SuggestConfig.xml
 * (written by the management API stand-in on "set searchindex"); a name not configured there is answered 404.
 * Without that file, every name is answered from all the metas, one word per entry.
 * Usage: java com.exalead.cloudview.suggest.SuggestService PORT [HOST]   (HOST default localhost)
 */
package com.exalead.cloudview.suggest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.StandinDir;

public final class SuggestService {

    private final String host;

    public SuggestService(String host) {
        this.host = host;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "localhost");
        System.out.println("suggest service of " + (args.length > 1 ? args[1] : "localhost") + " on port "
                + server.getAddress().getPort());
    }

    /** Starts the service on the port (0: a free one); stop it with {@code server.stop(0)}. */
    public static HttpServer start(int port, String host) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        SuggestService service = new SuggestService(host);
        server.createContext("/suggest/service/", service::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/suggest/service/".length());
        String query = "";
        String raw = exchange.getRequestURI().getRawQuery();
        for (String param : raw == null ? new String[0] : raw.split("&")) {
            if (param.startsWith("q=")) {
                query = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8);
            }
        }
        int status = 200;
        String body;
        try {
            List<String> entries = suggest(name, query);
            if (entries == null) {
                status = 404;
                body = "{\"error\":\"no suggest named " + name + "\"}";
            } else {
                StringBuilder json = new StringBuilder("[");
                for (String entry : entries) {
                    json.append(json.length() > 1 ? "," : "").append('"')
                            .append(entry.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                }
                body = json.append(']').toString();
            }
        } catch (Exception e) {
            status = 500;
            body = "{\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The entries of the suggest that start with the query, sorted; null if the suggest is not configured. */
    List<String> suggest(String name, String query) throws Exception {
        File engine = new File(StandinDir.get("cloudview"), host);
        File config = new File(engine, "SuggestConfig.xml");
        String field = "text";
        int ngrams = 1;
        int maxLength = 0;
        int max = 0;
        if (config.isFile()) {
            Element suggest = null;
            NodeList suggests = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config)
                    .getElementsByTagName("suggest");
            for (int i = 0; i < suggests.getLength() && suggest == null; i++) {
                if (name.equals(text((Element) suggests.item(i), "suggestName", null))) {
                    suggest = (Element) suggests.item(i);
                }
            }
            if (suggest == null) {
                return null;
            }
            field = text(suggest, "indexField", field);
            ngrams = Math.max(1, Integer.parseInt(text(suggest, "splitNGrams", "1")));
            maxLength = Integer.parseInt(text(suggest, "maxEntryLength", "0"));
            max = Integer.parseInt(text(suggest, "maxSuggestions", "0"));
        }
        String prefix = query.toLowerCase(Locale.ROOT);
        TreeSet<String> entries = new TreeSet<>();
        File[] files = new File(engine, "documents").listFiles((d, f) -> f.endsWith(".properties"));
        for (File file : files == null ? new File[0] : files) {
            Properties doc = new Properties();
            try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                doc.load(in);
            }
            for (int i = 0; doc.getProperty("meta." + i + ".name") != null; i++) {
                if (!field.equalsIgnoreCase("text") && !field.equalsIgnoreCase(doc.getProperty("meta." + i + ".name"))) {
                    continue;
                }
                String[] words = doc.getProperty("meta." + i + ".value", "").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
                for (int start = 0; start < words.length; start++) {
                    StringBuilder entry = new StringBuilder();
                    for (int n = 0; n < ngrams && start + n < words.length && !words[start + n].isEmpty(); n++) {
                        entry.append(n > 0 ? " " : "").append(words[start + n]);
                        if (entry.toString().startsWith(prefix) && (maxLength <= 0 || entry.length() <= maxLength)) {
                            entries.add(entry.toString());
                        }
                    }
                }
            }
        }
        List<String> answer = new ArrayList<>(entries);
        return max > 0 && answer.size() > max ? answer.subList(0, max) : answer;
    }

    private static String text(Element parent, String tag, String otherwise) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? otherwise : nodes.item(0).getTextContent().trim();
    }
}
