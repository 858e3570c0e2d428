/*
 * Adapts the 3D expand to CAD data: computeExpandType classifies business objects by their CAD
 * type and relations by the types at their from and to ends. apply makes only INST,
 * INST_WITH_NO_MATRIX and REF documents available, and skips representations. isApplying and
 * doPush come unchanged from BasicExpandModule. The type lists below are the shared vocabulary for
 * all of these checks.
 */
package com.calnera.search.index.docbuilder.module.expand;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.helper.Utils;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.module.expand.StructureExpand.ExpandType;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.calnera.search.index.impl.Record;

import matrix.util.StringList;

/**
 * 
 *         Class implementing DEC Expand metadata and do the availability.
 * 
 */
public class DECExpandModule extends BasicExpandModule {

  // BO CADType
  final static private String[] BO_Part_CATIAEmbeddedComponent_Product = new String[]{"MCAD Component", "MCAD Assembly"};
  /**
   * This list is used both for the CGR viewer check on business objects and for the from end of
   * Viewable relations.
   */
  final static private String[] BO_PART_CGR_V4_SHAPE_SWCOMPINST = new String[]{"MCAD Component", "CATIA V4 Model", "CATIA CGR", "CATShape"};  
  /**
   * The widest business-object list. It accepts a BO as REF, and both ends of process, analysis,
   * drawing and representation relations must match it.
   */
  final static private String[] BO_Process_Analysis_Drawing_Part_CGR_V4_SHAPE_CATIAEmbeddedComponent_Product = 
    new String[]{"MCAD Component", "MCAD Assembly", "CATDrawing", "CATIA V4 Model", "CATIA CGR", "CATShape"};
  /**
   * SW instance types. A business object of one of these is a REF, and one is required at the to
   * end of a SW "CAD SubComponent".
   */
  final static private String[] ALL_BO_SW = new String[]{"SW Assembly Instance", "SW Component Instance"};
  
  // REL Type
  final static private String[] REL_Process_Analysis_AssociatedDrawing_RELTYPE  = new String[]{"CatProcess", "CatAnalysis", 
    "Associated Drawing", "CAD Representation"};
  
  /**
   * Small class used to read from and to types
   */
  private final static class FromTo {
    /**
     * Both ends are read once from the "from.type" and "to.type" selects of the relation record.
     */
    final String from;
    final String to;
    FromTo(Record document) {
      this.from = document.getSelectData("from.type");
      this.to   = document.getSelectData("to.type");    
    }
    
    /**
     * Any null or empty end makes the relation INVALID before any type lookup is run on it.
     */
    boolean isValid(){
      if(this.from == null  || this.from.isEmpty()
         || this.to == null || this.to.isEmpty()
      ) return false;
      return true;
    }
  }
  
	/**
	 * Uses the base constructor that does not set _ctx, and every lookup in computeExpandType is
	 * passed that _ctx.
	 */
	public DECExpandModule(ISDCRuleGenerator generator, ISDCGraphDescriptor graphDescriptor) {
		super(generator, graphDescriptor);
	}

	@Override
	public void apply(	DocumentType docType,
        					    Record document,
        					    Document spsDocument) throws Exception {
		ExpandType expandType = computeExpandType(docType, document);
		switch (expandType) {
    case INVALID: // DEC: Use this value to do nothing, not an error !
      break;
    // Unlike the base class, REP and REPINST are recognised but are not made available for the 3D
    // expand.
    case REPINST:
    case REP:
      break;
		case INST:
		case INST_WITH_NO_MATRIX:
		case REF:
			super.makeItAvailable(spsDocument);
			break;
		default:
			throw new Exception("[DECExpandModule] expandType unvalid uri:" + spsDocument.getUri());
		}
	}

