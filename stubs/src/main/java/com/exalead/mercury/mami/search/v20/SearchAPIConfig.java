/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchAPIConfig")
public class SearchAPIConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected List<Command> command = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public List<Command> getCommand() {
        return command;
    }

    public Command getCommandByBase(String value) {
        for (Command item : getCommand()) {
            if (item != null && Objects.equals(item.getBase(), value)) {
                return item;
            }
        }
        return null;
    }
}
