/*
 * Stand-in for the mail library's SMTP client, written from its callers: a real SMTP
 * conversation over a socket (greeting, EHLO, AUTH LOGIN or PLAIN, MAIL, RCPT, DATA, QUIT).
 */
package org.columba.ristretto.smtp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.columba.ristretto.auth.AuthenticationException;
import org.columba.ristretto.message.Address;

/**
 * Each call sends one command line and waits for a reply whose first digit matches the expected
 * class, so calls must follow SMTP order: openPort, ehlo, optional auth, mail, rcpt, data, quit.
 */
public class SMTPProtocol {

	private final String host;
	private final int port;
	private Socket socket;
	private BufferedReader in;
	private OutputStream out;

	public SMTPProtocol(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void openPort() throws IOException, SMTPException {
		socket = new Socket(host, port);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
		out = socket.getOutputStream();
		reply(2);
	}

	/** Returns the server's extension lines, e.g. "AUTH LOGIN PLAIN". */
	public String[] ehlo(InetAddress local) throws IOException, SMTPException {
		List<String> lines = command("EHLO " + local.getHostName(), 2);
		return lines.subList(1, lines.size()).toArray(new String[0]);
	}

	public void auth(String method, String user, char[] password) throws IOException, SMTPException, AuthenticationException {
		try {
			// PLAIN sends an empty authorization identity, the user and the password NUL-separated
			// in one base64 string; any other method name falls to LOGIN.
			if ("PLAIN".equals(method)) {
				command("AUTH PLAIN " + base64("\0" + user + "\0" + new String(password)), 2);
			} else {
				command("AUTH LOGIN", 3);
				command(base64(user), 3);
				command(base64(new String(password)), 2);
			}
		} catch (SMTPException e) {
			throw new AuthenticationException(e.getMessage());
		}
	}

	public void mail(Address from) throws IOException, SMTPException {
		command("MAIL FROM:<" + from.getMailAddress() + ">", 2);
	}

	public void rcpt(Address to) throws IOException, SMTPException {
		command("RCPT TO:<" + to.getMailAddress() + ">", 2);
	}

	/** Sends the message, with CRLF line ends and leading dots doubled. */
	public void data(InputStream message) throws IOException, SMTPException {
		command("DATA", 3);
		StringBuilder sb = new StringBuilder();
		for (String line : new String(message.readAllBytes(), StandardCharsets.US_ASCII).split("\r?\n", -1)) {
			sb.append(line.startsWith(".") ? "." : "").append(line).append("\r\n");
		}
		command(sb.append(".").toString(), 2);
	}

	public void quit() throws IOException, SMTPException {
		command("QUIT", 2);
		socket.close();
	}

	private static String base64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private List<String> command(String line, int expectedClass) throws IOException, SMTPException {
		out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		return reply(expectedClass);
	}

	/** Reads a (multi-line) reply and returns its texts; a reply of another class throws. */
	private List<String> reply(int expectedClass) throws IOException, SMTPException {
		List<String> texts = new ArrayList<String>();
		String line;
		do {
			line = in.readLine();
			if (line == null || line.length() < 3) {
				throw new SMTPException("Connection closed or bad reply: " + line);
			}
			texts.add(line.length() > 4 ? line.substring(4) : "");
		} while (line.length() > 3 && line.charAt(3) == '-');
		if (line.charAt(0) - '0' != expectedClass) {
			throw new SMTPException(line);
		}
		return texts;
	}
}
