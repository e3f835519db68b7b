/*
 * Generates, parses, regenerates and withdraws license keys on top of the inherited EzLicenseInfo
 * key fields, and keeps the installation's EzLicenseConfig in step. generateKey takes one of two
 * paths, chosen by a decoded mode key. In the interactive path it checks the calling user and the
 * installation's own vendor key, then builds a colon-separated field string with a checksum and
 * encodes it. In the two vendor modes it reuses a supplied cookie or key. rechargeEzlmKey and
 * regenLicenseKey parse old and new keys into fresh instances, check that they match, carry quota
 * and options over and call generateKey on the new instance; deactivateEzlmInstallation removes
 * the configuration and returns an encoded summary.
 */
package com.vs.ezlicgen;

import com.vs.ezlicrun.Crypt;
import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicenseCustomUtil;
import com.vs.ezlicrun.EzLicenseInfo;
import com.vs.ezlicrun.PkCrypt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/*********************************************************

   EzLicenseFullInfo.java

   Description:  This is the class used to generate
   EasyLicenser keys.

   ********************************************************/
public class EzLicenseFullInfo extends EzLicenseInfo {


  /**
   * Key creator, written as the who= field; parseKey sets it once and throws if a key carries it
   * twice, and both getId and parseLicenseKey's authorization check read it.
   */
  private String creatorUsername = null;
  private String endCustomerCompanyName = null;
  private String productName = null;

  /**
   * Creation day, written as yyyy-MM-dd and so without a time, and the millisecond timestamp
   * written as ts=. regenLicenseKey orders keys by the date first and uses the timestamp only on a
   * tie, while checkInstallDeadline prefers the timestamp whenever it is nonzero.
   */
  private Date creationDate = null;
  private long creationTimestamp = 0;

  /**
   * Installation configuration. Interactive generateKey loads it and saves it again after the
   * quota deduction, or it is built new when a regeneration asks to store it; rechargeEzlmKey also
   * sets it on the old-key instance to read the stored key.
   */
  private EzLicenseConfig config = null;

  /**
   * Key used to encode the deactivation token, and the suffix appended to the product name to form
   * the password from which the public key is made.
   */
  private static final String SECRET = "Secret";

  /**
   * Application password of the current generateKey call. When non-null it adds the vsn= and pwd=
   * fields, switches the expiration to a timestamp field and causes the custom key, cookie and
   * options to be encrypted.
   */
  private String appPassword = null;

  /**
   * Decoding key for the admin user name used by parseKey and the vendor key check; resetFields
   * recomputes it.
   */
  private String decodedKeyPart =
    Crypt.decode("dyAuYCM/bV==", "axHtYW==", "ipsic");

  /**
   * This password and the salt below are combined through Crypt.encode to make the PkCrypt
   * material used for the key pair and for private-key encryption in generateKey.
   */
  private static String encodePassword = "pkrptpttk";

  private static String encodeSalt = "pcqktrzyk";

  /**
   * Product secret passed to parseKey and checkLicenseKey, and one of the two prefixes a recharge
   * key's product name may start with.
   */
  private static final String PRODUCT_NAME="EasyLicenser";



  /*******************************************************

    Constructor.

  ********************************************************/


  public EzLicenseFullInfo() {

    // Puts every field into its unset state, which parseKey relies on to accept the first creator,
    // customer and product values.
    resetFields();

  }




  /*******************************************************

    getId() - returns an id string that uniquely
    identifies the key.

  ********************************************************/

  public String getId() throws EzLicExceptionBase {

    // Every part of the id must be set and the model and type codes must be nonzero; otherwise
    // exception code 9 is raised, which also makes chainFrom fail for an incomplete key.
    if (getCreatorUsername() == null
      || getUserHostNetName() == null
      || getEndCustomerCompanyName() == null
      || getProductName() == null
      || getLicenseModelCode() == 0
      || getLicenseTypeCode() == 0) {

      EzLicExceptionBase.throwLicenseException
        (9, "getId");

    }


    // The creator, wrapped in 1 and 2, is encoded with the user/host name as key, and the plain
    // parts follow, joined by underscores. For user/host hostA, model 1, type 3, customer Cust,
    // product Prod and timestamp 0, the id ends in _hostA_1_3_Cust_Prod_0.
    return Crypt.encode ("dyAuYCM/bV==",
      "1" + getCreatorUsername() + "2", getUserHostNetName())
      + "_" + getUserHostNetName() + "_" + getLicenseModelCode()
      + "_" + getLicenseTypeCode() + "_" + getEndCustomerCompanyName() +
      "_" + getProductName() + "_" + getCreationTimestamp();

  }




  /*******************************************************

    getCreatorUsername()

  ********************************************************/

  public String getCreatorUsername() {

    return creatorUsername;

  }




  /*******************************************************

    getEndCustomerCompanyName()

  ********************************************************/

  public String getEndCustomerCompanyName() {

    return endCustomerCompanyName;

  }




  /*******************************************************

    getProductName()

  ********************************************************/

  public String getProductName() {

    return productName;

  }




  /*******************************************************

    getCreationDate()

  ********************************************************/

  public Date getCreationDate() {

    return creationDate;

  }




  /*******************************************************

    getCreationTimestamp()

  ********************************************************/

  public long getCreationTimestamp() {

    return creationTimestamp;

  }




  /*******************************************************

    setCreatorUsername()

  ********************************************************/

  public void setCreatorUsername(String s) {

    this.creatorUsername = s;

  }




  /*******************************************************

    setEndCustomerCompanyName()

  ********************************************************/

  public void setEndCustomerCompanyName(String s) {

    this.endCustomerCompanyName = s;

  }




  /*******************************************************

    setProductName()

  ********************************************************/

  public void setProductName(String s) {

    this.productName = s;

  }




  /*******************************************************

    setCreationDate()

  ********************************************************/

  public void setCreationDate(Date dt) {

    this.creationDate = dt;

  }




  /*******************************************************

    setCreationTimestamp()

  ********************************************************/

  public void setCreationTimestamp(long ts) {

    this.creationTimestamp = ts;

  }




  /**
   * Interactive form with no application password.
   */
  public String generateKey(String user)
    throws EzLicExceptionBase

  {

    return (generateKey(user, null));

  }




  /**
   * Passes the literal nocando as both the mode key and the cookie, and never stores
   * configuration.
   */
  public String generateKey(String user, String appPwd)
                         throws EzLicExceptionBase

  {

   return(generateKey (user, "nocando", "nocando", false, appPwd));

  }




  /**
   * Same as the five-argument form with no application password; both are synchronized on the
   * instance, so concurrent calls do not interleave their use of appPassword and config.
   */
  public synchronized String generateKey(

    String user,
    String newRegenKey,
    String cookie,
    boolean storeConfig)

    throws EzLicExceptionBase {

    return generateKey(user, newRegenKey, cookie, storeConfig, null);

  }



  /**
   * Returns the encoded key and also stores it with setLicenseKey. Any decoded mode other than
   * wyzawik or boohawak means interactive generation and needs the config user name. Those two
   * values mark regeneration, where the cookie argument supplies the vendor cookie or, for
   * wyzawik, the whole key. Configuration is saved after interactive generation, and after a
   * regeneration only when storeConfig is true.
   */
  public synchronized String generateKey(

    String user,
    String newRegenKey,
    String cookie,
    boolean storeConfig,
    String appPwd)

