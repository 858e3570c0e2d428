/* Stand-in for the CloudView management API (com.exalead.mercury.mami.consolidation.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.consolidation.v10;

import exa.bee.KeyValue;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomJavaTransformationProcessor")
public class CustomJavaTransformationProcessor extends CommonTransformationProcessorConfig {
    protected String classId;
    protected Config config;

    public String getClassId() {
        return classId;
    }

    public void setClassId(String value) {
        this.classId = value;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config value) {
        this.config = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "CustomJavaTransformationProcessor.Config")
    public static class Config implements Serializable {
        private static final long serialVersionUID = 1L;

        protected List<KeyValue> keyValue = new ArrayList<>();

        public List<KeyValue> getKeyValue() {
            return keyValue;
        }

        public Config withKeyValue(KeyValue... values) {
            for (KeyValue value : values) {
                getKeyValue().add(value);
            }
            return this;
        }

        public Config withKeyValue(Collection<? extends KeyValue> values) {
            getKeyValue().addAll(values);
            return this;
        }
    }
}
