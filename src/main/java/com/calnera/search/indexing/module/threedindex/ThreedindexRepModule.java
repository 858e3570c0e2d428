/*
 * Computes, for 3D representation records, the watermark stamp of a CGR stream and a URL from the
 * FCS URL service, and stores them as the "cgrwms" and "cgrvvs" fields. isApplying requires a
 * type, a StreamDescriptors attribute and a type derived from "LPAbstract3DRepReference". apply
 * then calls getVVSWMS, which reaches the dictionary and URL services only through reflection.
 * getVVSWMS builds an identifier from the package-qualified type and the record's physical,
 * logical and major ids, picks one descriptor from the colon-separated attribute, finds its store
 * with getStore and requests the URL. getDoubletteFromMQLType and getStore are shared with the
 * thumbnail subclass.
 */
package com.calnera.search.indexing.module.threedindex;

import com.lanvebex.platfrom.index.stream.SDFormat;
import com.lanvebex.search.index.processor.StructureFormat;
import com.exalead.papi.helper.Document;
import com.calnera.search.Log;
import com.calnera.search.index.impl.Record;
import com.calnera.search.indexing.module.AbstractIndexingModule;
import com.calnera.search.indexing.module.VaultIndexingContext;
import com.calnera.search.indexing.module.expand.ExpandModuleHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * This class is responsible of providing the VVSWMS for CGR rep
 *
 */
public class ThreedindexRepModule extends AbstractIndexingModule {

  /**
   * Default expand selects plus the stream descriptors, major id and logical id that getVVSWMS
   * reads; the thumbnail subclass copies this set.
   */
  protected static final Set<String> SELECT_DEPENDENCIES;
  static {
    Set<String> tmp = new HashSet<String>();
    tmp.addAll(ExpandModuleHelper.getDefaultSelectDependencies());
    tmp.add("attribute[StreamDescriptors]");
    tmp.add("majorid");
    tmp.add("logicalid");
    SELECT_DEPENDENCIES = Collections.unmodifiableSet(tmp);
  }

  @Override
  public String getModuleName() {
    return "ThreedindexRepModule";
  }

  @Override
  public String getSDCCode() {
    return "3dindexcgrvmswws";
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
    // Both values are present by this point, so the result depends only on whether the type
    // descends from the named type for this record's document type.
    return this.isRecordTypeDerivedOf(vIndexingContext.getContext(), record.getDocumentType(), type,
        "LPAbstract3DRepReference");
  }

  @Override
  public void apply(VaultIndexingContext vIndexingContext, Record record, Document document) throws Exception {
    // getVVSWMS either throws or returns a two-element list, with index 0 the watermark stamp and
    // index 1 the URL; either may be null, and a null entry adds no field.
    List<String> vvswms = getVVSWMS(vIndexingContext, record);
    if (vvswms != null) {
      if (vvswms.get(0) != null) {
        String wms = vvswms.get(0);
        document.addMeta("cgrwms", wms);
      }
      if (vvswms.get(1) != null) {
        String vvs = vvswms.get(1);
        document.addMeta("cgrvvs", vvs);
      }
    }
  }

  /**
   * Returns the type prefixed by its dictionary package: package "P" and type "MyRep" give
   * "P/MyRep". Each reflective failure, including an exception thrown inside getClass or
   * getPackageName, which invoke wraps as a reflective exception, is rethrown as a plain Exception
   * carrying the cause text.
   */
  protected static String getDoubletteFromMQLType(VaultIndexingContext vIndexingContext, String type) throws Exception {
  	// Use reflection to instantiate the dictionary APIs

    String package_ = "error";
    try {
        Class<?> _idds_ = Class.forName("com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf");
        Class<?> _idfs_ = Class.forName("com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory");
        // The factory is built with its no-argument constructor and supplies the dictionary object
        // on which getClass is invoked.
        Object _idf_ = (Object) _idfs_.getConstructor().newInstance();
        Object _dict_ = (Object) _idfs_.getMethod("getDictionary").invoke(_idf_);
        
    	Class<?> _idic_ = Class.forName("com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf");
    	// getClass(Context, String) resolves the type name to a dictionary class object, and that
    	// object's getPackageName(Context) gives the prefix.
    	Method _dd_getClass = _idds_.getMethod("getClass", new Class<?>[] {Context.class, String.class});
    	Object i = (Object) _dd_getClass.invoke(_dict_, new Object[] {vIndexingContext.getContext(), type});
    	Method _getPackageName = _idic_.getMethod("getPackageName", new Class<?>[] {Context.class});
    	package_ = (String)_getPackageName.invoke(i, new Object[] {vIndexingContext.getContext()});
    }
    catch (ReflectiveOperationException e) {
        throw new Exception("Unable to instantiate the dictionary APIs (package com.lanvebex.iPLMDictionaryPublicItf) through reflection: " + e);
    }
    return package_ + "/" + type;
  }
  
