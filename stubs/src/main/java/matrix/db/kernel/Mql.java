/*
 * Stand-in for the PLM kernel server: the MQL interpreter, over the plain-text state of KernelState.
 * Commands (keywords case-insensitive; ';' separates commands; $1, $2, ... stand for the arguments):
 *   print system NAME [select tenant] | print system inivar[iable] NAME | print system executable
 *   set system NAME VALUE | set system inivariable set NAME VALUE | set context user U[@@TENANT] ...
 *   set context profile MODULE/BRANCH,...   (the MIB branches that scope:mib queries see)
 *   set env NAME VALUE | get env NAME | print context | add password filename F user U password P
 *   list KIND [PATTERN] [where W] [select S ...] [dump [SEP]] [output FILE]   (any admin kind, e.g. vault,
 *     type, relationship, attribute, policy, tenant, page, eventmonitor, program, accesslist); in place of the
 *     PATTERN: modified|originated after D | before D | between D1 D2
 *   print KIND NAME [select S ...] [dump [SEP]] [output FILE]
 *   temp query bus T N R [vault V] [owner O] [where W] [expandtype] [limit N] [orderby S] [select S ...] [dump [SEP]]
 *     (objects in a MIB branch, keys module and branch, are found only by R scope:mib, those in the profile's
 *     branches, and scope:ALL, every object)
 *   print bus ID [select ...] [dump [SEP]]; print connection ID [select ...] [dump [SEP]]
 *   query connection [type T] [vault V] [where W] [orderby S] [select ...] [dump [SEP]]
 *   eval expression E on (temp query bus ... | query connection ... | bus ID | connection ID)
 *     (E "count EXPR" counts the objects where EXPR holds; else E is a where clause: TRUE or FALSE)
 *   add page N [content C] [property P value V]; mod page N [content C] [add] property P value V; delete page N
 *   delete bus|connection ID   (a business object with its connections; each recorded in deleted.txt)
 *   add eventmonitor N [event OBJECT EVENT ...]; mod eventmonitor N [add|remove event OBJECT EVENT|all]
 *     [filter businesstype|relationshiptype exclude T]; delete eventmonitor N; clear eventmonitor N
 *   check eventmonitor; log bus|connection ID eventmonitor M event OBJECT EVENT
 *   transition excludesecurityindex type|relationship [T,...] (print excludesecurityindex type select value)
 *   execute program NAME [-construct ARG ...] [-method M] [ARGS]   (the JPO class NAME, NAME_mxJPO or the
 *     class named by the program's "class" key)
 *   the searchindex verbs, handed to com.calnera.search.index.impl.IndexerImpl:
 *     start searchindex [full|partial] [vault V] [where W] [clear B] [aclonly B] [keepprogress B] [date D]
 *     stop searchindex ...; status searchindex [vault V] [verbose]; check searchindex ...; validate searchindex ...
 *     resume searchindex [vault V] [init|error | data D TYPE ID THREAD]; modify searchindex vault V VALUE
 *     clear searchindex [statsonly] [vault V]; count searchindex full|partial LATTICE
 *     update searchindex [type T | relationship T | set S] [vault V] [id IDS] [where W] [clear B] [force B]
 *     set system searchindex file F [force B] [tidy B] [octree on|off] [relationship on|off]
 *     set system searchindex server HOST NEWHOST:PORT [update B]; set system searchindexcustom file F [force B]
 *     print [system] searchindex; set|print searchindex crawler property ARGS
 * Selects on objects: id physicalid type name revision vault owner policy current originated modified
 * description, attribute[A][.value], attribute, type.X / policy.X / vault.X (selects on the admin object,
 * e.g. type.kindof[T]), from[REL].X / to[REL].X (X on the connections: to.X, from.X, id, type, attribute[A]),
 * exists, format.file.X / format2[F].file[N].X (the object's files, as keys of its record; none when it has
 * no files), dov.X / iov.X (X on the access list named by the object's dov / iov key), branch.X (X on the branch,
 * branch.txt, named by the object's branch key), member[SET] (whether the set, set.txt, lists the object's id; on
 * connections too), and any other key of the
 * object's record. In "list KIND ... select S", a select naming keys S[...] of the record prints one line each. Selects on admin objects: name, derived, derivative,
 * attribute (with inherited ones), kindof[T], property[P][.value], and any key of the record.
 */
package matrix.db.kernel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.kernel.KernelState.Rec;
import matrix.util.MatrixException;

public final class Mql {

    private static final List<String> BUS_BASICS = Arrays.asList("id", "physicalid", "type", "name", "revision",
            "vault", "owner", "policy", "current", "originated", "modified", "description");
    private static final List<String> CONNECTION_BASICS = Arrays.asList("id", "physicalid", "type", "vault",
            "originated", "modified");
    private static final List<String> TAIL_KEYWORDS = Arrays.asList("dump", "output", "recordseparator", "tcl");
    private static final String EVENTS = "add modify delete bestsofar custom modifyfrom modifyto obsoleteov";
    private static final Pattern ARGUMENT = Pattern.compile("\\$(\\d+)");

    /** The session's environment variables (set env), before those of the process. */
    private static final Map<String, String> ENV = new ConcurrentHashMap<>();
    private static Object indexer;

    private final Context context;
    private final Map<String, List<Rec>> loaded = new HashMap<>();
    private Map<String, Rec> busById;

    private Mql(Context context) {
        this.context = context;
    }

    /** Runs the commands (separated by ';'); $1, $2, ... stand for the arguments. Returns their output. */
    public static String run(Context context, String command, String... args) throws MatrixException {
        StringBuilder out = new StringBuilder();
        for (List<String> tokens : tokenize(command, args == null ? new String[0] : args)) {
            if (tokens.isEmpty()) {
                continue;
            }
            if (tokens.get(0).equalsIgnoreCase("escape")) {
                tokens.remove(0);
            }
            String result = new Mql(context).execute(new Words(tokens));
            if (out.length() > 0 && !result.isEmpty()) {
                out.append('\n');
            }
            out.append(result);
        }
        return out.toString();
    }

    /**
     * The values of each select on the business object (bus true) or connection with that id or physical id,
     * as "print bus|connection ID select ..." gives them (for the JDL loaders); null when there is no such object.
     */
    public static Map<String, List<String>> select(Context context, boolean bus, String id, String[] selects)
            throws MatrixException {
        Mql mql = new Mql(context);
        Rec object = bus ? mql.findBus(id) : mql.findConnection(id);
        if (object == null) {
            return null;
        }
        Map<String, List<String>> values = new LinkedHashMap<>();
        for (String select : selects) {
            values.put(select, bus ? mql.busSelect(object, select) : mql.connectionSelect(object, select));
            if (bus && select.startsWith("format2.file.")) {
                // the kernel answers format2.file.X per file: format2[FORMAT].file[FILE].X (the record's keys)
                String key = "format2\\[[^\\]]*\\]\\.file\\[[^\\]]*\\]\\." + java.util.regex.Pattern.quote(select.substring(13));
                for (Map.Entry<String, List<String>> field : object.fields().entrySet()) {
                    if (field.getKey().matches(key)) {
                        values.put(field.getKey(), field.getValue());
                        values.get(select).addAll(field.getValue());
                    }
                }
            }
        }
        return values;
    }

    // ---------------------------------------------------------------- tokenizer

