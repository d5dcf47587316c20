package local.tomas.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

/**
 * Tests for {@link LicenseValidator}.
 */
public class LicenseValidatorTest {

	/**
	 * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Returns an unsigned license whose window contains the current time while the test runs;
	 * callers sign it themselves.
	 */
	private static License license() {
		License license = new License();
		license.setLicensee("ACME");
		license.setSerial("0001");
		license.setValidFrom(new Date(System.currentTimeMillis() - DAY));
		license.setValidUntil(new Date(System.currentTimeMillis() + DAY));
		return license;
	}

	private static void assertRefused(String message, License license) throws Exception {
		try {
			new LicenseValidator(TestKeys.certificate("vendor")).validate(license);
			// fail throws AssertionError, not LicenseException, so a license that validates still
			// fails the test.
			fail("validated");
		} catch (LicenseException ex) {
			assertEquals(message, ex.getMessage());
		}
	}

	@Test
	public void signedLicenseValidatesWithCertificateFileAndResource() throws Exception {
		License license = TestKeys.sign(license(), "vendor", "vendor");
		new LicenseValidator(TestKeys.certificate("vendor")).validate(license);
		new LicenseValidator(TestKeys.VENDOR_CERT).validate(license);
		new LicenseValidator("res:///vendor.cer").validate(license);
	}

	@Test
	public void refusals() throws Exception {
		License license = TestKeys.sign(license(), "vendor", "vendor");
		byte[] signature = license.getSignature();
		// Changing the serial drops the signature. Putting back the old signature bytes leaves a
		// signature over different content, which must be refused as corrupt.
		license.setSerial("0002");
		license.setSignature(signature);
		assertRefused("license corrupt", license);

		license = license();
		license.setValidFrom(new Date(System.currentTimeMillis() + DAY));
		assertRefused("license not yet valid", TestKeys.sign(license, "vendor", "vendor"));

		license = license();
		license.setValidUntil(new Date(System.currentTimeMillis() - DAY));
		assertRefused("license expired", TestKeys.sign(license, "vendor", "vendor"));

		// The vendor key signs, but the license carries the other certificate, which differs from
		// the validator's vendor certificate.
		assertRefused("certifates do not match", TestKeys.sign(license(), "vendor", "other"));
	}

	@Test(expected = LicenseException.class)
	public void unreadableCertificateLocation() throws Exception {
		new LicenseValidator("res:///missing.cer");
	}
}
