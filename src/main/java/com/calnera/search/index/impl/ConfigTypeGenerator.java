/*
 * Builds a configuration descriptor tree by reflecting on a configuration class's setters, getters
 * and annotations, then turns that tree into a KeyValue tree and indented XML. Construction runs
 * processLevelSetters on the root Descriptor. It walks the setters in order and, through
 * processLevelMethod and processLevelObject, adds a Field, SetterNode, ArrayNode or ComponentNode
 * for each property, recursing into nested setter classes and arrays, while sample values are
 * recorded as default values. getKeyValue then walks the descriptor through mergeNodeToKV and
 * mergeItemsToKV, preferring recorded defaults over bare descriptors, and encodes each field kind
 * as a type string that getConfigFieldByType(String) reads back. XMLGenerator serializes that
 * KeyValue tree, plus custom meta gathered from static KeyValue[] getters, as bee:KeyValue
 * elements. The shared noForceDefaultLeaf flag changes only for the duration of
 * getKeyValueNoDefaultArrayValue.
 */
package com.calnera.search.index.impl;

import com.exalead.config.bean.ArrayCount;
import com.exalead.config.bean.BeanSample;
import com.exalead.config.bean.BeeKeyValueType;
import com.exalead.config.bean.BuildGroup;
import com.exalead.config.bean.Code;
import com.exalead.config.bean.CodeDescription;
import com.exalead.config.bean.Connector;
import com.exalead.config.bean.DataModelClass;
import com.exalead.config.bean.Date;
import com.exalead.config.bean.DateTime;
import com.exalead.config.bean.EnumFieldType;
import com.exalead.config.bean.IsHiddenUI;
import com.exalead.config.bean.IsMandatory;
import com.exalead.config.bean.MandatoryKeyMissingException;
import com.exalead.config.bean.MultiLineString;
import com.exalead.config.bean.Path;
import com.exalead.config.bean.PossibleValueType;
import com.exalead.config.bean.PropertyDescription;
import com.exalead.config.bean.PropertyLabel;
import com.exalead.config.bean.Reflection;
import com.exalead.config.bean.SecuritySource;
import com.exalead.config.bean.WithSuggest;
import com.exalead.mercury.component.CVComponentLabel;
import com.exalead.mercury.component.config.descriptor.ArrayNode;
import com.exalead.mercury.component.config.descriptor.BooleanField;
import com.exalead.mercury.component.config.descriptor.BuildGroupField;
import com.exalead.mercury.component.config.descriptor.ComponentNode;
import com.exalead.mercury.component.config.descriptor.ConnectorField;
import com.exalead.mercury.component.config.descriptor.DataModelClassField;
import com.exalead.mercury.component.config.descriptor.DateField;
import com.exalead.mercury.component.config.descriptor.DateTimeField;
import com.exalead.mercury.component.config.descriptor.Descriptor;
import com.exalead.mercury.component.config.descriptor.EmbeddedCodeField;
import com.exalead.mercury.component.config.descriptor.EncryptedStringField;
import com.exalead.mercury.component.config.descriptor.EnumField;
import com.exalead.mercury.component.config.descriptor.Field;
import com.exalead.mercury.component.config.descriptor.HiddenStringField;
import com.exalead.mercury.component.config.descriptor.Item;
import com.exalead.mercury.component.config.descriptor.LongField;
import com.exalead.mercury.component.config.descriptor.MultiLineStringField;
import com.exalead.mercury.component.config.descriptor.Node;
import com.exalead.mercury.component.config.descriptor.PathField;
import com.exalead.mercury.component.config.descriptor.PossibleValue;
import com.exalead.mercury.component.config.descriptor.SecuritySourceField;
import com.exalead.mercury.component.config.descriptor.SetterNode;
import com.exalead.mercury.component.config.descriptor.StringField;
import com.exalead.mercury.component.config.descriptor.SuggestedField;
import com.calnera.search.Log;

import exa.bee.KeyValue;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Utility class to generate component configuration descriptors based on the component configuration java classes
 * using reflection/introspection and eventually sample values.
 * It analyzes setter (annotated and not) le methods of the component configuration class, 
 * and translate the returned values or types into descriptors allowing to update, display, and save a user-readable/editable XML
 * structure KeyValue nodes.
 *
 */
class ConfigTypeGenerator
{

  protected final ClassLoader loader;
  /**
   * Written as the root descriptor's title and as the XML root's label attribute. The constructor
   * always assigns it, falling back to "Configuration of " plus the component class name, or to
   * the configuration class name when no component class is given.
   */
  protected String title;
  /**
   * Stays null when neither class carries a PropertyDescription annotation, and is then handed to
   * the root Descriptor as null.
   */
  protected String description;
  /**
   * Root of the descriptor tree. processLevelSetters fills it once during construction, and every
   * later getKeyValue, getXml or getDescriptor call reads this same instance.
   */
  protected final Descriptor root = new Descriptor();
  /**
   * Filled by processLevelMethod from static no-argument getters returning KeyValue[], keyed by
   * the getter name without its "get" prefix. The XML writer only reads the "DefaultForcedMeta"
   * entry, so a static getDefaultForcedMeta() feeds the defaultForcedMeta element.
   */
  protected final HashMap<String,KeyValue> customMeta = new HashMap<String, KeyValue>();
  /**
   * When true, mergeNodeToKV builds setter children from defaults even when a node has none, using
   * name-only Fields for properties without a default. It is true only inside
   * getKeyValueNoDefaultArrayValue.
   */
  protected boolean noForceDefaultLeaf = false;
  /**
   * Key of the hidden child that mergeItemsToKV adds under each nested Descriptor to carry its
   * configuration class id.
   */
  public static final String COMPONENT_CONFIG_CLASS_NAME_KEY = "ComponentConfigClassName";
  
  /**
   * How addTagA ends a tag: OPEN leaves it open and indents what follows, CLOSE writes the end tag
   * one level shallower, COMPACT ends with " />", and SPECIAL ends with " -->" so that the "!--"
   * tag name becomes an XML comment.
   */
  protected static enum TagType { OPEN, CLOSE, COMPACT, SPECIAL }
  
  /** Custom writer allowing to generate human readable indented XML.  */
  public class XMLGenerator
  {
    /**
     * Built on the first toString call and reused afterwards, so generator changes made after that
     * call do not show in this writer's output.
     */
    protected StringBuffer xml;
    /**
     * Current nesting level; each level indents a line by two spaces. It is raised after an OPEN
     * tag and lowered before a CLOSE tag.
     */
    protected int depth = 0;
    final protected String className, filename, componentTypeName, componentXlsNs;
  
    /**
     * The comment naming the file is derived here, once, from the class name through the outer
     * getFilename.
     */
    public XMLGenerator(String className, String componentTypeName, String componentXlsNs)
    {
      this.className = className;
      this.filename = getFilename(className);
      this.componentTypeName = componentTypeName;
      this.componentXlsNs = componentXlsNs;
    }
    
    public String toString()
    {
      // Only the first call writes. The root element opens with the namespace, the bee namespace,
      // the "java:"-prefixed class id and the label attributes, and it is closed after all
      // content.
      if(xml == null)
      {
        xml = new StringBuffer();
        enterTag(componentTypeName,
          "xmlns", componentXlsNs,
          "xmlns:bee", "exa:exa.bee",
          "classId", "java:"+className,
          "label", title);
        // With class name com.x.Conf this writes the line <!-- java_com.x.Conf.xml --> at depth
        // one, since addComment passes a null attribute name and the SPECIAL tag type adds the
        // closing dashes.
        if(filename != null) addComment(filename);

        if(customMeta != null)
        {
          // This entry exists only if processLevelMethod stored a "DefaultForcedMeta" entry. Its
          // flat key/value children become compact bee:KeyValue lines inside a defaultForcedMeta
          // element, and an empty list writes no element at all.
          KeyValue kv = customMeta.get("DefaultForcedMeta");
          if(kv != null)
          {
            List<KeyValue> keysv = kv.getKeyValue();
            if(keysv.size()!=0)
            {
              enterTag("defaultForcedMeta");
              for(KeyValue one : keysv) addKeyValue(one.getKey(), one.getValue());
              leaveTag("defaultForcedMeta");
            }
          }
        }
        // The root KeyValue from getKeyValue has no key of its own, so skipFirst suppresses it and
        // only its children are written directly under the root element.
        processXml(getKeyValue(), true);
        
        leaveTag(componentTypeName);
      }
      return xml.toString();
    }
  
