/*
 * A JAXB registry whose methods each return a new, empty Report or nested Repsum.
 */
package com.calnera.search.index.parser.xcvreport.autogen;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
    public ObjectFactory() {
    }

    public Report createReport() {
        return new Report();
    }


    public Report.Repsum createReportRepsum() {
        return new Report.Repsum();
    }

}
