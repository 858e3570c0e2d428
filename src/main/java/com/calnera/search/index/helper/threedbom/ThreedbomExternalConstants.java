/*
 * Holds string constants for the 3DBOM model: its type names, the attribute names that join one
 * type to another, and a position attribute name, grouped into three nested classes.
 */
package com.calnera.search.index.helper.threedbom;

public final class ThreedbomExternalConstants
{
    /* type names */
    public static class Types {
        public final static String instance = "M3BInstanceState";
        public final static String version = "M3BEvolutionElement";
        public final static String orderable = "M3BOrderable";
        public final static String state = "State";
        public final static String instfacet = "M3BFacetStateForUsage";
        public final static String facet3d = "3D Design";
        public final static String instfacet3d = "Relative 3D Position";
    }

    /* jointure between types */
    public static class Jointures {
        /**
         * Each Jointures field shares its name with a StructureThreedbom.Arcs constant, but the
         * two are separate literals, so renaming one does not change the other.
         */
        public final static String orderableToVersion = "definedBy";
        public final static String instFacetsToInstance = "composerId";
        public final static String versionToEffectiveObj = "effectiveObjectIds";
        public final static String instanceToOrderable="orderableId";
    }

    /* attribute name */
    public static class Attributes {
        public final static String positionMatrix ="M3BPosition";
    }
}
