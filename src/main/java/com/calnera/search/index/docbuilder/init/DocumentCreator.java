/*
 * Builds push documents for business objects and relationships. createDocument projects the record
 * through the shared graph descriptor and validates the node. It then writes the node's type, arcs
 * and child documents into a new document keyed by the node URI. Expand metas and full-text
 * availability depend on the indexed type found under the record's type name. Relationship
 * expansion reads the context stored by setContextAndTenant.
 */
package com.calnera.search.index.docbuilder.init;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.docbuilder.helper.graph.SDCGraph.SDCGraphEdge.DataSDCGraphEdge;
import com.calnera.search.index.docbuilder.helper.graph.SDCGraph.SDCNode;
import com.lanvebex.search.index.helper.Utils;
import com.lanvebex.search.index.rule.StructureRule;
import com.lanvebex.search.index.rule.generator.AbsSDCRuleGenerator;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.docbuilder.AvailableService;
import com.calnera.search.index.docbuilder.module.expand.StructureExpand;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.calnera.search.index.impl.Record;

import java.util.Map;

public class DocumentCreator extends AbsDocumentCreator {

  public DocumentCreator(ISDCGraphDescriptor graphDesc, AbsSDCRuleGenerator ruleGen) {
    super(graphDesc, ruleGen);
  }

  @Override
  public StructureRule.SDCRule[] getBasicRules() {
    // Callers receive null rather than an empty array.
    return null;
  }

  @Override
  public Document createDocument(DocumentType docType, Record record,
      Map<Object, Object> mapIndexedType) throws Exception {
    Document doc = null;

    // only business objects and relationships get a document
    if (docType == null) {
      return null;
    }

    switch (docType) {
    case BO:
    case REL:
      // If the root fails checkValidity, an Exception is raised and no document is returned.
      SDCNode root = _graphDesc.computeProjection(docType, record, mapIndexedType);
      checkValidity(root);
      doc = new Document(root._uri);

      PushAPITransformationHelpers.removeAllSuccessorArcs(doc);
      PushAPITransformationHelpers.deleteDocumentChildren(doc, root._uri);

      PushAPITransformationHelpers.setType(doc, root._sdcType);

      for (DataSDCGraphEdge edge : root._edges) {
        PushAPITransformationHelpers.addArcTo(doc, edge._label, edge._uriTargetNode);
      }

      // Each child is validated first, and its arcs start from the child URI returned by the
      // helper, not from child._uri.
      for (SDCNode child : root._childNodes) {
        checkValidity(child);

        String[] parentTypes = null;
        if (child._parentTypes != null) {
          parentTypes = child._parentTypes.toArray(new String[child._parentTypes.size()]);
        }
        String childUri = PushAPITransformationHelpers.createChildDocumentAndGet(doc, doc, child._uri, child._sdcType, parentTypes);
        for (DataSDCGraphEdge edge : child._edges) {
          PushAPITransformationHelpers.addArcTo(doc, edge._label, childUri, edge._uriTargetNode);
        }
      }

      // The PDM type name keys mapIndexedType; an empty type, or one absent from the map, gets
      // neither expand metas nor FTS availability.
      String docTypePDM = record.getSelectData("type");
      if (docTypePDM != null && !docTypePDM.isEmpty()) {
        LatticeObjectIndexedType objIdxType = (LatticeObjectIndexedType) mapIndexedType.get(docTypePDM);
        // Expansion and full-text availability are decided independently, so a type may get
        // either, both or neither.
        if (objIdxType != null && objIdxType.isIndexed()) {
          expandableInCV(docType, doc, record);
        }

        if (objIdxType != null && objIdxType.isFTSable()) {
          FTSableInCV(doc);
        }
      }
      break;

    default:
    }

    return doc;
  }

  @Override
  public Document createInternalDocument(String docTypePDM, String physicalId) {
    // URI and node type both come from the descriptor for the INTERNAL kind, and the document gets
    // no arcs.
    Document doc = new Document(_graphDesc.createURI(DocumentType.INTERNAL, docTypePDM, physicalId));
    PushAPITransformationHelpers.setType(doc, _graphDesc.createNodeType(DocumentType.INTERNAL));
    return doc;
  }

  private void checkValidity(SDCNode node) throws Exception {
    // Rejects a null or empty URI or type, so no document is built without a key or type.
    if (node._uri == null || node._uri.isEmpty()) {
      throw new Exception("No uri set for node");
    }
    if (node._sdcType == null || node._sdcType.isEmpty()) {
      throw new Exception("No sdc type for node " + node._uri);
    }
  }

  /**
   * Makes the document of a BO expandable
   * @param aDoc
   * @param rec
   */
  private static void expandableBOInCV(final Document aDoc, Record rec) {
    String objID = rec.getSelectData("physicalid");
    // Business objects get type code 1 and graph_merged set to the physical id alone.
    aDoc.addMeta(StructureExpand.META_CV_TYPECODE, "1");
    aDoc.addMeta("graph_merged", objID);
    try {
        // A failure to mark the document available is not propagated, and the metas added above
        // stay on it.
        AvailableService.makeDocumentAvailable(AvailableService.Service.EXPAND, aDoc);
    } catch (Exception ignore) {
        // TODO Handle exception
    }
  }

  /**
   * Makes the document of a Relationship expandable
   * @param aDoc
   * @param rec
   * @param colFrom column holding the id written first after the relationship id
   * @param colTo column holding the id written last
   */
  private static void expandableRelInCV(final Document aDoc, Record rec, String colFrom, String colTo) {
    String theID = rec.getSelectData("physicalid");
    aDoc.addMeta(StructureExpand.META_CV_TYPECODE, "2");
    String fromID = rec.getSelectData(colFrom);
    String toID = rec.getSelectData(colTo);
    StringBuilder osb = new StringBuilder(98);
    // The caller picks which end column comes first, so relationship R with columns holding A and
    // B gives R#A#B.
    osb.append( theID ).append( "#" ).append( fromID ).append( "#" ).append( toID );
    aDoc.addMeta("graph_merged", osb.toString());
    try {
    	AvailableService.makeDocumentAvailable(AvailableService.Service.EXPAND, aDoc);
    } catch (Exception ignore) {
        // TODO Handle exception
    }
  }
  
  protected void expandableInCV(final DocumentType docType, Document doc, Record rec) {
    switch (docType) {
      case BO:
        expandableBOInCV(doc, rec);
        break;
      case REL:
    	  boolean isDerived = false;
          try {
          	String theRelType = rec.getSelectData("type");
      		// If the derivation check throws, the relationship counts as not derived and the from
      		// end is written first.
      		isDerived = Utils.typeDerivedOf(_ctx, docType, theRelType, "Associated Drawing");
          }
          catch (Exception ignore) {
            isDerived = false;
          }

          // For types derived from Associated Drawing the ends are swapped, so R from A to B gives
          // R#B#A.
          if(isDerived)
        	  expandableRelInCV(doc,  rec, "to.physicalid", "from.physicalid");
          else
        	  expandableRelInCV(doc,  rec, "from.physicalid", "to.physicalid");
          break;
      default:
    }
  }

  /**
   * Makes the document available for full-text search
   * 
   * @param aDoc Push API document
   */
  protected void FTSableInCV(final Document aDoc) {
    try {
    	// As with expansion, a failure here is not propagated, and createDocument still returns
    	// the document.
    	AvailableService.makeDocumentAvailable(AvailableService.Service.FTS, aDoc);
    } catch (Exception ignore) {
      // TODO FIXME handle the exception
    }
  }
}
