package com.calnera.search.index.helper.threedbom;

public final class StructureThreedbom
{
    private static final String pref = "eno:3dbom:";


    /**
     * arcLabel must match a constant name here, and _name can differ from it:
     * versionToEffectiveObj maps to eno:3dbom:versionToFacets.
     */
    public static enum Arcs {
              // Arcs                                                       Type from                         Type to
        versionToEffectiveObj (pref + "versionToFacets",       "M3BEvolutionElement",        "State"),
        instFacetsToInstance  (pref + "instFacetsToInstance",  "M3BFacetStateForUsage",      "M3BInstanceState"),
        orderableToVersion    (pref + "orderableToVersion",    "M3BOrderable",               "M3BEvolutionElement"),
        instanceToOrderable   (pref + "instanceToOrderable",   "M3BInstanceState",           "M3BOrderable"),
        ;

        public String _name;    // name of the arc
        public String _typeto;  // type of objects on one side of the arc
        public String _typefrom;// type of objects on other side of the arc

        /**
         * The arguments follow the column order (name, from, to), not the order the fields are
         * declared in.
         */
        Arcs (final String name, final String typefrom, final String typeto) {
            _name = name;
            _typeto = typeto;
            _typefrom = typefrom;
        }
    }
}
