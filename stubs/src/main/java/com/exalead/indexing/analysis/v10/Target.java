/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({StandardContentTarget.class, CategoryContentTarget.class, DictionaryTarget.class,
        CategoryAnnotationTarget.class})
public abstract class Target implements Serializable {
    private static final long serialVersionUID = 1L;
}
