package com.rsa.jsafe;

/**
 * A signature engine that recovers the padded digest when it verifies.
 */
interface ae
{
}
