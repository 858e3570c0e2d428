/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): a facet of a search logic (base of the facet kinds). */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Facet")
@XmlSeeAlso({ CategoryFacet.class, DateFacet.class, NumericalFacet.class })
public abstract class Facet implements java.io.Serializable {

    private String id;
    private String dataModelClass;
    private Integer maxCategoriesPerLevel;
    private Boolean inHits;
    private Boolean inNavigation;
    private String refinementPolicy;
    private String sortFunction;
    private Boolean reverse;
    private Integer minDocsPerCategory;

    public String getId() {
        return id;
    }

    public String getDataModelClass() {
        return dataModelClass;
    }

    public void setMaxCategoriesPerLevel(int maxCategoriesPerLevel) {
        this.maxCategoriesPerLevel = maxCategoriesPerLevel;
    }

    public Facet withId(String value) {
        this.id = value;
        return this;
    }

    public Facet withDataModelClass(String value) {
        this.dataModelClass = value;
        return this;
    }

    public Facet withMaxCategoriesPerLevel(int value) {
        this.maxCategoriesPerLevel = value;
        return this;
    }

    public Facet withInHits(boolean value) {
        this.inHits = value;
        return this;
    }

    public Facet withInNavigation(boolean value) {
        this.inNavigation = value;
        return this;
    }

    public Facet withRefinementPolicy(String value) {
        this.refinementPolicy = value;
        return this;
    }

    public Facet withSortFunction(String value) {
        this.sortFunction = value;
        return this;
    }

    public Facet withReverse(boolean value) {
        this.reverse = value;
        return this;
    }

    public Facet withMinDocsPerCategory(int value) {
        this.minDocsPerCategory = value;
        return this;
    }
}