    throws EzLicExceptionBase {

    this.appPassword = appPwd;



    // newKey stays null until the upgrade branch or the build step sets it. regen marks both
    // vendor modes, and upgrade marks only wyzawik, in which the supplied key is reused instead of
    // built.
    String newKey = null;
    EzLicenseVendorInfo vendorInfo;

    boolean regen = false;
    boolean upgrade = false;

    // LUs charged for this key; this stays 0 on regeneration, so no quota is deducted at the end.
    long consumedLu = 0;


    // The decoded mode key tells an interactive generation
    // apart from a vendor key regeneration or upgrade.

    String mode = Crypt.decode("dyAuYCM/bV==", newRegenKey, "opensesame");


    if (!mode.equals ("wyzawik") && !mode.equals("boohawak")) {

      // Interactive generation: check the user and the
      // vendor license of this installation

      config = EzLicenseConfig.loadConfig();

      // A null user, or one that differs from the installation's user name, fails with code 7
      // before any quota is checked.
      if (user == null || !user.equals(config.getUserName())) {

        EzLicExceptionBase.throwLicenseException
          (7, null);

      }

      consumedLu = luConsumption(config.getVendorLuPolicy());

      // Units used so far plus this key's cost: quota last 100, balance 70 and consumption 10 give
      // 40, which is passed to the vendor key check below.
      long usedLu = config.getQuotaLast() - config.getQuotaBalance() + consumedLu;

      // A quota last of zero or below fails with code 9.
      if (config.getQuotaLast() <= 0) {

        EzLicExceptionBase.throwLicenseException
          ("Bad quota last: " + config.getQuotaLast(), 9);

      }

      if (consumedLu <= 0) {

        EzLicExceptionBase.throwLicenseException
          ("Bad lu consumption: " + consumedLu, 9);

      }


      // The installation's own vendor key is checked in a scratch EzLicenseInfo so this object's
      // fields stay untouched; that key's options and custom cookie then describe what the vendor
      // may generate.
      EzLicenseInfo tmpInfo = new EzLicenseInfo();

      String adminUser = Crypt.decode("dyAuYCM/bV==", "QtejQ8G/WciuXr==", decodedKeyPart);

      tmpInfo.checkLicenseKey(config.getLicenseKey(), null, null, 5, usedLu, 50L, 0, 0L,
        adminUser, 0L, PRODUCT_NAME, "YcpdSdJOR7ZCTscnbuxNSsRmZftGE8dk");

      // trialexpcap comes from the vendor key's options and is null when that option is absent.
      String trialExpCap = (String)(EzLicenseCustomUtil.parseString(
        tmpInfo.getOptions())).get("trialexpcap");

      String vendorCookie = tmpInfo.getCustomCookie();
      vendorInfo = new EzLicenseVendorInfo();

      vendorInfo.parseVendorCookie(vendorCookie);

      // Eval vendors get date- and quota-limited keys only. With 30 demo days the expiration is
      // now plus 30 × 86,400,000 ms, the quota is the demo limit, and bits 1 and 2 are forced on
      // whatever the caller set.
      if (vendorInfo.getEval()) {

        setExpirationDate(new Date(new Date().getTime() + (long)1000 * 60 * 60 * 24
          * vendorInfo.getLuPolicy().getDemoExpirationDays()));

        setQuotaValue(vendorInfo.getLuPolicy().getDemoQuotaLimit());

        setLicenseModeBitmap(getLicenseModeBitmap() | 1 | 2);

      } else if (trialExpCap != null) {

        // -1 stays when the cap is not a number, so non-numeric, zero and negative caps all fail
        // below with code 1.
        long trialExpDays = -1;

        try {

          trialExpDays = Long.parseLong(trialExpCap);

        } catch (Throwable ignore) {}

        if (trialExpDays <= 0) {

          EzLicExceptionBase.throwLicenseException
            (1, null);

        }

        // The cap only shortens a key. A key with no expiration, or one later than now plus the
        // cap days, gets the cap date and bit 1. With a cap of 14, a requested 60-day key becomes
        // a 14-day key, while a 7-day key is kept.
        Date trialExpCapDate = new Date(new Date().getTime()
          + ((long)1000 * 60 * 60 * 24
          * trialExpDays));

          if (this.getExpirationDate() == null || this.getExpirationDate().after(trialExpCapDate)) {

            this.setExpirationDate(new Date(new Date().getTime()
              + ((long)1000 * 60 * 60 * 24
              * trialExpDays)));

            this.setLicenseModeBitmap(this.
              getLicenseModeBitmap() | 1);

        }

      }


      // Without the vendor's e-commerce capability, interactive generation fails with code 12
      // unless the mode equals zagwgab.
      if (vendorInfo.getECommerce() == false && !mode.equals("zagwgab")) {

        EzLicExceptionBase.throwLicenseException
          (12,
          "E-Commerce Capability");
          }

      // Floating keys (model 1, type 3) need a vendor float-user-to-LU ratio above 1.
      if(this.getLicenseModelCode() == 1 &&
         this.getLicenseTypeCode() == 3 &&
          vendorInfo.getLuPolicy().getFloatUserToLu() <= 1) {

            EzLicExceptionBase.throwLicenseException
              (12, "\nNot licensed for floating license key generation");

      }

    } else {

      // Both vendor modes skip the user and quota checks above and read the vendor capabilities
      // from a cookie instead.
      regen = true;

      if (mode.equals("wyzawik")) {

        // The cookie argument carries the new key itself

        newKey = cookie;
        // Parsing fills this instance from the supplied key, so the instance must not already hold
        // a creator, customer or product; the key must also still be within its install deadline.
        parseKey(newKey, PRODUCT_NAME, appPwd);
        checkInstallDeadline();
        // The vendor cookie parsed below is the one inside the supplied key, not the argument.
        cookie = this.getCustomCookie();
        upgrade = true;

      } else if (this.getCustomCookie() == null){

        // Only fills an empty custom cookie; the vendor info below is still parsed from the
        // argument.
        this.setCustomCookie(cookie);

      }
      vendorInfo = new EzLicenseVendorInfo();
      vendorInfo.parseVendorCookie(cookie);


    }


    if (!upgrade) {


      // Build the new key


      int[] fieldList = new int[24];
      int nextField = 0;

      // The five header codes always come first. At most 16 codes are queued in any path, so the
      // 24 slots suffice.
      fieldList[nextField++] = 19;
      fieldList[nextField++] = 20;
      fieldList[nextField++] = 21;
      fieldList[nextField++] = 22;
      fieldList[nextField++] = 23;



      // Next add key fields
      if (appPassword != null) {
        fieldList[nextField++] = 15;
      }



      // Custom cookie, custom key and key enforcement are edition-2 features for interactive
      // generation; regeneration writes them without the edition check.
      if (getCustomCookie() != null && !getCustomCookie().trim().equals("")){

        if (regen == false && config.getEdition() != 2) {

          EzLicExceptionBase.throwLicenseException
            (12,
            "Custom cookie");

        }

        fieldList[nextField++] = 13;

      }


      if ((getLicenseModeBitmap() & 8) != 0) {

        if (regen == false && config.getEdition() != 2) {
          EzLicExceptionBase.throwLicenseException
            (12,
            "Custom key");
        }

        // Bit 8 marks a custom key, and that key must be non-blank or generation fails with code
        // 7.
        if (getCustomKey() == null || getCustomKey().trim().equals("")){

          EzLicExceptionBase.throwLicenseException
            (7, null);

        }

        fieldList[nextField++] = 12;

      }

      if(getEnforce()){
        if (regen == false && config.getEdition() != 2) {
          EzLicExceptionBase.throwLicenseException
            (12,
            "Key Enforcement");
        }

        fieldList[nextField++] = 24;

      }

      if (appPassword != null) {

        fieldList[nextField++] = 16;

      }


      // Model and type choose the user/host or usage fields. Any other combination fails with code
      // 7.
      switch (getLicenseModelCode()) {

        case 1:

          switch (getLicenseTypeCode()) {


            case 1:
            case 2:
            case 3:

              if (getUserHostNetName() == null) {

                EzLicExceptionBase.throwLicenseException
                  (7, null);

              }

              // Type 1 maps to code 7 (usr=), type 3 to code 9 (net=) and type 2 to code 8 (hst=);
              // type 3 also writes its positive usage as flt=.
              fieldList[nextField++] = (getLicenseTypeCode() == 1 ?
                7 :
                (getLicenseTypeCode() == 3 ?
                 9 :
                 8));


              if (getLicenseTypeCode() == 3) {

                if (getUsageValue() <= 0) {

                  EzLicExceptionBase.throwLicenseException
                    (7, null);

                }

                fieldList[nextField++] = 11;

              }

              break;

            default:

              EzLicExceptionBase.throwLicenseException
                (7, null);

              break;

          }

          break;


        // Model 2 writes its usage as cnc=, cpu=, mhz= or nmu= for types 1 to 4, and always adds
        // code 8, the hst= field.
        case 2:


          switch (getLicenseTypeCode()) {

            case 1:

              fieldList[nextField++] = 4;

              break;

            case 2:

              fieldList[nextField++] = 2;

              break;

            case 3:

              fieldList[nextField++] = 3;

              break;

            case 4:

              fieldList[nextField++] = 5;

              break;

            default:

              EzLicExceptionBase.throwLicenseException
                (7, null);

              break;

          }

          fieldList[nextField++] = 8;

          break;


          default:

            EzLicExceptionBase.throwLicenseException
              (7, null);

            break;

      }



      // Bit 1 needs an expiration date. With an application password it is written as the expts=
      // timestamp, otherwise as an exp= day.
      if ((getLicenseModeBitmap() & 1) != 0) {

        if (getExpirationDate() == null) {

          EzLicExceptionBase.throwLicenseException
            (7, null);

        }

        fieldList[nextField++] = appPassword != null ? 17 : 1;

      }


      // Bit 2 needs a positive quota, written as qta=.
      if ((getLicenseModeBitmap() & 2) != 0) {

        if (getQuotaValue() <= 0) {

          EzLicExceptionBase.throwLicenseException
            (7, null);

        }

        fieldList[nextField++] = 10;

      }


      // Bit 4 needs non-null options, written as opt=.
      if ((getLicenseModeBitmap() & 4) != 0) {

        if (getOptions() == null) {

          EzLicExceptionBase.throwLicenseException
            (7, null);

        }

        fieldList[nextField++] = 6;

      }


      // Encryption runs after the codes are chosen but before the strings are built, so the
      // presence checks see plain values and fieldToString writes ciphertext. Afterwards the
      // object's custom key, cookie and options hold the encrypted form. kp[1] is passed as the
      // private key for all three.
      if (appPassword != null) {

        // Encrypt options, custom cookie and key
        String[] kp = PkCrypt.makeKeyPair(Crypt.encode("dyAuYCM/bV==", encodeSalt, encodePassword), appPassword);

        if (checkDebug(5)) {

          System.out.println("Key pair created for the application password.");

        }

        if (getCustomKey() != null) {

          if (checkDebug(5)) {

            System.out.println("Encrypted custom key:\n'" + getCustomKey()
              + "'\nto:");

          }

          setCustomKey(PkCrypt.encryptWithPrivateKey(Crypt.encode(
            "dyAuYCM/bV==", encodeSalt, encodePassword), getCustomKey(), kp[1]));

          if (checkDebug(5)) {

            System.out.println("'" + getCustomKey() + "'");

          }

        }

        if (getCustomCookie() != null) {

          if (checkDebug(5)) {

            System.out.println("Encrypted custom cookie:\n'"
              + getCustomCookie() + "'\nto:");

          }

          setCustomCookie(PkCrypt.encryptWithPrivateKey(Crypt.encode(
            "dyAuYCM/bV==", encodeSalt, encodePassword), getCustomCookie(),
            kp[1]));

          if (checkDebug(5)) {

            System.out.println("'" + getCustomCookie() + "'");

          }

        }

        if (getOptions() != null) {

          if (checkDebug(5)) {

            System.out.println("Encrypted options:\n'" + getOptions()
              + "'\nto:");
          }

          // Encrypted options carry the prefix 98765 in front of the ciphertext.
          setOptions("98765" + PkCrypt.encryptWithPrivateKey(Crypt.
            encode("dyAuYCM/bV==", encodeSalt, encodePassword), getOptions(),
            kp[1]));
          if (checkDebug(5)) {

            System.out.println("'" + getOptions() + "'");

          }

        }

      }





      // A chained key carries the chained id as the last queued code before shuffling.
      if (this.getChainedKeyId() != null) {

        fieldList[nextField++] = 18;

      }



      // Only the first nextField codes are shuffled and written.
      fieldList = shuffleFields(fieldList, nextField);


      String keyString = buildKeyString(fieldList, nextField);


      if (checkDebug(1)) {

        System.out.println(
          "License key prior to encoding:");
        System.out.println(keyString);

      }

      // The plain key string is encoded with the key thekey, the same key parseKey uses to decode
      // it.
      newKey = Crypt.encode ("dyAuYCM/bV==", keyString, "thekey");

    }


    // In upgrade mode this stores the supplied key unchanged.
    setLicenseKey(newKey);

    // Update the installation configuration file


    if (regen == false) {


      // The balance is clipped at zero: balance 100 and consumption 30 leave 70, while balance 20
      // and consumption 30 leave 0.
      if (consumedLu > 0) {

        // Deduct the LUs consumed by this key

        config.setQuotaBalance
          (config.getQuotaBalance() >= consumedLu ?
          config.getQuotaBalance() - consumedLu : 0
        );

      }

      config.setLastUseDate(new Date());
      config.saveConfig();

    } else if (storeConfig) { // Create the config file


      // A fresh configuration replaces any loaded one. Key, mode, options and vendor capabilities
      // come from this key and its cookie, and the user name from the user/host field. Quota to
      // date, quota last and quota balance all start at the key's quota.
      config = new EzLicenseConfig();

      config.setLicenseKey(newKey);

      config.setLicenseMode(getLicenseModeBitmap());

      config.setOptions(getOptions());

      config.setEval(vendorInfo.getEval());
      config.setECommerce(vendorInfo.getECommerce());
      config.setEdition(vendorInfo.getEdition());


      config.setUserName(getUserHostNetName());

      config.setCompanyName(getEndCustomerCompanyName());
      config.setVendorDomain(vendorInfo.getDomain());
      config.setVendorPhone(vendorInfo.getPhone());

      config.setInstallDate(new Date());
      config.setUpgradeDate(new Date());
      config.setExpireDate(getExpirationDate());

      config.setRegisterDate(null);

      config.setLicenseAcceptDate(null);

      config.setQuotaToDate(getQuotaValue());

      config.setQuotaLast(getQuotaValue());
      config.setQuotaBalance(getQuotaValue());

      config.setVendorLuPolicy(vendorInfo.getLuPolicy());
      config.saveConfig();

    }

    return newKey;

  }




