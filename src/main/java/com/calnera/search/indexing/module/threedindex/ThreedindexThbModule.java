/*
 * Computes watermark stamps and URLs for the 3D and 2D thumbnail streams of derived representation
 * records and stores them as four fields. It reuses the parent's select set,
 * getDoubletteFromMQLType and getStore, but replaces isApplying, apply and getVVSWMS. Records must
 * have a type derived from "PLMDerivedObjRepresentation", and getVVSWMS looks for one descriptor
 * of each thumbnail format instead of a CGR. A descriptor that StreamDescriptor.parse rejects is
 * rebuilt through StreamDescriptorForThumbnails so it can still be used.
 */
package com.calnera.search.indexing.module.threedindex;

import com.lanvebex.derived_object.StreamDescriptorForThumbnails;
import com.lanvebex.search.index.processor.StructureFormat;
import com.exalead.papi.helper.Document;
import com.calnera.search.Log;
import com.calnera.search.index.impl.Record;
import com.calnera.search.indexing.module.VaultIndexingContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible of providing the VVSWMS for 3D/2D thumbnails.
 *
 */
public class ThreedindexThbModule extends ThreedindexRepModule {
  /**
   * Same contents as the parent's set, held as a separate unmodifiable copy.
   */
  private static final Set<String> SELECT_DEPENDENCIES;
  static {
      Set<String> tmp = new HashSet<String>();
      tmp.addAll(ThreedindexRepModule.SELECT_DEPENDENCIES);
      SELECT_DEPENDENCIES = Collections.unmodifiableSet(tmp);
  }
  
  @Override
  public String getModuleName() {
    return "ThreedindexThbModule";
  }

  @Override
  public String getSDCCode() {
    return "3dindexthbvmswws";
  }

  @Override
  public Set<String> getSelectDependencies() {
    return SELECT_DEPENDENCIES;
  }

  @Override
  public boolean isApplying(VaultIndexingContext vIndexingContext, Record record, boolean isSubkeysIndexing) {
    String type = record.getSelectData("type");
    String sd = record.getSelectData("attribute[StreamDescriptors]");
    if (type == null || type.isEmpty() || sd == null || sd.isEmpty()) {
      return false;
    }
    return this.isRecordTypeDerivedOf(vIndexingContext.getContext(), record.getDocumentType(), type,
        "PLMDerivedObjRepresentation");

  }

  @Override
  public void apply(VaultIndexingContext vIndexingContext, Record record, Document document) throws Exception {
    // This class's own private getVVSWMS returns four entries in the order 3D stamp, 3D URL, 2D
    // stamp, 2D URL; a null entry adds no field.
    List<String> vvswms = getVVSWMS(vIndexingContext, record);
    if (vvswms != null) {

      if (vvswms.get(0) != null) {
        String tmp = vvswms.get(0);
        document.addMeta("3dthbwms", tmp);
      }
      if (vvswms.get(1) != null) {
        String tmp = vvswms.get(1);
        document.addMeta("3dthbvvs", tmp);
      }
      if (vvswms.get(2) != null) {
        String tmp = vvswms.get(2);
        document.addMeta("2dthbwms", tmp);
      }
      if (vvswms.get(3) != null) {
        String tmp = vvswms.get(3);
        document.addMeta("2dthbvvs", tmp);
      }
    }
  }

