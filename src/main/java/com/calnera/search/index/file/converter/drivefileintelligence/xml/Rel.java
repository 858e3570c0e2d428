package com.calnera.search.index.file.converter.drivefileintelligence.xml;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Sample XML of rel element:
         <rel _SourcePointed="/path/to/File1" fid="F1" nid="P1" ntype="part" tid="T1"/>
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Rel {

    /**
     * Of the two path attributes, only _OriginalPointed feeds getFsId.
     */
    @XmlAttribute(name = "_SourcePointed")
    private String sourcePointed;
    
    
    @XmlAttribute(name = "_OriginalPointed")
    private String originalPointed;

    @XmlAttribute
    private String fid;

    @XmlAttribute
    private String nid;

    @XmlAttribute
    private String ntype;

    @XmlAttribute
    private String tid;

    /**
     * Stays null when the XML has no nprop element.
     */
    @XmlElementWrapper(name = "nprop")
    @XmlElement(name = "attr")
    private Collection<Attr> nprop;

    /**
     * JAXB needs the no-argument constructor to unmarshal.
     */
    public Rel() {
    }

    /**
     * originalPointed and nprop stay null here, so getFsId returns null for objects built this
     * way.
     */
    public Rel(String sourcePointed, String fid, String nid, String ntype, String tid) {
        this.sourcePointed = sourcePointed;
        this.fid = fid;
        this.nid = nid;
        this.ntype = ntype;
        this.tid = tid;
    }

    public String getSourcePointed() {
        return sourcePointed;
    }
    
    public String getOriginalPointed() {
		return originalPointed;
	}

    
    /**
     * Get filename alone from file path
     * @param filePath - sample : /tmp/lol.cgr, /tmp/lol.\cgr, /tmp\lol.cgr, e:\tmp\lol.cgr, e:/tmp\lol.cgr, e:\tmp/lol.cgr
     * @return the part of the path after the last separator that applies
     */
    private static String extractFileNameFromFilePath(String filePath) {
    	// A null path throws a NullPointerException here. With only one kind of slash, the text
    	// after the last one is returned. For example, "e:\tmp/lol.cgr" has its colon before both
    	// slashes, so the later slash wins and the result is "lol.cgr". "/tmp/lol.\cgr" has no
    	// colon, so it is split at the last forward slash, giving "lol.\cgr".
    	filePath = filePath.trim();
		boolean isForwardSlashPresent = filePath.contains("/");
		boolean isBackSlashPresent = filePath.contains("\\");
		boolean isColonPresent = filePath.contains(":");
		
		if(isBackSlashPresent == false) {
			//No back slash. simply get last occurrence of forward slash
			return isForwardSlashPresent ? filePath.substring(filePath.lastIndexOf("/") + 1) : filePath;
		}
		else if(isForwardSlashPresent == false) { //back slash present
			//simply get the last occurrence of back slash
			return filePath.substring(filePath.lastIndexOf("\\")+1);
		}
		else if(isColonPresent) {
			//windows path, may have both forward slash and back slashes. just find last slash after verifying whether colon is first or last occurrence of slash
			if(filePath.indexOf(":") < Math.min(filePath.indexOf("/"), filePath.indexOf("\\"))) {
				//colon is before forward and back slash
				return filePath.substring(Math.max(filePath.lastIndexOf("/"), filePath.lastIndexOf("\\")) + 1);
			}
			else {
				//colon is after forward or back slash
				return filePath.substring(filePath.lastIndexOf("/") + 1);
			}
		}
		else if(filePath.startsWith("\\\\")) {
			//network path
			return filePath.substring(Math.max(filePath.lastIndexOf("/"), filePath.lastIndexOf("\\")) + 1);
		}
		else {
			//both slashes are present, no colon: fall back to the last forward slash
			return filePath.substring(filePath.lastIndexOf("/") + 1);
		}
	}
	
	/**
	 * Prints the file name extracted from each sample path, one per line.
	 */
	public static void main(String[] args) {
		String[] tmp = new String[] {
				"/tmp/lol.cgr",
				"/tmp/lol.\\cgr",
				"/tmp\\lol.cgr",
				"e:\\tmp\\lol.cgr",
				"e:/tmp\\lol.cgr",
				"e:\\tmp/lol.cgr"
		};
		
		for(String each : tmp) {
			System.out.println(extractFileNameFromFilePath(each));
		}
	}
    
    /**
     * Returns the lower-cased file name of originalPointed, for example "/path/to/Sample1.STL"
     * gives "sample1.stl".
     */
    public String getFsId() {
  		if (originalPointed == null) {
  			return null;
  		}
  		return extractFileNameFromFilePath(originalPointed).toLowerCase();
	}

    public String getFid() {
        return fid;
    }

    public String getNid() {
        return nid;
    }

    public String getNtype() {
        return ntype;
    }

    public String getTid() {
        return tid;
    }

    public Collection<Attr> getNprop() {
        return nprop;
    }
}
