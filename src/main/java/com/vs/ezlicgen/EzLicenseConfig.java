package com.vs.ezlicgen;

import com.vs.ezlicrun.EzLicExceptionBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

/*********************************************************

   EzLicenseConfig.java

   Description:  The installation's configuration, kept
   in a properties file: the system property
   ezlicense.config names it, by default
   ~/.ezlicense/ezlicense.properties.  Dates are stored
   as milliseconds.

   ********************************************************/
public class EzLicenseConfig {


  private final Properties props = new Properties();



  /*******************************************************

    Constructor - an empty configuration.

  ********************************************************/

  public EzLicenseConfig() {
  }



  private static File configFile() {

    return new File(System.getProperty("ezlicense.config",
      System.getProperty("user.home") + "/.ezlicense/ezlicense.properties"));

  }



  /*******************************************************

    checkFileExists()

  ********************************************************/

  public static boolean checkFileExists() {

    return configFile().isFile();

  }



  /*******************************************************

    loadConfig() - error 11 when there is no
    installation.

  ********************************************************/

  public static EzLicenseConfig loadConfig() throws EzLicExceptionBase {

    EzLicenseConfig config = new EzLicenseConfig();

    if (!checkFileExists()) {

      EzLicExceptionBase.throwLicenseException
        (11, "No installation configuration at " + configFile());

    }

    try (InputStream in = new FileInputStream(configFile())) {

      config.props.load(in);

    } catch (IOException e) {

      EzLicExceptionBase.throwLicenseException
        (11, "Cannot read " + configFile() + ": " + e);

    }

    return config;

  }



  /*******************************************************

    saveConfig()

  ********************************************************/

  public void saveConfig() throws EzLicExceptionBase {

    File file = configFile();

    if (file.getParentFile() != null) {

      file.getParentFile().mkdirs();

    }

    try (OutputStream out = new FileOutputStream(file)) {

      props.store(out, "installation configuration");

    } catch (IOException e) {

      EzLicExceptionBase.throwLicenseException
        (11, "Cannot write " + file + ": " + e);

    }

  }



  /*******************************************************

    removeConfig() - removes the configuration file; the
    argument is the caller's mode key.

  ********************************************************/

  public static void removeConfig(String mode) {

    configFile().delete();

  }



  // ********************************************************
  // Values
  // ********************************************************


  private void set(String name, Object value) {

    if (value == null) {

      props.remove(name);

    } else {

      props.setProperty(name, value instanceof Date ?
        String.valueOf(((Date)value).getTime()) : value.toString());

    }

  }


  private long getLong(String name) {

    return Long.parseLong(props.getProperty(name, "0"));

  }


  private Date getDate(String name) {

    return props.getProperty(name) == null ? null : new Date(getLong(name));

  }


  public String getUserName() { return props.getProperty("userName"); }

  public void setUserName(String s) { set("userName", s); }

  public String getCompanyName() { return props.getProperty("companyName"); }

  public void setCompanyName(String s) { set("companyName", s); }

  public String getLicenseKey() { return props.getProperty("licenseKey"); }

  public void setLicenseKey(String s) { set("licenseKey", s); }

  public String getInstallDir() { return props.getProperty("installDir"); }

  public void setInstallDir(String s) { set("installDir", s); }

  public String getHostName() { return props.getProperty("hostName"); }

  public void setHostName(String s) { set("hostName", s); }

  public int getEdition() { return (int)getLong("edition"); }

  public void setEdition(int e) { set("edition", e); }

  public long getQuotaLast() { return getLong("quotaLast"); }

  public void setQuotaLast(long q) { set("quotaLast", q); }

  public long getQuotaBalance() { return getLong("quotaBalance"); }

  public void setQuotaBalance(long q) { set("quotaBalance", q); }

  public long getQuotaToDate() { return getLong("quotaToDate"); }

  public void setQuotaToDate(long q) { set("quotaToDate", q); }

  public Date getInstallDate() { return getDate("installDate"); }

  public void setInstallDate(Date d) { set("installDate", d); }

  public Date getLastUseDate() { return getDate("lastUseDate"); }

  public void setLastUseDate(Date d) { set("lastUseDate", d); }

  public void setUpgradeDate(Date d) { set("upgradeDate", d); }

  public void setExpireDate(Date d) { set("expireDate", d); }

  public void setRegisterDate(Date d) { set("registerDate", d); }

  public void setLicenseAcceptDate(Date d) { set("licenseAcceptDate", d); }

  public void setLicenseMode(int m) { set("licenseMode", m); }

  public void setOptions(String s) { set("options", s); }

  public void setEval(boolean b) { set("eval", b); }

  public void setECommerce(boolean b) { set("eCommerce", b); }

  public void setVendorDomain(String s) { set("vendorDomain", s); }

  public void setVendorPhone(String s) { set("vendorPhone", s); }

  public EzLicenseVendorLuPolicy getVendorLuPolicy() {
    return new EzLicenseVendorLuPolicy(props);
  }

  public void setVendorLuPolicy(EzLicenseVendorLuPolicy p) { p.putInto(props); }

}
