/*
 * Runs an external command and returns everything it printed as one string, with standard error
 * merged into standard output. The output is read one character at a time and decoded with the
 * charset from osCharset. toString joins the arguments for the start log. osCharset takes the
 * os_charset property and, when it is blank, picks a charset from the OS name.
 */
package nj.comm;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * command実行
 */
public class Command {

	private static Logger log;
	static {log = Logger.getLogger(Command.class.getName());}

	/**
	 * command実行
	 */
	public static String run(String[] command) throws Exception {

		ProcessBuilder pb = null;
		Process pr = null;
		InputStream stream=null;
		StringBuffer retMsg = new StringBuffer();
		try {
			log.info("【実行開始】 ："+toString(command));
			pb = new ProcessBuilder(command);
			// 標準出力と標準エラーをマージ
			pb.redirectErrorStream(true);
			pr = pb.start();
			stream = pr.getInputStream();

			InputStreamReader reader = new InputStreamReader(stream, osCharset());
			while(true) {
				int ch = reader.read();
				// read returns -1 only once the process has closed its output, so this loop waits
				// for the command to finish writing.
				if(ch == -1) {
					break;
				}
				retMsg.append((char)ch);
			}
			reader.close();
			log.debug(retMsg.toString());

		} catch (Exception e) {
			// Any failure, including a command that cannot be started, is rethrown as NjException,
			// whose constructor logs the cause and its stack trace.
			throw new NjException(e);
		} finally {
			if (stream!=null) {
				stream.close();
			}
			if (pr!=null) {
				// Besides stdout, the process's stdin and error streams are closed before destroy,
				// so no pipe stays open.
				pr.getOutputStream().close();
				pr.getErrorStream().close();
				pr.destroy();
			}
		}
		log.info("【実行終了】");

		return retMsg.toString();
	}

	/**
	 * string時化
	 */
	public static String toString(String[] command) {
		String ret = "";
		for (String c : command) {
			// "".endsWith(ret) is true only while ret is empty, so elements replace ret until one
			// is non-empty; later elements are appended after one space, e.g. {"ls","-l"} gives
			// "ls -l".
			if ("".endsWith(ret)) {
				ret = c;
			} else {
				ret += " "+c;
			}
		}

		return ret;
	}

	/**
	 * OSの文字コード
	 */
	public static String osCharset() {

		// 未設定の場合、windowは Shift_JIS、それ以外は UTF-8で

		String os_charset = Property.get("os_charset");
		if (Util.isEmpty(os_charset)) {
			if (System.getProperty("os.name").toLowerCase().contains("window")) {
				os_charset = "Shift_JIS";
			} else {
				os_charset = "UTF-8";
			}
		}
		return os_charset;

	}

}
