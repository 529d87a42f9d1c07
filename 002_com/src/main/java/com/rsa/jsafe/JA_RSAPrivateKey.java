package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;

/**
 * An RSA private key. The secret key components are kept in obfuscated
 * form while they are stored in this object.
 */
public class JA_RSAPrivateKey extends JSAFE_PrivateKey implements Cloneable, Serializable {
  // Number of primes; zero for a key holding only two components
  private int primeCount;
  // The stored key components
  private byte[][] components;
  // Protected forms of the secret components
  private transient q[] protectedParts;
  private transient q protectedBlindingF, protectedBlindingG;
  private byte[] blindingValueF, blindingValueG;
  private static final String decodedStrings[] = new String[24];
  
  static {
  String[] strings = new String[24];
  int stringIndex = 0;
  // First segment of the string table, masked with 98
  String source = "";
  int sourceLength = source.length();
  char key = 36;
  for (int pos = -1; sourceLength > 0;) {
    pos++;
    char[] decoded = source.substring(pos, pos + key).toCharArray();
    int index = 0;
    do {
      decoded[index] ^= 98 ^
        (index % 7 == 1? (char)8:
        (index % 7 == 2? (char)39:
        (index % 7 == 3? (char)76:
        (index % 7 == 4? (char)11:
        (index % 7 == 5? (char)15:
        (index % 7 == 0? (char)121: (char)46))))));
      index++;
    } while (index < decoded.length);
    // Store decoded string
    strings[stringIndex++] = new String(decoded).intern();
    if ((pos += key) < sourceLength) {
      key = source.charAt(pos);
    } else {
      break;
    }
  }
  // Second segment of the string table, masked with 49
  source = "";
  sourceLength = source.length();
  key = 25;
  for (int pos = -1; sourceLength > 0;) {
    pos++;
    char[] decoded = source.substring(pos, pos + key).toCharArray();
    int index = 0;
    do {
      decoded[index] ^= 49 ^
        (index % 7 == 1? (char)8:
        (index % 7 == 2? (char)39:
        (index % 7 == 3? (char)76:
        (index % 7 == 4? (char)11:
        (index % 7 == 5? (char)15:
        (index % 7 == 0? (char)121: (char)46))))));
      index++;
    } while (index < decoded.length);
    strings[stringIndex++] = new String(decoded).intern();
    if ((pos += key) < sourceLength) {
      key = source.charAt(pos);
    } else {
      break;
    }
  }
  stringTable = strings;
  }
  /**
   * Returns this key's algorithm name.
   *
   * @return The algorithm name
   */
  public String getAlgorithm() {
    return decodeString(12173,6330);
  }
  /**
   * Returns an array of strings containing the set formats supported by
   * an instance of this class.
   *
   * @return An array of the supported set formats
   * @see #setKeyData(byte[][])
   */
  public String[] getSupportedSetFormats() {
    return new String[] {
      decodeString(12160,13559), decodeString(12170,16777), decodeString(12187,10282),
      decodeString(12166,2035), decodeString(12190,-20172),
      decodeString(12184,10179)
    };
  }
  /**
   * Returns an array of strings containing the formats for
   * <code>getKeyData()</code> supported by an instance of this class.
   * 
   * @return An array of the supported get formats; empty if the key
   *     holds no data
   * @see #getKeyData(String)
   */

  public String[] getSupportedGetFormats() {
    
    if(components == null || components.length < 2
       || components[0] == null || components[1] == null )
      return new String[]{ };
    
    if(primeCount == 0)
      return new String[]{ decodeString(12187,10282),
                           decodeString(12190,-20172),
                           decodeString(12184,10179) };
    else if(primeCount > 2)
      return new String[]{ decodeString(12170,16777), decodeString(12175,10389),
                           decodeString(12187,10282), decodeString(12166,2035)};
    else
      return new String[] {
        decodeString(12170,16777), decodeString(12160,13559),
        decodeString(12175,10389), decodeString(12187,10282),
        decodeString(12166,2035), decodeString(12190,-20172),
        decodeString(12184,10179) };
  }

