/*
 * Registers a factory method with JAXB, through XmlRegistry, for bound beans of this package, so a
 * JAXBContext built from the package or from this class can find them. Each method calls the
 * public no-argument constructor and returns a fresh instance with every field null. Its getters
 * therefore report their built-in defaults until values are set or unmarshalled. The factory holds
 * no state, and the instances it returns share nothing.
 */
package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {


    /**
     * JAXB creates the registry reflectively through this no-argument constructor; there is
     * nothing to initialise.
     */
    public ObjectFactory() {
    }

    public INDEXER createINDEXER() {
        return new INDEXER();
    }

    public PROVIDER createPROVIDER() {
        return new PROVIDER();
    }

    public SERVER createSERVER() {
        return new SERVER();
    }

    public ALLBUILDGROUPS createALLBUILDGROUPS() {
        return new ALLBUILDGROUPS();
    }

    public CONSOLIDATIONSERVER createCONSOLIDATIONSERVER() {
        return new CONSOLIDATIONSERVER();
    }

    public DATASETS createDATASETS() {
        return new DATASETS();
    }

    public PERF createPERF() {
        return new PERF();
    }

    public SYNONYM createSYNONYM() {
        return new SYNONYM();
    }

    public CHUNK createCHUNK() {
        return new CHUNK();
    }

    public EVENTMONITORCHUNK createEVENTMONITORCHUNK() {
        return new EVENTMONITORCHUNK();
    }

    public CVCHUNK createCVCHUNK() {
        return new CVCHUNK();
    }

    /**
     * A fresh OCTREE reports depth "6" and precision "auto" from its getters while its fields are
     * still null.
     */
    public OCTREE createOCTREE() {
        return new OCTREE();
    }

    public SIMPLIFIEDCGR createSIMPLIFIEDCGR() {
        return new SIMPLIFIEDCGR();
    }

    public THUMBNAIL createTHUMBNAIL() {
        return new THUMBNAIL();
    }

    public RELATIONSHIP createRELATIONSHIP() {
        return new RELATIONSHIP();
    }

    public XCV createXCV() {
        return new XCV();
    }

    public PLMPARAM createPLMPARAM() {
        return new PLMPARAM();
    }

    public ADDWILDCARD createADDWILDCARD() {
        return new ADDWILDCARD();
    }

    public IDXCHUNK createIDXCHUNK() {
        return new IDXCHUNK();
    }

    public PAGE createPAGE() {
        return new PAGE();
    }

    public BATCHMEMSIZE createBATCHMEMSIZE() {
        return new BATCHMEMSIZE();
    }

    public ENGINESTATUS createENGINESTATUS() {
        return new ENGINESTATUS();
    }

    public FILECHUNK createFILECHUNK() {
        return new FILECHUNK();
    }

    public MAXFILE createMAXFILE() {
        return new MAXFILE();
    }

    public FILEINDEXING createFILEINDEXING() {
        return new FILEINDEXING();
    }

    public THREADPOOL createTHREADPOOL() {
        return new THREADPOOL();
    }

    /**
     * A MODE made here reads "false" for four attributes and "true" for computeipmlicons and
     * autocvtuning until setters or unmarshalling fill them.
     */
    public MODE createMODE() {
        return new MODE();
    }

    public ACCESS createACCESS() {
        return new ACCESS();
    }

    public OVERRIDE createOVERRIDE() {
        return new OVERRIDE();
    }

    public LOGGING createLOGGING() {
        return new LOGGING();
    }

    public LANGUAGE createLANGUAGE() {
        return new LANGUAGE();
    }

    public TRANSLATESYMBOLIC createTRANSLATESYMBOLIC() {
        return new TRANSLATESYMBOLIC();
    }

    /**
     * A new SEARCH reports fillpages "5" and countthreshold "1000000" from its getters until its
     * attributes are set.
     */
    public SEARCH createSEARCH() {
        return new SEARCH();
    }

    public MAXPARVALUES createMAXPARVALUES() {
        return new MAXPARVALUES();
    }

    public MAXTAXVALUES createMAXTAXVALUES() {
        return new MAXTAXVALUES();
    }

    public SUGGEST createSUGGEST() {
        return new SUGGEST();
    }

    public RECENTCONTENT createRECENTCONTENT() {
        return new RECENTCONTENT();
    }

    public APPLICATION createAPPLICATION() {
        return new APPLICATION();
    }

    public INDEXEDVAULTS createINDEXEDVAULTS() {
        return new INDEXEDVAULTS();
    }

    public Latticetype createLatticetype() {
        return new Latticetype();
    }

    public Latticetypefield createLatticetypefield() {
        return new Latticetypefield();
    }

    public Latticetypeextfield createLatticetypeextfield() {
        return new Latticetypeextfield();
    }

    public Aggregationrule createAggregationrule() {
        return new Aggregationrule();
    }

    /**
     * A new RelevancyDefinition reads weight 3 and withWildcard false, but its sixw stays null
     * until set, because that getter has no default.
     */
    public RelevancyDefinition createRelevancyDefinition() {
        return new RelevancyDefinition();
    }

    public FORMAT createFORMAT() {
        return new FORMAT();
    }

    public STORE createSTORE() {
        return new STORE();
    }

    public EXTENSION createEXTENSION() {
        return new EXTENSION();
    }

    public CRAWLER createCRAWLER() {
        return new CRAWLER();
    }

    public Field createField() {
        return new Field();
    }

    public Taxonomy createTaxonomy() {
        return new Taxonomy();
    }

    public Tagtaxonomy createTagtaxonomy() {
        return new Tagtaxonomy();
    }

}
