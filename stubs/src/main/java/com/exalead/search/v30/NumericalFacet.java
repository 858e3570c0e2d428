/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): a facet over numerical ranges (base of the range kinds). */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NumericalFacet")
@XmlSeeAlso({ ExplicitRangesNumericalFacet.class, DynamicRangesNumericalFacet.class })
public abstract class NumericalFacet extends Facet {

    private String expr;
    public String virtualRoot;
    private Integer defaultPrecision;

    @Override
    public NumericalFacet withId(String value) {
        super.withId(value);
        return this;
    }

    @Override
    public NumericalFacet withDataModelClass(String value) {
        super.withDataModelClass(value);
        return this;
    }

    @Override
    public NumericalFacet withMaxCategoriesPerLevel(int value) {
        super.withMaxCategoriesPerLevel(value);
        return this;
    }

    @Override
    public NumericalFacet withInHits(boolean value) {
        super.withInHits(value);
        return this;
    }

    @Override
    public NumericalFacet withInNavigation(boolean value) {
        super.withInNavigation(value);
        return this;
    }

    @Override
    public NumericalFacet withRefinementPolicy(String value) {
        super.withRefinementPolicy(value);
        return this;
    }

    @Override
    public NumericalFacet withSortFunction(String value) {
        super.withSortFunction(value);
        return this;
    }

    @Override
    public NumericalFacet withReverse(boolean value) {
        super.withReverse(value);
        return this;
    }

    @Override
    public NumericalFacet withMinDocsPerCategory(int value) {
        super.withMinDocsPerCategory(value);
        return this;
    }

    public NumericalFacet withExpr(String value) {
        this.expr = value;
        return this;
    }

    public NumericalFacet withVirtualRoot(String value) {
        this.virtualRoot = value;
        return this;
    }

    public NumericalFacet withDefaultPrecision(int value) {
        this.defaultPrecision = value;
        return this;
    }
}
