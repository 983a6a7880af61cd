/*
 * Sends one plain-text mail through an SMTP server named in configuration, using the Ristretto
 * library. send reads host, port and optional credentials from Config, parses the sender and each
 * comma-separated recipient, builds the MIME headers and body, renders the MIME tree to a stream,
 * then runs the SMTP dialogue. Parse, render, I/O and protocol failures reach the caller as
 * MailSendException, except recipients that fail to parse, which are only logged and dropped.
 */
package com.syrotor.bbq.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.columba.ristretto.auth.AuthenticationException;
import org.columba.ristretto.auth.AuthenticationFactory;
import org.columba.ristretto.auth.NoSuchAuthenticationException;
import org.columba.ristretto.composer.MimeTreeRenderer;
import org.columba.ristretto.io.CharSequenceSource;
import org.columba.ristretto.io.FileSource;
import org.columba.ristretto.message.Address;
import org.columba.ristretto.message.BasicHeader;
import org.columba.ristretto.message.Header;
import org.columba.ristretto.message.LocalMimePart;
import org.columba.ristretto.message.MimeHeader;
import org.columba.ristretto.message.MimeType;
import org.columba.ristretto.parser.AddressParser;
import org.columba.ristretto.parser.ParserException;
import org.columba.ristretto.smtp.SMTPException;
import org.columba.ristretto.smtp.SMTPProtocol;

public class SMTP {
  
  private static SLogger log = SLogger.getInstance(SMTP.class);

  public static void send(String toAddress, String fromAddr, String subject, String text) throws MailSendException {
   
    String host = Config.getValue("bbq.smtp.host");
    
    // Without a configured host nothing can be sent, so this fails before any parsing or network
    // work.
    if(host == null) {
      throw new MailSendException("SMTP Server not specified in configuration.  Please check configuration file.");
    }
    
    Address fromAddress = null;
    try {
      fromAddress = AddressParser.parseAddress(fromAddr);      
    } catch (ParserException e) {
      throw new MailSendException("Invalid from-address : " + e.getSource(), e);
    }
    
    String[] addrs = toAddress.split(",");
    
    ArrayList addrList = new ArrayList(addrs.length);
    for(int i = 0; i < addrs.length; i++) {
      try {
        addrList.add(AddressParser.parseAddress(addrs[i]));
      } catch (ParserException e) {
        log.warn("Invalid to-address : " + e.getSource());
      }
    }
    
    // The send is aborted only when every entry has failed to parse.
    if(addrList.isEmpty()) {
      throw new MailSendException("All to addresses are invalid : " + toAddress);
    }
    
    Address toAddresses[] = new Address[addrList.size()];
    addrList.toArray(toAddresses);
    
    String attachment = null;
    String textFile = null;
    // Both stay null when their keys are absent; a null user skips the AUTH step below.
    String auth = Config.getValue("bbq.smtp.user", null);
    String pass = Config.getValue("bbq.smtp.password", null);
      
    Header header = new Header();
    BasicHeader basicHeader = new BasicHeader(header);
    
    basicHeader.setFrom(fromAddress);
    basicHeader.setTo(toAddresses);
    basicHeader.setSubject(subject, Charset.forName("ISO-8859-1"));
    basicHeader.set("X-Mailer", "Badboy Test Manager/Ristretto");
  
    MimeHeader mimeHeader = new MimeHeader(header);
    mimeHeader.set("Mime-Version", "1.0");

    // With an attachment the root becomes multipart/mixed and the text gets its own child part;
    // otherwise the root part itself carries the text.
    LocalMimePart rootPart = new LocalMimePart(mimeHeader);
    LocalMimePart textPart = null;
    if (attachment != null) {
      mimeHeader.setMimeType(new MimeType("multipart", "mixed"));

      textPart = new LocalMimePart(new MimeHeader());
      rootPart.addChild(textPart);

    } else {
      textPart = rootPart;
    }
    
    textPart.getHeader().setMimeType(new MimeType("text", "plain"));
    // The text argument wins over a text file; with neither, no body is set.
    if (text != null) {
      rootPart.setBody(new CharSequenceSource(text));
    } else if (textFile != null) {
      try {
        rootPart.setBody(new FileSource(new File(textFile)));
      } catch (IOException e) {
        throw new MailSendException("Failure setting body for message", e);
      }
    }
  
    if (attachment != null) {
      // The attachment goes out base64-encoded as application/octet-stream, with its path as the
      // filename disposition parameter.
      MimeHeader attachmentHeader = new MimeHeader("application", "octet-stream");
      attachmentHeader.setContentTransferEncoding("base64");
      attachmentHeader.putDispositionParameter("filename", attachment);

      LocalMimePart attachmentPart = new LocalMimePart(attachmentHeader);
      try {
        attachmentPart.setBody(new FileSource(new File(attachment)));
      } catch (IOException e) {
        throw new MailSendException(e);
      }

      rootPart.addChild(attachmentPart);
    }
  
    InputStream input = null;
    try {
      // The whole message is rendered before connecting, so a rendering failure never opens a
      // connection.
      input = MimeTreeRenderer.getInstance().renderMimePart(rootPart);
    } catch (Exception e) {
      throw new MailSendException(e);
    }
  
    // Defaults to 25; a non-numeric configured port makes Config.getValue throw
    // NumberFormatException.
    int port = Config.getValue("bbq.smtp.port", 25);
    SMTPProtocol protocol = new SMTPProtocol(host, port);
      
    try {
      protocol.openPort();
      // EHLO announces this host and returns the server's extension lines, which are scanned for
      // AUTH below.
      String[] smtpFeatures = protocol.ehlo(InetAddress.getLocalHost());
  
      if (auth != null) {
        String authFeature = null;
        // The first line starting with AUTH is taken, and the authentication factory picks the
        // securest method it lists.
        for (int i = 0; i < smtpFeatures.length; i++) {
          if (smtpFeatures[i].startsWith("AUTH")) {
            authFeature = smtpFeatures[i];
            break;
          }
        }
  
        if (authFeature == null) {
          throw new MailSendException("Server authentication not supported");
        } else {
          try {
            protocol.auth(AuthenticationFactory.getInstance().getSecurestMethod(authFeature), auth, pass.toCharArray());
          } catch (NoSuchAuthenticationException e) {
            throw new MailSendException("Invalid authentication", e);
          } catch (AuthenticationException e) {
            throw new MailSendException("Authentication error", e);
          }
        }
      }
    
      // SMTP order: MAIL FROM, one RCPT per parsed recipient, DATA with the rendered stream, then
      // QUIT.
      protocol.mail(fromAddress);
      
      for (int i = 0; i < toAddresses.length; i++) {
        protocol.rcpt(toAddresses[i]);
      }
      
      protocol.data(input);
      
      protocol.quit();
     } catch (IOException e) {
      throw new MailSendException(e);
    } catch (SMTPException e) {
      throw new MailSendException(e);
    }
  }
 
}
