package net.brirodor.security;

import java.net.URI;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.EqualTool;
import net.brirodor.util.HashTool;

/**
 * Encapsulates a certificate from a key store.
 * 
 */
public class KeyStoreCertInfo {
	
	// the certificate
	private final Certificate certificate;
	
	// descriptive revocation info is kept with the object, in a lazy fashion
	private CertificateRevocationInfo revocationInfo;
	
	// descriptive X.509 certificate info is kept with the object, in a lazy fashion
	private transient boolean x509Checked;
	private transient X509Certificate x509Certificate;
	
	// descriptive CRL info is kept with the object; in a lazy fashion
	private transient boolean crlChecked;
	private transient URI crlDistributionPoint;

	private transient boolean authorityInfoChecked;

	/* OCSP service URI (contained in authority info with certain kinds of CAs). */
	private transient URI ocspResponderLocation;
	
	/* URI containing certificates that were used for issuing. */
	private transient URI caIssuersLocation;
	
	/**
	 * Full ctor.
	 * @param pCertificate
	 *	The certificate - not null
	 */
	public KeyStoreCertInfo (Certificate pCertificate) {
		certificate = ArgumentTool.nonNullArgument(pCertificate, "pCertificate");
	}
	
	public final Certificate getCertificate() {
		return certificate;
	}
	
	public final CertificateRevocationInfo getRevocationInfo() {
		// Created on first access. equals and hashCode read the field directly, so they see null
		// until this getter has run.
		if (revocationInfo == null) revocationInfo = new CertificateRevocationInfo();
		return revocationInfo;
	}
	
	/**
	 * @return True if, and only if, the object's certificate is an X.509 certificate.
	 */
	public final boolean isX509Certificate() {
		return getX509Certificate() != null;
	}
	
	/**
	 * @return True if, and only if, the object's certificate is a self-signed X.509 certificate.
	 */
	public final boolean isSelfSignedX509Certificate() {
		X509Certificate cert = getX509Certificate();
		// Compares the DNs from getSubjectDN and getIssuerDN, whereas CertificateVerificationTool
		// compares X500Principal objects.
		return cert != null && cert.getSubjectDN().equals(cert.getIssuerDN());
	}

	/**
	 * If, and only if, the objects certificate is an X.509 certificate, then this method will return an object that can be
	 * used by the X.509 API to perform various API operations. This method is here in order to make repeated "instanceof"
	 * checks unnecessary.
	 *  
	 * @return the X509Certificate or null if the certificate is not in X.509 format.
	 */
	public final X509Certificate getX509Certificate() {
		// A separate flag is needed because null is also a valid cached result for a certificate
		// that is not X.509.
		if (!x509Checked) {
			if (certificate instanceof X509Certificate) this.x509Certificate = (X509Certificate) certificate;
			x509Checked = true;
		}
		return x509Certificate;
	}

	/**
	 * @return The CRL distribution point - this is where the CRL for this X.509 certificate can be retrieved.
	 * This method returns null in case this certificate is not an X.509 certificate, or in case no CRL distribution point can be found.
	 */
	public final URI getCRLDistributionPoint() {
		if (!crlChecked) {
			// The flag keeps a null result, meaning no distribution point, cached as well.
			crlDistributionPoint = CertificateInspectionTool.getCRLDistributionPoint(certificate);
			crlChecked = true;
		}
		return crlDistributionPoint;
	}

	/**
	 * @return the URI of the OCSP responder. Null if this information is not available or not an X509 certificate.
	 */
	public final URI getOCSPResponderLocation() {
		if (!authorityInfoChecked) loadAuthorityInfoAccess();
		return ocspResponderLocation;
	}

	/**
	 * @return the URI for the bulk location where the certificates can be found that were used for issuing. Null if this information is not available or not an X509 certificate.
	 */
	public final URI getCAIssuersLocation() {
		if (!authorityInfoChecked) loadAuthorityInfoAccess();
		return caIssuersLocation;
	}

	private void loadAuthorityInfoAccess() {
		if (!authorityInfoChecked) {
			URI[] infos = CertificateInspectionTool.getAuthorityInfoAccess(certificate);
			if (infos != null) {
				// The result is read by position: index 0 is the OCSP responder, index 1 the CA
				// issuers location. A null result leaves both null and is still marked as checked.
				ocspResponderLocation = infos[0];
				caIssuersLocation = infos[1];
			}
			authorityInfoChecked = true;
		}
	}
		
	@Override
	public final boolean equals(Object pOther) {
		if (pOther == this) return true;
		if (pOther == null || getClass() != pOther.getClass()) return false;
		return isEqual(pOther);
	}

	/**
	 * Multiple implementations of equals are a bit ticklish. Subclasses that feel a need to override this method are obliged
	 * to always call super.isEqual(Object).
	 * @param pOther Another, non-null object which class matches that of <code>this</code>.
	 * @return true if both objects hold equal certificates and revocation infos
	 */
	protected boolean isEqual(Object pOther) {
		KeyStoreCertInfo oOther = (KeyStoreCertInfo) pOther;
		// The lazily derived X.509, CRL and authority fields take no part in equality.
		return EqualTool.equals(certificate, oOther.certificate) && EqualTool.equals(revocationInfo, oOther.revocationInfo);
	}
	
	@Override
	public final int hashCode() {
		return HashTool.combine(getClass().hashCode(), computeHashCode());
	}
	
	protected int computeHashCode() {
		return HashTool.combine(HashTool.compute(certificate), HashTool.compute(revocationInfo));
	}
	
	@Override
	public String toString() {
		return certificate.toString();
	}
}
