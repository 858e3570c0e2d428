/*
 * Builds the indexing documents for octree output. createSuccessDocument wraps a converted octree
 * stream in a part named octreebin and hands it to createDocument. createDocument gives the
 * document an OCTREE URI for the object and tenant, a fresh stamp, tenant and typecode metas, and
 * an arc named octree from the object's BO URI. When the stream is a hashed byte array, its hash
 * is also added as the octreewms meta.
 */
package com.calnera.search.index.file.converter;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Part;
import com.calnera.search.index.helper.StampHelper;
import com.calnera.search.index.helper.StructureGraph;

/**
 * To centralize some common stuff used by converters which deal with Octrees.
 *
 */
public class OctreeHelper {

	/**
	 *
	 * @param objectid
	 * @param tenant
	 * @param octreeStream converted octree content stream
	 */
	public static final Document createSuccessDocument(final ISDCGraphDescriptor consobox_strutures, final String objectid,
			final String tenant, final ConverterAnswer.Stream octreeStream) {
		Part part = new Part("octreebin", octreeStream);

		// Only WithHash streams carry a hash, so streamed results and plain byte arrays get no
		// octreewms meta.
		if (octreeStream instanceof ConverterAnswer.ByteArrayContentStream.WithHash) {
			return addHash(((ConverterAnswer.ByteArrayContentStream.WithHash) octreeStream).getHash(),
					createDocument(consobox_strutures, objectid, tenant, part));
		}

		return createDocument(consobox_strutures, objectid, tenant, part);
	}
	

	private static Document addHash(String hash, Document d) {
		d.addMeta("octreewms", hash);
		return d;
	}

	public static final Document createDocument(final ISDCGraphDescriptor consobox_strutures, final String objectid,
			final String tenant, final Part part) {
		Document document = new Document(
				consobox_strutures.createURI(StructureGraph.DocumentType.OCTREE, objectid, tenant));
		document.setStamp(StampHelper.generateDocumentStamp());

		document.addMeta("tenant", tenant);
		// typecode is fixed at 3 for every document built here, whatever part it carries.
		document.addMeta("typecode", "3");
		document.addPart(part);
		PushAPITransformationHelpers.setManaged(document);
		PushAPITransformationHelpers.setType(document, StructureGraph.DocumentType.OCTREE.toString());
		PushAPITransformationHelpers.addArcFrom(document, "octree",
				consobox_strutures.createURI(StructureGraph.DocumentType.BO, objectid, tenant));

		return document;
	}
}