  /*******************************************************

    Recharges the EasyLicenser installation with a new key

  ********************************************************/


   public static synchronized void rechargeEzlmKey (

     String newKey,
     String user)

     throws EzLicExceptionBase {

     if (checkDebug(1)) {

       System.out.println("rechargeEzlmKey: enter.  username: " + user
         + "\nnew key: " + newKey);

     }

     // Both keys are parsed with the product name as secret and with a public key made from the
     // product name plus SECRET. The new key must name a product starting with either accepted
     // prefix and carry a custom cookie, else code 1.
     String secret = PRODUCT_NAME;
     String pwd = secret + SECRET;

     String adminUser = Crypt.decode("dyAuYCM/bV==", "QtejQ8G/WciuXr==",
       Crypt.decode("dyAuYCM/bV==", "axHtYW==", "ipsic"));

     String publicKey = PkCrypt.makePublicKey(pwd);


     // Separate instances hold the new and old keys, since parseKey rejects a second creator,
     // customer or product on one instance.
     EzLicenseFullInfo newLic = new EzLicenseFullInfo();
     EzLicenseFullInfo oldLic = new EzLicenseFullInfo();


     // Get new key info

     newLic.parseKey(newKey, secret, publicKey);

     if (newLic.getProductName().startsWith("Easy Licenser")
       || newLic.getProductName().startsWith(PRODUCT_NAME)) {

       if (newLic.getCustomCookie() == null) {

         if (checkDebug(1)) {

           System.out.println("rechargeEzlmKey: bad new key.\n"
             + "product name: " + newLic.getProductName()
             + ", custom cookie: " + newLic.getCustomCookie());

         }

         EzLicExceptionBase.throwLicenseException
           (1, "The new key is not an EasyLicenser key");

       }

     } else {

       if (checkDebug(1)) {

         System.out.println("rechargeEzlmKey: bad new key.\n"
           + "product name: " + newLic.getProductName()
           + ", custom cookie: " + newLic.getCustomCookie());

       }

       EzLicExceptionBase.throwLicenseException
         (1, "The new key is not an EasyLicenser key");

     }


     // Get old key (if the customer has one)

     oldLic.config = EzLicenseConfig.checkFileExists() ?
       EzLicenseConfig.loadConfig() : null;

     // With no configuration file there is no old key, and the call sets up a new installation.
     // Otherwise the stored key gets the same product and cookie checks as the new one.
     String oldKey = oldLic.config == null ? null :
       oldLic.config.getLicenseKey();

     if (oldKey != null) {

       oldLic.parseKey(oldKey, secret, publicKey);

       if (oldLic.getProductName().startsWith("Easy Licenser")
         || oldLic.getProductName().startsWith(PRODUCT_NAME)) {

         if (oldLic.getCustomCookie() == null) {

           if (checkDebug(1)) {

             System.out.println("rechargeEzlmKey: bad old key.\n"
               + "product name: " + oldLic.getProductName()
               + ", custom cookie: " + oldLic.getCustomCookie());

           }

           EzLicExceptionBase.throwLicenseException
             (1, "The existing key is invalid");

         }

       } else {

         if (checkDebug(1)) {

           System.out.println("rechargeEzlmKey: bad old key.\n"
             + "product name: " + oldLic.getProductName()
             + ", custom cookie: " + oldLic.getCustomCookie());

         }

         EzLicExceptionBase.throwLicenseException
           (1, "The existing key is invalid");

       }

     }


     // Check username w.r.t. new key

     if (!(user != null && (user.equals(newLic.getUserHostNetName()) ||
       user.equals(adminUser)))) {

       // The caller must be the new key's user/host name or the admin user, otherwise code 4. This
       // check also guarantees that user is non-null for the old-key check that follows.
       if (checkDebug(1)) {

         System.out.println("rechargeEzlmKey auth check failed.\n"
           + "user: " + user
           + ", user in new key: " + newLic.getUserHostNetName());

       }

       EzLicExceptionBase.throwLicenseException
         (4,
          "Your username doesn't match the key you provided for recharge");

     }


     // Check username w.r.t. old key (if any); an eval key
     // with an expiration date is exempt

     if(oldKey != null &&

        !(user.equals(adminUser)) &&

        !(user.equals(oldLic.getUserHostNetName())) &&

        !(oldLic.getUserHostNetName().equals("eval") &&

        oldLic.getExpirationDate() != null)) {

          // Against an existing key, the caller must also be the old key's user or the admin. The
          // exception is an old eval key with an expiration date, which any holder of a matching
          // new key may replace.
          if (checkDebug(1)) {

            System.out.println("rechargeEzlmKey auth check failed.\n"
              + "user: " + user
              + ", user in new key: " + newLic.getUserHostNetName()
              + ", user in existing key: " + oldLic.getUserHostNetName());

          }

          EzLicExceptionBase.throwLicenseException
            (4,
             "You are not authorized to recharge this EasyLicenser installation");


     }


     // A new installation gets a config built from the new key, with the public key passed as
     // application password. An existing one regenerates from the stored key and its remaining
     // quota balance.
     if (oldKey == null) { // new installation

       EzLicenseFullInfo instInfo = new EzLicenseFullInfo();

       instInfo.generateKey(null, "f1n4aVfrYy==", newKey, true, publicKey);

     } else { // existing installation

       regenLicenseKey("ak/tYEH1aUu=", oldLic.config.getLicenseKey(),
         oldLic.config.getQuotaBalance(), newKey);

       }

    }




