/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): a numerical facet with given ranges. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExplicitRangesNumericalFacet")
public class ExplicitRangesNumericalFacet extends NumericalFacet {

    private List<Range> range = new ArrayList<>();

    @Override
    public ExplicitRangesNumericalFacet withId(String value) {
        super.withId(value);
        return this;
    }

    @Override
    public ExplicitRangesNumericalFacet withDataModelClass(String value) {
        super.withDataModelClass(value);
        return this;
    }

    @Override
    public ExplicitRangesNumericalFacet withMaxCategoriesPerLevel(int value) {
        super.withMaxCategoriesPerLevel(value);
        return this;
    }

    @Override
    public ExplicitRangesNumericalFacet withInHits(boolean value) {
        super.withInHits(value);
        return this;
    }

    @Override
    public ExplicitRangesNumericalFacet withInNavigation(boolean value) {
        super.withInNavigation(value);
        return this;
    }

    @Override
    public ExplicitRangesNumericalFacet withRefinementPolicy(String value) {
        super.withRefinementPolicy(value);
        return this;
    }

    @Override
    public ExplicitRangesNumericalFacet withSortFunction(String value) {
        super.withSortFunction(value);
        return this;
    }

    @Override
    public ExplicitRangesNumericalFacet withReverse(boolean value) {
        super.withReverse(value);
        return this;
    }

    @Override
    public ExplicitRangesNumericalFacet withMinDocsPerCategory(int value) {
        super.withMinDocsPerCategory(value);
        return this;
    }

    @Override
    public ExplicitRangesNumericalFacet withExpr(String value) {
        super.withExpr(value);
        return this;
    }

    @Override
    public ExplicitRangesNumericalFacet withVirtualRoot(String value) {
        super.withVirtualRoot(value);
        return this;
    }

    @Override
    public ExplicitRangesNumericalFacet withDefaultPrecision(int value) {
        super.withDefaultPrecision(value);
        return this;
    }

    public ExplicitRangesNumericalFacet withRange(List<Range> values) {
        this.range.addAll(values);
        return this;
    }
}
