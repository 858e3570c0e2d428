/*
 * Shared constants for the expand modules: meta and edge names, select expressions, typecodes and
 * the ExpandType classification. Several are used in pairs by different code, such as an edge name
 * written as an arc by apply and followed by a rule path, so changing one side breaks the link.
 */
package com.calnera.search.index.docbuilder.module.expand;

import com.calnera.search.index.helper.StructureIndex;

public interface StructureExpand {
  // Metadatas:

  /*
   *  Type code
   *  identify the object type (BO, REL, OCTREE)
   */
  public static final String META_CV_TYPECODE = StructureIndex.getCVName("typecode");

  // Possible values of the type code metadata
  public static final String TYPECODE_BO      = "1";
  public static final String TYPECODE_REL     = "2";
  public static final String TYPECODE_OCTREE  = "3";

  public static final String META_CV_GRAPH = "graph";

  // Static Mapping
  public static final String META_SDC_STATICMAPPING       = StructureIndex.getCVName("sdcstaticmapping");
  public static final String META_CV_STATICMAPPING       = StructureIndex.getCVName("staticmapping");
  /**
   * Written as arcs by StaticMappingExpandModule.apply and walked by that module's rule path; both
   * sides read these same constants.
   */
  public static final String EDGE_SM_REL               = "eno:path:SemanticRelation:SM:rel";
  public static final String EDGE_SM_BO               = "eno:path:SemanticRelation:SM:bo";


  // Composition
  public static final String META_SDC_COMPOSITIONMATRICE = StructureIndex.getCVName("compobinary");
  public static final String META_CV_COMPOSITIONMATRICE = StructureIndex.getCVName("rules");
  public static final String META_CV_DICO_IDS           = StructureIndex.getCVName("cfgdicoid");

  // Model
  public static final String EDGE_MODEL = "eno:path:SemanticRelation:model";


  // OctreeModule
  public static final String META_CV_OCTREE = "octree";
  public static final String META_CV_MATRIX = "matrix";
  public static final String META_CV_INV_MATRIX = "invmatrix";

  public static final String MATRIX_PART_NAME = "matrixtxt";
  public static final String MATRIX_META_NAME = "matrixtxt";

  public static final String MATRIX_MIME = "model/exalead-raw-matrix-v1";
  public static final String MATRIX_DIRECTIVE = "target_part";
  public static final String MATRIX_DIRECTIVE_INV = "inverse_target_part";

  public static final String MATRIX_META_MAPPING = "matrixbin";
  public static final String MATRIX_META_MAPPING_INV = "invmatrixbin";

  public static final String IDENTITY_MATRIX = "1,0,0,0,1,0,0,0,1,0,0,0";

  public static final String LATETYPE_CGR = "cgr";

  public static final String CGR_FILE_FORMAT_1 = "1";
  public static final String CGR_FILE_FORMAT_2 = "2";
  public static final String CGR_FILE_FORMAT_DEC = "CGR";

  /**
   * Used by OctreeModule when the V_Scale attribute is missing or empty.
   */
  public static final String DEFAULT_VSCALE_VALUE = "1";

  // parameters
  public final static String PARAM_KEY_HASOCTREE = "hasoctree";
  public final static String PARAM_KEY_DEPTH     = "depth";
  public final static String PARAM_KEY_PRECISION = "precision";
  public final static String PARAM_KEY_SDCACTIVE = "sdcActive";
  public final static String PARAM_KEY_VSCALE    = "vscale";
  public final static String PARAM_KEY_FORMAT    = "format";
  /**
   * The BO type the octree rule starts from.
   */
  public static final String TYPE_BO_REPREF = "LPAbstract3DRepReference";
  
  public static final String SELECT_VSCALE   = "attribute[LPAbstractRepReference.V_Scale].value";
  /**
   * Stream descriptors in which OctreeModule looks up the CGR format and file name.
   */
  public static final String SELECT_SD       = "attribute[StreamDescriptors].value";

  /**
   * Serves both as the arc name added by OctreeModule.apply and as the edge in its rule path.
   */
  public static final String EDGE_REP_OCTREE = "octree";
  public static final String EDGE_TMP = "tmp";

  /**
   * Templates: "format2" and "file." are replaced with bracketed format and file names before use,
   * and OctreeModule reads entries by index (2 for size, 3 for store), so the order must stay.
   */
  public static final String[] fileselects = { "format.file.format","format.file.name","format2.file.size","format2.file.store" };
  /**
   * Selects run on the opened object: index 0 lists synchronized locations, index 1 gives the
   * location file; OctreeModule addresses both by index.
   */
  public static final String[] expensivefileselects = { "format2.file.synchronized","format2.file.locationfile" };

  // statistics
  public static final String META_CV_RELCOUNT = StructureIndex.getCVName("relcount");

  /**
   * OctreeModule only applies when a record's expand type is REP.
   */
  public static enum ExpandType {
    REP,
    REF,
    INST,
    INST_WITH_NO_MATRIX,
    REPINST,
    INVALID
  }
}
