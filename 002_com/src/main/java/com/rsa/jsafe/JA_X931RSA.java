/*
 * Wraps the inherited RSA engine so that its output block is post-processed in the X9.31 manner,
 * and limits the accepted digest and padding objects to JA_SHA1 and JA_X931Pad instances. Both
 * block-producing a(...) overloads first let the superclass fill the output. They then read those
 * e bytes into a JCMPInteger made from the class held in a, subtract it from i[0], and may write
 * the difference over the same bytes. Serialization is customised: writeObject temporarily takes a
 * matching JSAFE_SecureRandom out of b, keeping its algorithm in d and its bytes in c, and
 * readObject rebuilds b from those two fields. Strings returned by d() and m() come from a small
 * table that the static initializer fills and decodeString decodes on first use.
 */
package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Relies on inherited state: a is a Class used to create JCMPInteger instances, e is the block
 * length in bytes, i is an array whose first element is the value blocks are subtracted from, and
 * b, c and d hold the random source and its saved form during serialization.
 */
final class JA_X931RSA
    extends JA_RSA implements ae, ab
{

    public JA_X931RSA()
    {
    }

    /**
     * Runs the no-argument constructor first and then passes the int array to the inherited
     * a(int[]); any JSAFE_InvalidParameterException from that call escapes the constructor.
     */
    public JA_X931RSA(int ai[])
        throws JSAFE_InvalidParameterException
    {
        this();
        a(ai);
    }

    public String d()
    {
        // The seed 25658 XORed with 0x643a is 0, so this reads slot 0 of the string table.
        return decodeString(25658, -13893);
    }

    public String m()
    {
        // The seed 25656 XORed with 0x643a is 2, so this reads slot 2 of the string table.
        return decodeString(25656, 15721);
    }

    // Intentionally empty.
    public void a(byte abyte0[], int i)
    {
    }

    public boolean a(f digest)
    {
        // Returns true for JA_SHA1 instances (including subclasses) and false for anything else,
        // null included, because instanceof is false for null.
        return (digest instanceof JA_SHA1);
    }

    public boolean a(ag ag1)
    {
        // Same rule as the digest check: true for a JA_X931Pad or a subclass of it, false for
        // other padding objects and for null.
        return ag1 instanceof JA_X931Pad;
    }

    // X9.31: a block whose last nibble is not 0xC is replaced by i[0] minus the block.
    public int a(byte abyte0[], int i, byte abyte1[], int j)
    {


        // The superclass writes e bytes into abyte1 starting at j; its return value is handed back
        // unchanged unless the replacement below fails.
        int result = super.a(abyte0, i, abyte1, j);

        // e + j - 1 is the last byte of the block just written; masking it with 0x0F keeps its low
        // nibble, so 0x3C gives 12 and leaves the block as is, while 0x35 gives 5 and triggers the
        // replacement.
        int tmp = abyte1[this.e + j - 1];
        tmp &= 0x0F;
        if (tmp !=12) {
        JCMPInteger r = null;
        JCMPInteger other = null;
        byte abyte2[] = null;
        try {
            // Both integers are created by reflection from the class in a; a reflective failure is
            // turned into a return value of 0 by the catch blocks below.
            r = (JCMPInteger) this.a.newInstance();
            other = (JCMPInteger) this.a.newInstance();
            // Reads exactly the e bytes the superclass produced, so r holds the block as an
            // unsigned integer.
            r.setValue(abyte1, j, this.e);
            this.i[0].subtract(r, other);
            // The difference is encoded at length e, the same span that was read into r, so the
            // copy below overwrites exactly the original block and nothing beyond it.
            abyte2 = other.toFixedLenOctetString(this.e);
            // A null or empty encoding is treated as a failure and reported as 0 written bytes,
            // leaving the block as the superclass left it.
            if (abyte2 == null || abyte2.length == 0) return 0;
            System.arraycopy(abyte2, 0, abyte1, j, abyte2.length);
            return result;
        } catch(InstantiationException ex) {
            return 0;
        } catch(IllegalAccessException ex) {
            return 0;
        } catch(JSAFE_Exception ex) {
            return 0;
        } finally {
            // Runs on every exit, including the returns of 0 from the catch blocks; each temporary
            // is null-checked because an exception can occur before it is assigned.
            if(abyte2 != null)
            JSAFE_Obfuscator.c(abyte2);
            if(r != null)
            r.clearSensitiveData();
            if(other != null)
            other.clearSensitiveData();
        }
        }
        // Reached when the low nibble is 12, so the superclass output and its length are returned
        // untouched.
        return result;
    }

    // Keeps the smaller of the signature block and i[0] minus the block.
    public int a(byte abyte0[], int i, int j, f digest, ag ag1,
                 byte abyte1[], int k)
    {

        // The superclass fills abyte1 at k with the e-byte signature block and returns its length
        // l, which is returned when no replacement is made.
        int l = super.a(abyte0, i, j, digest, ag1, abyte1, k);
        JCMPInteger r = null;
        JCMPInteger other = null;
        byte abyte2[] = null;


        try {
            r = (JCMPInteger) this.a.newInstance();
            other = (JCMPInteger) this.a.newInstance();
            // The block is read as an unsigned integer r, and the difference i[0] minus r is
            // computed into other so that the two can be compared.
            r.setValue(abyte1, k, this.e);
            this.i[0].subtract(r, other);
            // Keeps the smaller value: for example, if i[0] were 100 and r were 40, then other is
            // 60, r is not greater, and the block is left as is with l returned. If r were 70,
            // then other is 30 and the block is replaced by 30.
            if (r.compareTo(other) <= 0) return l;
            abyte2 = other.toFixedLenOctetString(this.e);
            if (abyte2 == null || abyte2.length == 0) return 0;
            System.arraycopy(abyte2, 0, abyte1, k, abyte2.length);
            // After a replacement the block spans exactly e bytes, so e is returned as the length
            // rather than l.
            return e;
           
        } catch(InstantiationException ex) {
            // Failures to create or use the integers report 0 bytes; the finally block still
            // handles whichever temporaries were already made.
            return 0;
        } catch(IllegalAccessException ex) {
            return 0;
        } catch(JSAFE_Exception ex) {
            return 0;
        } finally {
            if(abyte2 != null)
            JSAFE_Obfuscator.c(abyte2);
            if(r != null)
            r.clearSensitiveData();
            if(other != null)
            other.clearSensitiveData();
        }
    
    }

    private void writeObject(ObjectOutputStream objectoutputstream)
        throws IOException
    {
        // Takes the random source out of b before the default field write, so only its algorithm
        // name in d and its bytes in c are serialized; it is put back straight afterwards.
        JSAFE_SecureRandom cursecurerandom = detachRandom();
        objectoutputstream.defaultWriteObject();
        reattachRandom(cursecurerandom);
    }

    /**
     * Any exception from the default read, not only an IOException, is replaced by a bare
     * IOException without its cause; restoreRandom then rebuilds b from the d and c just read.
     */
    private void readObject(ObjectInputStream objectinputstream)
        throws IOException
    {
        try
        {
            objectinputstream.defaultReadObject();
        }
        catch(Exception exception)
        {
            throw new IOException();
        }
        restoreRandom();
    }

    /**
     * Returns null and leaves b in place when b is null, is not a JSAFE_SecureRandom, or reports a
     * device string different from table slot 1 (25659 XOR 0x643a is 1). In those cases b is
     * serialized by the default mechanism.
     */
    private JSAFE_SecureRandom detachRandom()
    {
        l();
        if(this.b == null)
            return null;
        if(!(this.b instanceof JSAFE_SecureRandom))
            return null;
        JSAFE_SecureRandom curlocal = (JSAFE_SecureRandom)this.b;
        // compareTo must return exactly 0, so the device string has to match the table entry
        // character for character.
        if(curlocal.getDevice().compareTo(decodeString(25659, -13163)) != 0)
            return null;
        // The algorithm name and the byte array from the random object's d() are stored in the
        // fields d and c, which are what readObject later uses to rebuild it.
        d = curlocal.getAlgorithm();
        c = curlocal.d();
        JSAFE_SecureRandom cursecurerandom = (JSAFE_SecureRandom)this.b;
        // Clearing b keeps the random object out of defaultWriteObject; the caller receives it so
        // that reattachRandom can restore it.
        this.b = null;
        return cursecurerandom;
    }

    /**
     * Undoes detachRandom after the object has been written: it overwrites the saved bytes, drops
     * c and d, and puts the caller's random object back into b.
     */
    private void reattachRandom(JSAFE_SecureRandom cursecurerandom)
    {
        ASN1Container[] containers = JSAFE_Object.a_3();
        k();
        // If c is null there are no saved bytes, so the method returns before touching d or b.
        if(c == null)
            return;
        for(int i = 0; i < c.length; i++)
        {
            c[i] = 0;
            // clears only the first byte when containers are present
            if(containers != null)
                break;
        }

        c = null;
        d = null;
        // Passing null back is harmless for b here, because detachRandom returns null only when it
        // left b unchanged and set no fields.
        this.b = cursecurerandom;
    }

    /**
     * Rebuilds the random source after deserialization from the algorithm name in d and the bytes
     * in c, then overwrites the bytes and drops both fields.
     */
    private void restoreRandom()
    {
        ASN1Container[] containers = JSAFE_Object.a_3();
        k();
        if(c == null)
            return;
        // The new random object is built from c before the loop below writes zeros into c, so the
        // bytes it receives are still the deserialized ones.
        this.b = JSAFE_SecureRandom.a(d, c);
        for(int i = 0; i < c.length; i++)
        {
            c[i] = 0;
            // clears only the first byte when containers are present
            if(containers != null)
                break;
        }

        c = null;
        d = null;
    }

    public Object clone()
        throws CloneNotSupportedException
    {
        // Builds a fresh instance with the no-argument constructor and hands it to the inherited
        // a(...) call; Object.clone is not used.
        JA_X931RSA ja_x931rsa = new JA_X931RSA();
        a(ja_x931rsa);
        return ja_x931rsa;
    }

    protected void finalize()
    {
        try
        {
            // The try/finally makes sure super.finalize still runs if clearSensitiveData throws.
            clearSensitiveData();
        }
        finally
        {
            super.finalize();
        }
    }

    /**
     * encodedStrings holds the three slots split out by the static initializer; decodedStrings
     * caches decoded results by the same index and stays null per slot until that slot is first
     * requested.
     */
    private static final String[] encodedStrings, decodedStrings;

    static {
        // Splits data into runs: the first run is 7 chars long (the initial c). After each run,
        // the next char gives the length of the following run. For example, index goes from -1 to
        // 0, chars 0 to 6 are read, index becomes 7, data.charAt(7) is the next length, and the
        // index++ at the top skips that length char.
        String data = "";
        int len = "".length();
        char c = (char)7;
        int index = -1;
        int i = 0;
        String runs[] = new String[3];

        while (len > 0) {
            index++;
            // A run length that goes past the end of data makes substring throw, which fails class
            // initialization.
            char[] chunk = data.substring(index, index +(int) c).toCharArray();

            for (int i1 = 0, len1 = chunk.length; i1 < len1; i1++) {
                // Each char is XORed with 0x78 and one of seven constants chosen by its position
                // modulo 7, so positions 0, 7, 14 and so on share the same mask.
                switch (i1 % 7) {
                    case 0:
                        chunk[i1] = (char)(chunk[i1] ^ 0x78 ^ 0x20);
                        break;
                    case 1:
                        chunk[i1] = (char)(chunk[i1] ^ 0x78 ^ 0x7F);
                        break;
                    case 2:
                        chunk[i1] = (char)(chunk[i1] ^ 0x78 ^ 0x45);
                        break;
                    case 3:
                        chunk[i1] = (char)(chunk[i1] ^ 0x78 ^ 0x68);
                        break;
                    case 4:
                        chunk[i1] = (char)(chunk[i1] ^ 0x78 ^ 0x69);
                        break;
                    case 5:
                        chunk[i1] = (char)(chunk[i1] ^ 0x78 ^ 0x41);
                        break;
                    default:
                        chunk[i1] = (char)(chunk[i1] ^ 0x78 ^ 0x42);
                        break;
                }
            }
            // runs has three slots, so a fourth run would overflow the array; interning lets equal
            // decoded runs share one String.
            runs[i++] = new String(chunk).intern();
            index += (int)c;
            // The loop ends through break once index reaches len; len never changes, so the while
            // condition only decides whether the first run is read.
            if (index < len) {
                c = data.charAt(index);
                continue;
            }

            break;
        }

        encodedStrings = runs;
        decodedStrings = new String[3];
    }

    private static String decodeString(int seed1, int seed2) {
        // Only the low 16 bits of the XOR are kept; the callers' seeds give indices 0, 1 and 2,
        // and any other index would fall outside the three-slot arrays.
        int which = (seed1 ^ 0x643a) & 0xffff;
        // An empty slot produces an empty string instead of an exception, and nothing is cached
        // for it.
        if (encodedStrings[which] == null) return "";
        if (decodedStrings[which] == null) {
            char[] c = encodedStrings[which].toCharArray();
            int key;
            // The low byte of the first encoded char picks the starting key from a fixed table
            // covering all 256 byte values, with default handling 255.
            switch (c[0] & 0xff) {
                case 0: key =11; break;
                case 1: key =193; break;
                case 2: key =33; break;
                case 3: key =3; break;
                case 4: key =61; break;
                case 5: key =118; break;
                case 6: key =235; break;
                case 7: key =177; break;
                case 8: key =126; break;
                case 9: key =51; break;
                case 10: key =62; break;
                case 11: key =214; break;
                case 12: key =105; break;
                case 13: key =120; break;
                case 14: key =128; break;
                case 15: key =225; break;
                case 16: key =207; break;
                case 17: key =149; break;
                case 18: key =203; break;
                case 19: key =151; break;
                case 20: key =139; break;
                case 21: key =236; break;
                case 22: key =87; break;
                case 23: key =83; break;
                case 24: key =189; break;
                case 25: key =54; break;
                case 26: key =150; break;
                case 27: key =4; break;
                case 28: key =186; break;
                case 29: key =116; break;
                case 30: key =209; break;
                case 31: key =137; break;
                case 32: key =191; break;
                case 33: key =127; break;
                case 34: key =18; break;
                case 35: key =229; break;
                case 36: key =71; break;
                case 37: key =74; break;
                case 38: key =185; break;
                case 39: key =70; break;
                case 40: key =60; break;
                case 41: key =131; break;
                case 42: key =141; break;
                case 43: key =237; break;
                case 44: key =114; break;
                case 45: key =184; break;
                case 46: key =57; break;
                case 47: key =28; break;
                case 48: key =12; break;
                case 49: key =231; break;
                case 50: key =53; break;
                case 51: key =90; break;
                case 52: key =197; break;
                case 53: key =8; break;
                case 54: key =97; break;
                case 55: key =148; break;
                case 56: key =125; break;
                case 57: key =211; break;
                case 58: key =19; break;
                case 59: key =217; break;
                case 60: key =39; break;
                case 61: key =140; break;
                case 62: key =36; break;
                case 63: key =154; break;
                case 64: key =27; break;
                case 65: key =2; break;
                case 66: key =1; break;
                case 67: key =59; break;
                case 68: key =195; break;
                case 69: key =99; break;
                case 70: key =234; break;
                case 71: key =135; break;
                case 72: key =167; break;
                case 73: key =17; break;
                case 74: key =124; break;
                case 75: key =66; break;
                case 76: key =158; break;
                case 77: key =228; break;
                case 78: key =162; break;
                case 79: key =136; break;
                case 80: key =179; break;
                case 81: key =104; break;
                case 82: key =31; break;
                case 83: key =21; break;
                case 84: key =238; break;
                case 85: key =249; break;
                case 86: key =47; break;
                case 87: key =221; break;
                case 88: key =220; break;
                case 89: key =182; break;
                case 90: key =73; break;
                case 91: key =181; break;
                case 92: key =22; break;
                case 93: key =170; break;
                case 94: key =187; break;
                case 95: key =155; break;
                case 96: key =40; break;
                case 97: key =206; break;
                case 98: key =144; break;
                case 99: key =196; break;
                case 100: key =45; break;
                case 101: key =222; break;
                case 102: key =218; break;
                case 103: key =52; break;
                case 104: key =166; break;
                case 105: key =239; break;
                case 106: key =77; break;
                case 107: key =107; break;
                case 108: key =132; break;
                case 109: key =58; break;
                case 110: key =147; break;
                case 111: key =251; break;
                case 112: key =14; break;
                case 113: key =130; break;
                case 114: key =55; break;
                case 115: key =190; break;
                case 116: key =208; break;
                case 117: key =243; break;
                case 118: key =30; break;
                case 119: key =202; break;
                case 120: key =24; break;
                case 121: key =233; break;
                case 122: key =79; break;
                case 123: key =23; break;
                case 124: key =232; break;
                case 125: key =38; break;
                case 126: key =88; break;
                case 127: key =215; break;
                case 128: key =223; break;
                case 129: key =169; break;
                case 130: key =113; break;
                case 131: key =152; break;
                case 132: key =252; break;
                case 133: key =49; break;
                case 134: key =160; break;
                case 135: key =44; break;
                case 136: key =123; break;
                case 137: key =98; break;
                case 138: key =101; break;
                case 139: key =103; break;
                case 140: key =212; break;
                case 141: key =164; break;
                case 142: key =199; break;
                case 143: key =188; break;
                case 144: key =102; break;
                case 145: key =224; break;
                case 146: key =178; break;
                case 147: key =138; break;
                case 148: key =153; break;
                case 149: key =85; break;
                case 150: key =213; break;
                case 151: key =163; break;
                case 152: key =112; break;
                case 153: key =72; break;
                case 154: key =64; break;
                case 155: key =245; break;
                case 156: key =165; break;
                case 157: key =10; break;
                case 158: key =201; break;
                case 159: key =13; break;
                case 160: key =171; break;
                case 161: key =37; break;
                case 162: key =216; break;
                case 163: key =20; break;
                case 164: key =219; break;
                case 165: key =173; break;
                case 166: key =192; break;
                case 167: key =168; break;
                case 168: key =121; break;
                case 169: key =244; break;
                case 170: key =89; break;
                case 171: key =174; break;
                case 172: key =35; break;
                case 173: key =129; break;
                case 174: key =84; break;
                case 175: key =111; break;
                case 176: key =122; break;
                case 177: key =115; break;
                case 178: key =226; break;
                case 179: key =117; break;
                case 180: key =43; break;
                case 181: key =29; break;
                case 182: key =42; break;
                case 183: key =108; break;
                case 184: key =67; break;
                case 185: key =93; break;
                case 186: key =250; break;
                case 187: key =157; break;
                case 188: key =46; break;
                case 189: key =86; break;
                case 190: key =25; break;
                case 191: key =109; break;
                case 192: key =161; break;
                case 193: key =194; break;
                case 194: key =32; break;
                case 195: key =82; break;
                case 196: key =247; break;
                case 197: key =9; break;
                case 198: key =248; break;
                case 199: key =68; break;
                case 200: key =106; break;
                case 201: key =200; break;
                case 202: key =16; break;
                case 203: key =255; break;
                case 204: key =180; break;
                case 205: key =80; break;
                case 206: key =176; break;
                case 207: key =94; break;
                case 208: key =56; break;
                case 209: key =146; break;
                case 210: key =92; break;
                case 211: key =48; break;
                case 212: key =6; break;
                case 213: key =242; break;
                case 214: key =240; break;
                case 215: key =134; break;
                case 216: key =172; break;
                case 217: key =142; break;
                case 218: key =175; break;
                case 219: key =63; break;
                case 220: key =15; break;
                case 221: key =156; break;
                case 222: key =26; break;
                case 223: key =230; break;
                case 224: key =50; break;
                case 225: key =76; break;
                case 226: key =41; break;
                case 227: key =254; break;
                case 228: key =227; break;
                case 229: key =100; break;
                case 230: key =133; break;
                case 231: key =198; break;
                case 232: key =246; break;
                case 233: key =65; break;
                case 234: key =210; break;
                case 235: key =183; break;
                case 236: key =34; break;
                case 237: key =69; break;
                case 238: key =241; break;
                case 239: key =119; break;
                case 240: key =0; break;
                case 241: key =91; break;
                case 242: key =159; break;
                case 243: key =96; break;
                case 244: key =95; break;
                case 245: key =5; break;
                case 246: key =145; break;
                case 247: key =204; break;
                case 248: key =78; break;
                case 249: key =7; break;
                case 250: key =81; break;
                case 251: key =205; break;
                case 252: key =253; break;
                case 253: key =110; break;
                case 254: key =143; break;
                default: key =75; break;
            }
            // Two stream bytes are derived from seed2, one from its low byte and one from its next
            // byte, each minus the key and wrapped into 0..255. For m()'s seed 15721 (0x3D69) the
            // low byte is 105, so a key of 150 would give 105 - 150 + 256 = 211.
            int flipFlop1 = (seed2 & 0xff) - key;
            if (flipFlop1 < 0) {
                flipFlop1 += 256;
            }
            int flipFlop2 = ((seed2 & 0xffff) >>> 8) - key;
            if (flipFlop2 < 0) {
                flipFlop2 += 256;
            }
            // Even positions use flipFlop1 and odd positions use flipFlop2. After each XOR, the
            // stream byte is rotated right by 3 within 8 bits and mixed with the char just
            // decoded, so each output depends on the ones before it. For example, 0x01 rotates to
            // 0x20 before that XOR.
            for (int i = 0; i < c.length; i++) {
                if (i % 2 == 0) {
                    c[i] = (char)(c[i] ^ flipFlop1);
                    flipFlop1 = (((flipFlop1 >>> 3) | (flipFlop1 << 5)) ^ c[i]) & 0xff;
                } else {
                    c[i] = (char)(c[i] ^ flipFlop2);
                    flipFlop2 = (((flipFlop2 >>> 3) | (flipFlop2 << 5)) ^ c[i]) & 0xff;
                }
            }
            // The decoded result is interned and cached, so later calls with the same seed1 return
            // it without decoding again.
            decodedStrings[which] = new String(c).intern();
        }
        return decodedStrings[which];
    }
}
