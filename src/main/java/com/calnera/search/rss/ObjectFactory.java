package com.calnera.search.rss;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.calnera.search.rss package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.calnera.search.rss
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link MetaList }
     * 
     */
    public MetaList createMetaList() {
        // JAXB reads this @XmlRegistry class to learn which bound classes belong to the package. A
        // context built from the package name knows a class only if it has a create method here.
        return new MetaList();
    }

    /**
     * Create an instance of {@link META }
     * 
     */
    public META createMETA() {
        // TAG extends META. Both are listed, so a context built from this package knows the
        // subclass when a TAG sits in a META-typed list.
        return new META();
    }

    /**
     * Create an instance of {@link TagList }
     * 
     */
    public TagList createTagList() {
        return new TagList();
    }

    /**
     * Create an instance of {@link TAG }
     * 
     */
    public TAG createTAG() {
        return new TAG();
    }

    /**
     * Create an instance of {@link RssRequest }
     * 
     */
    public RssRequest createRssRequest() {
        // Each call returns a new object with null object fields, and with page and pageSize at 0.
        return new RssRequest();
    }

    /**
     * Create an instance of {@link RssRefinement }
     * 
     */
    public RssRefinement createRssRefinement() {
        // RssRefinement is the declared type of RssRequest.refinements and of the nested
        // Refinement elements. Its subclasses below must stay registered so JAXB can map a typed
        // Refinement element to the right Java class.
        return new RssRefinement();
    }

    /**
     * Create an instance of {@link Fields }
     * 
     */
    public Fields createFields() {
        return new Fields();
    }

    /**
     * Create an instance of {@link RssTextRefinement }
     * 
     */
    public RssTextRefinement createRssTextRefinement() {
        return new RssTextRefinement();
    }

    /**
     * Create an instance of {@link RssAttributeRefinement }
     * 
     */
    public RssAttributeRefinement createRssAttributeRefinement() {
        return new RssAttributeRefinement();
    }

    /**
     * Create an instance of {@link RssPhysicalIDRefinement }
     * 
     */
    public RssPhysicalIDRefinement createRssPhysicalIDRefinement() {
        return new RssPhysicalIDRefinement();
    }

    /**
     * Create an instance of {@link RssFieldValueRefinement }
     * 
     */
    public RssFieldValueRefinement createRssFieldValueRefinement() {
        return new RssFieldValueRefinement();
    }

    /**
     * Create an instance of {@link RssObjectTypeRefinement }
     * 
     */
    public RssObjectTypeRefinement createRssObjectTypeRefinement() {
        return new RssObjectTypeRefinement();
    }

    /**
     * Create an instance of {@link RssTagRefinement }
     * 
     */
    public RssTagRefinement createRssTagRefinement() {
        return new RssTagRefinement();
    }

    /**
     * Create an instance of {@link RssComplexRefinement }
     * 
     */
    public RssComplexRefinement createRssComplexRefinement() {
        // A tree of refinements is built by adding children to getRefinement() on this object,
        // including further RssComplexRefinement instances.
        return new RssComplexRefinement();
    }

    /**
     * Create an instance of {@link Rss }
     * 
     */
    public Rss createRss() {
        // The T-prefixed types below are registered here as well. The package default namespace is
        // overridden with an empty one in TGuid's own @XmlType.
        return new Rss();
    }

    /**
     * Create an instance of {@link TRssChannel }
     * 
     */
    public TRssChannel createTRssChannel() {
        return new TRssChannel();
    }

    /**
     * Create an instance of {@link TRssItem }
     * 
     */
    public TRssItem createTRssItem() {
        return new TRssItem();
    }

    /**
     * Create an instance of {@link TCategory }
     * 
     */
    public TCategory createTCategory() {
        return new TCategory();
    }

    /**
     * Create an instance of {@link TImage }
     * 
     */
    public TImage createTImage() {
        return new TImage();
    }

    /**
     * Create an instance of {@link TCloud }
     * 
     */
    public TCloud createTCloud() {
        return new TCloud();
    }

    /**
     * Create an instance of {@link TTextInput }
     * 
     */
    public TTextInput createTTextInput() {
        return new TTextInput();
    }

    /**
     * Create an instance of {@link TSource }
     * 
     */
    public TSource createTSource() {
        return new TSource();
    }

    /**
     * Create an instance of {@link TEnclosure }
     * 
     */
    public TEnclosure createTEnclosure() {
        return new TEnclosure();
    }

    /**
     * Create an instance of {@link TGuid }
     * 
     */
    public TGuid createTGuid() {
        return new TGuid();
    }

}