    /** The commands of the text, each a list of words; quotes group words, brackets may hold spaces. */
    static List<List<String>> tokenize(String text, String[] args) throws MatrixException {
        List<List<String>> commands = new ArrayList<>();
        List<String> current = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == ';') {
                commands.add(current);
                current = new ArrayList<>();
                i++;
            } else if (c == '\'' || c == '"') {
                int end = text.indexOf(c, i + 1);
                if (end < 0) {
                    throw new MatrixException("Unclosed quote in MQL command: " + text);
                }
                current.add(substitute(text.substring(i + 1, end), args));
                i = end + 1;
            } else {
                int start = i;
                int depth = 0;
                while (i < text.length()) {
                    char d = text.charAt(i);
                    if (d == '[') {
                        depth++;
                    } else if (d == ']') {
                        depth--;
                    } else if (depth <= 0 && (Character.isWhitespace(d) || d == ';')) {
                        break;
                    }
                    i++;
                }
                current.add(substitute(text.substring(start, i), args));
            }
        }
        commands.add(current);
        return commands;
    }

    private static String substitute(String word, String[] args) {
        Matcher matcher = ARGUMENT.matcher(word);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            String value = index >= 1 && index <= args.length ? args[index - 1] : matcher.group();
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** The words of one command, read from left to right. */
    static final class Words {
        private final List<String> words;
        private int position;

        Words(List<String> words) {
            this.words = words;
        }

        boolean more() {
            return position < words.size();
        }

        String peek() {
            return more() ? words.get(position) : null;
        }

        String next() throws MatrixException {
            if (!more()) {
                throw new MatrixException("MQL command ends too early: " + String.join(" ", words));
            }
            return words.get(position++);
        }

        /** Whether the next word is one of the keywords (any case); if so, moves past it. */
        boolean accept(String... keywords) {
            if (!more()) {
                return false;
            }
            for (String keyword : keywords) {
                if (words.get(position).equalsIgnoreCase(keyword)) {
                    position++;
                    return true;
                }
            }
            return false;
        }

        List<String> rest() {
            List<String> rest = new ArrayList<>(words.subList(position, words.size()));
            position = words.size();
            return rest;
        }

        String text() {
            return String.join(" ", words);
        }
    }

    private static MatrixException unknown(Words words) {
        return new MatrixException("PLM kernel stand-in: unknown MQL command: " + words.text());
    }

    // ---------------------------------------------------------------- commands

    private String execute(Words w) throws MatrixException {
        String searchIndex = SearchIndexVerbs.run(context, w);
        if (searchIndex != null) {
            return searchIndex;
        }
        String verb = w.next().toLowerCase(Locale.ROOT);
        switch (verb) {
        case "print": case "pri": case "prin":
            return print(w);
        case "list": case "lis":
            return list(w);
        case "temp": case "temporary":
            if (!w.accept("query") || !w.accept("bus", "businessobject")) {
                throw unknown(w);
            }
            return tempQuery(w);
        case "query":
            if (!w.accept("connection")) {
                throw unknown(w);
            }
            return queryConnection(w);
        case "eval": case "evaluate":
            return evaluate(w);
        case "set":
            return set(w);
        case "get":
            if (!w.accept("env")) {
                throw unknown(w);
            }
            String name = w.next();
            String value = ENV.containsKey(name) ? ENV.get(name) : System.getenv(name);
            return value == null ? "" : value;
        case "add":
            return add(w);
        case "mod": case "modify":
            return modify(w);
        case "del": case "delete":
            return delete(w);
        case "clear":
            if (!w.accept("eventmonitor")) {
                throw unknown(w);
            }
            clearEvents(w.next());
            return "";
        case "check":
            if (!w.accept("eventmonitor")) {
                throw unknown(w);
            }
            return "eventmonitor " + EVENTS;
        case "log":
            return log(w);
        case "transition":
            // transition excludesecurityindex type|relationship [T1,T2,...]: the types left out of the
            // security index, kept as the record named type|relationship in excludesecurityindex.txt
            if (!w.accept("excludesecurityindex") || !w.more()
                    || !w.peek().matches("(?i)type|relationship")) {
                throw unknown(w);
            }
            String what = w.next().toLowerCase(Locale.ROOT);
            String types = w.more() ? w.next() : "";
            setAdmin("excludesecurityindex", what, record -> record.set("value", types));
            return "";
        case "history":
            // the session's history recording on or off: the stand-in records no history of its own
            if (!w.accept("on", "off")) {
                throw unknown(w);
            }
            return "";
        case "exec": case "execute":
            if (!w.accept("program", "prog")) {
                throw unknown(w);
            }
            return Programs.execute(context, w.rest());
        default:
            throw unknown(w);
        }
    }

    private String print(Words w) throws MatrixException {
        String kind = kind(w.next());
        switch (kind) {
        case "system":
            return printSystem(w);
        case "context":
            return "context user " + context.getUser() + (context.getTenant().isEmpty() ? ""
                    : "\n    tenant " + context.getTenant());
        case "bus": {
            Rec bus = bus(w.next());
            Tail tail = tail(w);
            return tail.render(busHeader(bus), tail.selects, s -> busSelect(bus, s), null);
        }
        case "connection": {
            String id = w.next();
            Rec connection = findConnection(id);
            if (connection == null) {
                throw new MatrixException("Connection '" + id + "' does not exist");
            }
            Tail tail = tail(w);
            return tail.render("connection " + connection.str("id"), tail.selects,
                    s -> connectionSelect(connection, s), null);
        }
        default: {
            String name = w.next();
            Rec record = adminRecord(kind, name);
            if (record == null) {
                throw new MatrixException(kind + " '" + name + "' does not exist");
            }
            Tail tail = tail(w);
            return tail.render(kind + " " + name, tail.selects, s -> adminSelect(kind, record, s), null);
        }
        }
    }

    private String list(Words w) throws MatrixException {
        String kind = kind(w.next());
        if (kind.equals("property")) {
            return listProperty(w);
        }
        String pattern = "*";
        if (w.more() && !isTailWord(w.peek()) && !w.peek().equalsIgnoreCase("where")
                && !w.peek().equalsIgnoreCase("select")) {
            pattern = w.next();
        }
        // list KIND modified|originated after D | before D | between D1 D2: the records dated in that range
        String dateKey = null;
        Date from = null;
        Date to = null;
        if ((pattern.equalsIgnoreCase("modified") || pattern.equalsIgnoreCase("originated"))
                && w.more() && w.peek().matches("(?i)after|before|between")) {
            dateKey = pattern.toLowerCase(Locale.ROOT);
            pattern = "*";
            String range = w.next().toLowerCase(Locale.ROOT);
            from = range.equals("before") ? null : Where.date(w.next());
            to = range.equals("after") ? null : Where.date(w.next());
        }
        String where = w.accept("where") ? w.next() : "";
        Tail tail = tail(w);
        StringBuilder out = new StringBuilder();
        for (Rec record : admin(kind)) {
            Date date = dateKey == null ? null : Where.date(record.str(dateKey));
            if (dateKey != null && (date == null || (from != null && !date.after(from)) || (to != null && !date.before(to)))) {
                continue;
            }
            String name = record.str("name");
            // an empty name pattern ('') names no object (e.g. the empty exclude list of a FORMAT or STORE)
            if (pattern.isEmpty() || !Where.matchesAny(pattern, name) || !Where.test(where, s -> adminSelect(kind, record, s))) {
                continue;
            }
            // a select naming indexed keys of the record (access.pass -> access.pass[ENTRY]) prints one line per key
            List<String> selects = new ArrayList<>();
            for (String select : tail.selects) {
                List<String> keys = new ArrayList<>();
                record.fields().keySet().stream().filter(k -> k.startsWith(select + "[")).forEach(keys::add);
                selects.addAll(record.has(select) || keys.isEmpty() ? List.of(select) : keys);
            }
            String text = tail.selects.isEmpty() ? name
                    : tail.objectText(kind + " " + name, selects, s -> adminSelect(kind, record, s), null);
            line(out, text);
        }
        return tail.output(out.toString());
    }

    /** list property [name N] [value V]: "N on KIND NAME value V" for each property of an admin object. */
    private String listProperty(Words w) throws MatrixException {
        String name = w.accept("name") ? w.next() : "*";
        String value = w.accept("value") ? w.next() : "*";
        StringBuilder out = new StringBuilder();
        File[] files = KernelState.dir().listFiles((dir, file) -> file.endsWith(".txt"));
        Arrays.sort(files == null ? new File[0] : files);
        for (File file : files == null ? new File[0] : files) {
            String kind = file.getName().substring(0, file.getName().length() - 4);
            for (Rec record : admin(kind)) {
                for (Map.Entry<String, List<String>> field : record.fields().entrySet()) {
                    String key = field.getKey();
                    if (!key.startsWith("property[") || !key.endsWith("]")) {
                        continue;
                    }
                    String property = key.substring(9, key.length() - 1);
                    for (String v : field.getValue()) {
                        if (Where.matchesAny(name, property) && Where.matchesAny(value, v)) {
                            line(out, property + " on " + kind + " " + record.str("name") + " value " + v);
                        }
                    }
                }
            }
        }
        return out.toString();
    }

    private String tempQuery(Words w) throws MatrixException {
        Query query = new Query();
        query.type = w.next();
        query.name = w.next();
        query.revision = w.next();
        while (w.more() && !w.peek().equalsIgnoreCase("select") && !isTailWord(w.peek())) {
            if (w.accept("vault")) {
                query.vault = w.next();
            } else if (w.accept("owner")) {
                query.owner = w.next();
            } else if (w.accept("where")) {
                query.where = w.next();
            } else if (w.accept("expandtype")) {
                query.expandType = true;
            } else if (w.accept("limit")) {
                query.limit = Integer.parseInt(w.next());
            } else if (w.accept("orderby")) {
                query.orderBy.add(w.next());
            } else if (w.accept("size", "notexpandtype")) {
                query.expandType = false;
            } else {
                throw unknown(w);
            }
        }
        Tail tail = tail(w);
        StringBuilder out = new StringBuilder();
        for (Rec bus : query.find(this)) {
            String text;
            if (tail.selects.isEmpty() && !tail.dump) {
                text = bus.str("type") + " " + bus.str("name") + " " + bus.str("revision");
            } else {
                List<String> basics = Arrays.asList(bus.str("type"), bus.str("name"), bus.str("revision"));
                text = tail.objectText(busHeader(bus), tail.selects, s -> busSelect(bus, s), basics);
            }
            line(out, text);
        }
        return tail.output(out.toString());
    }

    private String queryConnection(Words w) throws MatrixException {
        ConnectionQuery query = parseConnectionQuery(w);
        Tail tail = tail(w);
        StringBuilder out = new StringBuilder();
        for (Rec connection : query.find(this)) {
            String text = tail.selects.isEmpty() && !tail.dump ? connection.str("id")
                    : tail.objectText("connection " + connection.str("id"), tail.selects,
                            s -> connectionSelect(connection, s), null);
            line(out, text);
        }
        return tail.output(out.toString());
    }

    private ConnectionQuery parseConnectionQuery(Words w) throws MatrixException {
        ConnectionQuery query = new ConnectionQuery();
        while (w.more() && !w.peek().equalsIgnoreCase("select") && !isTailWord(w.peek())) {
            if (w.accept("type")) {
                query.type = w.next();
            } else if (w.accept("vault")) {
                query.vault = w.next();
            } else if (w.accept("where")) {
                query.where = w.next();
            } else if (w.accept("orderby")) {
                query.orderBy.add(w.next());
            } else if (w.accept("limit")) {
                query.limit = Integer.parseInt(w.next());
            } else {
                throw unknown(w);
            }
        }
        return query;
    }

    private String evaluate(Words w) throws MatrixException {
        if (!w.accept("expression", "expr")) {
            throw unknown(w);
        }
        String expression = w.next().trim();
        if (!w.accept("on")) {
            throw unknown(w);
        }
        List<Where.Selectable> objects = new ArrayList<>();
        String what = w.next().toLowerCase(Locale.ROOT);
        if ((what.equals("temp") || what.equals("temporary")) && w.accept("query")
                && w.accept("bus", "businessobject")) {
            Query query = new Query();
            query.type = w.next();
            query.name = w.next();
            query.revision = w.next();
            while (w.more()) {
                if (w.accept("vault")) {
                    query.vault = w.next();
                } else if (w.accept("owner")) {
                    query.owner = w.next();
                } else if (w.accept("where")) {
                    query.where = w.next();
                } else if (w.accept("expandtype")) {
                    query.expandType = true;
                } else {
                    throw unknown(w);
                }
            }
            for (Rec bus : query.find(this)) {
                objects.add(s -> busSelect(bus, s));
            }
        } else if (what.equals("query") && w.accept("connection")) {
            for (Rec connection : parseConnectionQuery(w).find(this)) {
                objects.add(s -> connectionSelect(connection, s));
            }
        } else if (what.equals("bus") || what.equals("businessobject")) {
            Rec bus = bus(w.next());
            objects.add(s -> busSelect(bus, s));
        } else if (what.equals("connection")) {
            String id = w.next();
            Rec connection = findConnection(id);
            if (connection == null) {
                throw new MatrixException("Connection '" + id + "' does not exist");
            }
            objects.add(s -> connectionSelect(connection, s));
        } else {
            throw unknown(w);
        }
        if (expression.toLowerCase(Locale.ROOT).startsWith("count ")) {
            String condition = expression.substring(6);
            int count = 0;
            for (Where.Selectable object : objects) {
                if (Where.test(condition, object)) {
                    count++;
                }
            }
            return String.valueOf(count);
        }
        StringBuilder out = new StringBuilder();
        for (Where.Selectable object : objects) {
            line(out, Where.test(expression, object) ? "TRUE" : "FALSE");
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- system, context

    private String printSystem(Words w) throws MatrixException {
        String name = w.next();
        if (name.equalsIgnoreCase("executable")) {
            return executable();
        }
        if (name.equalsIgnoreCase("inivar") || name.equalsIgnoreCase("inivariable")) {
            String variable = w.next();
            Rec record = adminRecord("inivariable", variable);
            return record == null ? "" : variable + " = " + record.str("value");
        }
        Rec record = systemRecord(name);
        if (w.accept("select")) {
            StringBuilder out = new StringBuilder();
            for (String select : w.rest()) {
                if (!select.equalsIgnoreCase("tenant") && !select.equalsIgnoreCase("value")
                        && !select.equalsIgnoreCase("name")) {
                    throw new MatrixException("PLM kernel stand-in: unknown system property select: " + select);
                }
                line(out, select + " = " + (record == null ? "" : record.str(select.toLowerCase(Locale.ROOT))));
            }
            return out.toString();
        }
        return (record == null ? name : record.str("name")) + "=" + (record == null ? "" : record.str("value"));
    }

    /** The value of the property seen by this context: its tenant's, else the global one. */
    private Rec systemRecord(String name) throws MatrixException {
        Rec global = null;
        for (Rec record : KernelState.load("system")) {
            if (record.str("name").equalsIgnoreCase(name)) {
                if (record.str("tenant").equals(context.getTenant())) {
                    return record;
                }
                if (record.str("tenant").isEmpty()) {
                    global = record;
                }
            }
        }
        return global;
    }

    /** The path of stubs/bin/mql: the system property mql.executable, else found above the classes. */
    private static String executable() throws MatrixException {
        String path = System.getProperty("mql.executable");
        if (path != null && !path.isEmpty()) {
            return path;
        }
        try {
            File folder = new File(Mql.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; folder != null; folder = folder.getParentFile()) {
                File script = new File(folder, "stubs/bin/mql");
                if (script.isFile()) {
                    return script.getAbsolutePath();
                }
            }
        } catch (URISyntaxException | SecurityException | NullPointerException e) {
            throw new MatrixException("PLM kernel stand-in: cannot find stubs/bin/mql: " + e);
        }
        throw new MatrixException("PLM kernel stand-in: cannot find stubs/bin/mql above the classes");
    }

    private String set(Words w) throws MatrixException {
        if (w.accept("system")) {
            if (w.accept("inivariable", "inivar")) {
                w.accept("set");
                String name = w.next();
                String value = w.next();
                setAdmin("inivariable", name, record -> record.set("value", value));
                return "";
            }
            String name = w.next();
            String value = w.next();
            String tenant = context.getTenant();
            KernelState.update("system", records -> {
                for (Rec record : records) {
                    if (record.str("name").equalsIgnoreCase(name) && record.str("tenant").equals(tenant)) {
                        record.set("value", value);
                        return;
                    }
                }
                Rec record = new Rec();
                record.set("name", name);
                if (!tenant.isEmpty()) {
                    record.set("tenant", tenant);
                }
                record.set("value", value);
                records.add(record);
            });
            return "";
        }
        if (w.accept("context")) {
            while (w.more()) {
                if (w.accept("user")) {
                    String user = w.next();
                    int at = user.indexOf("@@");
                    context.setUser(at < 0 ? user : user.substring(0, at));
                    if (at >= 0) {
                        context.setTenant(user.substring(at + 2));
                    }
                } else if (w.accept("profile")) {
                    // the MIB branches the session sees in scope:mib ("MODULE/BRANCH,..."), as the custom data "profile"
                    context.setCustomData("profile", w.next());
                } else if (w.accept("password", "filename", "vault", "role")) {
                    w.next();
                } else {
                    throw unknown(w);
                }
            }
            return "";
        }
        if (w.accept("env")) {
            String name = w.next();
            ENV.put(name, w.more() ? w.next() : "");
            return "";
        }
        throw unknown(w);
    }

    // ---------------------------------------------------------------- pages, event monitors, events

    private String add(Words w) throws MatrixException {
        if (w.accept("password")) {
            String file = null;
            String user = "";
            while (w.more()) {
                if (w.accept("filename")) {
                    file = w.next();
                } else if (w.accept("user")) {
                    user = w.next();
                } else if (w.accept("password")) {
                    w.next(); // the stand-in keeps no passwords
                } else {
                    throw unknown(w);
                }
            }
            if (file == null) {
                throw unknown(w);
            }
            try {
                Files.write(new File(file).toPath(), ("user=" + user + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new MatrixException(e);
            }
            return "";
        }
        String kind = kind(w.next());
        if (!kind.equals("page") && !kind.equals("eventmonitor")) {
            throw unknown(w);
        }
        String name = w.next();
        if (adminRecord(kind, name) != null) {
            throw new MatrixException(kind + " '" + name + "' already exists");
        }
        String now = now();
        Rec record = new Rec();
        record.set("name", name);
        record.set("originated", now);
        record.set("modified", now);
        record.add("history", history("create", ""));
        applyChanges(kind, record, w);
        KernelState.update(kind, records -> records.add(record));
        return "";
    }

    private String modify(Words w) throws MatrixException {
        String kind = kind(w.next());
        if (!kind.equals("page") && !kind.equals("eventmonitor")) {
            throw unknown(w);
        }
        String name = w.next();
        if (adminRecord(kind, name) == null) {
            throw new MatrixException(kind + " '" + name + "' does not exist");
        }
        List<String> changes = w.rest();
        MatrixException[] failure = new MatrixException[1];
        KernelState.update(kind, records -> {
            for (Rec record : records) {
                if (record.str("name").equals(name)) {
                    try {
                        applyChanges(kind, record, new Words(changes));
                    } catch (MatrixException e) {
                        failure[0] = e;
                    }
                }
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        return "";
    }

    /** Applies the clauses of an add or modify command to a page or event monitor. */
    private void applyChanges(String kind, Rec record, Words w) throws MatrixException {
        while (w.more()) {
            boolean remove = false;
            if (w.accept("add")) {
                remove = false;
            } else if (w.accept("remove")) {
                remove = true;
            }
            if (w.accept("content")) {
                record.set("content", w.next());
                record.add("history", history("modify", "content"));
            } else if (w.accept("description")) {
                record.set("description", w.next());
            } else if (w.accept("property")) {
                String property = w.next();
                String value = w.accept("value") ? w.next() : "";
                if (remove) {
                    record.remove("property[" + property + "]");
                } else {
                    record.set("property[" + property + "]", value);
                }
                record.add("history", history(remove ? "remove property" : "property", property + " value " + value));
            } else if (kind.equals("eventmonitor") && w.accept("event")) {
                String event = objectKind(w.next()) + " " + w.next().toLowerCase(Locale.ROOT);
                List<String> events = record.all("event");
                events.remove(event);
                if (remove && event.endsWith(" all")) { // every event of the object kind
                    events.removeIf(e -> e.startsWith(event.substring(0, event.length() - 3)));
                }
                if (!remove) {
                    events.add(event);
                }
                record.remove("event");
                events.forEach(e -> record.add("event", e));
            } else if (kind.equals("eventmonitor") && w.accept("filter")) {
                String filter = w.next().toLowerCase(Locale.ROOT) + " " + w.next().toLowerCase(Locale.ROOT) + " "
                        + w.next();
                List<String> filters = record.all("filter");
                if (!filters.contains(filter)) {
                    record.add("filter", filter);
                }
            } else {
                throw unknown(w);
            }
            record.set("modified", now());
        }
    }

    private String delete(Words w) throws MatrixException {
        String kind = kind(w.next());
        if (kind.equals("bus") || kind.equals("connection")) {
            return deleteObject(kind.equals("bus"), w.next());
        }
        if (!kind.equals("page") && !kind.equals("eventmonitor")) {
            throw unknown(w);
        }
        String name = w.next();
        if (adminRecord(kind, name) == null) {
            throw new MatrixException(kind + " '" + name + "' does not exist");
        }
        KernelState.update(kind, records -> records.removeIf(r -> r.str("name").equals(name)));
        if (kind.equals("eventmonitor")) {
            clearEvents(name);
        }
        return "";
    }

    /**
     * delete bus|connection ID: removes the object (a business object with its connections) and records each removed
     * object in deleted.txt.
     */
    private String deleteObject(boolean isBus, String id) throws MatrixException {
        Rec object = isBus ? bus(id) : findConnection(id);
        if (object == null) {
            throw new MatrixException("Connection '" + id + "' does not exist");
        }
        List<Rec> deleted = new ArrayList<>();
        if (isBus) {
            deleted.add(deletion("businessobject", object, object.str("vault")));
        }
        List<String> connections = new ArrayList<>();
        for (Rec connection : admin("connection")) {
            if (connection == object || isBus && (connection.str("from").equals(object.str("id"))
                    || connection.str("to").equals(object.str("id")))) {
                deleted.add(deletion("relationship", connection, connectionVault(connection)));
                connections.add(connection.str("id"));
            }
        }
        if (isBus) {
            KernelState.update("bus", records -> records.removeIf(r -> r.str("id").equals(object.str("id"))));
        }
        KernelState.update("connection", records -> records.removeIf(r -> connections.contains(r.str("id"))));
        KernelState.update("deleted", records -> records.addAll(deleted));
        return "";
    }

    /** The record of a deletion: kind, ids, type and vault of the object, the date, the tenant (none: global). */
    private Rec deletion(String kind, Rec object, String vault) {
        Rec entry = new Rec();
        entry.set("kind", kind);
        for (String key : new String[] { "id", "physicalid", "type" }) {
            entry.set(key, object.str(key));
        }
        entry.set("vault", vault);
        entry.set("deleted", now());
        if (!context.getTenant().isEmpty()) {
            entry.set("tenant", context.getTenant());
        }
        return entry;
    }

    private void clearEvents(String monitor) throws MatrixException {
        if (adminRecord("eventmonitor", monitor) == null) {
            throw new MatrixException("eventmonitor '" + monitor + "' does not exist");
        }
        KernelState.update("event", records -> records.removeIf(r -> r.str("monitor").equals(monitor)));
    }

    /** log bus|connection ID eventmonitor M event OBJECT EVENT: records the event on the monitor. */
    private String log(Words w) throws MatrixException {
        String what = objectKind(w.next());
        String id = w.next();
        Rec object = what.equals("businessobject") ? bus(id) : findConnection(id);
        if (object == null) {
            throw new MatrixException("Connection '" + id + "' does not exist");
        }
        if (!w.accept("eventmonitor")) {
            throw unknown(w);
        }
        String monitor = w.next();
        if (adminRecord("eventmonitor", monitor) == null) {
            throw new MatrixException("eventmonitor '" + monitor + "' does not exist");
        }
        if (!w.accept("event")) {
            throw unknown(w);
        }
        String kind = objectKind(w.next());
        String event = w.next().toLowerCase(Locale.ROOT);
        Rec record = new Rec();
        record.set("monitor", monitor);
        record.set("object", kind);
        record.set("event", event);
        record.set("id", object.str("id"));
        record.set("physicalid", object.str("physicalid"));
        record.set("type", object.str("type"));
        record.set("vault", what.equals("businessobject") ? object.str("vault") : connectionVault(object));
        record.set("time", now());
        KernelState.update("event", records -> records.add(record));
        return "";
    }

    private static String objectKind(String word) {
        switch (word.toLowerCase(Locale.ROOT)) {
        case "bus": case "businessobject":
            return "businessobject";
        case "rel": case "relationship": case "connection":
            return "relationship";
        default:
            return word.toLowerCase(Locale.ROOT);
        }
    }

    private String history(String action, String detail) {
        return action + " - user: " + context.getUser() + "  time: " + now() + (detail.isEmpty() ? "" : "  " + detail);
    }

    private static String now() {
        return new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).format(new Date());
    }

    private void setAdmin(String kind, String name, java.util.function.Consumer<Rec> change) throws MatrixException {
        KernelState.update(kind, records -> {
            for (Rec record : records) {
                if (record.str("name").equals(name)) {
                    change.accept(record);
                    return;
                }
            }
            Rec record = new Rec();
            record.set("name", name);
            change.accept(record);
            records.add(record);
        });
    }

    // ---------------------------------------------------------------- state access

    private static String kind(String word) {
        String kind = word.toLowerCase(Locale.ROOT);
        switch (kind) {
        case "businessobject":
            return "bus";
        case "rel":
            return "relationship";
        case "prog":
            return "program";
        case "attr":
            return "attribute";
        default:
            return kind;
        }
    }

    List<Rec> admin(String kind) throws MatrixException {
        List<Rec> records = loaded.get(kind);
        if (records == null) {
            records = KernelState.load(kind);
            loaded.put(kind, records);
        }
        return records;
    }

    /** The admin object of the kind with that name, or null (name null: none). */
    Rec adminRecord(String kind, String name) throws MatrixException {
        if (name == null) {
            return null;
        }
        for (Rec record : admin(kind)) {
            if (record.str("name").equals(name)) {
                return record;
            }
        }
        return null;
    }

    private Rec findBus(String id) throws MatrixException {
        if (busById == null) {
            busById = new HashMap<>();
            for (Rec bus : admin("bus")) {
                busById.put(bus.str("id"), bus);
                busById.put(bus.str("physicalid"), bus);
            }
        }
        return busById.get(id);
    }

    private Rec bus(String id) throws MatrixException {
        Rec bus = findBus(id);
        if (bus == null) {
            throw new MatrixException("Business object '" + id + "' does not exist");
        }
        return bus;
    }

    private Rec findConnection(String id) throws MatrixException {
        for (Rec connection : admin("connection")) {
            if (connection.str("id").equals(id) || connection.str("physicalid").equals(id)) {
                return connection;
            }
        }
        return null;
    }

    private String connectionVault(Rec connection) throws MatrixException {
        if (connection.has("vault")) {
            return connection.str("vault");
        }
        Rec from = findBus(connection.str("from"));
        return from == null ? "" : from.str("vault");
    }

    private static String busHeader(Rec bus) {
        return "business object " + bus.str("type") + " " + bus.str("name") + " " + bus.str("revision");
    }

    /** Whether the admin object (type or relationship) is the ancestor or one of its derived kinds. */
    boolean kindOf(String kind, String name, String ancestor) throws MatrixException {
        for (int depth = 0; name != null && !name.isEmpty() && depth < 100; depth++) {
            if (name.equals(ancestor)) {
                return true;
            }
            Rec record = adminRecord(kind, name);
            name = record == null ? null : record.get("derived");
        }
        return false;
    }

    /** Whether the name is one of the comma separated patterns, or derives from one when expand is set. */
    boolean typeMatches(String kind, String patterns, String name, boolean expand) throws MatrixException {
        if (Where.matchesAny(patterns, name)) {
            return true;
        }
        if (expand) {
            for (String pattern : patterns.split(",")) {
                if (kindOf(kind, name, pattern.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- selects

    /** Splits "head.rest" at the first dot outside brackets; rest is null when there is none. */
    private static String[] split(String select) {
        int depth = 0;
        for (int i = 0; i < select.length(); i++) {
            char c = select.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '.' && depth == 0) {
                return new String[] { select.substring(0, i), select.substring(i + 1) };
            }
        }
        return new String[] { select, null };
    }

    /** The text in the brackets of "word[text]", or null when the select has no brackets. */
    private static String bracket(String head) {
        int open = head.indexOf('[');
        return open < 0 || !head.endsWith("]") ? null : head.substring(open + 1, head.length() - 1);
    }

    private static String word(String head) {
        int open = head.indexOf('[');
        return (open < 0 ? head : head.substring(0, open)).toLowerCase(Locale.ROOT);
    }

    private static List<String> one(String value) {
        List<String> values = new ArrayList<>();
        values.add(value);
        return values;
    }

    List<String> busSelect(Rec bus, String select) throws MatrixException {
        String[] parts = split(select.trim());
        String head = parts[0];
        String rest = parts[1];
        String word = word(head);
        String inside = bracket(head);
        switch (word) {
        case "exists":
            return one("TRUE");
        case "evaluate":
            return one(Expression.evaluate(inside == null ? "" : inside, s -> busSelect(bus, s)));
        case "program": case "execute":
            return programSelect(bus, inside, word.equals("execute") ? s -> busSelect(bus, s) : null);
        case "attribute":
            return attributeSelect(bus, inside, rest);
        case "from": case "to": {
            List<String> values = new ArrayList<>();
            boolean any = false;
            for (Rec connection : admin("connection")) {
                if (!connection.str(word).equals(bus.str("id"))
                        || (inside != null && !typeMatches("relationship", inside, connection.str("type"), true))) {
                    continue;
                }
                any = true;
                if (rest != null) {
                    values.addAll(connectionSelect(connection, rest));
                }
            }
            return rest == null ? one(any ? "TRUE" : "FALSE") : values;
        }
        case "format": case "format2":
            // the object's checked-in files: the keys of its record (none when it has no files)
            return bus.all(select.trim());
        case "branch":
            if (rest == null) {
                break;
            }
            // branch.X: X on the branch (branch.txt) named by the object's branch key
        case "type": case "policy": case "vault":
            if (rest != null) {
                Rec record = adminRecord(word, bus.str(word));
                return record == null ? new ArrayList<>() : adminSelect(word, record, rest);
            }
            return one(bus.str(word));
        case "majorid":
            if (rest != null) {
                // majorid.X: X on the major object (the one whose physicalid is the majorid; the object itself)
                String major = bus.has("majorid") ? bus.str("majorid") : bus.str("physicalid");
                for (Rec other : admin("bus")) {
                    if (other.str("physicalid").equals(major)) {
                        return busSelect(other, rest);
                    }
                }
                return new ArrayList<>();
            }
            break;
        default:
            break;
        }
        if (rest == null && inside == null && BUS_BASICS.contains(word)) {
            return one(bus.str(word));
        }
        if (bus.has(select.trim())) {
            return bus.all(select.trim());
        }
        List<String> basic = kernelBasic(bus, word, rest, inside, true);
        if (basic != null) {
            return basic;
        }
        throw new MatrixException("PLM kernel stand-in: select '" + select + "' is not supported on business objects");
    }

    List<String> connectionSelect(Rec connection, String select) throws MatrixException {
        String[] parts = split(select.trim());
        String head = parts[0];
        String rest = parts[1];
        String word = word(head);
        switch (word) {
        case "attribute":
            return attributeSelect(connection, bracket(head), rest);
        case "from": case "to": {
            Rec end = findBus(connection.str(word));
            if (end == null) {
                return new ArrayList<>();
            }
            return rest == null ? one(end.str("id")) : busSelect(end, rest);
        }
        case "exists":
            return one("TRUE");
        case "program": case "execute":
            return programSelect(connection, bracket(head),
                    word.equals("execute") ? s -> connectionSelect(connection, s) : null);
        case "evaluate": {
            String inside = bracket(head);
            return one(Expression.evaluate(inside == null ? "" : inside, s -> connectionSelect(connection, s)));
        }
        case "type":
            if (rest != null) {
                Rec record = adminRecord("relationship", connection.str("type"));
                return record == null ? new ArrayList<>() : adminSelect("relationship", record, rest);
            }
            return one(connection.str("type"));
        case "vault":
            return one(connectionVault(connection));
        case "majorid":
            if (rest != null) {
                // majorid.X: X on the major connection (the one whose physicalid is the majorid; itself)
                String major = connection.has("majorid") ? connection.str("majorid") : connection.str("physicalid");
                for (Rec other : admin("connection")) {
                    if (other.str("physicalid").equals(major)) {
                        return connectionSelect(other, rest);
                    }
                }
                return new ArrayList<>();
            }
            break;
        default:
            break;
        }
        if (rest == null && CONNECTION_BASICS.contains(word)) {
            return one(connection.str(word));
        }
        if (connection.has(select.trim())) {
            return connection.all(select.trim());
        }
        List<String> basic = kernelBasic(connection, word, rest, bracket(head), false);
        if (basic != null) {
            return basic;
        }
        throw new MatrixException("PLM kernel stand-in: select '" + select + "' is not supported on connections");
    }

    /**
     * program[NAME -method M ARGS] / execute[...]: the output of the program's method, ${TYPE}, ${NAME},
     * ${REVISION}, ${OBJECTID} in the arguments standing for the object's. In execute[...] (selector given)
     * each argument is a select on the object, replaced by its values joined by the BEL character (an
     * argument the object cannot select is passed as written).
     */
    private List<String> programSelect(Rec object, String inside, Selector selector) throws MatrixException {
        String text = inside == null ? "" : inside.replace("${TYPE}", object.str("type"))
                .replace("${NAME}", object.str("name")).replace("${REVISION}", object.str("revision"))
                .replace("${OBJECTID}", object.str("id"));
        List<List<String>> commands = tokenize(text, new String[0]);
        List<String> words = commands.isEmpty() ? new ArrayList<>() : commands.get(0);
        for (int i = 1; selector != null && i < words.size(); i++) {
            if (words.get(i).equals("-method") || words.get(i).equals("-construct")) {
                i++;
                continue;
            }
            try {
                words.set(i, String.join("\u0007", selector.select(words.get(i))));
            } catch (MatrixException notASelect) {
                // passed as written
            }
        }
        String output = Programs.execute(context, words);
        return output.isEmpty() ? new ArrayList<>() : one(output);
    }

    /**
     * The kernel basics that a record need not hold (the record's value when it has one, else what the kernel
     * gives for an object without it); null for other selects.
     */
    private List<String> kernelBasic(Rec object, String word, String rest, String inside, boolean bus)
            throws MatrixException {
        if (rest != null && !Arrays.asList("history", "dov", "iov", "format", "format2", "fromrel", "torel")
                .contains(word)) {
            return null;
        }
        if ((word.equals("dov") || word.equals("iov")) && rest != null && object.has(word)) {
            // dov.X / iov.X: X on the access list (accesslist.txt) the object's dov= / iov= key names
            Rec accessList = adminRecord("accesslist", object.str(word));
            return accessList == null ? new ArrayList<>() : adminSelect("accesslist", accessList, rest);
        }
        switch (word) {
        case "oid":
            return one(object.str("id"));
        case "reserved": case "locked":
            return one(object.has(word) ? object.str(word) : "FALSE");
        case "islast": {
            if (!bus) {
                return null;
            }
            for (Rec other : admin("bus")) {
                if (other != object && other.str("type").equals(object.str("type"))
                        && other.str("name").equals(object.str("name"))
                        && Where.date(other.str("originated")) != null && Where.date(object.str("originated")) != null
                        && Where.date(other.str("originated")).after(Where.date(object.str("originated")))) {
                    return one("FALSE");
                }
            }
            return one("TRUE");
        }
        case "logicalid": case "majorid": case "versionid":
            return one(object.has(word) ? object.str(word) : object.str("physicalid"));
        case "cestamp": case "updatestamp": {
            if (object.has(word)) {
                return object.all(word);
            }
            Date modified = Where.date(object.str("modified"));
            return one(modified == null ? "" : Long.toString(modified.getTime()));
        }
        case "majorrevision":
            return bus ? one(object.str("revision")) : null;
        case "isinmodule":
            return one(object.has(word) ? object.str(word) : "FALSE");
        case "lattice":
            return one(bus ? object.str("vault") : connectionVault(object));
        case "member": { // member[SET]: whether the set (set.txt) lists the object's id or physical id
            Rec set = adminRecord("set", inside);
            if (set == null) {
                throw new MatrixException("set '" + inside + "' does not exist");
            }
            return one((set.all("member").contains(object.str("id"))
                    || set.all("member").contains(object.str("physicalid"))) ? "TRUE" : "FALSE");
        }
        case "altowner1": case "altowner2": case "branch": case "module":
        case "minorrevision": case "minororder": case "majororder": case "reservedby": case "locker":
        case "organization": case "project": case "interface": case "dov": case "iov": case "history":
        case "owner": case "current": case "description": case "policy": case "revision": case "name":
        case "format": case "format2": case "fromrel": case "torel":
            return object.all(rest == null ? word : word + "." + rest);
        default:
            return null;
        }
    }

    /** attribute (the names), attribute[A], attribute[A].value. */
    private static List<String> attributeSelect(Rec object, String name, String rest) throws MatrixException {
        if (name == null) {
            List<String> names = new ArrayList<>();
            for (String key : object.fields().keySet()) {
                if (key.startsWith("attribute[") && key.endsWith("]")) {
                    names.add(key.substring(10, key.length() - 1));
                }
            }
            return names;
        }
        if (rest != null && !rest.equalsIgnoreCase("value")) {
            throw new MatrixException("PLM kernel stand-in: select attribute[" + name + "]." + rest + " is not supported");
        }
        return object.all("attribute[" + name + "]");
    }

    List<String> adminSelect(String kind, Rec record, String select) throws MatrixException {
        String[] parts = split(select.trim());
        String head = parts[0];
        String rest = parts[1];
        String word = word(head);
        String inside = bracket(head);
        switch (word) {
        case "kindof":
            return one(kindOf(kind, record.str("name"), inside) ? "TRUE" : "FALSE");
        case "vaultcount": {
            if (!kind.equals("eventmonitor")) {
                break;
            }
            // the monitor's logged events per vault, one "VAULT|COUNT" line each
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Rec event : KernelState.load("event")) {
                if (event.str("monitor").equals(record.str("name"))) {
                    counts.merge(event.str("vault"), 1, Integer::sum);
                }
            }
            List<String> lines = new ArrayList<>();
            counts.forEach((vault, count) -> lines.add(vault + "|" + count));
            return lines.isEmpty() ? new ArrayList<>() : one(String.join("\n", lines));
        }
        case "hidden": case "abstract":
            return one(record.has(word) ? record.str(word).toUpperCase(Locale.ROOT) : "FALSE");
        case "derivative": {
            List<String> names = new ArrayList<>();
            for (Rec other : admin(kind)) {
                String name = other.str("name");
                if (!name.equals(record.str("name")) && kindOf(kind, name, record.str("name"))) {
                    names.add(name);
                }
            }
            return names;
        }
        case "attribute":
            if (inside == null && (kind.equals("type") || kind.equals("relationship"))) {
                List<String> names = new ArrayList<>();
                String name = record.str("name");
                for (int depth = 0; depth < 100 && name != null && !name.isEmpty(); depth++) {
                    Rec level = adminRecord(kind, name);
                    if (level == null) {
                        break;
                    }
                    for (String attribute : level.all("attribute")) {
                        if (!names.contains(attribute)) {
                            names.add(attribute);
                        }
                    }
                    name = level.get("derived");
                }
                return names;
            }
            break;
        case "property":
            if (inside == null) {
                List<String> properties = new ArrayList<>();
                for (Map.Entry<String, List<String>> field : record.fields().entrySet()) {
                    if (field.getKey().startsWith("property[")) {
                        String property = field.getKey().substring(9, field.getKey().length() - 1);
                        properties.add(property + " value " + String.join(",", field.getValue()));
                    }
                }
                return properties;
            }
            return record.all("property[" + inside + "]");
        case "policy":
            if (inside == null && rest == null && kind.equals("type") && !record.has("policy")) {
                // the policies governing the type: those naming it (or a parent type) in their "type" lines
                List<String> policies = new ArrayList<>();
                for (Rec policy : admin("policy")) {
                    for (String type : policy.all("type")) {
                        if (kindOf(kind, record.str("name"), type) && !policies.contains(policy.str("name"))) {
                            policies.add(policy.str("name"));
                        }
                    }
                }
                return policies;
            }
            break;
        default:
            break;
        }
        if (rest != null && record.has(word)) {
            Rec target = adminRecord(word, record.str(word));
            return target == null ? new ArrayList<>() : adminSelect(word, target, rest);
        }
        return record.all(select.trim());
    }

    // ---------------------------------------------------------------- output

    /** The select, dump and output clauses at the end of a command. */
    private static Tail tail(Words w) throws MatrixException {
        Tail tail = new Tail();
        if (w.accept("select")) {
            while (w.more() && !isTailWord(w.peek())) {
                tail.selects.add(w.next());
            }
        }
        while (w.more()) {
            if (w.accept("dump")) {
                tail.dump = true;
                if (w.more() && !isTailWord(w.peek())) {
                    tail.separator = w.next();
                }
            } else if (w.accept("output")) {
                tail.output = w.next();
            } else if (w.accept("recordseparator")) {
                tail.recordSeparator = w.next();
            } else if (w.accept("tcl")) {
                throw new MatrixException("PLM kernel stand-in: tcl output is not supported");
            } else {
                throw unknown(w);
            }
        }
        return tail;
    }

    private static boolean isTailWord(String word) {
        return word != null && TAIL_KEYWORDS.contains(word.toLowerCase(Locale.ROOT));
    }

    private static void line(StringBuilder out, String text) {
        if (out.length() > 0) {
            out.append('\n');
        }
        out.append(text);
    }

    interface Selector {
        List<String> select(String select) throws MatrixException;
    }

    static final class Tail {
        final List<String> selects = new ArrayList<>();
        boolean dump;
        String separator = ",";
        String output;
        String recordSeparator;

        /** One object: "HEADER" and indented "select = value" lines, or its values joined by the separator. */
        String objectText(String header, List<String> selectList, Selector selector, List<String> basics)
                throws MatrixException {
            if (dump) {
                List<String> values = new ArrayList<>();
                if (basics != null) {
                    values.addAll(basics);
                }
                for (String select : selectList) {
                    values.addAll(selector.select(select));
                }
                return String.join(separator, values);
            }
            StringBuilder out = new StringBuilder(header);
            for (String select : selectList) {
                if (select.startsWith("format2.file.")) {
                    // the kernel prints format2.file.X per file: format2[FORMAT].file[FILE].X = value
                    List<String> formats = selector.select("format.file.format");
                    List<String> names = selector.select("format.file.name");
                    for (int i = 0; i < Math.min(formats.size(), names.size()); i++) {
                        String file = "format2[" + formats.get(i) + "].file[" + names.get(i) + "].";
                        List<String> keys = new ArrayList<>();
                        if (select.equals("format2.file.locationfile")) { // per location: locationfile[LOCATION]
                            for (String location : selector.select(file + "synchronized")) {
                                keys.add(file + "locationfile[" + location + "]");
                            }
                        } else {
                            keys.add(file + select.substring(13));
                        }
                        for (String key : keys) {
                            for (String value : selector.select(key)) {
                                out.append("\n    ").append(key).append(" = ").append(value);
                            }
                        }
                    }
                    continue;
                }
                for (String value : selector.select(select)) {
                    out.append("\n    ").append(select).append(" = ").append(value);
                }
            }
            return out.toString();
        }

        String render(String header, List<String> selectList, Selector selector, List<String> basics)
                throws MatrixException {
            return output(objectText(header, selectList, selector, basics));
        }

        /** The text, or "" once written to the output file. */
        String output(String text) throws MatrixException {
            if (recordSeparator != null) {
                text = text.replace("\n", recordSeparator);
            }
            if (output == null) {
                return text;
            }
            try {
                Files.write(new File(output).toPath(), (text + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new MatrixException(e);
            }
            return "";
        }
    }

    // ---------------------------------------------------------------- queries

    private static final class Query {
        String type = "*";
        String name = "*";
        String revision = "*";
        String vault = "*";
        String owner = "*";
        String where = "";
        boolean expandType;
        int limit = Integer.MAX_VALUE;
        final List<String> orderBy = new ArrayList<>();

        List<Rec> find(Mql mql) throws MatrixException {
            List<Rec> found = new ArrayList<>();
            // the revision scope:mib: the objects in the profile's branches (keys module, branch); scope:all: every
            // object; else the objects of that revision outside branches
            String scope = revision.toLowerCase(Locale.ROOT);
            List<String> profile = Arrays.asList(String.valueOf(mql.context.getCustomData("profile")).split(","));
            for (Rec bus : mql.admin("bus")) {
                if (found.size() >= limit) {
                    break;
                }
                boolean inScope = scope.equals("scope:all") || (scope.equals("scope:mib")
                        ? profile.contains(bus.str("module") + "/" + bus.str("branch"))
                        : !bus.has("branch") && Where.matchesAny(revision, bus.str("revision")));
                if (inScope && mql.typeMatches("type", type, bus.str("type"), expandType)
                        && Where.matchesAny(name, bus.str("name"))
                        && Where.matchesAny(vault, bus.str("vault")) && Where.matchesAny(owner, bus.str("owner"))
                        && Where.test(where, s -> mql.busSelect(bus, s))) {
                    found.add(bus);
                }
            }
            return sort(found, orderBy, (bus, s) -> mql.busSelect(bus, s));
        }
    }

    private static final class ConnectionQuery {
        String type = "*";
        String vault = "*";
        String where = "";
        int limit = Integer.MAX_VALUE;
        final List<String> orderBy = new ArrayList<>();

        List<Rec> find(Mql mql) throws MatrixException {
            List<Rec> found = new ArrayList<>();
            for (Rec connection : mql.admin("connection")) {
                if (found.size() >= limit) {
                    break;
                }
                if (mql.typeMatches("relationship", type, connection.str("type"), false)
                        && Where.matchesAny(vault, mql.connectionVault(connection))
                        && Where.test(where, s -> mql.connectionSelect(connection, s))) {
                    found.add(connection);
                }
            }
            return sort(found, orderBy, (connection, s) -> mql.connectionSelect(connection, s));
        }
    }

    interface RecordSelector {
        List<String> select(Rec record, String select) throws MatrixException;
    }

    /** Sorts by the first value of each orderby select ("-select" for descending order). */
    private static List<Rec> sort(List<Rec> records, List<String> orderBy, RecordSelector selector)
            throws MatrixException {
        if (orderBy.isEmpty()) {
            return records;
        }
        Map<Rec, List<String>> keys = new LinkedHashMap<>();
        for (Rec record : records) {
            List<String> key = new ArrayList<>();
            for (String order : orderBy) {
                List<String> values = selector.select(record, order.startsWith("-") || order.startsWith("+")
                        ? order.substring(1) : order);
                key.add(values.isEmpty() ? "" : values.get(0));
            }
            keys.put(record, key);
        }
        Comparator<Rec> comparator = (a, b) -> {
            for (int i = 0; i < orderBy.size(); i++) {
                int order = keys.get(a).get(i).compareTo(keys.get(b).get(i));
                if (order != 0) {
                    return orderBy.get(i).startsWith("-") ? -order : order;
                }
            }
            return 0;
        };
        List<Rec> sorted = new ArrayList<>(records);
        sorted.sort(comparator);
        return sorted;
    }

    // ---------------------------------------------------------------- programs (JPOs)

    /** execute program: runs a method of the JPO class in this process. */
    static final class Programs {

        private Programs() {
        }

        static String execute(Context context, List<String> words) throws MatrixException {
            if (words.isEmpty()) {
                throw new MatrixException("execute program: no program named");
            }
            String program = words.get(0);
            List<String> construct = new ArrayList<>();
            String method = "mxMain";
            List<String> args = new ArrayList<>();
            for (int i = 1; i < words.size(); i++) {
                String word = words.get(i);
                if (!args.isEmpty()) { // the program's options come before its arguments
                    args.add(word);
                } else if (word.equals("-construct") && i + 1 < words.size()) {
                    construct.add(words.get(++i));
                } else if (word.equals("-method") && i + 1 < words.size()) {
                    method = words.get(++i);
                } else {
                    args.add(word);
                }
            }
            Class<?> jpo = jpoClass(program);
            Method target = null;
            for (Method candidate : jpo.getMethods()) {
                Class<?>[] types = candidate.getParameterTypes();
                if (candidate.getName().equals(method) && types.length == 2 && types[0] == Context.class
                        && types[1] == String[].class) {
                    target = candidate;
                }
                // (Context, @JPOJDBCConnection Connection, String[]): the kernel hands its database connection
                if (candidate.getName().equals(method) && types.length == 3 && types[0] == Context.class
                        && types[1] == java.sql.Connection.class && types[2] == String[].class
                        && candidate.getParameters()[1].isAnnotationPresent(matrix.db.JPOJDBCConnection.class)) {
                    target = candidate;
                }
            }
            if (target == null) {
                throw new MatrixException("PLM kernel stand-in: program " + program + " has no method " + method
                        + "(Context, String[])");
            }
            try {
                Object instance = null;
                if (!Modifier.isStatic(target.getModifiers())) {
                    instance = construct(jpo, context, construct.toArray(new String[0]));
                }
                Object result;
                if (target.getParameterCount() == 3) {
                    try (java.sql.Connection connection = KernelDatabase.connect()) {
                        result = target.invoke(instance, context, connection, args.toArray(new String[0]));
                    } catch (java.sql.SQLException e) {
                        throw new MatrixException(e.getMessage());
                    }
                } else {
                    result = target.invoke(instance, context, args.toArray(new String[0]));
                }
                if (result instanceof Integer && (Integer) result != 0) {
                    throw new MatrixException("program " + program + " method " + method + " returned " + result);
                }
                return result instanceof String ? (String) result : "";
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof MatrixException) {
                    throw (MatrixException) cause;
                }
                MatrixException failure = new MatrixException(String.valueOf(cause));
                failure.initCause(cause);
                throw failure;
            } catch (ReflectiveOperationException e) {
                throw new MatrixException(e);
            }
        }

        private static Object construct(Class<?> jpo, Context context, String[] args)
                throws ReflectiveOperationException {
            try {
                return jpo.getConstructor(Context.class, String[].class).newInstance(context, args);
            } catch (NoSuchMethodException e) {
                return jpo.getConstructor().newInstance();
            }
        }

        /** The class of the program: the "class" key of its program record, NAME, or NAME_mxJPO. */
        private static Class<?> jpoClass(String program) throws MatrixException {
            List<String> names = new ArrayList<>();
            for (Rec record : KernelState.load("program")) {
                if (record.str("name").equals(program) && record.has("class")) {
                    names.add(record.str("class"));
                }
            }
            names.add(program);
            names.add(program + "_mxJPO");
            for (String name : names) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // next
                }
            }
            throw new MatrixException("program '" + program + "' does not exist");
        }
    }

    // ---------------------------------------------------------------- searchindex verbs

    /** The searchindex verbs, handed to IndexerImpl (loaded by name, one instance per process). */
    static final class SearchIndexVerbs {

        private SearchIndexVerbs() {
        }

        /** The output of the searchindex command, or null when the words are not one. */
        static String run(Context context, Words w) throws MatrixException {
            List<String> all = w.rest();
            String verb = all.isEmpty() ? "" : all.get(0).toLowerCase(Locale.ROOT);
            int at = 1;
            boolean system = all.size() > 1 && all.get(1).equalsIgnoreCase("system");
            if (system) {
                at = 2;
            }
            String noun = all.size() > at ? all.get(at).toLowerCase(Locale.ROOT) : "";
            if (!noun.equals("searchindex") && !noun.equals("searchindexcustom")) {
                w.position = 0;
                return null;
            }
            List<String> rest = new ArrayList<>(all.subList(at + 1, all.size()));
            if (noun.equals("searchindexcustom") && !(verb.equals("set") && !rest.isEmpty()
                    && Arrays.asList("file", "force", "tidy").contains(rest.get(0).toLowerCase(Locale.ROOT)))) {
                // the system property SearchIndexCustom itself
                w.position = 0;
                return null;
            }
            boolean crawler = rest.size() >= 2 && rest.get(0).equalsIgnoreCase("crawler")
                    && rest.get(1).equalsIgnoreCase("property");
            List<String> crawlerArgs = crawler ? rest.subList(2, rest.size()) : null;
            switch (verb) {
            case "set":
                if (crawler) {
                    return call(context, "setCrawlerIndexProperty", crawlerArgs);
                }
                if (noun.equals("searchindexcustom")) {
                    return call(context, "setCustomIndexProperty", lower(rest));
                }
                if (!rest.isEmpty() && rest.get(0).equalsIgnoreCase("server")) {
                    Map<String, String> options = options(rest.subList(3, rest.size()));
                    return call(context, "setServerHostPort",
                            Arrays.asList(rest.get(1), rest.get(2), "", options.getOrDefault("update", "false")));
                }
                return call(context, "setIndexProperty", lower(rest));
            case "print": case "pri":
                if (crawler) {
                    return call(context, "printCrawlerIndexProperty", crawlerArgs);
                }
                return call(context, "printSearchIndex", new ArrayList<>());
            case "start": {
                String mode = "full";
                if (!rest.isEmpty() && (rest.get(0).equalsIgnoreCase("full") || rest.get(0).equalsIgnoreCase("partial"))) {
                    mode = rest.remove(0).toLowerCase(Locale.ROOT);
                }
                Map<String, String> options = options(rest);
                List<String> args = new ArrayList<>(Arrays.asList(mode, options.getOrDefault("vault", ""),
                        options.getOrDefault("where", ""), options.getOrDefault("clear", "false"),
                        options.getOrDefault("aclonly", "false"), options.getOrDefault("keepprogress", "false")));
                if (options.containsKey("date")) {
                    args.add(options.get("date"));
                }
                return call(context, "startIndexing", args);
            }
            case "stop":
                return call(context, "stopIndexing", rest);
            case "status": {
                List<String> args = new ArrayList<>();
                boolean verbose = rest.removeIf(word -> word.equalsIgnoreCase("verbose"));
                args.add(options(rest).getOrDefault("vault", "*"));
                if (verbose) {
                    args.add("verbose");
                }
                return call(context, "status", args);
            }
            case "resume": {
                List<String> args = new ArrayList<>();
                if (rest.size() >= 2 && rest.get(0).equalsIgnoreCase("vault")) {
                    args.add(rest.get(1));
                    rest = rest.subList(2, rest.size());
                } else {
                    args.add("*");
                }
                for (String word : rest) {
                    if (!word.equalsIgnoreCase("data")) {
                        args.add(word);
                    }
                }
                return call(context, "resume", args);
            }
            case "modify": case "mod":
                return call(context, "modify", withoutKeyword(rest, "vault"));
            case "clear": {
                boolean statsOnly = rest.removeIf(word -> word.equalsIgnoreCase("statsonly"));
                Map<String, String> options = options(rest);
                List<String> args = new ArrayList<>();
                if (options.containsKey("vault") || !statsOnly) {
                    args.add(options.getOrDefault("vault", "*"));
                }
                return call(context, statsOnly ? "clearIndexStats" : "clearIndex", args);
            }
            case "validate":
                return call(context, "validateIndexing", rest);
            case "check":
                return call(context, "checkIndexing", rest);
            case "count": {
                if (rest.size() != 2) {
                    throw new MatrixException("count searchindex full|partial LATTICE");
                }
                String method = rest.get(0).equalsIgnoreCase("full") ? "countFull" : "countPartial";
                return call(context, method, rest.subList(1, 2));
            }
            case "update": {
                String what = "type";
                String names = "";
                if (!rest.isEmpty() && Arrays.asList("type", "relationship", "rel", "set")
                        .contains(rest.get(0).toLowerCase(Locale.ROOT))) {
                    what = rest.remove(0).toLowerCase(Locale.ROOT);
                    names = rest.isEmpty() ? "" : rest.remove(0);
                }
                Map<String, String> o = options(rest);
                String vault = o.getOrDefault("vault", "*");
                String where = o.getOrDefault("where", "");
                String clear = o.getOrDefault("clear", "false");
                String force = o.getOrDefault("force", "false");
                switch (what) {
                case "set":
                    return call(context, "updateIndexingSets", Arrays.asList(vault, names, where, clear, force));
                case "relationship": case "rel":
                    return call(context, "updateIndexingRels",
                            Arrays.asList(vault, names, o.getOrDefault("id", ""), where, force));
                default:
                    return call(context, "updateIndexing",
                            Arrays.asList(vault, names, o.getOrDefault("id", ""), where, clear, force));
                }
            }
            default:
                throw new MatrixException("PLM kernel stand-in: unknown MQL command: " + String.join(" ", all));
            }
        }

        /** Keyword-value pairs: "vault V where W ..." (keywords in lower case). */
        private static Map<String, String> options(List<String> words) throws MatrixException {
            Map<String, String> options = new LinkedHashMap<>();
            for (int i = 0; i < words.size(); i += 2) {
                if (i + 1 >= words.size()) {
                    throw new MatrixException("searchindex: no value after '" + words.get(i) + "'");
                }
                options.put(words.get(i).toLowerCase(Locale.ROOT), words.get(i + 1));
            }
            return options;
        }

        /** Keyword-value pairs as IndexerImpl takes them: keywords in lower case, in order. */
        private static List<String> lower(List<String> words) {
            List<String> args = new ArrayList<>();
            for (int i = 0; i < words.size(); i++) {
                args.add(i % 2 == 0 ? words.get(i).toLowerCase(Locale.ROOT) : words.get(i));
            }
            return args;
        }

        private static List<String> withoutKeyword(List<String> words, String keyword) {
            List<String> args = new ArrayList<>(words);
            args.removeIf(word -> word.equalsIgnoreCase(keyword));
            return args;
        }

        private static synchronized Object indexer() throws MatrixException {
            if (indexer == null) {
                try {
                    indexer = Class.forName("com.calnera.search.index.impl.IndexerImpl").getConstructor()
                            .newInstance();
                } catch (ReflectiveOperationException | LinkageError e) {
                    throw new MatrixException("PLM kernel stand-in: cannot load IndexerImpl: " + e);
                }
            }
            return indexer;
        }

        private static String call(Context context, String method, List<String> args) throws MatrixException {
            Object impl = indexer();
            try {
                Method target = impl.getClass().getMethod(method, Context.class, String[].class);
                Object result = target.invoke(impl, context, (Object) args.toArray(new String[0]));
                return result == null ? "" : result.toString();
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof MatrixException) {
                    throw (MatrixException) cause;
                }
                MatrixException failure = new MatrixException(String.valueOf(cause));
                failure.initCause(cause);
                throw failure;
            } catch (ReflectiveOperationException e) {
                throw new MatrixException(e);
            }
        }
    }
}
