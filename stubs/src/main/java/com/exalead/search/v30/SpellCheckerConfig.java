/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): spell-checker settings of a search logic. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpellCheckerConfig")
public class SpellCheckerConfig implements java.io.Serializable {

    private Boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
