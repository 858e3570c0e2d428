/*
 * Holds the graph descriptor shared by the rule generators. It implements the path conversion of
 * the generator interface, leaving subclasses to create the rules.
 */
package com.lanvebex.search.index.rule.generator;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.calnera.search.index.flattening.PathElementMQL;

import java.util.List;

/**
 * Base of the rule generators: the graph descriptor giving the node types and the paths.
 */
public abstract class AbsSDCRuleGenerator implements ISDCRuleGenerator {

    protected final ISDCGraphDescriptor graphDescriptor;

    protected AbsSDCRuleGenerator(ISDCGraphDescriptor graphDescriptor) {
        this.graphDescriptor = graphDescriptor;
    }

    @Override
    public ISDCGraphDescriptor getGraphDescriptor() {
        return graphDescriptor;
    }

    @Override
    public String computeSDCPath(List<PathElementMQL> path) throws Exception {
        return SDCRuleGeneratorHelper.computeSDCPath(graphDescriptor, path);
    }
}
