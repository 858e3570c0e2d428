/*
 * Finds the CGR entry in a stream-descriptor string and turns it into a StructureFormat.CGRDesc
 * holding a format and a mapped file path. getCGRDesc first tries parseSDs, which loads platform
 * stream classes by reflection and lets them parse the text. If that throws, it logs a warning and
 * falls back to parseSDsDup, a hand-written parser of the same text. hasCGRFile only checks
 * whether the result is null. In both parsers, a higher-priority match ends the scan at once,
 * while a lower-priority match is kept but can be replaced by a later one.
 */
package com.calnera.search.index.docbuilder.helper;

import com.calnera.search.index.docbuilder.module.format.StructureFormat;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import matrix.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CGR StreamDescriptor parser
 * this class contains rountine for parsing CGR Stream descriptors
 *  
 */
public class CGRStreamDescriptor {
	private static final Logger logger = LoggerFactory.getLogger(CGRStreamDescriptor.class);

	/**
	 * Any exception from the reflective parser, including a platform class that cannot be loaded,
	 * triggers the local parser. Exceptions from the local parser propagate to the caller. A null
	 * result means no usable CGR entry was found.
	 */
	public static StructureFormat.CGRDesc getCGRDesc(String phyId, String streamDescriptors) throws Exception {
		StructureFormat.CGRDesc cgrDesc = null;
		try {
			cgrDesc = parseSDs(phyId, streamDescriptors);
		} catch (Exception e) {
			logger.warn("Failed to parse StreamDescriptor, retrying with local code for phyid " + phyId, e);
			cgrDesc = parseSDsDup(phyId, streamDescriptors);	
		}
		return cgrDesc;
	}
	
	/**
	 * Runs the full parse just to test for null, so an error from the fallback parser is thrown
	 * rather than reported as false.
	 */
	public static boolean hasCGRFile(String phyId, String streamDescriptors) throws Exception {
		if (getCGRDesc(phyId, streamDescriptors) == null) {
			return false;
		}		
		return true;
	}

	private static StructureFormat.CGRDesc parseSDs(String phyId, String streamDescriptors) throws Exception {
		StructureFormat.CGRDesc cgrDesc = null;
		// Class.forName throws if the class cannot be loaded, and Enum.valueOf throws if the
		// constant is absent; either way getCGRDesc switches to parseSDsDup.
		Class sdFormatClazz = Class.forName("com.lanvebex.platform.stream.SDFormat");
		Enum SDF_AUTHORING = Enum.valueOf(sdFormatClazz, "Authoring");
		if (SDF_AUTHORING == null) {
			throw new Exception("Failed to get 'Authoring' SDFormat enum");
		}		
		Enum SDF_AUTHORING_VISU = Enum.valueOf(sdFormatClazz, "AuthoringVisu");
		if (SDF_AUTHORING_VISU == null) {
			throw new Exception("Failed to get 'AuthoringVisu' SDFormat enum");
		}	
		Class streamDescListClazz = Class.forName("com.lanvebex.platform.stream.implementation.StreamDescriptorList");
		Method parseStreamDescList = streamDescListClazz.getMethod("fromString", String.class);
		Class streamDescClazz = Class.forName("com.lanvebex.platform.stream.implementation.StreamDescriptor");
		Method buildMatrixFormat = streamDescClazz.getMethod("buildMatrixFormat");
		Method getFormat = streamDescClazz.getMethod("getFormat");
		Method getLateType = streamDescClazz.getMethod("getLateType");
		Method buildMatrixFilename = streamDescClazz.getMethod("buildMatrixFilename", String.class);
		Object streamdesclist = parseStreamDescList.invoke(null, streamDescriptors); //for static method, no bean necessary
		if (streamdesclist != null) {
			// A result that is not a List throws ClassCastException here, which also leads to the
			// fallback.
			List streamDescList = (List)streamdesclist;
			// An empty list returns null directly; a null list falls through and returns the
			// still-null cgrDesc.
			if (streamDescList.size() > 0) {
				Iterator iter = streamDescList.iterator();
				while (iter.hasNext()) {
					Object sd = iter.next();
					Object sdformat = getFormat.invoke(sd);
					String slt = (String)getLateType.invoke(sd);
					// An AuthoringVisu match stops the loop. An Authoring match only overwrites
					// cgrDesc, so the last Authoring entry wins unless an AuthoringVisu entry is
					// found.
					if (SDF_AUTHORING_VISU.equals(sdformat) && "cgr".contentEquals(slt)) {
						String matrixFormat = (String)buildMatrixFormat.invoke(sd);
						String mappedFilePath = (String)buildMatrixFilename.invoke(sd, phyId);
						cgrDesc = new StructureFormat.CGRDesc(matrixFormat, mappedFilePath);
						break;
					} else if (SDF_AUTHORING.equals(sdformat) && "cgr".contentEquals(slt)) {
						String matrixFormat = (String)buildMatrixFormat.invoke(sd);
						String mappedFilePath = (String)buildMatrixFilename.invoke(sd, phyId);
						cgrDesc = new StructureFormat.CGRDesc(matrixFormat, mappedFilePath);
					}
				}
			} else {
				return null;
			}
		}
		return cgrDesc;
	}
	
