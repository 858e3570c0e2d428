/*
 * Handles VPMCfgInstanceConfiguration business objects that carry a static mapping: apply reads
 * the record's two semantic relations, one to a relationship and one to a business object, and
 * adds SM:rel and SM:bo arcs to them. The document is pushed to SDC only. The two rules then start
 * from instance and rep instance RELs, walk SM:rel backwards to this document and SM:bo forwards
 * to its BO, and bring the static mapping meta back. isApplying and apply rely on the context and
 * tenant, which only the four-argument constructor sets here.
 */
package com.calnera.search.index.docbuilder.module.expand;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.helper.SemanticRelation;
import com.lanvebex.search.index.helper.Utils;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

import java.util.List;

import matrix.db.Context;

public class StaticMappingExpandModule extends AbsModule {


  public StaticMappingExpandModule(ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc) {
    super(ruleGen, graphDesc);
  }

  /**
   * Sets _ctx, used by the type check in isApplying, and _tenant, used for the arc URIs in apply;
   * the two-argument form leaves both as AbsModule has them.
   */
  public StaticMappingExpandModule(ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc, Context ctx, String tenant) {
    super(ruleGen, graphDesc);
    this._ctx = ctx;
    this._tenant = tenant;
  }

  

  /** 
   * Creates 2 rules adding the static mapping meta on instances and rep instances,
   * following the SM:rel edge (reversed) then the SM:bo edge.
   */
  @Override
  public StructureRule.SDCRule[] getSDCRule() throws Exception {
    StructureRule.SDCRule[] rules = new StructureRule.SDCRule[2];

    PathElementMQL[] pathToBo = {
        new PathElementMQL.PathElementMQLCustom(
            StructureExpand.EDGE_SM_REL,
            StructureGraph.Direction.REVERSAL),
        new PathElementMQL.PathElementMQLCustom(
                StructureExpand.EDGE_SM_BO,
                StructureGraph.Direction.NORMAL)
    };

    rules[0] = _ruleGen.createRuleAddMeta(
        "StaticMappingInst",
        StructureGraph.DocumentType.REL,
        "LPAbstractInstance",
        StructureExpand.META_SDC_STATICMAPPING,
        StructureExpand.META_CV_STATICMAPPING,
        pathToBo);

    rules[1] = _ruleGen.createRuleAddMeta(
        "StaticMappingRepInst",
        StructureGraph.DocumentType.REL,
        "LPAbstract3DRepInstance",
        StructureExpand.META_SDC_STATICMAPPING,
        StructureExpand.META_CV_STATICMAPPING,
        pathToBo);

    return rules;
  }

  @Override
  public boolean isApplying(StructureGraph.DocumentType documentType, Record record) {
    
    if (documentType != StructureGraph.DocumentType.BO) return false; // we need the TYPE
    
    final String type = record.getSelectData("type");
    String[] matchType = { "VPMCfgInstanceConfiguration"};
    
    try {
      // Any type derived from VPMCfgInstanceConfiguration matches; a lookup failure is treated as
      // not applying.
      return Utils.typeDerivedOf(_ctx, documentType, type, matchType);
    } catch (Exception e) {
      return false;
    }
  }
  

  @Override
  public StructureModule.PushingFilter doPush(StructureGraph.DocumentType documentType, Record record) {
    return StructureModule.PushingFilter.PUSH_IN_SDC_ONLY;
  }

  @Override
  public void apply(StructureGraph.DocumentType documentType, Record record, Document document) throws Exception {
    final String phyid = record.getSelectData("physicalid");

    String relid = "";
    String boid = "";

    SemanticRelation[] relations = SemanticRelation.extractSR(record);
    // A record without semantic relations is pushed with no arcs; otherwise exactly two
    // single-element paths are required.
    if (relations == null || relations.length == 0) return;
    if (relations.length != 2) throw new Exception("Expected to find 2 paths for record " + phyid);
    
    for (int i = 0; i < relations.length; i++) {
      SemanticRelation sr = relations[i];
      if (sr == null) throw new Exception("null SemanticRelation for record " + phyid);
      List<SemanticRelation.SemanticRelationElement> path = sr.elements;
      if (path == null) throw new Exception("null path for record " + phyid);
      if (path.size() != 1) throw new Exception("Expected to find path of length=1 for record " + phyid);
      
      SemanticRelation.SemanticRelationElement elem = path.get(0);
      if (elem == null) throw new Exception("null SemanticRelationElement for record " + phyid);
      
      // Each element fills the slot for its lattice type; if both elements share a type, the
      // second overwrites the first and the other id stays empty, so the checks below throw.
      if (elem.latticeType == LatticeType.BUSINESSOBJECT) {
        boid = elem.phyid;
      }
      else if (elem.latticeType == LatticeType.RELATIONSHIP) {
        relid = elem.phyid;
      }
      else {
        throw new Exception("Unexpected LatticeType for record " + phyid);
      }
    }
    
    
    // Also rejects an element whose phyid is null or empty.
    if (boid == null || boid.isEmpty()) throw new Exception("null / empty phyid bo for record " + phyid);
    if (relid == null || relid.isEmpty()) throw new Exception("null / empty phyid rel for record " + phyid);
    
    // Add arc to the REL (SM:rel)
    PushAPITransformationHelpers.addArcTo(
        document,
        StructureExpand.EDGE_SM_REL,
        _graphDesc.createURI(StructureGraph.DocumentType.REL, relid, _tenant));
    
    // Add arc to the BO (SM:bo)
    PushAPITransformationHelpers.addArcTo(
        document, 
        StructureExpand.EDGE_SM_BO,
        _graphDesc.createURI(StructureGraph.DocumentType.BO, boid, _tenant));
  }

  @Override
  public String getModuleName() {
    return "StaticMapping - Connexion";
  }

}
