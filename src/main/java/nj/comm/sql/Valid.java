/*
 * Mutable pair of a flag and a SQL string; both fields have setters, so one holder can have its
 * flag or text changed after it is created.
 */
package nj.comm.sql;

/**
 * SQLテンプレートの要素の解析結果
 *
 * status は直前の &lt;if&gt;/&lt;elseif&gt; が成立したかを次の兄弟要素に伝え、src は組み立てたSQL文。
 */
public class Valid {

	private boolean status;

	private String src;

	public Valid(boolean status, String src) {
		this.status = status;
		this.src = src;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

}
