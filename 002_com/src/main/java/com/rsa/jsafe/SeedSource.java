package com.rsa.jsafe;

/**
 * A generator that can describe its seed.
 */
public interface SeedSource
{
    SeedSpec getSeedSpec();
}
