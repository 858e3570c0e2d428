/*
 * Marks a record's document as unavailable for the FTS service when the record's name exactly
 * equals one of a fixed set of account names. apply reads the "name" select data and, on a match,
 * calls AvailableService.removeAvailability on the Document. The rule, applicability and push
 * hooks return null or false, and the module name is null.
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

import java.util.ArrayList;
import java.util.List;

public class PersonFilteringModule extends AbsModule {
	   /**
	    * Matched with List.contains, so the comparison is whole-string and case-sensitive:
	    * "Corporate" matches, while "corporate" and "Corporate Admin" do not.
	    */
	   private static final List<String> _BANNED = new ArrayList<String>();
	   static {
	      _BANNED.add("SLMInstallerAdmin");
	      _BANNED.add("3DIndexAdminUser");
	      _BANNED.add("ENOVIA_CLOUD");
	      _BANNED.add("User Agent");
	      _BANNED.add("Corporate");
	      _BANNED.add("Service Creator");
	   }

	   /**
	    * Constructor.
	    *
	    * @param rg
	    *           Rule Generating Service.
	    * @param gd
	    *           Graph Descriptor Service.
	    */
	   public PersonFilteringModule(final ISDCRuleGenerator rg,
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

			final String name = record.getSelectData("name");

			// Null or empty names are skipped without lookup, so the document keeps its FTS
			// availability.
			if ( (name != null && ! name.isEmpty()) ) {
				 // A single contains check means at most one removeAvailability call per record.
				 if (_BANNED.contains(name)) {
					 AvailableService.removeAvailability(AvailableService.Service.FTS, document);
				 }
			}
	   }

	   /**
	    * {@inheritDoc}
	    */
	   @Override
	   public String getModuleName() {
	      return null;
	   }
	}