  /*******************************************************

    Deactivates the EasyLicenser installation and
    returns an encoded confirmation token

  ********************************************************/


   public static synchronized String deactivateEzlmInstallation (

     String user)

     throws EzLicExceptionBase {

     if (checkDebug(1)) {

       System.out.println("deactivateEzlmInstallation: enter.  username: " + user);

     }

     // A missing configuration file means the installation is already deactivated (code 11); a
     // config without a user name fails with the same code.
     if (!EzLicenseConfig.checkFileExists()) {

       EzLicExceptionBase.throwLicenseException
         (11, "EasyLicenser installation is already deactivated.");

     }


     String adminUser = Crypt.decode("dyAuYCM/bV==", "QtejQ8G/WciuXr==",
       Crypt.decode("dyAuYCM/bV==", "axHtYW==", "ipsic"));


     // Get existing configuration

     EzLicenseConfig config = EzLicenseConfig.loadConfig();

     if (config.getUserName() == null) {

       EzLicExceptionBase.throwLicenseException
         (11, "EasyLicenser installation is corrupted.");

     }


     // Check username w.r.t. existing key

     if (!(user != null && (user.equals(config.getUserName()) ||
                            user.equals(adminUser)))) {

       // Only the installation's user or the admin user may deactivate. A null user fails with
       // code 4, which guarantees that user is non-null at the test-user check below.
       if (checkDebug(1)) {

         System.out.println("deactivateEzlmInstallation auth check failed.\n"
           + "user: " + user);

       }

       EzLicExceptionBase.throwLicenseException
         (4,
          "Your username doesn't match the installation being deactivated");

     }


     // The confirmation lists the removal time, then each non-null installation detail, then the
     // three quota figures and the stored key, separated by commas.
     String confirm = "Removed on "
               + (new SimpleDateFormat("yyyy-MM-dd hh:mm:ss z")).format(new Date());

     if (config.getInstallDir() != null) {

       confirm += ", installDir: " + config.getInstallDir();

     }

     if (config.getHostName() != null) {

       confirm += ", hostName: " + config.getHostName();

     }

     if (config.getUserName() != null) {

       confirm += ", userName: " + config.getUserName();

     }

     if (config.getCompanyName() != null) {

       confirm += ", companyName: " + config.getCompanyName();

     }

     if (config.getInstallDate() != null) {

       confirm += ", installDate: " + (new SimpleDateFormat("yyyy-MM-dd hh:mm:ss z")).format(config.getInstallDate());

     }

     if (config.getLastUseDate() != null) {

       confirm += ", lastUseDate: " + (new SimpleDateFormat("yyyy-MM-dd hh:mm:ss z")).format(config.getLastUseDate());

     }

     confirm += ", quotaToDate: " + config.getQuotaToDate()
       + ", quotaLast: " + config.getQuotaLast()
       + ", quotaBalance: " + config.getQuotaBalance();

     if (config.getLicenseKey() != null) {

       confirm += ", licenseKey: " + config.getLicenseKey();

     }


     if (checkDebug(5)) {

       System.out.println("confirmation token prior to encoding:\n" + confirm);

     }


     // For the user name test the configuration stays in place, while the token is still returned.
     if (!user.equals("test")) {

       // Remove configuration

       EzLicenseConfig.removeConfig("ak/tYEH1aUu=");

     }

     // The token is encoded with SECRET as key.
     return (Crypt.encode ("dyAuYCM/bV==", confirm, SECRET));

   }