  private List<String> getVVSWMS(VaultIndexingContext vIndexingContext, Record record) throws Exception {
    String sd = record.getSelectData("attribute[StreamDescriptors]");
    String physicalID = record.getSelectData("physicalid");
    String logicalID = record.getSelectData("logicalid");
    String majorID = record.getSelectData("majorid");
    String type = (String) record.getSelectData("type");
    // Declared outside the try so the catch block can log the descriptor chosen so far.
    Object sdToUseForURLCreation = null;
    StructureFormat.CGRType typeToUseForURLCreation = null;
    String wms = null;
    String vvs = null;
    
    // Use reflection to instantiate the FCSURLServices APIs

    List<String> rSet = new ArrayList<String>();
    Class<?> _plmIDClass;
    Object plmID;
    Class<?> _StreamDescriptorClass;
    Class<?> _FCSURLServicesClass;
    try {
        // The classes are looked up by name at run time; a missing class raises
        // ClassNotFoundException, which the catch below logs and rethrows.
        _plmIDClass = Class.forName("com.calnera.plmql.cmd.PLMID");
        _StreamDescriptorClass = Class.forName("com.calnera.plmql.cmd.StreamDescriptor");
        _FCSURLServicesClass = Class.forName("com.calnera.plmql.cmd.FCSURLServices");
      Class[] array = new Class[] {String.class, String.class, String.class, String.class};
      // Constructor arguments in order: the package-qualified type from getDoubletteFromMQLType,
      // then the physical, logical and major ids.
      Object[] array2 = new Object[] {getDoubletteFromMQLType(vIndexingContext, type), physicalID, logicalID, majorID};
      plmID = (Object) _plmIDClass.getConstructor(array).newInstance(array2);
        Method _sdparse = _StreamDescriptorClass.getMethod("parse", new Class<?>[] {String.class});
        Method _sdgetFormat = _StreamDescriptorClass.getMethod("getFormat");
        Method _sdgetLateType = _StreamDescriptorClass.getMethod("getLateType");
        Method _sdgetStamp = _StreamDescriptorClass.getMethod("getWaterMarkStamp");

        // The attribute holds descriptors joined by ':'. Each piece goes through the static
        // StreamDescriptor.parse, so one piece that fails to parse ends the whole method through
        // the catch.
        for (String sdItem : sd.split("\\:")) {
            Object streamDescriptor = null;

            streamDescriptor = _sdparse.invoke(null, sdItem);
            
            String format = (String)_sdgetFormat.invoke(streamDescriptor);
            String lateType = (String)_sdgetLateType.invoke(streamDescriptor);
            String waterMarkStamp = (String)_sdgetStamp.invoke(streamDescriptor);

            // an AuthoringVisu cgr wins immediately; an Authoring cgr is only kept as fallback
            if (format.contentEquals(SDFormat.AuthoringVisu.toString()) && lateType.contentEquals("cgr")) {
                wms = waterMarkStamp;
                sdToUseForURLCreation = streamDescriptor;
                typeToUseForURLCreation = StructureFormat.CGRType.REP_3D_FORMAT2;
                break;
            } else if (format.contentEquals(SDFormat.Authoring.toString()) && lateType.contentEquals("cgr")) {
                wms = waterMarkStamp;
                sdToUseForURLCreation = streamDescriptor;
                typeToUseForURLCreation = StructureFormat.CGRType.REP_3D_FORMAT1;
            }
          
        }
        // With no matching cgr piece, both the stamp and the URL stay null. getStore may return
        // null, which is passed to computeVVSURL unchanged.
        if (sdToUseForURLCreation != null) {
          String store = getStore(record, typeToUseForURLCreation);
          // computeVVSURL is static, hence the null target; it takes the identifier, the chosen
          // descriptor and the store.
          vvs = (String) _FCSURLServicesClass.getMethod("computeVVSURL", new Class<?>[] {_plmIDClass, _StreamDescriptorClass, String.class}).invoke(null, plmID, sdToUseForURLCreation, store);
        }
      } catch (Exception e) {
        Log.OLOGGER.error(Log.getTenantMarker(vIndexingContext.getContext()), "ThreedindexRepModule.getVVSWMS(Record) received exception", e);
        if (sdToUseForURLCreation != null) {
          Log.OLOGGER.error(Log.getTenantMarker(vIndexingContext.getContext()), "ThreedindexRepModule.getVVSWMS(Record) was parsing: {}", sdToUseForURLCreation);
        }
        // Any failure, reflective or not, is logged and rethrown with its cause, so apply adds no
        // field for the record.
        throw new Exception("Failed to parse StreamDescriptor field: '" + e.getMessage() + "'", e);
      }
    rSet.add(wms);
    rSet.add(vvs);
    return rSet;
  }

  /**
   * Used to extract the appropriate store for FCS url computing (according to selectedCGRType).
   * @param record the record container (with format2[CGRTYPE] fields).
   * @param typeOfCGR the CGRType extracted from a SD.
   * @return may be null if no format2[CGRTYPE]...store field is set for provided typeOfCGR.
   */
  protected String getStore(Record record, StructureFormat.CGRType typeOfCGR) {
    // Returns the value of the first entry, in the record's iteration order, whose key begins with
    // format2[<type>] and ends with .store; later store entries for the same type are ignored.
    Iterator entryIter = record.getEntries().iterator();
    while (entryIter.hasNext()) {
      Map.Entry en = (Map.Entry) entryIter.next();
      if (((String)en.getKey()).startsWith("format2[" + typeOfCGR.toString() + "]") && ((String)en.getKey()).endsWith(".store")) {
        return (String)en.getValue();
      }
    }
    // returns null if no store found for specified CGRType
    return null;
  }
}
