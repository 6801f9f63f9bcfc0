/*
 * Sends one mail with Mail.send to an in-process GreenMail SMTP server and checks the sender, the
 * recipient, the Japanese subject, the ISO-2022-JP content type and the body. The server user's
 * password matches the value UtilTest expects from decrypting mail_from_pass.
 */
package nj.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailTest {

	@Test
	public void sendsJapaneseMailWithDecryptedPassword() throws Exception {
		// Binding port 0 picks a free port. The socket is closed so GreenMail can bind that port,
		// and the port goes into mail_smtp_port so Mail.send reaches this server.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.setUser("from@localhost", "from@localhost", "secret");
		smtp.start();
		try {
			Property.setValue("mail_smtp_port", String.valueOf(port));
			Mail.send("to@localhost", "件名テスト", "本文です。");
			// Waits up to 5000 ms for exactly one incoming message before the message is
			// inspected.
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage msg = smtp.getReceivedMessages()[0];
			assertEquals("from@localhost", msg.getFrom()[0].toString());
			assertEquals("to@localhost", msg.getRecipients(Message.RecipientType.TO)[0].toString());
			assertEquals("件名テスト", msg.getSubject());
			assertTrue(msg.getContentType().toLowerCase().contains("iso-2022-jp"));
			assertEquals("本文です。", String.valueOf(msg.getContent()).trim());
		} finally {
			smtp.stop();
		}
	}
}
