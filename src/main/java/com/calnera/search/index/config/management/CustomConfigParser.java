package com.calnera.search.index.config.management;

import com.calnera.search.Log;
import com.calnera.search.index.ConfigModeler;
import com.calnera.search.index.RFC5261Interface;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.parser.ConfigParserUtil;
import com.calnera.search.index.config.parser.DataModelConfigParser;
import com.calnera.search.index.config.parser.bean.INDEXEDVAULTS;
import com.calnera.search.index.config.parser.bean.INDEXER;
import com.calnera.search.index.config.parser.bean.Latticetype;
import com.calnera.search.index.config.parser.bean.Latticetypeextfield;
import com.calnera.search.index.impl.RelationshipLineage;
import com.calnera.search.index.impl.TypeLineage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import matrix.db.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CustomConfigParser {

	private String tenant;

	public CustomConfigParser(String tenant) {
		super();
		this.tenant = tenant;
	}

	public CustomConfigParser(Context context) {
		super();
		this.tenant = Config.getTenant(context);
	}

	/**
	 * Creates in doc the elements of the given xpath that don't exist yet
	 * (with the attribute of a [@name='value'] predicate, if any) and returns
	 * the node of the last element. Processing stops at the first attribute
	 * step.
	 */
	private Node makeXPath(XPath path, Document doc, String xpath) throws Exception {
		Node currentNode = doc;
		String xpathOld = "";
		for (String xpathElem : xpath.trim().split("/")) {
			if (xpathElem.startsWith("@")) {
				break;
			}
			String xpathNew = xpathOld.endsWith("/") ? xpathOld + xpathElem : xpathOld + "/" + xpathElem;
			NodeList newNodes = (NodeList) path.evaluate(xpathNew, doc, XPathConstants.NODESET);
			if (newNodes != null && newNodes.getLength() <= 1) {
				if (newNodes.getLength() == 1) {
					currentNode = newNodes.item(0);
				} else {
					// The node we were searching for doesn't exist, so we create it
					// under the current node. The hierarchy below it is not built here.
					String newElemName = null;
					String newElemAttrib = null;
					if (xpathElem.contains("[")) {
						newElemName = xpathElem.substring(0, xpathElem.indexOf("["));
						String att = xpathElem.substring(xpathElem.indexOf("[") + 1);
						if (att.endsWith("]")) {
							newElemAttrib = att.substring(0, att.length() - 1);
						} else {
							throw new Exception("Unsupported XPath (missing ]): " + xpathElem);
						}
					} else {
						newElemName = xpathElem;
					}
					Node newElem = doc.createElement(newElemName);
					currentNode.appendChild(newElem);
					currentNode = newElem;

					if (newElemAttrib != null) {
						if (newElemAttrib.startsWith("@")) {
							String attName = newElemAttrib.substring(1, newElemAttrib.indexOf("="));
							String attValue = newElemAttrib.substring(newElemAttrib.indexOf("='") + 2);
							if (Objects.isNull(attValue) || attValue.isEmpty() || !attValue.endsWith("'")) {
								throw new Exception("Unsupported XPath attrib: " + xpathElem);
							}
							attValue = attValue.substring(0, attValue.length() - 1);
							((Element) currentNode).setAttribute(attName, attValue);
						} else {
							throw new Exception("Unsupported XPath attrib (missing @): " + xpathElem);
						}
					}
				}
			} else {
				throw new Exception("Xpath '" + path + "' is found multiple times!");
			}
			xpathOld = xpathNew;
		}
		return currentNode;
	}

	/**
	 * This method will parse to customer specific XML file to generate the
	 * complete list of the indexed vaults to use to crawl the data.
	 * 
	 */
	public CustomConfig parse(Context context, String customConfig, String mainConfig) throws Exception {
		/*
		 * If the customerConfig file is not loaded, we initialize it with a
		 * empty "document" so we can life as usual and generate the complete
		 * list of indexed vaults required to rebuild the indexes
		 */
		if (Objects.isNull(customConfig) || customConfig.isEmpty()) {
			customConfig = "";
		}

		customConfig = ConfigModeler.tagRootOnCustom(customConfig);
		/*
		 * If the mainConfig file is not loaded, we initialize it with a empty
		 * "document" so we can life as usual and generate the complete list of
		 * indexed vaults required to rebuild the indexes
		 */
		if (Objects.isNull(mainConfig) || mainConfig.isEmpty()) {
			mainConfig = "<INDEXER></INDEXER>";
		}
		// In this first step, we start from an empty INDEXER document to which
		// we will add all nodes from customerConfig as per the xpath information
		Document indexerDoc = ConfigModeler.getDocument("<INDEXER></INDEXER>");

		// In this second step, we parse the passed customerConfig and add all
		// elements from this custom file into the final indexerDoc
		XPath xpath = XPathFactory.newInstance().newXPath();

		Map<String, List<Element>> customizedConfiguration = ConfigModeler.getCustomizedConfiguration(tenant,
				customConfig);

		for (String xpathSelector : customizedConfiguration.keySet()) {
			Node parentContainer = makeXPath(xpath, indexerDoc, xpathSelector);

			customizedConfiguration.get(xpathSelector).forEach(node -> {
				boolean nodeExists = false;
				NodeList siblings = indexerDoc.getElementsByTagName(node.getTagName());
				if (!Objects.isNull(siblings)) {
					for (int i = 0; i < siblings.getLength(); i++) {
						Node sibling = siblings.item(i);
						if (node.isEqualNode(sibling)) {
							nodeExists = true;
							break;
						}
					}
				}
				if (!nodeExists) {
					parentContainer.appendChild(indexerDoc.importNode(node, false));
				}
			});
		}
		// Then we apply the RFC 5261 style changes of the custom config on the
		// attributes, taking the nodes from the main config when needed
		Document baseConfigDoc = ConfigModeler.getDocument(mainConfig);
		Document customConfigDoc = ConfigModeler.getDocument(customConfig);

		if (Log.BLOGGER.isDebugEnabled())
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "customconfigparser start");

		for (Element elem : ConfigModeler.getChildElements(customConfigDoc.getDocumentElement())) {
			Node parentNode;
			String parentNodeSelector = null;
			String targetAttributeName;
			String targetAttributeValue;
			boolean targetIsFound;
			boolean skip = false;
			String selector = elem.getAttribute(RFC5261Interface.ATTR.SELECT.toString());
			String type = elem.getAttribute(RFC5261Interface.ATTR.TYPE.toString());
			String operation = elem.getTagName();
			targetAttributeName = "";
			targetAttributeValue = "";
			parentNode = null;

			// if the xpath selector is an attribute selector, we have to split
			// into 2 strings to have the same parsing
			if (selector.substring(selector.lastIndexOf("/") + 1).startsWith("@")) {
				// case to manage add/update attribute from selector pattern is
				// an attribute
				// ex: /MODEL/COLLECTION
				parentNodeSelector = selector.substring(0, selector.lastIndexOf("/"));
				// ex: name
				targetAttributeName = selector.substring(selector.lastIndexOf("/") + 2);
			} else if (type != null && type.startsWith("@")) {
				parentNodeSelector = selector;
				targetAttributeName = type.substring(1);
			} else {
				skip = true;
			}
			targetAttributeValue = elem.getTextContent();
			if (!skip) {
				Node evalResult = (Node) xpath.evaluate(parentNodeSelector, indexerDoc, XPathConstants.NODE);
				targetIsFound = !Objects.isNull(evalResult) && evalResult.getNodeType() == Node.ELEMENT_NODE;
				// if targeted node is found in the custom xml element
				if (targetIsFound) {
					// update attribute child
					if (operation.toLowerCase().equals(RFC5261Interface.OPER.ADD.toString())
							|| operation.toLowerCase().equals(RFC5261Interface.OPER.REPLACE.toString())) {
						((Element) evalResult).setAttribute(targetAttributeName, targetAttributeValue);
					} else if (operation.toLowerCase().equals(RFC5261Interface.OPER.REMOVE.toString())) {
						((Element) evalResult).removeAttribute(targetAttributeName);
					}
				} else {
					// lookup node from the main config xml element
					evalResult = (Node) xpath.evaluate(parentNodeSelector, baseConfigDoc, XPathConstants.NODE);
					targetIsFound = !Objects.isNull(evalResult) && evalResult.getNodeType() == Node.ELEMENT_NODE;

					if (targetIsFound) {
						// update attribute child
						Element targetNode = (Element) indexerDoc.importNode(evalResult, false);

						if (operation.toLowerCase().equals(RFC5261Interface.OPER.ADD.toString())
								|| operation.toLowerCase().equals(RFC5261Interface.OPER.REPLACE.toString())) {
							String currentValue = targetNode.getAttribute(targetAttributeName);
							// In case of applications, always replace
							if (Objects.isNull(currentValue) || currentValue.isEmpty()
									|| parentNodeSelector.indexOf("/INDEXER/APPLICATION") != -1) {
								targetNode.setAttribute(targetAttributeName, targetAttributeValue);
							} else {
								Set<String> mergedValues = new HashSet<>(
										Arrays.asList(currentValue.split(",")));
								mergedValues.addAll(new HashSet<>(
										Arrays.asList(targetAttributeValue.split(","))));
								targetNode.setAttribute(targetAttributeName, String.join(",", mergedValues));
							}
						} else if (operation.toLowerCase().equals(RFC5261Interface.OPER.REMOVE.toString())) {
							targetNode.removeAttribute(targetAttributeName);
						}
						// Adding the node from main config to indexer doc and
						// chain the parent nodes
						String parentSelector = selector.substring(0, parentNodeSelector.lastIndexOf("/"));
						parentNode = (Node) xpath.evaluate(parentSelector, indexerDoc, XPathConstants.NODE);
						if (!Objects.isNull(parentNode)) {
							// if parent node is found in the custom indexer,
							// then just attach the node to it
							parentNode.appendChild(targetNode);
						} else {
							parentNode = (Node) xpath.evaluate(parentSelector, baseConfigDoc, XPathConstants.NODE);
							if (!Objects.isNull(parentNode)) {
								// if parent node is found in the main config,
								// then import the parent node, attach the
								// node to it and attach it to its own parent
								Node parentNodeInImportConfig = indexerDoc.importNode(parentNode, false);
								parentNodeInImportConfig.appendChild(targetNode);
								parentSelector = parentSelector.substring(0, parentSelector.lastIndexOf("/"));
								parentNode = (Node) xpath.evaluate(parentSelector, indexerDoc, XPathConstants.NODE);
								if (!Objects.isNull(parentNode)) {
									parentNode.appendChild(parentNodeInImportConfig);
								} else {
									Log.OLOGGER.error(Log.getTenantMarker(tenant), 
											"can't find parent parent node in custom config from selector {}",
											parentSelector);
								}
							} else {
								Log.OLOGGER.error(Log.getTenantMarker(tenant), 
										"can't find parent node in main config from selector {}", parentSelector);
							}
						}

					} else {
						if (Log.BLOGGER.isDebugEnabled()) {
							Log.BLOGGER.debug(Log.getTenantMarker(tenant), "can't find a node in main config from selector {}",
								selector);
						}

						// as an attribute is pointed but not found, we use the
						// default value
						// nothing to do as we will use the default value
					}
				}
			}
		}

		// Then we need to handle differently application addition in the custom
		// config as we need to add the elements of this application too
		if (Log.BLOGGER.isDebugEnabled())
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "updateinsteallapps start");
		INDEXER baseIndexerConf = ConfigParserUtil.parseIndexerConfig(mainConfig);

		updateInstalledApps(baseConfigDoc, indexerDoc, xpath, "BOTYPE");
		updateInstalledApps(baseConfigDoc, indexerDoc, xpath, "RELATIONSHIPTYPE");

		if (Log.BLOGGER.isDebugEnabled())
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "parseindexerconfig start");
		String indexerConfig = ConfigModeler.documentToString(indexerDoc);

		INDEXER indexerConf = ConfigParserUtil.parseIndexerConfig(indexerConfig);
		
		if (Log.BLOGGER.isDebugEnabled())
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "updateing mainext + customtypeinherit start");
		// merges the custom includes with main config includes
		updateMainTypeExtFields(baseIndexerConf, indexerConf);
		// updating the custom includes fields by inheriting type (if any in
		// lineage)
		updateCustoTypeInherit(context, baseIndexerConf, indexerConf);

		if (Log.BLOGGER.isDebugEnabled())
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "updateing mainext + customtypeinherit end");

		DataModelConfigParser configParser = new DataModelConfigParser(tenant);
		List<IndexedVault> vaultsToCrawl = configParser.parseIndexedVault(context, indexerConf);

		return new CustomConfig(context, customConfig, vaultsToCrawl, indexerConfig);
	}

	private void updateInstalledApps(Document baseConfigDoc, Document indexerDoc, XPath xpath, String fields)
			throws Exception {
		// get the applications declared in the indexer doc built from the
		// custom config
		Element indexerRoot = indexerDoc.getDocumentElement();

		List<Node> applicationNodes = ConfigModeler
				.nodeListToList(indexerRoot.getElementsByTagName("APPLICATION"));
		if (applicationNodes == null || applicationNodes.isEmpty()) {
			return;
		}
		// applications of the main config, by name
		Map<String, Element> applications = ConfigModeler
				.nodeListToList(baseConfigDoc.getDocumentElement().getElementsByTagName("APPLICATION")).stream()
				.collect(Collectors.toMap(applicationNode -> ((Element) applicationNode).getAttribute("name"),
						applicationNode -> (Element) applicationNode));

		// applications active in the custom config but not in the main config
		List<String> activatedApplications = new LinkedList<>();
		for (Node application : applicationNodes) {
			if (((Element) application).getAttribute("active").equalsIgnoreCase("true")) {
				String appName = ((Element) application).getAttribute("name");
				Element currAppNode = applications.get(appName);
				if (currAppNode == null || !currAppNode.getAttribute("active").equalsIgnoreCase("true"))
					activatedApplications.add(appName);
			}
		}

		List<Node> vaultNodes = ConfigModeler.nodeListToList(indexerRoot.getElementsByTagName("INDEXED-VAULTS"));
		if (vaultNodes.isEmpty()) {
			Element newNode = indexerDoc.createElement("INDEXED-VAULTS");
			newNode.setAttribute("names", "*");
			indexerRoot.appendChild(newNode);
			vaultNodes.add(newNode);
		}

		for (Node vaultNode : vaultNodes) {
			for (String activeApp : activatedApplications) {

				String vaultsNamePatterns = ((Element) vaultNode).getAttribute("names");
				String selector = "/INDEXER/INDEXED-VAULTS[@names='" + vaultsNamePatterns + "']"
						+ "/" + fields + "FIELDS[contains(@application,'" + activeApp + "')]";
				List<Node> appBoFields = ConfigModeler.nodeListToList(
						(NodeList) xpath.evaluate(selector, baseConfigDoc, XPathConstants.NODESET));

				if (appBoFields == null || appBoFields.isEmpty()) {
					continue;
				}

				for (Node appBoField : appBoFields) {
					String existingBoSelector = "/INDEXER/INDEXED-VAULTS" + "[@names='" + vaultsNamePatterns + "']" + "/"
							+ fields + "FIELDS[@name='" + ((Element) appBoField).getAttribute("name") + "']";
					Node existingBoField = (Node) xpath.evaluate(existingBoSelector, indexerDoc,
							XPathConstants.NODE);
					if (existingBoField == null) {
						vaultNode.appendChild(indexerDoc.importNode(appBoField, true));
					} else {
						ConfigModeler.nodeListToList(appBoField.getChildNodes()).forEach(node -> {
							existingBoField.appendChild(indexerDoc.importNode(node, true));
						});
					}
				}
			}
		}
	}

	private void updateCustomTypeFromActivatedApp(List<Node> existingTypeFromActApp, Document pipeDoc, XPath xpath,
			String type, String includes, Node node) {
		String existingTypeFromActAppSelector;
		for (Node n : existingTypeFromActApp) {
			existingTypeFromActAppSelector = type + "[@name='" + ((Element) n).getAttribute("name") + "']";
			try {
				Node existingTypeFromActAppCustomXml = (Node) xpath.evaluate(existingTypeFromActAppSelector, pipeDoc,
						XPathConstants.NODE);
				if (existingTypeFromActAppCustomXml == null) {
					// the type is not found in pipeDoc: import it, append it
					// as child of node and set its includes
					Node importedTypeFromActAppCustomXml = pipeDoc.importNode(n, true);
					node.appendChild(importedTypeFromActAppCustomXml);
					((Element) importedTypeFromActAppCustomXml).setAttribute("includes", includes);
				} else {
					// the type is found in pipeDoc: merge the given includes
					// with its includes
					String updatedCustIncl = mergeIncludes(includes,
							((Element) existingTypeFromActAppCustomXml).getAttribute("includes"));
					((Element) existingTypeFromActAppCustomXml).setAttribute("includes", updatedCustIncl);
				}
			} catch (XPathExpressionException e) {
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while run XPath evaluate on selector {}", existingTypeFromActAppSelector,
						e.getMessage());
			}
		}
	}

	private void updateMainTypeExtFields(INDEXER extIndexer, INDEXER indexer) throws Exception {
		try {
			extfieldsLineage(extIndexer, indexer, true);
			extfieldsLineage(extIndexer, indexer, false);
		} catch (Exception e) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while update main type EXTFIELDS",
					new Object[] { e.getStackTrace() });
			throw new Exception(e.getMessage());
		}
	}

	private void extfieldsLineage(INDEXER exIndexer, INDEXER indexer, boolean isBo) throws Exception {
		Map<String, Latticetype> customizedTypeInner2 = null;

		for (INDEXEDVAULTS indexedvaults : indexer.getINDEXEDVAULTS()) {
			if(isBo)
				customizedTypeInner2 = indexedvaults.getBOTYPE().stream()
					.collect(Collectors.toMap(Latticetype::getName, bo -> bo));
			else
				customizedTypeInner2 = indexedvaults.getRELATIONSHIPTYPE().stream()
						.collect(Collectors.toMap(Latticetype::getName, bo -> bo));
			for (String currentBoInner : customizedTypeInner2.keySet()) {
				Latticetype currType = getType(exIndexer, currentBoInner, isBo);
				if ( null != currType && null != currType) {
					Latticetype customizedTypeInner = customizedTypeInner2.get(currentBoInner);
					if (null != customizedTypeInner) {
						String inc = customizedTypeInner.getIncludes();
						Set<String> typeInclBoF = Stream.of(inc.split(",")).map(String::trim).collect(Collectors.toSet());
						Set<String> getExtFields = getExtIncludes(exIndexer, currentBoInner, isBo);
						Set<String> mainFields = getIncludes(exIndexer, currentBoInner, isBo);

						mainFields.addAll(typeInclBoF);
						mainFields.addAll(getExtFields);

						String mergedTypeFields = mainFields.stream().collect(Collectors.joining(","));

						customizedTypeInner.setIncludes(mergedTypeFields);
						if (Log.BLOGGER.isDebugEnabled())
							Log.BLOGGER.debug(Log.getTenantMarker(tenant), "In custom config, OOTB {} \"{}\" includes has custom includes:\"{}\"",
								isBo? "BO":"REL",currentBoInner,
								typeInclBoF.stream().map(String::trim).collect(Collectors.toSet()));

					}
				}
			}
		}
	}

	private void updateCustoTypeInherit(Context context, INDEXER exIndexer, INDEXER indexer) throws Exception {
		for (INDEXEDVAULTS indexedvault : indexer.getINDEXEDVAULTS()) {
			Map<String, Latticetype> currTypeCache = new HashMap<>();
			for (Latticetype latticetype : indexedvault.getBOTYPE()) {
				if (latticetype.getInheritfields().equalsIgnoreCase("true")) {
					String boLineage = TypeLineage.getFullLineage(context, latticetype.getName());
					inheritFields(exIndexer, boLineage, latticetype, true, currTypeCache);
					inheritExcludePolicies(exIndexer, boLineage, latticetype, true, currTypeCache);
				}
			}
			currTypeCache = new HashMap<>();
			for (Latticetype latticetype : indexedvault.getRELATIONSHIPTYPE()) {
				if (latticetype.getInheritfields().equalsIgnoreCase("true")) {
					String relLineage = RelationshipLineage.getFullLineage(context, latticetype.getName());
					inheritFields(exIndexer, relLineage, latticetype, false, currTypeCache);

				}
			}
		}
	}

	private void inheritExcludePolicies(INDEXER exIndexer, String actualLineage, Latticetype customizedTypeInner,
			boolean isBo, Map<String, Latticetype> currTypeCache) throws Exception {

		// only when the custom type has no exclude policies of its own
		if (Objects.isNull(customizedTypeInner.getExcludepolicies()) || customizedTypeInner.getExcludepolicies().isEmpty()) {
			// walk up the lineage and take the exclude policies of the
			// nearest parent type which has some
			if (null == actualLineage || actualLineage.isEmpty())
				return;
			String[] types = actualLineage.split("\u0007");
			for (int i = types.length - 2; i >= 0; i--) {
				String ptype = types[i].trim();
				Latticetype actualParentType = currTypeCache.get(ptype);
				if (actualParentType == null) {
					actualParentType = getType(exIndexer, ptype, isBo);
					if (actualParentType == null)
						continue;
					currTypeCache.put(ptype, actualParentType);
				}
				// if actualParentType has exclude policies set then, set it to
				// custom config type and break the loop
				if (actualParentType != null) {
					String inhExcludePolicies = actualParentType.getExcludepolicies();
					if (!Objects.isNull(inhExcludePolicies) && !inhExcludePolicies.isEmpty()) {
						customizedTypeInner.setExcludepolicies(inhExcludePolicies);
						break;
					}
				}
			}

		}

	}

	private void inheritFields(INDEXER exIndexer, String actualLineage, Latticetype customizedTypeInner, boolean isBo,
			Map<String, Latticetype> currTypeCache) throws Exception {
		if (null == actualLineage || actualLineage.isEmpty())
			return;
		String[] types = actualLineage.split("\u0007");

		String fields;
		for (int i = types.length - 2; i >= 0; i--) {
			String ptype = types[i].trim();
			Latticetype parentLevel = currTypeCache.get(ptype);
			Set<String> mainFields = new HashSet<>();
			if (null == parentLevel) {
				Latticetype currType = getType(exIndexer, ptype, isBo);
				if (null == currType)
					continue;
				mainFields.addAll(getIncludes(exIndexer, ptype, isBo));
				mainFields.addAll(getExtIncludes(exIndexer, ptype, isBo));
				currType.setIncludes(mainFields.stream().collect(Collectors.joining(",")));
				currTypeCache.put(ptype, currType);
				parentLevel = currType;
			}
			if (parentLevel != null) {
				String parentFields = parentLevel.getIncludes();
				if (!Objects.isNull(parentFields) && !parentFields.isEmpty()) {
					mainFields.addAll(Stream.of(parentFields.split(",")).map(String::trim)
							.filter(s -> !s.isEmpty()).collect(Collectors.toSet()));
				}
				fields = customizedTypeInner.getIncludes();
				if (!fields.isEmpty()) {
					Set<String> inclBofields = Stream.of(fields.split(",")).map(String::trim)
							.collect(Collectors.toSet());
					mainFields.addAll(inclBofields);
				}
				customizedTypeInner.setIncludes(mainFields.stream().collect(Collectors.joining(",")));
				String parentLevelInheritfields = parentLevel.getInheritfields();
				if (!Objects.isNull(parentLevelInheritfields)
						&& parentLevelInheritfields.equalsIgnoreCase("false")) {
					break;
				}
			}
		}
	}

	private Latticetype getType(INDEXER index, String type, boolean isBo) throws Exception {
		if (index.getINDEXEDVAULTS().isEmpty())
			return null;
		List<Latticetype> fields = isBo ? index.getINDEXEDVAULTS().get(0).getBOTYPE()
				: index.getINDEXEDVAULTS().get(0).getRELATIONSHIPTYPE();
		for (Latticetype bo : fields) {
			if (type.equals(bo.getName()))
				return bo;
		}
		return null;
	}

	private Set<String> getIncludes(INDEXER index, String type, boolean isBo) throws Exception {
		List<Latticetype> fields = isBo ? index.getINDEXEDVAULTS().get(0).getBOTYPE()
				: index.getINDEXEDVAULTS().get(0).getRELATIONSHIPTYPE();
		Set<String> includes = new HashSet<>();
		for (Latticetype bo : fields) {
			if (type.equals(bo.getName())) {
				Set<String> autocompleteContent = Stream.of(bo.getIncludes().split(",")).map(String::trim)
						.collect(Collectors.toSet());
				includes.addAll(autocompleteContent);
				break;
			}
		}
		return includes;
	}

	private Set<String> getExtIncludes(INDEXER index, String type, boolean isBo) throws Exception {
		List<Latticetypeextfield> fields = isBo ? index.getINDEXEDVAULTS().get(0).getBOTYPEEXTFIELDS()
				: index.getINDEXEDVAULTS().get(0).getRELATIONSHIPTYPEEXTFIELDS();
		Set<String> includes = new HashSet<>();
		for (Latticetypeextfield bo : fields) {
			if (type.equals(bo.getName())) {
				Set<String> autocompleteContent = Stream.of(bo.getIncludes().split(",")).map(String::trim)
						.collect(Collectors.toSet());
				includes.addAll(autocompleteContent);
			}
		}
		return includes;
	}

	private String mergeIncludes(String... allIncludes) {
		Set<String> incFields = new HashSet<>();
		if (allIncludes != null) {
			Arrays.asList(allIncludes).stream().forEach(inc -> {
				if (inc != null && !inc.isEmpty()) {
					incFields.addAll(Arrays.asList(inc.split(",")));
				}
			});
		}
		return String.join(",", incFields);
	}
}