  /**
   * Sets the key data in the format given by its nickname.
   *
   * @param keyNickname The nickname of the keyData
   * @param data The key data
   * @exception JSAFE_UnimplementedException if the format is not supported
   * @exception JSAFE_InvalidKeyException if the data is not a valid key
   * @see #setKeyData(byte[][])
   */
  public void setKeyData(
    String keyNickname,
    byte[][] data
  ) throws 
      JSAFE_UnimplementedException,
      JSAFE_InvalidKeyException {
    // Figure out the type of key
    if(keyNickname.compareTo(decodeString(12174,15758)) == 0) {
      setKeyData(data);
    } else if(keyNickname.compareTo(decodeString(12168,32617)) == 0) {
      setMultiPrimeKeyData(data);
    } else if(keyNickname.compareTo(decodeString(12187,10282)) == 0) {
      setTwoPrimeKeyData(data);
    } else if(keyNickname.compareTo(decodeString(12188,-8146)) == 0) { 
      if (data.length == 1)
        setPkcs8KeyData(data[0], 0);
      else {
        validateKeyState();
        throw new JSAFE_InvalidKeyException (decodeString(12172,7250));
      }
    } else if (keyNickname.equals (decodeString(12161,17053)) 
               || keyNickname.equals (decodeString(12189,-26881))) {
      if (data.length == 1) {
        byte preppedKey[];
        byte tempKeyData[][] = null;
        String algParms[] = new String[1];

        preppedKey = new byte[ 8 ];
        preppedKey = data[0];

        if (keyNickname.compareTo(decodeString(12184,10179)) ==
            0) {
          preppedKey = JA_SSLCKeyEncode.base64Decode (JA_SSLCKeyEncode.pemDecodeNotEncrypted(data[0]));
        }

        // Convert the PKCS#1 key to PKCS#8 before parsing it
        setPkcs8KeyData (JA_SSLCKeyEncode.convertPKCS1ToPKCS8(preppedKey), 0);
      }
      else {
        throw new JSAFE_InvalidKeyException(decodeString(12167,-1004));
      }
    } else {
      validateKeyState();
      throw new JSAFE_UnimplementedException(decodeString(12185,9302));
    }
  }
  /**
   * Sets a two-prime RSA key from its eight components. This is also
   * called by <code>setKeyData(String, byte[][])</code>.
   *
   * @param data An array of eight byte arrays representing the RSA key.
   * @exception JSAFE_InvalidKeyException if the array contains an invalid key
   */
  public void setKeyData(
    byte[][] data
  ) throws 
      JSAFE_InvalidKeyException {
    int dataLen;
    boolean valid = false;
ASN1Container[] ciat = a_3();
    validateKeyState();
    
    dataLen = data.length;
    if(dataLen != 8)
      throw new JSAFE_InvalidKeyException (decodeString(12162,27913));
    
    primeCount = 2;
    components = new byte[ 8 ][];
    protectedParts = new q[ 6 ];
    valid = false;
    for(int i = 0, j = -2; i < 8; i++, j++) {
      valid = storeComponent(
        data[i], 0, data[i].length, i, j
      );
      if(!valid) break;
    }
    if(!valid) throw new JSAFE_InvalidKeyException (
      decodeString(12162,27913));
  }
  /**
   * Sets a multiprime RSA key. This is also called by <code>
   * setKeyData(String, byte[][])</code>.
   *
   * @param data An array of byte arrays representing the RSA key.  The
   *     entry at index 3 is a single byte holding the number of primes.
   * @exception JSAFE_InvalidKeyException if the array contains an invalid key
   */
  public void setMultiPrimeKeyData(
    byte[][] data
  ) throws 
      JSAFE_InvalidKeyException {
    int i, index, totalLen;
    boolean valid = false;
ASN1Container[] ciat = a_3();
    validateKeyState();
    
    if((data == null) || (data.length < 4))
      throw new JSAFE_InvalidKeyException (decodeString(12162,27913));
    // Get the number of primes
    if( (data[3] == null) || ( data[3].length != 1)) {
      throw new JSAFE_InvalidKeyException (decodeString(12162,27913));
    } else 
      primeCount = data[3][0] & 0x0ff;

    totalLen = primeCount*3 + 2;
    
    /* Make sure we have all the components */
    if(data.length != (totalLen + 1))
      throw new JSAFE_InvalidKeyException (decodeString(12162,27913));
    
    components = new byte[totalLen][];
    protectedParts = new q[ primeCount*3 ];
    for(i = 0, index = -2, valid = false; i < (totalLen+1); i++) {
      if(i == 3) continue;
      valid = storeComponent(
        data[i], 0, data[i].length, index+2, index
      );
      if(!valid) break;
      index++;
    }
    if(!valid) throw new JSAFE_InvalidKeyException (decodeString(12162,27913));
  }
  private void setTwoPrimeKeyData(
    byte[][] data
  ) throws 
      JSAFE_InvalidKeyException {
    boolean valid = false;
ASN1Container[] ciat = a_3();
    validateKeyState();
    
    int dataLen = data.length;
    if(dataLen != 2)
      throw new JSAFE_InvalidKeyException(decodeString(12171,3039));
    
    components = new byte[2][];
    protectedParts = new q[ 1 ];
    valid = false;
    for(int i = 0, j = -1; i < 2; i++, j++) {
      valid = storeComponent(
        data[i], 0, data[i].length, i, j
      );
      if(!valid) break;
    }
    if(!valid) throw new JSAFE_InvalidKeyException(decodeString(12165,15779));
  }
  /**
   * Set the private key from a PKCS#8 data blob.
   * 
   * @param keyData The byte array containing the PKCS#8 data.
   * @param primeCount The number of primes to expect, or zero.
   * @exception JSAFE_InvalidKeyException if the byte array contains an
   * invalid key
   */
  public void setPkcs8KeyData (
    byte[] keyData, int primeCount
    ) throws JSAFE_InvalidKeyException
  {
    validateKeyState();
    by.a(this, keyData, primeCount);
  }

