package com.vs.ezlicrun;

import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/*********************************************************

   EzLicenseInfo.java

   Description:  The runtime side of a license key: its
   fields, and checkLicenseKey(), which decodes a key,
   checks it and fills its fields into this object.

   Key fields are "name=value" joined by ':', the last
   one "cksm=N"; the whole string is encoded with Crypt.
   Mode bitmap: 1 expiration, 2 quota, 4 options,
   8 custom key.  Model 1 node-locked (type 1 user, 2 host,
   3 floating); model 2 site (type 1 concurrent users,
   2 cpus, 3 cpu MHz, 4 named users).

   ********************************************************/
public class EzLicenseInfo {


  // Field names by field code; 0 is no field

  private static final String[] KEY_NAMES = { null,
    "exp", "cpu", "mhz", "cnc", "nmu", "opt", "usr", "hst",
    "net", "qta", "flt", "cst", "cooky", "cksm", "vsn", "pwd",
    "expts", "chkid", "who", "when", "ts", "cust", "prod", "enf" };

  private static final long DAY = 1000L * 60 * 60 * 24;


  private Date expirationDate = null;
  private long quotaValue = 0;
  private int licenseModeBitmap = 0;
  private int licenseModelCode = 0;
  private int licenseTypeCode = 0;
  private String userHostNetName = null;
  private long usageValue = 0;
  private String customCookie = null;
  private String customKey = null;
  private String options = null;
  private boolean enforce = false;
  private String chainedKeyId = null;
  private int keyVersion = 0;
  private String appPwd = null;
  private String licenseKey = null;



  /*******************************************************

    Constructor.

  ********************************************************/

  public EzLicenseInfo() {
  }



  /*******************************************************

    checkLicenseKey() - decodes the key, checks its
    checksum, fields, product, expiration and quota, and
    fills its fields into this object.

    A public key, when given, must be one this runtime
    can use; it opens the fields that a key made with an
    application password carries sealed.  The user, host,
    admin user and the other usage figures are taken in
    the callers' form and not checked here.

  ********************************************************/

  public void checkLicenseKey(
    String key,
    String userName,
    String hostName,
    int usage1,
    long quotaUsed,
    long usage2,
    long usage3,
    long usage4,
    String adminUser,
    long usage5,
    String product,
    String publicKey)

    throws EzLicExceptionBase {

    if (key == null) {

      EzLicExceptionBase.throwLicenseException(1, "No license key");

    }

    String s = Crypt.decode("dyAuYCM/bV==", key, "thekey");

    if (checkDebug(5)) {

      System.out.println("checkLicenseKey: decoded key:\n" + s);

    }


    // Checksum

    int at = s.lastIndexOf(":cksm=");
    int cksm = -1;

    try {

      cksm = Integer.parseInt(s.substring(at + 6));

    } catch (Exception ignore) {}

    if (at < 0 || cksm != makeChecksum(s.substring(0, at))) {

      EzLicExceptionBase.throwLicenseException(1, "Bad key checksum");

    }


    // Fields

    StringTokenizer st = new StringTokenizer(s.substring(0, at), ":");

    try {

      while (st.hasMoreTokens()) {

        String token = st.nextToken();
        int eq = token.indexOf('=');
        int code = eq < 0 ? 0 : lookupKey(token.substring(0, eq));
        String value = token.substring(eq + 1).replace('|', ':');

        switch (code) {

          case 0:

            EzLicExceptionBase.throwLicenseException(1, "Bad key field");

            break;

          case 1:

            expirationDate = makeDate(value, 0);
            licenseModeBitmap |= 1;

            break;

          case 17:

            expirationDate = new Date(Long.parseLong(value));
            licenseModeBitmap |= 1;

            break;

          case 2:
          case 3:
          case 4:
          case 5:

            licenseModelCode = 2;
            licenseTypeCode = (code == 4 ? 1 : (code == 5 ? 4 : code));
            usageValue = Long.parseLong(value);

            break;

          case 7:
          case 8:
          case 9:

            userHostNetName = value;

            if (licenseModelCode != 2) {

              licenseModelCode = 1;
              licenseTypeCode = code - 6;

            }

            break;

          case 6:

            options = value;
            licenseModeBitmap |= 4;

            break;

          case 10:

            quotaValue = Long.parseLong(value);
            licenseModeBitmap |= 2;

            break;

          case 11:

            usageValue = Long.parseLong(value);

            break;

          case 12:

            customKey = value;
            licenseModeBitmap |= 8;

            break;

          case 13:

            customCookie = value;

            break;

          case 15:

            keyVersion = Integer.parseInt(value);

            break;

          case 16:

            appPwd = value;

            break;

          case 18:

            chainedKeyId = value;

            break;

          case 23:

            if (product != null && !value.startsWith(product)) {

              EzLicExceptionBase.throwLicenseException
                (1, "The key is for another product");

            }

            break;

          case 24:

            enforce = true;

            break;

          default: // creator, dates and customer: read by the generator

            break;

        }

      }

    } catch (NumberFormatException e) {

      EzLicExceptionBase.throwLicenseException(1, "Bad key field value");

    }


    if (expirationDate != null
      && System.currentTimeMillis() >= expirationDate.getTime() + DAY) {

      EzLicExceptionBase.throwLicenseException(2, "The key has expired");

    }

    if ((licenseModeBitmap & 2) != 0 && quotaUsed > quotaValue) {

      EzLicExceptionBase.throwLicenseException
        (3, "Quota exceeded: " + quotaUsed + " > " + quotaValue);

    }


    if (publicKey != null) {

      PublicKey pk = PkCrypt.readPublicKey(publicKey);

      if (appPwd != null) {

        if (customKey != null) {

          customKey = PkCrypt.decryptWithPublicKey(customKey, pk);

        }

        if (customCookie != null) {

          customCookie = PkCrypt.decryptWithPublicKey(customCookie, pk);

        }

        if (options != null && options.startsWith("98765")) {

          options = PkCrypt.decryptWithPublicKey(options.substring(5), pk);

        }

      }

    }

    licenseKey = key;

  }



