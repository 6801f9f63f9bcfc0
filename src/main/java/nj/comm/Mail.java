/*
 * Sends one plain text mail over SMTP with JavaMail. The host, port, auth flag and sender address
 * come from Property. The password is decrypted by myAuth only when the session asks for
 * credentials. Subject and body are encoded as iso-2022-jp for Japanese text.
 */
package nj.comm;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * mail.jar 関係
 */
public class Mail {

	private static Logger log;
	static {log = Logger.getLogger(Mail.class.getName());}

	/**
	 * 	メール送信
	 */
	public static void send(String user_mail_address, String subject, String body) throws Exception {

    	log.info("【メール送信開始】");

    	final Properties props = new Properties();
    	props.put("mail.smtp.host",Property.get("mail_smtp_host")); 
        props.put("mail.smtp.port",Property.get("mail_smtp_port"));
        props.put("mail.smtp.auth",Property.get("mail_smtp_auth"));

    	// myAuth is a non-static inner class, so it needs an enclosing Mail instance, which is
    	// created here only for that purpose.
    	final Session session = Session.getInstance(props, new Mail().new myAuth());
    	MimeMessage msg = new MimeMessage(session);
    	// メール送信元
    	msg.setFrom(new InternetAddress(Property.get("mail_from_user")));

    	// メールの宛先
    	InternetAddress[] iAdd = {new InternetAddress(user_mail_address)};
    	// Only a single TO recipient is set; an invalid address makes the InternetAddress
    	// constructor throw before anything is sent.
    	msg.setRecipients(Message.RecipientType.TO, iAdd);
    	log.info("受信者： "+user_mail_address);

    	// メールの件名を設定する
    	msg.setSubject(subject, "iso-2022-jp");

    	// メールの送信時刻を設定する
    	msg.setSentDate(new Date());

    	// メール本文を設定する
    	msg.setText(body, "iso-2022-jp"); // 日本語の場合

    	// Transport.send connects, sends and closes by itself, and any MessagingException
    	// propagates to the caller of send.
    	Transport.send(msg);

    	log.info("【メール送信終了】");

	}

    class myAuth extends Authenticator {
        protected PasswordAuthentication getPasswordAuthentication() {
    		String pass = null;
            try {
            	// The mail_from_pass property is turned into bytes with NjCipher.asBytes and
            	// decrypted using the mail_from_key property.
            	pass = NjCipher.decrypt(Property.get("mail_from_key"),NjCipher.asBytes(Property.get("mail_from_pass")));
            } catch (Exception e) {
            	// The NjException is built only so that its constructor logs the error; it is not
            	// thrown, and returning null gives the session no credentials.
            	new NjException(e);
            	return null;
            }
            return new PasswordAuthentication(Property.get("mail_from_user"),pass);
        }
    }

}
