/*
 * Holds the string keys shared by the 3D BOM indexing modules: type names that generated rules run
 * on, select expressions read from records, SDC codes, arc names and rule names. The modules read
 * an id with a Jointures select expression and push it as the target of the Arcs entry with the
 * same field name. The rule builders name their rules from Rules and target the type in
 * Types.instance. Arc names are taken from StructureThreedbom.Arcs, so they follow that class and
 * are not literals here.
 */
package com.calnera.search.index.docbuilder.module.threedbom;

import com.calnera.search.index.helper.threedbom.StructureThreedbom;

public final class ThreedbomConstants {
	
    /**
     * instance is the document type both generated rules run on; the instfacet3d string is
     * repeated as a literal node-type filter in ThreedbomInstFacetsModule, so the two must change
     * together.
     */
    public static class Types
    {
        public static final String instance = "M3BInstanceState";
        public static final String version  = "M3BEvolutionElement";
        public static final String facet3d   = "3D Design";
        public static final String instfacet3d   = "Relative 3D Position";
        public static final String orderable = "M3BOrderable";
        public static final String state     = "State";
        public static final String instfacet     = "M3BFacetStateForUsage";
    }
    
    public static class Attributes
    {
        /**
         * Read as a list by ThreedbomInstFacetsModule.addMatrix, which drops every fourth entry
         * before joining the rest.
         */
        public static final String positionMatrix = "attribute[M3BPosition].value";
    }
    
    /**
     * Each select expression returns the id, or ids, that a module turns into the target URI of
     * the arc with the same field name in Arcs.
     */
    public static class Jointures
    {
        public static final String orderableToVersion         = "attribute[definedBy].value"; /* M3BOrderable.attribute[definedBy] pour definir les arcs vers les effective_object des versions */
        public static final String instFacetsToInstance       = "attribute[composerId].value"; /* M3BFacetStateForUsage.attribute[composerId] pour les position matrix */
        public static final String versionToEffectiveObj      = "attribute[effectiveObjectIds].value"; /* model_3dbom attributes */
        public static final String instanceToOrderable        = "attribute[orderableId].value"; /* ajout de l'arc vers orderable sur l'expansion */
    }
    
    public static class SDCCodes
    {
        public static final String orderableToVersion         = "3dbomsdccode"; /* M3BOrderable.attribute[definedBy] pour definir les arcs vers les effective_object des versions */
        public static final String versionToEffectiveObj      = "3dbomfacetssdccode"; /* Specifique au MultiClust des 3DFacets */
        public static final String instFacetsToInstance       = "3dbominstfacetssdccode"; /* Specifique au MultiClust des RelativeInstFacets */
        public static final String instanceToOrderable        = "3dbomexpandsdccode"; /* ajout de l'arc vers orderable sur l'expansion */
        public static final String octree                     = "3dbomoctree";
        public static final String relcount                   = "3dbomdrelcount";
    }
    
    /**
     * versionToEffectiveObj is read through the _name field and the other three through
     * toString(), so a change in StructureThreedbom changes both the arcs pushed by apply methods
     * and the arcs that generated rules follow.
     */
    public static class Arcs
    {
        public static final String versionToEffectiveObj      = StructureThreedbom.Arcs.versionToEffectiveObj._name;
        public static final String instFacetsToInstance       = StructureThreedbom.Arcs.instFacetsToInstance.toString(); 
        public static final String orderableToVersion         = StructureThreedbom.Arcs.orderableToVersion.toString();
        public static final String instanceToOrderable        = StructureThreedbom.Arcs.instanceToOrderable.toString();
    }
    
    /**
     * posMatrixOnInstance names the rule built by ThreedbomInstFacetsModule and graphMeta the one
     * built by ThreedbomExpandModule.
     */
    public static class Rules
    {
        public static final String posMatrixOnInstance = "3dbom_matrix_rule";
        public static final String graphMeta           = "3dbom_graph_meta_rule";
        public static final String octreeOnVersion     = "3dbom_octree_rule";
        public static final String relCountOnVersion   = "3dbom_relcount_rule";
    }

}
