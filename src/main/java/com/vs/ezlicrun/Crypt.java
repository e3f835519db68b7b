package com.vs.ezlicrun;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/*********************************************************

   Crypt.java

   Description:  Reversible text codec: the text's bytes
   are mixed with a SHA-256 stream made from the seed and
   the key, then written in Base64.  decode() undoes
   encode() for the same seed and key.

   ********************************************************/
public class Crypt {



  /*******************************************************

    encode()

  ********************************************************/

  public static String encode(String seed, String text, String key) {

    return Base64.getEncoder().encodeToString(
      mix(seed, text.getBytes(StandardCharsets.UTF_8), key));

  }



  /*******************************************************

    decode() - text that is not Base64 decodes to "".

  ********************************************************/

  public static String decode(String seed, String text, String key) {

    byte[] data;

    try {

      data = Base64.getDecoder().decode(text);

    } catch (IllegalArgumentException e) {

      return "";

    }

    return new String(mix(seed, data, key), StandardCharsets.UTF_8);

  }



  private static byte[] mix(String seed, byte[] data, String key) {

    MessageDigest md;

    try {

      md = MessageDigest.getInstance("SHA-256");

    } catch (NoSuchAlgorithmException e) {

      throw new IllegalStateException(e);

    }

    byte[] out = new byte[data.length];
    byte[] block = null;

    for (int i = 0; i < data.length; i++) {

      if (i % 32 == 0) {

        block = md.digest((seed + "/" + key + "/" + (i / 32))
          .getBytes(StandardCharsets.UTF_8));

      }

      out[i] = (byte)(data[i] ^ block[i % 32]);

    }

    return out;

  }

}