  /*******************************************************

    Regenerates a key from an old key and a new key

  ********************************************************/


  public static EzLicenseFullInfo regenLicenseKey (

    String oldKey,

    long oldQuotaBalance,

    String newKey)

    throws EzLicExceptionBase {

    // The literal nocando is passed as the mode key.
    return regenLicenseKey("nocando",
      oldKey,
      oldQuotaBalance,
      newKey);

  }



  /*******************************************************

    regenLicenseKey() - regenerates or upgrades a key from
    an old key and a new key.  For vendor upgrades the
    installation configuration is updated as well.

  ********************************************************/


  public static synchronized EzLicenseFullInfo regenLicenseKey (

    String newRegenKey,
    String oldKey,
    long oldQuotaBalance,
    String newKey)

    throws EzLicExceptionBase {

    // Both keys are parsed into fresh instances with the same secret and public key as in
    // rechargeEzlmKey.
    EzLicenseFullInfo oldLic = new EzLicenseFullInfo();
    EzLicenseFullInfo newLic = new EzLicenseFullInfo();


    String secret = PRODUCT_NAME;
    String pwd = secret + SECRET;

    String mode = Crypt.decode("dyAuYCM/bV==", newRegenKey, "opensesame");
    String publicKey = PkCrypt.makePublicKey(pwd);


    oldLic.parseKey(oldKey, secret, publicKey);
    newLic.parseKey(newKey, secret, publicKey);




    // The two vendor modes also require the new key to be within four days of its creation.
    if (mode.equals ("wyzawik") || mode.equals("boohawak")) {

      // Upgrade the EasyLicenser key

      newLic.checkInstallDeadline();

    }


    // Regeneration requires all of the following. The customer must match unless the old key is a
    // date-limited eval key, and the first four product characters must match. The key version
    // must not be lower, and the new key needs an application password equal to any in the old
    // one. Creation must be strictly later, meaning a later day, or the same day with a larger
    // timestamp. Both keys must be model 1 type 1 and have quota bit 2. Any failure throws code 7.
    if((!newLic.getEndCustomerCompanyName().equals(oldLic.getEndCustomerCompanyName()) &&

       !(oldLic.getUserHostNetName().equals("eval") &&

       oldLic.getExpirationDate() != null))
      ||
      (!newLic.getProductName().substring(0,4).equals(oldLic.getProductName().substring(0,4)))
      ||
      (newLic.getKeyVersion() < oldLic.getKeyVersion())
      ||
      (newLic.getAppPwd() == null)
      ||
      (oldLic.getAppPwd() != null && !(oldLic.getAppPwd().equals(newLic.getAppPwd())))
      ||
      (newLic.getCreationDate().getTime() < oldLic.getCreationDate().getTime())
      ||
      (

      (newLic.getCreationDate().getTime()
      == oldLic.getCreationDate().getTime())
      &&
      (newLic.getCreationTimestamp()
        <= oldLic.getCreationTimestamp()))
      ||
      (oldLic.getLicenseModelCode()
         != 1
      ||
       newLic.getLicenseModelCode()
         != 1)
      ||
      (oldLic.getLicenseTypeCode()
         != 1
      ||
       newLic.getLicenseTypeCode()
         != 1)
      ||
      (0 == (oldLic.getLicenseModeBitmap()
         & 2))
      ||
      (0 == (newLic.getLicenseModeBitmap()
         & 2))

      ) {



      // Reasons start with Reason, and each mismatch found is appended after a colon; a lower
      // usage value is also reported here.
      String fields = "Reason";

      if(!newLic.getEndCustomerCompanyName().equals(oldLic.getEndCustomerCompanyName()))
      {

       fields= fields.concat(":Company name mismatch");

      }

      if(!(newLic.getProductName().substring(0,4).equals(oldLic.getProductName().substring(0,4))))
      {

       fields= fields.concat(":Product name mismatch");

      }


      if ((newLic.getCreationDate().getTime()
          < oldLic.getCreationDate().getTime())
        ||
          ((newLic.getCreationDate().getTime()
              == oldLic.getCreationDate().getTime())
            &&
            (newLic.getCreationTimestamp()
              <= oldLic.getCreationTimestamp()))) {


        fields= fields.concat(":Creation date mismatch");
        fields= fields.concat(" (new ");
        fields= fields.concat(String.valueOf(newLic.getCreationTimestamp()));
        fields= fields.concat(" vs old ");
        fields= fields.concat(String.valueOf(oldLic.getCreationTimestamp()));
        fields= fields.concat(")");


      }

      if (oldLic.getLicenseModelCode()
           != 1
        ||
          newLic.getLicenseModelCode()
            != 1) {


        fields= fields.concat(":License model mismatch");

      }

      if (oldLic.getLicenseTypeCode()
           != 1
        ||
          newLic.getLicenseTypeCode()
            != 1) {


        fields= fields.concat(":License type mismatch");

      }

      if (0 == (oldLic.getLicenseModeBitmap()
           & 2)
        ||
          0 == (newLic.getLicenseModeBitmap()
           & 2)) {


        fields= fields.concat(":Metering mode mismatch");

      }

      if (oldLic.getUsageValue()
         > newLic.getUsageValue()) {

        fields= fields.concat(":Usage value mismatch");
        fields= fields.concat("; old value=");
        fields= fields.concat(String.valueOf(oldLic.getUsageValue()));
        fields= fields.concat(", new value=");
        fields= fields.concat(String.valueOf(newLic.getUsageValue()));


      }


      if (checkDebug(1)) {

        System.out.println("Regen failed.  " + fields);

      }

      EzLicExceptionBase.throwLicenseException
        (7, fields);

    }


    // The new key's own quota, captured before the old balance is added; it becomes quota last and
    // feeds quota to date.
    long newQuotaBalance = newLic.getQuotaValue();

    // For boohawak with neither key date-limited, the vendor cookies must agree on edition,
    // e-commerce and float-user-to-LU ratio. The one allowed change is a ratio of 1 moving to 0 or
    // below.
    if (mode.equals("boohawak")) {

      if (oldLic.getExpirationDate() == null
            &&
          newLic.getExpirationDate() == null) {


        // If either edition, e-commerce capability
        // or LU policy differ, the upgrade is incompatible.


        String oldCookie = oldLic.getCustomCookie();
        EzLicenseVendorInfo oldVinfo = new EzLicenseVendorInfo();

        oldVinfo.parseVendorCookie(oldCookie);


        String newCookie = newLic.getCustomCookie();
        EzLicenseVendorInfo newVinfo = new EzLicenseVendorInfo();

        newVinfo.parseVendorCookie(newCookie);

        if (oldVinfo.getEdition()
              != newVinfo.getEdition()
            ||
            (oldVinfo.getECommerce()
              != newVinfo.getECommerce())
            ||
            (oldVinfo.getLuPolicy().getFloatUserToLu()
                != newVinfo.getLuPolicy().getFloatUserToLu()
                &&
                !(oldVinfo.getLuPolicy().getFloatUserToLu() == 1 &&
                  newVinfo.getLuPolicy().getFloatUserToLu() <= 0))) {

          EzLicExceptionBase.throwLicenseException
            (7,
             "Upgrade key options do not match original options");

          }

        }

      }


    // If the new key is quota-limited, accumulate the
    // remaining quota of the old key into the new key


    if (newLic.getQuotaValue() > 0 &&
      oldLic.getExpirationDate() == null) {

      // Old balance 120 and new quota 500 give 620. A zero or negative old balance adds nothing,
      // and a date-limited old key passes no quota on.
      newLic.setQuotaValue(newLic.getQuotaValue() +
        (oldQuotaBalance > 0 ? oldQuotaBalance : 0));

    }



    // If there are new key options that differ from the old
    // key and if the old key wasn't date-limited,
    // merge the options

    if (newLic.getOptions()
          != null
        &&
        !newLic.getOptions().equals("")
        &&
        (oldLic.getOptions()
          == null
          ||
          !newLic.getOptions().equals(oldLic.getOptions()))
        &&
        oldLic.getExpirationDate() == null) {

      // New options win on shared names, and the old trial cap is dropped.
      newLic.setOptions(mergeOptions(oldLic.getOptions(), newLic.getOptions()));

    }


    // Regeneration reuses the new key's own cookie with no application password. storeConfig is
    // false, so generateKey leaves the configuration alone here.
    String newCookie = newLic.getCustomCookie();


    newLic.generateKey(null, newRegenKey, newCookie,false);

    // For vendor keys, update the configuration file.


    if (mode.equals("wyzawik") || mode.equals("boohawak")) {

      EzLicenseVendorInfo newVinfo = new EzLicenseVendorInfo();

      newVinfo.parseVendorCookie(newCookie);

      // The vendor modes update the loaded config here. With new quota 500 and old balance 120,
      // quota last becomes 500 and quota balance 620, while quota to date grows by 500, or is
      // reset to 500 when the old key was date-limited.
      EzLicenseConfig config = EzLicenseConfig.loadConfig();

      config.setUpgradeDate(new Date());
      config.setExpireDate(newLic.getExpirationDate());
      config.setLicenseMode(newLic.getLicenseModeBitmap());

      // Eval is only ever turned off, never on. E-commerce is turned on when the new cookie grants
      // it and off when the old key was date-limited; otherwise it is left as it was.
      if (!newVinfo.getEval())
        config.setEval(false); // Turn off eval mode if upgrading to non-eval
      if(newVinfo.getECommerce()) // turn E-Commerce on if it is being enabled via upgrades
        config.setECommerce(true);
      else if(oldLic.getExpirationDate() != null) // Turn off E-Commerce when the old key was date-limited
        config.setECommerce(false);

      config.setOptions(newLic.getOptions());
      config.setEdition(newVinfo.getEdition());
      config.setVendorDomain(newVinfo.getDomain());
      config.setVendorPhone(newVinfo.getPhone());

      config.setQuotaLast(newQuotaBalance);

      if (oldLic.getExpirationDate() != null) {

        // No accumulation of quotas from a date-limited key

        config.setQuotaToDate(newQuotaBalance);

      } else {


        config.setQuotaToDate(config.getQuotaToDate()
                              +
                              newQuotaBalance);

      }

      config.setQuotaBalance(newLic.getQuotaValue());

      config.setUpgradeDate(new Date());


      config.setVendorLuPolicy(newVinfo.getLuPolicy());


      config.setLicenseKey(newLic.getLicenseKey());

      config.setUserName(newLic.getUserHostNetName());
      config.setCompanyName(newLic.getEndCustomerCompanyName());

      // Upgrading from a date-limited eval key:
      // erase the installation location

      if (oldLic.getUserHostNetName().equals("eval")
            &&
          oldLic.getExpirationDate() != null) {

        // Leaving a date-limited eval key clears the recorded install directory and host name.
        config.setInstallDir(null);
        config.setHostName(null);

      }


      config.saveConfig();

    }


    // The returned instance holds the regenerated key.
    return newLic;

  }




