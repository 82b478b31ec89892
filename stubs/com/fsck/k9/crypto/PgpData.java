package com.fsck.k9.crypto;

/**
 * Stand-in for the mail library's PGP state of a message (com.fsck.k9.crypto.PgpData). The
 * stand-in reads no encrypted mail, so it holds nothing.
 */
public class PgpData {
}
