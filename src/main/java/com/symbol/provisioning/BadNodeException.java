package com.symbol.provisioning;

/**
 * Thrown while walking a document when an element that is neither a characteristic nor a parm
 * stands among a characteristic's children.
 */
public class BadNodeException extends Exception
{
}
