package com.rsa.certj.pkcs12;

import com.rsa.certj.CertJException;

/**
   This class implements an exception object for the CertJ PKCS#12
   Toolkit.
 */

public final class PKCS12Exception extends CertJException
{
  private static boolean initialized = false;

  PKCS12Exception (String message)
  {
    super(message);
  }
    
    /**
     Set the initialization flag.
     */
  public static void setInitialized (boolean b )
  {
    initialized = b;
  }
    
    /**
     Get the initialization flag.
     */
  public static boolean getInitialized ()
  {
    return initialized;
  }

  /**
     (Static Method) Returns true if the initialization flag
     is not set; false if it is set.
     */
  public static boolean isUninitialized ()
  {
    return ! getInitialized();
  }

  // Internal stuff.
    
  static 
  {
    if (!isUninitialized())
      setInitialized(true);
  }
}
