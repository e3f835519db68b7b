package com.vs.ezlicgen;

import java.util.Map;

/*********************************************************

   EzLicenseVendorLuPolicy.java

   Description:  A vendor's license unit (LU) policy: the
   demo limits and the rates that turn a key's usage
   value into LUs.  Read from and written to "name=value"
   maps: the vendor cookie and the installation config.

   ********************************************************/
public class EzLicenseVendorLuPolicy {


  private static final String[] NAMES = { "demodays", "demoquota",
    "fltlu", "cnclu", "cpulu", "mhzlu", "nmulu" };

  private final long[] values = new long[NAMES.length];



  /*******************************************************

    Constructor - reads the policy numbers from the map;
    a missing one is 0.

  ********************************************************/

  public EzLicenseVendorLuPolicy(Map map) {

    for (int i = 0; i < NAMES.length; i++) {

      Object v = map.get(NAMES[i]);

      values[i] = v == null ? 0 : Long.parseLong(v.toString());

    }

  }



  /*******************************************************

    putInto() - writes the policy numbers into the map.

  ********************************************************/

  void putInto(Map map) {

    for (int i = 0; i < NAMES.length; i++) {

      map.put(NAMES[i], String.valueOf(values[i]));

    }

  }


  public long getDemoExpirationDays() { return values[0]; }

  public long getDemoQuotaLimit() { return values[1]; }

  public long getFloatUserToLu() { return values[2]; }

  public long getConcUserToLu() { return values[3]; }

  public long getLuToCpu() { return values[4]; }

  public long getCpuMhzToLu() { return values[5]; }

  public long getLuToNamedUser() { return values[6]; }

}
