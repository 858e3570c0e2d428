package com.calnera.search.index.docbuilder.module.expand;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

/**
 * This class handles the matrix in an INST expand.
 *
 */
public class MatrixExpandModule extends BasicExpandModule {

	public MatrixExpandModule(ISDCRuleGenerator ruleGen,ISDCGraphDescriptor graphDesc) {
		super(ruleGen,graphDesc);
	}

	@Override
	public void apply(StructureGraph.DocumentType documentType, Record record, Document doc)
			throws Exception {
		
		// INST gets the record's own matrix, REPINST and INST_WITH_NO_MATRIX get the identity
		// matrix, and REF, REP and INVALID get nothing. Any other expand type fails the document.
		StructureExpand.ExpandType et = computeExpandType(documentType, record);
		switch(et)
		{
		case INST:
			addMatrix(record,doc);
			break;
		case REPINST:
		case INST_WITH_NO_MATRIX:
			addMatrixIdentity(doc);
			break;
		case REF:
		case REP:
		case INVALID:
			break;
		default:
			throw new Exception("[BasicExpandModule] expandType unvalid uri:" + doc.getUri());
        }
	
	}

	// in this method we add the matrix both as a part (transfo link) and as a meta
	public static void addMatrix(Record record, Document doc) throws Exception 
	{
		// Builds twelve comma-separated values from V_matrix_1 to V_matrix_12. A missing or empty
		// value aborts the whole matrix, so no partial matrix is ever pushed.
		StringBuffer matrix = new StringBuffer();
		// read values and compose matrix values
		for(int i=1 ; i<13 ; ++i) 
		{
			String selectedValue = record.getSelectData("attribute[LPAbstractInstance.V_matrix_" +(i)+"].value");

			if(selectedValue==null||selectedValue.isEmpty())
			{
				throw new Exception("addMatrix");
			}

			if(i>1)
				matrix.append(",");

			// Values 10 to 12 are the translation and are scaled by 1000, so "0.25" becomes
			// "250.0". A non-numeric value throws NumberFormatException.
			if(i>9)
			{
				double v = Double.valueOf(selectedValue);
				v *= 1000.0;
				selectedValue = Double.toString(v); // translation 
			}
			
			matrix.append(selectedValue);
		}
		
		// we add the matrix information (transformation link)
        com.exalead.papi.helper.Part matrixtxt = new com.exalead.papi.helper.Part("matrixtxt", matrix.toString().getBytes()); 
        matrixtxt.setCertifiedMime("model/exalead-raw-matrix-v1");
		matrixtxt.addCustomDirective("target_part", "matrixbin");
		matrixtxt.addCustomDirective("inverse_target_part", "invmatrixbin");
		doc.addPart(matrixtxt);

		// we add the matrix in meta format
		doc.addMeta("matrixtxt", matrix.toString());
	}


	public static void addMatrixIdentity(Document doc) throws Exception {
		
		// Uses the same twelve-value layout as addMatrix: the nine rotation values, then a
		// translation of zero.
		String identityMatrix = "1,0,0,0,1,0,0,0,1,0,0,0";
		
		// we add the matrix information (transformation link)
        com.exalead.papi.helper.Part matrixtxt = new com.exalead.papi.helper.Part("matrixtxt", identityMatrix.getBytes()); 
        matrixtxt.setCertifiedMime("model/exalead-raw-matrix-v1");
		matrixtxt.addCustomDirective("target_part", "matrixbin");
		matrixtxt.addCustomDirective("inverse_target_part", "invmatrixbin");
		doc.addPart(matrixtxt);

		// we add the matrix in meta format
		doc.addMeta("matrixtxt", identityMatrix);
	}



}
