package com.vs.ezlicgen;

import com.vs.ezlicrun.Crypt;
import com.vs.ezlicrun.EzLicExceptionBase;

import java.util.Date;

// The README's example: run after the build, see README.md.
public class Example {

  public static void main(String[] args) throws Exception {
    System.setProperty("ezlicense.config", "target/example/ezlicense.properties");

    EzLicenseFullInfo key = new EzLicenseFullInfo();
    key.setCreatorUsername("vendor1");
    key.setEndCustomerCompanyName("Acme Corp");
    key.setProductName("Acme Editor");
    key.setCreationDate(new Date());
    key.setLicenseModelCode(1);        // node-locked
    key.setLicenseTypeCode(3);         // floating, on a network
    key.setUserHostNetName("acme-lan");
    key.setUsageValue(5);              // floating users
    key.setLicenseModeBitmap(2 | 4);   // quota, options
    key.setQuotaValue(100);
    key.setOptions("edition=pro:seats=5");

    try {
      key.generateKey("vendor1");
    } catch (EzLicExceptionBase e) {
      System.out.println("generateKey(user): " + e.getMessage());
    }

    // Behind the installation's licence check, as the tests: the regeneration mode
    String regen = Crypt.encode("dyAuYCM/bV==", "boohawak", "opensesame");
    String licence = key.generateKey(null, regen, null, false);

    EzLicenseFullInfo read = new EzLicenseFullInfo();
    read.parseLicenseKey(licence, "vendor1");
    System.out.println("key: " + licence);
    System.out.println("read back: " + read.getUserHostNetName() + ", "
      + read.getUsageValue() + " users, quota " + read.getQuotaValue()
      + ", options " + read.getOptions());
    System.out.println("id: " + read.getId());

    EzLicenseVendorInfo vendor = new EzLicenseVendorInfo();
    vendor.parseVendorCookie("fltlu=2:cnclu=5:cpulu=3:mhzlu=1000:nmulu=1");
    System.out.println("licence units: " + read.getLuConsumption(vendor.getLuPolicy()));

    try {
      new EzLicenseFullInfo().parseLicenseKey(licence, "mallory");
    } catch (EzLicExceptionBase e) {
      System.out.println("parseLicenseKey(other reader): " + e.getMessage());
    }
  }
}
