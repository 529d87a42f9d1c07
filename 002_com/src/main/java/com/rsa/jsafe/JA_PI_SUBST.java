/*
 * Holds RC2's 256-byte substitution table as a package constant, parsed once from sixteen 32-digit
 * hex strings when the class loads.
 */
package com.rsa.jsafe;

import java.util.HexFormat;

/**
 * The PITABLE of RFC 2268 (section 2): RC2's permutation of 0..255, written here as in the RFC, in hex.
 */
final class JA_PI_SUBST
{
    private JA_PI_SUBST()
    {
    }

    /**
     * parseHex takes two digits per byte, so each row holds sixteen consecutive entries, and text
     * of odd length or with non-hex digits would fail at class load.
     */
    static final byte[] table = HexFormat.of().parseHex(
          "d978f9c419ddb5ed28e9fd794aa0d89d"
        + "c67e37832b76538e624c6488448bfba2"
        + "179a59f587b34f1361456d8d09817d32"
        + "bd8f40eb86b77b0bf09521225c6b4e82"
        + "54d66593ce60b21c7356c014a78cf1dc"
        + "1275ca1f3bbee4d1423dd430a33cb626"
        + "6fbf0eda4669075727f21d9bbc944303"
        + "f811c7f690ef3ee706c3d52fc8661ed7"
        + "08e8eade8052eef784aa72ac354d6a2a"
        + "961ad2715a1549744b9fd05e0418a4ec"
        + "c2e0416e0f51cbcc2491af50a1f47039"
        + "997c3a8523b8b47afc02365b25559731"
        + "2d5dfa98e38a92ae05df2910676cbac9"
        + "d300e6cfe19ea82c6316013f58e289a9"
        + "0d38341bab33ffb0bb480c5fb9b1cd2e"
        + "c5f3db47e5a59c770aa62068fe7fc1ad");
}
