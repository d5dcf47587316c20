package local.tomas.license;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * A license holds information describing the licensing of a software product.
 */
public final class License implements Serializable {
	
	private static final long serialVersionUID = 2L;

	private String licensee;
	
	private String serial;
	
	private Date validFrom;
	
	private Date validUntil;
	
	private HashMap<String, String> attributes = new HashMap<String, String>();
	
	private X509Certificate certificate;

	private byte[] signature;
	
	/**
	 * Get the licensee the license is valid for.
	 * 
	 * @return the licensee the license is valid for
	 */
	public String getLicensee() {
		return licensee;
	}

	/**
	 * Set the licensee the license is valid for.
	 * 
	 * @param licensee the licensee
	 */
	public void setLicensee(String licensee) {
		this.licensee = licensee;
		// Any change to a field covered by the signature drops the signature, since the signed
		// bytes no longer match; every setter below does the same.
		this.signature = null;
	}
	
	/**
	 * Get the serial that identifies the license.
	 * 
	 * @return the serial that identifies the license
	 */
	public String getSerial() {
		return serial;
	}
	
	/**
	 * Set the serial that identifies the license.
	 * 
	 * @param serial the serial that identifies the license
	 */
	public void setSerial(String serial) {
		this.serial = serial;
		this.signature = null;
	}

	/**
	 * Get the from date.
	 * 
	 * @return the from date
	 */
	public Date getValidFrom() {
		return validFrom;
	}

	/**
	 * Set the from date.
	 * 
	 * @param validFrom the from date
	 */
	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
		this.signature = null;
	}

	/**
	 * Get the until date.
	 * 
	 * @return the until date
	 */
	public Date getValidUntil() {
		return validUntil;
	}

	/**
	 * Set the until date.
	 * 
	 * @param validUntil the until date
	 */
	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
		this.signature = null;
	}

	/**
	 * Get the certificate that signed the license.
	 * 
	 * @return the certificate that signed the license
	 */
	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Set the certificate that signed the license.
	 * 
	 * @param certificate the certificate that signed the license
	 */
	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
		this.signature = null;
	}

	/**
	 * Get the value of an attribute.
	 * 
	 * @param name the name of the attribute
	 * @return the value of the attribute
	 */
	public String getAttribute(String name) {
		return attributes.get(name);
	}
	
	/**
	 * Get the number of attributes in this license.
	 * 
	 * @return the number of attributes
	 */
	public int getAttributeCount() {
		return attributes.size();
	}
	
	/**
	 * Get the attribute names in this license.
	 * 
	 * @return the attribute names
	 */
	public Collection<String> getAttributeNames() {
		return attributes.keySet();
	}
	
	/**
	 * Set an attribute's value.
	 * 
	 * @param name the name of the attribute
	 * @param value the value of the attribute
	 */
	public void setAttribute(String name, String value) {
		attributes.put(name, value);
		this.signature = null;
	}

	/**
	 * Remove an attribute.
	 * 
	 * @param name the name of the attribute
	 * @return the value of the attribute
	 */
	public String removeAttribute(String name) {
		// The signature is dropped only when remove returns a non-null value, so removing a name
		// that is not present leaves a signed license signed.
		String removed = attributes.remove(name);
		if (removed != null)
			this.signature = null;
		return removed;
	}

	/**
	 * Only a signed license can be serialized; a null signature fails at signature.length. The
	 * signature follows the fields as an int length, then the raw bytes.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		writeFields(out);
		out.writeInt(signature.length);
		out.write(signature);
	}

	/**
	 * This order must match readObject. It is also the exact byte content that getSignable signs,
	 * so reordering or adding a field breaks existing signatures.
	 */
	private void writeFields(ObjectOutputStream out) throws IOException {
		out.writeObject(licensee);
		out.writeObject(serial);
		out.writeObject(validFrom);
		out.writeObject(validUntil);
		out.writeObject(attributes);
		out.writeObject(certificate);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		licensee = (String) in.readObject();
		serial = (String) in.readObject();
		validFrom = (Date) in.readObject();
		validUntil = (Date) in.readObject();
		attributes = (HashMap<String, String>) in.readObject();
		certificate = (X509Certificate) in.readObject();
		// Reads the length-prefixed signature written by writeObject.
		int len = in.readInt();
		signature = new byte[len];
		in.read(signature);
	}

	public boolean isSigned() {
		return signature != null;
	}

	/**
	 * Package-private so that callers outside the package can set or remove the signature but not
	 * read it.
	 */
	byte[] getSignature() {
		return signature;
	}
	
	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
	
	public void removeSignature() {
		setSignature(null);
	}
	
	/**
	 * These are the bytes the signature covers: all fields except the signature, written to a
	 * fresh stream with its own header.
	 */
	public byte[] getSignable() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		writeFields(oos);
		// Closing flushes the stream's buffered data; without it toByteArray could miss the last
		// fields.
		oos.close();
		return bos.toByteArray();
	}
}
