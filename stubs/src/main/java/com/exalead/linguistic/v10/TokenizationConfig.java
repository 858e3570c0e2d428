/* Stand-in for the CloudView linguistic configuration beans (com.exalead.linguistic.v10): bean kept as XML by the engine stand-in. */
package com.exalead.linguistic.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class TokenizationConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    public NormalizerConfig normalizerConfig = new NormalizerConfig();
    public FormIndexingConfig formIndexingConfig = new FormIndexingConfig();
    public List<Tokenizer> tokenizer = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
