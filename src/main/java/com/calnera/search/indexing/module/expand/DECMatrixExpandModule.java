/*
 * Extends the DEC expand module to attach a placement matrix to relationship documents. isApplying
 * accepts every relationship, and apply does the real filtering with the parent's predicates.
 * Instance links get a matrix parsed from "attribute[Spatial Location]", or the identity when that
 * value is "Unassigned". No-matrix and representation links always get the identity. Each path
 * adds a "matrixtxt" part and a "matrixtxt" meta holding the same twelve comma-separated numbers.
 */
package com.calnera.search.indexing.module.expand;

import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Part;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.calnera.search.index.impl.Record;
import com.calnera.search.indexing.module.VaultIndexingContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

public class DECMatrixExpandModule extends DECExpandModule {

	/**
	 * Hides the parent's set. It adds the spatial location attribute that apply reads for instance
	 * links, and getSelectDependencies returns this copy.
	 */
	private static final Set<String>			SELECT_DEPENDENCIES;

	static {
		final Set<String> depend = new HashSet<>();
		depend.addAll(DECExpandModule.SELECT_DEPENDENCIES);
		depend.add("attribute[Spatial Location]");
		SELECT_DEPENDENCIES = Collections.unmodifiableSet(depend);
	}

	@Override
	public String getModuleName() {
		return "DECMatrixExpandModule";
	}

	@Override
	public String getSDCCode() {
		return "decmatrix";
	}

	@Override
	public Set<String> getSelectDependencies() {
		return SELECT_DEPENDENCIES;
	}

	@Override
	public boolean isApplying(VaultIndexingContext ictxt, Record rec, boolean reversedChecks) {
		// Only the document type is checked. Relationships that fit no rule reach apply and leave
		// it without changes.
		return rec.getDocumentType() == DocumentType.REL;
	}

	@Override
	public void apply(VaultIndexingContext ictxt, Record rec, Document doc) throws Exception {
		String type;
		switch (rec.getDocumentType()) {
			case REL :
				type = rec.getSelectData("type");
				if (type == null || type.isEmpty()) {
					return;
				}
				String fromtype = rec.getSelectData("from.type");
				String totype = rec.getSelectData("to.type");
				if (fromtype == null || fromtype.isEmpty() || totype == null || totype.isEmpty()) {
					return;
				}

				// The instance check comes first, and a match always ends apply by return or
				// throw. The identity branch below therefore only sees links that are not
				// instances.
				if (isRelInst(ictxt, rec.getDocumentType(), type, fromtype, totype)) {
					String spatialLoc = rec.getSelectData("attribute[Spatial Location]");
					if (spatialLoc != null && !spatialLoc.isEmpty()) {
						if (spatialLoc.contentEquals("Unassigned")) {
							addMatrixIdentity(doc);
						} else {
							addMatrixDEC(doc, spatialLoc);
						}
						return;
					}
					// An instance link with a null or empty spatial location fails the record with
					// an exception instead of defaulting to the identity.
					throw new MatrixException("Missing spacial location attribute value for record '" + rec.getObjectId() + "'");
				}
				if (isRelInstWithNoMatrix(ictxt, rec.getDocumentType(), type, fromtype, totype)
				        || isRelRepInst(ictxt, rec.getDocumentType(), type, fromtype, totype)) {
					addMatrixIdentity(doc);
				}
				break;
			default :
				return;
		}

	}

	/**
	 * The last character picks the format. "…1": the separator is the second-to-last character,
	 * and there must be 16 values. Every fourth value (indices 3, 7, 11, 15) is dropped and
	 * decimal commas become dots. For example, "1;0;0;0;0;1;0;0;0;0;1;0;5;6;7;1" gives
	 * "1,0,0,0,1,0,0,0,1,5,6,7". "…0": split on commas into 16 values, keep the first 12, and
	 * multiply indices 9 to 11 by 1000, so "0.005" becomes "5.0". Any other ending throws.
	 */
	public static void addMatrixDEC(Document doc, String matrixTxt) throws Exception {
		StringBuilder sb = new StringBuilder();

		if (matrixTxt.endsWith("1")) {
			String characterSeparator = Character.toString(matrixTxt.charAt(matrixTxt.length() - 2));
			String[] export3DXMLMatrix = matrixTxt.split(Pattern.quote(characterSeparator));
			if (export3DXMLMatrix.length != 16) {
				throw new MatrixException("Matrix DEC (V5) with " + export3DXMLMatrix.length + " values : " + matrixTxt);
			}
			for (int i = 0; i < 16; i++) {
				if ((i % 4) != 3) {
					if (i > 0) {
						sb.append(",");
					}
					sb.append(export3DXMLMatrix[i].replaceAll(",", "."));
				}
			}
		} else if (matrixTxt.endsWith("0")) {
			// scale the translation values x1000
			String[] altStr3DRepRefMatrix = matrixTxt.split(Pattern.quote(","));
			if (altStr3DRepRefMatrix.length != 16) {
				throw new MatrixException("Matrix DEC (SW) with " + altStr3DRepRefMatrix.length + " values : " + matrixTxt);
			}
			for (int i = 0; i < 12; i++) {
				if (i > 0) {
					sb.append(",");
				}
				String value = altStr3DRepRefMatrix[i];
				if (i > 8) {
					double dvalue = Double.valueOf(value);
					dvalue *= 1000.0;
					value = Double.toString(dvalue);
				}
				sb.append(value);
			}
		} else {
			throw new MatrixException("Matrix format unknown : " + matrixTxt);
		}

		// The same text goes into both the part and the meta. The directives name "matrixbin" and
		// "invmatrixbin" as target parts.
		Part part = new Part("matrixtxt", sb.toString().getBytes());
		part.setCertifiedMime("model/exalead-raw-matrix-v1");
		part.addCustomDirective("target_part", "matrixbin");
		part.addCustomDirective("inverse_target_part", "invmatrixbin");
		doc.addPart(part);
		doc.addMeta("matrixtxt", sb.toString());
	}

	public static void addMatrixIdentity(Document doc) throws Exception {
		// The 3x3 identity followed by three zeros, in the same twelve-value layout that
		// addMatrixDEC produces.
		String data = "1,0,0,0,1,0,0,0,1,0,0,0";
		Part part = new Part("matrixtxt", data.getBytes());
		part.setCertifiedMime("model/exalead-raw-matrix-v1");
		part.addCustomDirective("target_part", "matrixbin");
		part.addCustomDirective("inverse_target_part", "invmatrixbin");
		doc.addPart(part);
		doc.addMeta("matrixtxt", data);
	}

}
