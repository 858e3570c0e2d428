package com.calnera.search.index;

import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.parser.ConfigParserUtil;
import com.calnera.search.index.impl.IndexingUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and edits the search index configuration kept in the database: the main configuration
 * (<code>SearchIndexDefault</code>, root <code>&lt;INDEXER&gt;</code>) and its customization
 * (<code>SearchIndexCustom</code>), a list of RFC 5261 patch operations
 * (<code>&lt;add sel="..."&gt;</code>, <code>&lt;replace sel="..."&gt;</code>,
 * <code>&lt;remove sel="..."&gt;</code>, see {@link RFC5261Interface}) under a
 * <code>&lt;diff&gt;</code> root.
 */
public class ConfigModeler {

    private static final String PATCH_ROOT = "diff";
    private static final String SEARCH_INDEX_DEFAULT = "SearchIndexDefault";
    private static final String SEARCH_INDEX_CUSTOM = "SearchIndexCustom";
    /**
     * Strips a leading XML declaration. Once the content is wrapped in a diff element, a
     * declaration would no longer be first, and the XML would not be well-formed.
     */
    private static final Pattern XML_DECLARATION = Pattern.compile("^\\s*<\\?xml[^>]*\\?>");
    private static final Pattern STEP_PREDICATE = Pattern.compile("^([\\w.\\-]+)(?:\\[@([\\w.\\-]+)='([^']*)'\\])?$");

    private final String tenant;
    private final String mainConfig;
    private final String customConfig;
    private final boolean localCustomConfig;
    private final Document mainDocument;
    /**
     * Set by the edit methods. Until it is set, the original mainConfig string is returned
     * unchanged rather than a reserialized document.
     */
    private boolean modified;

    /**
     * Reads the main and the custom configuration of the context from the database.
     */
    public ConfigModeler(Context context) throws MatrixException {
        this.tenant = Config.getTenant(context);
        this.mainConfig = ConfigParserUtil.readConfigInXML(context);
        this.customConfig = ConfigParserUtil.readConfigCustomInXML(context);
        // Only a tenant context whose custom configuration belongs to that tenant is restricted to
        // the vault and application selectors.
        this.localCustomConfig = context.isTenant() && isLocalCustomConfig(context);
        this.mainDocument = getDocument(mainConfig);
    }

    /**
     * Works on the given main and custom configurations.
     */
    public ConfigModeler(String mainConfig, String customConfig) throws MatrixException {
        this.tenant = "";
        this.mainConfig = mainConfig;
        this.customConfig = customConfig == null ? "" : customConfig;
        this.localCustomConfig = false;
        this.mainDocument = getDocument(mainConfig);
    }

    // ------------------------------------------------------------------------------------
    // kernel

    /** Whether a main search index configuration has been set (<code>set system searchindex</code>). */
    public static boolean isSearchconfigured(Context context) throws MatrixException {
        String result = IndexingUtils.runCommand(context, "print system $1", new String[] { SEARCH_INDEX_DEFAULT });
        int separator = result.indexOf('=');
        // The configuration counts as set only when non-blank text follows the first "=" of the
        // command output.
        return separator >= 0 && !result.substring(separator + 1).trim().isEmpty();
    }

    /** Whether the custom configuration seen by the context belongs to its tenant (not the global one). */
    public static boolean isLocalCustomConfig(Context context) throws MatrixException {
        String result = IndexingUtils.runCommand(context, "print system $1 select $2",
                new String[] { SEARCH_INDEX_CUSTOM, "tenant" });
        // With no "=", lastIndexOf returns -1, so the whole output is taken as the owner.
        String owner = result.substring(result.lastIndexOf('=') + 1).trim();
        return !owner.isEmpty();
    }

    /**
     * Stores the main configuration, as edited by this modeler, in the database.
     *
     * @param context the context
     * @param removeCustomDuplicates whether to store it without the elements the custom
     *        configuration adds (see {@link #getConfigCleanedUpFromCustom()})
     */
    public void commitConfigToDB(Context context, boolean removeCustomDuplicates) throws MatrixException {
        String xml = removeCustomDuplicates ? getConfigCleanedUpFromCustom() : getMainConfig();
        try {
            // commitWithCheck runs in the finally block, so it is reached whether setIndexConfig
            // succeeds or throws.
            context.start(true);
            context.getInterface().setIndexConfig(context.getSession(), xml);
        } catch (Exception e) {
            Log.OLOGGER.error(Log.getTenantMarker(context), "Error when applying the search index configuration to the database!", e);
            throw new MatrixException(e);
        } finally {
            context.commitWithCheck();
        }
        Config.flush(context);
        Log.OLOGGER.info(Log.getTenantMarker(context), "Search index configuration saved to the database");
    }

