package com.solrator.toolkit.util;

/**
 * The authorization code a certification authority hands out for creating or recovering a user.
 * The first commit only passes it on (Pkcs11Identity to LegacyCredential); its members come with
 * the code that reads it.
 */
public class AuthorizationCode {
}
