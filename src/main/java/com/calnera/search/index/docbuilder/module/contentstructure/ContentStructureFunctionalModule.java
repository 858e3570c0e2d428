/*
 * Builds the Groovy rule that labels a functional reference, starting from
 * RFLPLMFunctionalAbstractReference objects, as Intermediate, Root, Standalone or Leaf, and stores
 * that label in the object's metas. generateContentStructureGroovyCode asks the rule generator for
 * single-hop relationship paths. For each path it emits a flag that is true when match finds at
 * least one hit. It then adds a loop that checks whether a node reached over an incoming flow
 * instance has RFLPLMFlowReference in its inheritance. Finally it writes an if/else chain over
 * those flags, and the base class wraps the text into one rule.
 */
package com.calnera.search.index.docbuilder.module.contentstructure;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule.SDCRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.flattening.PathElementMQL.PathElementMQLConnection;
import com.calnera.search.index.helper.StructureGraph.ConnectionType;
import com.calnera.search.index.helper.StructureGraph.DocumentType;

public class ContentStructureFunctionalModule extends ContentStructureAbstractModule {

    public ContentStructureFunctionalModule(final ISDCRuleGenerator ruleGenerator, final ISDCGraphDescriptor graphDesc) {
        super(ruleGenerator, graphDesc);
    }
    
    @Override
    public String getModuleName() {
        return "ContentStructureFunctional";
    }
    
    @Override
    public SDCRule[] getSDCRule() throws Exception {
        // The attribute name equals the lowercased meta key that the generated script writes at
        // its end.
        return this.getSDCRule("contentstructurefct", DocumentType.BO, "RFLPLMFunctionalAbstractReference");
    }
    