    // ------------------------------------------------------------------------------------
    // edition of the main configuration

    /**
     * Moves the servers of a host to another host and base port.
     *
     * @return whether the configuration changed
     */
    public boolean updSrvHostPort(String host, String newHost, int basePort) {
        boolean changed = false;
        String port = Integer.toString(basePort);
        for (Element server : getChildElements(mainDocument.getDocumentElement())) {
            // Only direct SERVER children of the root are considered. The host is compared
            // ignoring case.
            if (!"SERVER".equals(server.getTagName()) || !server.getAttribute("host").equalsIgnoreCase(host)) {
                continue;
            }
            // A server already at the target host and port is left alone and does not count as a
            // change.
            if (!newHost.equals(server.getAttribute("host")) || !port.equals(server.getAttribute("baseport"))) {
                server.setAttribute("host", newHost);
                server.setAttribute("baseport", port);
                changed = true;
            }
        }
        if (changed) {
            modified = true;
            Log.BLOGGER.info(Log.getTenantMarker(tenant), "SERVER host {} moved to {}:{}", host, newHost, port);
        } else {
            Log.BLOGGER.warn(Log.getTenantMarker(tenant), "No SERVER with host {} to move to {}:{}", host, newHost, port);
        }
        return changed;
    }

    /**
     * Sets an attribute of the <code>&lt;INDEXER&gt;</code> child elements of the given tag (and
     * <code>name</code> attribute when not null); the element is created if there is none.
     *
     * @return whether the configuration changed
     */
    public boolean setElementAttributeValue(String elementName, String name, String attribute, String value) {
        Element root = mainDocument.getDocumentElement();
        List<Element> elements = new ArrayList<>();
        for (Element element : getChildElements(root)) {
            // A null name matches every element with that tag.
            if (element.getTagName().equals(elementName) && (name == null || name.equals(element.getAttribute("name")))) {
                elements.add(element);
            }
        }
        // A missing element is created at the end of the root, with a name attribute only when a
        // name is given.
        if (elements.isEmpty()) {
            Element element = mainDocument.createElement(elementName);
            if (name != null) {
                element.setAttribute("name", name);
            }
            root.appendChild(element);
            elements.add(element);
        }
        boolean changed = false;
        for (Element element : elements) {
            // hasAttribute is checked because getAttribute returns "" for a missing attribute.
            // Without the check, setting "" on an absent attribute would count as unchanged.
            if (!element.hasAttribute(attribute) || !value.equals(element.getAttribute(attribute))) {
                element.setAttribute(attribute, value);
                changed = true;
            }
        }
        if (changed) {
            modified = true;
            Log.BLOGGER.info(Log.getTenantMarker(tenant), "{}{} {}=\"{}\"", elementName,
                    name == null ? "" : "[" + name + "]", attribute, value);
        }
        return changed;
    }

    /** The main configuration with the custom configuration applied. */
    public String getCustomizedConfig() throws MatrixException {
        if (customConfig.trim().isEmpty()) {
            return getMainConfig();
        }
        return getCustomizedConfig(tenant, getMainConfig(), customConfig, localCustomConfig);
    }

