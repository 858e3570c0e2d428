/*
 * Maps the root INDEXER element of an XML configuration onto a Java object through Jakarta XML
 * Binding. Field access is declared, so the unmarshaller fills the protected fields directly, and
 * each field holds the bean for one child element. SERVER, APPLICATION and INDEXED-VAULTS may
 * repeat and are kept as lists. Readers walk the tree through the getters, while builders use the
 * setters and the live lists before marshalling. None of these getters adds a default, so an
 * absent single child shows up as null.
 */
package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * propOrder fixes the order of child elements when marshalling and in a generated schema. Its
 * entries are field names, not XML names, so renaming a field means editing this list too. The
 * empty type name makes the type anonymous, and XmlRootElement lets INDEXER be a document's top
 * element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "provider", "server", "allbuildgroups", "consolidationserver", "datasets", "perf",
		"synonym", "chunk", "eventmonitorchunk", "cvchunk", "octree", "simplifiedcgr", "thumbnail", "relationship",
		"xcv", "plmparam", "addwildcard", "idxchunk", "page", "batchmemsize", "enginestatus", "filechunk", "maxfile",
		"fileindexing", "threadpool", "mode", "access", "override", "logging", "language", "translatesymbolic",
		"search", "maxparvalues", "maxtaxvalues", "suggest", "recentcontent", "application", "indexedvaults" })
@XmlRootElement(name = "INDEXER")
public class INDEXER {

	// required = true marks the element as mandatory in a generated schema. Unmarshalling without
	// a schema set on the unmarshaller does not check it, so a missing PROVIDER leaves this field
	// null.
	@XmlElement(name = "PROVIDER", required = true)
	protected PROVIDER provider;
	// Every SERVER child is appended here in document order. The list has no setter, so callers
	// change it through getSERVER.
	@XmlElement(name = "SERVER", required = true)
	protected List<SERVER> server;
	@XmlElement(name = "ALLBUILDGROUPS", required = true)
	protected ALLBUILDGROUPS allbuildgroups;
	@XmlElement(name = "CONSOLIDATIONSERVER", required = true)
	protected CONSOLIDATIONSERVER consolidationserver;
	@XmlElement(name = "DATASETS", required = true)
	protected DATASETS datasets;
	@XmlElement(name = "PERF", required = true)
	protected PERF perf;
	@XmlElement(name = "SYNONYM", required = true)
	protected SYNONYM synonym;
	@XmlElement(name = "CHUNK", required = true)
	protected CHUNK chunk;
	@XmlElement(name = "EVENTMONITORCHUNK", required = true)
	protected EVENTMONITORCHUNK eventmonitorchunk;
	@XmlElement(name = "CVCHUNK", required = true)
	protected CVCHUNK cvchunk;
	@XmlElement(name = "OCTREE", required = true)
	protected OCTREE octree;
	@XmlElement(name = "SIMPLIFIEDCGR", required = true)
	protected SIMPLIFIEDCGR simplifiedcgr;
	@XmlElement(name = "THUMBNAIL", required = true)
	protected THUMBNAIL thumbnail;
	@XmlElement(name = "RELATIONSHIP", required = true)
	protected RELATIONSHIP relationship;
	@XmlElement(name = "XCV", required = true)
	protected XCV xcv;
	@XmlElement(name = "PLMPARAM", required = true)
	protected PLMPARAM plmparam;
	@XmlElement(name = "ADDWILDCARD", required = true)
	protected ADDWILDCARD addwildcard;
	@XmlElement(name = "IDXCHUNK", required = true)
	protected IDXCHUNK idxchunk;
	@XmlElement(name = "PAGE", required = true)
	protected PAGE page;
	@XmlElement(name = "BATCHMEMSIZE", required = true)
	protected BATCHMEMSIZE batchmemsize;
	@XmlElement(name = "ENGINESTATUS", required = true)
	protected ENGINESTATUS enginestatus;
	@XmlElement(name = "FILECHUNK", required = true)
	protected FILECHUNK filechunk;
	@XmlElement(name = "MAXFILE", required = true)
	protected MAXFILE maxfile;
	@XmlElement(name = "FILEINDEXING", required = true)
	protected FILEINDEXING fileindexing;
	@XmlElement(name = "THREADPOOL", required = true)
	protected THREADPOOL threadpool;
	@XmlElement(name = "MODE", required = true)
	protected MODE mode;
	@XmlElement(name = "ACCESS", required = true)
	protected ACCESS access;
	@XmlElement(name = "OVERRIDE", required = true)
	protected OVERRIDE override;
	@XmlElement(name = "LOGGING", required = true)
	protected LOGGING logging;
	@XmlElement(name = "LANGUAGE", required = true)
	protected LANGUAGE language;
	// The XML name has an underscore that the field and accessors lack, so this mapping rests on
	// the annotation rather than on the field name.
	@XmlElement(name = "TRANSLATE_SYMBOLIC", required = true)
	protected TRANSLATESYMBOLIC translatesymbolic;
	@XmlElement(name = "SEARCH", required = true)
	protected SEARCH search;
	@XmlElement(name = "MAXPARVALUES", required = true)
	protected MAXPARVALUES maxparvalues;
	@XmlElement(name = "MAXTAXVALUES", required = true)
	protected MAXTAXVALUES maxtaxvalues;
	@XmlElement(name = "SUGGEST", required = true)
	protected SUGGEST suggest;
	@XmlElement(name = "RECENTCONTENT", required = true)
	protected RECENTCONTENT recentcontent;
	@XmlElement(name = "APPLICATION", required = true)
	protected List<APPLICATION> application;
	// A hyphen cannot appear in a Java name, which is why the element name is given explicitly.
	@XmlElement(name = "INDEXED-VAULTS", required = true)
	protected List<INDEXEDVAULTS> indexedvaults;

