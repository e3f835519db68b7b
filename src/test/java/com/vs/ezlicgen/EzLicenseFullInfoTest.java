/*
 * Exercises licence key generation and reading end to end: a key is composed on an
 * EzLicenseFullInfo, built with generateKey, read back with parseLicenseKey, and each refusal is
 * checked by its numeric error code through assertCode. Every test points the ezlicense.config
 * property at a fresh temporary folder, so installation state written by saveConfig or removed by
 * deactivation lasts only for that test. Tests that need a licensed installation first write one
 * with installation, then drive interactive generation, vendor regeneration, recharge or
 * deactivation against it and check the reloaded config.
 */
package com.vs.ezlicgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vs.ezlicrun.Crypt;
import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicenseCustomUtil;
import com.vs.ezlicrun.EzLicenseInfo;
import com.vs.ezlicrun.PkCrypt;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EzLicenseFullInfoTest {

  /**
   * Crypt.decode with this seed opens both generated keys and deactivation tokens, so it must
   * match the seed used by the code under test.
   */
  private static final String SEED = "dyAuYCM/bV==";

  // The vendor regeneration mode, encoded the way generateKey reads it:
  // key building starts here, behind the installation's licence check.
  private static final String REGEN = Crypt.encode(SEED, "boohawak", "opensesame");

  /**
   * Parsed by parseVendorCookie in installation and idAndLicenceUnits; its getLuPolicy result is
   * what the licence-unit table is checked against.
   */
  private static final String COOKIE = "eval=N:ecom=Y:edition=2:domain=acme.com:phone=555-0100"
    + ":demodays=30:demoquota=10:fltlu=2:cnclu=5:cpulu=3:mhzlu=1000:nmulu=1";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void configInTempFolder() {
    // Runs before each test, so saveConfig, loadConfig and checkFileExists use a per-test file and
    // no state passes from one test to the next.
    System.setProperty("ezlicense.config", new File(tmp.getRoot(), "ez.properties").getPath());
  }

  /**
   * Unlike Runnable, this lets the test lambdas throw checked exceptions.
   */
  private interface Call { void run() throws Exception; }

  /**
   * When call succeeds, fail throws an AssertionError, which is not an EzLicExceptionBase, so it
   * escapes the catch and the test fails. On a wrong code, the exception's own message is shown.
   */
  private static void assertCode(int code, Call call) throws Exception {
    try {
      call.run();
      fail("expected error " + code);
    } catch (EzLicExceptionBase e) {
      assertEquals(e.getMessage(), code, e.getErrorCode());
    }
  }

  // A quota-metered key with options, locked to user alice
  private static EzLicenseFullInfo compose(String product, long quota, String options, long created) {
    EzLicenseFullInfo k = new EzLicenseFullInfo();
    k.setCreatorUsername("vendor1");
    k.setEndCustomerCompanyName("Acme Corp");
    k.setProductName(product);
    k.setCreationDate(new Date(created));
    k.setLicenseModelCode(1);
    k.setLicenseTypeCode(1);
    k.setUserHostNetName("alice");
    // Bit 1 stays clear here; the expiry test sets it together with an expiration date to get code
    // 2.
    k.setLicenseModeBitmap(2 | 4);
    k.setQuotaValue(quota);
    k.setOptions(options);
    return k;
  }

  // The generator's own product: recharge and vendor regeneration take its keys
  private static String ownProduct() throws Exception {
    // PRODUCT_NAME is private, so setAccessible is needed before f.get(null) can read the static
    // value.
    Field f = EzLicenseFullInfo.class.getDeclaredField("PRODUCT_NAME");
    f.setAccessible(true);
    return (String) f.get(null);
  }

  // A vendor key of the generator's own product, sealed with its application password
  private static String vendorKey(long quota, String options, long created) throws Exception {
    // Passes COOKIE as the vendor cookie and seals the options with the product name plus "Secret"
    // as application password.
    return compose(ownProduct(), quota, options, created)
      .generateKey(null, REGEN, COOKIE, false, ownProduct() + "Secret");
  }

  private static EzLicenseFullInfo read(String key) throws Exception {
    EzLicenseFullInfo r = new EzLicenseFullInfo();
    // Reads as vendor1, the creator set in compose; any other reader name is refused with code 4.
    r.parseLicenseKey(key, "vendor1");
    return r;
  }

  private static EzLicenseConfig installation(String key) throws Exception {
    EzLicenseVendorInfo vendor = new EzLicenseVendorInfo();
    vendor.parseVendorCookie(COOKIE);
    EzLicenseConfig config = new EzLicenseConfig();
    config.setUserName("alice");
    // All three quota counters start at 100; the regeneration and deactivation tests check values
    // derived from these.
    config.setQuotaLast(100);
    config.setQuotaBalance(100);
    config.setQuotaToDate(100);
    config.setVendorLuPolicy(vendor.getLuPolicy());
    config.setLicenseKey(key);
    config.saveConfig();
    return config;
  }

  @Test
  public void interactiveGenerationStaysBehindTheLicenceCheck() throws Exception {
    EzLicenseFullInfo k = compose("Acme Editor", 10, "a=1", System.currentTimeMillis());
    // With no saved installation yet, generation is refused with code 11.
    assertCode(11, () -> k.generateKey("alice"));
    installation(vendorKey(100, "a=1", System.currentTimeMillis()));
    assertCode(7, () -> k.generateKey("bob"));
    assertCode(1, () -> k.generateKey("alice", "pwd"));
    // None of the refused calls stored a key or spent quota from the installation.
    assertEquals(null, k.getLicenseKey());
    assertEquals(100, EzLicenseConfig.loadConfig().getQuotaBalance());
  }

  @Test
  public void generatedKeyReadsBackWhole() throws Exception {
    long now = System.currentTimeMillis();
    EzLicenseFullInfo k = compose("Acme Editor", 100, "a=1:b=2", now);
    k.setCustomCookie("tier:gold");
    String key = k.generateKey(null, REGEN, null, false);
    assertEquals(key, k.getLicenseKey());

    EzLicenseFullInfo r = read(key);
    assertEquals("vendor1", r.getCreatorUsername());
    assertEquals("Acme Corp", r.getEndCustomerCompanyName());
    assertEquals("Acme Editor", r.getProductName());
    // The creation time survives to the exact millisecond.
    assertEquals(now, r.getCreationTimestamp());
    assertEquals("alice", r.getUserHostNetName());
    assertEquals(1, r.getLicenseModelCode());
    assertEquals(1, r.getLicenseTypeCode());
    assertEquals(2 | 4, r.getLicenseModeBitmap());
    assertEquals(100, r.getQuotaValue());
    assertEquals("a=1:b=2", r.getOptions());
    assertEquals("tier:gold", r.getCustomCookie());
    assertEquals(key, r.getLicenseKey());

    // With an application password the options are sealed; its public key opens them
    String sealed = compose("Acme Editor", 100, "a=1", now).generateKey(null, REGEN, null, false, "s3cret");
    // Read without the public key, sealed options come back still sealed, with this prefix.
    assertTrue(read(sealed).getOptions().startsWith("98765"));
    EzLicenseFullInfo s = new EzLicenseFullInfo();
    s.parseLicenseKey(sealed, "vendor1", "Acme", PkCrypt.makePublicKey("s3cret"));
    assertEquals("a=1", s.getOptions());
    assertEquals("s3cret", s.getAppPwd());
    assertEquals(20, s.getKeyVersion());
  }

  @Test
  public void readingRefusesOtherReadersAndBadKeys() throws Exception {
    long now = System.currentTimeMillis();
    String key = compose("Acme Editor", 100, "a=1", now).generateKey(null, REGEN, null, false);
    assertCode(4, () -> new EzLicenseFullInfo().parseLicenseKey(key, "mallory"));

    char[] c = key.toCharArray();
    // Flipping one character in the middle of the key must make the read fail with code 1.
    c[key.length() / 2] = c[key.length() / 2] == 'A' ? 'B' : 'A';
    assertCode(1, () -> read(new String(c)));

    // The checksum is the number after the last '='; bumping it by one and re-encoding gives a key
    // that decodes but still fails with code 1.
    String plain = Crypt.decode(SEED, key, "thekey");
    int at = plain.lastIndexOf("=") + 1;
    String badSum = plain.substring(0, at) + (Integer.parseInt(plain.substring(at)) + 1);
    assertCode(1, () -> read(Crypt.encode(SEED, badSum, "thekey")));

    // A product prefix that the key's product does not match is refused.
    assertCode(1, () -> new EzLicenseFullInfo().parseLicenseKey(key, "vendor1", "Other", null));
    assertCode(3, () -> new EzLicenseInfo().checkLicenseKey(key, null, null, 0, 101, 0, 0, 0, null, 0, null, null));

    EzLicenseFullInfo old = compose("Acme Editor", 100, "a=1", now);
    // Three days back is 3 × 24 × 3600 × 1000 = 259,200,000 ms before now.
    old.setExpirationDate(new Date(now - 3L * 24 * 3600 * 1000));
    old.setLicenseModeBitmap(1 | 2 | 4);
    String expired = old.generateKey(null, REGEN, null, false);
    assertCode(2, () -> read(expired));

    String sealed = compose("Acme Editor", 100, "a=1", now).generateKey(null, REGEN, null, false, "s3cret");
    // A public key made from a different password cannot open the sealed options.
    assertCode(1, () -> new EzLicenseFullInfo().parseLicenseKey(sealed, "vendor1", null, PkCrypt.makePublicKey("other")));
  }

  @Test
  public void idAndLicenceUnits() throws Exception {
    long now = System.currentTimeMillis();
    EzLicenseFullInfo r = read(compose("Acme Editor", 100, "a=1", now).generateKey(null, REGEN, null, false));
    // The id ends in user, model, type, company, product and creation time joined by underscores.
    assertTrue(r.getId().endsWith("_alice_1_1_Acme Corp_Acme Editor_" + now));
    assertCode(9, () -> new EzLicenseFullInfo().getId());

    EzLicenseVendorInfo vendor = new EzLicenseVendorInfo();
    vendor.parseVendorCookie(COOKIE);
    // Each row is model, type, usage and the expected units under COOKIE's policy; for example,
    // model 2 type 3 with usage 3000 expects 3, and model 2 type 1 with usage 2 still expects 1,
    // so a small usage does not drop to zero units.
    long[][] cases = { // model, type, usage value, licence units
      {1, 1, 0, 1}, {1, 2, 0, 1}, {1, 3, 4, 8}, {2, 1, 20, 4}, {2, 2, 4, 12}, {2, 3, 3000, 3}, {2, 4, 7, 7}, {2, 1, 2, 1}};
    for (long[] t : cases) {
      EzLicenseFullInfo k = new EzLicenseFullInfo();
      k.setLicenseModelCode((int) t[0]);
      k.setLicenseTypeCode((int) t[1]);
      k.setUsageValue(t[2]);
      assertEquals(t[3], k.getLuConsumption(vendor.getLuPolicy()));
    }
    EzLicenseFullInfo bad = new EzLicenseFullInfo();
    bad.setLicenseModelCode(3);
    // Model code 3 has no unit rule and gives code 9.
    assertCode(9, () -> bad.getLuConsumption(vendor.getLuPolicy()));
  }

  @Test
  public void vendorRegenerationCarriesQuotaAndMergesOptions() throws Exception {
    long now = System.currentTimeMillis();
    String oldKey = vendorKey(100, "a=1:trialexpcap=30", now - 60000);
    String newKey = vendorKey(50, "b=2", now);
    installation(oldKey);

    // The passed quota of 40 plus the new key's 50 gives 90.
    EzLicenseFullInfo regen = EzLicenseFullInfo.regenLicenseKey(REGEN, oldKey, 40, newKey);
    assertEquals(90, regen.getQuotaValue());
    HashMap options = EzLicenseCustomUtil.parseString(read(regen.getLicenseKey()).getOptions());
    // Maps are compared, so option order does not matter; trialexpcap from the old key is dropped
    // and b=2 from the new key is added.
    assertEquals(EzLicenseCustomUtil.parseString("a=1:b=2"), options);

    EzLicenseConfig config = EzLicenseConfig.loadConfig();
    assertEquals(regen.getLicenseKey(), config.getLicenseKey());
    assertEquals(90, config.getQuotaBalance());
    assertEquals(50, config.getQuotaLast());
    // The quota to date is 100 plus the new key's 50, and the last quota is that 50.
    assertEquals(150, config.getQuotaToDate());

    // The regenerated installation key still fails the licence check
    assertCode(1, () -> compose("Acme Editor", 10, "a=1", now).generateKey("alice"));
    // The 3-argument form regenerates through interactive generation, which needs a user
    assertCode(7, () -> EzLicenseFullInfo.regenLicenseKey(oldKey, 40, newKey));
    // With the old and new keys swapped, the call ends in code 7 as well.
    assertCode(7, () -> EzLicenseFullInfo.regenLicenseKey(REGEN, newKey, 40, oldKey));
  }

  @Test
  public void rechargeChecksTheVendorKey() throws Exception {
    long now = System.currentTimeMillis();
    String other = compose("Acme Editor", 100, "a=1", now).generateKey(null, REGEN, COOKIE, false);
    // A key of a product other than the generator's own is refused with code 1.
    assertCode(1, () -> EzLicenseFullInfo.rechargeEzlmKey(other, "alice"));
    String vendor = vendorKey(100, "a=1", now);
    assertCode(4, () -> EzLicenseFullInfo.rechargeEzlmKey(vendor, "mallory"));
    // Its last step runs generateKey in a mode given as a hidden literal, which this
    // codec does not read: it ends in the refusal of a machine with no installation
    assertCode(11, () -> EzLicenseFullInfo.rechargeEzlmKey(vendor, "alice"));
    // The refused recharge left no installation file behind.
    assertFalse(EzLicenseConfig.checkFileExists());
  }

  @Test
  public void deactivateReturnsTokenAndRemovesConfig() throws Exception {
    assertCode(11, () -> EzLicenseFullInfo.deactivateEzlmInstallation("alice"));
    installation(null);
    assertCode(4, () -> EzLicenseFullInfo.deactivateEzlmInstallation("bob"));
    String token = EzLicenseFullInfo.deactivateEzlmInstallation("alice");
    // The token decodes with "Secret" and carries the user and quota counters written by
    // installation.
    assertTrue(Crypt.decode(SEED, token, "Secret").contains("userName: alice, quotaToDate: 100"));
    assertFalse(EzLicenseConfig.checkFileExists());
  }
}
