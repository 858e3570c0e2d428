package com.calnera.search.index.docbuilder.module;

/*
 * When building documents you may want to subclass this interface.
 * This way you know all index documents plugins
 */
public interface IDocBuilder {

}