  // ********************************************************
  // Static utilities
  // ********************************************************


  /*******************************************************

    checkDebug() - true when the debug level (system
    property ezlicense.debug) is at least the given one.

  ********************************************************/

  public static boolean checkDebug(int level) {

    return Integer.getInteger("ezlicense.debug", 0) >= level;

  }



  /*******************************************************

    makeChecksum()

  ********************************************************/

  public static int makeChecksum(String s) {

    int cksm = 0;

    for (int i = 0; i < s.length(); i++) {

      cksm = (cksm * 31 + s.charAt(i)) & 0x7fffffff;

    }

    return cksm;

  }



  /*******************************************************

    lookupKey() - field name to field code, 0 unknown.

  ********************************************************/

  public static int lookupKey(String name) {

    for (int code = 1; code < KEY_NAMES.length; code++) {

      if (KEY_NAMES[code].equals(name)) {

        return code;

      }

    }

    return 0;

  }



  /*******************************************************

    makeDate() - a "yyyy-MM-dd" date plus some days.

  ********************************************************/

  public static Date makeDate(String value, int days)
    throws EzLicExceptionBase {

    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");

    fmt.setLenient(false);

    try {

      return new Date(fmt.parse(value).getTime() + days * DAY);

    } catch (ParseException e) {

      EzLicExceptionBase.throwLicenseException(1, "Bad date: " + value);

      return null;

    }

  }



  /*******************************************************

    compareOsd() - compares user or host names the way
    the OS does: without case on Windows.

  ********************************************************/

  public static boolean compareOsd(String s1, String s2) {

    if (s1 == null || s2 == null) {

      return s1 == s2;

    }

    return System.getProperty("os.name").startsWith("Windows") ?
      s1.equalsIgnoreCase(s2) : s1.equals(s2);

  }



  // ********************************************************
  // Key fields
  // ********************************************************


  public Date getExpirationDate() { return expirationDate; }

  public void setExpirationDate(Date dt) { expirationDate = dt; }

  public long getExpirationTs() {
    return expirationDate == null ? 0 : expirationDate.getTime();
  }

  public long getQuotaValue() { return quotaValue; }

  public void setQuotaValue(long q) { quotaValue = q; }

  public int getLicenseModeBitmap() { return licenseModeBitmap; }

  public void setLicenseModeBitmap(int m) { licenseModeBitmap = m; }

  public int getLicenseModelCode() { return licenseModelCode; }

  public void setLicenseModelCode(int c) { licenseModelCode = c; }

  public int getLicenseTypeCode() { return licenseTypeCode; }

  public void setLicenseTypeCode(int c) { licenseTypeCode = c; }

  public String getUserHostNetName() { return userHostNetName; }

  public void setUserHostNetName(String s) { userHostNetName = s; }

  public long getUsageValue() { return usageValue; }

  public void setUsageValue(long v) { usageValue = v; }

  public String getCustomCookie() { return customCookie; }

  public void setCustomCookie(String s) { customCookie = s; }

  public String getCustomKey() { return customKey; }

  public void setCustomKey(String s) { customKey = s; }

  public String getOptions() { return options; }

  public void setOptions(String s) { options = s; }

  public boolean getEnforce() { return enforce; }

  public void setEnforce(boolean b) { enforce = b; }

  public String getChainedKeyId() { return chainedKeyId; }

  public void setChainedKeyId(String s) { chainedKeyId = s; }

  public int getKeyVersion() { return keyVersion; }

  public String getAppPwd() { return appPwd; }

  public String getLicenseKey() { return licenseKey; }

  public void setLicenseKey(String s) { licenseKey = s; }

}