  /**
   * Allocates the key arrays for the given number of primes.  Performs
   * no error checking; that must be done by the caller.
   */
  int allocatePrimes (int primes)
  {
    int totalLen = primes * 3 + 2;
    components = new byte[ totalLen ][];
    protectedParts = new q[totalLen-2];
    primeCount = primes;
    return totalLen;
  }

  /**
   * Clears the current key and allocates key arrays for the given
   * number of primes.
   */
  void allocateKeyParts(int primes)
  {
    validateKeyState();
    primeCount = primes;
    components = new byte[primeCount*3+2][];
    protectedParts = new q[primeCount*3];
  }
  
  /**
   * Stores a key component, stripping its leading zero bytes.
   * @param data an array containing the key component
   * @param offset the offset of the key component within the array
   * @param length the length of the key component
   * @param keyPartsIndex the index where the resulting data should be
   * stored.
   * @param protectIndex the index where the component should be obfuscated.
   * If negative, the component is not obfuscated.
   * @return true if the data was stored; false if the offset runs past
   * the end of the array.
   */
  boolean storeComponent (byte[]data, int offset, int length,
    int keyPartsIndex, int protectIndex)
  {
    int i;
ASN1Container[] ciat = a_3();
    for(i = offset; i < (offset+length); i++) {
      if(offset >= data.length) return false;
      if(data[offset] == 0) {
        offset++; length--;
      } else break;
    }
    // Copy the data to byte array and return.
    components[keyPartsIndex] = new byte[length];
    System.arraycopy(data, offset, components[keyPartsIndex], 0, length);
    if ( protectIndex >= 0 ) {
      protectedParts[ protectIndex ] = JSAFE_Obfuscator.b ( components[keyPartsIndex] );
    }
    return true;
  }
  
  private boolean checkPrimeCount (int numPrimes)
  {
ASN1Container[] ciat = a_3();
    int bmi;
    int bit;
    int bi;

    if ((components == null) || (components[0] == null))
      return false;

    // Count the significant bits of the first component
    bmi = components[0].length * 8;
    bi = components[0][0] & 0x0ff;
    
    for(bit = 0; bi == 0; ) {
      bit++;
      if(bit >= components[0].length) return false;
      bi = components[0][bit];
    }
    for(; (bi & 0x80) == 0; bmi--, bi <<= 1);
    
    return JA_MultiPrimeCount.a(numPrimes, bmi);
  }
  