    @Override
    public String generateContentStructureGroovyCode() throws Exception {
        final String REL_RFLPLMFUNCTIONALINSTANCE = "RFLPLMFunctionalInstance";
        
        // Each path is a single hop from the object across one relationship type on the TO or FROM
        // side, so its flag tests whether at least one such relationship exists on that side.
        String toFunctionalInstancePath = this._ruleGen.computeSDCPath(new PathElementMQL[]{new PathElementMQLConnection(
                ConnectionType.TO, DocumentType.BO, null, DocumentType.REL, REL_RFLPLMFUNCTIONALINSTANCE)});
        String fromFunctionalInstancePath = this._ruleGen.computeSDCPath(new PathElementMQL[]{new PathElementMQLConnection(
                ConnectionType.FROM, DocumentType.BO, null, DocumentType.REL, REL_RFLPLMFUNCTIONALINSTANCE)});

        final String REL_RFLPLMFLOWINSTANCE = "RFLPLMFlowInstance";
        String toFlowInstancePath = this._ruleGen.computeSDCPath(new PathElementMQL[]{new PathElementMQLConnection(
                ConnectionType.TO, DocumentType.BO, null, DocumentType.REL, REL_RFLPLMFLOWINSTANCE)});
        String fromFlowInstancePath = this._ruleGen.computeSDCPath(new PathElementMQL[]{new PathElementMQLConnection(
                ConnectionType.FROM, DocumentType.BO, null, DocumentType.REL, REL_RFLPLMFLOWINSTANCE)});

        final String REL_PLMCOREINSTANCE = "PLMCoreInstance";
        String toPlmCoreInstancePath = this._ruleGen.computeSDCPath(new PathElementMQL[]{new PathElementMQLConnection(
                ConnectionType.TO, DocumentType.BO, null, DocumentType.REL, REL_PLMCOREINSTANCE)});
        String fromPlmCoreInstancePath = this._ruleGen.computeSDCPath(new PathElementMQL[]{new PathElementMQLConnection(
                ConnectionType.FROM, DocumentType.BO, null, DocumentType.REL, REL_PLMCOREINSTANCE)});
        

        // Only the TO side is built for exposition and communication instances, and the chain
        // below never tests a FROM flag for them.
        final String REL_RFLPLMFLOWEXPOSITIONINSTANCE = "RFLPLMFlowExpositionInstance";
        String toFlowExpositionInstancePath = this._ruleGen.computeSDCPath(new PathElementMQL[]{new PathElementMQLConnection(
                ConnectionType.TO, DocumentType.BO, null, DocumentType.REL, REL_RFLPLMFLOWEXPOSITIONINSTANCE)});

        final String REL_RFLPLMFUNCTIONALCOMMUNICATIONINSTANCE = "RFLPLMFunctionalCommunicationInstance";
        String toFunctionalCommunicationInstancePath = this._ruleGen.computeSDCPath(new PathElementMQL[]{new PathElementMQLConnection(
                ConnectionType.TO, DocumentType.BO, null, DocumentType.REL, REL_RFLPLMFUNCTIONALCOMMUNICATIONINSTANCE)});

        // This path has two hops: across an incoming RFLPLMFlowInstance relationship, then from
        // that relationship to a business object, with an empty type name on the second hop.
        PathElementMQL[] flowReferencePath = new PathElementMQL[]{
                new PathElementMQLConnection(ConnectionType.TO, DocumentType.BO, null, DocumentType.REL, REL_RFLPLMFLOWINSTANCE),
                new PathElementMQLConnection(ConnectionType.FROM, DocumentType.REL, null, DocumentType.BO, "")
        };
        
        StringBuilder gRules = new StringBuilder();
        
        // Have To Functional Instances
        gRules.append(  "boolean hasToFunctionalInstance = "
                            + String.format("(match(it, \"%s\").size() > 0)", toFunctionalInstancePath) + ";\n");
        gRules.append(  "boolean hasFromFunctionalInstance = "
                            + String.format("(match(it, \"%s\").size() > 0)", fromFunctionalInstancePath) + ";\n");

        // Have To Flow Instances
        gRules.append(  "boolean hasToFlowInstance = "
                            + String.format("(match(it, \"%s\").size() > 0)", toFlowInstancePath) + ";\n");
        gRules.append(  "boolean hasFromFlowInstance = "
                            + String.format("(match(it, \"%s\").size() > 0)", fromFlowInstancePath) + ";\n");

        // Have To PLM Core Instances
        gRules.append(  "boolean hasToPlmCoreInstance = "
                            + String.format("(match(it, \"%s\").size() > 0)", toPlmCoreInstancePath) + ";\n");
        gRules.append(  "boolean hasFromPlmCoreInstance = "
                            + String.format("(match(it, \"%s\").size() > 0)", fromPlmCoreInstancePath) + ";\n");
        
        // Have To Flow Exposition Instances
        gRules.append(  "boolean hasToFlowExpositionInstance = "
                            + String.format("(match(it, \"%s\").size() > 0)", toFlowExpositionInstancePath) + ";\n");

        // Have To Functional Communication Instances
        gRules.append(  "boolean hasToFunctionalCommunicationInstance = "
                            + String.format("(match(it, \"%s\").size() > 0)", toFunctionalCommunicationInstancePath) + ";\n\n");

        // From RFLPLMFlowReference
        gRules.append(  "boolean isTypeFlowReference = false;\n");
        // The generated loop walks the two-hop path. The if below reads a variable named node,
        // which the loop text has to declare, and the two closing brackets that follow must
        // balance the blocks the loop opens.
        gRules.append(  this._ruleGen.createGroovyForLoop(0, flowReferencePath));
        final String TYPE_RFLPLMFLOWREFERENCE = "RFLPLMFlowReference";
        // The literal type name is converted by the graph descriptor before it is quoted into the
        // script. The test uses contains on the inheritance list, so any node whose inheritance
        // includes that type counts.
        final String type_RFLPLMFlowReference = this._graphDesc.createNodeType(DocumentType.BO, TYPE_RFLPLMFLOWREFERENCE);
        gRules.append(  "\t" + "if(node.getTypeInheritance().contains(\"" + type_RFLPLMFlowReference + "\")){" + "\n");
        gRules.append(  "\t\t" + "isTypeFlowReference = true;" + "\n");
        // Leaves the loop once a match has set the flag, since further nodes cannot change it.
        gRules.append(  "\t\t" + "break;" + "\n");
        gRules.append(  this._ruleGen.createGroovyClosingBracket(1));
        gRules.append(  this._ruleGen.createGroovyClosingBracket(0) + "\n");

        // Set Right Content Structure Description with metas
        gRules.append("if " + "((hasToFunctionalInstance && hasFromFunctionalInstance) || (hasToFlowInstance && hasFromFlowInstance && isTypeFlowReference))" + "\n");
        gRules.append("\tvalue = \"Intermediate\";" + "\n");
        gRules.append("else if " + "((!hasToPlmCoreInstance && hasFromPlmCoreInstance) || (hasToFlowExpositionInstance && hasFromFlowInstance) || (hasToFlowInstance && hasFromFlowInstance && !isTypeFlowReference))" + "\n");
        gRules.append("\tvalue = \"Root\";" + "\n");
        // Once the earlier branches fail, any TO communication instance makes the object
        // Standalone. An object that fails every test is Leaf, for example one with only a TO
        // PLMCoreInstance and no flow or communication instances.
        gRules.append("else if " + "((!hasToPlmCoreInstance && !hasFromPlmCoreInstance) || (hasToFlowExpositionInstance && !hasFromPlmCoreInstance) || (hasToFlowInstance && !isTypeFlowReference) || (hasToFunctionalCommunicationInstance))" + "\n");
        gRules.append("\tvalue = \"Standalone\";" + "\n");
        gRules.append("else " + "\n" );
        gRules.append("\tvalue = \"Leaf\";" + "\n" + "\n");

        final String morphism = "ContentStructurefct";
        // Writes the label under the meta key contentstructurefct, which is the lowercased
        // morphism string.
        gRules.append("it.metas.\"" + morphism.toLowerCase() + "\" = value;" + "\n" );
        

        return gRules.toString();
    }
}
