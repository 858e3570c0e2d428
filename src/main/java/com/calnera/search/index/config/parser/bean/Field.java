package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyAttribute;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Binds a Field-typed element. It has no XmlRootElement, so it is read only as a child of another
 * bound element. Every attribute is a string, and flag-like ones are returned as text, never
 * parsed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Field", propOrder = {
    "value"
})
public class Field {

    // Field access means JAXB reads and writes these fields directly. Getter defaults serve only
    // Java callers and are never marshalled, so an absent attribute stays absent on output.
    @XmlValue
    protected String value;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "select")
    protected String select;
    @XmlAttribute(name = "type")
    protected String type;
    @XmlAttribute(name = "key")
    protected String key;
    @XmlAttribute(name = "sortable")
    protected String sortable;
    @XmlAttribute(name = "searchable")
    protected String searchable;
    @XmlAttribute(name = "fastsort")
    protected String fastsort;
    @XmlAttribute(name = "retrievable")
    protected String retrievable;
    @XmlAttribute(name = "ramBased")
    protected String ramBased;
    @XmlAttribute(name = "onlyForSDC")
    protected String onlyForSDC;
    @XmlAttribute(name = "onlyForSXI")
    protected String onlyForSXI;
    @XmlAttribute(name = "summary")
    protected String summary;
    @XmlAttribute(name = "suggest")
    protected String suggest;
    @XmlAttribute(name = "useSimpleProperty")
    protected String useSimpleProperty;
    @XmlAttribute(name = "multiValued")
    protected String multiValued;
    @XmlAttribute(name = "fts")
    protected String fts;
    @XmlAttribute(name = "override")
    protected String override;
    @XmlAttribute(name = "overrideTypes")
    protected String overrideTypes;
    @XmlAttribute(name = "sixw")
    protected String sixw;
    @XmlAttribute(name = "sdcRule")
    protected String sdcRule;
    // Collects every attribute not declared above, keyed by qualified name, so unknown attributes
    // survive an unmarshal and marshal round trip. It is initialised here so the getter never
    // returns null.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    /**
     * Gets the value of the value property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getName() {
        // The name attribute has no default, so this returns null when the attribute is absent.
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the select property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getSelect() {
        // An absent select reads as an empty string rather than null, which makes it
        // indistinguishable from select="".
        if(select==null){return "";}
        return select;
    }

    /**
     * Sets the value of the select property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setSelect(String value) {
        this.select = value;
    }

    /**
     * Gets the value of the type property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getType() {
        // The type attribute has no default and returns null when absent.
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the key property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getKey() {
        // An absent key reads as "", the same as key="".
        if(key == null){return "";}
        return key;
    }

    /**
     * Sets the value of the key property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setKey(String value) {
        this.key = value;
    }

    /**
     * Gets the value of the sortable property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getSortable() {
        // An absent sortable reads as "false". The value is passed through unparsed, so "TRUE" or
        // "yes" reach the caller exactly as written.
        if(sortable==null){return "false";}
        return sortable;
    }

    /**
     * Sets the value of the sortable property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setSortable(String value) {
        this.sortable = value;
    }

    /**
     * Gets the value of the searchable property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getSearchable() {
        // Only searchable and fts default to "true". The other flag attributes with a fallback
        // default to "false".
        if(searchable==null){return "true";}
        return searchable;
    }

    /**
     * Sets the value of the searchable property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setSearchable(String value) {
        this.searchable = value;
    }

    /**
     * Gets the value of the fastsort property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getFastsort() {
        if(fastsort==null){return "false";}
        return fastsort;
    }

    /**
     * Sets the value of the fastsort property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setFastsort(String value) {
        this.fastsort = value;
    }

    /**
     * Gets the value of the retrievable property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getRetrievable() {
        // retrievable, ramBased, onlyForSDC, onlyForSXI, summary, suggest and useSimpleProperty
        // all read as "false" when absent.
        if(retrievable==null){return "false";}
        return retrievable;
    }

    /**
     * Sets the value of the retrievable property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setRetrievable(String value) {
        this.retrievable = value;
    }

    /**
     * Gets the value of the ramBased property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getRamBased() {
        if(ramBased==null){return "false";}
        return ramBased;
    }

    /**
     * Sets the value of the ramBased property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setRamBased(String value) {
        this.ramBased = value;
    }

    /**
     * Gets the value of the onlyForSDC property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getOnlyForSDC() {
        if(onlyForSDC==null){return "false";}
        return onlyForSDC;
    }

    /**
     * Sets the value of the onlyForSDC property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setOnlyForSDC(String value) {
        this.onlyForSDC = value;
    }

    /**
     * Gets the value of the onlyForSXI property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getOnlyForSXI() {
        if(onlyForSXI==null){return "false";}
        return onlyForSXI;
    }

    /**
     * Sets the value of the onlyForSXI property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setOnlyForSXI(String value) {
        this.onlyForSXI = value;
    }

    /**
     * Gets the value of the summary property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getSummary() {
        if(summary==null){return "false";}
        return summary;
    }

    /**
     * Sets the value of the summary property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setSummary(String value) {
        this.summary = value;
    }

    /**
     * Gets the value of the suggest property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getSuggest() {
        if(suggest==null){return "false";}
        return suggest;
    }

    /**
     * Sets the value of the suggest property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setSuggest(String value) {
        this.suggest = value;
    }

    /**
     * Gets the value of the useSimpleProperty property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getUseSimpleProperty() {
        if(useSimpleProperty==null){return "false";}
        return useSimpleProperty;
    }

    /**
     * Sets the value of the useSimpleProperty property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setUseSimpleProperty(String value) {
        this.useSimpleProperty = value;
    }

    /**
     * Gets the value of the multiValued property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getMultiValued() {
        // Unlike the other flags, multiValued has no default and returns null when absent.
        return multiValued;
    }

    /**
     * Sets the value of the multiValued property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setMultiValued(String value) {
        this.multiValued = value;
    }

	/**
	 * Gets the value of the fts property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getFts() {
		// An absent fts reads as "true", matching searchable.
		if (fts == null) {
			return "true";
		}
		return fts;
	}

	/**
	 * Sets the value of the fts property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setFts(String value) {
		this.fts = value;
	}

    /**
     * Gets the value of the override property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getOverride() {
        // An absent override reads as "false", while overrideTypes and sdcRule fall back to "".
        if(override==null){return "false";}
        return override;
    }

    /**
     * Sets the value of the override property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setOverride(String value) {
        this.override = value;
    }

    /**
     * Gets the value of the overrideTypes property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getOverrideTypes() {
        if(overrideTypes==null){return "";}
        return overrideTypes;
    }

    /**
     * Sets the value of the overrideTypes property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setOverrideTypes(String value) {
        this.overrideTypes = value;
    }

    /**
     * Gets the value of the sixw property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getSixw() {
        // sixw has no default and returns null when absent.
        return sixw;
    }

    /**
     * Sets the value of the sixw property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setSixw(String value) {
        this.sixw = value;
    }

    /**
     * Gets the value of the sdcRule property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getSdcRule() {
        if(sdcRule==null){return "";}
        return sdcRule;
    }

    /**
     * Sets the value of the sdcRule property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setSdcRule(String value) {
        this.sdcRule = value;
    }

    /**
     * Gets a map that contains attributes that aren't bound to any typed
     * property on this class.
     *
     * <p>
     * the map is keyed by the name of the attribute and the value is the string
     * value of the attribute.
     *
     * the map returned by this method is live, and you can add new attribute
     * by updating the map directly. Because of this design, there's no setter.
     *
     * @return
     *         always non-null
     */
    public Map<QName, String> getOtherAttributes() {
        // Returns the live map, not a copy. Entries added here are written as attributes on
        // marshalling.
        return otherAttributes;
    }


}
