package com.rsa.jsafe;

/**
 * The description of a generator's seed.
 */
public class SeedSpec
{
}