    /** Recusrively generate the proper XML structure for an initialized KeyValue */
    protected void processXml(KeyValue keyv, boolean skipFirst)
    {
      // Walks the tree depth first. A KeyValue without children becomes one self-closing
      // bee:KeyValue; one with children becomes an open tag, then its children in list order, then
      // a closing tag. Key, value, type and description are copied as attributes when not null.
      List<KeyValue> keysv = keyv.getKeyValue();
        
      if(keysv.size() == 0)
      {
        if(!skipFirst) addKeyValue(keyv.getKey(), keyv.getValue(), keyv.getType(), keyv.getDescription());
      }
      else
      {
        if(!skipFirst) enterKeyValue(keyv.getKey(), keyv.getValue(), keyv.getType(), keyv.getDescription());
        for(KeyValue one: keysv) processXml(one, false);
        if(!skipFirst) leaveKeyValue();
      }
    }

    /** Shared implementation of enterTag and addTag */
    protected void addTagA(TagType type, String tagname, String[] arguments)
    {
      // Decrementing before indenting puts a closing tag at the same indent as its opening tag.
      // For example, an element opened at depth 1 raises depth to 2 for its children, and its
      // close drops back to 1 before writing.
      if(type == TagType.CLOSE) depth--;
      for(int i=0; i<depth; i++) { xml.append(' '); xml.append(' '); }
      xml.append('<');
      if(type == TagType.CLOSE) xml.append('/');
      xml.append(tagname);
      // Arguments come in name/value pairs; an odd count would read past the array at
      // arguments[i+1].
      assert arguments.length%2 == 0;
      for(int i=0; i<arguments.length; i+=2)
      {
        // A null name drops the pair's name and a null value drops its value, so callers omit an
        // attribute by passing null for both.
        if(arguments[i] != null) { xml.append(' '); xml.append(escapeXmlAttr(arguments[i])); }
        if(arguments[i+1] != null)
        {
          // With a null name but a value, the value is written bare after a space. addComment
          // relies on this to put the comment text straight after "<!--".
          if(arguments[i]!=null) { xml.append('='); xml.append('"'); } else xml.append(' ');
          xml.append(escapeXmlAttr(arguments[i+1]));
          if(arguments[i]!=null) xml.append('"');
        }
      }
      // For SPECIAL, the tag text "<!--", the bare comment and " --" plus ">" together form a
      // complete XML comment on one line.
      if(type == TagType.COMPACT) { xml.append(' '); xml.append('/'); }
      else if(type == TagType.SPECIAL) { xml.append(' '); xml.append("--"); }
      
      xml.append('>');
      xml.append('\n');
      if(type == TagType.OPEN) depth++;
    }
    
    protected void enterTag(String tagname, String... arguments)
    { addTagA(TagType.OPEN, tagname, arguments); }
    protected void addTag(TagType type, String tagname, String... arguments)
    { addTagA(type, tagname, arguments); }
    
    /**
     * The comment text is escaped like an attribute value, so a "--" inside it becomes "-&#45;"
     * and cannot end the comment early.
     */
    protected void addComment(String comment) { addTag(TagType.SPECIAL, "!--", (String)null, comment); }
    
    /**
     * Each attribute is included only when its value is not null. For key "port", value 80 and no
     * type or description, the compact form writes <bee:KeyValue key="port" value="80" />, with
     * the value converted through toString.
     */
    protected void addKeyValue(boolean compact, String key, Object value, String type, String desc)
    {
      addTag(compact ? TagType.COMPACT : TagType.OPEN, "bee:KeyValue",
        "key", key,
        value != null ? "value" : null,  value != null ? value.toString() : null,
        type != null ? "type" : null, type != null ? type : null,
        desc != null ? "description" : null, desc != null ? desc : null);
    }
    /**
     * Compact variants write self-closing leaves. The enter variants open a bee:KeyValue that
     * leaveKeyValue must close later, or depth and nesting fall out of balance.
     */
    protected void addKeyValue(String key, Object value, String type, String desc) { addKeyValue(true, key, value, type, desc); }
    protected void addKeyValue(String key, Object value) { addKeyValue(true, key, value, null, null); }
    protected void enterKeyValue(String key, Object value, String type, String desc) { addKeyValue(false, key, value, type, desc); }
    protected void enterKeyValue(String key, Object value) { addKeyValue(false, key, value, null, null); }
    protected void enterKeyValue(String key) { addKeyValue(false, key, null, null, null); }
    protected void leaveKeyValue() { leaveTag("bee:KeyValue"); }
    protected void leaveTag(String tagname) { addTag(TagType.CLOSE, tagname); }
  
  }
  
  /**
   * Turns a sorted item list into child KeyValues of parentKeyV. Fields become leaves through
   * mergeFieldToKV and Nodes recurse through mergeNodeToKV; any other Item subtype throws.
   */
  private void mergeItemsToKV(KeyValue parentKeyV, List<? extends Item> items)
  {
    int itemsArrayIdx = 0;
    for(Item it: items)
    {
      String curLabel = it.getName();
      boolean isComponentNode = ComponentNode.class.isInstance(it);
      
      //In onpath description format the default name of keys are "0", 1", ...
      if(curLabel==null) curLabel = Integer.toString(itemsArrayIdx++);
      
      // A ComponentNode adds no level of its own, and its content is merged into the parent
      // KeyValue. Every other item gets a new child keyed by its name, or by the next index when
      // unnamed. Three unnamed array defaults become "0", "1" and "2", and named items do not
      // advance the counter.
      KeyValue curKeyV = isComponentNode ? parentKeyV : parentKeyV.addChild(curLabel);
      
      if(Field.class.isInstance(it)) mergeFieldToKV(curKeyV, Field.class.cast(it));
      else if(Node.class.isInstance(it))
      {
        Node node = Node.class.cast(it);
        mergeNodeToKV(curKeyV, node);

        if(Descriptor.class.isInstance(it))
        {
            // constant but hidden value storing the generic component configuration class name
            Descriptor descr = Descriptor.class.cast(node);
            KeyValue compoClassNameKv  = curKeyV.addChild(COMPONENT_CONFIG_CLASS_NAME_KEY);
            compoClassNameKv.setValue(descr.getComponentConfigClassId());
            compoClassNameKv.setType("hidden");
            compoClassNameKv.setDescription("Hidden key describing the generic component configuration class");
        }
      }
      else throw new RuntimeException("unexpected class "+it.getClass().getName());
    }
  }
  
  /**
   * Copies the description and default value only when present, then encodes the field kind as a
   * type string. The first matching instanceof branch wins, and a plain Field matching none leaves
   * the type unset.
   */
  private void mergeFieldToKV(KeyValue newKV, Field field)
  {
    String desc = field.getDescription();
    if(desc != null) newKV.setDescription(desc);
    String defVal = field.getDefaultValue();
    if(defVal != null) newKV.setValue(defVal);
    // These strings are the ones getConfigFieldByType(String) reads back. Adding a field kind
    // needs a branch here and a matching parse there for the round trip.
    if(field instanceof BooleanField) newKV.setType("boolean");
    else if(field instanceof MultiLineStringField) newKV.setType("multilinestring");
    else if(field instanceof EncryptedStringField) newKV.setType("encrypted");
    else if(field instanceof HiddenStringField) newKV.setType("hidden");
    else if(field instanceof EnumField) newKV.setType(getTypeOfEnumField(EnumField.class.cast(field)));
    else if(field instanceof LongField) newKV.setType("numeric");
    else if(field instanceof SuggestedField) newKV.setType(getTypeOfSuggestedField(SuggestedField.class.cast(field)));
    else if(field instanceof StringField) newKV.setType("string");
    else if(field instanceof ConnectorField) newKV.setType(getTypeOfConnectorField(ConnectorField.class.cast(field)));
    else if(field instanceof BuildGroupField) newKV.setType("buildgroup");
    else if(field instanceof SecuritySourceField) newKV.setType(getTypeOfSecuritySourceField(SecuritySourceField.class.cast(field)));
    else if(field instanceof EmbeddedCodeField) newKV.setType(getTypeOfCodeField(EmbeddedCodeField.class.cast(field)));
    else if(field instanceof DataModelClassField) newKV.setType(getTypeOfDataModelClassField(DataModelClassField.class.cast(field)));
    else if(field instanceof DateField) newKV.setType(getTypeOfDateField(DateField.class.cast(field)));
    else if(field instanceof DateTimeField) newKV.setType(getTypeOfDateTimeField(DateTimeField.class.cast(field)));
    else if(field instanceof PathField) newKV.setType("path");
  }
  
  /**
   * A limit of 5 gives "suggested:5", which getSuggestedFieldFromType parses back with
   * Integer.parseInt.
   */
  private String getTypeOfSuggestedField(SuggestedField f) { return "suggested:" + f.getLimit(); }
  /**
   * A null language or MIME type is written as an empty part; language groovy with MIME type
   * text/plain gives "code:groovy@text/plain".
   */
  private String getTypeOfCodeField(EmbeddedCodeField f) { return "code:" + (f.getLanguage()==null ? "" : f.getLanguage()) + "@" + (f.getMime()==null ? "" : f.getMime()); }
  /**
   * Same layout as the code type: build group and data model joined by "@", for example
   * "dmc:bg1@model1".
   */
  private String getTypeOfDataModelClassField(DataModelClassField f) { return "dmc:" + (f.getBuildGroup()==null ? "" : f.getBuildGroup()) + "@" + (f.getDataModel()==null ? "" : f.getDataModel()); }
  /**
   * The format is appended as it stands, for example "date:yyyy-MM-dd". DateTime uses the
   * "datetime:" prefix, which getConfigFieldByType(String) tests before "date:".
   */
  private String getTypeOfDateField(DateField f) { return "date:" + f.getFormat(); }
  private String getTypeOfDateTimeField(DateTimeField f) { return "datetime:" + f.getFormat(); }

