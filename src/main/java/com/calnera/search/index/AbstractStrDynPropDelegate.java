/*
 * Base for delegates that describe string and boolean dynamic properties as alphanumeric
 * properties. A subclass constructor sets fts, enumerated, patternSearch, ramBased and
 * dedicatedField before it builds dp with createProperty, which reads them. defaultMultiValued is
 * true here, so dp's property gets arity MANY when subclasses pass it.
 */
package com.calnera.search.index;

import com.exalead.datamodel.v10.AdvancedParams;
import com.exalead.datamodel.v10.AlphanumProperty;
import com.exalead.datamodel.v10.DynamicProperty;
import com.exalead.datamodel.v10.Property;

/**
 * abstract class for DynamicProperty holding String value
 *
 */
public abstract class AbstractStrDynPropDelegate implements IDynPropDelegate  {
	
	protected final boolean facet;
	protected boolean dedicatedField;
	protected boolean fts;
	protected boolean ramBased;
	protected boolean enumerated;
	
	protected String prop_name;
	protected DynamicProperty dp;
	/**
	 * Takes effect only when the caller also asks for a searchable property. For example,
	 * FacetIntboolNoFtsNoRam sets this to false, so its properties never enable pattern search,
	 * even with isTsearch true.
	 */
	protected boolean patternSearch = true;

	protected final boolean defaultMultiValued = true;
	
	protected final boolean defaultGenerateHitMeta = false;
	protected final boolean retrievable = true;
	protected final boolean disjunctiveRefines = false;
	protected String semanticType = "metadata";
	protected final boolean storedMetaNames = true; 


	public AbstractStrDynPropDelegate(boolean isFacet) {
	        this.facet = isFacet;
	}
	
	@Override
	public Property createDynBasedProperty(String name, boolean generateMeta, boolean isSkipDynamic,boolean isMultiValued, boolean isTsearch ) {
		// Enumerated properties are never linked to the dynamic property, whatever isSkipDynamic
		// says.
		if(enumerated||isSkipDynamic) {
			return createProperty(name, generateMeta, isMultiValued, isTsearch);
		} else {
			return createProperty(name, generateMeta, isMultiValued, isTsearch).withDynamicProperty(prop_name);
		}
	}
	
	public final boolean isFacet() {
		return facet;
	}
	
	public DynamicProperty getXLDynProperty() {
		return dp;
	}

	/**
	 * fts decides whether values are indexed in the text field. With isTsearch false, neither
	 * prefix generation nor pattern search is switched on.
	 */
	protected AlphanumProperty createProperty(String name, boolean generateHitMeta ,boolean isMultiValued,boolean isTsearch) {
			AlphanumProperty strProp = new AlphanumProperty().withName(name).withFacet(this.facet)
					.withRetrievable(this.retrievable).withRamBased(this.ramBased).withEnumerated(this.enumerated).withSearchable(isTsearch == true).withDedicatedField(this.dedicatedField).withIndexInTextField(this.fts)
					.withDisjunctiveRefines(this.disjunctiveRefines).withSemanticType(this.semanticType).withArity(isMultiValued ? Property.Arity.MANY.toString() : Property.Arity.ZERO_OR_ONE.toString()).
					
					withAdvancedParams( new AdvancedParams().withGeneratePrefix(isTsearch).withGenerateMeta(generateHitMeta).withPatternSearchEnabled(this.patternSearch && isTsearch).withGzip(false))
					.withOverrideClassExpansionParams(true);
			return strProp;
	}
}