  /**
   * Returns the key data in the format given by its nickname.
   * @param keyNickname The nickname of the key data
   * @return The key data
   * @exception JSAFE_UnimplementedException if the format is not supported
   *     or the key cannot be encoded
   * @see #getKeyData()
   * @see #getSupportedGetFormats()
   */
  public byte[][] getKeyData(
    String keyNickname
  ) throws JSAFE_UnimplementedException {
    String pkcs8 = decodeString(12190,-20172);
    if(keyNickname.compareTo(decodeString(12160,13559)) == 0) {
      return getKeyData();
    } else if(keyNickname.compareTo(decodeString(12191,9407)) == 0) {
      return getKeyDataWithBlinding();
    } else if(keyNickname.compareTo(decodeString(12170,16777)) == 0) {
      return getFullKeyData (false);
    } else if(keyNickname.compareTo(decodeString(12166,2035)) == 0) {
      return getPkcs8Encoding();
        
    } else if(keyNickname.compareTo(decodeString(12187,10282)) ==
              0)
      return getBasicKeyData();

    else if(keyNickname.equals(pkcs8) ||
            keyNickname.equals (decodeString(12184,10179))) {
      byte data[][] = new byte[1][];
      byte pkcs1Raw[][] = getPkcs8Encoding();
      if (pkcs1Raw.length == 0)
        return pkcs1Raw;

      try {
        // Convert the PKCS#8 encoding to PKCS#1
        data[0] =
          JA_SSLCKeyEncode.convertPKCS8ToPKCS1 (pkcs1Raw[0]);
      }
      catch (JSAFE_InvalidKeyException ike) {
        // Invalid key data
        throw new JSAFE_UnimplementedException(ike.getMessage ());
      }

      if (keyNickname.compareTo(decodeString(12184,10179)) == 0) {
        byte pkcs1Encoded[][] = null;
        byte intermediate[] = null;

        try {
          intermediate = JA_SSLCKeyEncode.base64Encode (data[0]);
        }
        catch (JSAFE_InvalidKeyException ike) {
          throw new JSAFE_UnimplementedException(ike.getMessage ());
        }

        byte[] initializationVector = new byte[8];

          data[0] =
            JA_SSLCKeyEncode.pemEncode (intermediate,
            decodeString(12163,21607),
            initializationVector);
      }
      return data;
    } else {
      throw new JSAFE_UnimplementedException(decodeString(12169,7356));
    }
  }
  /**
   * Returns a copy of the eight components of a two-prime key, in the
   * same order as they are set with <code>setKeyData(byte[][])</code>.
   *
   * @return An array of byte arrays representing the RSA key, or an
   *     empty array if the key does not have two primes.
   */
  public byte[][] getKeyData() {
ASN1Container[] ciat = a_3();
    byte[][] keyCopy;
    
    if (primeCount != 2)
      return new byte[0][];

    keyCopy = new byte[8][];
    for (int i = 0; i < 8; i++) {
      if (i > 1) {
        protectedParts[i-2].d();
        keyCopy[i] = components[i].clone();
        protectedParts[i-2].c();
      } else {
        keyCopy[i] = components[i].clone();
      }
    }
    return keyCopy;
  }
  /**
   * Returns a copy of all of the key data, with the prime count at
   * index 3.
   *
   * @param getBlinding True if the two blinding values are to be
   * appended.
   * @return An array of byte arrays representing the RSA key, or an
   * empty array if the key has fewer than two primes.
   */
  public byte[][] getFullKeyData (boolean getBlinding)
  {
ASN1Container[] ciat = a_3();
    byte[][] keyCopy;
    
    if (primeCount < 2)
      return new byte[0][];

    // Blinding values take two extra slots
    int extra = getBlinding?2:0;
    int goodVals = primeCount*3+3;
    keyCopy = new byte[goodVals + extra][];
    int src = 0, dst = 0;
    for (; dst < goodVals; dst++, src++) {
      if (dst == 3) {
        keyCopy[dst] = new byte[1];
        keyCopy[dst][0] = (byte) primeCount;
        src--; continue;
      }
      if (src > 1) {
        protectedParts[src-2].d();
        keyCopy[dst] = components[src].clone();
        protectedParts[src-2].c();
      } else {
        keyCopy[dst] = components[src].clone();
      }
    }
    if (getBlinding) {
      protectedBlindingF.d();
      keyCopy[dst++] = blindingValueF.clone();
      protectedBlindingF.c();
      protectedBlindingG.d();
      keyCopy[dst++] = blindingValueG.clone();
      protectedBlindingG.c();
    }
    
    return keyCopy;
  }
  /**
   * Returns a copy of all of the key data including the blinding values,
   * which are produced first if the key does not have them yet.
   * @see #getKeyData(String)
   * @see #getKeyData()
   */
  public byte[][] getKeyDataWithBlinding()
  {
ASN1Container[] ciat = a_3();
    if (primeCount < 2)
      return new byte[0][];

    if ((blindingValueF == null) || (blindingValueG == null)) {
      byte blindingTemp[] = new byte[8];
      new SecureRandom().nextBytes(blindingTemp);

      blindingValueF = new byte[components[0].length];
      blindingValueG = new byte[components[0].length];

      if (JA_RSA.a (components[0], components[3], components[4],
        components[1],
        blindingTemp, 0, blindingTemp.length,
        blindingValueF, blindingValueG) == false) {
        blindingValueF = blindingValueG = null;
        return (new byte[0][]);
        }
    
      protectedBlindingF = JSAFE_Obfuscator.b (blindingValueF);
      protectedBlindingG = JSAFE_Obfuscator.b (blindingValueG);
    }

    return getFullKeyData (true);
  }
  
  private byte[][] getBasicKeyData()
  {
    if(components == null) return new byte[0][];
    int minRequired = primeCount > 0? 2: 1;
    if((components.length >= (minRequired + 1))
       && components[0] != null && components[minRequired] != null) {
      // Use protected parts array
      protectedParts[0].d();
      byte[][] ret =
        {};
      protectedParts[0].c();
      return ret;
    } else return new byte[0][];
  }
  /**
   * Gets the private key data encoded in a single block.
   *
   * @return The encoded key data, or an empty array if the key has no
   * primes or cannot be encoded
   */
  private byte[][] getPkcs8Encoding ()
  {
ASN1Container[] ciat = a_3();
    byte[][] data = null;

    if (primeCount == 0)
      return new byte[0][];

    // Lock the protected parts; they are unlocked in the finally block
    for (int i = 0; i < protectedParts.length; i++) {
      protectedParts[i].d();
    }

    try {
      byte result[] = by.a (primeCount, components);
      data = new byte[1][];
      data[0] = result;
    }
    catch (JSAFE_Exception jae) {
      data = new byte[0][];
    }
    finally {
      // Unlock all the protected parts
      for (int i = 0; i < protectedParts.length; i++) {
        protectedParts[i].c();
      }
    }

    return data;
  }
  /**
   * Returns the maximum key length supported in this object for generating
   * a key.
   *
   * @return Always 4096
   */
  public int getMaximumKeyLength() {
    return 4096;
  }
  /**
   * Returns the minimum key length supported in this object for generating
   * a key.
   *
   * @return 256
   */
  public int getMinimumKeyLength() {
    return 256;
  }
  /**
   * Returns whether another object is the same as this object or not.
   *
   * @return 'true' if they are equal, 'false' otherwise
   */
  public boolean equals(Object obj) {
    if(!(obj instanceof JA_RSAPrivateKey)) return false;
    return dataEquals(obj);
  }
  /**
   * Returns whether another object is the same as this object or not.
   *
   * @return 'true' if they are equal, 'false' otherwise
   * 
   */
  public boolean dataEquals(
    Object obj
  ) {
ASN1Container[] ciat = a_3();
    byte[][] otherKeyData = null;
    
    try {
      JSAFE_PrivateKey key = (JSAFE_PrivateKey) obj;
      
      if((components == null) || (components.length < 2)) {
        // No components here: compare the algorithm and get formats
        if (key.getAlgorithm().compareTo(decodeString(12186,-11484)) != 0)
          return false;
        String[] formats = key.getSupportedGetFormats();
        for (int i = 0; i < formats.length; i++) {
          if (formats[i].equals(decodeString(12164,-29832)))
            return false;
        }
        return true;
      } else {
        otherKeyData = key.getKeyData(decodeString(12187,10282));
        if (!a(components[0], null, otherKeyData[0], null))
          return false;
        
        int exponentPos = components.length > 2? 2: 1;
        return a(components[exponentPos], protectedParts[0],
                   otherKeyData[1], null);
      }
    } catch(Exception e) {
      // Any failure means the keys are not equal
    } finally {
      if (otherKeyData != null && otherKeyData.length >= 2)
        overwrite(otherKeyData[1]);
    }
    return false;
  }
  
