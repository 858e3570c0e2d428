/*
 * Adds placement matrices to CAD instance documents. apply reuses the classification from
 * DECExpandModule and sends INST relations to addMatrixDEC. INST_WITH_NO_MATRIX and REPINST
 * receive an identity matrix from MatrixExpandModule, and all other types get nothing. Because
 * apply is replaced without a call to super, this class does not make documents available for
 * EXPAND_3D. addMatrixDEC turns the "Spatial Location" attribute into twelve comma-separated
 * values and stores them both as a raw matrix part and as a meta.
 */
package com.calnera.search.index.docbuilder.module.expand;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Part;
import com.calnera.search.index.docbuilder.module.expand.StructureExpand.ExpandType;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.calnera.search.index.impl.Record;

import java.util.regex.Pattern;

/**
 * 
 * Class adding the matrix parts computed from the DEC spatial location of the RELs.
 * 
 */
public class DECMatrixExpandModule extends DECExpandModule {

	public DECMatrixExpandModule(ISDCRuleGenerator generator, ISDCGraphDescriptor graphDescriptor) {
		super(generator, graphDescriptor);
	}

	/**
	 * Adds the matrix parts to the instances
	 */
	@Override
	public void apply(	DocumentType docType,
							Record document,
							Document spsDocument) throws Exception {
		ExpandType expandType = computeExpandType(docType, document);
		switch (expandType) {
			// Only INST relations carry a spatial location to parse. A parse failure in
			// addMatrixDEC propagates out of apply.
			case INST:
				addMatrixDEC(document, spsDocument); 
				break;
			case INST_WITH_NO_MATRIX:
			case REPINST:
				MatrixExpandModule.addMatrixIdentity(spsDocument);
				break;
			// REP, REF and INVALID documents get no matrix part.
			case REP:
			case REF:
			case INVALID:
				break;
			default:
				throw new Exception("[BasicExpandModule] expandType invalid uri:" + spsDocument.getUri());
		}
	}

	/**
	 * Adds the matrix text part computed from the DEC spatial location, fails if there is none
	 */
	public static void addMatrixDEC(Record document, Document spsDocument) throws Exception {

		String strBinary;
		StringBuffer strTxt = new StringBuffer();

		// The attribute's last character selects the format: "Unassigned" gives identity, a
		// trailing "1" means the character before it is the separator, and a trailing "0" means
		// comma-separated values.
		String strDEC = document.getSelectData("attribute[Spatial Location].value");
		if (strDEC != null && !strDEC.isEmpty()) {
			if (strDEC.contentEquals("Unassigned")) {
				MatrixExpandModule.addMatrixIdentity(spsDocument);
				return;
			} else if (strDEC.endsWith("1")) {
				// Splits on the second-to-last character, quoted so that it is never read as a
				// regex. Exactly 16 tokens are required, and the trailing flag counts as the
				// sixteenth. For example, with ";" as the separator, indexes 0-2, 4-6, 8-10 and
				// 12-14 are kept, which gives 12 output values.
				final String[] arr16 = strDEC.split(Pattern.quote(Character.toString(strDEC.charAt(strDEC.length() - 2))));
				if (arr16.length != 16) {
					throw new Exception("Matrix DEC (V5) with " + arr16.length + " values : " + strDEC);
				}
				// keep the first three values of each group of four
				for (int i = 0; i < 16; ++i) {
					if (i % 4 != 3) {
						if (i > 0) {
							// Index 0 is always kept, so testing i > 0 adds exactly one comma
							// between neighbouring kept values.
							strTxt.append(",");
						}
						// Decimal commas inside a value become dots, so they cannot be confused
						// with the comma separators of the output.
						strTxt.append(arr16[i].replaceAll(",", "."));
					}
				}

			} else if (strDEC.endsWith("0")) {
				// This format needs exactly 16 comma-separated values. Only the first 12 are
				// written.
				final String[] arr16 = strDEC.split(Pattern.quote(","));
				if (arr16.length != 16) {
					throw new Exception("Matrix DEC (SW) with " + arr16.length + " values : " + strDEC);
				}
				for (int i = 0; i < 12; ++i) {
					if (i > 0) {
						strTxt.append(",");
					}
					String z = arr16[i];
					if (i > 8) {  // the translation values X9, X10, X11 are multiplied by 1000
						// For example, "0.25" at index 9 is written as "250.0", because
						// Double.toString formats the product.
						z = Double.toString(Double.valueOf(z) * 1000.);
					}
					strTxt.append(z);
				}
			} else {
				// Any other last character is rejected, as is an empty or missing attribute below.
				throw new Exception("Matrix format unknown : " + strDEC);
			}

		} else {
			throw new Exception("no Matrix DEC !");
		}

		// Make it a rawdata Part
		strBinary = strTxt.toString();
		// getBytes() uses the platform default charset. The text is only digits, signs, dots,
		// commas and exponent letters, so the bytes match the text.
		final Part part = new Part("matrixtxt", strBinary.getBytes());
		// The part's MIME type and its two directives name the parts that should hold the matrix
		// and its inverse.
		part.setCertifiedMime("model/exalead-raw-matrix-v1");
		part.addCustomDirective("target_part", "matrixbin");
		part.addCustomDirective("inverse_target_part", "invmatrixbin");
		spsDocument.addPart(part);
		// The same twelve-value text is also stored as the "matrixtxt" meta.
		spsDocument.addMeta("matrixtxt", strBinary.toString());
	}
}
