/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): a facet over a category tree. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CategoryFacet")
public class CategoryFacet extends Facet {

    private String categoryField;
    private Integer maxCategoryTreeDepth;
    private String root;

    public String getRoot() {
        return root;
    }

    @Override
    public CategoryFacet withId(String value) {
        super.withId(value);
        return this;
    }

    @Override
    public CategoryFacet withDataModelClass(String value) {
        super.withDataModelClass(value);
        return this;
    }

    @Override
    public CategoryFacet withMaxCategoriesPerLevel(int value) {
        super.withMaxCategoriesPerLevel(value);
        return this;
    }

    @Override
    public CategoryFacet withInHits(boolean value) {
        super.withInHits(value);
        return this;
    }

    @Override
    public CategoryFacet withInNavigation(boolean value) {
        super.withInNavigation(value);
        return this;
    }

    @Override
    public CategoryFacet withRefinementPolicy(String value) {
        super.withRefinementPolicy(value);
        return this;
    }

    @Override
    public CategoryFacet withSortFunction(String value) {
        super.withSortFunction(value);
        return this;
    }

    @Override
    public CategoryFacet withReverse(boolean value) {
        super.withReverse(value);
        return this;
    }

    @Override
    public CategoryFacet withMinDocsPerCategory(int value) {
        super.withMinDocsPerCategory(value);
        return this;
    }

    public CategoryFacet withCategoryField(String value) {
        this.categoryField = value;
        return this;
    }

    public CategoryFacet withMaxCategoryTreeDepth(int value) {
        this.maxCategoryTreeDepth = value;
        return this;
    }

    public CategoryFacet withRoot(String value) {
        this.root = value;
        return this;
    }

    /** How category titles are shown. */
    public enum Form {
        NORMALIZED
    }
}
