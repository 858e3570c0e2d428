package com.calnera.search.index.docbuilder.module;

import com.lanvebex.search.index.rule.StructureRule.SDCRule;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.module.StructureModule.PushingFilter;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.calnera.search.index.impl.Record;

import java.util.Map;

/**
 * A module's doPush answer is a StructureModule.PushingFilter. When several answers are combined
 * with mergePushingFilters, the highest priority wins, so a single PUSH_IN_CV outweighs any number
 * of NO_PUSH answers.
 */
public interface IModule {
    
    /**
     * Declares Exception, so a failure while building the rules reaches the caller.
     */
    SDCRule[] getSDCRule() throws Exception;

    /*
     * Prior to take charge of an object a module could answer that it is able to do so.
     * Use this method for instance to decide between this module or another one.
     * The decision should not be taken upon object required fields
     */
    boolean isApplying(DocumentType docType, Record record);

    /*
     * Prior to take charge of an object a module could answer that it is able to do so.
     * Use this method for instance to decide between this module or another one.
     * The decision may be taken upon object required fields
     */
    boolean isApplying(DocumentType docType, Record record, Map<Object, Object> requestItem);

    /*
     * Ask the module if it want to refine the SDC selection or push the object data in CV.
     */
    PushingFilter doPush(DocumentType docType, Record record);

    /*
     * Apply the module to add info. It can be from any system.
     */
    void apply(DocumentType docType, Record record, Document doc) throws Exception;

    /*
     * The module name. It should be kept short.
     */
    String getModuleName();

}
