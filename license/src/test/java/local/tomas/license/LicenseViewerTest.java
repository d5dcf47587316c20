/*
 * Runs LicenseViewer.main over three serialized files: a signed license, an ArrayList and an
 * expired signed license. Both standard streams are captured in one buffer, and the printed report
 * is checked for each file in order.
 */
package local.tomas.license;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests for {@link LicenseViewer}.
 */
public class LicenseViewerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void showsLicensesAndRefusesOtherClasses() throws Exception {
		License valid = new License();
		valid.setLicensee("ACME");
		valid.setSerial("0001");
		valid.setAttribute("seats", "10");
		License expired = new License();
		// Only the end date is set, so the licensee and start date stay null in the report.
		expired.setValidUntil(new Date(1000000000000L));
		String validFile = TestKeys.write(folder.newFile(), TestKeys.sign(valid, "vendor", "vendor")).getPath();
		String otherFile = TestKeys.write(folder.newFile(), new ArrayList<String>()).getPath();
		String expiredFile = TestKeys.write(folder.newFile(), TestKeys.sign(expired, "vendor", "vendor")).getPath();

		// The real streams are kept so that the finally block restores them even when main throws.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(bytes, true));
			// Both streams share one autoflushing buffer, so lines written to either stream keep
			// their relative order.
			System.setErr(new PrintStream(bytes, true));
			LicenseViewer.main(new String[] { "-cert", TestKeys.VENDOR_CERT, validFile, otherFile, expiredFile });
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String text = bytes.toString();
		// The valid license's report must come first, with unset dates printed as "null", and the
		// header for the ArrayList file must follow directly.
		String expected = "=== License " + validFile + "\nlicensee: ACME\nserial: 0001\nvalid from: null\nexpires: null\nseats: 10\n"
				+ "certificate: CN=Test Vendor, O=Example\nlicense is valid\n=== License " + otherFile + "\n";
		assertTrue(text, text.startsWith(expected));
		// Only containment is checked for the rejected object's line, since its position among the
		// other lines is not fixed by this assertion.
		assertTrue(text, text.contains("java.util.ArrayList; unexpected class in license"));
		assertTrue(text, text.contains("=== License " + expiredFile + "\nlicensee: null\n"));
		// The expected expiry text is built with Date.toString, so the viewer must print the date
		// the same way.
		assertTrue(text, text.endsWith("expires: " + expired.getValidUntil()
				+ "\ncertificate: CN=Test Vendor, O=Example\nlicense is invalid: license expired\n"));
	}
}
