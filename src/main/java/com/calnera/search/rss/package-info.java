/**
 * Sets the default XML namespace JAXB uses for this package's types and root elements.
 */
@XmlSchema(namespace = "http://www.3ds.com/ds6w")
package com.calnera.search.rss;

import jakarta.xml.bind.annotation.XmlSchema;
