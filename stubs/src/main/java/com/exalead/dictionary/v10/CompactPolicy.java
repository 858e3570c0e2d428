/* Stand-in for the CloudView dictionary configuration beans (com.exalead.dictionary.v10): bean kept as XML by the engine stand-in. */
package com.exalead.dictionary.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ImportCountCompactPolicy.class})
public abstract class CompactPolicy implements Serializable {
    private static final long serialVersionUID = 1L;
}
