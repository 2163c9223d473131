/*
 * Builds and applies enveloped XML signatures with one RSA key pair. getSignature prepares an
 * unsigned Signature that references an element by ID; OpenSAML requires it to be attached to its
 * SAML object and marshalled before sign computes the digest and signature value.
 */
package kr.co.jallalor.swift.common.profile.security;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import kr.co.jallalor.swift.common.util.SamlException;

import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.signature.DocumentInternalIDContentReference;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.impl.SignatureBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLDigitalSigner {
	private Credential trustedCredential;
	private SignatureBuilder sigBuilder;
	/**
	 * Fixed RSA-SHA1 signature algorithm; the reference digest set in getSignature is likewise
	 * fixed to SHA-1.
	 */
	private String algoURI = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	
	private static final Logger LOG = LoggerFactory.getLogger(SAMLDigitalSigner.class);
	
	public SAMLDigitalSigner(RSAPublicKey publicKey, RSAPrivateKey privateKey) throws SamlException {
		this.trustedCredential = SecurityHelper.getSimpleCredential(publicKey, privateKey);
		
		this.sigBuilder = new SignatureBuilder();
	}

	/**
	 * Each call builds a fresh Signature whose single reference points at the element carrying ID
	 * id; the enveloped transform keeps the signature element out of its own digest.
	 */
	public Signature getSignature(String id) {
		Signature sig = sigBuilder.buildObject();
		
		// 1. 인증서를 Signature Object에 Setting
		sig.setSigningCredential(trustedCredential);
		// 2. 서명시 사용할 c14n 알고리즘 설정.
		sig.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
		// 3. 서명시 사용할 서명(Signature) 알고리즘 설정.
		sig.setSignatureAlgorithm(algoURI);
		// 4. 서명대상지정
		DocumentInternalIDContentReference contentReference = new DocumentInternalIDContentReference(id);
		// 5. Reference 설정
		contentReference.getTransforms().add("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
		contentReference.getTransforms().add("http://www.w3.org/2001/10/xml-exc-c14n#");
		contentReference.setDigestAlgorithm("http://www.w3.org/2000/09/xmldsig#sha1");
		// 6, Reference를 서명 객체에 설정
		sig.getContentReferences().add(contentReference);
		
		return sig;
	}
	
	/**
	 * Returns true once Signer.signObject finishes; any exception is printed and turned into
	 * false.
	 */
	public boolean sign(Signature sig) {
		boolean b = false;
		try {
			// 7. 서명처리
			Signer.signObject(sig);
			b = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return b;
	}
	
}
