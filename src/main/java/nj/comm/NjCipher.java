package nj.comm;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化された設定値の復号
 *
 * 設定値は16進数の文字列で、AES（ECB、PKCS5パディング）で暗号化し、鍵はキー文字列のUTF-8バイト（16文字）。
 * 例：printf 'secret' | openssl enc -aes-128-ecb -K $(printf '0123456789abcdef' | xxd -p) | xxd -p
 */
public class NjCipher {

	/**
	 * 16進数の文字列をバイト配列に変換
	 */
	public static byte[] asBytes(String s) {
		byte[] bytes = new byte[s.length()/2];
		for (int i=0;i<bytes.length;i++) {
			bytes[i] = (byte)Integer.parseInt(s.substring(i*2,i*2+2),16);
		}
		return bytes;
	}

	/**
	 * キーで復号
	 */
	public static String decrypt(String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return new String(cipher.doFinal(data), "UTF-8");
	}

}
