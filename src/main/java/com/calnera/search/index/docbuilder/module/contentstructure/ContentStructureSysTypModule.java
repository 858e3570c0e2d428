/*
 * Builds the Groovy rule that labels a system-type reference, starting from
 * RFLVPMSystemTypeReference objects, as Intermediate, Root, Standalone or Leaf, and stores the
 * label in the object's metas. It asks the rule generator for single-hop paths over system-type
 * instance, PLMCoreInstance and system-type exposition relationships, and emits one flag per path
 * that is true when match finds a hit. It adds a loop that sets isRFLVPMSystemTypeReference when a
 * node reached over an incoming system-type instance has that type in its inheritance. An if/else
 * chain over the flags then picks the label.
 */
package com.calnera.search.index.docbuilder.module.contentstructure;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule.SDCRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.flattening.PathElementMQL.PathElementMQLConnection;
import com.calnera.search.index.helper.StructureGraph.ConnectionType;
import com.calnera.search.index.helper.StructureGraph.DocumentType;

public class ContentStructureSysTypModule extends ContentStructureAbstractModule {

    public ContentStructureSysTypModule(final ISDCRuleGenerator ruleGenerator, final ISDCGraphDescriptor graphDesc) {
        super(ruleGenerator, graphDesc);
    }
    
    @Override
    public String getModuleName() {
        return "ContentStructureSysTyp";
    }
    
    @Override
    public SDCRule[] getSDCRule() throws Exception {
        return this.getSDCRule("contentstructuresystyp", DocumentType.BO, "RFLVPMSystemTypeReference");
    }
    