	// Returns the field as stored, which is null when PROVIDER was absent and never set. The
	// binding reads and writes fields, not these accessors, so logic added to a getter or setter
	// does not run during unmarshalling.
	public PROVIDER getPROVIDER() {
		return provider;
	}

	// Replaces the PROVIDER child; passing null makes marshalling omit the element.
	public void setPROVIDER(PROVIDER value) {
		this.provider = value;
	}

	// Creates the list on first call, so the result is never null, and returns the live list
	// itself. Entries added or removed through it change what this bean marshals. With no SERVER
	// children in the input, the field stays null until this is called.
	public List<SERVER> getSERVER() {
		if (server == null) {
			server = new ArrayList<SERVER>();
		}
		return this.server;
	}

	public ALLBUILDGROUPS getALLBUILDGROUPS() {
		return allbuildgroups;
	}

	public void setALLBUILDGROUPS(ALLBUILDGROUPS value) {
		this.allbuildgroups = value;
	}

	public CONSOLIDATIONSERVER getCONSOLIDATIONSERVER() {
		return consolidationserver;
	}

	public void setCONSOLIDATIONSERVER(CONSOLIDATIONSERVER value) {
		this.consolidationserver = value;
	}

	public DATASETS getDATASETS() {
		return datasets;
	}

	public void setDATASETS(DATASETS value) {
		this.datasets = value;
	}

	public PERF getPERF() {
		return perf;
	}

	public void setPERF(PERF value) {
		this.perf = value;
	}

	public SYNONYM getSYNONYM() {
		return synonym;
	}

	public void setSYNONYM(SYNONYM value) {
		this.synonym = value;
	}

	public CHUNK getCHUNK() {
		return chunk;
	}

	public void setCHUNK(CHUNK value) {
		this.chunk = value;
	}

	public EVENTMONITORCHUNK getEVENTMONITORCHUNK() {
		return eventmonitorchunk;
	}

	public void setEVENTMONITORCHUNK(EVENTMONITORCHUNK value) {
		this.eventmonitorchunk = value;
	}

	public CVCHUNK getCVCHUNK() {
		return cvchunk;
	}

	public void setCVCHUNK(CVCHUNK value) {
		this.cvchunk = value;
	}

	public OCTREE getOCTREE() {
		return octree;
	}

	public void setOCTREE(OCTREE value) {
		this.octree = value;
	}

	public SIMPLIFIEDCGR getSIMPLIFIEDCGR() {
		return simplifiedcgr;
	}

	public void setSIMPLIFIEDCGR(SIMPLIFIEDCGR value) {
		this.simplifiedcgr = value;
	}

	public THUMBNAIL getTHUMBNAIL() {
		return thumbnail;
	}

	public void setTHUMBNAIL(THUMBNAIL value) {
		this.thumbnail = value;
	}

	public RELATIONSHIP getRELATIONSHIP() {
		return relationship;
	}

	public void setRELATIONSHIP(RELATIONSHIP value) {
		this.relationship = value;
	}

	public XCV getXCV() {
		return xcv;
	}

	public void setXCV(XCV value) {
		this.xcv = value;
	}

	public PLMPARAM getPLMPARAM() {
		return plmparam;
	}

	public void setPLMPARAM(PLMPARAM value) {
		this.plmparam = value;
	}

	public ADDWILDCARD getADDWILDCARD() {
		return addwildcard;
	}

