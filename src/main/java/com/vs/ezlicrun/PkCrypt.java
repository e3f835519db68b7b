package com.vs.ezlicrun;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/*********************************************************

   PkCrypt.java

   Description:  Public-key sealing of key fields with
   1024-bit RSA.  The key pair is made from the
   application password, so that makePublicKey(pwd) finds
   the public half of makeKeyPair(seed, pwd).  Keys are
   Base64 of their X.509 / PKCS#8 encodings.

   ********************************************************/
public class PkCrypt {


  private static final int KEY_BITS = 1024;



  /*******************************************************

    makeKeyPair() - returns { public key, private key }.
    The seed is the caller's salt; the pair depends on
    the password alone.

  ********************************************************/

  public static String[] makeKeyPair(String seed, String pwd)
    throws EzLicExceptionBase {

    try {

      SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

      random.setSeed(pwd.getBytes(StandardCharsets.UTF_8));

      KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");

      gen.initialize(KEY_BITS, random);

      KeyPair kp = gen.generateKeyPair();

      return new String[] {
        Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()),
        Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded()) };

    } catch (GeneralSecurityException e) {

      EzLicExceptionBase.throwLicenseException(1, "Key pair: " + e);

      return null;

    }

  }



  /*******************************************************

    makePublicKey()

  ********************************************************/

  public static String makePublicKey(String pwd)
    throws EzLicExceptionBase {

    return makeKeyPair(null, pwd)[0];

  }



  /*******************************************************

    encryptWithPrivateKey() - seals data so that only the
    matching public key reads it back.

  ********************************************************/

  public static String encryptWithPrivateKey(String seed, String data,
    String privKey) throws EzLicExceptionBase {

    try {

      Key key = KeyFactory.getInstance("RSA").generatePrivate(
        new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privKey)));

      return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE,
        key, data.getBytes(StandardCharsets.UTF_8), KEY_BITS / 8 - 11));

    } catch (GeneralSecurityException | IllegalArgumentException e) {

      EzLicExceptionBase.throwLicenseException(1, "Encryption: " + e);

      return null;

    }

  }



  /*******************************************************

    readPublicKey() - a public key this runtime can use,
    or error 1.

  ********************************************************/

  static PublicKey readPublicKey(String publicKey)
    throws EzLicExceptionBase {

    try {

      return KeyFactory.getInstance("RSA").generatePublic(
        new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));

    } catch (GeneralSecurityException | IllegalArgumentException e) {

      EzLicExceptionBase.throwLicenseException(1, "Bad public key");

      return null;

    }

  }



  /*******************************************************

    decryptWithPublicKey() - reads back what
    encryptWithPrivateKey() sealed, or error 1.

  ********************************************************/

  static String decryptWithPublicKey(String data, PublicKey key)
    throws EzLicExceptionBase {

    try {

      return new String(run(Cipher.DECRYPT_MODE, key,
        Base64.getDecoder().decode(data), KEY_BITS / 8),
        StandardCharsets.UTF_8);

    } catch (GeneralSecurityException | IllegalArgumentException e) {

      EzLicExceptionBase.throwLicenseException(1,
        "Sealed field does not open with the public key");

      return null;

    }

  }



  private static byte[] run(int mode, Key key, byte[] in, int blockSize)
    throws GeneralSecurityException {

    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    cipher.init(mode, key);

    for (int i = 0; i < in.length; i += blockSize) {

      out.writeBytes(cipher.doFinal(in, i, Math.min(blockSize, in.length - i)));

    }

    return out.toByteArray();

  }

}