    /**
     * The main configuration without the elements the custom configuration adds, so that the
     * customized elements replace the main ones instead of being ignored as duplicates.
     */
    public String getConfigCleanedUpFromCustom() throws MatrixException {
        if (customConfig.trim().isEmpty()) {
            return getMainConfig();
        }
        // The work is done on a deep copy, so mainDocument and later calls of getMainConfig are
        // not affected.
        Document cleaned = (Document) mainDocument.cloneNode(true);
        XPath xpath = XPathFactory.newInstance().newXPath();
        int removed = 0;
        Map<String, List<Element>> additions = getCustomizedConfiguration(tenant, customConfig);
        for (Map.Entry<String, List<Element>> addition : additions.entrySet()) {
            NodeList containers;
            try {
                containers = (NodeList) xpath.evaluate(addition.getKey(), cleaned, XPathConstants.NODESET);
            } catch (XPathExpressionException e) {
                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Invalid selector in the custom configuration: {}", addition.getKey());
                continue;
            }
            for (Node container : nodeListToList(containers)) {
                if (container.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                // getChildElements copies the children into a list. Removing one during the loop
                // therefore does not skip its sibling, as a live NodeList would.
                for (Element existing : getChildElements((Element) container)) {
                    for (Element added : addition.getValue()) {
                        if (isSameElement(existing, added)) {
                            container.removeChild(existing);
                            removed++;
                            // Each existing element is removed at most once, even if several added
                            // elements match it.
                            break;
                        }
                    }
                }
            }
        }
        // With nothing removed, the stored string is returned as is, keeping its formatting.
        if (removed == 0) {
            return getMainConfig();
        }
        Log.BLOGGER.info(Log.getTenantMarker(tenant), "{} element(s) of the main configuration are replaced by the custom configuration", removed);
        return documentToString(cleaned);
    }

    private String getMainConfig() throws MatrixException {
        return modified ? documentToString(mainDocument) : mainConfig;
    }

    // ------------------------------------------------------------------------------------
    // customization

    /**
     * Applies a custom configuration to a main configuration.
     *
     * @param tenant the tenant (for logging)
     * @param mainConfig the main configuration
     * @param customConfig the custom configuration (patch operations)
     * @param localCustomConfig whether the custom configuration is the tenant's own one: it may then
     *        only change the indexed vaults and the applications
     * @return the customized configuration
     */
    public static String getCustomizedConfig(String tenant, String mainConfig, String customConfig,
            boolean localCustomConfig) throws MatrixException {
        Document config = getDocument(mainConfig);
        Element patchRoot = getDocument(tagRootOnCustom(customConfig)).getDocumentElement();
        List<Element> patches = new ArrayList<>();
        for (Element patch : getChildElements(patchRoot)) {
            RFC5261Interface.OPER operation = getOperation(patch);
            String selector = patch.getAttribute(RFC5261Interface.ATTR.SELECT.toString()).trim();
            // Patches with an unknown tag or an empty sel are dropped here, so customize only
            // receives valid operations.
            if (operation == null || selector.isEmpty()) {
                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Ignoring invalid patch <{} sel=\"{}\"> of the custom configuration",
                        patch.getTagName(), selector);
                continue;
            }
            // This is a prefix test. Any selector starting with these strings passes, including
            // deeper paths and tags that merely begin with APPLICATION.
            if (localCustomConfig && !selector.startsWith("/INDEXER/INDEXED-VAULTS")
                    && !selector.startsWith("/INDEXER/APPLICATION")) {
                Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Tenant custom configuration may not change {}: patch ignored", selector);
                continue;
            }
            // Creates the missing containers of an element add, so addElement finds a target
            // instead of logging no match. Attribute adds create nothing.
            if (operation == RFC5261Interface.OPER.ADD && !isAttributePatch(patch)) {
                makeXPath(config, selector);
            }
            patches.add(patch);
        }
        // Patches are applied only after all of them were checked. An invalid selector in
        // makeXPath therefore throws before the document is changed.
        new ConfigCustomizer(tenant, config).customize(patches);
        return documentToString(config);
    }

    /**
     * Lists the elements a custom configuration adds, by selector of the element they go in: the
     * selector of an <code>add</code>, or the parent of the selector of a <code>replace</code>.
     * Attribute patches and removals are not listed.
     *
     * @return map of xpath selector to the list of added {@link Element}s
     */
    @SuppressWarnings("rawtypes")
    public static Map getCustomizedConfiguration(String tenant, String customConfig) throws MatrixException {
        Map<String, List<Element>> configuration = new LinkedHashMap<>();
        Element patchRoot = getDocument(tagRootOnCustom(customConfig)).getDocumentElement();
        for (Element patch : getChildElements(patchRoot)) {
            RFC5261Interface.OPER operation = getOperation(patch);
            String selector = patch.getAttribute(RFC5261Interface.ATTR.SELECT.toString()).trim();
            if (operation == null || operation == RFC5261Interface.OPER.REMOVE || selector.isEmpty()
                    || isAttributePatch(patch)) {
                continue;
            }
            // An add puts its children into the selector itself. A replace puts them into the
            // parent path: "/INDEXER/APPLICATION/FIELD" gives "/INDEXER/APPLICATION".
            String container = operation == RFC5261Interface.OPER.ADD ? selector
                    : selector.substring(0, Math.max(selector.lastIndexOf('/'), 0));
            List<Element> elements = getChildElements(patch);
            // A selector without a slash gives an empty container, so it is skipped.
            if (container.isEmpty() || elements.isEmpty()) {
                continue;
            }
            // Patches on the same container are merged into one list. LinkedHashMap keeps the
            // order in which containers first appear.
            configuration.computeIfAbsent(container, key -> new ArrayList<>()).addAll(elements);
        }
        if (Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Custom configuration adds elements in: {}", configuration.keySet());
        }
        return configuration;
    }

