/* Stand-in for the CloudView linguistic configuration beans (com.exalead.linguistic.v10): bean kept as XML by the engine stand-in. */
package com.exalead.linguistic.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class StandardTokenizer extends Tokenizer {
    private static final long serialVersionUID = 1L;

    protected Overrides charOverrides = new Overrides();
    protected Overrides patternOverrides = new Overrides();

    public Overrides getCharOverrides() {
        return charOverrides;
    }

    public Overrides getPatternOverrides() {
        return patternOverrides;
    }

    /** Characters or patterns whose token type is overridden. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Overrides implements Serializable {
        private static final long serialVersionUID = 1L;

        protected List<StandardTokenizerOverride> standardTokenizerOverride = new ArrayList<>();

        public List<StandardTokenizerOverride> getStandardTokenizerOverride() {
            return standardTokenizerOverride;
        }
    }
}
