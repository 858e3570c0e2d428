package com.lanvebex.search.index.processor;

/**
 * Knowledge of the paths (<tt>paths[...]</tt> selectables) and of the attributes a path may carry.
 */
public final class PathsHelper {

    /**
     * Attributes a path of a semantic relation may carry through its interfaces, selected as
     * <tt>.path.attribute[full name]</tt> and <tt>.path.interface[interface name]</tt>.
     */
    public enum OptionalPathAttribute {
        /**
         * Several attributes share one interface. The full name joins both parts, e.g.
         * SR_PGP_COLOR_RGB gives "SR_PGP.ColorRGB".
         */
        SR_PGP_COLOR_RGB("SR_PGP", "ColorRGB"),
        SR_PGP_INHERITANCE("SR_PGP", "Inheritance"),
        SR_PGP_LINE_TYPE("SR_PGP", "LineType"),
        SR_PGP_OPACITY("SR_PGP", "Opacity"),
        SR_PGP_PICK("SR_PGP", "Pick"),
        SR_PGP_SHOW("SR_PGP", "Show"),
        SR_PGP_WIDTH("SR_PGP", "Width"),
        SR_PMR_MATH_CONVENTION_MATRIX("SR_PMR", "MathConventionMatrix"),
        SR_SR_IDENTIFIER("SR_SR", "Identifier"),
        SR_SR_ACTOR_TYPE("SR_SR", "ActorType"),
        SR_SR_POSITION_MATRIX("SR_SR", "PositionMatrix");

        private final String interfaceName;
        private final String attributeName;

        OptionalPathAttribute(String interfaceName, String attributeName) {
            this.interfaceName = interfaceName;
            this.attributeName = attributeName;
        }

        /**
         * The interface name alone is used for the .path.interface[...] selectable.
         */
        public String getInterfaceName() {
            return interfaceName;
        }

        /**
         * @return the attribute name qualified by its interface, as the kernel names it
         */
        public String getAttributeFullName() {
            return interfaceName + "." + attributeName;
        }
    }

    private PathsHelper() {
    }
}
