/*
 * Contributes a single Groovy-based rule that visits each PlmParameter object reached from a
 * business object through a ParameterAggregation or ParameterUsage relation. For each one it
 * builds a #SEP#-separated description of the parameter and adds typed per-parameter metas.
 * getSDCRule assembles the Groovy source as text. The helpers addInAllPLMParam, addMeta and
 * createBooleanConditionRangeProp emit repeated fragments, and the inherited _ruleGen supplies the
 * loop, meta and bracket snippets. The three enums fix which interface names map to which
 * parameter types, which field metas are read, and which range-property codes count as set. The
 * record-level hooks return false or null, and apply has an empty body.
 */
package com.calnera.search.index.docbuilder.module.search;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.PLMParamDataModel;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.helper.StructureIndex;
import com.calnera.search.index.impl.Record;

import java.util.ArrayList;
import java.util.List;

public class PLMParamModule extends AbsModule {

   /**
    * Separator written between fields of the aggregated parameter string. It is emitted raw inside
    * quoted Groovy literals, and as a ready-quoted literal through SEP_JAVA.
    */
   public static final String SEP = "#SEP#";

   /**
    * Constructor.
    * @param rg Rule Generating Service.
    * @param gd Graph Descriptor Service.
    */
   public PLMParamModule(final ISDCRuleGenerator rg,
         final ISDCGraphDescriptor gd) {
      super(rg, gd);
   }

   /**
    * Maps a parameter interface name to its type. The constant order sets the order of the
    * generated if/else-if chain. An entry with a null or empty interface name becomes the plain
    * else branch, so DOUBLE catches every interface not named above. Such an entry has to stay
    * last, since an else-if placed after a bare else would not form valid Groovy.
    */
   public enum PLMParam {
      STRING(PLMParamDataModel.PLMParamType.STRING, "StringParameter"),
      INTEGER(PLMParamDataModel.PLMParamType.INTEGER, "IntegerParameter"),
      BOOLEAN(PLMParamDataModel.PLMParamType.BOOLEAN, "BooleanParameter"),
      DOUBLE(PLMParamDataModel.PLMParamType.DOUBLE, null);

      PLMParam(final PLMParamDataModel.PLMParamType plmParamType, final String itfName) {
         this._plmParamType = plmParamType;
         this._itfName = itfName;
      }

      private final PLMParamDataModel.PLMParamType _plmParamType;
      private final String _itfName;

      public String getItfName() {
         return this._itfName;
      }

      public String getPrefix() {
         return this._plmParamType.getPrefix();
      }

      public boolean isValue() {
         return this._plmParamType.isValue();
      }

      /**
       * Returns the constant name of the underlying PLMParamType, e.g. "STRING" for STRING, which
       * becomes the first field of the aggregated string.
       */
      public String getName() {
         return this._plmParamType.name();
      }
   }

   /**
    * The field metas read from each parameter node. Each one carries the resolved CV name used to
    * read the node's meta, and a suffix appended to the meta prefix when a typed meta is written.
    */
   public enum PLMParamFieldDefinition {
      VALUE(PLMParamDataModel.PLMParamField.VALUE, "plmparam.value"),
      MIN(PLMParamDataModel.PLMParamField.MIN, "plmparam.min"),
      MAX(PLMParamDataModel.PLMParamField.MAX, "plmparam.max"),
      MIN_RANGE_PROP(PLMParamDataModel.PLMParamField.MIN_RANGE_PROP, "plmparam.minrangeprop"),
      MAX_RANGE_PROP(PLMParamDataModel.PLMParamField.MAX_RANGE_PROP, "plmparam.maxrangeprop"),
      VALUE_SET(PLMParamDataModel.PLMParamField.VALUE_SET, "plmparam.valueset"),
      TITLE(PLMParamDataModel.PLMParamField.TITLE, "plmparam.title"),
      DISPLAY_UNIT(PLMParamDataModel.PLMParamField.DISPLAY_UNIT, "plmparam.displayunit");

