package com.fsck.k9.ui.crypto;

/**
 * Stand-in for the mail library's crypto results of a message (MessageCryptoAnnotations,
 * obfuscated "a_2"). The stand-in decrypts nothing, so it holds nothing.
 */
public class a_2 {
}
