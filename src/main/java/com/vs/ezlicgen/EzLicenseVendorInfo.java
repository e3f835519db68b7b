package com.vs.ezlicgen;

import com.vs.ezlicrun.EzLicenseCustomUtil;

import java.util.HashMap;

/*********************************************************

   EzLicenseVendorInfo.java

   Description:  The vendor cookie carried in a vendor
   key: a "name=value" list such as
   "eval=N:ecom=Y:edition=2:domain=acme.com:phone=555-0100"
   followed by the LU policy numbers
   (see EzLicenseVendorLuPolicy).

   ********************************************************/
public class EzLicenseVendorInfo {


  private boolean eval = false;
  private boolean eCommerce = false;
  private int edition = 0;
  private String domain = null;
  private String phone = null;
  private EzLicenseVendorLuPolicy luPolicy = null;



  /*******************************************************

    parseVendorCookie() - a null cookie leaves every
    value empty.

  ********************************************************/

  public void parseVendorCookie(String cookie) {

    HashMap map = EzLicenseCustomUtil.parseString(cookie);

    eval = "Y".equals(map.get("eval"));
    eCommerce = "Y".equals(map.get("ecom"));
    edition = map.get("edition") == null ? 0 :
      Integer.parseInt((String)map.get("edition"));
    domain = (String)map.get("domain");
    phone = (String)map.get("phone");
    luPolicy = new EzLicenseVendorLuPolicy(map);

  }


  public boolean getEval() { return eval; }

  public boolean getECommerce() { return eCommerce; }

  public int getEdition() { return edition; }

  public String getDomain() { return domain; }

  public String getPhone() { return phone; }

  public EzLicenseVendorLuPolicy getLuPolicy() { return luPolicy; }

}
