/*
 * Decides which records take part in the 3D expand and marks their search documents as available
 * for the EXPAND_3D service. isApplying accepts every relation, and accepts business objects only
 * when their type derives from an LP abstract reference. computeExpandType then picks the
 * ExpandType from the type hierarchy, and apply acts on that result. The module adds no SDC rules
 * and sends every document to the CV. Subclasses override computeExpandType and apply to change
 * the rules.
 */
package com.calnera.search.index.docbuilder.module.expand;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.helper.Utils;
import com.lanvebex.search.index.rule.StructureRule.SDCRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.AvailableService;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule.PushingFilter;
import com.calnera.search.index.docbuilder.module.expand.StructureExpand.ExpandType;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.calnera.search.index.impl.Record;

import matrix.db.Context;

/**
 * 
 *         Class implementing basic expand metadata and do the availability.
 * 
 */
public class BasicExpandModule extends AbsModule {
  
	/**
	 * Only this constructor sets _ctx, and _ctx is the context that every Utils.typeDerivedOf
	 * check is given.
	 */
	public BasicExpandModule( Context ctx, 
			                    ISDCRuleGenerator generator, 
			                    ISDCGraphDescriptor graphDescriptor) {
		super(generator, graphDescriptor);
		this._ctx = ctx;
	}
	
	/**
	 * Leaves _ctx as AbsModule sets it. DECExpandModule uses this constructor.
	 */
	public BasicExpandModule(ISDCRuleGenerator generator, ISDCGraphDescriptor graphDescriptor) {
		super(generator, graphDescriptor);
	}	
	
	@Override
	public SDCRule[] getSDCRule() throws Exception {
		// Returns null instead of an empty array, so this module adds no structure rules.
		return null;
	}

	/**
	 * is applying only on BO and REL
	 */
  @Override
  public boolean isApplying
  (DocumentType docType, Record document) {
    // Every relation passes at this point, and the real filtering happens later in
    // computeExpandType. A relation of any other type gets INVALID there, and apply does nothing
    // with it.
    if (docType == DocumentType.REL ) {
      return true;
    } else if (docType == DocumentType.BO) {
      String strType = document.getSelectData("type");
      // A business object with a missing or empty type is rejected before the type-hierarchy
      // lookup runs.
      if (strType == null || strType.isEmpty()) {
        return false;
      }
      // If the lookup fails, the exception is swallowed and the method falls through to the final
      // return false.
      try {
        final String[] ARR_EXPANDTYPES = new String[] {"LPAbstract3DRepReference", "LPAbstractReference"};
        return Utils.typeDerivedOf(this._ctx, docType, strType, ARR_EXPANDTYPES);
      } catch (Exception e)
      { /* Ignore exception */ 
      }
    }
    return false;
  }

	/**
	 * Always push forward !
	 */
	@Override
	public PushingFilter doPush(DocumentType docType, Record document) {
		return PushingFilter.PUSH_IN_CV;
	}

	/**
   * Makes the document available for the 3D expand for every valid expand type.
	 */
	@Override
	public void apply(	DocumentType docType,
        					    Record document,
        					    Document spsDocument) throws Exception {
		// The mapping from type to action is kept in computeExpandType, so subclasses can change
		// the classification without touching this switch.
		ExpandType expandType = computeExpandType(docType, document);
		switch (expandType) {
    case INVALID: // DEC: Use this value to do nothing, not an error !
      break;
		case INST:
		case INST_WITH_NO_MATRIX:
		case REPINST:
		case REP:
		case REF:
			this.makeItAvailable(spsDocument);
			break;
		default:
			// Reached only for an ExpandType value that none of the cases above list.
			throw new Exception("[BasicExpandModule] expandType unvalid uri:" + spsDocument.getUri());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.calnera.search.index.docbuilder.module.AbsModule#getModuleName()
	 */
	@Override
	public String getModuleName() {
		return "BasicExpandModule";
	}

	/* 
	 * Computes the expand type from the type of the record
	 */
	protected ExpandType computeExpandType(DocumentType docType, Record document)
	{
		String strType = document.getSelectData("type");
		ExpandType expandType = ExpandType.INVALID;

		try {
			switch (docType) {
			case REL:
				// The 3DRep check runs first, so a type that derives from both base types is
				// classed REPINST and not INST.
				if (Utils.typeDerivedOf(this._ctx, DocumentType.REL, strType, 
						"LPAbstract3DRepInstance")) {  //specific to instance
					expandType = ExpandType.REPINST;
				} else if (Utils.typeDerivedOf(this._ctx, DocumentType.REL, strType, 
						"LPAbstractInstance")) {
					expandType = ExpandType.INST;
				}
				break;
			case BO:
				// The same order holds for business objects: a 3DRep reference is classed REP
				// before the plainer REF check runs.
				if (Utils.typeDerivedOf(this._ctx, DocumentType.BO, strType, 
						"LPAbstract3DRepReference")) {
					expandType = ExpandType.REP;
				} else if (Utils.typeDerivedOf(this._ctx, DocumentType.BO, strType, 
						"LPAbstractReference")) {
					expandType = ExpandType.REF;
				}
				break;
			default:
				expandType = ExpandType.INVALID;
				break;
			}
		}
		catch (Exception e) {
		  // A failed type lookup is treated like an unknown type, so apply skips the document and
		  // raises no error.
		  expandType = ExpandType.INVALID;
		}

		return expandType;
	}

	/**
	 * Makes the document available for the 3D expand
	 */
	protected void makeItAvailable(Document spsDocument) throws Exception {
		// Registers the whole search document with the EXPAND_3D service. It is used by this class
		// and by DECExpandModule.
		AvailableService.makeDocumentAvailable(AvailableService.Service.EXPAND_3D, spsDocument);
	}
}
