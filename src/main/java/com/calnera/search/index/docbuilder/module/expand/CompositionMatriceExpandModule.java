/*
 * Links "Model" business objects to their composition-matrix binaries by declaring three
 * structure-graph rules that add the composition-matrix meta along relation paths. isApplying
 * admits only relations whose type derives from one of the six relation names those paths use.
 * doPush sends them to the SDC only, and apply adds nothing to the document. The rules from
 * getSDCRule do all the work, so the relation list in isApplying must stay in step with the paths.
 */
package com.calnera.search.index.docbuilder.module.expand;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.helper.Utils;
import com.lanvebex.search.index.rule.StructureRule.SDCRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule.PushingFilter;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.flattening.PathElementMQL.PathElementMQLConnection;
import com.calnera.search.index.helper.StructureGraph.ConnectionType;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.calnera.search.index.impl.Record;

import matrix.db.Context;

/**
 *
 * Class implementing Composition Matrices expand module
 * 
 */
public class CompositionMatriceExpandModule extends AbsModule {

	/**
	 * This constructor leaves _ctx and _tenant unassigned, and the type check in isApplying is
	 * passed _ctx.
	 */
	public CompositionMatriceExpandModule(ISDCRuleGenerator generator, ISDCGraphDescriptor graphDescriptor) {
		super(generator, graphDescriptor);
	}
	
	/**
	 * Protected, so it is reachable from subclasses and from this package. It sets both the
	 * context and the tenant.
	 */
	protected CompositionMatriceExpandModule(ISDCRuleGenerator generator, ISDCGraphDescriptor graphDescriptor, Context ctx, String tenant) {
		super(generator, graphDescriptor);
		this._ctx = ctx;       
		this._tenant = tenant; 
	}
	
	@Override
	public SDCRule[] getSDCRule() throws Exception {
		// The array size must match the number of rules built below. Each rule fills exactly one
		// slot.
		SDCRule[] sdcRules = new SDCRule[3];
		PathElementMQL[] pathMQLs;

		// REL Products => REL Child Composition Binary
		pathMQLs = new PathElementMQL[]{
		    new PathElementMQLConnection(ConnectionType.FROM, DocumentType.BO, null, DocumentType.REL, "Products"),
				new PathElementMQLConnection(ConnectionType.TO,   DocumentType.REL, "Products", DocumentType.BO, null),
				new PathElementMQLConnection(ConnectionType.FROM,   DocumentType.BO, null, DocumentType.REL, "Child Composition Binary") };
		// Each path step names the connection side, then the source document type and its name,
		// then the target document type and its name. A null name leaves that end unnamed. This
		// rule goes from a BO to the from side of "Products", then to its to-side BO, then from
		// that BO to "Child Composition Binary".
		sdcRules[0] = this._ruleGen.createRuleAddMeta("CompoMatrice_1", DocumentType.BO, "Model", StructureExpand.META_SDC_COMPOSITIONMATRICE,
				StructureExpand.META_CV_COMPOSITIONMATRICE,
				pathMQLs);

		// REL Series Master => REL Managed Series => REL Child Composition Binary
		pathMQLs = new PathElementMQL[]{
		    new PathElementMQLConnection(ConnectionType.TO,   DocumentType.BO, null, DocumentType.REL, "Series Master"),	
		    new PathElementMQLConnection(ConnectionType.FROM,   DocumentType.REL, "Series Master", DocumentType.BO, null),
        new PathElementMQLConnection(ConnectionType.FROM,   DocumentType.BO, null, DocumentType.REL, "Managed Series"),
        new PathElementMQLConnection(ConnectionType.TO,     DocumentType.REL, "Managed Series", DocumentType.BO, null),
        new PathElementMQLConnection(ConnectionType.FROM,   DocumentType.BO, null, DocumentType.REL, "Child Composition Binary") };
		// Five steps: the BO is first reached on the to side of "Series Master", then the path
		// crosses "Managed Series" before it reaches "Child Composition Binary". The meta names
		// are the same as in the first rule.
		sdcRules[1] = this._ruleGen.createRuleAddMeta("CompoMatrice_2", DocumentType.BO, "Model", StructureExpand.META_SDC_COMPOSITIONMATRICE,
				StructureExpand.META_CV_COMPOSITIONMATRICE,
				pathMQLs);

		// REL Model Build => REL Parent Composition Binary
		pathMQLs = new PathElementMQL[]{
		new PathElementMQLConnection(ConnectionType.FROM,   DocumentType.BO, null, DocumentType.REL, "Model Build"),
        new PathElementMQLConnection(ConnectionType.TO,     DocumentType.REL, "Model Build", DocumentType.BO, null),
        new PathElementMQLConnection(ConnectionType.TO,   DocumentType.BO, null, DocumentType.REL, "Parent Composition Binary") };
		// Unlike the other two rules, the last step uses the TO side, so it reaches "Parent
		// Composition Binary" and not the child binary.
		sdcRules[2] = this._ruleGen.createRuleAddMeta("CompoMatrice_3", DocumentType.BO, "Model", StructureExpand.META_SDC_COMPOSITIONMATRICE,
				StructureExpand.META_CV_COMPOSITIONMATRICE,
				pathMQLs);

		return sdcRules;
	}

	/**
	 * Applies only on the RELs of the composition matrices paths
	 */
	@Override
	public boolean isApplying(DocumentType docType, Record document) {
		// Business objects never apply. Only the relations named in the rule paths do.
		if (docType != DocumentType.REL) {
			return false;
		}
		String strType = document.getSelectData("type");
		// These are the six relation names used across the three paths.
		final String[] ARR_EXPANDTYPES = new String[] {"Products", 
            "Child Composition Binary", "Series Master", 
            "Managed Series", "Model Build", "Parent Composition Binary"};
		try { 
			return Utils.typeDerivedOf(this._ctx, docType, strType, ARR_EXPANDTYPES);
		} catch (Exception e){
		  // A failed type lookup excludes the record instead of stopping indexing.
		  return false;
		}
	}

	@Override
	public PushingFilter doPush(DocumentType docType, Record document) {
		// The document goes to the SDC only, so the CV index never receives these relations.
		return PushingFilter.PUSH_IN_SDC_ONLY;
	}
	
	@Override
	public void apply(DocumentType docType, Record document,Document spsDocument) throws Exception {
		// no specific treatment: the document is only pushed in SDC, as decided by doPush
	}

	@Override
	public String getModuleName() {
		return "Composition Matrices";
	}
}