	@Override
	protected ExpandType computeExpandType(DocumentType docType, Record document) {
	  try {
  		final String strType = document.getSelectData("type");
  		// An empty type is handled inside the try block, so it never reaches typeDerivedOf.
  		if(strType == null || strType.isEmpty()) {
  		  return ExpandType.INVALID;
  		}
  		ExpandType expandType;
      switch (docType) {
        case BO:
          // The CAD list is checked first, and SW instances next; both give REF. Only a type
          // outside both lists falls through to the CGR check.
          if (Utils.typeDerivedOf(this._ctx, docType, strType, BO_Process_Analysis_Drawing_Part_CGR_V4_SHAPE_CATIAEmbeddedComponent_Product)){
            expandType = ExpandType.REF;
          } else if( Utils.typeDerivedOf(this._ctx, docType, strType, ALL_BO_SW) ){
            expandType = ExpandType.REF;
          } else if(Utils.typeDerivedOf(this._ctx, docType, strType, "CgrViewable")) {
            // CGR: valid only if viewed from a CAD type
            StringList strTypes = document.getSelectDataList("to[Viewable].from.type");
            // A CGR with no Viewable list is INVALID.
            if (strTypes == null) {
              return ExpandType.INVALID;
            }
            expandType = ExpandType.INVALID;
            // The first viewer whose type is in the CAD and SW component list makes the CGR a REP,
            // and the loop stops there. If no viewer matches, the CGR stays INVALID.
            for(int i = 0; i < strTypes.size(); ++i){
              String type = (String) strTypes.getElement(i);
              if( Utils.typeDerivedOf(this._ctx, DocumentType.BO, type, BO_PART_CGR_V4_SHAPE_SWCOMPINST) ){
                expandType = ExpandType.REP;
                break;
              }
            }
          } else {
            // Not SW, VR, CAD => Invalid continue
            expandType = ExpandType.INVALID;
          }
          break;
        case REL:
          // A "CAD SubComponent" is INST when both ends are MCAD Component or MCAD Assembly, or
          // when its from end is "SW Assembly Instance" and its to end is a SW instance. For
          // example, an assembly to component link gives INST, but a component to SW instance link
          // gives INVALID.
          if (Utils.typeDerivedOf(this._ctx, docType, strType, "CAD SubComponent")) {
            final FromTo fromto = new FromTo(document);
            if(!fromto.isValid()) {
              return ExpandType.INVALID;
            }
            if(  Utils.typeDerivedOf(this._ctx, DocumentType.BO, fromto.from, BO_Part_CATIAEmbeddedComponent_Product)
              && Utils.typeDerivedOf(this._ctx, DocumentType.BO, fromto.to, BO_Part_CATIAEmbeddedComponent_Product) ) {
              expandType = ExpandType.INST;
            } else if( Utils.typeDerivedOf(this._ctx, DocumentType.BO, fromto.from, "SW Assembly Instance")
                    && Utils.typeDerivedOf(this._ctx, DocumentType.BO, fromto.to, ALL_BO_SW) ){
              expandType = ExpandType.INST;
            } else { // normal case
              return ExpandType.INVALID;
            }
          } else if (Utils.typeDerivedOf(this._ctx, docType, strType, "Viewable")) {
            // A Viewable relation is REPINST only when it runs from a CAD or SW component type to
            // a CgrViewable. Any other pair returns INVALID.
            final FromTo fromto = new FromTo(document);
            if(!fromto.isValid()) {
              return ExpandType.INVALID;
            }
            if( Utils.typeDerivedOf(this._ctx, DocumentType.BO, fromto.from, BO_PART_CGR_V4_SHAPE_SWCOMPINST)
                && Utils.typeDerivedOf(this._ctx, DocumentType.BO, fromto.to, "CgrViewable") ){
              expandType = ExpandType.REPINST;
            } else { // normal case
              return ExpandType.INVALID;
            }
          } else if (Utils.typeDerivedOf(this._ctx, docType, strType, REL_Process_Analysis_AssociatedDrawing_RELTYPE)) {
            // Process, analysis, drawing and CAD-representation relations need both ends in the
            // widest list. They are then classed INST_WITH_NO_MATRIX, which BasicExpandModule and
            // DECExpandModule still make available.
            final FromTo fromto = new FromTo(document);
            if(!fromto.isValid()) {
              return ExpandType.INVALID;
            }
            if( !Utils.typeDerivedOf(this._ctx, DocumentType.BO, fromto.to, 
                BO_Process_Analysis_Drawing_Part_CGR_V4_SHAPE_CATIAEmbeddedComponent_Product) ) {
              return ExpandType.INVALID;
            }
            if( !Utils.typeDerivedOf(this._ctx, DocumentType.BO, fromto.from, 
                BO_Process_Analysis_Drawing_Part_CGR_V4_SHAPE_CATIAEmbeddedComponent_Product) ) {
              return ExpandType.INVALID;
            }
            expandType = ExpandType.INST_WITH_NO_MATRIX;
          } else { // invalid one
            return ExpandType.INVALID;
          }
          break;
        default:
          expandType = ExpandType.INVALID;
          break;
      }
      return expandType;
	  }catch(Exception e)
	  {
	    // Any lookup failure is printed and turned into INVALID, so apply skips the document
	    // instead of failing.
	    e.printStackTrace();
	    return ExpandType.INVALID;
	  }
	}

}
