/*
 * Filesystem helpers: checkDirExists resolves, and can create, the folder a path needs, and
 * copyFile calls it first so the target folder exists before it writes.
 */
package com.solrolin.netgame.unity.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	/**
	 * 检查文件夹是否存在: 以分隔符结尾的路径为文件夹本身, 否则为文件所在的文件夹
	 * @param create 不存在时创建
	 */
	public static boolean checkDirExists(String path, boolean create) {
		// For "/data/a/b.pak" the folder checked is /data/a; for "/data/a/" it is /data/a itself.
		File dir = path.endsWith(File.separator) ? new File(path) : new File(path).getParentFile();
		if (create && !dir.exists()) {
			dir.mkdirs();
		}
		return dir.exists();
	}

	/**
	 * 把流写入文件, 替换已有的文件
	 */
	public static void copyFile(InputStream is, String path, int cover) throws IOException {
		checkDirExists(path, true);
		FileOutputStream fo = new FileOutputStream(path);
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) != -1) {
			fo.write(buffer, 0, len);
		}
		fo.close();
	}
}