  private List<String> getVVSWMS(VaultIndexingContext vIndexingContext, Record record) throws Exception {

    String sd = record.getSelectData("attribute[StreamDescriptors]");
    String physicalID = record.getSelectData("physicalid");
    String logicalID = record.getSelectData("logicalid");
    String majorID = record.getSelectData("majorid");
    String type = (String) record.getSelectData("type");
    String thbWms3D = null;
    String thbVvs3D = null;
    String thbWms2D = null;
    String thbVvs2D = null;
    
    // Use reflection to instantiate the FCSURLServices APIs

    List<String> rSet = new ArrayList<String>();
    try {
        // Looked up by name at run time as in the parent; any lookup failure ends in the outer
        // catch.
        Class<?> _plmIDClass = Class.forName("com.calnera.plmql.cmd.PLMID");
        Class<?> _StreamDescriptorClass = Class.forName("com.calnera.plmql.cmd.StreamDescriptor");
        Class<?> _FCSURLServicesClass = Class.forName("com.calnera.plmql.cmd.FCSURLServices");
      Class[] array = new Class[] {String.class, String.class, String.class, String.class};
      Object[] array2 = new Object[] {getDoubletteFromMQLType(vIndexingContext, type), physicalID, logicalID, majorID};
      // Signature of the seven-String StreamDescriptor constructor used by the fallback below.
      Class[] array3 = new Class[] {String.class, String.class, String.class, String.class, String.class, String.class, String.class};
      Object plmID = (Object) _plmIDClass.getConstructor(array).newInstance(array2);

      boolean is3DWMSFound = false;
      boolean is2DWMSFound = false;
      Object streamDescriptor3DToUseForURLCreation = null;
      Object streamDescriptor2DToUseForURLCreation = null;
      StructureFormat.CGRType typeForURLCreate3D = null;
      StructureFormat.CGRType typeForURLCreate = null;
      Method _sdparse = _StreamDescriptorClass.getMethod("parse", new Class<?>[] {String.class});
      Method _sdgetFormat = _StreamDescriptorClass.getMethod("getFormat");
      Method _sdgetWMS = _StreamDescriptorClass.getMethod("getWaterMarkStamp");

      // Pieces are split at ':' and scanned in order; until both formats have been seen, a later
      // piece of the same format replaces the earlier one.
      for (String sdItem : sd.split("\\:")) {
        Object sDescriptor = null;

        // If parsing fails, fall back to StreamDescriptorForThumbnails
        try {
          // A parse failure reaches this catch wrapped by invoke. A failure in
          // StreamDescriptorForThumbnails.fromString or in the constructor is not caught here and
          // goes to the outer catch.
          sDescriptor = _sdparse.invoke(null, sdItem);
        } catch (Exception e) {
          Log.OLOGGER.error(Log.getTenantMarker(vIndexingContext.getContext()), "ThreedindexThbModule.getVVSWMS(Record) failed to parse sd {} for phyid {}, will use StreamDescriptorForThumbnails instead :", sdItem, physicalID);
          
          StreamDescriptorForThumbnails thumbnailDesc = StreamDescriptorForThumbnails.fromString(sdItem);

          // Arguments in constructor order: format, marshalled role name, late type, watermark
          // stamp, two empty strings, then the watermark stamp again.
          Object[] array4 = new Object[] {thumbnailDesc.format.toString(), StreamDescriptorForThumbnails.marshallName(thumbnailDesc.role.toString()), thumbnailDesc.latetype, thumbnailDesc.watermarkstamp, "", "", thumbnailDesc.watermarkstamp};
          sDescriptor = _StreamDescriptorClass.getConstructor(array3).newInstance(array4);
        }

        String sdgf = (String)_sdgetFormat.invoke(sDescriptor);
        String sdgs = (String)_sdgetWMS.invoke(sDescriptor);
        if (sdgf.contentEquals(StructureFormat.CGRType.THREEDTHB_FORMAT.getFormat())) {
          is3DWMSFound = true;
          thbWms3D = sdgs;
          streamDescriptor3DToUseForURLCreation = sDescriptor;
          typeForURLCreate3D = StructureFormat.CGRType.THREEDTHB_FORMAT;
          // The loop stops only once both formats are found. For pieces in the order 3D, 2D, 3D it
          // stops at the second piece, so the third is never parsed.
          if (is3DWMSFound && is2DWMSFound) {
            break;
          }
        }
        if (sdgf.contentEquals(StructureFormat.CGRType.TWODTHB_FORMAT.getFormat())) {
          is2DWMSFound = true;
          thbWms2D = sdgs;
          streamDescriptor2DToUseForURLCreation = sDescriptor;
          typeForURLCreate = StructureFormat.CGRType.TWODTHB_FORMAT;
          if (is3DWMSFound && is2DWMSFound) {
            break;
          }
        }
      }
      // Each URL is computed only when its format was found, using the store that getStore finds
      // for that format, which may be null.
      if (streamDescriptor3DToUseForURLCreation != null) {
        String store = getStore(record, typeForURLCreate3D);
        thbVvs3D = (String) _FCSURLServicesClass.getMethod("computeVVSURL", new Class<?>[] {_plmIDClass, _StreamDescriptorClass, String.class}).invoke(null, plmID, streamDescriptor3DToUseForURLCreation, store);

      }
      if (streamDescriptor2DToUseForURLCreation != null) {
        String store = getStore(record, typeForURLCreate);
        thbVvs2D = (String) _FCSURLServicesClass.getMethod("computeVVSURL", new Class<?>[] {_plmIDClass, _StreamDescriptorClass, String.class}).invoke(null, plmID, streamDescriptor2DToUseForURLCreation, store);

      }
      } catch (Exception e) {
      // Logs the whole attribute rather than a single piece, then rethrows so apply adds no field.
      Log.OLOGGER.error(Log.getTenantMarker(vIndexingContext.getContext()), "ThreedindexThbModule.getVVSWMS(Record) received exception", e);
      if (sd != null) {
        Log.OLOGGER.error(Log.getTenantMarker(vIndexingContext.getContext()), "ThreedindexThbModule.getVVSWMS(Record) was parsing: {}", sd);
      }
        throw new Exception("Failed to parse StreamDescriptor field: " + e.getMessage(), e);
      }
    // The order must match the indices that apply reads.
    rSet.add(thbWms3D);
    rSet.add(thbVvs3D);
    rSet.add(thbWms2D);
    rSet.add(thbVvs2D);
    return rSet;
  }

}
