/*
 * Checks a signature over a byte array with the JCA provider named by the caller rather than the
 * default provider lookup. Any provider, algorithm, key or signature failure comes back as
 * OpenSAML's SecurityException, with the provider name in its message.
 */
package kr.co.jallalor.swift.common.profile.security;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

import org.opensaml.xml.security.SecurityException;

/**
 * SigningUtil.verify 와 같으나 지정한 JCA Provider 로 서명을 검증한다.
 */
public class SigningUtilEx {

	private SigningUtilEx() {
	}

	public static boolean verify(PublicKey verificationKey, String jcaAlgorithmID, byte[] signature, byte[] input, String providerName) throws SecurityException {
		try {
			// An unregistered provider name gives NoSuchProviderException and an algorithm the
			// provider lacks gives NoSuchAlgorithmException; both are caught below.
			Signature sig = Signature.getInstance(jcaAlgorithmID, providerName);
			sig.initVerify(verificationKey);
			sig.update(input);
			// A well-formed but non-matching signature returns false, while undecodable signature
			// bytes throw SignatureException and are wrapped.
			return sig.verify(signature);
		} catch (GeneralSecurityException e) {
			throw new SecurityException("Error during signature verification with provider " + providerName, e);
		}
	}
}
