package com.calnera.search.index.file.converter;

import com.lanvebex.derived_object.FCSParams;

import java.util.HashMap;

public class ConverterFactory {

  /**
   * Kind of conversion a file indexing job asks for.
   */
  public enum ConversionType {
    /** Extract the text of a document */
    FILE,
    /** Compute the octree of a geometry */
    OCTREE
  }

  /**
   * Picks the converter from param.conversionType. Octree depth and precision come from the global
   * config in params, not from param itself. Any other type throws.
   */
  public static AbsConverterToConsobox createInstance(HashMap<String, FCSParams> params, final FCSParams param, String correctedFullPath, boolean streamResults) throws Exception {
    final FCSParams.GlobalConfigForFCSSide globalParams = FCSParams.GlobalConfigForFCSSide.getFromMap(params);

    switch (param.conversionType) {
      case FILE:               
        return new FileConverterSDC(((FCSParams.ForDocuments)param).format, correctedFullPath, streamResults); 

      case DEPRECATED_CGR:
        // Casting through Object compiles whatever the declared type is. A param that is not
        // ForGeometries fails here with a ClassCastException.
        return new OctreeConverter((FCSParams.ForGeometries) (Object) param, globalParams.octreeDepth, globalParams.octreePrecision, correctedFullPath, streamResults);

      default :
        throw new Exception ("Unknown ConversionType");
    }

  }
  
}
