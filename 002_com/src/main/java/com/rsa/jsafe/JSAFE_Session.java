package com.rsa.jsafe;

/**
 * A session with a hardware device. No device can be had here, so none is ever opened.
 */
public class JSAFE_Session
{
}