	public void setADDWILDCARD(ADDWILDCARD value) {
		this.addwildcard = value;
	}

	public IDXCHUNK getIDXCHUNK() {
		return idxchunk;
	}

	public void setIDXCHUNK(IDXCHUNK value) {
		this.idxchunk = value;
	}

	public PAGE getPAGE() {
		return page;
	}

	public void setPAGE(PAGE value) {
		this.page = value;
	}

	public BATCHMEMSIZE getBATCHMEMSIZE() {
		return batchmemsize;
	}

	public void setBATCHMEMSIZE(BATCHMEMSIZE value) {
		this.batchmemsize = value;
	}

	public ENGINESTATUS getENGINESTATUS() {
		return enginestatus;
	}

	public void setENGINESTATUS(ENGINESTATUS value) {
		this.enginestatus = value;
	}

	public FILECHUNK getFILECHUNK() {
		return filechunk;
	}

	public void setFILECHUNK(FILECHUNK value) {
		this.filechunk = value;
	}

	// Null means no MAXFILE element. A present element without a size attribute still yields
	// "20000000" from its own getSize.
	public MAXFILE getMAXFILE() {
		return maxfile;
	}

	public void setMAXFILE(MAXFILE value) {
		this.maxfile = value;
	}

	public FILEINDEXING getFILEINDEXING() {
		return fileindexing;
	}

	public void setFILEINDEXING(FILEINDEXING value) {
		this.fileindexing = value;
	}

	public THREADPOOL getTHREADPOOL() {
		return threadpool;
	}

	public void setTHREADPOOL(THREADPOOL value) {
		this.threadpool = value;
	}

	public MODE getMODE() {
		return mode;
	}

	public void setMODE(MODE value) {
		this.mode = value;
	}

	public ACCESS getACCESS() {
		return access;
	}

	public void setACCESS(ACCESS value) {
		this.access = value;
	}

	public OVERRIDE getOVERRIDE() {
		return override;
	}

	public void setOVERRIDE(OVERRIDE value) {
		this.override = value;
	}

	public LOGGING getLOGGING() {
		return logging;
	}

	public void setLOGGING(LOGGING value) {
		this.logging = value;
	}

	// Null means no LANGUAGE element; only a present element supplies the "englishUTF8" fallback
	// through getDefault.
	public LANGUAGE getLANGUAGE() {
		return language;
	}

	public void setLANGUAGE(LANGUAGE value) {
		this.language = value;
	}

	// Returns the bean bound from the TRANSLATE_SYMBOLIC element, not from an element spelled
	// TRANSLATESYMBOLIC.
	public TRANSLATESYMBOLIC getTRANSLATESYMBOLIC() {
		return translatesymbolic;
	}

	public void setTRANSLATESYMBOLIC(TRANSLATESYMBOLIC value) {
		this.translatesymbolic = value;
	}

	public SEARCH getSEARCH() {
		return search;
	}

	public void setSEARCH(SEARCH value) {
		this.search = value;
	}

	// The returned bean keeps its own size default. A MAXPARVALUES element with no size attribute
	// still gives "100" from getSize, while an absent element gives null here.
	public MAXPARVALUES getMAXPARVALUES() {
		return maxparvalues;
	}

	public void setMAXPARVALUES(MAXPARVALUES value) {
		this.maxparvalues = value;
	}

	public MAXTAXVALUES getMAXTAXVALUES() {
		return maxtaxvalues;
	}

	public void setMAXTAXVALUES(MAXTAXVALUES value) {
		this.maxtaxvalues = value;
	}

	public SUGGEST getSUGGEST() {
		return suggest;
	}

	public void setSUGGEST(SUGGEST value) {
		this.suggest = value;
	}

	public RECENTCONTENT getRECENTCONTENT() {
		return recentcontent;
	}

	public void setRECENTCONTENT(RECENTCONTENT value) {
		this.recentcontent = value;
	}

	// Uses the same lazy creation as getSERVER. Two APPLICATION elements in the input give two
	// entries in document order, and an empty list marshals no APPLICATION elements.
	public List<APPLICATION> getAPPLICATION() {
		if (application == null) {
			application = new ArrayList<APPLICATION>();
		}
		return this.application;
	}

	// Returns the live list of INDEXED-VAULTS entries, created empty on first access when the
	// document had none.
	public List<INDEXEDVAULTS> getINDEXEDVAULTS() {
		if (indexedvaults == null) {
			indexedvaults = new ArrayList<INDEXEDVAULTS>();
		}
		return this.indexedvaults;
	}

}
