/*
 * Handles relative position facets of instances. apply pushes an arc from the facet to its
 * composing instance, removes both expand availabilities and attaches the position matrix as a
 * part and a meta. getSDCRule builds one Groovy rule for instance documents. The rule walks that
 * arc backwards to facet nodes of type Relative 3D Position and, for each facet with a non-empty
 * matrixtxt meta, copies the meta, all parts and an availability value onto the instance.
 * addMatrix is public and static, so callers can use it without a module instance.
 */
package com.calnera.search.index.docbuilder.module.threedbom;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Part;
import com.calnera.search.index.docbuilder.AvailableService;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.StringList;

public class ThreedbomInstFacetsModule extends AbsModule
{

    public ThreedbomInstFacetsModule (ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc)
    {
        super(ruleGen, graphDesc);
       
    }

  public ThreedbomInstFacetsModule (ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc, Context ctx, String tenant)
    {
        super(ruleGen, graphDesc);

        _ctx = ctx;
        _tenant = tenant;
    }
    
    @Override
    public StructureRule.SDCRule[] getSDCRule() throws Exception 
    {
    	final List<StructureRule.SDCRule> ret = new ArrayList<StructureRule.SDCRule>();
    	final PathElementMQL.PathElementMQLCustom[] structure = new PathElementMQL.PathElementMQLCustom[1];
		// The literal node type must match Types.instfacet3d; the loop visits only BO nodes of
		// that type that point at the instance through instFacetsToInstance.
		structure[0] = new PathElementMQL.PathElementMQLCustom(ThreedbomConstants.Arcs.instFacetsToInstance, StructureGraph.Direction.REVERSAL, StructureGraph.DocumentType.BO, "Relative 3D Position");
		
		{
			
			final String meta = "matrixtxt";
			final StringBuilder sb = new StringBuilder();
			sb.append(_ruleGen.createGroovyForLoop(0, structure));
			// Nesting is loop at level 0, the non-empty check at 1 and its body at 2; the closing
			// brackets are emitted in reverse order, 1 then 0.
			sb.append(_ruleGen.createGroovyIfNodeMetaNotEmpty(	1, meta));
			sb.append(_ruleGen.createGroovyAddMeta(				2, meta, meta));
			// putAll copies every facet part, including the matrixtxt part from addMatrix, onto
			// the instance and overwrites any instance part with the same key.
			sb.append("		it.parts.getMap().putAll(node.parts.getMap());\n");

			// Runs once for each matching facet with a non-empty matrix, so several such facets
			// each apply this update.
			sb.append("		it.metas.\"availability\" += \"2\";\n");
			sb.append(_ruleGen.createGroovyClosingBracket(	1));
			sb.append(_ruleGen.createGroovyClosingBracket(	0));
			
			// rule
	        ret.add(this._ruleGen.createRuleFromGroovyCode(ThreedbomConstants.Rules.posMatrixOnInstance, StructureGraph.DocumentType.BO, ThreedbomConstants.Types.instance, sb.toString()));
		}
        
        return (StructureRule.SDCRule[]) ret.toArray(new StructureRule.SDCRule[ret.size()]);
    }

    @Override
    public boolean isApplying(StructureGraph.DocumentType type, Record record)
    {
        return true;
    }


    @Override
    public String getModuleName()
    {
        return "3DBom - flattening sur instance";
    }


    @Override
    public StructureModule.PushingFilter doPush(StructureGraph.DocumentType type, Record record)
    {
        return StructureModule.PushingFilter.PUSH_IN_CV;
    }


    @Override
    public void apply(StructureGraph.DocumentType type, Record record, Document document) throws Exception
    {
    	// composerId identifies the instance this facet positions; the rule above walks the
    	// resulting arc in reverse, from that instance back to this facet.
    	final String composerId = record.getSelectData(ThreedbomConstants.Jointures.instFacetsToInstance);
        PushAPITransformationHelpers.addArcTo(document, ThreedbomConstants.Arcs.instFacetsToInstance, this._graphDesc.createURI(StructureGraph.DocumentType.BO, composerId, this._tenant));


		// Both expand availabilities are removed, whereas ThreedbomFacetsModule sets EXPAND_3D on
		// version documents.
		AvailableService.removeAvailability(AvailableService.Service.EXPAND,	 				document);
		AvailableService.removeAvailability(AvailableService.Service.EXPAND_3D, 				document);
		
		// Runs after the arc and the availability changes; if addMatrix throws, the changes
		// already made to the document remain.
		addMatrix(record, document);
    }
    
    
    /**
     * Joins the kept matrix values with commas, skipping each index i where i % 4 == 3. For a
     * 12-value list a b c x d e f y g h i z, indices 3, 7 and 11 are dropped and the result is
     * a,b,c,d,e,f,g,h,i.
     */
    public static void addMatrix(final Record record, final Document document) throws Exception
    {
    	final StringBuffer sb = new StringBuffer();
        final StringList positionMatrix  = record.getSelectDataList(ThreedbomConstants.Attributes.positionMatrix);        
        final List<String> positionMatrixList = (List<String>) (List) positionMatrix.toList();
        
        
        for (int i = 0; i < positionMatrixList.size(); i++)
        {
            if (i % 4 != 3) //on ne prend pas en compte les 0 0 0 0 1
            {
                final String tmp = positionMatrixList.get(i);
                // A null or empty value at a kept index aborts the whole apply with an exception;
                // values at skipped indices are never checked.
                if (tmp == null || tmp.isEmpty())
                {
                	throw new Exception("addMatrix");
                }
                // Index 0 is always kept, so any later kept index follows an appended value and
                // needs a separator first.
                if (i > 0)
                {
                    sb.append(",");
                }
                sb.append(tmp);
            }
        }
		// An empty result, for example from an empty list, leaves the document without the
		// matrixtxt part and meta.
		if (!sb.toString().isEmpty())
		{
	    	// getBytes uses the platform default charset. The same text goes into the part and
	    	// into the matrixtxt meta, which the instance rule tests and copies.
	    	final Part part = new Part("matrixtxt", sb.toString().getBytes());
			part.setCertifiedMime("model/exalead-raw-matrix-v1");
			part.addCustomDirective("target_part", 			"matrixbin");
			part.addCustomDirective("inverse_target_part",	"invmatrixbin");
			document.addPart(part);
			document.addMeta("matrixtxt",sb.toString());
		}
    }

}
