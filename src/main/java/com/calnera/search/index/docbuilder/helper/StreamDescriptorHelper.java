/*
 * Picks, from a stream descriptor string, the entry whose format matches a requested one (and, if
 * given, whose late type matches) and returns a FileDesc holding that format and a derived file
 * name. getFileDesc first asks the platform stream library, reached by reflection, and falls back
 * to the local string parser when that path throws for any reason. Both paths return the first
 * matching entry, or null when none matches. The local parser reads ':'-separated entries whose
 * comma-separated field positions depend on a four-character version tag.
 */
package com.calnera.search.index.docbuilder.helper;

import com.calnera.search.index.docbuilder.module.format.StructureFormat;

import java.lang.reflect.Method;
import java.util.List;

import matrix.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamDescriptorHelper
 {
  private static final Logger logger = LoggerFactory.getLogger(StreamDescriptorHelper.class);

  /**
   * An empty late type turns off late-type filtering.
   */
  public static StructureFormat.FileDesc getFileDesc(String physicalId, String sd, String format) throws Exception
   {
    return getFileDesc(physicalId, sd, format, "");
   }

  public static StructureFormat.FileDesc getFileDesc(String physicalId, String sd, String format, String lateType) throws Exception
   {
    StructureFormat.FileDesc fd = null;
    try
     {
      fd = parseSDs(physicalId, sd, format, lateType); // Stream library, loaded by reflection
     }
    catch (Exception e1)
     {
      // Any exception triggers the fallback, including the library classes being absent;
      // exceptions from the fallback reach the caller.
      logger.warn("Failed to parse StreamDescriptor, retrying with local code for phyid " + physicalId, e1);
      fd = parseSDsDup(physicalId, sd, format, lateType); // Parse de la chaine
     }

    return fd;
   }

  @SuppressWarnings("unchecked")
private static StructureFormat.FileDesc parseSDs(String physicalId, String sd, String format, String lateType) throws Exception
   {
    if ((format == null) || (format.isEmpty()))
     throw new Exception("Format can't be null or empty");

    StructureFormat.FileDesc fd = null;

    Class cList = Class.forName("com.lanvebex.platform.stream.implementation.StreamDescriptorList");

    Method mFromString = cList.getMethod("fromString", new Class[]{String.class});

    Class cli = Class.forName("com.lanvebex.platform.stream.implementation.StreamDescriptor");

    Method mBuildMatrixFormat = cli.getMethod("buildMatrixFormat", new Class[]{});
    Method mGetFormat = cli.getMethod("getFormat", new Class[]{});
    Method mGetLateType = cli.getMethod("getLateType", new Class[]{});
    Method mBuildMatrixFilename = cli.getMethod("buildMatrixFilename", new Class[]{String.class});

    // fromString is static, hence the null target.
    Object oList = mFromString.invoke(null, new Object[]{sd});

    if (oList == null)
     return null;

    List<Object> allSds = (List<Object>)oList;
    if (allSds.isEmpty())
     return null;

    for (Object oSd : allSds)
     {
      Object oFormat = mGetFormat.invoke(oSd, new Object[]{});
      String oLateType = (String)mGetLateType.invoke(oSd, new Object[]{});

      // A null or empty lateType matches any entry; otherwise a null late type from the library
      // makes contentEquals throw, which sends getFileDesc to the fallback.
      if ((oFormat != null) && (format.contentEquals(oFormat.toString())) && ((lateType == null) || (lateType.isEmpty() || lateType.contentEquals(oLateType))))
       {
        String mxFormat = (String)mBuildMatrixFormat.invoke(oSd, new Object[]{});
        String mxFileName = (String)mBuildMatrixFilename.invoke(oSd, new Object[]{physicalId});

        fd = new StructureFormat.FileDesc(mxFormat, mxFileName);
        break;
       }
     }
    return fd;
   }

  private static StructureFormat.FileDesc parseSDsDup(String physicalId, String sd, String format, String lateType) throws Exception
   {
    if ((format == null) || (format.isEmpty()))
     throw new Exception("Format can't be null or empty");

    StructureFormat.FileDesc fd = null;

    // Null or empty input gives null here without any exception.
    if ((sd == null) || (sd.isEmpty()))
     return null;

    String[] allSds = sd.split("\\:");

    if ((allSds == null) || (allSds.length == 0))
     return null;

    for (String sdF : allSds)
     {
      // split drops trailing empty entries but not leading or inner ones, which are skipped here.
      if ((sdF == null) || (sdF.isEmpty()))
       continue;
      String sdVersion = sdF.substring(0, 4); // Version tag is the first four characters
      String mxFormat = null;
      String mxFileName = null;
      int p = sdF.indexOf(',');
      if (p < 0)
       {
        throw new Exception("no Format for " + sdF);
       }
      // Format sits between the five-character "SDvN(" prefix and the first comma; in
      // "SDv2(2,'ALTERNATIVE',SVG,...)" it is "2", the role "ALTERNATIVE" and the late type "SVG".
      String aFormat = sdF.substring(5, p);

      if (aFormat.startsWith("'") && aFormat.endsWith("'"))
       aFormat = aFormat.substring(1, aFormat.length() - 1);

      int p2 = sdF.indexOf(',', p + 1);

      if (p2 < 0)
       {
        throw new Exception("no Role for " + sdF);
       }

      String aRole = getRoleValue(unmarshallName(sdF.substring(p + 1, p2)));

      int p3 = sdF.indexOf(',', p2 + 1);

      if (p3 < 0)
       {
        throw new Exception("no LateType for " + sdF);
       }

      String aLateType = sdF.substring(p2 + 1, p3);

      // Late-type matching is exact and case-sensitive.
      if ((format.contentEquals(aFormat) == false) || ((lateType != null) && (lateType.isEmpty() == false) && (lateType.contentEquals(aLateType) == false)))
       continue;

      // An "SDV0" entry yields no file name, so the result carries no "=" suffix.
      if (sdVersion.contentEquals("SDV0"))
       {
       }
      else if (sdVersion.contentEquals("SDv1"))
       {
        // After the late type come a watermark and a file type, so the name runs from after the
        // fifth comma to the last ')'.
        p = sdF.indexOf(',', p3 + 1);
        if (p < 0)
         {
          throw new Exception("no WaterMarkStamp for " + sdF);
         }
        p2 = sdF.indexOf(',', p + 1);
        if (p2 < 0)
         {
          throw new Exception("no FileType " + sdF);
         }
        p = sdF.lastIndexOf(')');
        if (p < 0)
         {
          throw new Exception("no FileName for " + sdF);
         }
        mxFileName = unmarshallName(sdF.substring(p2 + 1, p));
       }
      else if (sdVersion.contentEquals("SDv2"))
       {
        // A synchro stamp follows the watermark, so the name runs from after the sixth comma to
        // the last ')'; in "...,'1090438795','SVG','SVG')" that is "'SVG'", unquoted to "SVG".
        p = sdF.indexOf(',', p3 + 1);
        if (p < 0)
         {
          throw new Exception("no WaterMarkStamp for " + sdF);
         }
        p2 = sdF.indexOf(',', p + 1);
        if (p2 < 0)
         {
          throw new Exception("no SynchroStamp for" + sdF);
         }
        p = sdF.indexOf(',', p2 + 1);
        if (p < 0)
         {
          throw new Exception("no FileType for " + sdF);
         }
        p2 = sdF.lastIndexOf(')');
        if (p2 < 0)
         {
          throw new Exception("no FileName for" + sdF);
         }
        mxFileName = unmarshallName(sdF.substring(p + 1, p2));
       }
      else if (sdVersion.contentEquals("SDv3"))
       {
        // The name ends at the seventh comma instead of the closing parenthesis.
        p = sdF.indexOf(',', p3 + 1);
        if (p < 0)
         {
          throw new Exception("no WaterMarkStamp for " + sdF);
         }
        p2 = sdF.indexOf(',', p + 1);
        if (p2 < 0)
         {
          throw new Exception("no SynchroStamp for" + sdF);
         }
        p = sdF.indexOf(',', p2 + 1);
        if (p < 0)
         {
          throw new Exception("no FileType for " + sdF);
         }
        p2 = sdF.indexOf(',', p + 1);
        if (p2 < 0)
         {
          throw new Exception("no FileName for" + sdF);
         }
        mxFileName = unmarshallName(sdF.substring(p + 1, p2));
       }
      else
       throw new Exception("Failed to parse sd:" + sdF);

      mxFormat = aFormat;

      // The name takes the form physicalId_'role'.format=name, e.g. "phyid_'ALTERNATIVE'.2=SVG";
      // the capacity only presizes the builder.
      StringBuilder mxFileNameBuilder = new StringBuilder(37);
      mxFileNameBuilder.append(physicalId);
      mxFileNameBuilder.append('_');
      mxFileNameBuilder.append('\'');
      mxFileNameBuilder.append(aRole);
      mxFileNameBuilder.append('\'');
      mxFileNameBuilder.append('.');
      mxFileNameBuilder.append(aFormat);
      if (mxFileName != null && mxFileName.isEmpty() == false)
       {
        mxFileNameBuilder.append('=');
        mxFileNameBuilder.append(mxFileName);
       }
      mxFileName = mxFileNameBuilder.toString();
      fd = new StructureFormat.FileDesc(mxFormat, mxFileName);

      // Only the first matching entry is used.
      break;
     }

    return fd;
   }

  /**
   * Strips one pair of enclosing quotes and turns doubled quotes into single ones, e.g. "'it''s'"
   * becomes "it's"; shorter or unquoted text is returned unchanged.
   */
  private static String unmarshallName(String txt)
   {
    String res = txt;
    int length = res.length();
    if ((length < 2) || (res.charAt(0) != '\'') || (res.charAt(length - 1) != '\''))
     return res;

    res = res.substring(1, length - 1);

    res = StringUtils.replace(res, "''", "'");

    return res;
   }

  /**
   * Listed role names pass through, any other non-empty text becomes "Unknown", and null or empty
   * gives "".
   */
  private static String getRoleValue(String txt)
   {
    if ((txt == null) || (txt.isEmpty()))
     return "";

    String role = "Unknown";
    if (txt.contentEquals("Archive") || txt.contentEquals("CATIAV5") || txt.contentEquals("CATIAV5INV6") || txt.contentEquals("EXTENDED") || txt.contentEquals("ALTERNATIVE") || txt.contentEquals("WebFormat"))
     role = txt;
    else if (txt.contentEquals("DefaultVisuRep"))
     role = txt;
    else if (txt.contentEquals("DefaultNavRep"))
     role = txt;
    else if (txt.contentEquals("Jpeg_64x48"))
     role = txt;
    return role;
   }

  public static void main(String[] args)
   {
    String sd = "SDv2(1,'',CATDrawing,'1090438795','1090438795','',''):SDv2(2,'',drwLight,'1090439691','1090438795','',''):SDv2(2,'ALTERNATIVE',SVG,'1090439692','1090438795','SVG','SVG')";
    try
     {
      // If the local parser handles this, no entry matches: the third has format "2" but late type
      // "SVG", which differs from "svg" in case, so "fileDesc null" is printed.
      StructureFormat.FileDesc fd = getFileDesc("phyid", sd, "2", "svg");
      if (fd != null)
       {
        System.out.println("_mxFileName:" + fd._mxFileName);

        System.out.println("_mxFormat:" + fd._mxFormat);
       }
      else
       System.out.println("fileDesc null");
     }

    catch (Exception e)
     {
      e.printStackTrace();
     }
   }

 }
