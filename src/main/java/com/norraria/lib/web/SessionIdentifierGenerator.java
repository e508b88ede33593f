package com.norraria.lib.web;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Makes the token secret that a login registers with the server and that later signs each request.
 */
public final class SessionIdentifierGenerator {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * 130 random bits written in base 32, about 26 characters.
	 */
	public static String nextSessionId() {
		return new BigInteger(130, random).toString(32);
	}
}
