/* Stand-in for the CloudView management API (com.exalead.datamodel.v10): JAXB registry of the package, so that tools can unmarshal its XML files. */
package com.exalead.datamodel.v10;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    public DataModelList createDataModelList() {
        return new DataModelList();
    }

    public DataModel createDataModel() {
        return new DataModel();
    }

    public DataModelClass createDataModelClass() {
        return new DataModelClass();
    }

    public Property createProperty() {
        return new Property();
    }

    public DataProperty createDataProperty() {
        return new DataProperty();
    }

    public AlphanumProperty createAlphanumProperty() {
        return new AlphanumProperty();
    }

    public NumericalProperty createNumericalProperty() {
        return new NumericalProperty();
    }

    public DynamicProperty createDynamicProperty() {
        return new DynamicProperty();
    }

    public AdvancedParams createAdvancedParams() {
        return new AdvancedParams();
    }

    public MatchingRule createMatchingRule() {
        return new MatchingRule();
    }

    public SetDataModelList createSetDataModelList() {
        return new SetDataModelList();
    }

    @XmlElementDecl(name = "DataModelList")
    public JAXBElement<DataModelList> createDataModelListElement(DataModelList value) {
        return new JAXBElement<>(new QName("DataModelList"), DataModelList.class, value);
    }
}
