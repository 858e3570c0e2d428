/* Stand-in for the CloudView management API (exa.bee.deploy.v10): configuration bean, kept as XML by the engine stand-in. */
package exa.bee.deploy.v10;

import exa.bee.KeyValue;
import exa.bee.StringValue;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessInternalConfig")
public class ProcessInternalConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    protected Args args;
    protected Params params;
    protected EnvPrepend envPrepend;
    protected EnvAppend envAppend;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Args getArgs() {
        return args;
    }

    public void setArgs(Args value) {
        this.args = value;
    }

    public Params getParams() {
        return params;
    }

    public void setParams(Params value) {
        this.params = value;
    }

    public EnvPrepend getEnvPrepend() {
        return envPrepend;
    }

    public EnvAppend getEnvAppend() {
        return envAppend;
    }

    public void setEnvAppend(EnvAppend value) {
        this.envAppend = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ProcessInternalConfig.Args")
    public static class Args implements Serializable {
        private static final long serialVersionUID = 1L;

        protected List<StringValue> stringValue = new ArrayList<>();

        public List<StringValue> getStringValue() {
            return stringValue;
        }

        public void setStringValue(List<StringValue> value) {
            this.stringValue = value;
        }

        /** The arguments as plain strings. */
        public List<String> asList() {
            List<String> list = new ArrayList<>();
            for (StringValue value : getStringValue()) {
                list.add(value.getValue());
            }
            return list;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ProcessInternalConfig.Params")
    public static class Params implements Serializable {
        private static final long serialVersionUID = 1L;

        protected List<KeyValue> keyValue = new ArrayList<>();

        public List<KeyValue> getKeyValue() {
            return keyValue;
        }

        public void setKeyValue(List<KeyValue> value) {
            this.keyValue = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ProcessInternalConfig.EnvPrepend")
    public static class EnvPrepend implements Serializable {
        private static final long serialVersionUID = 1L;

        protected List<KeyValue> keyValue = new ArrayList<>();

        public List<KeyValue> getKeyValue() {
            return keyValue;
        }

        public void setKeyValue(List<KeyValue> value) {
            this.keyValue = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ProcessInternalConfig.EnvAppend")
    public static class EnvAppend implements Serializable {
        private static final long serialVersionUID = 1L;

        protected List<KeyValue> keyValue = new ArrayList<>();

        public List<KeyValue> getKeyValue() {
            return keyValue;
        }

        public void setKeyValue(List<KeyValue> value) {
            this.keyValue = value;
        }
    }
}