  private void writeObject(ObjectOutputStream outStream)
    throws IOException {
  // Lock the protected parts while the fields are written
lockParts();
  outStream.defaultWriteObject();
  unlockParts();
  }
  
  private void readObject(ObjectInputStream inStream)
    throws IOException {
  // Unserialize, and store
  try {
  inStream.defaultReadObject();
  } catch(Exception e) {
  throw new IOException();
  }
  restoreParts();
  }

  /**
   * Locks the protected parts
   */
  protected void lockParts ()
  {
ASN1Container[] ciat = a_3();
    // Does nothing if there are no protected parts
    if ( protectedParts == null ) {
      return;
    }
    int i;
    for (i = 0; i < protectedParts.length; i++) if(protectedParts[i] != null) {
      protectedParts[i].d();
    } 
  }
  /**
   * Unlocks the protected parts.  
   */
  protected void unlockParts ()
  {
ASN1Container[] ciat = a_3();
    // Does nothing if there are no protected parts
    if ( protectedParts == null ) {
      return;
    }
    for (int i = 0; i < protectedParts.length; i++) if(protectedParts[i] != null) {
      protectedParts[i].c();
    }
  }
  /**
   * Rebuilds the protected parts from the stored components.
   */
  protected void restoreParts ()
  {
ASN1Container[] ciat = a_3();
    if (blindingValueF != null) protectedBlindingF = JSAFE_Obfuscator.b (blindingValueF);
    if (blindingValueG != null) protectedBlindingG = JSAFE_Obfuscator.b (blindingValueG);
    if(components == null); 
    else if(primeCount == 0) {
      if(components.length < 2) return;
      if(components[1] == null) return;
      protectedParts = new q[1];
      protectedParts[0] = JSAFE_Obfuscator.b (components[1]);
    } else {
      protectedParts = new q[primeCount*3];
      for (int i = 2; i < components.length; i++)
      {
        if(components[i] == null) return;
        protectedParts[i-2] =
          JSAFE_Obfuscator.b (components[i]);
      }
    }
  }

  /**
   * Clone this key.
   * @return The clone of the key
   */
  public Object clone() throws CloneNotSupportedException {
    JA_RSAPrivateKey rsapriv = new JA_RSAPrivateKey ();
    copyTo(rsapriv);
    return rsapriv;
  }
  
  /**
   * Copy this key to another key.
   * @param clone The key to copy to
   */
  protected void copyTo(
    JA_RSAPrivateKey clone  
  ) throws CloneNotSupportedException {
  
    clone.primeCount = this.primeCount;
ASN1Container[] ciat = a_3();
    clone.a((JSAFE_PrivateKey) this);
    
    if(components == null) return;
    
    // Copy blinding values
    if( blindingValueF != null) {
      clone.blindingValueF = blindingValueF.clone();
      clone.protectedBlindingF =
        JSAFE_Obfuscator.b ( clone.blindingValueF );
    }
    if( blindingValueG != null) {
      clone.blindingValueG = blindingValueG.clone();
      clone.protectedBlindingG =
        JSAFE_Obfuscator.b ( clone.blindingValueG );
    }
    
    // Create arrays
    clone.components = new byte[ components.length ][];
    clone.protectedParts = new q[ protectedParts.length ];

    for (int i=0, j=primeCount==0? -1: -2; i < components.length;
      j++, i++) {
      if(components[i] == null) continue;
      
      if ( j < 0 )
      {
        // Unprotected components are copied directly
        clone.components[i] = components[i].clone();
        continue;
      }
      clone.components[i] =
        (byte[]) JSAFE_Obfuscator.a(components[i],protectedParts[j]);
      // Protect the copied component
      clone.protectedParts[j] =
        JSAFE_Obfuscator.a(clone.components[i]);
    }
  }

  
  /**
   * Clears the protected components that match the key layout and
   * resets the key fields.
   */
  protected void validateKeyState()
  {
ASN1Container[] ciat = a_3();
    if ((components == null) || (protectedParts == null)) {
      clearKeyFields ();
      return;
    }

    if (primeCount == 0) {
      if ((components.length == 2) &&
          (protectedParts.length == 1)) {
        JSAFE_Obfuscator.c ( components[1], protectedParts[0] );
      }
      clearKeyFields ();
      return;
    }

    int checkLen = primeCount * 3;

    if ((components.length == (checkLen + 2)) &&
        (protectedParts.length == checkLen)) {
      for (int i = 0; i < protectedParts.length; i++) {
        JSAFE_Obfuscator.c ( components[i+2], protectedParts[i] );
      }
    }
    JSAFE_Obfuscator.c ( blindingValueF, protectedBlindingF );
    JSAFE_Obfuscator.c ( blindingValueG, protectedBlindingG );

    clearKeyFields ();
  }

