/* Stand-in for the CloudView linguistic configuration beans (com.exalead.linguistic.v10): bean kept as XML by the engine stand-in. */
package com.exalead.linguistic.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({StandardTokenizer.class})
public abstract class Tokenizer implements Serializable {
    private static final long serialVersionUID = 1L;
}
