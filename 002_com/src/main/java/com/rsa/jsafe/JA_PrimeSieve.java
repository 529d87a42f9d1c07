/*
 * Marks the positions of a fixed-size candidate run that small odd numbers divide. The run follows
 * a big number. getInstance estimates the run's size from the number's bit length and picks a
 * byte- or bit-backed subclass by comparing it with the shared switchOverSize threshold. fillSieve
 * has the subclass allocate storage, then takes candidates from nextCandidatePrime in order. It
 * reduces the big number by each candidate and calls set on every position the candidate divides.
 * Subclasses supply the storage through allocatePrimeRoster, length, isSet and set.
 */
package com.rsa.jsafe;

public abstract class JA_PrimeSieve {
    public static final int BYTE_SIEVE = 0;
    public static final int BIT_SIEVE = 1;
    /**
     * Static and public, so every caller shares it; a change through setSwitchOverSize affects all
     * later automatic selections.
     */
    public static int switchOverSize = 8192;
    private static final short[] smallPrimes =
        {
    };
    /**
     * Highest table index: nextCandidatePrime returns entries 0 through 52 directly before
     * searching odd values beyond them.
     */
    private static final int smallPrimeLimit = 52;
    private static final int trialDivisionLimit = 65521;
    private static final String errorMessage = "".intern();

    public static int getSwitchOverSize() {
        return switchOverSize;
    }

    public static void setSwitchOverSize(int n) {
        switchOverSize = n;
    }

    public static JA_PrimeSieve getInstance(JCMPInteger bignum, JCMPInteger result)
        throws JSAFE_InputException {
        return getInstance(bignum, new JCMPInt(), new JCMPInt(), new JCMPInt(), result);
    }

    /**
     * Example: a 512-bit number estimates 2048 slots, below the default 8192, so it gets a byte
     * sieve; 2048 bits estimates 8192, which is not below, so it gets a bit sieve.
     */
    public static JA_PrimeSieve getInstance(JCMPInteger bignum, JCMPInteger q, JCMPInteger rem,
                                            JCMPInteger divCo, JCMPInteger result)
        throws JSAFE_InputException {
        int bitLength = bignum.getBitLength();
        try {
            int sieveType;
            int estimate = estimateRosterSize(bitLength);
            if (estimate < switchOverSize) {
                sieveType = BYTE_SIEVE;
            }
            else {
                sieveType = BIT_SIEVE;
            }
            return getInstance(sieveType, bignum, q, rem, divCo, result);
        }
        catch (JSAFE_InputException e) {
            throw wrapException(e);
        }
    }

    public static JA_PrimeSieve getInstance(int i, JCMPInteger bignum, JCMPInteger q,
                                            JCMPInteger rem, JCMPInteger divCo, JCMPInteger result)
        throws JSAFE_InputException {
        try {
            switch (i) {
            case BYTE_SIEVE:
                return (new ByteSieve(bignum, q, rem, divCo, result));

            case BIT_SIEVE:
                return (new BitSieve(bignum, q, rem, divCo, result));
            }
        }
        catch (JSAFE_InputException e) {
            throw wrapException(e);
        }
        // Reached only when the type matches neither constant.
        throw new JSAFE_InputException(errorMessage);
    }

    protected void fillSieve(JCMPInteger bignum, JCMPInteger q, JCMPInteger rem, JCMPInteger divCo,
                             JCMPInteger result)
        throws JSAFE_InputException {
        int bitLength = bignum.getBitLength(), sieveSteps;
        int prime;
        int roster, r;

        roster = estimateRosterSize(bitLength);
        allocatePrimeRoster(roster);

        // state[0] is the current prime, state[1] the index into smallPrimes
        int[] state = new int[2];
        do {
            nextCandidatePrime(state);
            prime = state[0];
            q.setValue(prime);
            bignum.modReduce(q, rem);

            sieveSteps = 0;
            // A zero remainder leaves sieveSteps at 0, so marking starts at the first position.
            if (rem.intValue() != 0) {
                // With result given, position r stands for bignum + r*result; otherwise for bignum
                // + 2r. Example p=7, rem=3 gives (7-3)/2=2 and 3+4≡0; rem=4 gives 7-2=5 and
                // 4+10=14≡0.
                if (result != null) {
                    sieveSteps = countSieveSteps(result, q, divCo, prime, rem.intValue(), length()-1);
                } else if ((rem.intValue() & 1) == 1) {
                    sieveSteps = (prime - rem.intValue()) / 2;
                } else {
                    sieveSteps = prime - (rem.intValue() / 2);
                }
            }

            for (r = sieveSteps; r < length(); r += prime) {
                set(r);
            }
        } while (prime < trialDivisionLimit && prime > 0);
    }

    public abstract void allocatePrimeRoster(int i);

    public abstract int length();

    public abstract boolean isSet(int i);

    public abstract void set(int i);

    static int estimateRosterSize(int bitSize) {
        int m;
        if (bitSize <= 101) {
            m = 1024;
        }
        else {
            m = 4 * bitSize;
        }
        return (m);

    }

    /**
     * The search steps by 2 from the last candidate and accepts the first value no table entry
     * divides; past trialDivisionLimit both state slots reset to 0.
     */
    static void nextCandidatePrime(int[] state) {
        if (state[1] <= smallPrimeLimit) {
            state[0] = smallPrimes[state[1]];
            state[1] += 1;
        }
        else {
            if (state[0] < trialDivisionLimit) {
                int i = state[0] + 2;
                while (true) {
                    int j;
                    for (j = 0; j <= smallPrimeLimit && i % smallPrimes[j] != 0; ++j) ;
                    if (j > smallPrimeLimit) {
                        state[0] = i;
                        return;
                    }
                    i += 2;
                    if (i <= trialDivisionLimit) {
                        continue;
                    }
                    break;
                }
            }
            state[0] = state[1] = 0;
        }
    }

    /**
     * Returns the smallest k from 1 with rmod + k*(bignum mod prime) ≡ 0 mod prime, or slen+1 when
     * none exists up to slen or reduction fails; fillSieve passes length()-1, so slen+1 sets
     * nothing.
     */
    static int countSieveSteps(JCMPInteger bignum, JCMPInteger q, JCMPInteger rem, int prime,
                               int rmod, int slen) {
        int sieveSteps = 1;
        int hval = 0;

        try {
            bignum.modReduce(q, rem);
            byte[] residue = rem.toOctetString();
            for (int i = 0; i < residue.length; i += 1) {
                // Rebuilds the residue, which is below prime, as an int from its big-endian
                // octets.
                hval = hval << 8;
                hval = hval + ( (int)residue[i] & 0xff);
            }
            int tmod = ( (rmod) + hval) % prime;

            while (tmod != 0 && sieveSteps <= slen) {
                tmod = ( (tmod) + hval) % prime;
                sieveSteps++;
            }
        }
        catch (JSAFE_Exception e) {
            return slen + 1;
        }
        return sieveSteps;
    }

    /**
     * Returns its argument unchanged.
     */
    private static JSAFE_InputException wrapException(JSAFE_InputException e) {
        return e;
    }

}