  /**
   * Joins possible values with commas after an "enum:" prefix written before the first one, so
   * values A and B give "enum:A,B". A field with no possible values gives an empty result.
   */
  public static String getTypeOfEnumField(EnumField field)
  {
    StringBuilder sb = new StringBuilder();
    for(PossibleValue possible : field.getPossibleValue())
    {
      if(sb.length()==0) sb.append("enum:"); else sb.append(',');
      sb.append(possible.getValue());
    }
    return sb.toString();
  }
  
  /**
   * Reverses getTypeOfConnectorField. After the "connector:" prefix, seven "@"-separated parts
   * give five booleans in the order includeSelf, allowDeployed, allowUndeployed, allowManaged,
   * allowUnmanaged, then the allowed and forbidden class ids. Boolean.parseBoolean yields false
   * for anything but "true", ignoring case.
   */
  private static ConnectorField getConnectorFieldFromType(String type)
  {
    type = type.substring("connector:".length());
    // Pattern.quote makes "@" match literally. Fewer than seven parts makes the array reads below
    // throw ArrayIndexOutOfBoundsException.
    String args[] = type.split(Pattern.quote("@"));
    
    ConnectorField field = new ConnectorField();
    field.includeSelf =              Boolean.parseBoolean(args[0]);
    field.allowDeployed =            Boolean.parseBoolean(args[1]);
    field.allowUndeployed =          Boolean.parseBoolean(args[2]);
    field.allowManaged =             Boolean.parseBoolean(args[3]);
    field.allowUnmanaged =           Boolean.parseBoolean(args[4]);
    field.allowedConnectorClassId =  args[5];
    field.forbiddenConnectorClassId =args[6];
    
    return field;
  }
  
