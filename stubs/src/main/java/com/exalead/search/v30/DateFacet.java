/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): a facet over dates. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DateFacet")
public class DateFacet extends Facet {
}
