/*
 * Checks SAML signatures against a single RSA public key, held both as a raw key and as an
 * OpenSAML credential. One overload validates an XML Signature object through the credential. The
 * other four rebuild the signed query string of a redirect-style message from SAMLRequest or
 * SAMLResponse, RelayState and SigAlg, then verify the detached Signature value over it. They
 * differ only in whether values come from request parameters or explicit arguments, and whether
 * SigningUtil or SigningUtilEx with a named provider does the check.
 */
package kr.co.jallalor.swift.common.profile.security;

import java.security.interfaces.RSAPublicKey;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import kr.co.jallalor.swift.common.util.SamlException;

import org.opensaml.util.URLBuilder;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.SigningUtil;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.Pair;
import org.opensaml.xml.validation.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLDigitalSignValidator {
	/**
	 * Public-only credential built from publicKey; only the XML Signature overload uses it.
	 */
	private Credential trustedCredential;
	
	/**
	 * Raw key handed to SigningUtil or SigningUtilEx when verifying query-string signatures.
	 */
	private RSAPublicKey publicKey;
	
	private static final Logger LOG = LoggerFactory.getLogger(SAMLDigitalSignValidator.class);
	
	public SAMLDigitalSignValidator(RSAPublicKey publickey) throws SamlException {
		this.publicKey = publickey;
		
		// The null private key makes this a verification-only credential.
		this.trustedCredential = SecurityHelper.getSimpleCredential(publicKey, null);
	}
	
	/**
	 * Returns true only when SignatureValidator accepts sig with trustedCredential; a
	 * ValidationException is printed and yields false.
	 */
	public boolean signValidate(Signature sig) {
		boolean b = false;
		try {
            SignatureValidator sigValidator = new SignatureValidator(trustedCredential);
            sigValidator.validate(sig);
            b = true;
        } catch (ValidationException e) {
            e.printStackTrace();
        }
        
        return b;
	}
	
	// Signature=sig
	// SigAlg=sigAlg
	// SAMLResponse=response
	public boolean signValidate(HttpServletRequest request) throws org.opensaml.xml.security.SecurityException
	{
		boolean result = false;
		
		// The URL only seeds the builder; clearing its parsed parameters ensures the rebuilt query
		// string holds exactly the pairs added below, in that order.
		URLBuilder urlBuilder = new URLBuilder(request.getRequestURL().toString());
		List<Pair<String, String>> queryParams = urlBuilder.getQueryParams();
		queryParams.clear();
		
		// Signature로 서명된 대상 생성(Signature 순서에 유의)
		if( request.getParameter("SAMLRequest") != null ) {
			queryParams.add(new Pair("SAMLRequest", request.getParameter("SAMLRequest")));
		} else if( request.getParameter("SAMLResponse") != null ) {
			queryParams.add(new Pair("SAMLResponse", request.getParameter("SAMLResponse")));
		}
		
		if( request.getParameter("RelayState") != null ) {
			queryParams.add(new Pair("RelayState", request.getParameter("RelayState")));
		}
		queryParams.add(new Pair("SigAlg", request.getParameter("SigAlg")));
		
		LOG.debug("signValidate - Sign AlgorithmURI={}", request.getParameter("SigAlg"));
		
		// Signature itself is not added, because it is the value being checked rather than part of
		// what was signed.
		String sigMaterial = urlBuilder.buildQueryString();
		LOG.debug("signValidate - Sign Material={}", sigMaterial);
		
		// The SigAlg URI is mapped to the algorithm ID that SigningUtil expects.
		String sigalgid = SecurityHelper.getAlgorithmIDFromURI(request.getParameter("SigAlg"));
		boolean isMAC = SecurityHelper.isHMAC(request.getParameter("SigAlg"));
		LOG.debug("signValidate - Sign AlgorithmID={}, isMAC={}", sigalgid, isMAC);
		
		// HMAC algorithms cannot be checked with a public key, so for them no verification runs
		// and false is returned.
		if( isMAC != true ) {
			// The Signature parameter is Base64-decoded and verified against the bytes of the
			// rebuilt query string.
			result = SigningUtil.verify(publicKey, sigalgid, Base64.decode(request.getParameter("Signature")), sigMaterial.getBytes()); 
		}
		
		LOG.debug("signValidate - result={}", result);
		
		return result;
	}
	
	// Signature=sig
	// SigAlg=sigAlg
	// SAMLResponse=response
	public boolean signValidate(HttpServletRequest request, String SAMLRequest, String SAMLResponse, String RelayState, String Signature, String SigAlg) throws org.opensaml.xml.security.SecurityException
	{
		// Same steps as the parameter-based overload, but the five values come as arguments;
		// request only supplies the URL that seeds the builder.
		boolean result = false;
		
		URLBuilder urlBuilder = new URLBuilder(request.getRequestURL().toString());
		List<Pair<String, String>> queryParams = urlBuilder.getQueryParams();
		queryParams.clear();
		
		// Signature로 서명된 대상 생성(Signature 순서에 유의)
		if( SAMLRequest != null ) {
			queryParams.add(new Pair("SAMLRequest", SAMLRequest));
		} else if( SAMLResponse != null ) {
			queryParams.add(new Pair("SAMLResponse", SAMLResponse));
		}
		
		if( RelayState != null ) {
			queryParams.add(new Pair("RelayState", RelayState));
		}
		queryParams.add(new Pair("SigAlg", SigAlg));
		
		LOG.debug("signValidate - Sign AlgorithmURI={}", SigAlg);
		
		String sigMaterial = urlBuilder.buildQueryString();
		LOG.debug("signValidate - Sign Material={}", sigMaterial);
		
		String sigalgid = SecurityHelper.getAlgorithmIDFromURI(SigAlg);
		boolean isMAC = SecurityHelper.isHMAC(SigAlg);
		LOG.debug("signValidate - Sign AlgorithmID={}, isMAC={}", sigalgid, isMAC);
		
		if( isMAC != true ) {
			result = SigningUtil.verify(publicKey, sigalgid, Base64.decode(Signature), sigMaterial.getBytes()); 
		}
		
		LOG.debug("signValidate - result={}", result);
		
		return result;
	}
	
	/**
	 * 지정한 Provider를 이용하여 서명을 검증.
	 */
	public boolean signValidate(HttpServletRequest request, String providerName) throws org.opensaml.xml.security.SecurityException
	{
		// Identical to the first query-string overload except that the final check goes through
		// SigningUtilEx.verify with providerName.
		boolean result = false;
		
		URLBuilder urlBuilder = new URLBuilder(request.getRequestURL().toString());
		List<Pair<String, String>> queryParams = urlBuilder.getQueryParams();
		queryParams.clear();
		
		// Signature로 서명된 대상 생성(Signature 순서에 유의)
		if( request.getParameter("SAMLRequest") != null ) {
			queryParams.add(new Pair("SAMLRequest", request.getParameter("SAMLRequest")));
		} else if( request.getParameter("SAMLResponse") != null ) {
			queryParams.add(new Pair("SAMLResponse", request.getParameter("SAMLResponse")));
		}
		
		if( request.getParameter("RelayState") != null ) {
			queryParams.add(new Pair("RelayState", request.getParameter("RelayState")));
		}
		queryParams.add(new Pair("SigAlg", request.getParameter("SigAlg")));
		
		LOG.debug("signValidate - Sign AlgorithmURI={}", request.getParameter("SigAlg"));
		
		String sigMaterial = urlBuilder.buildQueryString();
		LOG.debug("signValidate - Sign Material={}", sigMaterial);
		
		String sigalgid = SecurityHelper.getAlgorithmIDFromURI(request.getParameter("SigAlg"));
		boolean isMAC = SecurityHelper.isHMAC(request.getParameter("SigAlg"));
		LOG.debug("signValidate - Sign AlgorithmID={}, isMAC={}", sigalgid, isMAC);
		
		if( isMAC != true ) {
			// providerName is passed to SigningUtilEx.verify together with the same key, algorithm
			// ID, decoded signature and material.
			result = SigningUtilEx.verify(publicKey, sigalgid, Base64.decode(request.getParameter("Signature")), sigMaterial.getBytes(), providerName); 
		}
		
		LOG.debug("signValidate - result={}", result);
		
		return result;
	}
	
	/**
	 * 지정한 Provider를 이용하여 서명을 검증.
	 */
	public boolean signValidate(HttpServletRequest request, String SAMLRequest, String SAMLResponse, String RelayState, String Signature, String SigAlg, String providerName) throws org.opensaml.xml.security.SecurityException
	{
		// Argument-based counterpart of the provider overload; null arguments are left out of the
		// signed material exactly as in the argument overload without a provider.
		boolean result = false;
		
		URLBuilder urlBuilder = new URLBuilder(request.getRequestURL().toString());
		List<Pair<String, String>> queryParams = urlBuilder.getQueryParams();
		queryParams.clear();
		
		// Signature로 서명된 대상 생성(Signature 순서에 유의)
		if( SAMLRequest != null ) {
			queryParams.add(new Pair("SAMLRequest", SAMLRequest));
		} else if( SAMLResponse != null ) {
			queryParams.add(new Pair("SAMLResponse", SAMLResponse));
		}
		
		if( RelayState != null ) {
			queryParams.add(new Pair("RelayState", RelayState));
		}
		queryParams.add(new Pair("SigAlg", SigAlg));
		
		LOG.debug("signValidate - Sign AlgorithmURI={}", SigAlg);
		
		String sigMaterial = urlBuilder.buildQueryString();
		LOG.debug("signValidate - Sign Material={}", sigMaterial);
		
		String sigalgid = SecurityHelper.getAlgorithmIDFromURI(SigAlg);
		boolean isMAC = SecurityHelper.isHMAC(SigAlg);
		LOG.debug("signValidate - Sign AlgorithmID={}, isMAC={}", sigalgid, isMAC);
		
		if( isMAC != true ) {
			result = SigningUtilEx.verify(publicKey, sigalgid, Base64.decode(Signature), sigMaterial.getBytes(), providerName); 
		}
		
		LOG.debug("signValidate - result={}", result);
		
		return result;
	}
	
}
