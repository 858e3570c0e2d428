/*
 * Defines the contract for filling an index document from one record: implementations add metadata
 * to the given document and return any extra sub-documents the record produced.
 */
package com.calnera.search.index.cv.docbuilder;

import com.exalead.papi.helper.Document;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.Taxonomy;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

public interface ICVDocGenerator {

    /**
     * In CVDocBuilder, any type other than BO or REL raises MatrixException, and the returned list
     * may be empty.
     */
    public ArrayList<Document> buildDoc(StructureGraph.DocumentType type, Record record, Document doc, Taxonomy[] taxonomyLs,
            HashMap<String, Set<Field>> indexedAsMapping, Map<Object, Object> latticeObjectTypes) throws MatrixException;
}
