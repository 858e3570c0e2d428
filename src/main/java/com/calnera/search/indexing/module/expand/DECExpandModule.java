/*
 * Decides which vault records get marked for 3D expand: business objects whose type passes one of
 * the CAD type lists, and relationships whose own type and both end types pass one of two rule
 * sets. isApplying reads the "type", "from.type" and "to.type" selects listed in
 * SELECT_DEPENDENCIES and picks the static predicate by the record's document type. apply then
 * flags the document through ExpandModuleHelper. The protected static predicates are shared with
 * the subclasses in this package, which reuse them for matrix and octree handling. A
 * MatrixException during a type check is logged and counts as not applying.
 */
package com.calnera.search.indexing.module.expand;

import com.lanvebex.search.index.helper.Utils;
import com.exalead.papi.helper.Document;
import com.calnera.search.Log;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.calnera.search.index.impl.Record;
import com.calnera.search.indexing.module.AbstractIndexingModule;
import com.calnera.search.indexing.module.VaultIndexingContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class DECExpandModule extends AbstractIndexingModule {

	/**
	 * Select keys that isApplying reads. Subclasses copy this set into their own and add keys;
	 * being unmodifiable, it cannot be altered through that sharing.
	 */
	protected static final Set<String>			SELECT_DEPENDENCIES;

	static {
		final Set<String> depend = new HashSet<>();
		depend.add("type");
		depend.add("physicalid");
		depend.add("from.type");
		depend.add("to.type");
		SELECT_DEPENDENCIES = Collections.unmodifiableSet(depend);
	}

	@Override
	public String getSDCCode() {
		return "decexpand";
	}

	@Override
	public String getModuleName() {
		return "DECExpandModule";
	}

	@Override
	public Set<String> getSelectDependencies() {
		return SELECT_DEPENDENCIES;
	}

	@Override
	public boolean isApplying(VaultIndexingContext ictxt, Record rec, boolean reversedChecks) {
		// A record with a null or empty type never applies, whatever its document type.
		String type = rec.getSelectData("type");
		if (type != null && !type.isEmpty()) {
			try {
				switch (rec.getDocumentType()) {
					case BO :
						return isBORef(ictxt, rec.getDocumentType(), type);

					case REL :
						// Both relationship rules compare the end types, so a missing or empty end
						// type on either side rejects the record before any type lookup.
						String fromtype = rec.getSelectData("from.type");
						String totype = rec.getSelectData("to.type");
						if (fromtype == null || fromtype.isEmpty() || totype == null || totype.isEmpty()) {
							return false;
						}
						// The instance-link rule is tried first and the no-matrix rule is the
						// fallback; a match in either makes the relationship apply.
						return (isRelInst(ictxt, rec.getDocumentType(), type, fromtype, totype) || isRelInstWithNoMatrix(ictxt,
						        rec.getDocumentType(), type, fromtype, totype));
					default :
						return false;
				}
			} catch (MatrixException e) {
				Log.OLOGGER.error(Log.getTenantMarker(ictxt.getContext()), "An error happened while checking expand type: " + e.getMessage(), e);
			}
		}
		return false;
	}

	@Override
	public void apply(VaultIndexingContext ictxt, Record rec, Document doc) throws Exception {
		// No check is repeated here; apply relies on isApplying having accepted the record.
		ExpandModuleHelper.makeDocumentAvailableForExpand3D(doc);
	}

	/**
	 * Each array is a set of alternative type names handed to Utils.typeDerivedOf; a match against
	 * any one entry is enough.
	 */
	private static final String[] BO_Part_CATIAEmbeddedComponent_Product = new String[]{"MCAD Component", "MCAD Assembly"};
	private static final String[] BO_PART_CGR_V4_SHAPE_SWCOMPINST = new String[]{"MCAD Component", "CATIA V4 Model", "CATIA CGR",
	        "CATShape"};
	private static final String[] BO_Process_Analysis_Drawing_Part_CGR_V4_SHAPE_CATIAEmbeddedComponent_Product = new String[]{
	        "MCAD Component", "MCAD Assembly", "CATDrawing", "CATIA V4 Model", "CATIA CGR", "CATShape"};
	private static final String[] REL_Process_Analysis_AssociatedDrawing_RELTYPE = new String[]{"CatProcess", "CatAnalysis",
	        "Associated Drawing", "CAD Representation"};
	private static final String[] ALL_BO_SW = new String[]{"SW Assembly Instance", "SW Component Instance"};

	/**
	 * Accepts only REL documents whose reltype passes against "CAD SubComponent", and whose ends
	 * fit one of two pairings: both ends against the MCAD component/assembly list, or the from end
	 * against "SW Assembly Instance" and the to end against either SW instance type. The &&
	 * short-circuits, so the to-end lookup runs only when the from end already passed.
	 */
	protected static final boolean isRelInst(VaultIndexingContext ictxt, DocumentType docType, String reltype, String fromtype, String totype)
	        throws MatrixException {
		if (docType != DocumentType.REL) {
			return false;
		}
		if (!Utils.typeDerivedOf(ictxt.getContext(), docType, reltype, "CAD SubComponent")) {
			return false;
		}
		if (Utils.typeDerivedOf(ictxt.getContext(), DocumentType.BO, fromtype, BO_Part_CATIAEmbeddedComponent_Product)
		        && Utils.typeDerivedOf(ictxt.getContext(), DocumentType.BO, totype, BO_Part_CATIAEmbeddedComponent_Product)) {
			return true;
		}

		if (Utils.typeDerivedOf(ictxt.getContext(), DocumentType.BO, fromtype, "SW Assembly Instance")
		        && Utils.typeDerivedOf(ictxt.getContext(), DocumentType.BO, totype, ALL_BO_SW)) {
			return true;
		}

		return false;
	}

	/**
	 * Not used by isApplying here; DECMatrixExpandModule calls it. Requires the reltype to pass
	 * against "Viewable", the from end against the four-name list and the to end against
	 * "CgrViewable".
	 */
	protected static final boolean isRelRepInst(VaultIndexingContext ictxt, DocumentType docType, String reltype, String fromtype,
	        String totype) throws MatrixException {
		if (docType != DocumentType.REL) {
			return false;
		}
		if (!Utils.typeDerivedOf(ictxt.getContext(), docType, reltype, "Viewable")) {
			return false;
		}

		if (Utils.typeDerivedOf(ictxt.getContext(), DocumentType.BO, fromtype, BO_PART_CGR_V4_SHAPE_SWCOMPINST)
		        && Utils.typeDerivedOf(ictxt.getContext(), DocumentType.BO, totype, "CgrViewable")) {
			return true;
		}

		return false;
	}

	protected static final boolean isRelInstWithNoMatrix(VaultIndexingContext ictxt, DocumentType docType, String reltype, String fromtype,
	        String totype) throws MatrixException {
		if (docType != DocumentType.REL) {
			return false;
		}
		// The reltype is checked against the four relationship names; any one of them passes.
		if (!Utils.typeDerivedOf(ictxt.getContext(), docType, reltype, REL_Process_Analysis_AssociatedDrawing_RELTYPE)) {
			return false;
		}

		// Both ends are checked against the same six-name list. The to end is tested first, which
		// only changes which lookup runs when the first fails.
		if (Utils.typeDerivedOf(ictxt.getContext(),
		        DocumentType.BO,
		        totype,
		        BO_Process_Analysis_Drawing_Part_CGR_V4_SHAPE_CATIAEmbeddedComponent_Product)
		        && Utils.typeDerivedOf(ictxt.getContext(),
		                DocumentType.BO,
		                fromtype,
		                BO_Process_Analysis_Drawing_Part_CGR_V4_SHAPE_CATIAEmbeddedComponent_Product)) {
			return true;
		}

		return false;
	}

	/**
	 * A business object passes if its type matches the six-name list or either SW instance type.
	 */
	protected static final boolean isBORef(VaultIndexingContext ictxt, DocumentType docType, String type) throws MatrixException {
		if (docType != DocumentType.BO) {
			return false;
		}

		if (Utils.typeDerivedOf(ictxt.getContext(), docType, type, BO_Process_Analysis_Drawing_Part_CGR_V4_SHAPE_CATIAEmbeddedComponent_Product)
						|| Utils.typeDerivedOf(ictxt.getContext(), docType, type, ALL_BO_SW))
			return true;

		return false;
	}

	/**
	 * fromTypes holds the from-end types of the object's incoming links (DECOctreeModule passes
	 * its "to[Viewable].from.type" select). A null list or a type failing "CgrViewable" gives
	 * false. Otherwise a single matching from type is enough, and an empty list gives false.
	 */
	protected static final boolean isBORep(VaultIndexingContext ictxt, DocumentType docType, String type, StringList fromTypes)
	        throws MatrixException {
		if (docType != DocumentType.BO) {
			return false;
		}

		if (fromTypes == null) {
			return false;
		}

		if (!Utils.typeDerivedOf(ictxt.getContext(), docType, type, "CgrViewable")) {
			return false;
		}

		for (int i = 0; i < fromTypes.size(); i++) {
			if (Utils.typeDerivedOf(ictxt.getContext(), DocumentType.BO, fromTypes.getElement(i), BO_PART_CGR_V4_SHAPE_SWCOMPINST)) {
				return true;
			}
		}

		return false;
	}

}
