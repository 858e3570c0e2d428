/*
 * Builds declarative rules that copy metas onto documents, always with the create/update context
 * and the JSON mime type. Each given type becomes a node type through the inherited graph
 * descriptor. The MQL path becomes the graph matching expression, and source and target metas are
 * paired by position.
 */
package com.lanvebex.search.index.rule.generator.json;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.StructureGraph;
import com.lanvebex.search.index.rule.StructureRule;
import com.lanvebex.search.index.rule.generator.AbsSDCRuleGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Generates the declarative rules written as JSON files for the consolidation server processors.
 */
public class JsonRuleGenerator extends AbsSDCRuleGenerator {

    public JsonRuleGenerator(ISDCGraphDescriptor graphDescriptor) {
        super(graphDescriptor);
    }

    @Override
    public StructureRule.SDCRule createRuleAddMetas(String ruleName, StructureGraph.DocumentType documentType, Collection<String> types,
            String[] sourceMetas, String[] targetMetas, List<PathElementMQL> path) throws Exception {
        // Metas are paired by index, so arrays of different lengths are rejected before any rule
        // is built. For example, 2 sources for 3 targets throws "2 source metas for 3 target
        // metas".
        if (sourceMetas.length != targetMetas.length) {
            throw new Exception("Rule '" + ruleName + "': " + sourceMetas.length + " source metas for " + targetMetas.length + " target metas");
        }
        final List<String> processedTypes = new ArrayList<>();
        for (String type : types) {
            processedTypes.add(graphDescriptor.createNodeType(documentType, type));
        }
        final StructureRule.SDCRule rule = new StructureRule.SDCRule(ruleName, StructureRule.RuleContext.CREATE_UPDATE,
                StructureRule.MimeType.JSON, processedTypes, computeSDCPath(path));
        // addMeta keys on the target name. A target repeated in targetMetas therefore keeps only
        // its last source, at the position where it was first added.
        for (int i = 0; i < sourceMetas.length; i++) {
            rule.addMeta(sourceMetas[i], targetMetas[i]);
        }
        return rule;
    }
}
