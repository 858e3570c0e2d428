package com.calnera.search.rss;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Operator.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;simpleType name="Operator">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="AND"/>
 *     &lt;enumeration value="OR"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 * 
 */
@XmlType(name = "Operator")
@XmlEnum
public enum Operator {

    AND,
    OR;

    public String value() {
        return name();
    }

    /**
     * valueOf matches the constant names exactly and is case-sensitive. "and" or any unknown
     * string throws IllegalArgumentException, and null throws NullPointerException.
     */
    public static Operator fromValue(String v) {
        return valueOf(v);
    }

}
