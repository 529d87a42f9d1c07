package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class JA_DHPrivateKey extends JSAFE_PrivateKey implements JSAFE_Key, Cloneable, Serializable {

    private byte[] prime;
    private byte[] generator;
    private int privateValueBits;
    private transient BigIntBuffer keyMask;
    private byte[] encryptedPrivateValue;

    public String getAlgorithm() {
        return decryptString(12696, 5787);
    }

    public String[] getSupportedSetFormats() {
        return new String[] { decryptString(12698, 30255), decryptString(12689, 29130), decryptString(12692, -31527) };
    }

    public String[] getSupportedGetFormats() {
        if (this.encryptedPrivateValue == null) {
            return new String[0];
        }
        if (this.prime == null || this.generator == null) {
            return new String[] { decryptString(12688, 26908), decryptString(12691, 24859) };
        }
        return new String[] { decryptString(12694, 23186), decryptString(12689, 29130), decryptString(12692, -31527) };
    }

    public void setKeyData(String gk, byte[][] infoData) throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException {
        if (gk.compareTo(decryptString(12698, 30255)) == 0) {
            this.setKeyData(infoData);
        } else if (gk.compareTo(decryptString(12692, -31527)) == 0) {
            if (infoData == null || infoData.length != 1) {
                this.wipeEncryptedValue();
                throw new JSAFE_InvalidKeyException(decryptString(12699, -20723));
            }
            this.setEncodedPrivateKey(infoData[0], 0);
        } else if (gk.compareTo(decryptString(12689, 29130)) == 0) {
            this.setPrivateKeyData(infoData);
        } else {
            this.wipeEncryptedValue();
            throw new JSAFE_UnimplementedException(decryptString(12687, 11647));
        }
    }

    public void setKeyData(byte[][] infoData) throws JSAFE_InvalidKeyException {
        this.wipeEncryptedValue();
        this.wipeParameters();
        if (infoData == null || infoData.length != 4) {
            throw new JSAFE_InvalidKeyException(decryptString(12703, 7726));
        }
        try {
            this.setDomainParameters(infoData[0], 0, infoData[0].length, infoData[1], 0, infoData[1].length, -1, true, infoData[2], 0, infoData[2].length);
            this.setEncryptedValue(infoData[3], 0, infoData[3].length);
        } catch (NullPointerException | ArrayIndexOutOfBoundsException cargo) {
            throw new JSAFE_InvalidKeyException(decryptString(12693, 28103));
        }
    }

    public void setPrivateKeyData(byte[][] infoData) throws JSAFE_InvalidKeyException {
        this.wipeEncryptedValue();
        if (infoData == null || infoData.length != 1 || infoData[0] == null) {
            throw new JSAFE_InvalidKeyException(decryptString(12695, -1812));
        }
        this.setEncryptedValue(infoData[0], 0, infoData[0].length);
    }

    public void setEncodedPrivateKey(final byte[] data, final int data_off) throws JSAFE_InvalidKeyException {
        this.wipeEncryptedValue();
        this.wipeParameters();
        DhKeyCodec.decode(this, data, data_off);
    }

    void setDomainParameters(final byte[] prime, int prime_off, int prime_len, final byte[] generator, int generator_off, int generator_len, final int privateValueBits, final boolean indicate_private_value_bits, final byte[] private_value_data, final int private_value_data_off, final int private_value_data_len) throws JSAFE_InvalidKeyException {
        this.wipeParameters();
        // skip leading zero bytes of the prime
        while (prime[prime_off] == 0) {
            --prime_len;
            ++prime_off;
        }
        this.prime = new byte[prime_len];
        System.arraycopy(prime, prime_off, this.prime, 0, prime_len);
        int bit_length = this.prime.length * 8;
        int first_byte = this.prime[0] & 0xFF;
        while ((first_byte & 0x80) == 0) {
            --bit_length;
            first_byte <<= 1;
        }
        if (bit_length < 256 || bit_length > 2048) {
            throw new JSAFE_InvalidKeyException(decryptString(12701, 13654));
        }
        while (generator[generator_off] == 0) {
            --generator_len;
            ++generator_off;
        }
        this.generator = new byte[generator_len];
        System.arraycopy(generator, generator_off, this.generator, 0, generator_len);
        if (this.generator.length > this.prime.length) {
            throw new JSAFE_InvalidKeyException(decryptString(12690, 10963));
        }
        // the generator must be smaller than the prime
        if (this.generator.length == this.prime.length) {
            int byte_index;
            for (byte_index = 0; byte_index < this.generator.length; ++byte_index) {
                if ((this.generator[byte_index] & 0xFF) < (this.prime[byte_index] & 0xFF)) {
                    break;
                }
                if ((this.generator[byte_index] & 0xFF) > (this.prime[byte_index] & 0xFF)) {
                    throw new JSAFE_InvalidKeyException(decryptString(12697, -8050));
                }
            }
            if (byte_index >= this.generator.length) {
                throw new JSAFE_InvalidKeyException(decryptString(12697, -8050));
            }
        }
        this.privateValueBits = bit_length - 1;
        if (privateValueBits != -1) {
            this.privateValueBits = privateValueBits;
        } else if (indicate_private_value_bits) {
            this.privateValueBits = 0;
            for (int byte_index = 0; byte_index < private_value_data_len; ++byte_index) {
                this.privateValueBits <<= 8;
                this.privateValueBits |= (private_value_data[byte_index + private_value_data_off] & 0xFF);
            }
        }
        if (this.privateValueBits >= bit_length || this.privateValueBits < 160) {
            throw new JSAFE_InvalidKeyException(decryptString(12685, 19088));
        }
    }

    void setEncryptedValue(final byte[] data, int data_off, int data_len) throws JSAFE_InvalidKeyException {
        this.wipeEncryptedValue();
        while (data[data_off] == 0) {
            --data_len;
            ++data_off;
        }
        this.encryptedPrivateValue = new byte[data_len];
        System.arraycopy(data, data_off, this.encryptedPrivateValue, 0, data_len);
        if (this.privateValueBits != 0) {
            int bit_length = this.encryptedPrivateValue.length * 8;
            int first_byte = this.encryptedPrivateValue[0] & 0xFF;
            while ((first_byte & 0x80) == 0) {
                --bit_length;
                first_byte <<= 1;
            }
            if (bit_length > this.privateValueBits) {
                throw new JSAFE_InvalidKeyException(decryptString(12702, 29175));
            }
        }
        this.keyMask = JSAFE_Obfuscator.createMask(this.encryptedPrivateValue);
        this.keyMask.mask();
    }

    public int getMaximumKeyLength() {
        return 2048;
    }

    public int getMinimumKeyLength() {
        return 256;
    }

    public byte[][] getKeyData(final String gk) throws JSAFE_UnimplementedException {
        if (gk.compareTo(decryptString(12692, -31527)) == 0) {
            return this.getPrivateKeyData();
        }
        if (gk.compareTo(decryptString(12689, 29130)) == 0) {
            return this.copyEncryptedValue();
        }
        if (gk.compareTo(decryptString(12698, 30255)) != 0) {
            throw new JSAFE_UnimplementedException(decryptString(12700, -18208));
        }
        return this.getKeyData();
    }

    public byte[][] getKeyData() {
        if (this.prime == null || this.generator == null || this.encryptedPrivateValue == null) {
            return new byte[0][0];
        }
        int privateValueWriteBytes = 4;
        if (this.privateValueBits <= 16777215) {
            --privateValueWriteBytes;
        }
        if (this.privateValueBits <= 65535) {
            --privateValueWriteBytes;
        }
        if (this.privateValueBits <= 255) {
            --privateValueWriteBytes;
        }
        final byte[] privateValueWriteArray = new byte[privateValueWriteBytes];
        int i = 0;
        int j = privateValueWriteBytes - 1;
        while (j >= 0) {
            privateValueWriteArray[j] = (byte) (this.privateValueBits >>> i & 0xFF);
            --j;
            i += 8;
        }
        final byte[] p = new byte[this.prime.length];
        System.arraycopy(this.prime, 0, p, 0, this.prime.length);
        final byte[] g = new byte[this.generator.length];
        System.arraycopy(this.generator, 0, g, 0, this.generator.length);
        final byte[] x = new byte[this.encryptedPrivateValue.length];
        this.keyMask.unmask();
        System.arraycopy(this.encryptedPrivateValue, 0, x, 0, this.encryptedPrivateValue.length);
        this.keyMask.mask();
        return new byte[][] { p, g, privateValueWriteArray, x };
    }

    private byte[][] copyEncryptedValue() {
        if (this.encryptedPrivateValue == null) {
            return new byte[0][0];
        }
        final byte[] x = new byte[this.encryptedPrivateValue.length];
        this.keyMask.unmask();
        System.arraycopy(this.encryptedPrivateValue, 0, x, 0, this.encryptedPrivateValue.length);
        this.keyMask.mask();
        return new byte[][] { x };
    }

    private byte[][] getPrivateKeyData() {
        if (this.prime == null || this.generator == null || this.encryptedPrivateValue == null) {
            return new byte[0][0];
        }
        this.keyMask.unmask();
        try {
            final byte[] data = DhKeyCodec.encode(this.prime, this.generator, this.encryptedPrivateValue, this.privateValueBits);
            return new byte[][] { data };
        } catch (JSAFE_Exception ssf) {
            return new byte[0][0];
        } finally {
            this.keyMask.mask();
        }
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        this.unlockBeforeWrite();
        out.defaultWriteObject();
        this.relockAfterWrite();
    }

    private void readObject(final ObjectInputStream in) throws IOException {
        try {
            in.defaultReadObject();
        } catch (Exception j) {
            throw new IOException();
        }
        this.restoreAfterRead();
    }

    private void unlockBeforeWrite() {
        if (this.keyMask != null) {
            this.keyMask.unmask();
        }
    }

    private void relockAfterWrite() {
        if (this.keyMask != null) {
            this.keyMask.mask();
        }
    }

    private void restoreAfterRead() {
        if (this.encryptedPrivateValue != null) {
            this.keyMask = JSAFE_Obfuscator.createMask(this.encryptedPrivateValue);
            this.keyMask.mask();
        }
    }

    public boolean equals(final Object other) {
        if (!(other instanceof JA_DHPrivateKey)) {
            return false;
        }
        return this.dataEquals(other);
    }

    public boolean dataEquals(final Object other) {
        byte[][] otherdata = null;
        try {
            final JSAFE_PrivateKey otherkey = (JSAFE_PrivateKey) other;
            if (this.encryptedPrivateValue == null) {
                if (otherkey.getAlgorithm().compareTo(decryptString(12684, 10752)) != 0) {
                    return false;
                }
                return otherkey.getSupportedGetFormats().length == 0;
            }
            if (this.prime == null || this.generator == null) {
                String[] fmts = otherkey.getSupportedGetFormats();
                int fmtidx;
                for (fmtidx = 0; fmtidx < fmts.length && fmts[fmtidx].compareTo(decryptString(12689, 29130)) != 0; ++fmtidx) {
                }
                if (fmtidx == fmts.length) {
                    return false;
                }
                otherdata = otherkey.getKeyData(decryptString(12689, 29130));
            } else {
                otherdata = otherkey.getKeyData(decryptString(12698, 30255));
            }
            int pos = 0;
            if (otherdata.length > 1) {
                if (!maskedArraysEqual(this.prime, null, otherdata[0], null)) {
                    return false;
                }
                if (!maskedArraysEqual(this.generator, null, otherdata[1], null)) {
                    return false;
                }
                pos = 3;
            }
            return maskedArraysEqual(this.encryptedPrivateValue, this.keyMask, otherdata[pos], null);
        } catch (Exception ke) {
            return false;
        } finally {
            // wipe the copy of the other key's data
            if (otherdata != null && otherdata.length > 0) {
                overwrite(otherdata[otherdata.length - 1]);
            }
        }
    }

    public Object clone() throws CloneNotSupportedException {
        final JA_DHPrivateKey that = new JA_DHPrivateKey();
        if (this.prime != null) {
            that.prime = this.prime.clone();
        }
        if (this.generator != null) {
            that.generator = this.generator.clone();
        }
        that.privateValueBits = this.privateValueBits;
        if (this.encryptedPrivateValue != null) {
            that.encryptedPrivateValue = (byte[]) JSAFE_Obfuscator.copy(this.encryptedPrivateValue, this.keyMask);
            that.keyMask = JSAFE_Obfuscator.attachMask(that.encryptedPrivateValue);
        }
        that.copyBaseFields(this);
        return that;
    }

    private void wipeEncryptedValue() {
        if (this.encryptedPrivateValue == null) {
            return;
        }
        JSAFE_Obfuscator.wipe(this.encryptedPrivateValue, this.keyMask);
        this.encryptedPrivateValue = null;
        this.keyMask = null;
    }

    private void wipeParameters() {
        overwrite(this.prime);
        overwrite(this.generator);
        this.privateValueBits = 0;
        this.prime = null;
        this.generator = null;
    }

    public void clearSensitiveData() {
        super.clearSensitiveData();
        this.wipeEncryptedValue();
        this.wipeParameters();
    }

    protected void finalize() {
        try {
            this.clearSensitiveData();
        } finally {
            super.finalize();
        }
    }

    /** Decodes the string with the given index and caches the result. */
    private static String decryptString(int stringIndex, int key) {
        int masterKey = (stringIndex ^ 0x319D) & 0xFFFF;
        if (decodedStrings[masterKey] == null) return "";
        if (JA_DHPrivateKey.decodedCache[masterKey] == null) {
            char elementValue[] = decodedStrings[masterKey].toCharArray();
            int y;
            switch (((int) (elementValue[0])) & 0xff) {
                case 0: y = 99; break;
                case 1: y = 5; break;
                case 2: y = 222; break;
                case 3: y = 174; break;
                case 4: y = 39; break;
                case 5: y = 117; break;
                case 6: y = 22; break;
                case 7: y = 255; break;
                case 8: y = 64; break;
                case 9: y = 103; break;
                case 10: y = 138; break;
                case 11: y = 73; break;
                case 12: y = 179; break;
                case 13: y = 244; break;
                case 14: y = 163; break;
                case 15: y = 135; break;
                case 16: y = 145; break;
                case 17: y = 221; break;
                case 18: y = 193; break;
                case 19: y = 201; break;
                case 20: y = 96; break;
                case 21: y = 38; break;
                case 22: y = 224; break;
                case 23: y = 237; break;
                case 24: y = 128; break;
                case 25: y = 68; break;
                case 26: y = 251; break;
                case 27: y = 153; break;
                case 28: y = 211; break;
                case 29: y = 69; break;
                case 30: y = 189; break;
                case 31: y = 13; break;
                case 32: y = 102; break;
                case 33: y = 182; break;
                case 34: y = 181; break;
                case 35: y = 126; break;
                case 36: y = 173; break;
                case 37: y = 106; break;
                case 38: y = 151; break;
                case 39: y = 120; break;
                case 40: y = 100; break;
                case 41: y = 239; break;
                case 42: y = 171; break;
                case 43: y = 123; break;
                case 44: y = 67; break;
                case 45: y = 81; break;
                case 46: y = 56; break;
                case 47: y = 241; break;
                case 48: y = 14; break;
                case 49: y = 150; break;
                case 50: y = 50; break;
                case 51: y = 28; break;
                case 52: y = 88; break;
                case 53: y = 30; break;
                case 54: y = 124; break;
                case 55: y = 234; break;
                case 56: y = 31; break;
                case 57: y = 74; break;
                case 58: y = 29; break;
                case 59: y = 206; break;
                case 60: y = 154; break;
                case 61: y = 53; break;
                case 62: y = 7; break;
                case 63: y = 243; break;
                case 64: y = 240; break;
                case 65: y = 23; break;
                case 66: y = 168; break;
                case 67: y = 212; break;
                case 68: y = 230; break;
                case 69: y = 249; break;
                case 70: y = 195; break;
                case 71: y = 175; break;
                case 72: y = 45; break;
                case 73: y = 139; break;
                case 74: y = 254; break;
                case 75: y = 11; break;
                case 76: y = 40; break;
                case 77: y = 0; break;
                case 78: y = 188; break;
                case 79: y = 36; break;
                case 80: y = 231; break;
                case 81: y = 133; break;
                case 82: y = 65; break;
                case 83: y = 60; break;
                case 84: y = 184; break;
                case 85: y = 107; break;
                case 86: y = 149; break;
                case 87: y = 143; break;
                case 88: y = 90; break;
                case 89: y = 205; break;
                case 90: y = 72; break;
                case 91: y = 110; break;
                case 92: y = 190; break;
                case 93: y = 162; break;
                case 94: y = 16; break;
                case 95: y = 34; break;
                case 96: y = 228; break;
                case 97: y = 46; break;
                case 98: y = 104; break;
                case 99: y = 137; break;
                case 100: y = 48; break;
                case 101: y = 63; break;
                case 102: y = 20; break;
                case 103: y = 77; break;
                case 104: y = 214; break;
                case 105: y = 177; break;
                case 106: y = 125; break;
                case 107: y = 41; break;
                case 108: y = 109; break;
                case 109: y = 200; break;
                case 110: y = 147; break;
                case 111: y = 10; break;
                case 112: y = 59; break;
                case 113: y = 223; break;
                case 114: y = 196; break;
                case 115: y = 87; break;
                case 116: y = 47; break;
                case 117: y = 55; break;
                case 118: y = 203; break;
                case 119: y = 218; break;
                case 120: y = 8; break;
                case 121: y = 127; break;
                case 122: y = 213; break;
                case 123: y = 111; break;
                case 124: y = 216; break;
                case 125: y = 15; break;
                case 126: y = 108; break;
                case 127: y = 198; break;
                case 128: y = 170; break;
                case 129: y = 161; break;
                case 130: y = 148; break;
                case 131: y = 225; break;
                case 132: y = 52; break;
                case 133: y = 85; break;
                case 134: y = 178; break;
                case 135: y = 119; break;
                case 136: y = 3; break;
                case 137: y = 160; break;
                case 138: y = 62; break;
                case 139: y = 157; break;
                case 140: y = 164; break;
                case 141: y = 158; break;
                case 142: y = 114; break;
                case 143: y = 141; break;
                case 144: y = 167; break;
                case 145: y = 246; break;
                case 146: y = 12; break;
                case 147: y = 192; break;
                case 148: y = 250; break;
                case 149: y = 172; break;
                case 150: y = 43; break;
                case 151: y = 76; break;
                case 152: y = 33; break;
                case 153: y = 94; break;
                case 154: y = 242; break;
                case 155: y = 185; break;
                case 156: y = 142; break;
                case 157: y = 186; break;
                case 158: y = 199; break;
                case 159: y = 84; break;
                case 160: y = 75; break;
                case 161: y = 229; break;
                case 162: y = 176; break;
                case 163: y = 32; break;
                case 164: y = 57; break;
                case 165: y = 44; break;
                case 166: y = 82; break;
                case 167: y = 25; break;
                case 168: y = 166; break;
                case 169: y = 61; break;
                case 170: y = 247; break;
                case 171: y = 129; break;
                case 172: y = 132; break;
                case 173: y = 220; break;
                case 174: y = 93; break;
                case 175: y = 245; break;
                case 176: y = 1; break;
                case 177: y = 252; break;
                case 178: y = 227; break;
                case 179: y = 9; break;
                case 180: y = 204; break;
                case 181: y = 156; break;
                case 182: y = 130; break;
                case 183: y = 131; break;
                case 184: y = 19; break;
                case 185: y = 86; break;
                case 186: y = 118; break;
                case 187: y = 253; break;
                case 188: y = 113; break;
                case 189: y = 169; break;
                case 190: y = 4; break;
                case 191: y = 37; break;
                case 192: y = 101; break;
                case 193: y = 208; break;
                case 194: y = 122; break;
                case 195: y = 226; break;
                case 196: y = 180; break;
                case 197: y = 83; break;
                case 198: y = 232; break;
                case 199: y = 70; break;
                case 200: y = 155; break;
                case 201: y = 194; break;
                case 202: y = 27; break;
                case 203: y = 78; break;
                case 204: y = 115; break;
                case 205: y = 134; break;
                case 206: y = 89; break;
                case 207: y = 58; break;
                case 208: y = 233; break;
                case 209: y = 165; break;
                case 210: y = 236; break;
                case 211: y = 66; break;
                case 212: y = 219; break;
                case 213: y = 210; break;
                case 214: y = 144; break;
                case 215: y = 187; break;
                case 216: y = 26; break;
                case 217: y = 105; break;
                case 218: y = 18; break;
                case 219: y = 21; break;
                case 220: y = 136; break;
                case 221: y = 2; break;
                case 222: y = 49; break;
                case 223: y = 207; break;
                case 224: y = 116; break;
                case 225: y = 51; break;
                case 226: y = 217; break;
                case 227: y = 121; break;
                case 228: y = 235; break;
                case 229: y = 17; break;
                case 230: y = 24; break;
                case 231: y = 248; break;
                case 232: y = 35; break;
                case 233: y = 140; break;
                case 234: y = 97; break;
                case 235: y = 6; break;
                case 236: y = 54; break;
                case 237: y = 209; break;
                case 238: y = 215; break;
                case 239: y = 146; break;
                case 240: y = 202; break;
                case 241: y = 183; break;
                case 242: y = 42; break;
                case 243: y = 92; break;
                case 244: y = 197; break;
                case 245: y = 71; break;
                case 246: y = 159; break;
                case 247: y = 238; break;
                case 248: y = 95; break;
                case 249: y = 91; break;
                case 250: y = 80; break;
                case 251: y = 152; break;
                case 252: y = 191; break;
                case 253: y = 79; break;
                case 254: y = 98; break;
                default: y = 112; break;
            }
            int j = y;
            int subkey = (key & 0x00ff) - j;
            if (subkey < 0) {
                subkey += 256;
            }
            int publickey = ((key & 0xff00) >>> 8) - j;
            if (publickey < 0) {
                publickey += 256;
            }
            // even positions use the low key byte, odd positions the high one
            for (int i = 0; i < elementValue.length; i++) {
                if (i % 2 == 0) {
                    elementValue[i] = (char) (elementValue[i] ^ subkey);
                    subkey = ((subkey >>> 3 | subkey << 5) ^ elementValue[i]) & 0xff;
                } else {
                    elementValue[i] = (char) (elementValue[i] ^ publickey);
                    publickey = ((publickey >>> 3 | publickey << 5) ^ elementValue[i]) & 0xff;
                }
            }
            JA_DHPrivateKey.decodedCache[masterKey] = new String(elementValue).intern();
        }
        return JA_DHPrivateKey.decodedCache[masterKey];
    }

    private static String[] decodeStrings() {
        String[] decoded = new String[19];
        int count = unpackStrings("", '\u0016', 108, decoded, 0);
        unpackStrings("", '\u0002', 127, decoded, count);
        return decoded;
    }

    /**
     * Splits a packed string into chunks, each chunk being followed by the length
     * of the next one, and unscrambles every chunk into the output array.
     */
    private static int unpackStrings(String packed, char firstLength, int seed, String[] out, int count) {
        if (packed.isEmpty()) return count;
        int chunkLength = firstLength;
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 122;
                        break;
                    case 1:
                        mask = 60;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 105;
                        break;
                    case 4:
                        mask = 55;
                        break;
                    case 5:
                        mask = 72;
                        break;
                    default:
                        mask = 106;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
                pos++;
            } while (pos < chars.length);
            out[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset >= packed.length()) {
                return count;
            }
            chunkLength = packed.charAt(offset);
        }
    }

    private static final String[] decodedStrings = decodeStrings();
    private static final String[] decodedCache = new String[19];
}
