package com.calnera.search.index.docbuilder.helper.graph;

public class SDCGraphDescriptorEscaped {
}
