/*
 * Marks a record's document as unavailable for the FTS service when its revision, after trimming,
 * equals a banned value; the only one listed is "0". apply does all the work through the
 * "revision" select data and AvailableService.removeAvailability. The rule, applicability and push
 * hooks return null or false.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RootFolderFilteringModule extends AbsModule {
	
	private final Logger logger = LoggerFactory.getLogger(RootFolderFilteringModule.class);

	   /**
	    * Compared with equals against the trimmed revision, so only whole-string matches count.
	    */
	   private static final List<String> BANNED_REVISION = new ArrayList<String>();
	   static {
		   BANNED_REVISION.add("0");
	   }

	   /**
	    * Constructor.
	    *
	    * @param rg
	    *           Rule Generating Service.
	    * @param gd
	    *           Graph Descriptor Service.
	    */
	   public RootFolderFilteringModule(final ISDCRuleGenerator rg,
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

		   final String revision = record.getSelectData("revision");
			// The emptiness test runs on the untrimmed value: "  " passes it, trims to "", and
			// matches nothing.
			if ( (revision != null && ! revision.isEmpty()) ) {
				for (final String i : BANNED_REVISION) {
				    // Trimming lets " 0 " match "0", while "00" or "0.1" do not. The break stops
				    // after the first match, so removeAvailability is called at most once per
				    // record.
				    if ( i.equals( revision.trim() ) ) {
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
	      return "Root Folder Filtering";
	   }
	}
