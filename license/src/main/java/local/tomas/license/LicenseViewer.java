/*
 * Command-line tool that prints each license named by a URL or file path, optionally validating it
 * against a certificate passed with -cert. Each license is read through an object stream that
 * refuses any class outside a fixed set, then its fields, attributes and certificate subject are
 * printed. A failure on one license is reported, and the next license is still shown.
 */
package local.tomas.license;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Class for viewing licenses. Use like: <p> <code>
 * java -cp &lt;classpath&gt; local.tomas.license.LicenseViewer [-cert &lt;cert&gt;] &lt;license&gt;+
 * </code>
 */
public class LicenseViewer {

	/**
	 * Only these classes may appear in a license stream: the license, its field types, the
	 * serialized form of a certificate, and byte arrays, named "[B".
	 */
	private static final Set<String> LICENSE_CLASSES = new HashSet<String>(Arrays.asList(
			License.class.getName(),
			"java.lang.String",
			"java.util.Date",
			"java.util.HashMap",
			"java.security.cert.Certificate$CertificateRep",
			"[B"));

	private static ObjectInputStream openLicenseStream(InputStream stream) throws IOException {
		return new ObjectInputStream(stream) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				// Rejection happens while the class is being resolved, before any instance of it
				// is created.
				if (!LICENSE_CLASSES.contains(desc.getName()))
					throw new InvalidClassException(desc.getName(), "unexpected class in license");
				return super.resolveClass(desc);
			}
		};
	}

	public static void main(String[] args) {
		try {
			LicenseValidator validator = null;
			int argi = 0;
			// Leading -cert options are consumed in pairs, and a later one replaces the validator.
			// Any other argument ends option parsing, so it is read as a license even if it starts
			// with a dash. A trailing -cert with no value throws, and the catch below prints that.
			while (argi < args.length && args[argi].startsWith("-")
					&& "-cert".equals(args[argi])) {
				validator = new LicenseValidator(args[++argi]);
				argi++;
			}
			while (argi < args.length)
				showLicense(args[argi++], validator);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private static void showLicense(String licenseUrl, LicenseValidator validator) {
		System.out.println("=== License " + licenseUrl);
		try {
			URL url;
			try {
				url = new URL(licenseUrl);
			} catch (MalformedURLException e) {
				url = new File(licenseUrl).toURI().toURL();
			}
			ObjectInputStream in = openLicenseStream(url.openStream());
			try {
				License license = (License) in.readObject();
				System.out.println("licensee: " + license.getLicensee());
				System.out.println("serial: " + license.getSerial());
				System.out.println("valid from: " + license.getValidFrom());
				System.out.println("expires: " + license.getValidUntil());
				for (String att : license.getAttributeNames()) {
					System.out.print(att);
					System.out.print(": ");
					System.out.println(license.getAttribute(att));
				}
				System.out.println("certificate: "
						+ license.getCertificate().getSubjectDN().toString());
				if (validator != null) {
					try {
						validator.validate(license);
						System.out.println("license is valid");
					} catch (LicenseException ex) {
						System.out.println("license is invalid: " + ex.getMessage());
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private LicenseViewer() { }
}
