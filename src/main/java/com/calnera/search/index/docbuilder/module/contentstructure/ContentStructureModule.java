/*
 * Builds the Groovy rule that labels a VPMReference object as Intermediate, Root, Standalone or
 * Leaf from its PLMCoreInstance relationships alone, and stores the label in its metas. The rule
 * generator supplies two single-hop paths, TO and FROM. The script turns each into a flag that is
 * true when match finds a hit, then picks the label from the two flags.
 */
package com.calnera.search.index.docbuilder.module.contentstructure;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule.SDCRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.flattening.PathElementMQL.PathElementMQLConnection;
import com.calnera.search.index.helper.StructureGraph.ConnectionType;
import com.calnera.search.index.helper.StructureGraph.DocumentType;

public class ContentStructureModule extends ContentStructureAbstractModule {

    public ContentStructureModule(final ISDCRuleGenerator ruleGenerator, final ISDCGraphDescriptor graphDesc) {
        super(ruleGenerator, graphDesc);
    }
    
    @Override
    public String getModuleName() {
        return "ContentStructure";
    }
    
    @Override
    public SDCRule[] getSDCRule() throws Exception {
        return this.getSDCRule("contentstructure", DocumentType.BO, "VPMReference");
    }
    
    @Override
    public String generateContentStructureGroovyCode() throws Exception {
        final String REL_PLMCOREINSTANCE = "PLMCoreInstance";
        
        // TO and FROM variants over the same relationship type feed the two flags that the chain
        // tests.
        String toPlmCoreInstancePath = this._ruleGen.computeSDCPath(new PathElementMQL[]{new PathElementMQLConnection(
                ConnectionType.TO, DocumentType.BO, null, DocumentType.REL, REL_PLMCOREINSTANCE)});
        String fromPlmCoreInstancePath = this._ruleGen.computeSDCPath(new PathElementMQL[]{new PathElementMQLConnection(
                ConnectionType.FROM, DocumentType.BO, null, DocumentType.REL, REL_PLMCOREINSTANCE)});

        StringBuilder gRules = new StringBuilder();
        
        // Have To PLM Core Instances
        gRules.append(  "boolean hasToPlmCoreInstance = "
                            + String.format("(match(it, \"%s\").size() > 0)", toPlmCoreInstancePath) + ";\n");
        gRules.append(  "boolean hasFromPlmCoreInstance = "
                            + String.format("(match(it, \"%s\").size() > 0)", fromPlmCoreInstancePath) + ";\n\n");

        // Set Right Content Structure Description with metas
        gRules.append("if " + "(hasToPlmCoreInstance && hasFromPlmCoreInstance)" + "\n");
        gRules.append("\tvalue = \"Intermediate\";" + "\n");
        gRules.append("else if " + "(!hasToPlmCoreInstance && hasFromPlmCoreInstance)" + "\n");
        gRules.append("\tvalue = \"Root\";" + "\n");
        gRules.append("else if " + "(!hasToPlmCoreInstance && !hasFromPlmCoreInstance)" + "\n");
        gRules.append("\tvalue = \"Standalone\";" + "\n");
        gRules.append("else " + "\n" );
        gRules.append("\tvalue = \"Leaf\";" + "\n" + "\n");

        // Lowercased, the meta key is contentstructureprd, which differs in text from the
        // attribute name passed to getSDCRule.
        final String morphism = "ContentStructureprd";
        gRules.append("it.metas.\"" + morphism.toLowerCase() + "\" = value;" + "\n" );
        
        return gRules.toString();
    }
}