  /**
   * Parses with no secret or public key.
   */
  public void parseLicenseKey(String key, String pwd)
    throws EzLicExceptionBase {

    this.parseLicenseKey(key, pwd, null, null);

  }



  public void parseLicenseKey(String key, String pwd, String secret, String publicKey)
    throws EzLicExceptionBase {

    // The creator check is skipped when pwd passes either of the two Crypt tests. Otherwise the
    // key is parsed into a scratch instance, and pwd must equal its creator unless the creator is
    // eval, else code 4.
    if (!Crypt.decode("dyAuYCM/bV==", pwd, "foohfah").equals("zapowakah")) {

      if (!Crypt.encode("dyAuYCM/bV==", pwd, "fuwar").
        equals("C/MxCuUtEOw8F5==")) {

        EzLicenseFullInfo licenseInfo = new EzLicenseFullInfo();
        licenseInfo.parseKey(key, secret, publicKey);

        if (!pwd.equals(licenseInfo.getCreatorUsername())
          && !licenseInfo.getCreatorUsername().equals("eval")) {

          if (checkDebug(1)) {

            System.out.println("parseLicenseKey auth check failed.\n"
              + "user: " + pwd + ", creator: "
              + licenseInfo.getCreatorUsername());

          }

          EzLicExceptionBase.throwLicenseException(4,
              "You are not authorized to check this key");

        }

      }


    }

    // The final parse fills this instance, so it must not already hold a creator, customer or
    // product.
    this.parseKey(key, secret, publicKey);

  }



  /**
   * Parses with no secret or public key.
   */
  private void parseKey(String keyString)
    throws EzLicExceptionBase {

    this.parseKey(keyString, null, null);

  }



