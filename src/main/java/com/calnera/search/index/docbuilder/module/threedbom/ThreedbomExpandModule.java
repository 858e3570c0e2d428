/*
 * Prepares instance documents for graph expansion. apply points each instance at its orderable
 * with an arc, removes graph_merged and sets the expand type code meta to the single value 2.
 * getSDCRule builds one Groovy rule for instance documents that writes graph_merged as the
 * instance physicalid followed by '#' and the physicalid of each node reached by two walks. The
 * first walk goes backwards over the effective-object arc; the second goes to the orderable and
 * then on through its version arc. Every record is accepted and pushed to the index.
 */
package com.calnera.search.index.docbuilder.module.threedbom;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.docbuilder.module.expand.StructureExpand;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

import matrix.db.Context;

public class ThreedbomExpandModule extends AbsModule {

    /**
     * Sets only the rule generator and graph descriptor; _tenant, which apply passes to createURI,
     * is not assigned by this constructor.
     */
    public ThreedbomExpandModule (ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc)
    {
        super(ruleGen, graphDesc);
    }

    public ThreedbomExpandModule (ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc, Context ctx, String tenant)
    {
        super(ruleGen, graphDesc);
        _ctx = ctx;
        _tenant = tenant;
    }

    @Override
    public StructureRule.SDCRule[] getSDCRule() throws Exception {

        // Exactly one rule is produced, so the array has one slot.
        StructureRule.SDCRule[] ret = new StructureRule.SDCRule[1];

        // Rule - graph_merged
        {
            // The Groovy text starts tmp with the instance's own physicalid, each loop body
            // appends '#' and a node physicalid, and the last statement assigns tmp to the meta;
            // if the loops yield nodes e1 and v1, graph_merged becomes id#e1#v1.
            StringBuffer rule = new StringBuffer();

            rule.append("	StringBuilder tmp = new StringBuilder();\n");
            rule.append("tmp.append(it.metas.\"physicalid\".get(0))\n");


            final String meta = "graph_merged";

            // Effective objects (reverse arc)
            {
                final PathElementMQL.PathElementMQLCustom[] structure = new PathElementMQL.PathElementMQLCustom[1];
                // REVERSAL walks the arc against its pushed direction, so the loop visits
                // documents whose versionToEffectiveObj arc points at this instance.
                structure[0] = new PathElementMQL.PathElementMQLCustom(ThreedbomConstants.Arcs.versionToEffectiveObj, StructureGraph.Direction.REVERSAL);

                rule.append(this._ruleGen.createGroovyForLoop(0, structure));
                rule.append("	tmp.append(\"#\");\n");
                rule.append("	tmp.append(node.metas.\"physicalid\".get(0));\n");
                rule.append(this._ruleGen.createGroovyClosingBracket(0));
            }      
            // Orderable, then its version
            {
            		final PathElementMQL.PathElementMQLCustom[] structure = new PathElementMQL.PathElementMQLCustom[2];
                // Both steps are NORMAL: first the instanceToOrderable arc that apply pushes, then
                // orderableToVersion from the orderable onward.
                structure[0] =  new PathElementMQL.PathElementMQLCustom(ThreedbomConstants.Arcs.instanceToOrderable, StructureGraph.Direction.NORMAL);
                structure[1] =  new PathElementMQL.PathElementMQLCustom(ThreedbomConstants.Arcs.orderableToVersion, StructureGraph.Direction.NORMAL);

                // Each loop opens and closes at indent level 0, so the two blocks sit side by side
                // rather than nested.
                rule.append(this._ruleGen.createGroovyForLoop(0, structure));
                rule.append("	tmp.append(\"#\");\n");
                rule.append("	tmp.append(node.metas.\"physicalid\".get(0));\n");
                rule.append(this._ruleGen.createGroovyClosingBracket(0));
            }

            // rule
            rule.append("it.metas.\"");
            rule.append(meta);
            rule.append("\" = tmp.toString();\n\n");

            // The rule runs only on BO documents of type Types.instance and is registered under
            // Rules.graphMeta.
            ret[0] = this._ruleGen.createRuleFromGroovyCode(ThreedbomConstants.Rules.graphMeta, StructureGraph.DocumentType.BO, ThreedbomConstants.Types.instance, rule.toString());
        }

        return ret;
    }

    @Override
    public boolean isApplying(StructureGraph.DocumentType type, Record record) {
        // Accepts every record whatever its type.
        return true;
    }

    @Override
    public StructureModule.PushingFilter doPush(StructureGraph.DocumentType type, Record record) {
        return StructureModule.PushingFilter.PUSH_IN_CV;
    }

    @Override
    public void apply(StructureGraph.DocumentType type, Record record, Document document) throws Exception {

        // prepare for expand
    	document.deleteMeta("graph_merged");
    	
        // graph_merged is cleared just above, and the rule assigns it again from the linked nodes.
        // The type code meta is deleted before adding so that it ends up holding only the value 2.
        document.deleteMeta(StructureExpand.META_CV_TYPECODE);
        document.addMeta(StructureExpand.META_CV_TYPECODE, "2");


        // Arc vers Orderable
        final String orderableId = record.getSelectData(ThreedbomConstants.Jointures.instanceToOrderable);
        // The orderable id read from the record becomes the arc target, and the rule's second walk
        // starts from that arc.
        PushAPITransformationHelpers.addArcTo(document, ThreedbomConstants.Arcs.instanceToOrderable, _graphDesc.createURI(StructureGraph.DocumentType.BO, orderableId, _tenant));

    }

    @Override
    public String getModuleName() {
        return "3DBom - expand";
    }

}