      PLMParamFieldDefinition(final PLMParamDataModel.PLMParamField plmParamField, final String sdcName) {
         this._plmParamField = plmParamField;
         // The CV name is resolved once, when the enum class is initialized, so getCVName runs at
         // that point and not on each rule build.
         this._sdcName = StructureIndex.getCVName(sdcName);
      }

      private final PLMParamDataModel.PLMParamField _plmParamField;
      private final String _sdcName;

      /**
       * CV Name.
       * @return CV Name.
       */
      public String getSDCName() {
         return this._sdcName;
      }

      /**
       * Suffix.
       * @return Suffix.
       */
      public String getCVSuffix() {
         return this._plmParamField.getName();
      }
   }

   /**
    * Range-property codes as stored on a parameter. Only indexed codes let a min or max be
    * written, so NOT_VALUED ("0") suppresses them.
    */
   public enum PLMParamRangeProperty {
      NOT_VALUED(0, false),
      INCLUSIVE(1, true),
      EXCLUSIVE(2, true),
      INCLUSIVE_NOT_SETTABLE(3, true),
      EXCLUSIVE_NOT_SETTABLE(4, true),
      ;

      PLMParamRangeProperty(final int val, final boolean isIndexed) {
         this._value = val;
         this._isIndexed = isIndexed;
      }

      private final int _value;
      private final boolean _isIndexed;

      public boolean isIndexed() {
         return this._isIndexed;
      }

