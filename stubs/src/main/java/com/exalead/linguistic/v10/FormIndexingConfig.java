/* Stand-in for the CloudView linguistic configuration beans (com.exalead.linguistic.v10): bean kept as XML by the engine stand-in. */
package com.exalead.linguistic.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class FormIndexingConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Names of the word forms that are indexed. */
    public List<String> form = new ArrayList<>();

    public List<String> getForm() {
        return form;
    }
}
