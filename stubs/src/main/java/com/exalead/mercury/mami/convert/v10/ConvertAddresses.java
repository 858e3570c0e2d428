/* Stand-in for the CloudView management API (com.exalead.mercury.mami.convert.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.convert.v10;

import exa.bee.StringValue;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConvertAddresses")
public class ConvertAddresses implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<StringValue> stringValue = new ArrayList<>();

    public List<StringValue> getStringValue() {
        return stringValue;
    }
}
