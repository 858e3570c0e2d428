/*
 * Static helpers that classify structure records by type inheritance for the expand modules, plus
 * the base set of selects those modules need. Each boolean check tests one document kind, REL or
 * BO, against one abstract type, and propagates MatrixException. computeExpandType maps a record
 * to an ExpandType, trying the 3D representation type before the generic one. It logs any
 * exception and answers INVALID. Every inheritance test goes through Utils.typeDerivedOf with the
 * context's database context.
 */
package com.calnera.search.indexing.module.expand;

import com.lanvebex.search.index.helper.Utils;
import com.exalead.papi.helper.Document;
import com.calnera.search.Log;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.indexing.AvailableService;
import com.calnera.search.indexing.module.VaultIndexingContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import matrix.util.MatrixException;

public final class ExpandModuleHelper {

  /**
   * Package-private, so only classes in this package can name these values.
   */
  enum ExpandType {
    REP, REF, INST, INST_WITH_NO_MATRIX, REPINST, INVALID;
  }

  /**
   * Returns the shared unmodifiable set; OctreeModule copies it into its own selects before adding
   * more.
   */
  public final static Set<String> getDefaultSelectDependencies() {
    return SELECT_DEPENDENCIES;
  }

  public final static boolean isRelInst(VaultIndexingContext context, StructureGraph.DocumentType documentType,
      String type) throws MatrixException {
    // The document kind is compared first, so for non-REL records the short-circuit skips the
    // database lookup.
    if (documentType == StructureGraph.DocumentType.REL
        && Utils.typeDerivedOf(context.getContext(), StructureGraph.DocumentType.REL, type, "LPAbstractInstance")) {
      return true;
    }
    return false;
  }

  public final static boolean isRelRepInst(VaultIndexingContext context, StructureGraph.DocumentType documentType,
      String type) throws MatrixException {
    if (documentType == StructureGraph.DocumentType.REL
        && Utils.typeDerivedOf(context.getContext(), StructureGraph.DocumentType.REL, type,
            "LPAbstract3DRepInstance")) {
      return true;
    }
    return false;
  }

  public final static boolean isBORef(VaultIndexingContext context, StructureGraph.DocumentType documentType,
      String type) throws MatrixException {
    // Same pattern as the relationship checks, applied to business objects with the generic
    // reference type.
    if (documentType == StructureGraph.DocumentType.BO
        && Utils.typeDerivedOf(context.getContext(), StructureGraph.DocumentType.BO, type, "LPAbstractReference")) {
      return true;
    }
    return false;
  }

  public final static boolean isBORep(VaultIndexingContext context, StructureGraph.DocumentType documentType,
      String type) throws MatrixException {
    if (documentType == StructureGraph.DocumentType.BO
        && Utils.typeDerivedOf(context.getContext(), StructureGraph.DocumentType.BO, type,
            "LPAbstract3DRepReference")) {
      return true;
    }
    return false;
  }

  /**
   * In each branch the 3D representation type is tested before the generic one, so a type deriving
   * from both is classified as REPINST or REP, never as INST or REF.
   */
  public static ExpandType computeExpandType(VaultIndexingContext context, StructureGraph.DocumentType documentType,
      String type) {
    try {
      switch (documentType) {
      case REL:
        if (Utils.typeDerivedOf(context.getContext(), StructureGraph.DocumentType.REL, type,
            "LPAbstract3DRepInstance")) {
          return ExpandType.REPINST;
        } else if (Utils.typeDerivedOf(context.getContext(), StructureGraph.DocumentType.REL, type,
            "LPAbstractInstance")) {
          return ExpandType.INST;
        } else {
          return ExpandType.INVALID;
        }
      case BO:
        if (Utils.typeDerivedOf(context.getContext(), StructureGraph.DocumentType.BO, type,
            "LPAbstract3DRepReference")) {
          return ExpandType.REP;
        } else if (Utils.typeDerivedOf(context.getContext(), StructureGraph.DocumentType.BO, type,
            "LPAbstractReference")) {
          return ExpandType.REF;
        } else {
          return ExpandType.INVALID;
        }
      // Any other document kind is INVALID without a lookup.
      default:
        return ExpandType.INVALID;
      }
    } catch (Exception e) {
      // Exceptions are only logged and execution falls through to the INVALID return below, so
      // callers cannot tell a failed lookup from a type that does not match.
      Log.OLOGGER.error(Log.getTenantMarker(context.getContext()), e.getMessage(), e);
    }
    return ExpandType.INVALID;
  }

  public final static void makeDocumentAvailableForExpand3D(final Document target) throws Exception {
    // Marks the target document as available to the EXPAND_3D service.
    AvailableService.makeDocumentAvailable(AvailableService.Service.EXPAND_3D, target);
  }

  // ------------------------------------------- CONSTRUCTOR -------------------------------------------

  private ExpandModuleHelper() {
  }

  // ------------------------------------------- STATIC ATTRIBUTES -------------------------------------------

  private static final Set<String> SELECT_DEPENDENCIES;

  static {
    final Set<String> selectables = new HashSet<>();

    selectables.add("type");
    selectables.add("physicalid");

    // For relationship records, to.physicalid and from.physicalid give the ids of both ends.
    selectables.add("to.physicalid");
    selectables.add("from.physicalid");

    SELECT_DEPENDENCIES = Collections.unmodifiableSet(selectables);
  }

}
