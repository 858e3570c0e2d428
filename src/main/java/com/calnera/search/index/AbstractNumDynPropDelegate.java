/*
 * Base for delegates that describe numeric, date and datetime dynamic properties. A subclass
 * constructor first calls super with the facet flag, then assigns prop_name, dataType, ramBased
 * and dedicatedField. Only after that does it build dp through createProperty, because
 * createProperty reads those fields. createDynBasedProperty reuses the same settings to build
 * per-field properties.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.AdvancedParams;
import com.exalead.datamodel.v10.DynamicProperty;
import com.exalead.datamodel.v10.NumericalProperty;
import com.exalead.datamodel.v10.Property;

/**
 * abstract class for DynamicProperty holding numeric value
 *
 */
public abstract class AbstractNumDynPropDelegate implements IDynPropDelegate  {
	
	protected final boolean facet;
	protected boolean dedicatedField;

	protected  String dataType;
	protected  boolean fts;
	
	protected String prop_name;
	protected DynamicProperty dp;
	protected boolean ramBased;
	protected boolean defaultMultiValued = false;

	protected final boolean defaultGenerateHitMeta = false;
	protected final boolean retrievable = true;
	protected final boolean disjunctiveRefines = false;
	protected final boolean storedMetaNames = true; 
	

	/**
	 * 
	 * @param isFacet
	 */
	public AbstractNumDynPropDelegate(boolean isFacet) {
        this.facet = isFacet;
	}
	
	/**
	 * With isSkipDynamic true the property stands alone. Otherwise it refers to the dynamic
	 * property by prop_name, the same name that dp's inner property was built with.
	 */
	@Override
	public Property createDynBasedProperty(String name, boolean generateMeta, boolean isSkipDynamic, boolean isMultiValued, boolean isTsearch ) {
		if(isSkipDynamic) {
			return createProperty(name, generateMeta,isMultiValued, isTsearch);
		} else {
			return createProperty(name, generateMeta,isMultiValued, isTsearch).withDynamicProperty(prop_name);
		}
	}

    @Override
	public DynamicProperty getXLDynProperty() {
		return dp;
	}

	public final boolean isFacet() {
		return facet; 
	}

	/**
	 * Arity is MANY when isMultiValued is true, else ZERO_OR_ONE. Searchable follows isTsearch and
	 * meta generation follows generateHitMeta. Gzip is always off and class expansion params are
	 * always overridden.
	 */
	protected NumericalProperty createProperty(String name, boolean generateHitMeta,boolean isMultiValued,boolean isTsearch) {
		NumericalProperty numProp = new NumericalProperty()
				.withName(name).withType(this.dataType).withFacet(this.facet)
				.withRetrievable(this.retrievable).withRamBased(this.ramBased).withSearchable(isTsearch).withDedicatedField(this.dedicatedField)
				.withDisjunctiveRefines(this.disjunctiveRefines)
				.withArity(isMultiValued ? Property.Arity.MANY.toString() : Property.Arity.ZERO_OR_ONE.toString())
				.withAdvancedParams((new AdvancedParams().withGenerateMeta(generateHitMeta).withGzip(false)))
				.withOverrideClassExpansionParams(true);
		return numProp;

	}
}
