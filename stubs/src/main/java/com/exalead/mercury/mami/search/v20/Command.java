/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Command")
@XmlSeeAlso({SearchCommand.class, QueryExpansionCommand.class, PreviewCommand.class, SpellCheckCommand.class, SuggestCommand.class})
public class Command implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String base;

    public String getBase() {
        return base;
    }
}
