/*
 * Adds no documents of its own; it contributes one Groovy rule, relCount, run on BO documents,
 * that computes a relationship count into the relcount meta. The script adds one for each
 * available REL reached by a FROM connection and for each available TO "Associated Drawing"
 * connection. It subtracts one for each available FROM "Associated Drawing" connection and for
 * each available excludeRelCount CUSTO.
 */
package com.calnera.search.index.docbuilder.module.expand;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

import java.util.ArrayList;
import java.util.List;

public class RelationshipCountModule  extends AbsModule {

  
  public RelationshipCountModule(ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc) {
    super(ruleGen, graphDesc);
  }
  
  /**
   * Returns the rules specific to this Module
   */
  @Override
  public StructureRule.SDCRule[] getSDCRule() throws Exception {
    List<StructureRule.SDCRule> rules = new ArrayList<>();
    
    PathElementMQL[] pathToREL = {
        new PathElementMQL.PathElementMQLConnection(StructureGraph.ConnectionType.FROM, StructureGraph.DocumentType.BO, null, StructureGraph.DocumentType.REL, "")
    };
    
    PathElementMQL[] pathToCUSTOExclude = {
        new PathElementMQL.PathElementMQLConnection(StructureGraph.ConnectionType.FROM, StructureGraph.DocumentType.BO, null, StructureGraph.DocumentType.CUSTO, "excludeRelCount")
    };
    
    PathElementMQL[] pathToADin = {
        new PathElementMQL.PathElementMQLConnection(StructureGraph.ConnectionType.FROM, StructureGraph.DocumentType.BO, null, StructureGraph.DocumentType.REL, "Associated Drawing")
    };
    
    PathElementMQL[] pathToADout = {
        new PathElementMQL.PathElementMQLConnection(StructureGraph.ConnectionType.TO, StructureGraph.DocumentType.BO, null, StructureGraph.DocumentType.REL, "Associated Drawing")
    };
    
    // All loops adjust the one count variable declared first: if they find 5, 1, 2 and 1 available
    // nodes in order, the meta gets 5 - 1 - 2 + 1 = 3.
    StringBuilder sb = new StringBuilder();
    
    sb.append("int count = 0;\n");
    sb.append(generateRule(pathToREL, true));
    
    // isCUSTO
    sb.append(generateRule(pathToCUSTOExclude, false));
    
    // hasAD
    sb.append(generateRule(pathToADin, false));
    
    // isAD
    sb.append(generateRule(pathToADout, true));
    
   // Emits it.metas."<relcount name>" = count; after every loop, so the meta receives the final
   // total.
   sb.append("it.metas.");
   sb.append("\"").append(StructureExpand.META_CV_RELCOUNT).append("\"");
   sb.append(" = count;\n");
    
    StructureRule.SDCRule sdcRule = _ruleGen.createRuleFromGroovyCode("relCount", 
        StructureGraph.DocumentType.BO, null,
        sb.toString());
    // If the generator returns null, the returned array is empty rather than holding a null rule.
    if (null != sdcRule) {
      rules.add(sdcRule);
    }
    
    return rules.toArray(new StructureRule.SDCRule[rules.size()]);
  }
  

  /**
   * Wraps one path in a loop at level 0 with an availability == "1" test at level 1; nodes with
   * any other availability value leave count unchanged. The closings are emitted inner first so
   * the brackets pair up.
   */
  private String generateRule(PathElementMQL[] path, boolean increment) throws Exception {
    StringBuilder sb = new StringBuilder();
    
    sb.append(_ruleGen.createGroovyForLoop(0, path));
    
    sb.append(_ruleGen.createGroovyIfNodeMetaEquals(1, "availability","1"));
    
    if (increment) sb.append("\t\tcount++;\n");
    else sb.append("\t\tcount--;\n");
      
    sb.append(_ruleGen.createGroovyClosingBracket(1));
      
    sb.append(_ruleGen.createGroovyClosingBracket(0));
    
    return sb.toString();
  }
  
  /**
   * Returns false. No document will be directly added byt this module.
   */
  @Override
  public boolean isApplying(StructureGraph.DocumentType documentType, Record record) {
    return false;
  }
  
  /**
   * returns null. No document will be directly added byt this module.
   */
  @Override
  public StructureModule.PushingFilter doPush(StructureGraph.DocumentType documentType, Record record) {
    return null;
  }
  
  /**
   * Does nothing. No document will be directly added byt this module.
   */
  @Override
  public void apply(StructureGraph.DocumentType documentType, Record record, Document document) throws Exception {
  }
  
  /**
   * Returns a human readable module name
   */
  @Override
  public String getModuleName() {
    return "REL Count";
  }

}
