/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a property taking one of a list of values. */
package com.exalead.mercury.component.config.descriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EnumField extends Field {
    protected final List<PossibleValue> possibleValue = new ArrayList<>();

    public List<PossibleValue> getPossibleValue() {
        return possibleValue;
    }

    public EnumField withPossibleValue(Collection<PossibleValue> values) {
        possibleValue.addAll(values);
        return this;
    }
}
