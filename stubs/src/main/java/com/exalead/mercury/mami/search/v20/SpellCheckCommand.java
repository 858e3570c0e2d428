/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpellCheckCommand")
public class SpellCheckCommand extends Command {
    protected String defaultTarget;
    protected String defaultLogic;

    public void setDefaultTarget(String value) {
        this.defaultTarget = value;
    }

    public void setDefaultLogic(String value) {
        this.defaultLogic = value;
    }
}