  /**
   * Writes the fields in the exact order the parser reads them, for example
   * "connector:true@true@false@true@true@A@B".
   */
  public static String getTypeOfConnectorField(ConnectorField field)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("connector:");
    sb.append(field.includeSelf);
    sb.append('@');
    sb.append(field.allowDeployed);
    sb.append('@');
    sb.append(field.allowUndeployed);
    sb.append('@');
    sb.append(field.allowManaged);
    sb.append('@');
    sb.append(field.allowUnmanaged);
    sb.append('@');
    sb.append(field.allowedConnectorClassId);
    sb.append('@');
    sb.append(field.forbiddenConnectorClassId);
    return sb.toString();
  }
  
  /**
   * Same scheme with five parts: includeSelf, allowDeployed and allowUndeployed as booleans, then
   * the allowed and forbidden class ids.
   */
  private static SecuritySourceField getSecuritySourceFieldFromType(String type)
  {
    type = type.substring("securitysource:".length());
    String args[] = type.split(Pattern.quote("@"));
    
    SecuritySourceField field = new SecuritySourceField();
    field.includeSelf =                   Boolean.parseBoolean(args[0]);
    field.allowDeployed =                 Boolean.parseBoolean(args[1]);
    field.allowUndeployed =               Boolean.parseBoolean(args[2]);
    field.allowedSecuritySourceClassId =  args[3];
    field.forbiddenSecuritySourceClassId =args[4];
    
    return field;
  }
  
  /**
   * Produces the five-part string read by getSecuritySourceFieldFromType, for example
   * "securitysource:false@true@true@A@B".
   */
  public static String getTypeOfSecuritySourceField(SecuritySourceField field)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("securitysource:");
    sb.append(field.includeSelf);
    sb.append('@');
    sb.append(field.allowDeployed);
    sb.append('@');
    sb.append(field.allowUndeployed);
    sb.append('@');
    sb.append(field.allowedSecuritySourceClassId);
    sb.append('@');
    sb.append(field.forbiddenSecuritySourceClassId);
    return sb.toString();
  }

  /**
   * Gathers a node's fields, then its child nodes, and, for a ComponentNode, either its default
   * child nodes or its descriptors. The combined list is then ordered by sortItems.
   */
  protected static List<Item> getDescriptorItemsSorted(Node desc)
  {
    List<Item> result = new ArrayList<Item>();
    result.addAll(desc.getField());
    result.addAll(desc.getNode());
    
    if(ComponentNode.class.isInstance(desc))
    {
      ComponentNode cnode = ComponentNode.class.cast(desc);
      
      // Default child nodes are used when there is at least one, so recorded sample components
      // replace the type description of a ComponentNode.
      if(cnode.getDefaultNodeValue() != null && cnode.getDefaultNodeValue().getNode().size() != 0)
        result.addAll(cnode.getDefaultNodeValue().getNode());
      else
        result.addAll(cnode.getDescriptor());
    }
    
    sortItems(result);
    return result;
  }
  
  /**
   * Orders items by their ordering value, where 0 means unset. Unset items get numbers past the
   * largest one, in list order: orderings 2, 0, 1, 0 become 2, 3, 1, 4 and sort to 1, 2, 3, 4.
   * Items are changed in place, so the assigned numbers stay on them.
   */
  protected static void sortItems(List<Item> list)
  {
    int maxOrderValue = 0;
    
    for(Item item:list)
    {
      int order = item.getOrdering();
      if (order>maxOrderValue) maxOrderValue = order;
    }
    
    // nothing to sort when no item has a positive ordering
    if(maxOrderValue != 0)
    {
      int nextOrderValue = maxOrderValue;
      
      for(Item item:list)
      {
        if(item.getOrdering()==0) { nextOrderValue++; item.setOrdering(nextOrderValue); }
      }
      
      // Collections.sort is stable, so items with equal ordering keep their list order.
      Collections.sort(list, new Comparator<Item>(){
        public int compare(Item o1, Item o2) { return o1.getOrdering() - o2.getOrdering(); }
      });
    }
  }
  
  /**
   * Fills newKeyV for one node. A ComponentNode is typed "component:" plus its configuration class
   * id and keeps its sorted descriptors. For other nodes, recorded default fields and nodes
   * replace the descriptors as the children to merge, so sampled values show instead of empty
   * descriptors. After merging, a hidden node marks itself and its direct leaf children hidden.
   */
  private void mergeNodeToKV(KeyValue newKeyV, Node node)
  {
    String desc = node.getDescription();
    if(desc != null) newKeyV.setDescription(desc);
    
    List<Item> items = getDescriptorItemsSorted(node);
    
    if(ComponentNode.class.isInstance(node))
    {
      String compoClassName = ComponentNode.class.cast(node).getComponentConfigClassId();
      newKeyV.setType("component:"+compoClassName);
    }
    else
    {
      Node.DefaultFieldValue defaultFieldValue = node.getDefaultFieldValue();
      Node.DefaultNodeValue defaultNodeValue = node.getDefaultNodeValue();
      boolean isArrayNode = node instanceof ArrayNode; // SetterNode is possible too
      // processLevelObject records one kind of default per array, either leaf fields or nodes, so
      // an ArrayNode holding both is rejected.
      if(isArrayNode && defaultFieldValue != null && defaultNodeValue != null)
        throw new RuntimeException("unexpected default Field AND Node in ArrayNode");
      
      List<Field> fields = null;
      List<Node>  nodes = null;
  
      List<Item> values = new ArrayList<Item>();
      if(defaultFieldValue != null)
      {
        fields = defaultFieldValue.getField();
        for(Field f : fields) values.add(f);
      }
      if(defaultNodeValue != null)
      {
        nodes = defaultNodeValue.getNode();
        for(Node n : nodes) values.add(n);
      }
      
      // Without defaults, and unless noForceDefaultLeaf is set, the descriptors themselves stay as
      // children, so a node with no sample data still lists its properties.
      if(values.size() != 0 || noForceDefaultLeaf)
      {
        if(node instanceof SetterNode)
        {
          // completing missing setters values
          HashMap<String,Item> map = new HashMap<String, Item>();
          // Defaults are indexed by name, and a later default overwrites an earlier one of the
          // same name. Each descriptor name without a default is then filled either by the
          // descriptor itself or, under noForceDefaultLeaf, by an empty Field carrying only that
          // name.
          for(Item one:values) map.put(one.getName(), one);
          
          for(Item one : items)
          {
            if(!map.containsKey(one.getName()))
            {
              if(!noForceDefaultLeaf) map.put(one.getName(), one);
              else
              {
                Field onefield = new Field();
                onefield.withName(one.getName());
                map.put(onefield.getName(), onefield);
              }
            }
          }
          // Values are rebuilt in the sorted descriptor order, so the KeyValue children follow the
          // descriptors rather than the order in which defaults were recorded.
          values.clear();
          
          // merging AFTER items are sorted
          for(Item one : items)
          {
            Item val = map.get(one.getName());
            if(val == null) throw new RuntimeException("unexpected null");
            values.add(val);//clear, filling values from map
          }
        }
        else
        {
          // For arrays of component types, the default nodes recorded on each ComponentNode
          // descriptor are appended to the array's values, so nested arrays carry their sample
          // entries.
          if(node instanceof ArrayNode)
          {
            // adding default values for nested arrays
            for(Item one : items)
            {
              if(ComponentNode.class.isInstance(one))
              {
                ComponentNode cNode = ComponentNode.class.cast(one);
                if(cNode.getDefaultNodeValue() != null)
                  values.addAll(cNode.getDefaultNodeValue().getNode());
              }
            }
          }
        }
        // From here on the defaults, not the descriptors, are merged as children.
        items = values;
      }
    }
    
    mergeItemsToKV(newKeyV, items);
    
    // Only direct children without children of their own are marked. Deeper levels are hidden only
    // through their own node's isHidden flag.
    if(node.isHidden)
    {
      newKeyV.setType("hidden");
      for(KeyValue kv : newKeyV.getKeyValue())
        if(kv.getKeyValue().size() == 0) kv.setType("hidden");
    }
  }
  
  /**
   * Builds a fresh KeyValue tree from the root descriptor on each call, with the root itself as
   * the unnamed top level.
   */
  public KeyValue getKeyValue()
  {
    Descriptor node = getDescriptor();
    KeyValue newKeyV = new KeyValue();
    mergeNodeToKV(newKeyV, node);
    return newKeyV;
  }

  /**
   * Same as getKeyValue but with noForceDefaultLeaf set for this call. The finally block resets it
   * even if merging throws, so a later getKeyValue is unaffected.
   */
  public KeyValue getKeyValueNoDefaultArrayValue()
  {
    Descriptor node = getDescriptor();
    KeyValue newKeyV = new KeyValue();
    noForceDefaultLeaf = true;
    try { mergeNodeToKV(newKeyV, node); }
    finally { noForceDefaultLeaf = false; }
    return newKeyV;
  }
  
  /** @return XmlBee Descriptor matching the deserialized object */
  public Descriptor getDescriptor() { return root; }

  /** @return Map from value name to BeeKeyValue object */
  public HashMap<String,KeyValue> getCustomMeta() { return customMeta; }

  public String getLabel() { return title; }
  public String getDescription() { return description; }
  
  /**
   * Creates a new writer on each call, so each call serializes the current state; the writer's own
   * caching spans only that call.
   */
  public String getXml(String className, String componentTypeName, String componentXlsNs)
  { return new XMLGenerator(className, componentTypeName, componentXlsNs).toString(); }
  
  public String getXml(Class<?> klazz, String componentTypeName, String componentXlsNs)
  { return getXml(klazz.getName(), componentTypeName, componentXlsNs); }
  
  /**
   * Serializes with the class name "unknown", root element ConnectorType and the fixed namespace
   * given here.
   */
  public String toString() { return getXml("unknown", "ConnectorType", "exa:com.exalead.mercury.mami.connect.v10"); }
  
  protected int componentNodeDepth = 0;

  /**
   * Builds the whole descriptor at construction time. Without a sample, one is made through the
   * no-argument constructor, and a BeanSample is asked to samplify itself so its properties hold
   * example values. The title comes from the first found of: CVComponentLabel on the component
   * class, then on the configuration class, then PropertyLabel in the same order, else a
   * name-based text.
   */
  public ConfigTypeGenerator(Class<?> componentClass, Class<?> klazz, boolean canBeNull,  Object sample, int componentNodeDepth)
  throws Exception
  {
    this.componentNodeDepth = componentNodeDepth;
    if(klazz == null) throw new NullPointerException("configuration class is null");

    if(sample == null)
    {
      sample = klazz.getDeclaredConstructor().newInstance();
      if(BeanSample.class.isInstance(sample)) BeanSample.class.cast(sample).samplify();
    }

    loader = klazz.getClassLoader();
        
    if(componentClass != null && componentClass.isAnnotationPresent(CVComponentLabel.class))
      title = componentClass.getAnnotation(CVComponentLabel.class).value();
    else if(klazz.isAnnotationPresent(CVComponentLabel.class))
      title = klazz.getAnnotation(CVComponentLabel.class).value();
    else if(componentClass != null && componentClass.isAnnotationPresent(PropertyLabel.class))
      title = componentClass.getAnnotation(PropertyLabel.class).value();
    else if(klazz.isAnnotationPresent(PropertyLabel.class))
      title = klazz.getAnnotation(PropertyLabel.class).value();
    else
      title = componentClass != null ? "Configuration of " + componentClass.getName() : klazz.getName();
    
    // The description follows the same component-then-configuration precedence, but only from
    // PropertyDescription, and stays null otherwise.
    if     (componentClass != null && componentClass.isAnnotationPresent(PropertyDescription.class))
      description= componentClass.getAnnotation(PropertyDescription.class).value();
    else if(klazz.isAnnotationPresent(PropertyDescription.class))
      description= klazz.getAnnotation(PropertyDescription.class).value();
    
    // The root records the configuration class id, and the component class id only when one is
    // given; the root is always mandatory and visible.
    root.withComponentConfigClassId(klazz.getName());
    if(componentClass != null) root.withComponentClassId(componentClass.getName());

    root.withTitle(title);
    root.withDescription(description);
    root.withIsMandatory(true);
    root.withIsHidden(false);
    
    // Walks the setters of klazz with the sample, adding one descriptor per property under root.
    processLevelSetters(root, klazz, sample, canBeNull);
  }
  
  public ConfigTypeGenerator(Class<?> componentClass, Class<?> klazz, boolean canBeNull,  Object sample)
  throws Exception
  { this(componentClass, klazz, canBeNull, sample, 0); }

  public ConfigTypeGenerator(Class<?> componentClass, Class<?> klazz, boolean canBeNull)
  throws Exception
  { this(componentClass, klazz, canBeNull, null); }
  
  public ConfigTypeGenerator(Class<?> componentClass, Class<?> klazz)
  throws Exception { this(componentClass, klazz, false); }

  public ConfigTypeGenerator(Class<?> klazz) throws Exception
  { this(null, klazz); }

  /**
   * Uses the sample's runtime class and the sample itself, so its current values become the
   * recorded defaults instead of those of a newly samplified instance.
   */
  public ConfigTypeGenerator(Object sample) throws Exception
  { this(null, sample.getClass(), false, sample); }
  
  private void checkType(Object value, Class<?> expectedType)
  throws RuntimeException
  {
    if(value != null && expectedType.equals(short.class) && expectedType.equals(int.class) && expectedType.equals(long.class)
      && expectedType.equals(Short.class) && expectedType.equals(Integer.class) && !expectedType.equals(Long.class) &&
      !expectedType.isAssignableFrom(value.getClass()))
      throw new RuntimeException(value.getClass().getName()+" is not an instance of "+expectedType.getName());
  }

  /**
   * Adds one descriptor per public setter of klazz to node. A fresh instance from the no-argument
   * constructor supplies the default inner values, or the sample does when instantiation fails,
   * for instance for an abstract class. Setter order follows an optional static getMethods(),
   * otherwise the order Class.getMethods returns, which the JVM leaves unspecified.
   */
  protected void processLevelSetters(Node node, Class<?> klazz, Object sample, boolean canBeNull)
    throws Exception
  {
    checkType(sample, klazz);
    HashMap<String, Method> protoMethods = new HashMap<String, Method>();
    List<String> propsSortedName = new ArrayList<String>();
    Method m;
    
    Object defaultValue;
    
    // Only InstantiationException falls back to the sample. A class without a no-argument
    // constructor throws NoSuchMethodException from getDeclaredConstructor, and that propagates.
    try { defaultValue = klazz.getDeclaredConstructor().newInstance(); }
    catch(InstantiationException e) { defaultValue = sample; }

    for(Method lm: klazz.getMethods())
    {
      if(Reflection.isSetter(lm))
      {
        if(Log.BLOGGER.isTraceEnabled())
          Log.BLOGGER.trace(Log.getTenantMarker(), "found method in {}: {}", klazz.getName(), lm.getName());
        // The property name is the setter name after "set", so setPort gives Port, which is later
        // used to look up getPort or isPort.
        String propName = lm.getName().substring(3);
        protoMethods.put(propName, lm);
        propsSortedName.add(propName);
      }
    }
    // we tie to possibly found getMethods(), expected to project method list in desired order
    try
    {
      // A public static no-argument getMethods() returning String[] reorders properties: with
      // setters A, B, C found and getMethods returning {"C","A"}, the order becomes C, A, B. A
      // listed name without a setter, or listed twice, throws, as does a non-static method with
      // this signature. Without such a method the order stays unchanged.
      m = klazz.getMethod("getMethods");
      if(m.getParameterTypes().length == 0 && m.getReturnType().equals(String[].class))
      {
        if(!Modifier.isStatic(m.getModifiers())) throw new Exception("not a static method");
        String aProps[] = (String[]) Reflection.invoke(m, null /*is static*/);
        if(aProps != null && aProps.length != 0)
        {
          List<String> propsSortedNameTmp = new ArrayList<String>();
          for(String one : aProps)
          {
            if(!propsSortedName.remove(one)) throw new Exception("Missing set"+one);
            propsSortedNameTmp.add(one);
          }
          for(String remaining : propsSortedName) propsSortedNameTmp.add(remaining);
          propsSortedName = propsSortedNameTmp;
        }
      }
    }
    catch(@SuppressWarnings("unused")
    NoSuchMethodException e0) {}

    // Starts at 1 because processLevelObject treats 0 as no ordering. Each property gets the next
    // number, which sortItems later uses to keep this order.
    int ordering = 1;//descriptor ordering defaults to 0

    for(String one: propsSortedName)
    {
      Method lm = protoMethods.get(one);
      if(lm == null) throw new RuntimeException("Unexpected error while looking at set"+one);
      processLevelMethod(node, klazz, sample, defaultValue, canBeNull, lm, ordering++);
    }
  }
  
  /**
   * Does nothing here. processLevelObject calls it for every ComponentNode it creates, passing the
   * sample cast to Object[].
   */
  protected void handleGenericTypeNode(ComponentNode node, Class<?> klazz, Object[] sample)
  { return; }
  
  /** Returns a sensible JAnnet Field matching the specified bee:KeyValue type */
  private static Field getConfigFieldByType(String type)
  {
    // Parses a type string as written by mergeFieldToKV. Keyword types match ignoring case, except
    // buildgroup and securitysource, which must match exactly; prefixed types go to their own
    // parsers. Any unrecognized string gives a plain Field.
    if (type.equalsIgnoreCase("numeric"))
      return new LongField();
    else if(type.equalsIgnoreCase("boolean"))
      return new BooleanField();
    else if(type.equalsIgnoreCase("path"))
      return new PathField();
    else if(type.startsWith("enum:"))
    {
      // "enum:A,B,C" gives three possible values without descriptions, unlike the annotation form,
      // which copies descriptions too.
      String[] type2 = type.substring("enum:".length()).split(Pattern.quote(","));
      List<PossibleValue> possibleValues = new ArrayList<PossibleValue>();
      for(String v : type2)
        possibleValues.add(new PossibleValue().withValue(v));
      return new EnumField().withPossibleValue(possibleValues);
    }
    else if(type.startsWith("connector:"))
      return getConnectorFieldFromType(type);
    else if(type.startsWith("code:"))
      return getEmbeddedCodeFieldFromType(type);
    else if(type.startsWith("dmc:"))
      return getDataModelClassFieldFromType(type);
    else if(type.startsWith("datetime:"))
      return getDateTimeFieldFromType(type);
    else if(type.startsWith("date:"))
      return getDateFieldFromType(type);
    else if(type.equals("buildgroup"))
      return new BuildGroupField();
    else if(type.startsWith("securitysource:"))
      return getSecuritySourceFieldFromType(type);
    else if(type.equals("securitysource"))
      return new SecuritySourceField();
    else if(type.equalsIgnoreCase("multilinestring"))
      return new MultiLineStringField();
    else if(type.equalsIgnoreCase("encrypted"))
      return new EncryptedStringField();
    else if(type.equalsIgnoreCase("hidden"))
      return new HiddenStringField();
    else if(type.equalsIgnoreCase("string"))
      return new StringField();
    else if(type.startsWith("suggested:"))
      return getSuggestedFieldFromType(type);
    else return new Field();
  }
  
  /**
   * "suggested:5" gives a limit of 5; a non-numeric limit throws NumberFormatException.
   */
  private static Field getSuggestedFieldFromType(String type)
  {
    type = type.substring("suggested:".length());
    int maxValues = Integer.parseInt(type);
    return new SuggestedField().withLimit(maxValues);
  }
  
  /**
   * "code:groovy@text/plain" gives language groovy and MIME type text/plain.
   */
  private static EmbeddedCodeField getEmbeddedCodeFieldFromType(String type)
  {
    type = type.substring("code:".length());
    String args[] = type.split(Pattern.quote("@"));
    
    EmbeddedCodeField field = new EmbeddedCodeField();
    field.setLanguage(args[0]);
    field.setMime(args[1]);
    
    return field;
  }
  
  /**
   * "dmc:bg1@model1" gives build group bg1 and data model model1.
   */
  private static DataModelClassField getDataModelClassFieldFromType(String type)
  {
    DataModelClassField field = new DataModelClassField();
    
    type = type.substring("dmc:".length());
    String args[] = type.split(Pattern.quote("@"));
    
    field.setBuildGroup(args[0]);
    field.setDataModel(args[1]);
    return field;
  }

  /**
   * Everything after the prefix is kept as the format, including further colons, so "date:HH:mm"
   * keeps HH:mm.
   */
  private static DateField getDateFieldFromType(String type)
  {
    DateField field = new DateField();
    type = type.substring("date:".length());
    field.setFormat(type);
    return field;
  }

  private static DateTimeField getDateTimeFieldFromType(String type)
  {
    DateTimeField field = new DateTimeField();
    type = type.substring("datetime:".length());
    field.setFormat(type);
    return field;
  }

  /** Returns a sensible JAnnet EnumField matching the specified bee:KeyValue specification */
  private static Field getConfigFieldByType(EnumFieldType enumFieldType)
  {
    // Copies each PossibleValueType from the annotation with its value and description, in
    // annotation order.
    EnumField field = new EnumField();
    List<PossibleValue> possibleValues = new ArrayList<PossibleValue>();
    for(PossibleValueType pv : enumFieldType.possibleValue())
      possibleValues.add(new PossibleValue().withValue(pv.value()).withDescription(pv.description()));
    field.withPossibleValue(possibleValues);
    return field;
  }
  
  /** Returns a sensible JAnnet Field matching the specified javaMethod classType or annotation */
  public static Field getConfigFieldByType(java.lang.reflect.Method javaMethod)
  {
    // Decides the field kind from the setter's first parameter and the setter's annotations. For a
    // single-valued parameter, a hidden flag set to true wins, then Connector, BeeKeyValueType,
    // EnumFieldType and the rest in the order tested. Only without any of them does the parameter
    // class decide.
    Class<?> parameterClass = javaMethod.getParameterTypes()[0];
    if(!parameterClass.isArray())
    {
      if(javaMethod.isAnnotationPresent(IsHiddenUI.class))
        if(javaMethod.getAnnotation(IsHiddenUI.class).value()) return getConfigFieldByType("hidden");
      if(javaMethod.isAnnotationPresent(Connector.class))
        return getConfigFieldByType(javaMethod.getAnnotation(Connector.class));
      if(javaMethod.isAnnotationPresent(BeeKeyValueType.class))
        return getConfigFieldByType(javaMethod.getAnnotation(BeeKeyValueType.class).value());
      if(javaMethod.isAnnotationPresent(EnumFieldType.class))
        return getConfigFieldByType(javaMethod.getAnnotation(EnumFieldType.class));
      if(javaMethod.isAnnotationPresent(BuildGroup.class))
        return getConfigFieldByType("buildgroup");
      if(javaMethod.isAnnotationPresent(MultiLineString.class))
        return getConfigFieldByType("multilinestring");
      if(javaMethod.isAnnotationPresent(SecuritySource.class))
        return getConfigFieldByType(javaMethod.getAnnotation(SecuritySource.class));
      if(javaMethod.isAnnotationPresent(CodeDescription.class))
        return getConfigFieldByType(javaMethod.getAnnotation(CodeDescription.class));
      if(javaMethod.isAnnotationPresent(DataModelClass.class))
        return getConfigFieldByType(javaMethod.getAnnotation(DataModelClass.class));
      if(javaMethod.isAnnotationPresent(Date.class))
        return getConfigFieldByType(javaMethod.getAnnotation(Date.class));
      if(javaMethod.isAnnotationPresent(DateTime.class))
        return getConfigFieldByType(javaMethod.getAnnotation(DateTime.class));
      if(javaMethod.isAnnotationPresent(WithSuggest.class))
        return getConfigFieldByType(javaMethod.getAnnotation(WithSuggest.class));
      if(javaMethod.isAnnotationPresent(Path.class))
        return getConfigFieldByType(javaMethod.getAnnotation(Path.class));
      return getConfigFieldByType(parameterClass);
    }
    else
    {
      // Array parameters reach here when processLevelObject passes the setter down for the array's
      // elements. Only the annotations tested below describe elements, and any other case gives
      // null.
      if(javaMethod.isAnnotationPresent(Connector.class))
        return getConfigFieldByType(javaMethod.getAnnotation(Connector.class));
      else if(javaMethod.isAnnotationPresent(BuildGroup.class))
        return getConfigFieldByType("buildgroup");
      else if(javaMethod.isAnnotationPresent(MultiLineString.class))
        return getConfigFieldByType("multilinestring");
      else if(javaMethod.isAnnotationPresent(SecuritySource.class))
        return getConfigFieldByType(javaMethod.getAnnotation(SecuritySource.class));
      else if(javaMethod.isAnnotationPresent(WithSuggest.class))
        return getConfigFieldByType(javaMethod.getAnnotation(WithSuggest.class));
      else if(javaMethod.isAnnotationPresent(DataModelClass.class))
        return getConfigFieldByType(javaMethod.getAnnotation(DataModelClass.class));
      else if(javaMethod.isAnnotationPresent(Date.class))
        return getConfigFieldByType(javaMethod.getAnnotation(Date.class));
      else if(javaMethod.isAnnotationPresent(DateTime.class))
        return getConfigFieldByType(javaMethod.getAnnotation(DateTime.class));
      else if(javaMethod.isAnnotationPresent(Path.class))
        return getConfigFieldByType(javaMethod.getAnnotation(Path.class));
      else
        return null;
    }
  }
  
  private static Field getConfigFieldByType(WithSuggest annotation)
  {
    return new SuggestedField().withLimit(annotation.value());
  }
  
  private static EmbeddedCodeField getConfigFieldByType(CodeDescription annotation)
  {
    EmbeddedCodeField field = new EmbeddedCodeField();
    field.setLanguage(annotation.language());
    field.setMime(annotation.mime());
    return field;
  }
  
  private static DataModelClassField getConfigFieldByType(DataModelClass annotation)
  {
    DataModelClassField field = new DataModelClassField();
    field.setBuildGroup(annotation.buildGroup());
    field.setDataModel(annotation.dataModel());
    return field;
  }

  private static DateField getConfigFieldByType(Date annotation)
  {
    DateField field = new DateField();
    field.setFormat(annotation.format());
    return field;
  }

  private static DateTimeField getConfigFieldByType(DateTime annotation)
  {
    DateTimeField field = new DateTimeField();
    field.setFormat(annotation.format());
    return field;
  }

  private static PathField getConfigFieldByType(Path annotation)
  {
    return new PathField();
  }

  /**
   * The annotation's allowSelf value feeds includeSelf.
   */
  private static ConnectorField getConfigFieldByType(Connector annotation)
  {
    ConnectorField field = new ConnectorField();
    field.allowManaged =            annotation.allowManaged();
    field.allowUnmanaged =          annotation.allowUnmanaged();
    field.includeSelf =             annotation.allowSelf();
    field.allowDeployed =           annotation.allowDeployed();
    field.allowUndeployed =         annotation.allowUndeployed();
    field.forbiddenConnectorClassId=annotation.forbiddenClassId();
    field.allowedConnectorClassId = annotation.allowedClassId();
    field.allowEmpty              = annotation.allowEmpty();
    return field;
  }

  private static SecuritySourceField getConfigFieldByType(SecuritySource annotation)
  {
    SecuritySourceField field = new SecuritySourceField();
    field.includeSelf =                     annotation.allowSelf();
    field.allowDeployed =                   annotation.allowDeployed();
    field.allowUndeployed =                 annotation.allowUndeployed();
    field.forbiddenSecuritySourceClassId =  annotation.forbiddenClassId();
    field.allowedSecuritySourceClassId =    annotation.allowedClassId();
    field.allowEmpty                  =     annotation.allowEmpty();
    return field;
  }

  /** Tells whether the field derived from the setter is an encrypted string field. */
  public static boolean isEncryptedMethod(Method javaMethod) {
    // True only when the setter's annotations or parameter class resolve to an
    // EncryptedStringField. Among the mappings here, that happens through a BeeKeyValueType value
    // of "encrypted" on the setter.
    Field configField = getConfigFieldByType(javaMethod);
    return EncryptedStringField.class.isInstance(configField);
  }

  /** Returns a sensible JAnnet Field matching the specified bee:KeyValue specification */
  private static Field getConfigFieldByType(Class<?> parameterClass)
  {
    // Maps a class when no setter annotation applies. A true IsHiddenUI on the class gives a
    // hidden field, and a class-level BeeKeyValueType is decoded with its own list of types. Then
    // come EnumFieldType, String, the integral types, booleans and Code; arrays give null.
    if(!parameterClass.isArray())
    {
      if(parameterClass.isAnnotationPresent(IsHiddenUI.class))
        if(parameterClass.getAnnotation(IsHiddenUI.class).value()) return getConfigFieldByType("hidden");
      
      // Listed types decode as in the string parser; any other value gives a plain Field.
      if(parameterClass.isAnnotationPresent(BeeKeyValueType.class))
      {
        String type = BeeKeyValueType.class.cast(parameterClass.getAnnotation(BeeKeyValueType.class)).value();
        if (type.equalsIgnoreCase("numeric"))
          return new LongField();
        else if(type.equalsIgnoreCase("boolean"))
          return new BooleanField();
        else if(type.equalsIgnoreCase("path"))
          return new PathField();
        else if(type.startsWith("enum:"))
        {
          String[] enumType = type.substring("enum:".length()).split(Pattern.quote(","));
          List<PossibleValue> possibleValues = new ArrayList<PossibleValue>();
          for(String v : enumType)
            possibleValues.add(new PossibleValue().withValue(v));
          return new EnumField().withPossibleValue(possibleValues);
        }
        else if(type.startsWith("connector:"))
          return getConnectorFieldFromType(type);
        else if(type.equalsIgnoreCase("buildgroup"))
          return new BuildGroupField();
        else if(type.equalsIgnoreCase("multilinestring"))
          return new MultiLineStringField();
        else if(type.startsWith("securitysource:"))
          return getSecuritySourceFieldFromType(type);
        else if(type.equalsIgnoreCase("securitysource"))
          return new SecuritySourceField();
        else if(type.startsWith("code:"))
          return getEmbeddedCodeFieldFromType(type);
        else if(type.startsWith("suggested:"))
          return getSuggestedFieldFromType(type);
        else if(type.startsWith("dmc:"))
          return getDataModelClassFieldFromType(type);
        else if(type.startsWith("datetime:"))
        	return getDateTimeFieldFromType(type);
        else if(type.startsWith("date:"))
        	return getDateFieldFromType(type);
        else return new Field();
      }
      if(parameterClass.isAnnotationPresent(EnumFieldType.class))
        return getConfigFieldByType(parameterClass.getAnnotation(EnumFieldType.class));
      if(parameterClass.equals(String.class))
        return new StringField();
      // short, int and long, boxed or not, all become a LongField, which is encoded as "numeric".
      if(parameterClass.equals(short.class) || parameterClass.equals(int.class) || parameterClass.equals(long.class)
        || parameterClass.equals(Short.class) || parameterClass.equals(Integer.class) || parameterClass.equals(Long.class))
          return new LongField();
      if(parameterClass.equals(boolean.class) || parameterClass.equals(Boolean.class))
        return new BooleanField();
      // Code values get an embedded code field whose language and MIME type are empty strings.
      if(parameterClass.equals(Code.class))
        return new EmbeddedCodeField().withLanguage("").withMime("");
      return new Field();
    }
    else
    {
      return null;
    }
  }
  
  /** Generate the XmlBee Descriptor matching the passed setter
   * @param ordering descriptor ordering of the property, 0 for none */
  protected void processLevelMethod(Node node, Class<?> klazz, Object sample, Object defaultValue, boolean canBeNull, java.lang.reflect.Method setter, int ordering)
  throws MandatoryKeyMissingException, Exception
  {
    checkType(sample, klazz);
    checkType(defaultValue, klazz);
    
    if(Reflection.isSetter(setter))
    {
      if(Log.BLOGGER.isTraceEnabled())
        Log.BLOGGER.trace(Log.getTenantMarker(), "found setter {} in {}", setter.getName(), klazz.getName());
      assert setter.getName().substring(0,3).equals("set");
      // The name without the "set" prefix, Port from setPort; getters named get<Name> and then
      // is<Name> are looked up with it.
      String name = setter.getName().substring(3);
      boolean isMandatorySetter = false, isMandatorProp = true;
      
      // Properties are mandatory by default. @IsMandatory(false) sets isMandatorySetter, despite
      // its name, which makes constOrNull true so a null value is accepted; @IsMandatory(true)
      // keeps the default. A parent's canBeNull also makes every nested property nullable.
      if(setter.isAnnotationPresent(IsMandatory.class))
      {
    	  isMandatorProp = setter.getAnnotation(IsMandatory.class).value();
    	  isMandatorySetter = !isMandatorProp;
      }
      boolean constOrNull = canBeNull || isMandatorySetter;
      
      Object startValue = null, defaultInnerValue = null;
      String getterName = "get"+name;
      
      // Values come from the property getter on both objects: the sample's value becomes the
      // recorded default, and the default instance's value goes into the descriptor. With neither
      // object the lookup is skipped and both stay null.
      if(sample != null || defaultValue != null)
      try
      {
        java.lang.reflect.Method getter = klazz.getMethod(getterName);
        if(sample != null) startValue = Reflection.invoke(getter, sample);
        if(defaultValue != null) defaultInnerValue = Reflection.invoke(getter, defaultValue);
      }
      catch(NoSuchMethodException e)
      {
        // For a property Enabled without getEnabled, isEnabled is tried. Its sample result is kept
        // only when it is a Boolean; any other result is dropped and handled as if no getter
        // existed.
        String getterName2 = "is"+name;
        try
        {
          java.lang.reflect.Method getter = klazz.getMethod(getterName2);
          if(sample != null)
          {
            startValue = Reflection.invoke(getter, sample);
            if(startValue != null)
            {
              Class<?> clazz = startValue.getClass();
              if(clazz != boolean.class && clazz != Boolean.class) {startValue = null; throw new NoSuchMethodException("unsuitable isXXX setter");}
            }
          }
          if(defaultValue != null) defaultInnerValue = Reflection.invoke(getter, defaultValue);
        }
        catch(NoSuchMethodException e2)
        {
          //If there is no default value, we might have to throw
          if(startValue == null && !constOrNull)
            throw new MandatoryKeyMissingException("Missing "+klazz.getName()+"."+getterName+"()");
        }
      }
      
      // no value found for a mandatory property
      if(startValue == null && !constOrNull)
        throw new MandatoryKeyMissingException("Missing mandatory value for "+name+"()");
      
      String label = "";
      // Label, hidden flag and description are looked up on the setter in klazz and its
      // superclasses, so annotations on an overridden parent setter still apply. Absent
      // annotations give an empty label, a visible property and an empty description.
      PropertyLabel labelAnnot =  AnnotationsHelper.getMethodAnnotation(PropertyLabel.class, klazz, setter.getName(), setter.getParameterTypes());
      if(labelAnnot != null) { label = labelAnnot.value(); }
      
      boolean isHidden = false;
      IsHiddenUI isHiddenUIAnnot =  AnnotationsHelper.getMethodAnnotation(IsHiddenUI.class, klazz, setter.getName(), setter.getParameterTypes());
      if(isHiddenUIAnnot != null) { isHidden = isHiddenUIAnnot.value(); }

      String description = "";
      PropertyDescription descrAnnot =  AnnotationsHelper.getMethodAnnotation(PropertyDescription.class, klazz, setter.getName(), setter.getParameterTypes());
      if(descrAnnot != null) { description = descrAnnot.value(); }
      
      // The setter's first parameter type drives how processLevelObject describes the property.
      Class<?> parameterClass = setter.getParameterTypes()[0];
      
      // A sample value is first described into a scratch node, and its single resulting node or
      // field is moved into node's default values. This is how sample data reaches mergeNodeToKV;
      // the descriptor itself is built below from the default instance's value.
      if(startValue != null)
      {
        Node node2 = new Node();
        node2.setIsHidden(isHidden);
        processLevelObject(node2, parameterClass, startValue, constOrNull,
          name, label, description, setter, ordering, isHidden);
        
        // One setter yields one item, so more than one node or field in the scratch node throws.
        if(node2.getNode().size() != 0)
        {
          if(node2.getNode().size() != 1) throw new RuntimeException("unexpected multiple values from a single setter");
          // Default lists are created on first use, starting empty.
          if(node.getDefaultNodeValue() == null) node.withDefaultNodeValue(new Node[0]);
          
          for(Node ch : node2.getNode()) node.getDefaultNodeValue().getNode().add(ch);
        }
        if(node2.getField().size() != 0)
        {
          if(node2.getField().size() != 1) throw new RuntimeException("unexpected multiple values from a single setter");
          if(node.getDefaultFieldValue() == null) node.withDefaultFieldValue(new Field[0]);
          
          for(Field f : node2.getField()) node.getDefaultFieldValue().getField().add(f);
        }
      }
      
      // Argument roles shift here: the property name becomes the item name, the label its title,
      // and the description its description. Orderings passed from processLevelSetters start at 1,
      // so the item keeps its setter position.
      processLevelObject(node, parameterClass, defaultInnerValue, constOrNull, name, label, description, setter, ordering, isHidden);
    }
    else if(setter.getName().length() > 3
     && setter.getName().startsWith("get")
     && setter.getParameterTypes().length == 0
     && setter.getReturnType().equals(KeyValue[].class)
     && Modifier.isStatic(setter.getModifiers()))
    {
      // A static no-argument getter returning KeyValue[] is invoked without an instance. Its pairs
      // are copied flat into a new KeyValue stored under the name after "get"; only each entry's
      // key and value are kept, and a null result stores nothing.
      String name = setter.getName().substring(3);
      KeyValue[] metas = (KeyValue[])KeyValue[].class.cast(Reflection.invoke(setter, (Object)null));
      if(metas != null)
      {
        KeyValue kv = new KeyValue();
        for(KeyValue ck : metas) kv.addChild(ck.getKey(), ck.getValue());
        customMeta.put(name, kv);
      }
    }
  }
  
  protected boolean classHasSetters(Class<?> expectedType)
  {
    // Classes that provide a valueOf conversion count as single values, even if they also have
    // setters.
    if(Reflection.hasValueOf(expectedType)) return false;
    return Reflection.hasSetters(expectedType);
  }
  
  protected void processLevelObject(Node node, Class<?> expectedType, Object sampleValueToFillAndCheck, boolean canBeNull,
    String label, String desc, String betterDesc, java.lang.reflect.Method setterIfAvailable, int ordering, boolean isHidden)
    throws MandatoryKeyMissingException, Exception
  {
    checkType(sampleValueToFillAndCheck, expectedType);
    // Parameter roles: label is the item name, desc the title and betterDesc the description. A
    // null value is accepted only when canBeNull is set.
    if(sampleValueToFillAndCheck == null && !canBeNull)
      throw new MandatoryKeyMissingException("Missing mandatory value for "+label+"()");

    // Generic type classes become a ComponentNode, non-array classes without setters a Field,
    // those with setters a SetterNode described recursively, and arrays an ArrayNode.
    if(Reflection.isGenericTypeClass(expectedType))
    {
      ComponentNode cnode = new ComponentNode();
      
      if(label!=null) cnode.withName(label);
      if(desc!=null) cnode.withTitle(desc);
      if(betterDesc!=null) cnode.withDescription(betterDesc);
      if(ordering!=0) cnode.setOrdering(ordering);
      if(isHidden) cnode.setIsHidden(true);
      String typeName = expectedType.getName();
      cnode.setComponentConfigClassId(typeName);
      handleGenericTypeNode(cnode, expectedType, (Object[])sampleValueToFillAndCheck);
      node.getNode().add(cnode);
    }
    else if(!expectedType.isArray())
    {
      if(!classHasSetters(expectedType))
      {
        String value = sampleValueToFillAndCheck != null ? sampleValueToFillAndCheck.toString() : null;
        // The value must survive a round trip through valueOf: for an enum constant RED, toString
        // gives "RED" and valueOf("RED") prints "RED" again. When both strings start with the
        // class name plus "@", the value is replaced by an empty one with a warning; any other
        // mismatch throws.
        if(value != null && Reflection.hasValueOf(expectedType))
        {
          Object afterSet = Reflection.toValueOf(expectedType, value);
          String afterSetStr = afterSet.toString();
          if(!afterSetStr.equals(value))
          {
            String prefix = expectedType.getName()+"@";
            if(afterSetStr.startsWith(prefix) && value.startsWith(prefix))
            {
              if(Log.BLOGGER.isDebugEnabled()) Log.BLOGGER.warn(Log.getTenantMarker(), "Warning: " + expectedType.getName() + "() unserialization result is not consistent: '"+afterSetStr+"' != '"+value+"' ; the "+expectedType.getName()+" class is probably missing a toString() method.");
              value = "";
            }
            else throw new Exception("Error: " + expectedType.getName() + "() unserialization result is not consistent: '"+afterSetStr+"' != '"+value+"'");
          }
        }
        
        // The setter's annotations take priority over the class when a setter is given. For array
        // elements, the setter is passed only when it carries an element-describing annotation.
        Field newField = setterIfAvailable != null ? getConfigFieldByType(setterIfAvailable) : getConfigFieldByType(expectedType);
        assert newField != null;
        if(label != null) newField.withName(label);
        if(desc != null) newField.withTitle(desc);
        if(betterDesc != null) newField.withDescription(betterDesc);
        if(value != null) newField.withDefaultValue(value);
        if(ordering!=0) newField.setOrdering(ordering);
        if(isHidden) newField.setIsHidden(true);
        
        node.getField().add(newField);
      }
      else
      {
        // A nested configuration object becomes a SetterNode, added to node before its own setters
        // are described recursively with the same value and nullability.
        SetterNode snode = new SetterNode();
        if(label!=null) snode.withName(label);
        if(desc!=null) snode.withTitle(desc);
        if(betterDesc!=null) snode.withDescription(betterDesc);
        if(ordering!=0) snode.setOrdering(ordering);
        if(isHidden) snode.setIsHidden(true);
        
        node.getNode().add(snode);
  
        processLevelSetters(snode, expectedType, sampleValueToFillAndCheck, canBeNull);
      }
    }
    else
    {
      Class<?> elementType = expectedType.getComponentType();
      
      // Only these annotations describe each element's field kind, so only with one of them is the
      // setter passed down when elements are described; otherwise the element class decides.
      boolean expectedTypeSingularClass = setterIfAvailable != null && 
        ( setterIfAvailable.isAnnotationPresent(Connector.class)
        || setterIfAvailable.isAnnotationPresent(BuildGroup.class)
        || setterIfAvailable.isAnnotationPresent(MultiLineString.class)
        || setterIfAvailable.isAnnotationPresent(SecuritySource.class)
        || setterIfAvailable.isAnnotationPresent(WithSuggest.class)
        || setterIfAvailable.isAnnotationPresent(DataModelClass.class)
        || setterIfAvailable.isAnnotationPresent(Date.class)
        || setterIfAvailable.isAnnotationPresent(DateTime.class)
        || setterIfAvailable.isAnnotationPresent(Path.class)
        || setterIfAvailable.isAnnotationPresent(CodeDescription.class)
        || setterIfAvailable.isAnnotationPresent(EnumFieldType.class)
        );
      
      // A null array records no default values. The cast needs an array of references, so a
      // non-null primitive array such as int[] throws ClassCastException.
      Object[] sampleInnerValue = (Object[]) sampleValueToFillAndCheck;
      
      ArrayNode anode = new ArrayNode();
      if(label!=null) anode.withName(label);
      if(desc!=null) anode.withTitle(desc);
      if(betterDesc!=null) anode.withDescription(betterDesc);
      if(ordering!=0) anode.setOrdering(ordering);
      if(isHidden) anode.setIsHidden(true);
      
      // ArrayCount fixes the number of entries on the array descriptor.
      if(setterIfAvailable != null && setterIfAvailable.isAnnotationPresent(ArrayCount.class))
        anode.setFixedCount(setterIfAvailable.getAnnotation(ArrayCount.class).value());

      node.getNode().add(anode);
      
      // Decides below whether an example element is built or the whole sample is reused.
      boolean isComponentNode = Reflection.isGenericTypeClass(elementType);
      if(anode instanceof Node && sampleInnerValue != null)
      {
        // Generic element types record no defaults here. Elements with setters, or array elements,
        // record default nodes, and other elements record default fields. Null entries are
        // skipped, so an array {a, null, b} records two defaults.
        boolean hasMultipleInnerValues = !elementType.isArray() && Reflection.isGenericTypeClass(elementType);
        boolean hasInnerInnerValues = !elementType.isArray() && !hasMultipleInnerValues && classHasSetters(elementType);
        boolean hasLeafValues = !elementType.isArray() && !hasInnerInnerValues && !hasMultipleInnerValues;

        if(!hasMultipleInnerValues)
        {
          Node node2 = new Node();
          for(Object sampleItem : sampleInnerValue)
            if(sampleItem != null) processLevelObject(node2, elementType, sampleItem, canBeNull,
             expectedTypeSingularClass ? setterIfAvailable : null);
          if(anode instanceof ArrayNode && node2.getField().size() != 0 && node2.getNode().size() != 0)
            throw new RuntimeException("unexpected produced default Field AND Node in ArrayNode");
          
          if(hasLeafValues) anode.withDefaultFieldValue(node2.getField());
          else anode.withDefaultNodeValue(node2.getNode());
        }
      }
  
  //////////////////////////////////////////////////////////////////////////////////////////////////
  // FILLING AN EXAMPLE THROUGH ONE ITEM AMONG THE SAMPLE VALUE OR USING AN EXPLICIT INSTANCE
  
      Object instValue = null;
      // The element descriptor needs an example value: a fresh instance from the public
      // no-argument constructor, else the first sample entry; without either the method throws.
      // For generic element types the whole sample array is passed on instead.
      if(!isComponentNode)
      {
        try
        {
          // fails when there is no public default constructor
          elementType.getConstructor();
          instValue = elementType.getDeclaredConstructor().newInstance();
        }
        catch(NoSuchMethodException e)
        {
          if(Log.BLOGGER.isDebugEnabled()) Log.BLOGGER.warn(Log.getTenantMarker(), "Warning: " + elementType.getName() + " does not have any default constructor. Will use first sample value as default value.", e);
          if(sampleInnerValue != null && sampleInnerValue.length!=0) instValue = (Object)sampleInnerValue[0];
          else
            throw new MandatoryKeyMissingException("Missing mandatory value for "+label+"() and missing default constructor for "+elementType.getName());
        }
      }
      else instValue = sampleValueToFillAndCheck;
      
      // The element is described as the ArrayNode's unnamed descriptor child, so in KeyValue form
      // array entries are keyed "0", "1" and so on by mergeItemsToKV.
      processLevelObject(anode, elementType, instValue, canBeNull,
        expectedTypeSingularClass ? setterIfAvailable : null);
    }
  }
  
  /**
   * Overloads for calls without ordering or hidden flag. The shorter one also passes no name,
   * title or description, which leaves array elements unnamed.
   */
  protected void processLevelObject(Node node, Class<?> expectedType, Object sampleValueToFillAndCheck, boolean canBeNull,
    String label, String desc, String betterDesc, java.lang.reflect.Method setterIfAvailable)
    throws MandatoryKeyMissingException, Exception
  { processLevelObject(node, expectedType, sampleValueToFillAndCheck, canBeNull, label, desc, betterDesc, setterIfAvailable, 0, false); }
  
  protected void processLevelObject(Node node, Class<?> expectedType, Object sampleValueToFillAndCheck, boolean canBeNull,
    java.lang.reflect.Method setterIfAvailable) throws MandatoryKeyMissingException, Exception
  { processLevelObject(node, expectedType, sampleValueToFillAndCheck, canBeNull, null, null, null, setterIfAvailable, 0, false); }
  
  /** Generate the Bee Descriptor matching the named class */
  public ConfigTypeGenerator(String namedClass) throws Exception
  { this(ClassLoader.getSystemClassLoader(), namedClass); }
  
  public ConfigTypeGenerator(ClassLoader loader, String namedClass) throws Exception
  {
    // Class.forName with initialize set to true runs the class's static initializers before it is
    // reflected on; the one-argument String constructor uses the system class loader.
    this(Class.forName(namedClass, true, loader));
  }
  
  /**
   * The class name com.x.Conf gives "java_com.x.Conf.xml".
   */
  public String getFilename(String klass) { return "java_" + klass + ".xml"; }
  
  /**
   * The ampersand is replaced first, so the entities added afterwards are not escaped again. "--"
   * becomes "-&#45;" so comment text cannot close a comment, and double quotes become single
   * quotes so attribute values cannot end early; a "b" turns into a 'b'.
   */
  protected static String escapeXmlAttr(String value) { return value.replace("&", "&amp;").replace("<", "&lt;").replace("--", "-&#45;").replaceAll(Pattern.quote("\""), "'"); }
  
  /** We need this helper since it is not possible to use 
   * klazz.getMethod(methodName, methodParams).getAnnotation(annotation) to get
   * an annotation that is defined in a super-class, when we are overloading
   * the original method. */
  private static class AnnotationsHelper {
    /**
	 * Returns the annotation of the method of name "methodName" and parameter
	 * types "methodParams" in class "klazz" or any of its superclasses. If the
	 * method is not annotated, return null. If "annotation" is instanciated
	 * with multiple annotations, return the first one found.
	 */
    @SuppressWarnings("unchecked")
    public static <T extends Annotation> T getMethodAnnotation(Class<T> annotation, Class<?> klazz, String methodName, Class<?>... methodParams) throws NoSuchMethodException {
      // getMethod finds only public methods, inherited ones included. When the found method is not
      // annotated, the search repeats on the superclass. Past Object the superclass is null and
      // getMethod throws, and that failure, like any other, returns null.
      try {
        Method method = klazz.getMethod(methodName, methodParams);
        if(method.isAnnotationPresent(annotation)) return method.getAnnotation(annotation);
        else return getMethodAnnotation(annotation, klazz.getSuperclass(), methodName, methodParams);
      } catch(Exception e) {
        return null;
      }
    }
  }

}
