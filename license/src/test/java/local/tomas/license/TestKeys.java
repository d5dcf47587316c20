package local.tomas.license;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

/**
 * The test key pairs, made with keytool in test.p12: "vendor", whose
 * certificate is exported to vendor.cer, and "other".
 */
final class TestKeys {

	/** The exported certificate of the vendor key. */
	static final String VENDOR_CERT = "src/test/resources/vendor.cer";

	/**
	 * Loaded on first use, then shared by all tests.
	 */
	private static KeyStore keystore;

	/**
	 * Get a certificate from the test keystore.
	 * 
	 * @param alias the key's alias
	 * @return the certificate
	 */
	static X509Certificate certificate(String alias) throws Exception {
		return (X509Certificate) keystore().getCertificate(alias);
	}

	/**
	 * Sign a license as the editor does: set the certificate, then sign.
	 * 
	 * @param license the license
	 * @param keyAlias the alias of the signing key
	 * @param certAlias the alias of the certificate the license carries
	 * @return the license
	 */
	static License sign(License license, String keyAlias, String certAlias) throws Exception {
		// The certificate goes in first, since setting it drops any signature.
		license.setCertificate(certificate(certAlias));
		// The algorithm comes from the signing key's own certificate, so the license may carry
		// another one, as the mismatch test needs.
		Signature sign = Signature.getInstance(certificate(keyAlias).getSigAlgName());
		// The keystore and its keys share one password.
		sign.initSign((PrivateKey) keystore().getKey(keyAlias, "secret".toCharArray()));
		sign.update(license.getSignable());
		license.setSignature(sign.sign());
		return license;
	}

	/**
	 * Write an object to a file.
	 * 
	 * @param file the file
	 * @param object the object
	 * @return the file
	 */
	static File write(File file, Object object) throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		out.writeObject(object);
		out.close();
		return file;
	}

	private static KeyStore keystore() throws Exception {
		if (keystore == null)
			keystore = KeyStore.getInstance(new File("src/test/resources/test.p12"), "secret".toCharArray());
		return keystore;
	}

	private TestKeys() { }
}
