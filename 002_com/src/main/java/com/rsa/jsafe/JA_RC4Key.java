/*
 * Secret key allowing sizes 1 to 2048, whose resolveKeySize replaces -1 with 128 and passes other
 * values unchanged.
 */
package com.rsa.jsafe;

import java.io.Serializable;

public class JA_RC4Key
    extends JSAFE_SecretKey implements Cloneable, Serializable {

    private static final String algorithmName = "".intern();

    public JA_RC4Key() {
        super(algorithmName, 1, 2048);
    }

    int resolveKeySize(int i) {
        if (i == -1) {
            i = 128;
        }
        return i;
    }
}