    /**
     * Puts the patch operations of a custom configuration under a single <code>&lt;diff&gt;</code>
     * root element, unless they already have a root.
     */
    public static String tagRootOnCustom(String customConfig) {
        String content = customConfig == null ? "" : XML_DECLARATION.matcher(customConfig).replaceFirst("").trim();
        if (!content.isEmpty()) {
            try {
                Element root = getDocument(content).getDocumentElement();
                // A single root that is not an operation (such as diff) is returned as is. A lone
                // operation is wrapped.
                if (getOperation(root) == null) {
                    return content;
                }
            } catch (MatrixException e) {
                // several patch operations without a root
            }
        }
        // Several top-level operations fail to parse as one document and end up wrapped here.
        // Empty input gives "<diff></diff>".
        return "<" + PATCH_ROOT + ">" + content + "</" + PATCH_ROOT + ">";
    }

    // ------------------------------------------------------------------------------------
    // XML helpers

    public static Document getDocument(String xml) throws MatrixException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Secure processing is on and external entities are off, so the parse does not read
            // outside resources.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors and throws on fatal ones, so
            // malformed XML still ends in MatrixException.
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new MatrixException("Invalid XML: " + e.getMessage());
        }
    }

    public static String documentToString(Document document) throws MatrixException {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            // An empty value allows no protocol for external DTDs or stylesheets.
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer transformer = factory.newTransformer();
            // The output starts directly with the root element and has no declaration.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new MatrixException("Unable to write XML: " + e.getMessage());
        }
    }

    public static List<Node> nodeListToList(NodeList nodes) {
        List<Node> list = new ArrayList<>();
        // A null NodeList gives an empty list.
        if (nodes != null) {
            for (int i = 0; i < nodes.getLength(); i++) {
                list.add(nodes.item(i));
            }
        }
        return list;
    }

    public static List<Element> getChildElements(Element element) {
        List<Element> children = new ArrayList<>();
        for (Node child : nodeListToList(element.getChildNodes())) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                children.add((Element) child);
            }
        }
        return children;
    }

    private static RFC5261Interface.OPER getOperation(Element patch) {
        for (RFC5261Interface.OPER operation : RFC5261Interface.OPER.values()) {
            if (operation.toString().equalsIgnoreCase(patch.getTagName())) {
                return operation;
            }
        }
        return null;
    }

    /** Whether the patch is about an attribute (<code>type="@name"</code> or a selector ending in <code>/@name</code>). */
    private static boolean isAttributePatch(Element patch) {
        String selector = patch.getAttribute(RFC5261Interface.ATTR.SELECT.toString()).trim();
        return patch.getAttribute(RFC5261Interface.ATTR.TYPE.toString()).startsWith("@")
                || selector.substring(selector.lastIndexOf('/') + 1).startsWith("@");
    }

    /**
     * Same tag, then the name attribute when the added element has one; otherwise full deep
     * equality. Unlike addElement, tag and name are compared case-sensitively.
     */
    private static boolean isSameElement(Element existing, Element added) {
        if (!existing.getTagName().equals(added.getTagName())) {
            return false;
        }
        String name = added.getAttribute("name");
        return name.isEmpty() ? existing.isEqualNode(added) : name.equals(existing.getAttribute("name"));
    }

    /**
     * Creates the elements of an absolute selector (steps <code>TAG</code> or
     * <code>TAG[@attr='value']</code>) that do not exist yet in the document.
     */
    private static void makeXPath(Document document, String selector) throws MatrixException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        Node current = document;
        StringBuilder path = new StringBuilder();
        // Example: "/INDEXER/APPLICATION[@name='a']/FIELDS" with only INDEXER present creates
        // APPLICATION with name="a", then FIELDS inside it.
        for (String step : selector.split("/")) {
            if (step.isEmpty()) {
                continue;
            }
            path.append('/').append(step);
            NodeList found;
            try {
                found = (NodeList) xpath.evaluate(path.toString(), document, XPathConstants.NODESET);
            } catch (XPathExpressionException e) {
                throw new MatrixException("Invalid selector in the custom configuration: " + selector);
            }
            // With several matches there is no single parent to build under, so nothing more is
            // created.
            if (found.getLength() > 1) {
                return;
            }
            if (found.getLength() == 1) {
                current = found.item(0);
                continue;
            }
            Matcher matcher = STEP_PREDICATE.matcher(step);
            // A step that is not TAG or TAG[@attr='value'] stops creation. So does a missing root
            // element, since a document holds only one.
            if (!matcher.matches() || current == document) {
                return;
            }
            Element created = document.createElement(matcher.group(1));
            if (matcher.group(2) != null) {
                created.setAttribute(matcher.group(2), matcher.group(3));
            }
            current.appendChild(created);
            current = created;
        }
    }
}
