package com.calnera.search.index.file.converter.drivefileintelligence.xml;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 *  Sample XML of Node from Scene Graph Report:
    <node cbuild="DriveV6_R2018x.Build_1_1" crel="3DE.R3D.5.60.1.2.1" cvers="DriveV6_Interfaces.IDL_1_1" nid="P1" ntype="part" xcvvers="DriveV6.XCV_1_1">
        <nprop>
            <attr key="_IDXinSceneGraph" value="1"/>
            <attr key="_SceneGraphIDMapping" value="Root.P1|1"/>
            <attr key="_FID" value="F1"/>
            <attr key="_IgnoreForHashCode" value="0"/>
            <attr key="_OriginalLocation" value="/path/to/sample1.stl"/>
            <attr key="_File Type" value="STL"/>
            <attr key="_SourceLocation" value="/path/to/sample1.stl"/>
            <attr key="_Unit" value="MM"/>
        </nprop>
        <nrel>
            <rel _SourcePointed="/path/to/sample1.stl" fid="F2" nid="G1" ntype="Geometrical set" tid="T1"/>
        </nrel>
    </node>
 */
@XmlRootElement(name = "node")
public class Node {

    /**
     * Attribute names come from the field names and must match the XML exactly, as in the sample
     * above.
     */
    @XmlAttribute
    private String cbuild;

    @XmlAttribute
    private String crel;

    @XmlAttribute
    private String cvers;

    @XmlAttribute
    private String nid;

    @XmlAttribute
    private String ntype;

    @XmlAttribute
    private String xcvvers;

    /**
     * Each attr child of the nprop element becomes one entry, in document order.
     */
    @XmlElementWrapper(name = "nprop")
    @XmlElement(name = "attr")
    private Collection<Attr> nprop;

    @XmlElementWrapper(name = "nrel")
    @XmlElement(name = "rel")
    private Collection<Rel> nrel;

    /**
     * JAXB needs this no-arg constructor to create instances while unmarshalling.
     */
    public Node() {
    }

    public Node(String cbuild, String crel, String cvers, String nid, String ntype, String xcvvers) {
        this.cbuild = cbuild;
        this.crel = crel;
        this.cvers = cvers;
        this.nid = nid;
        this.ntype = ntype;
        this.xcvvers = xcvvers;
    }

    public String getCbuild() {
        return cbuild;
    }

    public String getCrel() {
        return crel;
    }

    public String getCvers() {
        return cvers;
    }

    public String getNid() {
        return nid;
    }

    public String getNtype() {
        return ntype;
    }

    public String getXcvvers() {
        return xcvvers;
    }

    public Collection<Attr> getNprop() {
        return nprop;
    }

    public Collection<Rel> getNrel() {
        return nrel;
    }
    
    /**
     * Returns the value of the first attr whose key is exactly "_OriginalLocation", or null when
     * none matches. Later duplicates are ignored, and the key match is case-sensitive.
     */
    public String getOriginalLocation() {
    		for(Attr tmp : nprop) {
    			if("_OriginalLocation".equals(tmp.getKey())) {
    				return tmp.getValue();
    			}
    		}
    		return null;
    }
    
    /**
     * Same lookup as getOriginalLocation but for "_SourceLocation". In the sample both keys hold
     * the same path, but nothing here requires them to match.
     */
    public String getSourceLocation() {
		for(Attr tmp : nprop) {
			if("_SourceLocation".equals(tmp.getKey())) {
				return tmp.getValue();
			}
		}
		return null;
}
}
