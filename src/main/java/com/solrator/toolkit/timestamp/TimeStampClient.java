package com.solrator.toolkit.timestamp;

import com.solrator.toolkit.exceptions.TimeStampException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Client of an RFC 3161 time stamping authority reached over HTTP.
 */
public class TimeStampClient {

	private final URL authority;

	/**
	 * @param authority the HTTP address of the time stamping authority
	 */
	public TimeStampClient(URL authority) {
		this.authority = authority;
	}

	/**
	 * Asks the authority for a time stamp on the SHA-256 digest of the data.
	 *
	 * @param data the data to time stamp (for a signature: the signature value)
	 * @return the DER encoded TimeStampToken (a signed ContentInfo)
	 * @throws TimeStampException if the authority cannot be reached or refuses
	 */
	public byte[] getTimeStampToken(byte[] data) throws TimeStampException {
		try {
			TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
			// The authority is asked to put its certificate in the token, so the token can be
			// checked without fetching it.
			generator.setCertReq(true);
			// A fresh 64-bit random nonce ties the response to this request. validate checks that
			// the response echoes it.
			TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256,
					MessageDigest.getInstance("SHA-256").digest(data), new BigInteger(64, new SecureRandom()));
			HttpURLConnection connection = (HttpURLConnection) authority.openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/timestamp-query");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.getEncoded());
			}
			TimeStampResponse response;
			try (InputStream in = connection.getInputStream()) {
				response = new TimeStampResponse(in);
			}
			// Throws TSPException when a granted response does not match the request's digest,
			// nonce or certificate request.
			response.validate(request);
			// A refused request passes validate without a token. Its status text gives the reason.
			if (response.getTimeStampToken() == null) {
				throw new TimeStampException("No time stamp granted: " + response.getStatusString());
			}
			return response.getTimeStampToken().getEncoded();
		} catch (IOException | GeneralSecurityException | TSPException e) {
			// Network, digest and response errors all become TimeStampException.
			throw new TimeStampException("Time stamp request failed: " + e);
		}
	}
}
