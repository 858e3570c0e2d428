/*
 * Applies XML patch operations (add, replace, remove, each aimed at an element or an attribute) to
 * a DOM configuration document held in a field, changing it in place. Each patch element names its
 * operation by its tag name, picks target nodes with an XPath selector attribute, and carries the
 * new content as child elements or text. customize dispatches every patch in list order to the
 * matching add, replace or remove method, so later selectors see the changes earlier patches made.
 * importPatchedElements instead builds detached copies that show the result of a patch without
 * attaching anything to the document. The tenant is used only to mark log messages.
 */
package com.calnera.search.index;

import com.lanvebex.search.index.resource.IndexingResourceConstants;
import com.calnera.search.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import matrix.util.MatrixException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;


public class ConfigCustomizer implements RFC5261Interface {

  /**
   * The document every XPath selector runs against and every operation changes; nodes imported
   * here belong to it.
   */
  private final Document config;
  private String tenant;

  /**
   * Keeps the caller's document reference, so patches applied later change the caller's document
   * directly.
   */
  public ConfigCustomizer(String tenant, Document config) {
    if (Log.BLOGGER.isDebugEnabled()) {
      Log.BLOGGER.debug(Log.getTenantMarker(tenant), "In ConfigCustomizer constructor.");
    }
    this.tenant = tenant;
    this.config = config;
  }