      /**
       * Decimal text of the code, which the generated Groovy compares as a string, e.g. "2" for
       * EXCLUSIVE.
       */
      public String getEnumValue() {
         return Integer.toString(this._value);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public StructureRule.SDCRule[] getSDCRule() throws Exception {

      // Resolved CV name of the interface meta; the generated loop skips any node whose value for
      // it is empty.
      final String ITF_NAME_CV = StructureIndex.getCVName("plmparam.itf");
      // Quoted forms for splicing into Groovy source: SEP_JAVA yields the literal "#SEP#" with its
      // quotes, and UNDERSCORE yields "__".
      final String SEP_JAVA = "\"" + SEP + "\"";
      final String UNDERSCORE = "\"__\"";

      // Exactly one rule is returned; all parameter handling lives in its Groovy body.
      final StructureRule.SDCRule[] ret = new StructureRule.SDCRule[1];

      // Setup
         final List<String> relType = new ArrayList<>();
         relType.add("ParameterAggregation");
         relType.add("ParameterUsage");

         final List<String> bo = new ArrayList<>();
         bo.add("PlmParameter");

         // Two hops: from a BO to a relation of either listed type, then from that relation to a
         // BO of type PlmParameter.
         final PathElementMQL[] pathElements = new PathElementMQL[] {
               new PathElementMQL.PathElementMQLConnection(StructureGraph.ConnectionType.FROM, StructureGraph.DocumentType.BO, null, StructureGraph.DocumentType.REL, relType),
               new PathElementMQL.PathElementMQLConnection(StructureGraph.ConnectionType.TO, StructureGraph.DocumentType.REL, relType, StructureGraph.DocumentType.BO, bo)
         };

      // Main Code
         final StringBuilder sb = new StringBuilder();

         // doc
            sb.append(this._ruleGen.createGroovyForLoop(0, pathElements));
            sb.append("\n");

         // check if empty
            sb.append(this._ruleGen.createGroovyIfNodeSingleMetaIsEmpty(1, ITF_NAME_CV));
            // Emitted inside the loop opened above, so a parameter without an interface name is
            // skipped before any variable is set.
            sb.append("\t\tcontinue;\n");
            sb.append(this._ruleGen.createGroovyClosingBracket(1));
            sb.append("\n");

         // itf
            sb.append("\tString itf = ");
            sb.append(this._ruleGen.createGroovyGetSingleMeta(ITF_NAME_CV));
            sb.append(";\n");
            sb.append("\n");
            // tmp accumulates the aggregated string and metaPrefixBuilder the typed meta-name
            // prefix. Both are declared inside the loop body, so values never carry over between
            // parameters.
            sb.append("\tStringBuilder tmp = new StringBuilder();\n");
            sb.append("\tStringBuilder metaPrefixBuilder = new StringBuilder();\n");
            sb.append("\n");
            sb.append("\tboolean isValue = false;\n");
            sb.append("\n");

            boolean cond = true;
            // Emits one branch per PLMParam in declaration order. The result reads: if
            // (itf.contentEquals("StringParameter")) {...} else if (..."IntegerParameter") {...}
            // else if (..."BooleanParameter") {...} else {...}, where the last block belongs to
            // DOUBLE.
            for (final PLMParam plmParam : PLMParam.values()) {
               if (cond) {
                  sb.append("\t");
                  cond = false;
               } else {
                  sb.append("\telse ");
               }

               final String itf  = plmParam.getItfName();
               if (itf != null && ! itf.isEmpty()) {
                  sb.append("if (itf");
                  sb.append(".contentEquals(\"");
                  sb.append(itf);
                  sb.append("\")) ");
               }

               sb.append("{\n");
               sb.append("\n");

               // isValue
                  if (plmParam.isValue()) {
                     // isValue later decides whether the min and max fields are emitted. For types
                     // whose isValue is true, the range fields are left out of both the string and
                     // the metas.
                     sb.append("\t\tisValue = true;\n");
                  } else {
                     sb.append("\t\tisValue = false;\n");
                  }

               // value
                  sb.append("\t\ttmp.append(\"");
                  sb.append(plmParam.getName());
                  sb.append("\");\n");

                  sb.append("\t\tmetaPrefixBuilder.append(\"");
                  sb.append(plmParam.getPrefix());
                  sb.append("\");\n");

               sb.append("\n");
               sb.append("\t}\n");

               cond = false;
            }

            sb.append("\n");

         // general cv
            sb.append("\ttmp.append(");
            sb.append(SEP_JAVA);
            sb.append(");\n");

            sb.append("\ttmp.append(itf);\n");

            sb.append("\n");
            sb.append("\tmetaPrefixBuilder.append(itf);\n");

            sb.append("\tmetaPrefixBuilder.append(");
            sb.append(UNDERSCORE);
            sb.append(");\n");
            sb.append("\n");

         // Title
            addInAllPLMParam(1, sb, "title", PLMParamFieldDefinition.TITLE);
            sb.append("\n");

            // escaping title
               sb.append("\tStringBuilder titleEscaped = new StringBuilder(title.length());\n");
               sb.append("\tfor (int i=0 ; i<title.length() ; i++) {\n\n");
               sb.append("\t\tint charCode = title.codePointAt(i);\n\n");
               sb.append("\t\tif ( (charCode >= 97 && charCode <= 122) || (charCode >= 65 && charCode <= 90) || (charCode >= 48 && charCode <= 57) ) {\n"); // a-z A-Z 0-9
               sb.append("\t\t\ttitleEscaped.append(title.charAt(i));\n");
               sb.append("\t\t} else {\n\n");
               sb.append("\t\t\ttitleEscaped.append('_');\n");
               sb.append("\t\t\ttitleEscaped.append(charCode);\n");
               sb.append("\t\t\ttitleEscaped.append('_');\n");
               sb.append("\t\t}\n");
               sb.append("\t}\n\n");

            sb.append("\tmetaPrefixBuilder.append(titleEscaped.toString());\n");

            sb.append("\tmetaPrefixBuilder.append(");
            sb.append(UNDERSCORE);
            sb.append(");\n");
            sb.append("\n");

         // Display Unit
            addInAllPLMParam(1, sb, "displayUnit", PLMParamFieldDefinition.DISPLAY_UNIT);
            sb.append("\n");
            // The final prefix is type prefix + interface + "__" + escaped title + "__". The
            // display unit goes into the aggregated string only and does not affect the prefix.
            sb.append("\tString metaPrefix = metaPrefixBuilder.toString();\n");
            sb.append("\n");

         // Value Set
            addInAllPLMParam(1, sb, "valueSet", PLMParamFieldDefinition.VALUE_SET);
            sb.append("\n");

            // Value
               addInAllPLMParam(1, sb, "value", PLMParamFieldDefinition.VALUE);
               sb.append("\n");

               // A value meta is written only when the value is present and the value-set flag is
               // exactly "TRUE". In other cases only the aggregated string records the value.
               sb.append("\tif (!value.isEmpty() && valueSet.contentEquals(\"TRUE\")) {\n");
               sb.append("\n");
               // Generates metaName = metaPrefix + the VALUE suffix, and adds the node's VALUE
               // meta under that name.
               addMeta(2, sb, "metaName", "metaPrefix", PLMParamFieldDefinition.VALUE);
               sb.append("\t}\n");

            sb.append("\n");

            sb.append("\tif(!isValue) {\n");
            sb.append("\n");

            // Min, Max
               sb.append("\t\tString metaPrefixInt = \"");
               sb.append(PLMParam.INTEGER.getPrefix());
               sb.append("\" + itf + ");
               sb.append(UNDERSCORE);
               sb.append(" + titleEscaped.toString() + ");
               sb.append(UNDERSCORE);
               sb.append(";\n");
               sb.append("\n");

               // MIN
                  addInAllPLMParam(2, sb, "minRangeProp", PLMParamFieldDefinition.MIN_RANGE_PROP);
                  sb.append("\n");

                  addInAllPLMParam(2, sb, "min", PLMParamFieldDefinition.MIN);
                  sb.append("\n");

                  // The generated test is true only if min is non-empty and minRangeProp is one of
                  // the indexed codes "1" to "4". With "0" or an empty code, neither the min nor
                  // its range property is stored as a meta, though both still appear in the
                  // aggregated string.
                  sb.append("\t\tif(!min.isEmpty() && (");
                  sb.append(createBooleanConditionRangeProp("minRangeProp"));
                  sb.append(")) {\n");

                  sb.append("\n");
                  addMeta(3, sb, "metaNameMin", "metaPrefix", PLMParamFieldDefinition.MIN);
                  sb.append("\n");
                  addMeta(3, sb, "metaNameMinRangeProp", "metaPrefixInt", PLMParamFieldDefinition.MIN_RANGE_PROP);
                  sb.append("\t\t}\n");

               sb.append("\n");

               // MAX
                  addInAllPLMParam(2, sb, "maxRangeProp", PLMParamFieldDefinition.MAX_RANGE_PROP);
                  sb.append("\n");

                  addInAllPLMParam(2, sb, "max", PLMParamFieldDefinition.MAX);
                  sb.append("\n");

                  // Same rule as for min: both max metas are written together or not at all.
                  sb.append("\t\tif(!max.isEmpty() && (");
                  sb.append(createBooleanConditionRangeProp("maxRangeProp"));
                  sb.append(")) {\n");

                  sb.append("\n");
                  addMeta(3, sb, "metaNameMax", "metaPrefix", PLMParamFieldDefinition.MAX);
                  sb.append("\n");
                  addMeta(3, sb, "metaNameMaxRangeProp", "metaPrefixInt", PLMParamFieldDefinition.MAX_RANGE_PROP);
                  sb.append("\t\t}\n");

               sb.append("\n");

            sb.append("\t}\n");

         // it.meta
            sb.append("\n");
            // Adds the whole aggregated string with += to the meta named by
            // StructureSearch.META_CV_ALLPLMPARAM, once per parameter node.
            sb.append("\tit.metas.\"");
            sb.append(StructureSearch.META_CV_ALLPLMPARAM);
            sb.append("\" += tmp.toString();\n");
         // Closes the loop opened by createGroovyForLoop at level 0.
         sb.append(this._ruleGen.createGroovyClosingBracket(0));

         // The generated source is passed with the rule name "PLMParam", document type CUSTO and
         // the identifier "aggrPLMParameter".
         ret[0] = this._ruleGen.createRuleFromGroovyCode("PLMParam", StructureGraph.DocumentType.CUSTO, "aggrPLMParameter", sb.toString());
      return ret;
   }

   /**
    * Emits a Groovy String variable set to "", overwritten with the node's single meta when that
    * meta is not empty, then appends SEP and the variable to tmp. The separator is appended
    * unconditionally, so an empty field still occupies its slot. With a null builder, a null or
    * empty name, or a null definition, it emits nothing. tabs sets the indentation of the
    * declaration and the appends; the assignment sits one level deeper.
    */
   private void addInAllPLMParam(final int tabs, final StringBuilder sb, final String name, final PLMParamFieldDefinition ads) {
      if ( ! (sb == null || name == null || name.isEmpty() || ads == null) ) {
         for (int i=0 ; i<tabs ; i++) {
            sb.append("\t");
         }
         sb.append("String ");
         sb.append(name);
         sb.append(" = \"\";\n");
         sb.append(this._ruleGen.createGroovyIfNodeSingleMetaNotEmpty(tabs, ads.getSDCName()));
         for (int i=0 ; i<tabs+1 ; i++) {
            sb.append("\t");
         }
         sb.append(name);
         sb.append(" = ");
         sb.append(this._ruleGen.createGroovyGetSingleMeta(ads.getSDCName()));
         sb.append(";\n");
         sb.append(this._ruleGen.createGroovyClosingBracket(tabs));
         sb.append("\n");
         for (int i=0 ; i<tabs ; i++) {
            sb.append("\t");
         }
         sb.append("tmp.append(\"");
         sb.append(SEP);
         sb.append("\");\n");
         for (int i=0 ; i<tabs ; i++) {
            sb.append("\t");
         }
         sb.append("tmp.append(");
         sb.append(name);
         sb.append(");\n");
      }
   }

   /**
    * Emits two Groovy lines. The first sets a String named varName to the named prefix variable
    * plus the field's CV suffix; the second is an it.metas."$varName" += line. The $ makes Groovy
    * interpolate the variable, so the meta key is built when the rule runs. The added value is
    * re-read from the node meta, not taken from the local field variable.
    */
   private void addMeta(final int tabs, final StringBuilder sb, final String varName, final String metaPrefixName, final PLMParamFieldDefinition ads) {
      for (int i=0 ; i<tabs ; i++) {
         sb.append("\t");
      }

      sb.append("String ");
      sb.append(varName);
      sb.append(" = ");
      sb.append(metaPrefixName);
      sb.append(" + \"");
      sb.append(ads.getCVSuffix());
      sb.append("\";\n");

      for (int i=0 ; i<tabs ; i++) {
         sb.append("\t");
      }
      sb.append("it.metas.\"$");
      sb.append(varName);
      sb.append("\" += ");
      sb.append(this._ruleGen.createGroovyGetSingleMeta(ads.getSDCName()));
      sb.append(";\n");
   }

   /**
    * Builds an OR of contentEquals tests for each indexed range property, in enum order. With the
    * current constants and "minRangeProp" it yields minRangeProp.contentEquals("1") || ... ||
    * minRangeProp.contentEquals("4"). A null or empty name returns null.
    */
   private String createBooleanConditionRangeProp(final String varName) {
      if ( ! (varName == null || varName.isEmpty()) ) {
         final StringBuilder sb = new StringBuilder();
         boolean cond = true;
         for (final PLMParamRangeProperty plmParamRangeProperty : PLMParamRangeProperty.values()) {
            if (plmParamRangeProperty.isIndexed()) {
               if ( ! cond) {
                  sb.append(" || ");
               }
               sb.append(varName);
               sb.append(".contentEquals(\"");
               sb.append(plmParamRangeProperty.getEnumValue());
               sb.append("\")");
               cond = false;
            }
         }
         return sb.toString();
      }
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isApplying(final StructureGraph.DocumentType type, final Record record) {
      // Returns false for every type and record.
      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public StructureModule.PushingFilter doPush(final StructureGraph.DocumentType type, final Record record) {
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void apply(final StructureGraph.DocumentType type, final Record record, final Document document) throws Exception {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getModuleName() {
      return "PLMParam";
   }

}