  private void parseKey(String keyString, String secret, String publicKey)
    throws EzLicExceptionBase {

    // checkLicenseKey validates the key first, with the admin user decoded through decodedKeyPart;
    // the header fields are then read separately from the decoded text.
    this.checkLicenseKey(keyString,
      null, null, 0,
      0, 1000000,
      10000000, 0,
      Crypt.decode("dyAuYCM/bV==", "QtejQ8G/WciuXr==", decodedKeyPart),
      0, secret,
      publicKey);

    String s = Crypt.decode("dyAuYCM/bV==", keyString, "thekey");


    // The decoded text splits on colons into name=value pairs. The value is everything after the
    // first equals sign, so a value may itself contain one; an unknown name (lookup code 0) fails
    // with code 1.
    StringTokenizer st1 = new StringTokenizer(s, ":");

    while (st1.hasMoreTokens()) { // loop thru fields


      String token = st1.nextToken();
      String name = null;
      String value = null;

      StringTokenizer st2 = new StringTokenizer(token, "=");


      if (    (st2.hasMoreTokens()
                && null == (name = st2.nextToken()))

              ||

              (st2.hasMoreTokens()
                 && null == (value = st2.nextToken()))) {

        EzLicExceptionBase.throwLicenseException
          (1, null);

      }

      value = token.substring(token.indexOf("=") + 1);

      int fieldCode = lookupKey(name);

      if (fieldCode == 0) {

        EzLicExceptionBase.throwLicenseException
          (1, null);

      }

      // Only the header fields are stored here, and other known codes are skipped. A repeated
      // creator, customer or product throws code 1, while a repeated creation date or timestamp
      // keeps the first value.
      switch (fieldCode) {

        case 19: // creator

          if (getCreatorUsername() == null) {
            setCreatorUsername(value);

          } else {

            EzLicExceptionBase.throwLicenseException
              (1, null);

          }

          break;


        case 20: // creation date

          if (getCreationDate() == null) {

            try {

              // A makeDate failure and a null date both fail with code 1.
              setCreationDate(makeDate(value, 0));

            } catch (Exception ignore) {

              EzLicExceptionBase.throwLicenseException
                (1, null);

            }


            if (getCreationDate() == null) {

              EzLicExceptionBase.throwLicenseException
                (1, null);

            }

          }

          break;


        case 21: // creation timestamp

          if (getCreationTimestamp() == 0) {

            try {

              // A non-numeric timestamp fails with code 1; a parsed 0 leaves the slot open for a
              // later ts= field.
              setCreationTimestamp(Long.parseLong(value));

            } catch (Exception ignore) {

              EzLicExceptionBase.throwLicenseException
                (1, null);

            }


          }

          break;


        case 22: // customer name

          if (endCustomerCompanyName == null) {

            endCustomerCompanyName = value;

          } else {

            EzLicExceptionBase.throwLicenseException
              (1, null);

          }

          break;


        case 23: // product name

          if (productName == null) {

            productName = value;

          } else {

            EzLicExceptionBase.throwLicenseException
              (1, null);

          }

          break;

        default:
          break;
      }


    }  // end going through the key fields



    // A key without a creator or a creation date is rejected, and the message names which one is
    // missing.
    if (this.getCreatorUsername() == null
          ||
        this.getCreationDate() == null) {

      EzLicExceptionBase.throwLicenseException
        (1,

        this.getCreatorUsername() == null ?
          "No creator" : "Invalid/no creation date");

    }

  }


  /*******************************************************

    Returns the license units consumed by this key
    under the given LU policy

  ********************************************************/

  public long getLuConsumption(EzLicenseVendorLuPolicy luPolicy)
    throws EzLicExceptionBase {

    // Per-seat types cost 1. Multiplied types cost usage × ratio and divided types cost usage /
    // ratio with integer division. Floating usage 5 with ratio 2 costs 10. Concurrent usage 7 with
    // ratio 5 costs 1, and usage 3 with ratio 5 gives 0, which is then raised to 1.
    long luConsumption = 0;

    switch (getLicenseModelCode()) {

      case 1:

        switch (getLicenseTypeCode()) {

          case 1:
          case 2:

            luConsumption = 1;

            break;


          case 3:

            luConsumption = getUsageValue() *
              luPolicy.getFloatUserToLu();

            break;


          default:

            EzLicExceptionBase.throwLicenseException
            (9, null);

            break;

        }

        break;


      case 2:


        switch (getLicenseTypeCode()) {


          case 1:

            luConsumption = getUsageValue()
                          / luPolicy.getConcUserToLu();

            break;


          case 2:

            luConsumption = getUsageValue()
            * luPolicy.getLuToCpu();

            break;


          case 3:

            luConsumption = getUsageValue()
                              / luPolicy.getCpuMhzToLu();

            break;


          case 4:

            luConsumption = getUsageValue()
                              * luPolicy.getLuToNamedUser();

            break;


          default:

            EzLicExceptionBase.throwLicenseException
              (9, null);

            break;

        }

        break;


        default:

          EzLicExceptionBase.throwLicenseException
            (9, null);

          break;

    }


    // Any result at or below zero is returned as 1, so every key costs at least one unit.
    return (luConsumption > 0 ? luConsumption : 1);

  }




  /*******************************************************

    checkInstallDeadline()

  ********************************************************/

  private void checkInstallDeadline()
    throws EzLicExceptionBase {

    // The vendor key must be installed within 4 days
    // of its creation.


    Date createDate = this.getCreationTimestamp() > 0 ?

                      new Date(this.getCreationTimestamp()) :

                      this.getCreationDate ();


    // Four days is 345,600,000 ms after creation; once the current time passes that moment, the
    // key fails with code 2.
    Date lastInstallDate = new Date(createDate.getTime()
                             + 4
                             * 1000 * 60 * 60 * 24);

    Date currentDate = new Date();

    if (currentDate.after(lastInstallDate)) {


      if (checkDebug(1)) {

        System.out.println("Vendor license key not installed on time.");
        System.out.println("createDate: " + createDate);
        System.out.println("lastInstallDate: " + lastInstallDate);
        System.out.println("today: " + new Date());

      }

      EzLicExceptionBase.throwLicenseException
                      (2,
                      "Vendor license key was not installed on time.");

    }

  }

  /*******************************************************

    mergeOptions() - new options override old ones;
    the old trial expiration cap is dropped

  ********************************************************/

  private static String mergeOptions(String oldOptions, String newOptions)
   throws EzLicExceptionBase {

    // Old options are parsed, trialexpcap is removed, and the new entries overwrite. Old {a=1,
    // trialexpcap=30} and new {a=2, b=3} give {a=2, b=3}.
    HashMap ho =
      EzLicenseCustomUtil.parseString(oldOptions);


    // Eliminate trial expiration cap from old options

    ho.remove("trialexpcap");


   HashMap hn =
      EzLicenseCustomUtil.parseString(newOptions);

   Iterator it = hn.entrySet().iterator();

   while(it.hasNext()) {

     Map.Entry me = (Map.Entry)it.next();

     ho.put(me.getKey(), me.getValue());

   }

   return EzLicenseCustomUtil.makeString(ho);

  }




  // ********************************************************
  // Main utility methods
  // ********************************************************


  private int[] shuffleFields(int[] fields, int nFields) {


    // Rotate the field order by a time-dependent offset

    int offset = (int)(new Date().getTime() % 367);
    // Field i lands at (i + offset) mod n, a rotation, so every code appears exactly once. With n
    // = 10 and offset 123, field 0 goes to slot 3 and field 7 to slot 0. The order changes with
    // the clock, so parsing cannot rely on position.
    int[] out = new int[nFields];

    for (int i = 0; i < nFields; i++) {

      out[(i + offset) % nFields] = fields[i];

    }

    return out;

  }




  private String buildKeyString(int[] fieldList, int nFields) {


    // No fields gives null.
    if (nFields == 0) {

      return null;

    }


    // Fields join with colons, and a cksm= field is appended, computed over the joined text
    // without itself.
    String outStr = fieldToString(fieldList[0]);


    for (int f = 1; f < nFields; f++) {

      outStr += (":" + fieldToString(fieldList[f]));

    }


    // Build checksum

    int cksm = EzLicenseInfo.makeChecksum(outStr);


    if (checkDebug(5)) {

      System.out.println("Checksum: " + cksm);

    }


    outStr += (":cksm=" + cksm);


    return outStr;

  }




