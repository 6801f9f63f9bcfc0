package nj.comm;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * プロパティーファイル関係
 */
public class Property {

	private static Logger log;
	static {log = Logger.getLogger(Property.class.getName());}
	private static String PROPERTY_FILE = null;

	private static volatile Properties prop = null;

	/**
	 * プロパティーを取得
	 */
	public static String get(String key) {
		// Once loaded, reads skip the lock. Loading reads the file as UTF-8, and prop is set only
		// when it is fully loaded. A missing file throws, and the next call tries again.
		if (prop!=null) {
			return (String)prop.get(key);
		}

		try {
	        synchronized(lock) {
	        	if (PROPERTY_FILE == null) {

	    			log.info("プロパティーファイル名[プロジェクト名.properties]の取得：");
					// The file is named after the directory above the one holding classes. For
					// example, "/app/myproj/WEB-INF/classes/" gives "myproj.properties".
					String path = Thread.currentThread().getContextClassLoader().getResource("").getPath();
					log.info("[path] = "+path);

					path = path.substring(0,path.indexOf("/classes"));
					path = path.substring(0,path.lastIndexOf("/"));
					PROPERTY_FILE = path.substring(path.lastIndexOf("/")+1) + ".properties";
					log.info("[プロジェクト名.properties] = "+PROPERTY_FILE);

	        	}

	    		if (prop == null) {
	    			InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(PROPERTY_FILE);
	    			Properties loaded = new Properties();
	    			try (InputStreamReader reader = new InputStreamReader(stream, "UTF-8")) {
	    				loaded.load(reader);
	    			}
	    			prop = loaded;
	    		}
	        }
		} catch (Exception e) {
			throw new IllegalStateException(new NjException(e));
		}

    	return (String)prop.get(key);
	}

	/**
	 * プロパティーを取得
	 */
	public static Integer getInteger(String key) {
		// A missing or non-numeric value throws NumberFormatException.
		return Integer.parseInt(get(key));
	}

	/**
	 * プロパティーに設定
	 */
	public static void setValue(String key,String value) {
		if (prop==null) {
			get(key);
		}
		// Changes only the copy in memory; nothing is written back to the file.
		prop.setProperty(key,value);
	}

	private static final Object lock = new Object();
}