	/*
	 * CGR StreamDescriptor (SD) - local parsing used when the platform stream classes fail
	 * strFormat - SDV0, SDv1, SDv2, SDv3
	 */ 
	private static StructureFormat.CGRDesc parseSDsDup(String phyId, String streamDescriptors) throws Exception {
		StructureFormat.CGRDesc cgrDesc = null;
		if (streamDescriptors == null || streamDescriptors.isEmpty()) {
			return null;
		}
		// chunks are separated by ':'
		String[] sds = streamDescriptors.split("\\:");
		if (sds == null || sds.length == 0) {
			return null;
		}		
		for (String sd : sds) {
			if (sd == null || sd.isEmpty()) {
				continue;
			}			
			// A non-empty chunk shorter than four characters makes substring throw, and that
			// exception leaves getCGRDesc.
			String strFormat = sd.substring(0, 4); // VER
			String strLevel = null; // Level
			String strRole = null;// RoleType
			String strLateType =  null;// LateType
			String entryName = null; //null means mentioning no entryName
			int iStart = 0;
			int iStop = -1;
			// Level, RoleType and LateType are read in that order, each ending at the next comma;
			// every format needs all three.
			if ((iStart = sd.indexOf(',', iStart)) < 0) // Level
			 {
				throw new Exception("no Format for " + sd);
			}
			// Index 4 is skipped, so for a chunk such as "SDV0(1,'Archive',cgr,...)" the level is
			// "1", the role unmarshals to "Archive" and the late type is "cgr".
			strLevel = sd.substring(5, iStart);
			if (strLevel.startsWith("'") && strLevel.endsWith("'")) {
				strLevel = strLevel.substring(1, strLevel.length() - 1);
			}
			iStart = iStart + 1;
			if ((iStop = sd.indexOf(',', iStart)) < 0) // RoleType
			 {
				// no Role
				throw new Exception("no Role for " + sd);
			}
			strRole = sd.substring(iStart, iStop);
			strRole = unmarshallName(strRole);
			iStart = iStop + 1;
			if ((iStop = sd.indexOf(',', iStart)) < 0) // LateType
			 {
				//no LateType
				throw new Exception("no LateType for " + sd);
			}
			strLateType = sd.substring(iStart, iStop);
			// Chunks whose late type is not "cgr" need only the first three fields and add
			// nothing.
			if (strLateType != null && strLateType.contentEquals("cgr")) {
				// Only this uppercase "SDV0" tag leaves entryName null, so the mapped path gets no
				// '=' suffix.
				if (strFormat.contentEquals("SDV0")) {
					// entryName is default value
				} else if (strFormat.contentEquals("SDv1")) {
					iStart = iStop + 1;
					if ((iStop = sd.indexOf(',', iStart)) < 0) { // WaterMarkStamp
						throw new Exception("no WaterMarkStamp for " + sd);
					}
					iStart = iStop + 1;
					if ((iStop = sd.indexOf(',', iStart)) < 0) { // FileType
						throw new Exception("no FileType " + sd);
					}
					// In SDv1 the file name runs from just after the FileType comma to the last
					// ')' in the chunk.
					if ((iStart = sd.lastIndexOf(')')) < 0) {
						throw new Exception("no FileName for " + sd);
					}
					entryName = sd.substring(iStop + 1, iStart);
					entryName = unmarshallName(entryName);
				} else if (strFormat.contentEquals("SDv2")) {
					iStart = iStop + 1;
					if ((iStop = sd.indexOf(',', iStart)) < 0) {// WaterMarkStamp
						throw new Exception("no WaterMarkStamp for " + sd);
					}
					iStart = iStop + 1;
					if ((iStop = sd.indexOf(',', iStart)) < 0) {// SynchroStamp
						throw new Exception("no SynchroStamp for" + sd);
					}
					iStart = iStop + 1;
					if ((iStop = sd.indexOf(',', iStart)) < 0) { // FileType
						throw new Exception("no FileType for " + sd);
					}
					iStart = sd.lastIndexOf(')');
					if (iStart < 0) {
						throw new Exception("no FileName for" + sd);
					}
					entryName = sd.substring(iStop + 1, iStart);
					entryName = unmarshallName(entryName);
				} else if (strFormat.contentEquals("SDv3")) {
					iStart = iStop + 1;
					if ((iStop = sd.indexOf(',', iStart)) < 0) { // WaterMarkStamp
						throw new Exception("no WaterMarkStamp for " + sd);
					}
					iStart = iStop + 1;
					if ((iStop = sd.indexOf(',', iStart)) < 0) {// SynchroStamp
						throw new Exception("no SynchroStamp for" + sd);
					}
					iStart = iStop + 1;
					if ((iStop = sd.indexOf(',', iStart)) < 0) { // FileType
						throw new Exception("no FileType for " + sd);
					}
					iStart = iStop + 1;
					if ((iStop = sd.indexOf(',', iStart)) < 0)// FileName
					 {
						throw new Exception("no FileName for" + sd);
					}
					// Unlike SDv1 and SDv2, the SDv3 file name ends at the next comma, so more
					// fields must follow it.
					entryName = sd.substring(iStart, iStop);
					entryName = unmarshallName(entryName);
				} else {
					// unsupported format
					throw new Exception("Failed to parse sd:" + sd);
				}
				
				// only levels 1 and 2 produce a CGR descriptor
				if ( strLevel != null && (strLevel.contentEquals("2") || strLevel.contentEquals("1"))) {
					String format = strLevel;
					// Builds phyId_'Role'.level[=entryName]; for phyId "P1", role "Archive", level
					// "2" and entry "a.cgr" the result is "P1_'Archive'.2=a.cgr". The value 37
					// only sets the initial capacity.
					StringBuilder destBuffer = new StringBuilder(37);
					destBuffer.append(phyId);
					destBuffer.append('_');
					destBuffer.append('\'');
					destBuffer.append(getRoleValue(strRole));
					destBuffer.append('\'');
					destBuffer.append('.');
					destBuffer.append(strLevel);
					if ( entryName != null && !entryName.isEmpty()) {
						destBuffer.append('=');
						destBuffer.append(entryName);
					}
					String mappedFilePath = destBuffer.toString();
					// Here the format is the level string itself, while the reflective path takes
					// it from buildMatrixFormat.
					cgrDesc = new StructureFormat.CGRDesc(format, mappedFilePath);
					// A level "1" result stays only until a later chunk replaces it; a level "2"
					// result ends the scan.
					if (strLevel.contentEquals("2")) {
						break;  // found higher priority CGR file, we're done
					}
				}
			}
		}
		return cgrDesc;
	}

