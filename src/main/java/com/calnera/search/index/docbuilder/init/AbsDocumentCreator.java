/*
 * Base for document creators. It holds the graph descriptor and rule generator fixed at
 * construction, plus a context and tenant that stay null until setContextAndTenant stores them for
 * subclasses to read.
 */
package com.calnera.search.index.docbuilder.init;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.generator.AbsSDCRuleGenerator;

import matrix.db.Context;

public abstract class AbsDocumentCreator implements IDocumentCreator {

  protected Context _ctx;
  protected String _tenant;
	
  protected final ISDCGraphDescriptor _graphDesc;
  protected final AbsSDCRuleGenerator _ruleGen;

  @Override
   public void setContextAndTenant(Context context, String tenant) {
	_ctx  = context;
	_tenant = tenant;
  }
  
  protected AbsDocumentCreator( ISDCGraphDescriptor graphDesc , AbsSDCRuleGenerator ruleGen ){
	  this._graphDesc = graphDesc;
	  this._ruleGen = ruleGen;
  }
  
}
