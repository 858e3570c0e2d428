/*
 * Empty class with no members beyond the implicit default constructor.
 */
package com.calnera.search.index.docbuilder.helper.rule;

public class GroovyRuleGeneratorV2 {
}
