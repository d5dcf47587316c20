/*
 * Checks License in two ways. First, a fully populated license is signed through TestKeys and
 * written with Java serialization; it must read back with equal fields, certificate and signature,
 * and still pass LicenseValidator against the vendor certificate. Second, every mutator that
 * changes signed content must leave the license unsigned. The second test re-signs before each
 * mutator so that each assertion covers one setter.
 */
package local.tomas.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests for {@link License}.
 */
public class LicenseTest {

	/**
	 * JUnit gives each test fresh files here and deletes them afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void signedLicenseSurvivesSerialization() throws Exception {
		License license = new License();
		license.setLicensee("ACME");
		license.setSerial("0001");
		license.setValidFrom(new Date(1000000000000L));
		license.setValidUntil(new Date(4000000000000L));
		license.setAttribute("seats", "10");
		// Signing comes after every field is set, because the setters checked in the next test
		// drop the signature.
		TestKeys.sign(license, "vendor", "vendor");

		File file = TestKeys.write(folder.newFile(), license);
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		License read = (License) in.readObject();
		in.close();

		assertEquals("ACME", read.getLicensee());
		assertEquals("0001", read.getSerial());
		assertEquals(license.getValidFrom(), read.getValidFrom());
		assertEquals(license.getValidUntil(), read.getValidUntil());
		assertEquals("10", read.getAttribute("seats"));
		assertEquals(1, read.getAttributeCount());
		assertEquals(license.getCertificate(), read.getCertificate());
		// The signature is a byte array, so it needs an element-wise comparison rather than
		// assertEquals.
		assertArrayEquals(license.getSignature(), read.getSignature());
		// validate reports failure by throwing LicenseException, which fails the test. Passing
		// shows that the serialized copy still matches its signature.
		new LicenseValidator(TestKeys.certificate("vendor")).validate(read);
	}

	@Test
	public void settersDropSignature() throws Exception {
		License license = TestKeys.sign(new License(), "vendor", "vendor");
		// Removing an attribute that is not present must not drop the signature, as the next
		// assertion checks.
		license.removeAttribute("missing");
		assertTrue(license.isSigned());

		license.setLicensee("ACME");
		assertFalse(license.isSigned());
		// sign returns the same license, so each line re-signs it and then applies exactly one
		// setter.
		TestKeys.sign(license, "vendor", "vendor").setSerial("1");
		assertFalse(license.isSigned());
		TestKeys.sign(license, "vendor", "vendor").setValidFrom(new Date());
		assertFalse(license.isSigned());
		TestKeys.sign(license, "vendor", "vendor").setValidUntil(new Date());
		assertFalse(license.isSigned());
		TestKeys.sign(license, "vendor", "vendor").setAttribute("seats", "1");
		assertFalse(license.isSigned());
		TestKeys.sign(license, "vendor", "vendor").removeAttribute("seats");
		assertFalse(license.isSigned());
		// Even clearing the certificate counts as a change to the signed content.
		TestKeys.sign(license, "vendor", "vendor").setCertificate(null);
		assertFalse(license.isSigned());
	}
}
