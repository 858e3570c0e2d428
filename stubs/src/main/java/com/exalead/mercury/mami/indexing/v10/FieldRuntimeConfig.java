/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldRuntimeConfig")
public class FieldRuntimeConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected DictType dictType;
    protected Type type;
    protected Boolean mlock;
    protected boolean preload;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setDictType(DictType value) {
        this.dictType = value;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type value) {
        this.type = value;
    }

    public void setMlock(Boolean value) {
        this.mlock = value;
    }

    public void setPreload(boolean value) {
        this.preload = value;
    }

    public enum DictType {
        MMAP, RAM, DISK
    }

    public enum Type {
        MMAP, RAM, DISK
    }
}
