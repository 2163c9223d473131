// Stand-in for the maker's crypto provider, which cannot be had: a JCA provider named "Initech"
// that serves the SecureRandom algorithm FIPS186-2Appendix3 by handing on to the JDK's SecureRandom.
package com.initech.provider.crypto;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

public final class InitechProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public InitechProvider() {
		super("Initech", 1.0, "Stand-in provider: FIPS186-2Appendix3 SecureRandom over the JDK's SecureRandom");
		put("SecureRandom.FIPS186-2Appendix3", JdkSecureRandom.class.getName());
	}

	public static void addAsProvider() {
		if (Security.getProvider("Initech") == null) {
			Security.addProvider(new InitechProvider());
		}
	}

	public static void changeMode() {
	}

	public static final class JdkSecureRandom extends SecureRandomSpi {
		private static final long serialVersionUID = 1L;
		private final SecureRandom random = new SecureRandom();

		@Override
		protected void engineSetSeed(byte[] seed) {
			random.setSeed(seed);
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			random.nextBytes(bytes);
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			return random.generateSeed(numBytes);
		}
	}
}
