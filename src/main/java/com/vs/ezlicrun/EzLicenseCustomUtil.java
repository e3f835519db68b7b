package com.vs.ezlicrun;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/*********************************************************

   EzLicenseCustomUtil.java

   Description:  Reads and writes "name=value" lists
   separated by ':', such as key options and cookies.

   ********************************************************/
public class EzLicenseCustomUtil {



  /*******************************************************

    parseString() - "a=1:b=2" to a map; null gives an
    empty map, an entry without '=' an empty value.

  ********************************************************/

  public static HashMap parseString(String s) {

    HashMap map = new HashMap();

    if (s == null) {

      return map;

    }

    StringTokenizer st = new StringTokenizer(s, ":");

    while (st.hasMoreTokens()) {

      String token = st.nextToken();
      int eq = token.indexOf('=');

      if (eq < 0) {

        map.put(token, "");

      } else {

        map.put(token.substring(0, eq), token.substring(eq + 1));

      }

    }

    return map;

  }



  /*******************************************************

    makeString() - the map back to a "name=value" list.

  ********************************************************/

  public static String makeString(HashMap map) {

    StringBuilder sb = new StringBuilder();
    Iterator it = map.entrySet().iterator();

    while (it.hasNext()) {

      Map.Entry me = (Map.Entry)it.next();

      if (sb.length() > 0) {

        sb.append(':');

      }

      sb.append(me.getKey()).append('=').append(me.getValue());

    }

    return sb.toString();

  }

}
