/*
 * Contract through which AggregationRuleParser.parseAggregationElement reads a rule's entry
 * document type, entry BO or REL type and ordered path.
 */
package com.calnera.search.index.flattening.parser;

import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.StructureGraph.DocumentType;

import java.util.List;

import matrix.util.MatrixException;

public interface IAggregationRuleParser {

    DocumentType getDocumentType() throws MatrixException;

    String getType() throws MatrixException;

    List<PathElementMQL> getPath() throws MatrixException;

}
