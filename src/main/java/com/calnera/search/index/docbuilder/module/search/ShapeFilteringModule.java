/*
 * Marks a record's document as unavailable for the FTS service when its PLMEntity.V_usage value
 * equals one of the strings in StructureSearch.BANNED_V_USAGE. apply reads that attribute value
 * from the Record and calls AvailableService.removeAvailability on a match. The rule,
 * applicability and push hooks return null or false.
 */
package com.calnera.search.index.docbuilder.module.search;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.AvailableService;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

public class ShapeFilteringModule extends AbsModule {
   /**
    * Constructor.
    *
    * @param rg
    *           Rule Generating Service.
    * @param gd
    *           Graph Descriptor Service.
    */
   public ShapeFilteringModule(final ISDCRuleGenerator rg,
         final ISDCGraphDescriptor gd) {
      super(rg, gd);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public StructureRule.SDCRule[] getSDCRule() throws Exception {
      return null;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isApplying(final StructureGraph.DocumentType type,
         final Record record) {
      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public StructureModule.PushingFilter doPush(final StructureGraph.DocumentType type,
         final Record record) {
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void apply(final StructureGraph.DocumentType type,
         final Record record, final Document document) throws Exception {

      final String usage = record.getSelectData("attribute[PLMEntity.V_usage].value");
		// A null or empty usage skips the check and leaves the document's availability unchanged.
		if ( (usage != null && ! usage.isEmpty()) ) {
			final String[] BANNED_V_USAGE = StructureSearch.BANNED_V_USAGE;
			for (final String objectType : BANNED_V_USAGE) {
				// contentEquals requires the same characters in full, case-sensitive, so a usage
				// that only contains a banned string does not match. The break ensures a single
				// removeAvailability call even if the array lists the same usage twice.
				if (usage.contentEquals(objectType)) {
					AvailableService.removeAvailability(AvailableService.Service.FTS, document);
					break;
				}
			}
		}
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getModuleName() {
      return "Shape Filtering";
   }
}
