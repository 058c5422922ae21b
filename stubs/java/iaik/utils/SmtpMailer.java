// Stand-in for the missing IAIK class iaik.utils.SmtpMailer: a plain SMTP client over a socket (RFC 5321:
// HELO, MAIL, RCPT for every To/Cc/Bcc address, DATA with CRLF lines and dot-stuffing, QUIT). The host may
// carry a port ("host:port"); the default port is 25.
package iaik.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SmtpMailer {

	private final String host;
	private String from;
	private String fromHeader;
	private final List<String> to = new ArrayList<>();
	private final List<String> cc = new ArrayList<>();
	private final List<String> recipients = new ArrayList<>();
	private final List<String> additionalFields = new ArrayList<>();
	private String text = "";

	public SmtpMailer(String host) {
		this.host = host;
	}

	private static String address(String email, String name) {
		return name == null || name.length() == 0 ? "<" + email + ">" : "\"" + name + "\" <" + email + ">";
	}

	public void setFrom(String email, String name) {
		from = email;
		fromHeader = "From: " + address(email, name);
	}

	public void addTo(String email, String name) {
		to.add(address(email, name));
		recipients.add(email);
	}

	public void addCc(String email, String name) {
		cc.add(address(email, name));
		recipients.add(email);
	}

	public void addBcc(String email, String name) {
		recipients.add(email);
	}

	public void setText(String text) {
		this.text = text;
	}

	/** Adds a complete header line (or a continuation line starting with white space). */
	public void addAdditionalField(String field) {
		additionalFields.add(field);
	}

	/** Writes the From, To and Cc header lines. */
	protected void writeHeaders(PrintWriter writer) {
		if (fromHeader != null)
			writer.println(fromHeader);
		if (!to.isEmpty())
			writer.println("To: " + String.join(",\r\n\t", to));
		if (!cc.isEmpty())
			writer.println("Cc: " + String.join(",\r\n\t", cc));
		writer.flush();
	}

	/** Writes the empty line that ends the header and the text. */
	protected void writeBody(PrintWriter writer) {
		writer.println();
		writer.println(text);
		writer.flush();
	}

	/** Sends the mail; throws SmtpException with the server's answer if it refuses a step. */
	public boolean sendMail() throws SmtpException {
		if (from == null || recipients.isEmpty())
			throw new SmtpException("Sender and recipients must be set");
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(message);
		writeHeaders(writer);
		for (String field : additionalFields)
			writer.println(field);
		writeBody(writer);
		int colon = host.lastIndexOf(':');
		try (Socket socket = colon < 0 ? new Socket(host, 25)
				: new Socket(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)))) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = socket.getOutputStream();
			reply(in, 220);
			command(out, in, "HELO " + socket.getLocalAddress().getHostName(), 250);
			command(out, in, "MAIL FROM:<" + from + ">", 250);
			for (String r : recipients)
				command(out, in, "RCPT TO:<" + r + ">", 250);
			command(out, in, "DATA", 354);
			StringBuilder data = new StringBuilder();
			for (String line : message.toString(StandardCharsets.ISO_8859_1).split("\r\n|\r|\n"))
				data.append(line.startsWith(".") ? "." : "").append(line).append("\r\n");
			command(out, in, data.append('.').toString(), 250);
			command(out, in, "QUIT", 221);
			return true;
		} catch (IOException | NumberFormatException e) {
			throw new SmtpException("Cannot send mail via " + host + ": " + e);
		}
	}

	private static void command(OutputStream out, BufferedReader in, String line, int expected)
			throws IOException, SmtpException {
		out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		reply(in, expected);
	}

	/** Reads a (multi-line) reply and checks its code. */
	private static void reply(BufferedReader in, int expected) throws IOException, SmtpException {
		String line;
		do {
			line = in.readLine();
			if (line == null)
				throw new SmtpException("Connection closed by the server");
		} while (line.length() > 3 && line.charAt(3) == '-');
		if (!line.startsWith(String.valueOf(expected)))
			throw new SmtpException("Server answered: " + line);
	}

	public String toString() {
		return "SMTP host: " + host + "\nFrom: " + from + "\nRecipients: " + recipients + "\n";
	}
}
