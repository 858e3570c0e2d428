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

import java.util.ArrayList;
import java.util.List;

public class LogicalDeleteFilteringModule extends AbsModule {
	   private static final List<String> BANNED_INTERFACES = new ArrayList<String>();
	   static {
		   BANNED_INTERFACES.add("DeletedItemInterface");
	   }

	   /**
	    * Constructor.
	    *
	    * @param rg
	    *           Rule Generating Service.
	    * @param gd
	    *           Graph Descriptor Service.
	    */
	   public LogicalDeleteFilteringModule(final ISDCRuleGenerator rg,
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

			final String interfaces = record.getSelectData("interface");

			if ( (interfaces != null && ! interfaces.isEmpty()) ) {
				// interfaces are separated by the BEL character
				for (final String i : interfaces.split("\u0007")) {
				    if ( BANNED_INTERFACES.contains(i) ) {
					   AvailableService.removeAvailability(AvailableService.Service.FTS, document);
					   return;
					 }
				 }
			}
	   }

	   /**
	    * {@inheritDoc}
	    */
	   @Override
	   public String getModuleName() {
	      return "LogicalDeleteFilteringModule";
	   }
	}
