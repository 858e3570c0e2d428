package com.calnera.search.index.docbuilder.helper.rule;

public interface ISDCRuleGenerator {
}
