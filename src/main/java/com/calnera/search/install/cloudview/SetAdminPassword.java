/*
 * Encrypts a new admin password with the RSA key pair in the install's security directory and
 * stores it as the product security password through the MAMI master manager. The arguments are
 * host, base port, new password and install directory, and the endpoint is the base port plus 11.
 */
package com.calnera.search.install.cloudview;

import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.crypto.RSAUtil2;
import com.exalead.mercury.mami.master.v10.ProductSecurity;
import com.exalead.mercury.mami.master.v10.SetProductSecurity;

import java.io.File;

public class SetAdminPassword
{
  public static void main(String[] args) throws Exception
  {
    String hostname = args[0];
    int port = Integer.valueOf(args[1]).intValue() + 11;
    String newPwd = args[2];
    String mercuryInstallDir = args[3];

    String encryptedPwd = RSAUtil2.fromPEMFiles(new File(mercuryInstallDir+"/security"+"/conf.key"), new File(mercuryInstallDir+"/security"+"/conf.pub")).encrypt(newPwd);



    MAMIClient mami = MAMIClientFactory.build("http://" + hostname + ":" + Integer.toString(port));
    
    ProductSecurity  ps= mami.getMAMIManagers().getMasterManager().getProductSecurity();
    System.out.println("current login: " + ps.getLogin() + "  current pwd= "+ ps.getPassword());      
    System.out.println("new pwd: " + "********" + "   encrypted=" + encryptedPwd);      
    // The existing login is kept; only the password is replaced with its encrypted form before the
    // security settings are written back.
    ps.setPassword(encryptedPwd);  
    mami.getMAMIManagers().getMasterManager().setProductSecurity(new SetProductSecurity().withProductSecurity(ps));
  }


}
