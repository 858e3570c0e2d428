/*
 * Contract for document creators: the context and tenant are set first, then the creator builds
 * push documents from records and internal documents, and supplies basic rules.
 */
package com.calnera.search.index.docbuilder.init;

import com.lanvebex.search.index.rule.StructureRule;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

import java.util.Map;

import matrix.db.Context;

public interface IDocumentCreator {
	void setContextAndTenant(Context context, String tenant);
	Document createDocument(StructureGraph.DocumentType applyType, Record rec, Map<Object, Object> mapIndexedType ) throws Exception;
	Document createInternalDocument(String rsrcId, String typeRsrc);
	StructureRule.SDCRule[] getBasicRules();
}
