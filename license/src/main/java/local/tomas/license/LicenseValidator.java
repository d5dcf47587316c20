/*
 * Checks a License against one X.509 certificate, given directly or loaded from a location string.
 * Validation verifies the signature over the license's signable field bytes using the
 * certificate's signature algorithm, then the validity window against the current clock, then
 * requires an equal certificate in the license; the first failure ends with a LicenseException.
 */
package local.tomas.license;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Validate a license.
 */
public class LicenseValidator {

	private final X509Certificate cert;
	
	public LicenseValidator(X509Certificate cert) {
		this.cert = cert;
	}
	
	public LicenseValidator(String certUrl) throws LicenseException {
		URL url = null;
		InputStream in = null;
		if (certUrl.startsWith("res:///"))
			url = getClass().getClassLoader().getResource(certUrl.substring(7));
		try {
			try {
				if (url == null)
					url = new URL(certUrl);
			} catch (MalformedURLException e) {
				// Strings that do not parse as URLs are taken as file system paths.
				url = new File(certUrl).toURI().toURL();
			}
			in = url.openStream();
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) factory.generateCertificate(in);
		} catch (Exception ex) {
			throw new LicenseException(ex);
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException ex) { /* ignore */ }
			}
		}
	}
	
	public void validate(License license) throws LicenseException {
		try {
			java.security.Signature sign = 
				java.security.Signature.getInstance(cert.getSigAlgName());
			sign.initVerify(cert);
			sign.update(license.getSignable());
			if (!sign.verify(license.getSignature()))
				throw new LicenseException("license corrupt");

			long now = System.currentTimeMillis();
			Date from = license.getValidFrom();
			// A null date leaves that side of the validity window open.
			if (from != null && from.getTime() > now)
				throw new LicenseException("license not yet valid");
			Date to = license.getValidUntil();
			if (to != null && to.getTime() < now)
				throw new LicenseException("license expired");
			if (!cert.equals(license.getCertificate()))
				throw new LicenseException("certifates do not match");
		} catch (LicenseException e) {
			// LicenseException is rethrown as is so its message survives; any other failure is
			// wrapped.
			throw e;
		} catch (Exception e) {
			throw new LicenseException(e);
		}
	}
}
