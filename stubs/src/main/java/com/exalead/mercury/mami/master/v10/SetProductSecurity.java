/* Stand-in for the CloudView management API (com.exalead.mercury.mami.master.v10): request to a manager. */
package com.exalead.mercury.mami.master.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetProductSecurity")
public class SetProductSecurity implements Serializable {
    private static final long serialVersionUID = 1L;

    protected ProductSecurity productSecurity;

    public ProductSecurity getProductSecurity() {
        return productSecurity;
    }

    public void setProductSecurity(ProductSecurity value) {
        this.productSecurity = value;
    }

    public SetProductSecurity withProductSecurity(ProductSecurity value) {
        this.productSecurity = value;
        return this;
    }
}
