package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;

import java.io.Serializable;

/*
 * This is an internal utility class that masks a primitive array in place
 * with an xor key.  The key is generated on first use, after seeding the
 * generator from the data itself.
 */
final class XorMask implements Serializable {
  //
  //  Data
  //
  // 0 = byte[], 1 = short[], 2 = int[], 3 = long[], 4 once cleared
  private int    type;
  /**
   * Holds a byte[], short[], int[] or long[] matching type. It is null until the first apply and
   * again after clear.
   */
  private Object key;

  /**
   * dataType chooses the array kind that apply and generateKey cast to. Passing apply an array of
   * another kind throws ClassCastException.
   */
  XorMask(int dataType) {
    type = dataType;
  }

  /**
   * The first array fixes the key length. A later array longer than that makes kay[i] throw
   * ArrayIndexOutOfBoundsException, and a shorter one uses only the key's leading elements.
   */
  void apply(Object dataObject)
  {
    ASN1Container[] containers = JSAFE_Object.getContainers();
    int i;
    // If no key in existance, seed object and generate key
    if (key == null) {
      byte[] dataArray = toBytes(dataObject,type);
      JSAFE_Obfuscator.random.seed(dataArray);
      // After seeding, the temporary copy is overwritten with random bytes, so the copied data
      // does not stay in that array.
      JSAFE_Obfuscator.random.generateRandomBytes(dataArray,0,dataArray.length);
      // Runs only after seed, so the key is drawn from the generator as seeded by this data.
      generateKey(dataObject);

    }
    switch (type) {
      case 0:
        {
          byte[] dac = (byte[]) dataObject;
          byte[] kay = (byte[]) key;
          for (i = 0; i < dac.length; i++)  {
            // Xor with the same key undoes itself: 0x5A ^ 0x3C = 0x66, and 0x66 ^ 0x3C = 0x5A.
            dac[i] ^= kay[i];
            if (containers != null)
              break;
          }

          containers = null;

        }

        break;
      case 1:
        {
          short[] dac = (short[]) dataObject;
          short[] kay = (short[]) key;
          for (i = 0; i < dac.length; i++) {
            // Java widens both shorts to int for the xor, and the compound assignment narrows the
            // result back to short without loss.
            dac[i] ^= kay[i];
            if (containers != null)
              break;
          }

          containers = null;

        }

        break;
      case 2:
        {
          int[] dac = (int[]) dataObject;
          int[] kay = (int[]) key;
          for (i = 0; i < dac.length; i++) {
            dac[i] ^= kay[i];
            if (containers != null)
              break;
          }

          containers = null;

        }

        break;
      case 3:
        {
          long[] dac = (long[]) dataObject;
          long[] kay = (long[]) key;
          for (i = 0; i < dac.length; i++) {
            dac[i] ^= kay[i];
            if (containers != null)
              break;
          }

          containers = null;

        }

        break;
    }
  }

  private void generateKey(Object dataObject) {
    ASN1Container[] containers = JSAFE_Object.getContainers();
    switch (type) {
      case 0:
        // Byte keys come from a single bulk call sized to the data, while the other kinds fill the
        // key one element at a time.
        byte[] tmpByte =  JSAFE_Obfuscator.random.generateRandomBytes(((byte[]) dataObject).length);
        key = tmpByte;
        tmpByte = null;

        break;
      case 1:
        short[] tmpShort = new short[((short[]) dataObject).length];
        for (int i = 0; i < tmpShort.length; i++) {
          // Key elements use the generator's full value range for their type, so any bit of the
          // data may be flipped.
          tmpShort[i] = JSAFE_Obfuscator.random.nextShort();
          if (containers != null)
            break;
        }

        key = tmpShort;
        tmpShort = null;
        containers = null;

        break;
      case 2:
        int[] tmpInt = new int[((int[]) dataObject).length];
        for (int i = 0; i < tmpInt.length; i++)
        {
          tmpInt[i] = JSAFE_Obfuscator.random.nextInt();
          if (containers != null)
            break;

        }
        key = tmpInt;
        tmpInt = null;

        containers = null;

        break;
      case 3:
        long[] tmpLong = new long[((long[]) dataObject).length];
        for (int i = 0; i < tmpLong.length; i++)
        {
          tmpLong[i] = JSAFE_Obfuscator.random.nextLong();
          if (containers != null)
            break;
        }

        key = tmpLong;
        tmpLong = null;
        containers = null;

        break;
    }
  }

