/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): a numerical facet whose ranges are computed. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicRangesNumericalFacet")
public class DynamicRangesNumericalFacet extends NumericalFacet {

    private Integer nbRanges;
    private Integer maxValues;
    private Double max;
    private Double min;
    private String policy;
    private Double minimumRangeSize;
    private Boolean adjustRanges;
    private Integer lsb;
    private Integer msb;

    @Override
    public DynamicRangesNumericalFacet withId(String value) {
        super.withId(value);
        return this;
    }

    @Override
    public DynamicRangesNumericalFacet withDataModelClass(String value) {
        super.withDataModelClass(value);
        return this;
    }

    @Override
    public DynamicRangesNumericalFacet withMaxCategoriesPerLevel(int value) {
        super.withMaxCategoriesPerLevel(value);
        return this;
    }

    @Override
    public DynamicRangesNumericalFacet withInHits(boolean value) {
        super.withInHits(value);
        return this;
    }

    @Override
    public DynamicRangesNumericalFacet withInNavigation(boolean value) {
        super.withInNavigation(value);
        return this;
    }

    @Override
    public DynamicRangesNumericalFacet withRefinementPolicy(String value) {
        super.withRefinementPolicy(value);
        return this;
    }

    @Override
    public DynamicRangesNumericalFacet withSortFunction(String value) {
        super.withSortFunction(value);
        return this;
    }

    @Override
    public DynamicRangesNumericalFacet withReverse(boolean value) {
        super.withReverse(value);
        return this;
    }

    @Override
    public DynamicRangesNumericalFacet withMinDocsPerCategory(int value) {
        super.withMinDocsPerCategory(value);
        return this;
    }

    @Override
    public DynamicRangesNumericalFacet withExpr(String value) {
        super.withExpr(value);
        return this;
    }

    @Override
    public DynamicRangesNumericalFacet withVirtualRoot(String value) {
        super.withVirtualRoot(value);
        return this;
    }

    @Override
    public DynamicRangesNumericalFacet withDefaultPrecision(int value) {
        super.withDefaultPrecision(value);
        return this;
    }

    public DynamicRangesNumericalFacet withNbRanges(int value) {
        this.nbRanges = value;
        return this;
    }

    public DynamicRangesNumericalFacet withMaxValues(int value) {
        this.maxValues = value;
        return this;
    }

    public DynamicRangesNumericalFacet withMax(double value) {
        this.max = value;
        return this;
    }

    public DynamicRangesNumericalFacet withMin(double value) {
        this.min = value;
        return this;
    }

    public DynamicRangesNumericalFacet withPolicy(String value) {
        this.policy = value;
        return this;
    }

    public DynamicRangesNumericalFacet withMinimumRangeSize(double value) {
        this.minimumRangeSize = value;
        return this;
    }

    public DynamicRangesNumericalFacet withAdjustRanges(boolean value) {
        this.adjustRanges = value;
        return this;
    }

    public DynamicRangesNumericalFacet withLsb(int value) {
        this.lsb = value;
        return this;
    }

    public DynamicRangesNumericalFacet withMsb(int value) {
        this.msb = value;
        return this;
    }
}