  private void clearKeyFields ()
  {
    primeCount = 0;
    components = null;
    protectedParts = null;
    blindingValueF = blindingValueG = null;
  }
  public void clearSensitiveData() {
    super.clearSensitiveData();
    validateKeyState();
  }
  /**
   * Clears the key data when this object is finalized.
   */
  protected void finalize() {
    try {
      clearSensitiveData ();
    }
    finally {
      super.finalize ();
    }
  }
  
  private static String decodeString(int key, int seed) {
  int index = (key ^ 0x2f8b) & 0xffff;
  if (stringTable[index] == null) return "";
  if (decodedStrings[index] == null) {
  char decoded[] = stringTable[index].toCharArray();
  int thisCode = decoded[0] & 0xff;
  int mapped;
  switch (thisCode) {
      case 0:
      mapped = 7;
      break;
  case 1:
      mapped = 24;
      break;
  case 2:
      mapped = 63;
      break;
  case 3:
      mapped = 129;
      break;
  case 4:
      mapped = 126;
      break;
  case 5:
      mapped = 238;
      break;
  case 6:
      mapped = 72;
      break;
  case 7:
      mapped = 53;
      break;
  case 8:
      mapped = 212;
      break;
  case 9:
      mapped = 151;
      break;
  case 10:
      mapped = 15;
      break;
  case 11:
      mapped = 219;
      break;
  case 12:
      mapped = 111;
      break;
  case 13:
      mapped = 201;
      break;
  case 14:
      mapped = 45;
      break;
  case 15:
      mapped = 32;
      break;
  case 16:
      mapped = 2;
      break;
  case 17:
      mapped = 221;
      break;
  case 18:
      mapped = 14;
      break;
  case 19:
      mapped = 165;
      break;
  case 20:
      mapped = 215;
      break;
  case 21:
      mapped = 76;
      break;
  case 22:
      mapped = 157;
      break;
  case 23:
      mapped = 224;
      break;
  case 24:
      mapped = 115;
      break;
  case 25:
      mapped = 108;
      break;
  case 26:
      mapped = 168;
      break;
  case 27:
      mapped = 87;
      break;
  case 28:
      mapped = 0;
      break;
  case 29:
      mapped = 107;
      break;
  case 30:
      mapped = 118;
      break;
  case 31:
      mapped = 156;
      break;
  case 32:
      mapped = 125;
      break;
  case 33:
      mapped = 22;
      break;
  case 34:
      mapped = 166;
      break;
  case 35:
      mapped = 145;
      break;
  case 36:
      mapped = 135;
      break;
  case 37:
      mapped = 112;
      break;
  case 38:
      mapped = 99;
      break;
  case 39:
      mapped = 138;
      break;
  case 40:
      mapped = 1;
      break;
  case 41:
      mapped = 27;
      break;
  case 42:
      mapped = 33;
      break;
  case 43:
      mapped = 142;
      break;
  case 44:
      mapped = 21;
      break;
  case 45:
      mapped = 181;
      break;
  case 46:
      mapped = 6;
      break;
  case 47:
      mapped = 211;
      break;
  case 48:
      mapped = 216;
      break;
  case 49:
      mapped = 17;
      break;
  case 50:
      mapped = 95;
      break;
  case 51:
      mapped = 173;
      break;
  case 52:
      mapped = 152;
      break;
  case 53:
      mapped = 96;
      break;
  case 54:
      mapped = 38;
      break;
  case 55:
      mapped = 160;
      break;
  case 56:
      mapped = 217;
      break;
  case 57:
      mapped = 73;
      break;
  case 58:
      mapped = 90;
      break;
  case 59:
      mapped = 42;
      break;
  case 60:
      mapped = 213;
      break;
  case 61:
      mapped = 39;
      break;
  case 62:
      mapped = 162;
      break;
  case 63:
      mapped = 64;
      break;
  case 64:
      mapped = 20;
      break;
  case 65:
      mapped = 65;
      break;
  case 66:
      mapped = 209;
      break;
  case 67:
      mapped = 30;
      break;
  case 68:
      mapped = 59;
      break;
  case 69:
      mapped = 127;
      break;
  case 70:
      mapped = 155;
      break;
  case 71:
      mapped = 18;
      break;
  case 72:
      mapped = 117;
      break;
  case 73:
      mapped = 56;
      break;
  case 74:
      mapped = 170;
      break;
  case 75:
      mapped = 122;
      break;
  case 76:
      mapped = 105;
      break;
  case 77:
      mapped = 132;
      break;
  case 78:
      mapped = 249;
      break;
  case 79:
      mapped = 254;
      break;
  case 80:
      mapped = 130;
      break;
  case 81:
      mapped = 137;
      break;
  case 82:
      mapped = 183;
      break;
  case 83:
      mapped = 35;
      break;
  case 84:
      mapped = 187;
      break;
  case 85:
      mapped = 68;
      break;
  case 86:
      mapped = 167;
      break;
  case 87:
      mapped = 192;
      break;
  case 88:
      mapped = 241;
      break;
  case 89:
      mapped = 207;
      break;
  case 90:
      mapped = 252;
      break;
  case 91:
      mapped = 171;
      break;
  case 92:
      mapped = 55;
      break;
  case 93:
      mapped = 146;
      break;
  case 94:
      mapped = 176;
      break;
  case 95:
      mapped = 250;
      break;
  case 96:
      mapped = 8;
      break;
  case 97:
      mapped = 5;
      break;
  case 98:
      mapped = 25;
      break;
  case 99:
      mapped = 71;
      break;
  case 100:
      mapped = 70;
      break;
  case 101:
      mapped = 190;
      break;
  case 102:
      mapped = 231;
      break;
  case 103:
      mapped = 194;
      break;
  case 104:
      mapped = 242;
      break;
  case 105:
      mapped = 82;
      break;
  case 106:
      mapped = 93;
      break;
  case 107:
      mapped = 75;
      break;
  case 108:
      mapped = 3;
      break;
  case 109:
      mapped = 37;
      break;
  case 110:
      mapped = 102;
      break;
  case 111:
      mapped = 236;
      break;
  case 112:
      mapped = 177;
      break;
  case 113:
      mapped = 206;
      break;
  case 114:
      mapped = 114;
      break;
  case 115:
      mapped = 158;
      break;
  case 116:
      mapped = 121;
      break;
  case 117:
      mapped = 233;
      break;
  case 118:
      mapped = 244;
      break;
  case 119:
      mapped = 150;
      break;
  case 120:
      mapped = 94;
      break;
  case 121:
      mapped = 203;
      break;
  case 122:
      mapped = 227;
      break;
  case 123:
      mapped = 240;
      break;
  case 124:
      mapped = 143;
      break;
  case 125:
      mapped = 197;
      break;
  case 126:
      mapped = 62;
      break;
  case 127:
      mapped = 186;
      break;
  case 128:
      mapped = 188;
      break;
  case 129:
      mapped = 205;
      break;
  case 130:
      mapped = 234;
      break;
  case 131:
      mapped = 52;
      break;
  case 132:
      mapped = 113;
      break;
  case 133:
      mapped = 144;
      break;
  case 134:
      mapped = 174;
      break;
  case 135:
      mapped = 36;
      break;
  case 136:
      mapped = 128;
      break;
  case 137:
      mapped = 191;
      break;
  case 138:
      mapped = 189;
      break;
  case 139:
      mapped = 40;
      break;
  case 140:
      mapped = 199;
      break;
  case 141:
      mapped = 136;
      break;
  case 142:
      mapped = 80;
      break;
  case 143:
      mapped = 61;
      break;
  case 144:
      mapped = 92;
      break;
  case 145:
      mapped = 198;
      break;
  case 146:
      mapped = 51;
      break;
  case 147:
      mapped = 182;
      break;
  case 148:
      mapped = 193;
      break;
  case 149:
      mapped = 110;
      break;
  case 150:
      mapped = 253;
      break;
  case 151:
      mapped = 243;
      break;
  case 152:
      mapped = 237;
      break;
  case 153:
      mapped = 202;
      break;
  case 154:
      mapped = 54;
      break;
  case 155:
      mapped = 97;
      break;
  case 156:
      mapped = 123;
      break;
  case 157:
      mapped = 83;
      break;
  case 158:
      mapped = 163;
      break;
  case 159:
      mapped = 103;
      break;
  case 160:
      mapped = 154;
      break;
  case 161:
      mapped = 109;
      break;
  case 162:
      mapped = 220;
      break;
  case 163:
      mapped = 66;
      break;
  case 164:
      mapped = 26;
      break;
  case 165:
      mapped = 98;
      break;
  case 166:
      mapped = 214;
      break;
  case 167:
      mapped = 91;
      break;
  case 168:
      mapped = 49;
      break;
  case 169:
      mapped = 47;
      break;
  case 170:
      mapped = 133;
      break;
  case 171:
      mapped = 248;
      break;
  case 172:
      mapped = 119;
      break;
  case 173:
      mapped = 77;
      break;
  case 174:
      mapped = 57;
      break;
  case 175:
      mapped = 232;
      break;
  case 176:
      mapped = 179;
      break;
  case 177:
      mapped = 4;
      break;
  case 178:
      mapped = 19;
      break;
  case 179:
      mapped = 195;
      break;
  case 180:
      mapped = 131;
      break;
  case 181:
      mapped = 31;
      break;
  case 182:
      mapped = 43;
      break;
  case 183:
      mapped = 185;
      break;
  case 184:
      mapped = 164;
      break;
  case 185:
      mapped = 178;
      break;
  case 186:
      mapped = 210;
      break;
  case 187:
      mapped = 235;
      break;
  case 188:
      mapped = 16;
      break;
  case 189:
      mapped = 218;
      break;
  case 190:
      mapped = 85;
      break;
  case 191:
      mapped = 184;
      break;
  case 192:
      mapped = 161;
      break;
  case 193:
      mapped = 153;
      break;
  case 194:
      mapped = 175;
      break;
  case 195:
      mapped = 41;
      break;
  case 196:
      mapped = 149;
      break;
  case 197:
      mapped = 140;
      break;
  case 198:
      mapped = 23;
      break;
  case 199:
      mapped = 223;
      break;
  case 200:
      mapped = 34;
      break;
  case 201:
      mapped = 9;
      break;
  case 202:
      mapped = 50;
      break;
  case 203:
      mapped = 104;
      break;
  case 204:
      mapped = 89;
      break;
  case 205:
      mapped = 255;
      break;
  case 206:
      mapped = 13;
      break;
  case 207:
      mapped = 139;
      break;
  case 208:
      mapped = 88;
      break;
  case 209:
      mapped = 10;
      break;
  case 210:
      mapped = 86;
      break;
  case 211:
      mapped = 74;
      break;
  case 212:
      mapped = 245;
      break;
  case 213:
      mapped = 106;
      break;
  case 214:
      mapped = 246;
      break;
  case 215:
      mapped = 222;
      break;
  case 216:
      mapped = 69;
      break;
  case 217:
      mapped = 79;
      break;
  case 218:
      mapped = 180;
      break;
  case 219:
      mapped = 239;
      break;
  case 220:
      mapped = 247;
      break;
  case 221:
      mapped = 208;
      break;
  case 222:
      mapped = 120;
      break;
  case 223:
      mapped = 28;
      break;
  case 224:
      mapped = 134;
      break;
  case 225:
      mapped = 226;
      break;
  case 226:
      mapped = 12;
      break;
  case 227:
      mapped = 46;
      break;
  case 228:
      mapped = 60;
      break;
  case 229:
      mapped = 225;
      break;
  case 230:
      mapped = 101;
      break;
  case 231:
      mapped = 58;
      break;
  case 232:
      mapped = 204;
      break;
  case 233:
      mapped = 230;
      break;
  case 234:
      mapped = 169;
      break;
  case 235:
      mapped = 229;
      break;
  case 236:
      mapped = 29;
      break;
  case 237:
      mapped = 196;
      break;
  case 238:
      mapped = 200;
      break;
  case 239:
      mapped = 100;
      break;
  case 240:
      mapped = 116;
      break;
  case 241:
      mapped = 147;
      break;
  case 242:
      mapped = 141;
      break;
  case 243:
      mapped = 124;
      break;
  case 244:
      mapped = 67;
      break;
  case 245:
      mapped = 81;
      break;
  case 246:
      mapped = 84;
      break;
  case 247:
      mapped = 48;
      break;
  case 248:
      mapped = 228;
      break;
  case 249:
      mapped = 251;
      break;
  case 250:
      mapped = 78;
      break;
  case 251:
      mapped = 44;
      break;
  case 252:
      mapped = 159;
      break;
  case 253:
      mapped = 11;
      break;
  case 254:
      mapped = 148;
      break;
  default:
    mapped = 172;
  }
  int keyValue = mapped;
  int t2 = (seed & 255) - keyValue;
  if (t2 < 0) t2 += 256;
  int t3 = ((seed & 0xffff) >>> 8) - keyValue;
  if (t3 < 0) t3 += 256;
  for(int i = 0; i < decoded.length; i++) {
  if ((i % 2) == 0) {
    decoded[i] ^= t2;
    t2 = (t2 >>> 3 | t2 << 5) ^ (int) decoded[i];
    t2 &= 255;
  } else {
    decoded[i] ^= t3;
    t3 = (t3 >>> 3 | t3 << 5) ^ (int) decoded[i];
    t3 &= 255;
  }
  }
  decodedStrings[index] = new String(decoded).intern();
  }
  return decodedStrings[index];
  }
  private static final String stringTable[];
}
