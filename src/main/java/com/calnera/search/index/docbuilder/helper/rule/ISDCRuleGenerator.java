package com.calnera.search.index.docbuilder.helper.rule;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.StructureGraph;
import com.lanvebex.search.index.rule.StructureRule;

import java.util.Collection;
import java.util.List;

/**
 * Generates the consolidation server rules.
 */
public interface ISDCRuleGenerator {

    /**
     * @return the graph descriptor giving the node types of the rules
     */
    ISDCGraphDescriptor getGraphDescriptor();

    /**
     * @return the graph matching expression of an MQL path
     */
    String computeSDCPath(List<PathElementMQL> path) throws Exception;

    /**
     * Creates a rule that, on the documents of the given types, copies the source metas of the documents
     * reached through the path (the document itself for an empty path) to the target metas.
     */
    StructureRule.SDCRule createRuleAddMetas(String ruleName, StructureGraph.DocumentType documentType, Collection<String> types,
            String[] sourceMetas, String[] targetMetas, List<PathElementMQL> path) throws Exception;
}
