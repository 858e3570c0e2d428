/*
 * Marks a record's document as unavailable for the FTS service when the record's primary file name
 * contains a banned substring; the only one listed is "ConceptMap_". All the work happens in
 * apply. It reads the attribute from the Record and, on a match, calls
 * AvailableService.removeAvailability on the Document. The rule, applicability and push hooks
 * return null or false.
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

public class ConceptMapFilteringModule extends AbsModule {
	   /**
	    * Entries are substrings, not whole names: apply matches each one anywhere inside the
	    * primary file name.
	    */
	   private static final List<String> _BANNED = new ArrayList<String>();
	   static {
	      _BANNED.add("ConceptMap_");
	   }

	   /**
	    * Constructor.
	    *
	    * @param rg
	    *           Rule Generating Service.
	    * @param gd
	    *           Graph Descriptor Service.
	    */
	   public ConceptMapFilteringModule(final ISDCRuleGenerator rg,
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
			final String primaryFileName = record.getSelectData("attribute[PLMDMTDocument.V_PrimaryFileName]");

			// A null or empty file name is skipped, so the document keeps its availability.
			if ( (primaryFileName != null && ! primaryFileName.isEmpty()) ) {
				for (final String banned : _BANNED) {
				    // indexOf finds the substring at any position: for "part_ConceptMap_3.xml" it
				    // returns 5, which is at least 0, so the document loses FTS. There is no
				    // break, so a name that matches several entries triggers one call per match.
				    if (primaryFileName.indexOf(banned) >= 0) {
				          AvailableService.removeAvailability(AvailableService.Service.FTS, document);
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