	/**
	 * Strips one pair of surrounding single quotes and turns doubled quotes into single ones, so
	 * "'a''b'" becomes "a'b". Strings shorter than two characters, or not quoted at both ends, are
	 * returned unchanged.
	 */
	private static String unmarshallName(String str) {
		int str_len = str.length();
		if (!(str_len < 2 || str.charAt(0) != '\'' || str.charAt(str_len - 1) != '\'')) {
			str = StringUtils.replace(str.substring(1, str_len - 1), "''", "'");
		}    	
    	return str;
    }

	private static String getRoleValue(String strRole) {
		// A null or empty role gives "", so the mapped path then contains two adjacent quotes.
		if (strRole == null || strRole.isEmpty()) {
			return "";
		}
		// known role names are kept, any other maps to "Unknown"
		if (strRole.contentEquals("Archive") ||
				strRole.contentEquals("CATIAV5") ||
				strRole.contentEquals("CATIAV5INV6") ||
				strRole.contentEquals("EXTENDED") ||
				strRole.contentEquals("ALTERNATIVE") ||
				strRole.contentEquals("WebFormat") ||
				strRole.contentEquals("DefaultVisuRep") ||
				strRole.contentEquals("DefaultNavRep") ||
				strRole.contentEquals("Jpeg_64x48")
				) {
			return strRole;
		}
		return "Unknown";
	}	
}
