/*
 * Secret key whose name, bounds (0 to 2040) and default size (128) come from static helpers; the
 * protected constructor lets subclasses pass their own name and bounds.
 */
package com.rsa.jsafe;

import java.io.Serializable;

public class JA_RC5Key
    extends JSAFE_SecretKey implements Cloneable, Serializable {


    private static final String algorithmName = "".intern();

    public JA_RC5Key() {
        this(getAlgorithmName(), minKeySize(), maxKeySize());
    }

    protected JA_RC5Key(String algorithmName,
                     int minKeySize,
                     int maxKeySize) {
        super(algorithmName, minKeySize, maxKeySize);
    }

    protected static int minKeySize() {
        return 0;
    }

    protected static int maxKeySize() {
        return 2040;
    }

    protected static int defaultKeySize() {
        return 128;
    }

    public static String getAlgorithmName() {
        return(algorithmName);
    }

    /**
     * Only -1 is replaced; any other value, even one outside 0..2040, is returned as is.
     */
    protected int resolveKeySize(int keySize) {
        if (keySize == -1) {
            return(defaultKeySize());
        }
        return(keySize);
    }
}
