/*
 * Holds DSA-style domain parameters p, q and g. They are set from raw big-endian byte arrays or
 * DER data, or generated from a bit size and a SecureRandom. The setting paths wipe the current
 * values first. Generation needs generateInit or generateFIPSInit to move state to STATE_READY
 * before generate fills the arrays through JA_PQGGen. Getters return copies or bi.a DER encodings,
 * and return an empty array until p, q and g are all present. Serialization swaps the generator
 * for its saved state and rebuilds it on read; decodeString unmasks message and format strings on
 * demand.
 */
package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;

public class JA_DSAParameters extends JSAFE_Parameters
  implements ab, Cloneable, Serializable
{
  /**
   * Bit lengths of the magnitudes. setParameters derives them from the stored bytes, and
   * initParams sets them as requested sizes before generate allocates arrays from them.
   */
  protected int pBits;
  protected int qBits;
  protected byte[] p;
  protected byte[] q;
  protected byte[] g;
  /**
   * cofactor, seed and counter are filled only by the generation path that receives them. Being
   * transient, they are null after deserialization, so getParameterDataWithCounter then returns an
   * empty result.
   */
  protected transient byte[] cofactor;

  protected transient byte[] seed;

  transient int[] counter;

  protected SecureRandom random;

  /**
   * randomState and randomAlgorithm are non-null only while writeObject serializes or readObject
   * restores; at all other times they are wiped and cleared.
   */
  protected byte[] randomState;

  protected String randomAlgorithm;

  /**
   * Arithmetic implementation handed to JA_PQGGen. When unset, ensureIntegerClass fills it from
   * ac.a() on the first generate.
   */
  protected Class integerClass;

  /**
   * STATE_NEW after construction or clearSensitiveData; STATE_READY only after initParams
   * succeeds. generate and generateReInit both require STATE_READY.
   */
  protected int state = STATE_NEW;
  protected static final int STATE_NEW = 1;
  protected static final int STATE_READY = 2;
  /**
   * Once set by generateFIPSInit it stays set, because clearSensitiveData does not reset it, so
   * later generate calls keep taking the cofactor/seed path.
   */
  protected boolean fipsMode;

  /**
   * Both arrays hold 29 slots, and the index computed in decodeString selects a slot in each;
   * decodedStrings starts empty and caches results.
   */
  private static final String[] encodedStrings;
  private static final String[] decodedStrings;

  static
  {
    // Two packed tables; every entry is preceded by its length character and
    // its characters are masked with a per-table key and their position.
    String[] table = new String[29];
    // count is the next free slot in table, shared across both segments.
    int count = 0;
    for (int segment = 0; segment < 2; segment++) {
      String packed = "";
      int packedLength = packed.length();
      int partLength = (segment == 0) ? 44 : 23;
      int key = (segment == 0) ? 107 : 21;
      int pos = -1;
      while (packedLength > 0) {
        pos++;
        char[] chars = packed.substring(pos, pos + partLength).toCharArray();
        // The first character is always unmasked, even for an empty entry.
        for (int j = 0; j == 0 || j < chars.length; j++) {
          int mask;
          switch (j % 7) {
          case 0: mask = 112; break;
          case 1: mask = 110; break;
          case 2: mask = 48; break;
          case 3: mask = 81; break;
          case 4: mask = 57; break;
          case 5: mask = 56; break;
          default: mask = 100; break;
          }
          chars[j] = (char)(chars[j] ^ (key ^ mask));
        }
        table[count++] = new String(chars).intern();
        pos += partLength;
        if (pos >= packedLength) {
          break;
        }
        partLength = packed.charAt(pos);
      }
    }
    encodedStrings = table;
    decodedStrings = new String[29];
  }

  public String getAlgorithm()
  {
    return decodeString(-16572, -26252);
  }

  public String[] getSupportedSetFormats()
  {
    return new String[] { decodeString(-16576, -8392), decodeString(-16555, 20018), decodeString(-16563, -29147) };
  }

  /**
   * Advertises the output formats only when all three values are present, matching
   * getParameterData, which returns an empty array in that same case.
   */
  public String[] getSupportedGetFormats()
  {
    if ((this.p != null) && (this.q != null) && (this.g != null)) {
      return new String[] { decodeString(-16576, -8392), decodeString(-16555, 20018), decodeString(-16563, -29147) };
    }

    return new String[0];
  }

  /**
   * Builds a DER algorithm identifier from p, q and g through bi.a. The requested name is first
   * normalised: one recognised name is replaced by another, and a name matching the third string
   * becomes null. A null name goes to bi.a unchanged.
   */
  public byte[] getDERAlgorithmID(String name) throws JSAFE_UnimplementedException
  {
    ASN1Container[] arrayOfASN1Container = JSAFE_Object.a_3();
    if ((this.p == null) || (this.q == null) || (this.g == null)) {
      throw new JSAFE_UnimplementedException(decodeString(-16546, -1467));
    }
    if (name != null) {
      if (name.compareTo(decodeString(-16545, 8900)) == 0) {
        name = decodeString(-16553, 26911);
        if ((arrayOfASN1Container != null) && (name.compareTo(decodeString(-16548, -21805)) == 0)) {
          name = null;
        }
      }
      else if (name.compareTo(decodeString(-16548, -21805)) == 0) {
        name = null;
      }
    }
    return bi.a(name, this.p, this.q, this.g);
  }

  /**
   * Parsing is delegated to bi.a with this object as the target. setParameterData(String,
   * byte[][]) checks afterwards that p, q and g were all filled.
   */
  public void setDERData(byte[] s, int keySize) throws JSAFE_UnimplementedException
  {
    bi.a(this, s, keySize);
  }

  /**
   * Lazily picks the default arithmetic class, so one chosen earlier through setIntegerClass is
   * kept.
   */
  protected void ensureIntegerClass()
  {
    if (this.integerClass == null)
      this.integerClass = ac.a();
  }

  public void setIntegerClass(Class sClass)
    throws JSAFE_InvalidArithmeticException
  {
    try
    {
      // The trial instance only proves that the class can be built with a no-arg constructor and
      // cast to JCMPInteger. A failed cast throws ClassCastException, which is not caught here.
      JCMPInteger testObj = (JCMPInteger)sClass.newInstance();
    } catch (InstantiationException e) {
      throw new JSAFE_InvalidArithmeticException(decodeString(-16573, -22419));
    }
    catch (IllegalAccessException iae) {
      throw new JSAFE_InvalidArithmeticException(decodeString(-16574, 30249));
    }
    this.integerClass = sClass;
  }

  /**
   * Dispatches on the format name. The two DER formats take exactly one encoded element; one other
   * name takes the three raw arrays; any other name is rejected. A null format name fails on
   * equals before any check.
   */
  public void setParameterData(String iDce, byte[][] param)
    throws JSAFE_InputException, JSAFE_UnimplementedException
  {
    // Existing values are wiped before the input is examined, so a rejected input still leaves the
    // object cleared.
    clearSensitiveData();

    if ((iDce.equals(decodeString(-16555, 20018))) || (iDce.equals(decodeString(-16563, -29147))))
    {
      if (param.length != 1) {
        throw new JSAFE_InputException(decodeString(-16554, -21431));
      }
      setDERData(param[0], 0);
      if ((this.p == null) || (this.q == null) || (this.g == null))
        throw new JSAFE_InputException(decodeString(-16551, -24199));
    }
    else {
      // Raw arrays go through the byte[][] overload, which applies all range checks.
      if (iDce.compareTo(decodeString(-16560, 20271)) == 0) {
        setParameterData(param);
        return;
      }
      throw new JSAFE_UnimplementedException(decodeString(-16569, 394));
    }
  }

  /**
   * Expects exactly three arrays in the order p, q, g. Passing -1 as maxBits disables the extra
   * upper limit, leaving only the fixed 512..4096 range.
   */
  public void setParameterData(byte[][] param)
    throws JSAFE_InputException
  {
    if ((param == null) || (param.length != 3)) {
      throw new JSAFE_InputException(decodeString(-16566, 5309));
    }

    setParameters(-1, param[0], 0, param[0].length, param[1], 0, param[1].length, param[2], 0, param[2].length);
  }

  /**
   * Copies each value without its leading zero bytes and then validates it. p must be 512 to 4096
   * bits (and at most maxBits unless that is -1), q exactly 160 bits, and g below p. The inputs
   * are copied, never kept by reference.
   */
  void setParameters(int maxBits, byte[] pData, int pOff, int pLen, byte[] qData, int qOff, int qLen, byte[] gData, int gOff, int gLen)
    throws JSAFE_InputException
  {
    ASN1Container[] arrayOfASN1Container = JSAFE_Object.a_3();
    clearSensitiveData();

    // Leading zero bytes are skipped before each value is copied.
    while (pData[pOff] == 0) {
      pLen--;
      pOff++;
      if (arrayOfASN1Container != null) {
        break;
      }
    }
    this.p = new byte[pLen];
    System.arraycopy(pData, pOff, this.p, 0, pLen);
    // Bit length is the byte count times 8, minus the leading zero bits of the first byte; after
    // the zero bytes are stripped that byte is non-zero, so the loop ends. Example: 64 bytes
    // starting 0x7F gives 512 - 1 = 511 bits, which the check below rejects.
    this.pBits = (this.p.length * 8);
    int mask = this.p[0] & 0xFF;
    for (int j = mask & 0x80; 
      j == 0; 
      j = mask & 0x80)
    {
      this.pBits -= 1;
      mask <<= 1;
      if (arrayOfASN1Container != null)
      {
        break;
      }
    }

    if ((maxBits != -1) && (this.pBits > maxBits)) {
      throw new JSAFE_InputException(decodeString(-16549, -17967));
    }

    if ((this.pBits < 512) || (this.pBits > 4096))
      throw new JSAFE_InputException(decodeString(-16552, 6450));
    while (qData[qOff] == 0) {
      qLen--;
      qOff++;
      if (arrayOfASN1Container != null) {
        break;
      }
    }
    this.q = new byte[qLen];
    System.arraycopy(qData, qOff, this.q, 0, qLen);
    this.qBits = (this.q.length * 8);
    mask = this.q[0] & 0xFF;
    for (int j = mask & 0x80; 
      j == 0; 
      j = mask & 0x80)
    {
      this.qBits -= 1;
      mask <<= 1;
      if (arrayOfASN1Container != null)
      {
        break;
      }
    }

    // Only an exact 160-bit q passes; a 20-byte q whose first byte is below 0x80 counts as fewer
    // bits and fails.
    if ((this.qBits < 160) || (this.qBits > 160)) {
      throw new JSAFE_InputException(decodeString(-16568, -21476));
    }
    while (gData[gOff] == 0) {
      gLen--;
      gOff++;
      if (arrayOfASN1Container != null) {
        break;
      }
    }
    this.g = new byte[gLen];
    System.arraycopy(gData, gOff, this.g, 0, gLen);

    // Comparing lengths first is valid because leading zeros were stripped from both values, so a
    // longer g is numerically larger.
    if (this.g.length > this.p.length) {
      throw new JSAFE_InputException(decodeString(-16558, -19850));
    }

    // g must be smaller than p.
    if (this.g.length == this.p.length)
    {
      // The scan runs from the most significant byte. The first byte where g is lower proves g <
      // p; a higher byte proves g > p.
      int i = 0;
      while (i < this.g.length) {
        if ((this.g[i] & 0xFF) < (this.p[i] & 0xFF)) {
          break;
        }
        if ((this.g[i] & 0xFF) > (this.p[i] & 0xFF)) {
          throw new JSAFE_InputException(decodeString(-16575, 21507));
        }
        i++;
        if (arrayOfASN1Container != null) {
          break;
        }
      }
      // Reaching the end means every byte matched, so g equals p, which is rejected like g > p.
      if (i >= this.g.length)
      {
        throw new JSAFE_InputException(decodeString(-16575, 21507));
      }
    }
  }

  /**
   * Returns either DER encodings made by bi.a (one with a null name, one with a fixed name) or the
   * raw copies, wrapped in a one- or three-element array. An unknown format throws.
   */
  public byte[][] getParameterData(String oDce)
    throws JSAFE_UnimplementedException
  {
    if ((this.p == null) || (this.q == null) || (this.g == null)) {
      return new byte[0][];
    }

    if (oDce.compareTo(decodeString(-16555, 20018)) == 0) {
      byte[] data = bi.a(null, this.p, this.q, this.g);
      return new byte[][] { data };
    }if (oDce.compareTo(decodeString(-16563, -29147)) == 0) {
      byte[] data = bi.a(decodeString(-16571, 31110), this.p, this.q, this.g);
      return new byte[][] { data };
    }if (oDce.compareTo(decodeString(-16576, -8392)) == 0) {
      return getParameterData();
    }
    throw new JSAFE_UnimplementedException(decodeString(-16570, 8721));
  }

  public byte[][] getParameterData()
  {
    if ((this.p == null) || (this.q == null) || (this.g == null)) {
      return new byte[0][];
    }
    // Fresh copies keep callers from altering the stored parameters through the returned arrays.
    byte[] data1 = new byte[this.p.length];
    System.arraycopy(this.p, 0, data1, 0, this.p.length);
    byte[] data2 = new byte[this.q.length];
    System.arraycopy(this.q, 0, data2, 0, this.q.length);
    byte[] data3 = new byte[this.g.length];
    System.arraycopy(this.g, 0, data3, 0, this.g.length);

    return new byte[][] { data1, data2, data3 };
  }

  /**
   * Returns p, q, g, cofactor and seed as clones in that order, and writes the generation counter
   * into counter[0], so the caller must pass an array of at least one element. Without a seed and
   * cofactor from generation the result is empty and counter is left untouched.
   */
  public byte[][] getParameterDataWithCounter(int[] counter)
  {
    if ((this.p == null) || (this.q == null) || (this.g == null) || 
      (this.cofactor == null) || (this.seed == null)) {
      return new byte[0][];
    }
    counter[0] = this.counter[0];
    return new byte[][] { this.p.clone(), this.q.clone(), this.g.clone(), this.cofactor.clone(), this.seed.clone() };
  }

  public void generateInit(int[] keySize, SecureRandom random)
    throws JSAFE_InvalidParameterException
  {
    generateInit(keySize, random, null);
  }

  /**
   * The sessions argument is ignored; both overloads behave the same.
   */
  public void generateInit(int[] keySize, SecureRandom random, JSAFE_Session[] sessions)
    throws JSAFE_InvalidParameterException
  {
    initParams(keySize, random);
  }

  public void generateFIPSInit(int[] keySize, SecureRandom random)
    throws JSAFE_InvalidParameterException
  {
    this.fipsMode = true;
    initParams(keySize, random);
  }

  /**
   * Validates the requested size and records the sizes; no parameters are produced until generate.
   * A null random keeps any generator stored earlier, and if none is stored the call fails after
   * pBits is already set.
   */
  private void initParams(int[] keySize, SecureRandom random)
    throws JSAFE_InvalidParameterException
  {
    clearSensitiveData();

    if (random != null) {
      this.random = random;
    }
    // keySize must hold exactly one value, the bit length of p.
    if ((keySize == null) || (keySize.length != 1)) {
      throw new JSAFE_InvalidParameterException(decodeString(-16557, -6757));
    }

    int k = keySize[0];
    if (CryptoJ.getMode() == 0) {
      // Both mode branches apply the same rule and differ only in the message: at least 512 bits
      // and a multiple of 64. Example: 1024 passes; 1000 fails because 1000 % 64 is 40. No upper
      // limit is applied here.
      if ((k < 512) || (k % 64 != 0)) {
        throw new JSAFE_InvalidParameterException(decodeString(-16567, -23393));
      }

    }
    else if ((k < 512) || (k % 64 != 0)) {
      throw new JSAFE_InvalidParameterException(decodeString(-16547, -3734));
    }

    this.pBits = k;

    if (this.random == null) {
      throw new JSAFE_InvalidParameterException(decodeString(-16565, -31693));
    }
    // q is always 160 bits, whatever size p has.
    this.qBits = 160;

    if (random != null) {
      this.random = random;
    }
    // Only a fully validated request reaches STATE_READY, so generate cannot run with unchecked
    // sizes.
    this.state = STATE_READY;
  }

  public void generateReInit()
    throws JSAFE_InvalidUseException
  {
    if (this.state != STATE_READY) {
      throw new JSAFE_InvalidUseException(decodeString(-16559, 29514));
    }

    // Drops the current p, q and g while keeping the sizes, the generator and STATE_READY, so the
    // next generate call starts from the same request.
    this.p = (this.q = this.g = null);
  }

  public void generate()
    throws JSAFE_InvalidUseException
  {
    ASN1Container[] arrayOfASN1Container = JSAFE_Object.a_3();
    if (this.state != STATE_READY) {
      throw new JSAFE_InvalidUseException(decodeString(-16556, 29000));
    }

    ensureIntegerClass();

    // Byte sizes round bit lengths up. Example: pBits 1024 gives 128 bytes for p, g and cofactor,
    // and qBits 160 gives 20 bytes for q; the seed is a fixed 20 bytes.
    int sz = (this.pBits + 7) / 8;
    this.p = new byte[sz];
    int qSize = (this.qBits + 7) / 8;
    this.q = new byte[qSize];
    this.g = new byte[sz];
    this.cofactor = new byte[sz];
    this.counter = new int[1];
    this.seed = new byte[20];

    // This path is taken in FIPS mode or when CryptoJ.getMode() is 0, and it also returns
    // cofactor, seed and counter.
    if ((this.fipsMode) || (CryptoJ.getMode() == 0)) {
      JA_PQGGen.a(this.p, this.pBits, this.q, this.qBits, this.g, this.cofactor, this.seed, this.counter, this.random, this.integerClass);
      if (arrayOfASN1Container == null) {
        return;
      }
    }
    // This call does not receive cofactor, seed or counter, so they keep the zeroed contents
    // allocated above.
    JA_PQGGen.a(this.p, this.pBits, this.q, this.qBits, this.g, this.random, this.integerClass);
  }

  private void writeObject(ObjectOutputStream s)
    throws IOException
  {
    // The generator is swapped for its saved state around default serialization and put back
    // afterwards, so this object can still generate once writing ends.
    JSAFE_SecureRandom rng = detachRandom();
    s.defaultWriteObject();
    attachRandom(rng);
  }

  private void readObject(ObjectInputStream s)
    throws IOException
  {
    try
    {
      s.defaultReadObject();
    } catch (Exception e) {
      // Every failure, including a missing class, is reported as a plain IOException without the
      // original cause.
      throw new IOException();
    }
    // Runs after the fields are read, because it needs the deserialized randomState and
    // randomAlgorithm.
    restoreRandom();
  }

  /**
   * Detaches only a JSAFE_SecureRandom on one specific device, and returns it after recording its
   * algorithm and state. Any other generator is left in the field, so default serialization writes
   * it as is.
   */
  private JSAFE_SecureRandom detachRandom()
  {
    if (this.random == null) {
      return null;
    }
    if (!(this.random instanceof JSAFE_SecureRandom)) {
      return null;
    }
    JSAFE_SecureRandom r = (JSAFE_SecureRandom)this.random;
    if (r.getDevice().compareTo(decodeString(-16550, 11668)) != 0) {
      return null;
    }
    this.randomAlgorithm = r.getAlgorithm();
    this.randomState = r.d();
    JSAFE_SecureRandom rng = (JSAFE_SecureRandom)this.random;
    this.random = null;
    return rng;
  }

  /**
   * Zeroes and drops the temporary state written for serialization, then restores the generator
   * detachRandom returned. It does nothing when no state was recorded.
   */
  private void attachRandom(JSAFE_SecureRandom randomInput)
  {
    ASN1Container[] arrayOfASN1Container = JSAFE_Object.a_3();
    if (this.randomState == null) {
      return;
    }
    for (int i = 0; i < this.randomState.length; i++) {
      this.randomState[i] = 0;
      if (arrayOfASN1Container != null)
      {
        break;
      }
    }

    this.randomState = null;
    this.randomAlgorithm = null;

    this.random = randomInput;
  }

  private void restoreRandom() {
    ASN1Container[] arrayOfASN1Container = JSAFE_Object.a_3();
    if (this.randomState == null) {
      return;
    }
    // Rebuilds the generator from the saved algorithm name and state. The state bytes are zeroed
    // right after, so they do not persist in the object.
    this.random = JSAFE_SecureRandom.a(this.randomAlgorithm, this.randomState);
    for (int i = 0; i < this.randomState.length; i++) {
      this.randomState[i] = 0;
      if (arrayOfASN1Container != null)
      {
        break;
      }
    }

    this.randomState = null;
    this.randomAlgorithm = null;
  }

  /**
   * Deep-copies the parameter arrays and the generation outputs, but shares the generator and the
   * arithmetic class with the source. randomState and randomAlgorithm are not copied. obj.a(this)
   * is applied last.
   */
  public Object clone() throws CloneNotSupportedException
  {
    JA_DSAParameters obj = new JA_DSAParameters();

    if (this.p != null) {
      obj.p = this.p.clone();
    }

    if (this.q != null) {
      obj.q = this.q.clone();
    }

    if (this.g != null) {
      obj.g = this.g.clone();
    }

    obj.pBits = this.pBits;
    obj.qBits = this.qBits;
    obj.integerClass = this.integerClass;
    obj.state = this.state;
    obj.random = this.random;
    obj.fipsMode = this.fipsMode;
    if (this.cofactor != null) obj.cofactor = this.cofactor.clone();
    if (this.seed != null) obj.seed = this.seed.clone();
    if (this.counter != null) obj.counter = this.counter.clone();

    obj.a(this);

    return obj;
  }

  /**
   * Overwrites each sensitive array through overwrite, drops the references, and returns to
   * STATE_NEW with zero sizes. fipsMode, the generator and the arithmetic class are kept.
   */
  public void clearSensitiveData()
  {
    super.clearSensitiveData();

    overwrite(this.p);
    overwrite(this.g);
    overwrite(this.q);
    overwrite(this.cofactor);
    overwrite(this.seed);

    this.p = (this.g = this.q = null);
    this.cofactor = (this.seed = null);
    this.counter = null;
    this.pBits = (this.qBits = 0);
    this.state = STATE_NEW;
  }

  /**
   * The finally block makes sure super.finalize runs even if clearing throws.
   */
  protected void finalize()
  {
    try {
      clearSensitiveData();
    } finally {
      super.finalize();
    }
  }

  // Unmasks a packed string on first use and caches the result.
  private static String decodeString(int id, int key) {
    // The masked id becomes a table index by XOR with 0xFFFFBF51, keeping 16 bits. Example: -16572
    // is 0xFFFFBF44, and 0xBF44 ^ 0xBF51 gives index 21.
    int i = (id ^ 0xFFFFBF51) & 0xFFFF;
    // An empty slot yields an empty string instead of failing.
    if (encodedStrings[i] == null) return "";
    if (decodedStrings[i] == null) {
      char[] out = encodedStrings[i].toCharArray();
      int seed;
      // The low byte of the first stored character selects a seed from this fixed 256-entry table.
      switch (out[0] & 0xFF) {
      case 0: seed = 85; break;
      case 1: seed = 135; break;
      case 2: seed = 90; break;
      case 3: seed = 48; break;
      case 4: seed = 173; break;
      case 5: seed = 230; break;
      case 6: seed = 15; break;
      case 7: seed = 163; break;
      case 8: seed = 168; break;
      case 9: seed = 98; break;
      case 10: seed = 69; break;
      case 11: seed = 188; break;
      case 12: seed = 154; break;
      case 13: seed = 83; break;
      case 14: seed = 208; break;
      case 15: seed = 247; break;
      case 16: seed = 73; break;
      case 17: seed = 99; break;
      case 18: seed = 171; break;
      case 19: seed = 74; break;
      case 20: seed = 252; break;
      case 21: seed = 183; break;
      case 22: seed = 239; break;
      case 23: seed = 64; break;
      case 24: seed = 191; break;
      case 25: seed = 180; break;
      case 26: seed = 120; break;
      case 27: seed = 57; break;
      case 28: seed = 123; break;
      case 29: seed = 78; break;
      case 30: seed = 167; break;
      case 31: seed = 216; break;
      case 32: seed = 77; break;
      case 33: seed = 36; break;
      case 34: seed = 87; break;
      case 35: seed = 128; break;
      case 36: seed = 109; break;
      case 37: seed = 136; break;
      case 38: seed = 159; break;
      case 39: seed = 200; break;
      case 40: seed = 187; break;
      case 41: seed = 24; break;
      case 42: seed = 55; break;
      case 43: seed = 142; break;
      case 44: seed = 56; break;
      case 45: seed = 182; break;
      case 46: seed = 243; break;
      case 47: seed = 227; break;
      case 48: seed = 22; break;
      case 49: seed = 234; break;
      case 50: seed = 148; break;
      case 51: seed = 12; break;
      case 52: seed = 26; break;
      case 53: seed = 205; break;
      case 54: seed = 108; break;
      case 55: seed = 209; break;
      case 56: seed = 95; break;
      case 57: seed = 4; break;
      case 58: seed = 198; break;
      case 59: seed = 11; break;
      case 60: seed = 178; break;
      case 61: seed = 9; break;
      case 62: seed = 104; break;
      case 63: seed = 107; break;
      case 64: seed = 45; break;
      case 65: seed = 225; break;
      case 66: seed = 110; break;
      case 67: seed = 127; break;
      case 68: seed = 16; break;
      case 69: seed = 190; break;
      case 70: seed = 157; break;
      case 71: seed = 145; break;
      case 72: seed = 131; break;
      case 73: seed = 13; break;
      case 74: seed = 60; break;
      case 75: seed = 224; break;
      case 76: seed = 166; break;
      case 77: seed = 70; break;
      case 78: seed = 228; break;
      case 79: seed = 35; break;
      case 80: seed = 254; break;
      case 81: seed = 84; break;
      case 82: seed = 3; break;
      case 83: seed = 130; break;
      case 84: seed = 134; break;
      case 85: seed = 8; break;
      case 86: seed = 59; break;
      case 87: seed = 219; break;
      case 88: seed = 143; break;
      case 89: seed = 152; break;
      case 90: seed = 5; break;
      case 91: seed = 97; break;
      case 92: seed = 20; break;
      case 93: seed = 133; break;
      case 94: seed = 6; break;
      case 95: seed = 88; break;
      case 96: seed = 155; break;
      case 97: seed = 1; break;
      case 98: seed = 255; break;
      case 99: seed = 245; break;
      case 100: seed = 192; break;
      case 101: seed = 102; break;
      case 102: seed = 206; break;
      case 103: seed = 111; break;
      case 104: seed = 112; break;
      case 105: seed = 140; break;
      case 106: seed = 116; break;
      case 107: seed = 125; break;
      case 108: seed = 176; break;
      case 109: seed = 189; break;
      case 110: seed = 177; break;
      case 111: seed = 40; break;
      case 112: seed = 93; break;
      case 113: seed = 103; break;
      case 114: seed = 146; break;
      case 115: seed = 67; break;
      case 116: seed = 253; break;
      case 117: seed = 58; break;
      case 118: seed = 169; break;
      case 119: seed = 76; break;
      case 120: seed = 246; break;
      case 121: seed = 186; break;
      case 122: seed = 91; break;
      case 123: seed = 43; break;
      case 124: seed = 71; break;
      case 125: seed = 80; break;
      case 126: seed = 164; break;
      case 127: seed = 65; break;
      case 128: seed = 7; break;
      case 129: seed = 213; break;
      case 130: seed = 44; break;
      case 131: seed = 248; break;
      case 132: seed = 244; break;
      case 133: seed = 96; break;
      case 134: seed = 25; break;
      case 135: seed = 94; break;
      case 136: seed = 231; break;
      case 137: seed = 89; break;
      case 138: seed = 158; break;
      case 139: seed = 122; break;
      case 140: seed = 106; break;
      case 141: seed = 215; break;
      case 142: seed = 53; break;
      case 143: seed = 141; break;
      case 144: seed = 165; break;
      case 145: seed = 235; break;
      case 146: seed = 232; break;
      case 147: seed = 30; break;
      case 148: seed = 175; break;
      case 149: seed = 82; break;
      case 150: seed = 174; break;
      case 151: seed = 161; break;
      case 152: seed = 153; break;
      case 153: seed = 117; break;
      case 154: seed = 105; break;
      case 155: seed = 19; break;
      case 156: seed = 115; break;
      case 157: seed = 113; break;
      case 158: seed = 23; break;
      case 159: seed = 197; break;
      case 160: seed = 50; break;
      case 161: seed = 236; break;
      case 162: seed = 137; break;
      case 163: seed = 203; break;
      case 164: seed = 241; break;
      case 165: seed = 147; break;
      case 166: seed = 51; break;
      case 167: seed = 119; break;
      case 168: seed = 34; break;
      case 169: seed = 185; break;
      case 170: seed = 214; break;
      case 171: seed = 42; break;
      case 172: seed = 242; break;
      case 173: seed = 100; break;
      case 174: seed = 33; break;
      case 175: seed = 126; break;
      case 176: seed = 202; break;
      case 177: seed = 240; break;
      case 178: seed = 162; break;
      case 179: seed = 204; break;
      case 180: seed = 196; break;
      case 181: seed = 129; break;
      case 182: seed = 27; break;
      case 183: seed = 233; break;
      case 184: seed = 17; break;
      case 185: seed = 49; break;
      case 186: seed = 212; break;
      case 187: seed = 46; break;
      case 188: seed = 249; break;
      case 189: seed = 54; break;
      case 190: seed = 21; break;
      case 191: seed = 39; break;
      case 192: seed = 29; break;
      case 193: seed = 86; break;
      case 194: seed = 68; break;
      case 195: seed = 138; break;
      case 196: seed = 75; break;
      case 197: seed = 61; break;
      case 198: seed = 66; break;
      case 199: seed = 181; break;
      case 200: seed = 170; break;
      case 201: seed = 28; break;
      case 202: seed = 223; break;
      case 203: seed = 194; break;
      case 204: seed = 118; break;
      case 205: seed = 150; break;
      case 206: seed = 14; break;
      case 207: seed = 72; break;
      case 208: seed = 250; break;
      case 209: seed = 121; break;
      case 210: seed = 47; break;
      case 211: seed = 222; break;
      case 212: seed = 144; break;
      case 213: seed = 41; break;
      case 214: seed = 229; break;
      case 215: seed = 92; break;
      case 216: seed = 220; break;
      case 217: seed = 31; break;
      case 218: seed = 156; break;
      case 219: seed = 218; break;
      case 220: seed = 38; break;
      case 221: seed = 238; break;
      case 222: seed = 124; break;
      case 223: seed = 114; break;
      case 224: seed = 251; break;
      case 225: seed = 172; break;
      case 226: seed = 32; break;
      case 227: seed = 193; break;
      case 228: seed = 201; break;
      case 229: seed = 199; break;
      case 230: seed = 132; break;
      case 231: seed = 139; break;
      case 232: seed = 207; break;
      case 233: seed = 184; break;
      case 234: seed = 151; break;
      case 235: seed = 0; break;
      case 236: seed = 237; break;
      case 237: seed = 81; break;
      case 238: seed = 226; break;
      case 239: seed = 217; break;
      case 240: seed = 160; break;
      case 241: seed = 18; break;
      case 242: seed = 2; break;
      case 243: seed = 221; break;
      case 244: seed = 211; break;
      case 245: seed = 79; break;
      case 246: seed = 179; break;
      case 247: seed = 195; break;
      case 248: seed = 37; break;
      case 249: seed = 62; break;
      case 250: seed = 210; break;
      case 251: seed = 52; break;
      case 252: seed = 10; break;
      case 253: seed = 149; break;
      case 254: seed = 101; break;
      default: seed = 63; break;
      }
      // Two running keys come from the low and high bytes of the call's key, each reduced by the
      // seed modulo 256. Example: key -26252 is 0x9974 in 16 bits, giving low byte 116 for even
      // and 153 for odd before the seed is subtracted.
      int even = (key & 0xFF) - seed;
      if (even < 0) {
        even += 256;
      }
      int odd = ((key & 0xFFFF) >>> 8) - seed;
      if (odd < 0) {
        odd += 256;
      }
      for (int cnt = 0; cnt < out.length; cnt++) {
        if (cnt % 2 == 0) {
          out[cnt] = (char)(out[cnt] ^ even);
          // Each key is rotated right by 3 within 8 bits and mixed with the character just
          // unmasked, so every character depends on all earlier ones at the same parity.
          even = ((even >>> 3 | even << 5) ^ out[cnt]) & 0xFF;
        }
        else {
          out[cnt] = (char)(out[cnt] ^ odd);
          odd = ((odd >>> 3 | odd << 5) ^ out[cnt]) & 0xFF;
        }
      }
      // Unmasked once per slot; later calls return the cached interned string.
      decodedStrings[i] = new String(out).intern();
    }
    return decodedStrings[i];
  }
}