  /**
   * Returns elements owned by config but not attached to it, or null when the selector matches
   * nothing; REMOVE and other operations give an empty list. An ADD with a type starting with @
   * yields a shallow copy of each matched element with that attribute set to the patch text,
   * replacing rather than merging any existing value as addAttribute would. Other ADDs and element
   * REPLACEs yield shallow imports of the patch's element children. An unknown tag name or a bad
   * selector surfaces as an exception.
   */
  public List<Element> importPatchedElements(Element patch) throws Exception {
    List<Element> patchElements = new ArrayList<Element>();
    String tagName = patch.getTagName();
    XPath xpath = XPathFactory.newInstance().newXPath();
    String selector = patch.getAttribute(ATTR.SELECT.toString());
    NodeList affectedNodes = (NodeList) xpath.evaluate(selector, config, XPathConstants.NODESET);

    if (affectedNodes == null || affectedNodes.getLength() < 1) {
      Log.BLOGGER.warn(Log.getTenantMarker(tenant),
          "Add element error: XPATH find no element on selector: " + selector);
      return null;
    }

    // The tag name is upper-cased first, so a tag such as "replace" maps to REPLACE; a name with
    // no enum constant throws IllegalArgumentException.
    OPER oper = OPER.valueOf(tagName.toUpperCase());
    switch (oper) {
      case ADD:
        String attrType = patch.getAttribute(ATTR.TYPE.toString());
        if (attrType != null && attrType.startsWith("@")) {
          String addValue = patch.getTextContent().trim();
          for (int i = 0; i < affectedNodes.getLength(); i++) {
            Node node = affectedNodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
              // A shallow import copies the element and its attributes but not its children, and
              // setting the attribute on the copy leaves the matched node in config unchanged.
              Element clone = (Element) config.importNode(node, false);
              String attrName = attrType.substring(1);
              clone.setAttribute(attrName, addValue);
              patchElements.add(clone);
            }
          }

        } else {
          Element newNode = null;
          NodeList children = patch.getChildNodes();
          if (children == null) {
            Log.BLOGGER.warn(Log.getTenantMarker(tenant),
                "Found no definition of the new element to be added! return. ");
          } else {
            for (int i = 0; i < children.getLength(); i++) {
              Node child = children.item(i);
              if (child.getNodeType() == Node.ELEMENT_NODE) {
                // Only the top element is copied here, so any nested content of the patch child is
                // dropped, unlike addElement, which imports deeply.
                newNode = (Element) config.importNode(child, false);
                patchElements.add(newNode);
              }
            }
          }
        }
        break;

      case REPLACE:

        // The last step of the selector decides the target: for "/a/b/@alias" the step is "@alias"
        // and the attribute name becomes "alias".
        String seg = selector.substring(selector.lastIndexOf("/") + 1);
        if (seg.startsWith("@")) {

          String attrName = seg.substring(1);
          for (int i = 0; i < affectedNodes.getLength(); i++) {
            Node node = affectedNodes.item(i);
            // In the attribute branch only attribute nodes count; matched elements are skipped.
            if (node instanceof Attr) {
              node = ((Attr) node).getOwnerElement();
              if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element clone = (Element) config.importNode(node, false);
                String addValue = patch.getTextContent().trim();
                clone.setAttribute(attrName, addValue);
                patchElements.add(clone);
              }
            }
          }

        } else {

          Element element = null;
          NodeList children = patch.getChildNodes();
          if (children == null) {
            Log.BLOGGER.warn(Log.getTenantMarker(tenant),
                "Found no definition of the new element to be added! return. ");
          } else {
            for (int i = 0; i < children.getLength(); i++) {
              Node child = children.item(i);
              if (child.getNodeType() == Node.ELEMENT_NODE) {
                element = (Element) config.importNode(child, false);
                patchElements.add(element);
              }
            }
          }
        }
        break;
      default:
        break;

    }

    return patchElements;
  }


  /**
   * Patches run one at a time in list order, and each one changes config before the next selector
   * is evaluated. ADD chooses attribute or element from the type attribute's leading @, while
   * REPLACE and REMOVE choose from the selector's last step. Unknown tag names throw
   * IllegalArgumentException from valueOf before the switch.
   */
  public void customize(List<Element> elements) throws MatrixException {
    for (Element element : elements) {
      OPER oper = OPER.valueOf(element.getTagName().toUpperCase());
      switch (oper) {
        case ADD:
          String attrType = element.getAttribute(ATTR.TYPE.toString());
          if (attrType != null && attrType.startsWith("@")) {
            addAttribute(element);
          } else {
            addElement(element);
          }
          break;

        case REPLACE:
          // For a selector "/root/item/@label" the segment is "@label", which sends the patch to
          // replaceAttribute.
          String seg =
              element.getAttribute(ATTR.SELECT.toString()).substring(
                  element.getAttribute(ATTR.SELECT.toString()).lastIndexOf("/") + 1);
          if (seg.startsWith("@")) {
            replaceAttribute(element);
          } else {
            replaceElement(element);
          }
          break;



        case REMOVE:
          String Seg =
              element.getAttribute(ATTR.SELECT.toString()).substring(
                  element.getAttribute(ATTR.SELECT.toString()).lastIndexOf("/") + 1);
          if (Seg.startsWith("@")) {
            removeAttribute(element);
          } else {
            removeElement(element);
          }
          break;

        default:
          // Reached only for enum constants other than the three handled above.
          Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Operation \"" + oper + "\" is not defined in RFC5261 Spec!");
      }
    }
  }


  /**
   * Sets every attribute the selector matches to the trimmed patch text, and returns the owner
   * element of the last matched attribute, or null when nothing matches. When the selector
   * contains /BOTYPE or /RELATIONSHIPTYPE, the old and new values are merged instead of
   * overwritten. XPath errors are rethrown as MatrixException.
   */
  @Override
  public Element replaceAttribute(Element patchElement) throws MatrixException {
    String name = patchElement.getTagName();
    String select = patchElement.getAttribute(ATTR.SELECT.toString());
    Element affectedElement = null;
    if (select == null) {
      throw new MatrixException("Error! Element has no selector: " + patchElement.toString());
    }
    try {
      XPath xpath = XPathFactory.newInstance().newXPath();
      XPathExpression expr = xpath.compile(select);
      NodeList affectedNodes = (NodeList) expr.evaluate(config, XPathConstants.NODESET);

      if (affectedNodes.getLength() < 1) {
        Log.BLOGGER.warn(Log.getTenantMarker(tenant),
            "Replace attribute error: XPATH find no attribute on selector: " + select);
        return affectedElement;
      }

      for (int i = 0; i < affectedNodes.getLength(); i++) {
        Node node = affectedNodes.item(i);
        if (node instanceof Attr) {

          if (select.indexOf("/BOTYPE") != -1 || select.indexOf("/RELATIONSHIPTYPE") != -1) {

            // type aliases are merged with the existing ones instead of being overwritten
            String oldalias = ((Attr) node).getValue().trim();
            String newalias = patchElement.getTextContent().trim();

            // Both values are split with the shared separator pattern but joined again below with
            // a plain comma.
            String[] oldAlias = oldalias.split(IndexingResourceConstants.SEPARATOR_COMMA_PATTERN);
            String[] newAlias = newalias.split(IndexingResourceConstants.SEPARATOR_COMMA_PATTERN);

            // The set removes exact duplicates, matched case-sensitively, but HashSet iteration
            // order is unspecified. Merging "a,b" with "b,c" split at commas therefore holds a, b
            // and c once each, in no guaranteed order.
            Set<String> set = new HashSet<String>();
            for (String str : oldAlias) {
              set.add(str);
            }
            for (String str : newAlias) {
              set.add(str);
            }
            ((Attr) node).setValue(String.join(",", set));

          } else {
            ((Attr) node).setValue(patchElement.getTextContent().trim());
          }
          // With several matches, the owner of the last attribute in document order is the one
          // returned.
          affectedElement = ((Attr) node).getOwnerElement();
        }
      }
    } catch (XPathExpressionException e) {
      throw new MatrixException("replaceAttribute: XPathExpressionException: " + e.getMessage());
    }
    return affectedElement;
  }

  /**
   * Removes every attribute node the selector matches from its owner element and returns the owner
   * of the last one removed, or null when nothing matches. Each matched attribute's value is first
   * overwritten with the patch text.
   */
  @Override
  public Element removeAttribute(Element patchElement) throws MatrixException {
    String name = patchElement.getTagName();
    String select = patchElement.getAttribute(ATTR.SELECT.toString());
    Element affectedElement = null;
    if (select == null) {
      throw new MatrixException("Error! Element has no selector: " + patchElement.toString());
    }
    try {
      XPath xpath = XPathFactory.newInstance().newXPath();
      NodeList affectedNodes = (NodeList) xpath.evaluate(select, config, XPathConstants.NODESET);

      if (affectedNodes.getLength() < 1) {
        Log.BLOGGER.warn(Log.getTenantMarker(tenant),
            "Remove attribute error: XPATH find no attribute on selector: " + select);
        return affectedElement;
      }

      for (int i = 0; i < affectedNodes.getLength(); i++) {
        Node node = affectedNodes.item(i);
        if (node instanceof Attr) {
          ((Attr) node).setValue(patchElement.getTextContent().trim());
        }
      }
      if (affectedNodes.getLength() < 1) {
        Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Remove attribute error: XPATH find no attribute on selector:{} ", select);
      } else {
        for (int i = 0; i < affectedNodes.getLength(); i++) {
          Node node = affectedNodes.item(i);
          // This is the same test as the instanceof check above, written as a node type
          // comparison.
          if (node.getNodeType() == Node.ATTRIBUTE_NODE) {

            Attr attr = (Attr) node;
            affectedElement = attr.getOwnerElement();
            affectedElement.removeAttributeNode(attr);
          }
        }

      }
    } catch (XPathExpressionException e) {
      throw new MatrixException("removeAttribute: XPathExpressionException: " + e.getMessage());
    }
    return affectedElement;
  }

  /**
   * Takes the first element child of the patch, imported deeply with all its descendants, and
   * swaps it in for every element the selector matches. Root elements are skipped with a warning.
   * Returns that first imported node even when no swap happened, and null when the patch has no
   * element child or the selector matches nothing.
   */
  @Override
  public Element replaceElement(Element patchElement) throws MatrixException {
    String name = patchElement.getTagName();
    String select = patchElement.getAttribute(ATTR.SELECT.toString());
    Element affectedElement = null;
    Element newNode = null;

    NodeList children = patchElement.getChildNodes();
    if (children == null) {
      Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Found no definition of the new element for replacement. ");
      return affectedElement;
    } else {
      for (int i = 0; i < children.getLength(); i++) {
        Node child = children.item(i);
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          newNode = (Element) config.importNode(child, true);
          break;
        }
      }
    }
    if (newNode == null) {
      Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Found no definition of the new element for replacement. ");
      return affectedElement;
    }

    if (select == null) {
      throw new MatrixException("Error! Element has no selector: " + patchElement.toString());
    }
    try {
      XPath xpath = XPathFactory.newInstance().newXPath();
      NodeList affectedNodes = (NodeList) xpath.evaluate(select, config, XPathConstants.NODESET);

      if (affectedNodes.getLength() < 1) {
        Log.BLOGGER.warn(Log.getTenantMarker(tenant),
            "Replace element error: XPATH find no attribute on selector: " + select);
        return null;
      }
      for (int i = 0; i < affectedNodes.getLength(); i++) {
        Node node = affectedNodes.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          Node parent = node.getParentNode();
          // A node whose parent is the document itself is the root element and is left in place.
          if (parent.getNodeType() == Node.DOCUMENT_NODE) {
            Log.BLOGGER.warn(Log.getTenantMarker(tenant),
                "Can't replace root element. Please revise selector: " + select);
          } else {
            // The first replacement inserts newNode itself; after that it has a parent, so each
            // later match gets its own deep clone rather than moving the same node.
            parent.replaceChild(newNode.getParentNode() == null ? newNode : newNode.cloneNode(true), node);
          }

        }
      }

    } catch (XPathExpressionException e) {
      throw new MatrixException("replaceElement: XPathExpressionException: " + e.getMessage());
    }
    return newNode;
  }

  /**
   * Detaches every non-root element the selector matches and returns the last one removed, still
   * owned by config but no longer in its tree. Returns null when nothing matches or only the root
   * matched.
   */
  @Override
  public Element removeElement(Element patchElement) throws MatrixException {
    String name = patchElement.getTagName();
    String select = patchElement.getAttribute(ATTR.SELECT.toString());
    Element affectedElement = null;
    if (select == null) {
      throw new MatrixException("Error! Element has no selector: " + patchElement.toString());
    }
    try {
      XPath xpath = XPathFactory.newInstance().newXPath();
      NodeList affectedNodes = (NodeList) xpath.evaluate(select, config, XPathConstants.NODESET);
      if (affectedNodes.getLength() < 1) {
        Log.BLOGGER.warn(Log.getTenantMarker(tenant),
            "Remove element error: XPATH find no attribute on selector: " + select);
        return affectedElement;
      }

      for (int i = 0; i < affectedNodes.getLength(); i++) {
        Node node = affectedNodes.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          Node parent = node.getParentNode();
          if (parent.getNodeType() == Node.DOCUMENT_NODE) {
            Log.BLOGGER.warn(Log.getTenantMarker(tenant),
                "Can't Remove root element. Please revise selector: " + select);
          } else {
            parent.removeChild(node);
            affectedElement = (Element) node;
          }
        }
      }
    } catch (XPathExpressionException e) {
      throw new MatrixException("removeElement: XPathExpressionException: " + e.getMessage());
    }
    return affectedElement;
  }


  /**
   * Deeply imports the first element child of the patch and appends it to each element the
   * selector matches, unless that target already holds an equal child. A child also counts as a
   * duplicate when it has the same tag name and the same name attribute, compared
   * case-insensitively. Returns the imported element even when every target already had it, so the
   * result may be unattached.
   */
  @Override
  public Element addElement(Element patchElement) throws MatrixException {
    String name = patchElement.getTagName();
    String select = patchElement.getAttribute(ATTR.SELECT.toString());
    Element newElement = null;

    NodeList children = patchElement.getChildNodes();
    if (children == null) {
      Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Found no definition of the new element to be added! return. ");
      return newElement;
    } else {
      for (int i = 0; i < children.getLength(); i++) {
        Node child = children.item(i);
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          newElement = (Element) config.importNode(child, true);
          break;
        }
      }
    }
    if (newElement == null) {
      Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Found no definition of the new element to be added! return. ");
      return newElement;
    }

    // The summary exists only for the duplicate warnings below.
    String id = newElement.getAttribute(ATTR.NAME.toString());
    String patchSummary = "<" + name + " sel=\"" + select + "\"><" + newElement.getTagName() + " " + "name" + "=\"" + id
        + "\".../></" + name + ">";

    if (select == null) {
      throw new MatrixException("Error! Element has no selector: " + patchElement.toString());
    }
    try {
      XPath xpath = XPathFactory.newInstance().newXPath();
      NodeList affectedNodes = (NodeList) xpath.evaluate(select, config, XPathConstants.NODESET);
      if (affectedNodes == null || affectedNodes.getLength() < 1) {
        Log.BLOGGER.warn(Log.getTenantMarker(tenant),
            "Add element error: XPATH find no element on selector: " + select);
        return null;
      } else {
        for (int i = 0; i < affectedNodes.getLength(); i++) {
          Node node = affectedNodes.item(i);
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            NodeList children2 = node.getChildNodes();
            if (children2 == null || children2.getLength() < 1) {
              // The first append uses newElement itself; once it has a parent, each later target
              // gets a deep clone.
              node.appendChild(newElement.getParentNode() == null ? newElement : newElement.cloneNode(true));
              continue;
            }
            boolean exists = false;
            for (int j = 0; j < children2.getLength(); j++) {
              Node c = children2.item(j);
              if (c.getNodeType() == Node.ELEMENT_NODE) {
                // isEqualNode compares the whole subtree, including attributes and children, not
                // node identity.
                if (c.isEqualNode(newElement)) {
                  Log.BLOGGER.warn(Log.getTenantMarker(tenant),
                      "Element already exists! will not add it to the config! " + patchSummary);
                  exists = true;
                  break;
                }

                String elNewName = newElement.getTagName();

                String elNameNew = newElement.getAttribute("name");

                String elEname = ((Element) c).getTagName();
                String elNameEx = ((Element) c).getAttribute("name");
                // For example, a new <field name="Title"> and an existing <FIELD name="title"> are
                // treated as the same, so nothing is appended to that target.
                if (elNameNew != null && elNameEx != null && elNameEx.equalsIgnoreCase(elNameNew)
                    && elEname.equalsIgnoreCase(elNewName)) {
                  Log.BLOGGER.warn(Log.getTenantMarker(tenant),
                      "Element already exists! will not add it to the config! " + patchSummary);
                  exists = true;
                  break;
                }
              }
            }
            if (!exists) {
              node.appendChild(newElement.getParentNode() == null ? newElement : newElement.cloneNode(true));
            }
          }
        }
      }
    } catch (XPathExpressionException e) {
      // The error goes to the operations logger as well as being rethrown.
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "addElement: XPathExpressionException! {}", e);
      throw new MatrixException("addElement: XPathExpressionException: " + e.getMessage());
    }
    return newElement;
  }


  @Override
  public Element addAttribute(Element patchElement) throws MatrixException {

    String select = patchElement.getAttribute(ATTR.SELECT.toString());
    String type = patchElement.getAttribute(ATTR.TYPE.toString());
    String addValue = patchElement.getTextContent().trim();
    Element affectedElement = null;
    if (select == null) {
      Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Error! Element has no selector! Return. ");
      return affectedElement;
    }
    if (type == null || !type.startsWith("@")) {
      Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Error! Attribute has no correct type: " + type);
      return affectedElement;
    }
    try {
      XPath xpath = XPathFactory.newInstance().newXPath();
      NodeList affectedNodes = (NodeList) xpath.evaluate(select, config, XPathConstants.NODESET);

      if (affectedNodes == null || affectedNodes.getLength() < 1) {
        Log.BLOGGER.warn(Log.getTenantMarker(tenant),
            "Add element error: XPATH find no element on selector: " + select);
        return null;
      }
      for (int i = 0; i < affectedNodes.getLength(); i++) {
        Node node = affectedNodes.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String attrName = type.substring(1);
          String exValue = ((Element) node).getAttribute(attrName);
          String newValue = addValue;
          if (!isNullOrEmpty(exValue)) {
            newValue = appendToCommaSeparatedValue(exValue, addValue);
          }
          ((Element) node).setAttribute(type.substring(1), newValue);

          affectedElement = (Element) node;
        }
      }
    } catch (XPathExpressionException e) {
      throw new MatrixException("addAttribute: XPathExpressionException: " + e.getMessage());
    }
    return affectedElement;
  }


  /**
   * Returns the union of two comma-separated lists. An empty or null side yields the other side,
   * except that a null addValue with an empty existing value yields that empty value. Otherwise
   * both values are split at plain commas, duplicates are dropped, and the result is rejoined in
   * HashSet order. For example, "x,y" and "y,z" give x, y and z once each. Whitespace around items
   * is kept, so "y" and " y" stay distinct.
   */
  private String appendToCommaSeparatedValue(String exValue, String addValue) {

    if (isNullOrEmpty(exValue)) {
      if (addValue == null && exValue != null) {
        return exValue;
      } else {
        return addValue;
      }
    } else {
      if (isNullOrEmpty(addValue)) {
        return exValue;
      }
    }

    String[] aliases = addValue.split(",");
    String[] existingAliases = exValue.split(",");
    Set<String> noDuplicate = new HashSet<String>(Arrays.asList(existingAliases));
    noDuplicate.addAll(Arrays.asList(aliases));
    return String.join(",", noDuplicate);
  }


  /**
   * Returns a boxed Boolean; a whitespace-only string counts as non-empty.
   */
  public Boolean isNullOrEmpty(String str) {
    return str == null || str.isEmpty();
  }


}
