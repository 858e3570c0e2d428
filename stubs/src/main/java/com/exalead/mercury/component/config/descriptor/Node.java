/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a property of a configuration holding fields and nodes, with its default values. */
package com.exalead.mercury.component.config.descriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Node extends Item {
    protected final List<Field> field = new ArrayList<>();
    protected final List<Node> node = new ArrayList<>();
    protected DefaultFieldValue defaultFieldValue;
    protected DefaultNodeValue defaultNodeValue;

    public List<Field> getField() {
        return field;
    }

    public List<Node> getNode() {
        return node;
    }

    public DefaultFieldValue getDefaultFieldValue() {
        return defaultFieldValue;
    }

    public DefaultNodeValue getDefaultNodeValue() {
        return defaultNodeValue;
    }

    /** Adds the values to the default field values, creating them if absent. */
    public Node withDefaultFieldValue(Field... values) {
        return withDefaultFieldValue(Arrays.asList(values));
    }

    public Node withDefaultFieldValue(Collection<Field> values) {
        if (defaultFieldValue == null) {
            defaultFieldValue = new DefaultFieldValue();
        }
        defaultFieldValue.getField().addAll(values);
        return this;
    }

    /** Adds the values to the default node values, creating them if absent. */
    public Node withDefaultNodeValue(Node... values) {
        return withDefaultNodeValue(Arrays.asList(values));
    }

    public Node withDefaultNodeValue(Collection<Node> values) {
        if (defaultNodeValue == null) {
            defaultNodeValue = new DefaultNodeValue();
        }
        defaultNodeValue.getNode().addAll(values);
        return this;
    }

    public static class DefaultFieldValue {
        protected final List<Field> field = new ArrayList<>();

        public List<Field> getField() {
            return field;
        }
    }

    public static class DefaultNodeValue {
        protected final List<Node> node = new ArrayList<>();

        public List<Node> getNode() {
            return node;
        }
    }
}
