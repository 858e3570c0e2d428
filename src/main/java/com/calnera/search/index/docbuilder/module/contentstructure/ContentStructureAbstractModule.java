/*
 * Shared base for modules that label an object's place in a structure by generating one rule from
 * Groovy code. A subclass supplies the Groovy text and calls getSDCRule with an attribute name and
 * a start type, and the rule generator turns these into the rule. The IModule hooks for claiming,
 * pushing and applying do nothing useful here.
 */
package com.calnera.search.index.docbuilder.module.contentstructure;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule.SDCRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.calnera.search.index.impl.Record;

import java.util.ArrayList;
import java.util.List;

public abstract class ContentStructureAbstractModule extends AbsModule{

    protected ContentStructureAbstractModule(final ISDCRuleGenerator ruleGenerator, final ISDCGraphDescriptor graphDesc) {
        super(ruleGenerator, graphDesc);
    }

    public SDCRule[] getSDCRule(final String attributeName, final DocumentType docType, final String startType) throws Exception {
        List<SDCRule> rules = new ArrayList<SDCRule>();
        SDCRule rule = this._ruleGen.createRuleFromGroovyCode(attributeName, docType, startType, this.generateContentStructureGroovyCode());
        // When the generator returns a null rule, the result is an empty array rather than an
        // array holding null.
        if(rule != null){
            rules.add(rule);
        }
        return rules.toArray(new SDCRule[rules.size()]);
    }
    public abstract String generateContentStructureGroovyCode() throws Exception;
    
    /**
     * This always returns false, and the three-argument variant in AbsModule delegates here, so
     * these modules never claim an object through isApplying.
     */
    @Override
    public boolean isApplying(final DocumentType docType, final Record record) {
        return false;
    }
    
    @Override
    public StructureModule.PushingFilter doPush(final DocumentType docType, final Record record) {
        // Returns null rather than one of the PushingFilter constants, so callers get no push
        // decision from these modules.
        return null;
    }
    
    @Override
    public void apply(final DocumentType docType, final Record record, final Document doc) throws Exception {

    }


}
