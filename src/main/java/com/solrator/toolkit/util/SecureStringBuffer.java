package com.solrator.toolkit.util;

import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 *  A Secure Java StringBuffer. This class is similar to the Java <code>StringBuffer</code> but keeps
 *  its characters in a wipeable <code>SecureByteArray</code>.
 * @see SecureByteArray
 */

public class SecureStringBuffer implements Serializable, Cloneable
{
	// This field is the data for the String buffer.
	private SecureByteArray data = null;


	/**
	 * Convert a byte array to a char array.  Each pair of two adjacent bytes
	 * is converted into a character. The bytes passed in are wiped
	 * @param byte[] byte array
	 * @return char char array
	 */
	private char[] bytesToChars(byte[] bytes) {
		char[] chars = new char[bytes.length/2];
		for (int i=0; i<chars.length; i++)
			chars[i] = (char)((bytes[2*i] & 0x00ff) << 8 | (bytes[2*i+1] & 0x00ff));  //2 bytes to a char.  n bytes == n/2 unicode chars
		SecureUtils.wipe(bytes);
		return chars;
	}

	/**
	 * Convert a char array to a byte array.  Each character is
	 * split into two bytes. The chars passed in are wiped.
	 * @param char[] char array
	 * @return byte[] byte array
	 */
	private byte[] charsToBytes(char[] chars) {
		byte[] bytes = new byte[2*chars.length];
		for (int i=0; i<chars.length; i++)
            	{
            		// The high byte is stored first, matching the order bytesToChars expects.
            		bytes[2*i] = (byte)(chars[i] >> 8);	//Keep the high order byte to put in bytes[2*i]
            		bytes[2*i+1] = (byte)chars[i];			//Truncate to byte to make bytes[2*i+1]
            	}
		SecureUtils.wipe(chars);
		return bytes;
	}

	/**
	 * A securer way to delete data. It is important to delete sensitive
	 * data. The Java String could be used, but no strong assurance can
	 * be made that the data is not recoverable.
	 */
	public void wipe()
	{
		data.wipe();
	}



 	/**
 	 * A test for equality of two SecureStringBuffer objects.
 	 * @return true if the two objects hold equal data
 	 */
	public boolean equals(Object o) {

        	if ( this == o ) return true;
        	if ( o == null || o.getClass() != this.getClass() )
            		return false;

		SecureStringBuffer test = (SecureStringBuffer)o;
		return data.equals(test.data);
	}

	/**
	 * A hash code consistent with equals, computed from the held data.
	 * @return int hash code
	 */
	public int hashCode() {
		byte[] b = data.getByteArray();
		int h = Arrays.hashCode(b);
		SecureUtils.wipe(b);
		return h;
	}

	/**
	 * Converts the SecureStringBuffer to a normal String. Use this method with care since it converts
	 * the String to an insecure object.
	 * @return String
	 */
	public String toString()
	{
		StringBuffer sb = getStringBuffer();
		String left = sb.toString();
		// Only the intermediate StringBuffer is wiped. The returned String cannot be wiped.
		SecureUtils.wipe(sb);
		return left;
	}			

	/**
	 * Converts the Securestring Buffer to a Secure Byte Array
	 * @param String characterEncoding
	 * @return SecureByteArray
	 */
 	public SecureByteArray toSecureByteArray(String characterEncoding) throws UnsupportedEncodingException {
		return new SecureByteArray(this.toByteArray(characterEncoding), this.getSensitivity());
	}
	
	/**
	 * Converts the Securestring Buffer to a Secure Byte Array
	 * @return SecureByteArray
	 */
 	public SecureByteArray toSecureByteArray() {
		return new SecureByteArray(this.toByteArray(), this.getSensitivity());
	}

 	/**
	 * Converts the Secure String Buffer into a char Array.
	 * @return char array
	 */
 	public char[] toCharArray() {
		byte[] ca = data.getByteArray();
        	char[] ret = new char[0];
        	// An empty buffer returns a fresh zero-length array without calling bytesToChars.
        	if( ca.length > 0 )
			ret = bytesToChars(ca);
		return ret;
	}	

	/**
	 * Converts the Secure String Buffer into a byte Array.
	 * @return byte array
	 * @param String characterEncoding
	 */
 	public byte[] toByteArray(String characterEncoding) throws UnsupportedEncodingException {
		char[] ca = toCharArray();
        	byte[] ret = new byte[0];
        	if( ca.length > 0 )
        		ret = SecureUtils.charToByte(ca,characterEncoding);
		return ret;
	}

	private byte[] toByteArrayChecked(String characterEncoding)
	{
		// Used only for the three encodings the platform must support, so a failure is turned into
		// an unchecked exception.
		try { return toByteArray(characterEncoding); } catch (UnsupportedEncodingException e) { throw new RuntimeException("The '" + characterEncoding + "' character encoding is not supported by this JVM; Sun states that any implementation of the Java 2 platform, Standard Edition, v. 1.3 or higher is required to support this encoding"); }
	}

