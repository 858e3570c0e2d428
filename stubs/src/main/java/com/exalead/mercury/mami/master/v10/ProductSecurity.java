/* Stand-in for the CloudView management API (com.exalead.mercury.mami.master.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.master.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductSecurity")
public class ProductSecurity implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String login;
    protected String password;

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }
}
