package com.vs.ezlicrun;

/*********************************************************

   EzLicExceptionBase.java

   Description:  The exception thrown by the license key
   runtime and generator, with an int error code.

   ********************************************************/
public class EzLicExceptionBase extends Exception {


  private final int errorCode;



  /*******************************************************

    Constructor.

  ********************************************************/

  public EzLicExceptionBase(int code, String msg) {

    super("Error " + code + (msg == null ? "" : ": " + msg));

    this.errorCode = code;

  }



  /*******************************************************

    getErrorCode()

  ********************************************************/

  public int getErrorCode() {

    return errorCode;

  }



  /*******************************************************

    throwLicenseException() - throws the exception with
    the given code and message (either order).

  ********************************************************/

  public static void throwLicenseException(int code, String msg)
    throws EzLicExceptionBase {

    throw new EzLicExceptionBase(code, msg);

  }


  public static void throwLicenseException(String msg, int code)
    throws EzLicExceptionBase {

    throw new EzLicExceptionBase(code, msg);

  }

}