	/**
	 * Converts the Secure String Buffer into an ISO 8859-1 byte array.
	 * @return byte array
	 */
	public byte[] toISO88591ByteArray()
	{
		return toByteArrayChecked("ISO-8859-1"); // throws RuntimeException if not available
	}

	/**
	 * Converts the Secure String Buffer into a US-ASCII byte array.
	 * @return byte array
	 */
	public byte[] toUSASCIIByteArray()
	{
		return toByteArrayChecked("US-ASCII"); // throws RuntimeException if not available
	}

	/**
	 * Converts the Secure String Buffer into a UTF-8 byte array.
	 * @return byte array
	 */
	public byte[] toUTF8ByteArray()
	{
		return toByteArrayChecked("UTF-8"); // throws RuntimeException if not available
	}

	/**
	 * Converts the Secure String Buffer into an ASCII byte array.
	 * The ASCII-compatible encoding is auto-selected based on which platform is being used.
	 * @return byte array
	 */
	public byte[] toASCIIByteArray()
	{
		try { return toByteArray(Util.getASCIIEncoding()); }
		catch (UnsupportedEncodingException e) { throw new RuntimeException("ASCII compatible character encoding is not supported: " + e.toString()); }
	}

	/**
	 * Converts the Secure String Buffer into a byte Array.
	 * @return byte array
	 */
	public byte[] toByteArray() {
		char[] cs = toCharArray();
		byte[] ret = new byte[0];
		if (cs.length > 0)
			ret = SecureUtils.charToByte(cs);
		return ret;
	}


	/**
	 * Converts the Securestring Buffer to a StringBuffer.
	 * @return StringBuffer
	 */
 	public StringBuffer getStringBuffer() {
		StringBuffer ret = new StringBuffer();
		char[] cs = toCharArray();
		ret.append(cs);
		SecureUtils.wipe(cs);
		return ret;
	}

	/**
	 * @return int sensitivity value
	 */
 	public int getSensitivity()
 	{
 		return data.getSensitivity();
	}

	/**
	 *
	 * @return object copy of current object.
	 */
 	public Object clone()
 	{
 		return new SecureStringBuffer(this);
	}

	

	/**
	 * Constant value for the least sensitive SecureStringBuffer.
	 * @see #MEDIUM
	 * @see #HIGH
	 */
	public final static int BASE = 0;
	
	/**
	 * Constant value for a more sensitive SecureStringBuffer.
	 * @see #BASE
	 * @see #HIGH
	 */
	public final static int MEDIUM = 1;
	
	/**
	 * Constant value for the Highest level of sensitivity for a SecureStringBuffer.
	 * @see #BASE
	 * @see #MEDIUM
	 */
	public final static int HIGH = 2;

	/**
	 * Sensitivity is always BASE here.
	 */
	public SecureStringBuffer(String s) {
		
		if(s == null)
		{
			throw new IllegalArgumentException("'s' cannot be null");
		}
		else
		{
			char[] ca = s.toCharArray();
			byte[] ba = charsToBytes(ca);
			data = new SecureByteArray(ba, SecureStringBuffer.BASE);
		}

	}

	public SecureStringBuffer(StringBuffer sb, int sensitivity)
	{
		if(sb == null)
		{
			throw new IllegalArgumentException("'sb' cannot be null");
		}
		else
		{

			int len = sb.length();
			char[] ca = new char[len];

			if( len > 0 )
				sb.getChars(  0, len, ca, 0);

			byte[] ba = charsToBytes(ca);
			data = new SecureByteArray(ba, sensitivity);
			// The caller's StringBuffer is wiped after copying.
			SecureUtils.wipe(sb); // Wipe the original value to remove the sensitive data.
		}
	}

	public SecureStringBuffer(StringBuffer sb)
	{
		this(sb, SecureStringBuffer.BASE);
	}

	public SecureStringBuffer(SecureStringBuffer ssb)
	{
		if(ssb == null)
		{
			throw new IllegalArgumentException("'ssb' cannot be null");
		}
		else
		{
			char[] ca = ssb.toCharArray();
			byte[] ba = charsToBytes(ca);
			data = new SecureByteArray(ba, ssb.getSensitivity());
		}
	}

	public SecureStringBuffer(InputStream is) throws IOException {
		if (is == null) throw new IllegalArgumentException("'is' cannot be null");
		else {
			byte[] ba = new byte[0];
			// Reads only what available() reports, so a stream that has not yet delivered its data
			// yields a shorter or empty buffer. Bytes are decoded with the platform default
			// charset.
			while( is.available()>0 ) {
				byte[] b = new byte[is.available()];
				is.read( b );
				ba = SecureUtils.append(ba,b);
			}
			ba = charsToBytes( new String(ba).toCharArray() );
			data = new SecureByteArray(ba, SecureStringBuffer.BASE);
		}
	}

	public SecureStringBuffer(char[] ca, int sensitivity)
	{
		if(ca == null)
		{
			throw new IllegalArgumentException("'ca' cannot be null");
		}
		else
		{
			byte[] ba = charsToBytes(ca);
			data = new SecureByteArray(ba, sensitivity);
		}
	}

	public SecureStringBuffer(char[] ca)
	{
		this(ca, SecureStringBuffer.BASE);
	}

}
