package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The <code>&lt;BATCHMEMSIZE/&gt;</code> element is accepted in the configuration; its settings are
 * not read by the indexer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "BATCHMEMSIZE")
public class BATCHMEMSIZE {

}