  /**
   * Produces the text for each field code. Free text has colons turned into vertical bars so it
   * cannot split a field, and unknown codes return null.
   */
  private String fieldToString(int code) {


    switch (code) {


      case 19:

        return "who=" + getCreatorUsername().replace(':', '|');


      case 20:

        // Only the creation day is written here; the exact time goes in ts=, which falls back to
        // the creation date's milliseconds when no timestamp is set.
        return "when=" + (new SimpleDateFormat("yyyy-MM-dd"))
                                .format(getCreationDate());


      case 21:

        return "ts=" + ((getCreationTimestamp() != 0)?

                          getCreationTimestamp() :
                          getCreationDate().getTime()

                      );

      case 22:

        return "cust=" + getEndCustomerCompanyName().replace(':', '|');


      case 23:

        return "prod=" + getProductName().replace(':', '|');


      case 15:

        return "vsn=20";


      case 7:

        return "usr=" + getUserHostNetName().replace(':', '|');


      case 8:

        return "hst=" + getUserHostNetName().replace(':', '|');


      case 9:

        return "net=" + getUserHostNetName().replace(':', '|');


      case 1:

        return "exp=" + new SimpleDateFormat("yyyy-MM-dd")
                                .format(getExpirationDate());


      case 10:

        return "qta=" + getQuotaValue();


      case 11:

        return "flt=" + getUsageValue();


      case 12:

        return "cst=" + getCustomKey().replace(':', '|');

      case 13:


        return "cooky=" + getCustomCookie().replace(':', '|');

      case 2:

        return "cpu=" + getUsageValue();


      case 3:

        return "mhz=" + getUsageValue();


      case 4:

        return "cnc=" + getUsageValue();


      case 5:

        return "nmu=" + getUsageValue();


      case 6:

        return "opt=" + getOptions().replace(':', '|');


      case 17:

        // Used instead of exp= when an application password is present.
        return "expts=" + getExpirationTs();


      case 18:

        return "chkid=" + getChainedKeyId();


      case 24:

        return "enf=Y";


      case 16:

        // The application password appears in the key text before encoding.
        return "pwd=" + this.appPassword;

      default:

        return null;

    }

  }




  /**
   * Restores the unset state that parseKey's duplicate checks expect, and recomputes
   * decodedKeyPart.
   */
  private void resetFields() {

    creatorUsername = null;
    endCustomerCompanyName = null;
    productName = null;

    creationDate = null;
    creationTimestamp = 0;

    config = null;


    appPassword = null;


    decodedKeyPart = Crypt.decode("dyAuYCM/bV==", "axHtYW==", "ipsic");

  }




  /**
   * Collects every mismatch between this key and oldKey, then throws code 7 with all of them. With
   * client_only and a date-limited eval old key, customer, user/host and enforcement differences
   * are waived. With checkCookie and not client_only, options, cookie and custom key must also
   * match. Product names are compared on their first 12 characters.
   */
  private void checkCompatibility(
    EzLicenseFullInfo oldKey,
    boolean checkCookie,
    boolean client_only)
    throws EzLicExceptionBase {

    String fields = "";

    if (!getEndCustomerCompanyName().equals(oldKey.getEndCustomerCompanyName())
        &&
        // Not checked against a date-limited eval key
        !(client_only
          &&
          oldKey.getUserHostNetName().equals("eval") &&
          oldKey.getExpirationDate() != null)) {

      fields += ":Customer name mismatch";

    }

    if (!compareOsd(getUserHostNetName(), oldKey.getUserHostNetName())

        &&

        !(client_only

          &&

          oldKey.getUserHostNetName().equals("eval") &&

          oldKey.getExpirationDate() != null)) {

      fields += ":User/host mismatch";

    }



    // Enforcement only counts as a mismatch when this key drops enforcement that the old key had.
    if (getEnforce() != oldKey.getEnforce()
         &&
         !(client_only
          &&
          oldKey.getUserHostNetName().equals("eval") &&
          oldKey.getExpirationDate() != null)

          &&
          !this.getEnforce()) {

      fields += ":OS enforcement mismatch";

    }


    if (!getProductName().substring(0,12)
            .equals(oldKey.getProductName().substring(0,12))) {

      fields += ":Product name mismatch";

    }


    if (getKeyVersion() < oldKey.getKeyVersion()) {

      fields += ":Key version incompatibility";

    }



    if (!sameString(getAppPwd(), oldKey.getAppPwd())) {

      fields += ":Application password mismatch";

    }


    if (checkCookie
        && !client_only
        && !sameString(getOptions(), oldKey.getOptions())) {

      fields += ":Options mismatch";

    }


    // Model, type and mode bitmap must all be identical.
    if (      getLicenseModelCode() !=
                oldKey.getLicenseModelCode()

              ||

              getLicenseTypeCode() !=
                oldKey.getLicenseTypeCode()


              ||

              getLicenseModeBitmap() !=
                oldKey.getLicenseModeBitmap()) {



      fields += ":License type mismatch";

    }


    if (checkCookie
        && !client_only
      && !sameString(getCustomCookie(), oldKey.getCustomCookie())) {

      fields += ":Custom cookie mismatch";

    }


    if (checkCookie
        && !client_only
      && !sameString(getCustomKey(), oldKey.getCustomKey())) {


      fields += ":Custom key mismatch";

    }


    if (!fields.equals("")) {

      String errMsg = "New key is incompatible with old key.  Reasons"
                      + fields;

      if (checkDebug(1)) {

        System.out.println("The key being composed is incompatible with "
          + "the key being chained to.  " + errMsg);

      }

      EzLicExceptionBase.throwLicenseException
        (7, errMsg);

    }

  }




  /**
   * Links this key to key by its id, which needs a complete key (code 9 otherwise). Usage adds up
   * for model 2 and floating keys, and quota adds up under bit 2: usage 5 chained to a key with
   * usage 3 becomes 8.
   */
  private void chainFrom(EzLicenseFullInfo key)
    throws EzLicExceptionBase {


    this.setChainedKeyId(key.getId());



    if (getLicenseModelCode() == 2 ||
        (getLicenseModelCode() == 1 &&
         getLicenseTypeCode() == 3)) {

      setUsageValue(key.getUsageValue() + this.getUsageValue());

    }


    if ((getLicenseModeBitmap() & 2) != 0) {

      setQuotaValue(key.getQuotaValue() + this.getQuotaValue());

    }


  }



  /**
   * Wrapper used by generateKey.
   */
  private long luConsumption(EzLicenseVendorLuPolicy luPolicy)
    throws EzLicExceptionBase {

    return getLuConsumption(luPolicy);

  }




  /*******************************************************

    sameString

  ********************************************************/


  private static boolean sameString(String s1, String s2) {

    // Both null counts as equal and one null as different; otherwise equals decides.
    if ((s1 == null) != (s2 == null)) {

      return false;

    }

    return s1 == null || s1.equals(s2);

  }




  /*******************************************************

    sameDate

  ********************************************************/

  private static boolean sameDate(Date d1, Date d2) {

    // Same rule for dates, comparing milliseconds.
    if ((d1 == null) != (d2 == null)) {

      return false;

    }

    return d1 == null || d1.getTime() == d2.getTime();

  }

}