    @Override
    public String generateContentStructureGroovyCode() throws Exception {
        final String REL_RFLVPMSYSTEMTYPEINSTANCE = "RFLVPMSystemTypeInstance";
        
        String toSysTypInstancePath = this._ruleGen.computeSDCPath(new PathElementMQL[]{new PathElementMQLConnection(
                ConnectionType.TO, DocumentType.BO, null, DocumentType.REL, REL_RFLVPMSYSTEMTYPEINSTANCE)});
        String fromSysTypInstancePath = this._ruleGen.computeSDCPath(new PathElementMQL[]{new PathElementMQLConnection(
                ConnectionType.FROM, DocumentType.BO, null, DocumentType.REL, REL_RFLVPMSYSTEMTYPEINSTANCE)});

        final String REL_PLMCOREINSTANCE = "PLMCoreInstance";
        String toPlmCoreInstancePath = this._ruleGen.computeSDCPath(new PathElementMQL[]{new PathElementMQLConnection(
                ConnectionType.TO, DocumentType.BO, null, DocumentType.REL, REL_PLMCOREINSTANCE)});
        String fromPlmCoreInstancePath = this._ruleGen.computeSDCPath(new PathElementMQL[]{new PathElementMQLConnection(
                ConnectionType.FROM, DocumentType.BO, null, DocumentType.REL, REL_PLMCOREINSTANCE)});

        // Only the TO side is built for exposition instances.
        final String REL_RFLVPMSYSTEMTYPEEXPOSITIONINSTANCE = "RFLVPMSystemTypeExpositionInstance";
        String toSysTypExpositionInstancePath = this._ruleGen.computeSDCPath(new PathElementMQL[]{new PathElementMQLConnection(
                ConnectionType.TO, DocumentType.BO, null, DocumentType.REL, REL_RFLVPMSYSTEMTYPEEXPOSITIONINSTANCE)});

        // This path has two hops: across an incoming RFLVPMSystemTypeInstance relationship, then
        // from that relationship to a business object, with an empty type name on the second hop.
        PathElementMQL[] sysTypReferencePath = new PathElementMQL[]{
                new PathElementMQLConnection(ConnectionType.TO, DocumentType.BO, null, DocumentType.REL, REL_RFLVPMSYSTEMTYPEINSTANCE),
                new PathElementMQLConnection(ConnectionType.FROM, DocumentType.REL, null, DocumentType.BO, "")
        };
        
        StringBuilder gRules = new StringBuilder();
        
        // Have To Systyp Instances
        gRules.append(  "boolean hasToSysTypInstance = "
                            + String.format("(match(it, \"%s\").size() > 0)", toSysTypInstancePath) + ";\n");
        gRules.append(  "boolean hasFromSysTypInstance = "
                            + String.format("(match(it, \"%s\").size() > 0)", fromSysTypInstancePath) + ";\n");

        // Have To PLM Core Instances
        gRules.append(  "boolean hasToPlmCoreInstance = "
                            + String.format("(match(it, \"%s\").size() > 0)", toPlmCoreInstancePath) + ";\n");
        gRules.append(  "boolean hasFromPlmCoreInstance = "
                            + String.format("(match(it, \"%s\").size() > 0)", fromPlmCoreInstancePath) + ";\n");
        
        // Have To Systyp Exposition Instances
        gRules.append(  "boolean hasToSysTypExpoInstance = "
                            + String.format("(match(it, \"%s\").size() > 0)", toSysTypExpositionInstancePath) + ";\n\n");

        // From RFLVPMSystemTypeReference
        gRules.append(  "boolean isRFLVPMSystemTypeReference = false;\n");
        // The generated loop walks that path and must declare node, which the if reads. The
        // closing brackets at levels 1 and 0 must balance the blocks the loop opens.
        gRules.append(  this._ruleGen.createGroovyForLoop(0, sysTypReferencePath));
        final String TYPE_RFLVPMSYSTEMTYPEREFERENCE = "RFLVPMSystemTypeReference";
        // The type name is converted by the graph descriptor before it is quoted, and contains on
        // the inheritance list accepts any node whose inheritance includes that type.
        final String type_RFLVPMSystemTypeReference = this._graphDesc.createNodeType(DocumentType.BO, TYPE_RFLVPMSYSTEMTYPEREFERENCE);
        gRules.append(  "\t" + "if(node.getTypeInheritance().contains(\"" + type_RFLVPMSystemTypeReference + "\")){" + "\n");
        gRules.append(  "\t\t" + "isRFLVPMSystemTypeReference = true;" + "\n");
        // Leaves the loop once the flag is set.
        gRules.append(  "\t\t" + "break;" + "\n");
        gRules.append(  this._ruleGen.createGroovyClosingBracket(1));
        gRules.append(  this._ruleGen.createGroovyClosingBracket(0) + "\n");

        // Set Right Content Structure Description with metas
        gRules.append("if " + "(hasToSysTypInstance && hasFromSysTypInstance && isRFLVPMSystemTypeReference)" + "\n");
        gRules.append("\tvalue = \"Intermediate\";" + "\n");
        gRules.append("else if " + "((!hasToPlmCoreInstance && hasFromPlmCoreInstance) || (hasToSysTypExpoInstance && hasFromSysTypInstance) || (hasToSysTypInstance && hasFromSysTypInstance && !isRFLVPMSystemTypeReference))" + "\n");
        gRules.append("\tvalue = \"Root\";" + "\n");
        // This branch is reached only when no earlier branch matched. For example, a TO exposition
        // instance with no FROM PLMCoreInstance and no FROM system-type instance gives Standalone,
        // while a TO PLMCoreInstance alone gives Leaf.
        gRules.append("else if " + "((!hasToPlmCoreInstance && !hasFromPlmCoreInstance) || (hasToSysTypExpoInstance && !hasFromPlmCoreInstance) || (hasToSysTypInstance && !isRFLVPMSystemTypeReference))" + "\n");
        gRules.append("\tvalue = \"Standalone\";" + "\n");
        gRules.append("else " + "\n" );
        gRules.append("\tvalue = \"Leaf\";" + "\n" + "\n");

        // The lowercased meta key, contentstructuresystyp, equals the attribute name given in
        // getSDCRule.
        final String morphism = "ContentStructuresystyp";
        gRules.append("it.metas.\"" + morphism.toLowerCase() + "\" = value;" + "\n" );
        

        return gRules.toString();
    }
}