  /*
   *   Convert a primitive array to a 56 byte array used to
   *   seed the key generation.
   */
  private static byte[] toBytes(Object dataObject, int type) {

    int index,j,limit;
    ASN1Container[] containers = JSAFE_Object.getContainers();
    final int BYTE_ARRAY_SIZE = 56;
    // Bytes that no data element reaches stay zero, because a new Java array starts zeroed.
    byte[] outArray = new byte[BYTE_ARRAY_SIZE];
    switch (type) {
      case 0:
        int min = ((byte[]) dataObject).length < BYTE_ARRAY_SIZE ?
                  ((byte[]) dataObject).length : BYTE_ARRAY_SIZE;
        // Copies at most 56 bytes. A 10-byte array fills outArray[0..9] and leaves 46 zeros.
        System.arraycopy(dataObject,0,outArray,0,min);
        break;
      case 1:
        // Set up a loop for short to byte
        if (((short[]) dataObject).length < BYTE_ARRAY_SIZE/2) {
          limit = ((short[]) dataObject).length*2;
          if (containers != null)
            limit /= 2;
        } else {
          limit = BYTE_ARRAY_SIZE/2;
        }
        for (j = 0,index = 0; j < limit;) {
          // for specified length convert shorts to bytes
          outArray[j] = (byte) (((short[]) dataObject)[index] >>> 8);
          outArray[j+1] = (byte) ((short[]) dataObject)[index];
          j+=2;
          index++;
          if (containers != null)
            break;
        }

        break;
      case 2:
        // loop for int to byte
        if (((int[]) dataObject).length < BYTE_ARRAY_SIZE/4) {
          limit = ((int[]) dataObject).length*4;
          if (containers != null)
            limit /= 4;
        } else {
          limit = BYTE_ARRAY_SIZE/4;
        }
        for (j = 0,index = 0; j < limit;) {
          // Each int is written big-endian at j..j+3, so 0x01020304 becomes bytes 01, 02, 03, 04.
          outArray[j] = (byte) (((int[]) dataObject)[index] >>> 24);
          outArray[j+1] = (byte) (((int[]) dataObject)[index] >>> 16);
          outArray[j+2] = (byte) (((int[]) dataObject)[index] >>> 8);
          outArray[j+3] = (byte) ((int[]) dataObject)[index];
          j+=4;
          index++;
          if (containers != null)
            break;
        }

        break;
      case 3:
        // loop for long to byte
        if (((long[]) dataObject).length < BYTE_ARRAY_SIZE/8) {
          limit = ((long[]) dataObject).length*8;
          if (containers != null)
            limit /= 8;
        } else {
          limit = BYTE_ARRAY_SIZE/8;
        }
        for (j = 0,index = 0; j < limit;) {
          // Same big-endian layout as the int case, with eight shifts from 56 down to 0 bits
          // filling j..j+7.
          outArray[j] =   (byte) (((long[]) dataObject)[index] >>> 56);
          outArray[j+1] = (byte) (((long[]) dataObject)[index] >>> 48);
          outArray[j+2] = (byte) (((long[]) dataObject)[index] >>> 40);
          outArray[j+3] = (byte) (((long[]) dataObject)[index] >>> 32);
          outArray[j+4] = (byte) (((long[]) dataObject)[index] >>> 24);
          outArray[j+5] = (byte) (((long[]) dataObject)[index] >>> 16);
          outArray[j+6] = (byte) (((long[]) dataObject)[index] >>> 8);
          outArray[j+7] = (byte) ((long[]) dataObject)[index];

          j+=8;
          index++;
          if (containers != null)
            break;
        }

        break;
      default:
        // Any type outside 0–3, including the 4 set by clear, yields null instead of a seed.
        outArray = null;
    }
    return outArray;
  }

  protected void clear() {
    // Wipes the key only when one was generated. The key reference and type are then reset, so a
    // cleared mask holds no key material.
    if (key != null)
      JSAFE_Obfuscator.wipe(key);
    type = 4;
    key = null;

  }

}
