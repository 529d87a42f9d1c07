package com.rsa.jsafe;

import com.rsa.asn1.ASN1Container;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class JA_DSAPrivateKey extends JSAFE_PrivateKey implements JSAFE_Key, Cloneable, Serializable {
    private int pBits;
    private int qBits;
    private byte[] p;
    private byte[] q;
    private byte[] generator;
    private transient q keyMask;
    private byte[] x;

    public String getAlgorithm() {
        return decodeString(25291, 3068);
    }

    public String[] getSupportedSetFormats() {
        String[] formats = new String[]{
                decodeString(25299, 17340),
                decodeString(25305, 31956),
                decodeString(25302, 8444),
                decodeString(25295, -26081)
        };

        return formats;
    }

    public String[] getSupportedGetFormats() {
        if (this.x == null) {
            return new String[0];
        }
        if (this.p != null && this.q != null && this.generator != null) {
            return new String[]{
                    decodeString(25299, 17340),
                    decodeString(25305, 31956),
                    decodeString(25302, 8444),
                    decodeString(25295, -26081)
            };
        }
        return new String[]{
                decodeString(25305, 31956),
                decodeString(25302, 8444),
                decodeString(25295, -26081)
        };
    }

    public void setKeyData(String format, byte[][] keyData) throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException {
        if ((format.compareTo(decodeString(25302, 8444))) == 0 || (format.compareTo(decodeString(25295, -26081))) == 0) {
            this.wipePrivateValue();
            if (keyData.length != 1) {
                throw new JSAFE_InvalidKeyException(decodeString(25303, 23720));
            }
            bp.a(this, keyData[0], 0);
            return;
        }
        if ((format.compareTo(decodeString(25299, 17340))) == 0) {
            this.setKeyData(keyData);
        } else if ((format.compareTo(decodeString(25305, 31956))) == 0) {
            this.loadKeyData(keyData);
        } else {
            throw new JSAFE_UnimplementedException(decodeString(25289, -28092));
        }

    }

    public void setKeyData(byte[][] keyData) throws JSAFE_InvalidKeyException {
        this.wipePrivateValue();
        this.wipeDomainParameters();
        if (keyData == null || keyData.length != 4) {
            throw new JSAFE_InvalidKeyException(decodeString(25297, -2377));
        }

        try {
            this.setDomainParameters(-1, keyData[0], 0, keyData[0].length, keyData[1], 0, keyData[1].length, keyData[2], 0, keyData[2].length);
            this.setPrivateValue(keyData[3], 0, keyData[3].length);
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            throw new JSAFE_InvalidKeyException(decodeString(25301, 2084));
        }
    }

    private void loadKeyData(byte[][] keyData) throws JSAFE_InvalidKeyException {
        this.wipePrivateValue();
        if (keyData != null && keyData.length == 1) {
            if (keyData[0] == null) {
                throw new JSAFE_InvalidKeyException(decodeString(25301, 2084));
            } else {
                this.setPrivateValue(keyData[0], 0, keyData[0].length);
            }
        } else {
            throw new JSAFE_InvalidKeyException(decodeString(25311, -24632));
        }
    }

    public void setKeyBytes(byte[] keyBytes, int offset) throws JSAFE_InvalidKeyException {
        this.wipePrivateValue();
        bp.a(this, keyBytes, offset);
    }

    void setDomainParameters(int maxBits, byte[] pData, int pOffset, int pLength, byte[] qData, int qOffset, int qLength, byte[] gData, int gOffset, int gLength) throws JSAFE_InvalidKeyException {
        ASN1Container[] containers = JSAFE_Object.a_3();
        this.wipeDomainParameters();

        // Skip leading zero bytes.
        while (pData[pOffset] == 0) {
            ++pOffset;
            --pLength;
            if (containers != null) {
                break;
            }
        }

        this.p = new byte[pLength];
        System.arraycopy(pData, pOffset, this.p, 0, pLength);
        this.pBits = this.p.length * 8;

        int current;
        for (current = this.p[0] & 255; (current & 128) == 0; current <<= 1) {
            --this.pBits;
            if (containers != null) {
                break;
            }
        }

        if (maxBits != -1 && this.pBits > maxBits) {
            throw new JSAFE_InvalidKeyException(decodeString(25293, -12804));
        } else if (this.pBits >= 512 && this.pBits <= 4096) {
            while (qData[qOffset] == 0) {
                ++qOffset;
                --qLength;
                if (containers != null) {
                    break;
                }
            }

            this.q = new byte[qLength];
            System.arraycopy(qData, qOffset, this.q, 0, qLength);
            this.qBits = this.q.length * 8;

            for (current = this.q[0] & 255; (current & 128) == 0; current <<= 1) {
                --this.qBits;
                if (containers != null) {
                    break;
                }
            }

            if (this.qBits >= 160 && this.qBits <= 160) {
                while (gData[gOffset] == 0) {
                    ++gOffset;
                    --gLength;
                    if (containers != null) {
                        break;
                    }
                }

                this.generator = new byte[gLength];
                System.arraycopy(gData, gOffset, this.generator, 0, gLength);
                if (this.generator.length > this.p.length) {
                    throw new JSAFE_InvalidKeyException(decodeString(25306, -23292));
                } else {
                    // The generator has to be smaller than p.
                    if (this.generator.length == this.p.length) {
                        for (current = 0; current < this.generator.length; ++current) {
                            if ((this.generator[current] & 255) < (this.p[current] & 255)) {
                                break;
                            }

                            if ((this.generator[current] & 255) > (this.p[current] & 255)) {
                                throw new JSAFE_InvalidKeyException(decodeString(25292, -11405));
                            }
                            if (containers != null) {
                                ++current;
                                break;
                            }
                        }

                        if (current >= this.generator.length) {
                            throw new JSAFE_InvalidKeyException(decodeString(25292, -11405));
                        }
                    }

                }
            } else {
                throw new JSAFE_InvalidKeyException(decodeString(25309, 1828));
            }
        } else {
            throw new JSAFE_InvalidKeyException(decodeString(25300, 26346));
        }
    }

    void setPrivateValue(byte[] data, int offset, int length) throws JSAFE_InvalidKeyException {
        ASN1Container[] containers = JSAFE_Object.a_3();
        this.wipePrivateValue();

        while (data[offset] == 0) {
            ++offset;
            --length;
            if (containers != null) {
                break;
            }
        }

        this.x = new byte[length];
        System.arraycopy(data, offset, this.x, 0, length);
        if (this.p != null && this.q != null && this.generator != null) {
            if (this.x.length > this.q.length) {
                throw new JSAFE_InvalidKeyException(decodeString(25298, -11628));
            } else {
                // The private value has to be smaller than q.
                if (this.x.length == this.q.length) {
                    int i;
                    for (i = 0; i < this.x.length; ++i) {
                        if ((this.x[i] & 255) < (this.q[i] & 255)) {
                            break;
                        }

                        if ((this.x[i] & 255) > (this.q[i] & 255)) {
                            throw new JSAFE_InvalidKeyException(decodeString(25296, -22788));
                        }

                        if (containers != null) {
                            ++i;
                            break;
                        }
                    }

                    if (i >= this.x.length) {
                        throw new JSAFE_InvalidKeyException(decodeString(25296, -22788));
                    }
                }

                this.keyMask = JSAFE_Obfuscator.b(this.x);
                this.keyMask.c();
            }
        } else {
            this.keyMask = JSAFE_Obfuscator.b(this.x);
            this.keyMask.c();
        }
    }

    public int getMaximumKeyLength() {
        return 4096;
    }

    public int getMinimumKeyLength() {
        return 512;
    }

    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if ((format.compareTo(decodeString(25304, -15131))) == 0) {
            return this.exportEncrypted((String) null);
        } else if ((format.compareTo(decodeString(25288, -21000))) == 0) {
            return this.exportEncrypted(decodeString(25310, -28209));
        } else if ((format.compareTo(decodeString(25294, 6232))) == 0) {
            return this.getPrivateValueCopy();
        } else if ((format.compareTo(decodeString(25307, 2387))) != 0) {
            throw new JSAFE_UnimplementedException(decodeString(25308, 30636));
        }
        return this.getKeyData();
    }

    public byte[][] getKeyData() {
        if (this.p == null) {
            return new byte[0][];
        } else if (this.q == null) {
            return new byte[0][];
        } else if (this.generator == null) {
            return new byte[0][];
        } else if (this.x == null) {
            return new byte[0][];
        } else {
            byte[] pCopy = new byte[this.p.length];
            System.arraycopy(this.p, 0, pCopy, 0, this.p.length);
            byte[] qCopy = new byte[this.q.length];
            System.arraycopy(this.q, 0, qCopy, 0, this.q.length);
            byte[] generatorCopy = new byte[this.generator.length];
            System.arraycopy(this.generator, 0, generatorCopy, 0, this.generator.length);
            byte[] xCopy = new byte[this.x.length];
            this.keyMask.d();
            System.arraycopy(this.x, 0, xCopy, 0, this.x.length);
            this.keyMask.c();
            return new byte[][]{pCopy, qCopy, generatorCopy, xCopy};
        }
    }

    private byte[][] getPrivateValueCopy() {
        if (this.x == null) {
            return new byte[0][];
        } else {
            byte[] xCopy = new byte[this.x.length];
            this.keyMask.d();
            System.arraycopy(this.x, 0, xCopy, 0, this.x.length);
            this.keyMask.c();
            return new byte[][]{xCopy};
        }
    }

    private byte[][] exportEncrypted(String format) {
        if (this.x == null) {
            return new byte[0][];
        } else {
            this.keyMask.d();

            byte[][] result;
            try {
                byte[] encoded = bp.a(format, this.p, this.q, this.generator, this.x);
                result = new byte[][]{encoded};
                return result;
            } catch (JSAFE_Exception e) {
                result = new byte[0][];
            } finally {
                this.keyMask.c();
            }

            return result;
        }
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        this.unmaskKey();
        stream.defaultWriteObject();
        this.maskKey();
    }

    private void readObject(ObjectInputStream stream) throws IOException {
        try {
            stream.defaultReadObject();
        } catch (Exception e) {
            throw new IOException();
        }

        this.rebuildMask();
    }

    protected void unmaskKey() {
        if (this.keyMask != null) {
            this.keyMask.d();
        }

    }

    protected void maskKey() {
        if (this.keyMask != null) {
            this.keyMask.c();
        }

    }

    protected void rebuildMask() {
        if (this.x != null) {
            this.keyMask = JSAFE_Obfuscator.b(this.x);
            this.keyMask.c();
        }

    }

    public boolean equals(Object other) {
        if (!(other instanceof JA_DSAPrivateKey)) {
            return false;
        } else {
            return this.dataEquals(other);
        }
    }

    public boolean dataEquals(Object other) {
        ASN1Container[] containers = JSAFE_Object.a_3();
        byte[][] otherData = null;

        try {
            JSAFE_PrivateKey key = (JSAFE_PrivateKey) other;
            if (this.x == null) {
                if (key.getAlgorithm().compareTo(decodeString(25290, 3394)) != 0) {
                    return false;
                }
                String[] formats = key.getSupportedGetFormats();
                for (int i = 0; i < formats.length; ++i) {
                    if (formats[i].equals(decodeString(25299, 17340))) {
                        return false;
                    }

                    if (containers != null) {
                        break;
                    }
                }
                return true;
            }

            if (this.p == null || this.q == null || this.generator == null) {
                String[] formats = key.getSupportedGetFormats();
                int i = 0;
                while (i < formats.length && formats[i].compareTo(decodeString(25305, 31956)) != 0) {
                    ++i;
                    if (containers != null) {
                        break;
                    }
                }

                if (i == formats.length) {
                    return false;
                }

                otherData = key.getKeyData(decodeString(25305, 31956));
                if (containers != null) {
                    otherData = key.getKeyData(decodeString(25299, 17340));
                }
            } else {
                otherData = key.getKeyData(decodeString(25299, 17340));
            }

            int index = 0;
            if (otherData.length > 1) {
                if (!a(this.p, null, otherData[0], null)) {
                    return false;
                }
                if (!a(this.q, null, otherData[1], null)) {
                    return false;
                }
                if (!a(this.generator, null, otherData[2], null)) {
                    return false;
                }
                index = 3;
            }
            return a(this.x, this.keyMask, otherData[index], null);
        } catch (Exception e) {
            return false;
        } finally {
            // Wipe the copy of the other key's private value.
            if (otherData != null) {
                if (otherData.length == 1) {
                    this.overwrite(otherData[0]);
                }
                if (otherData.length > 1 || containers != null) {
                    this.overwrite(otherData[3]);
                }
            }
        }
    }

    public Object clone() throws CloneNotSupportedException {
        JA_DSAPrivateKey copy = new JA_DSAPrivateKey();
        this.copyInto(copy);
        return copy;
    }

    protected void copyInto(JA_DSAPrivateKey target) throws CloneNotSupportedException {
        if (this.p != null) {
            target.p = this.p.clone();
        }

        if (this.q != null) {
            target.q = this.q.clone();
        }

        if (this.generator != null) {
            target.generator = this.generator.clone();
        }

        if (this.x != null) {
            target.x = (byte[]) JSAFE_Obfuscator.a(this.x, this.keyMask);
            target.keyMask = JSAFE_Obfuscator.a(target.x);
        }

        target.pBits = this.pBits;
        target.qBits = this.qBits;
        target.a((JSAFE_PrivateKey) this);
    }

    private void wipePrivateValue() {
        if (this.x != null) {
            JSAFE_Obfuscator.c(this.x, this.keyMask);
            this.x = null;
            this.keyMask = null;
        }

    }

    private void wipeDomainParameters() {
        this.overwrite(this.p);
        this.overwrite(this.generator);
        this.overwrite(this.q);
        this.generator = null;
        this.q = null;
        this.p = null;
        this.qBits = 0;
        this.pBits = 0;
    }

    public void clearSensitiveData() {
        super.clearSensitiveData();
        this.wipePrivateValue();
        this.wipeDomainParameters();
    }

    protected void finalize() {
        try {
            this.clearSensitiveData();
        } finally {
            super.finalize();
        }

    }


    private static String decodeString(int index, int seed){
        index = ((index ^ 0x62d8) & 0xffff);
        if (JA_DSAPrivateKey.encodedStrings[index] == null) return "";
        if(JA_DSAPrivateKey.decodedStrings[index] == null) {
            final char data[] = JA_DSAPrivateKey.encodedStrings[index].toCharArray();
            int keyShort = (data[0] & 0xFF );
            int key = 0;
            switch (keyShort) {
                case 0: key += 119; break;
                case 1: key += 89; break;
                case 2: key += 78; break;
                case 3: key += 110; break;
                case 4: key += 108; break;
                case 5: key += 171; break;
                case 6: key += 93; break;
                case 7: key += 191; break;
                case 8: key += 175; break;
                case 9: key += 73; break;
                case 10: key += 4; break;
                case 11: key += 155; break;
                case 12: key += 178; break;
                case 13: key += 225; break;
                case 14: key += 158; break;
                case 15: key += 11; break;
                case 16: key += 149; break;
                case 17: key += 128; break;
                case 18: key += 143; break;
                case 19: key += 39; break;
                case 20: key += 26; break;
                case 21: key += 222; break;
                case 22: key += 70; break;
                case 23: key += 247; break;
                case 24: key += 74; break;
                case 25: key += 172; break;
                case 26: key += 165; break;
                case 27: key += 227; break;
                case 28: key += 7; break;
                case 29: key += 82; break;
                case 30: key += 105; break;
                case 31: key += 10; break;
                case 32: key += 72; break;
                case 33: key += 2; break;
                case 34: key += 220; break;
                case 35: key += 57; break;
                case 36: key += 121; break;
                case 37: key += 235; break;
                case 38: key += 100; break;
                case 39: key += 99; break;
                case 40: key += 140; break;
                case 41: key += 135; break;
                case 42: key += 23; break;
                case 43: key += 250; break;
                case 44: key += 159; break;
                case 45: key += 146; break;
                case 46: key += 154; break;
                case 47: key += 51; break;
                case 48: key += 246; break;
                case 49: key += 203; break;
                case 50: key += 195; break;
                case 51: key += 139; break;
                case 52: key += 3; break;
                case 53: key += 83; break;
                case 54: key += 61; break;
                case 55: key += 66; break;
                case 56: key += 46; break;
                case 57: key += 12; break;
                case 58: key += 208; break;
                case 59: key += 1; break;
                case 60: key += 169; break;
                case 61: key += 201; break;
                case 62: key += 106; break;
                case 63: key += 144; break;
                case 64: key += 56; break;
                case 65: key += 163; break;
                case 66: key += 104; break;
                case 67: key += 183; break;
                case 68: key += 253; break;
                case 69: key += 65; break;
                case 70: key += 251; break;
                case 71: key += 92; break;
                case 72: key += 129; break;
                case 73: key += 138; break;
                case 74: key += 36; break;
                case 75: key += 54; break;
                case 76: key += 5; break;
                case 77: key += 254; break;
                case 78: key += 197; break;
                case 79: key += 196; break;
                case 80: key += 145; break;
                case 81: key += 147; break;
                case 82: key += 244; break;
                case 83: key += 55; break;
                case 84: key += 25; break;
                case 85: key += 157; break;
                case 86: key += 214; break;
                case 87: key += 174; break;
                case 88: key += 218; break;
                case 89: key += 59; break;
                case 90: key += 221; break;
                case 91: key += 243; break;
                case 92: key += 168; break;
                case 93: key += 186; break;
                case 94: key += 151; break;
                case 95: key += 241; break;
                case 96: key += 47; break;
                case 97: key += 32; break;
                case 98: key += 34; break;
                case 99: key += 22; break;
                case 100: key += 184; break;
                case 101: key += 137; break;
                case 102: key += 13; break;
                case 103: key += 237; break;
                case 104: key += 215; break;
                case 105: key += 170; break;
                case 106: key += 166; break;
                case 107: key += 125; break;
                case 108: key += 179; break;
                case 109: key += 114; break;
                case 110: key += 224; break;
                case 111: key += 148; break;
                case 112: key += 30; break;
                case 113: key += 71; break;
                case 114: key += 80; break;
                case 115: key += 53; break;
                case 116: key += 120; break;
                case 117: key += 239; break;
                case 118: key += 124; break;
                case 119: key += 123; break;
                case 120: key += 20; break;
                case 121: key += 226; break;
                case 122: key += 64; break;
                case 123: key += 0; break;
                case 124: key += 85; break;
                case 125: key += 180; break;
                case 126: key += 242; break;
                case 127: key += 87; break;
                case 128: key += 248; break;
                case 129: key += 118; break;
                case 130: key += 160; break;
                case 131: key += 113; break;
                case 132: key += 75; break;
                case 133: key += 173; break;
                case 134: key += 35; break;
                case 135: key += 207; break;
                case 136: key += 44; break;
                case 137: key += 42; break;
                case 138: key += 81; break;
                case 139: key += 24; break;
                case 140: key += 88; break;
                case 141: key += 15; break;
                case 142: key += 45; break;
                case 143: key += 162; break;
                case 144: key += 17; break;
                case 145: key += 122; break;
                case 146: key += 231; break;
                case 147: key += 111; break;
                case 148: key += 96; break;
                case 149: key += 236; break;
                case 150: key += 133; break;
                case 151: key += 213; break;
                case 152: key += 28; break;
                case 153: key += 52; break;
                case 154: key += 116; break;
                case 155: key += 19; break;
                case 156: key += 193; break;
                case 157: key += 91; break;
                case 158: key += 210; break;
                case 159: key += 115; break;
                case 160: key += 245; break;
                case 161: key += 217; break;
                case 162: key += 95; break;
                case 163: key += 58; break;
                case 164: key += 31; break;
                case 165: key += 117; break;
                case 166: key += 76; break;
                case 167: key += 49; break;
                case 168: key += 230; break;
                case 169: key += 41; break;
                case 170: key += 14; break;
                case 171: key += 107; break;
                case 172: key += 202; break;
                case 173: key += 204; break;
                case 174: key += 199; break;
                case 175: key += 212; break;
                case 176: key += 43; break;
                case 177: key += 200; break;
                case 178: key += 238; break;
                case 179: key += 189; break;
                case 180: key += 156; break;
                case 181: key += 233; break;
                case 182: key += 142; break;
                case 183: key += 33; break;
                case 184: key += 216; break;
                case 185: key += 255; break;
                case 186: key += 109; break;
                case 187: key += 167; break;
                case 188: key += 63; break;
                case 189: key += 84; break;
                case 190: key += 68; break;
                case 191: key += 211; break;
                case 192: key += 50; break;
                case 193: key += 185; break;
                case 194: key += 177; break;
                case 195: key += 132; break;
                case 196: key += 79; break;
                case 197: key += 131; break;
                case 198: key += 18; break;
                case 199: key += 6; break;
                case 200: key += 112; break;
                case 201: key += 182; break;
                case 202: key += 62; break;
                case 203: key += 194; break;
                case 204: key += 16; break;
                case 205: key += 102; break;
                case 206: key += 67; break;
                case 207: key += 192; break;
                case 208: key += 150; break;
                case 209: key += 141; break;
                case 210: key += 103; break;
                case 211: key += 90; break;
                case 212: key += 77; break;
                case 213: key += 97; break;
                case 214: key += 127; break;
                case 215: key += 126; break;
                case 216: key += 164; break;
                case 217: key += 48; break;
                case 218: key += 9; break;
                case 219: key += 29; break;
                case 220: key += 98; break;
                case 221: key += 219; break;
                case 222: key += 21; break;
                case 223: key += 232; break;
                case 224: key += 187; break;
                case 225: key += 38; break;
                case 226: key += 40; break;
                case 227: key += 188; break;
                case 228: key += 69; break;
                case 229: key += 223; break;
                case 230: key += 249; break;
                case 231: key += 206; break;
                case 232: key += 130; break;
                case 233: key += 136; break;
                case 234: key += 205; break;
                case 235: key += 198; break;
                case 236: key += 60; break;
                case 237: key += 240; break;
                case 238: key += 37; break;
                case 239: key += 228; break;
                case 240: key += 153; break;
                case 241: key += 27; break;
                case 242: key += 94; break;
                case 243: key += 161; break;
                case 244: key += 181; break;
                case 245: key += 252; break;
                case 246: key += 101; break;
                case 247: key += 152; break;
                case 248: key += 134; break;
                case 249: key += 229; break;
                case 250: key += 190; break;
                case 251: key += 86; break;
                case 252: key += 8; break;
                case 253: key += 176; break;
                case 254: key += 209; break;
                default: key += 234; break;
            }
            int ki = (seed & 0xFF) - key;
            if (ki < 0) ki += 256;
            int kj = ((seed & 0xFFFF) >>> 8) - key;
            if (kj < 0) kj += 256;
            // Each key byte is rotated and mixed with the character just decoded.
            for (int i = 0; i < data.length; ++i) {
                if ((i % 2) == 0) {
                    data[i] = (char) (data[i] ^ ki);
                    ki = ((ki >>> 3 | ki << 5) ^ data[i]) & 0xFF;
                } else {
                    data[i] = (char) (data[i] ^ kj);
                    kj = ((kj >>> 3 | kj << 5) ^ data[i]) & 0xFF;
                }
            }
            JA_DSAPrivateKey.decodedStrings[index] = new String(data).intern();
        }
        return JA_DSAPrivateKey.decodedStrings[index];
    }

    private static final String encodedStrings[];
    private static final String decodedStrings[];

    static {
        String[] table = new String[24];
        int count = 0;

        // Each packed string holds chunks prefixed by their length; the first chunk's length is fixed.
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0010';
        int position = -1;
        while (packedLength > 0) {
            position++;
            char[] chunk = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0: mask = 94; break;
                    case 1: mask = 14; break;
                    case 2: mask = 110; break;
                    case 3: mask = 26; break;
                    case 4: mask = 125; break;
                    case 5: mask = 119; break;
                    default: mask = 7; break;
                }
                chunk[index] = (char) (chunk[index] ^ (36 ^ mask));
                index++;
            } while (index < chunk.length);
            table[count++] = new String(chunk).intern();
            if ((position += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(position);
        }

        packed = "";
        packedLength = packed.length();
        chunkLength = '\u000f';
        position = -1;
        while (packedLength > 0) {
            position++;
            char[] chunk = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0: mask = 94; break;
                    case 1: mask = 14; break;
                    case 2: mask = 110; break;
                    case 3: mask = 26; break;
                    case 4: mask = 125; break;
                    case 5: mask = 119; break;
                    default: mask = 7; break;
                }
                chunk[index] = (char) (chunk[index] ^ (122 ^ mask));
                index++;
            } while (index < chunk.length);
            table[count++] = new String(chunk).intern();
            if ((position += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(position);
        }

        encodedStrings = table;
        decodedStrings = new String[24];
    }


}
