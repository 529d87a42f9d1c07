package com.rsa.jsafe;

/**
 * The context of a cipher operation.
 */
public class OperationContext
{
}
