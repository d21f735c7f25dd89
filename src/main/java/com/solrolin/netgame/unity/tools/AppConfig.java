/*
 * Loads and serves the app's launch configuration. A JSON asset and several override sources are
 * merged into one JSONObject, and storage paths, locale, channel values and the update-check URL
 * are all derived from it. The shared instance from getInstance must receive init(Context) before
 * anything else, because every other method reads the stored Context or the merged object. After
 * init, loadVerInfo fills resVersion and checkUnzipLib fills dllVersion, and getCheckURL sends
 * both, so those two should run before it. Packed-library versions come from a 4-hex-digit header,
 * and the copy on storage is replaced from assets whenever the asset version is higher.
 */
package com.solrolin.netgame.unity.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
	/**
	 * Asset path of the base JSON config that init reads first; later sources in init can
	 * overwrite any of its keys.
	 */
	private final static String APP_CONFIG = "ltplugin" + File.separator
			+ "app_config_android.json";
	public final static String Key_ChannelId = "channelId";
	public final static String Key_AppVersion = "appVersion";
	public final static String Key_GameId = "gameId";
	public final static String Key_CheckUrl = "checkUrl";
	public final static String Key_DllVersion = "dllVersion";
	public final static String Key_AppType = "appType";
	public final static String Key_ResBuiltIn = "resBuiltIn";
	public final static String Key_ResVersion = "resVersion";

	public final static String Key_PlatformLogoSockpuppet = "platform_logo_sockpuppet";
	
	public static final String Key_StreamAssets = "streamAssets";

	public static final String Key_ResDir = "resDir";

	public static final String Key_LibPacker = "libPacker";

	public static final String Key_DownDir = "downDir";
	
	public static final String Key_RecordDir = "recordDir";

	public static final String ResMode_EX = "external";

	public static final String ResMode_IN = "internal";
	
	public static final String Key_ResMode = "resMode";
	public static final String Key_ConfigDir = "configDir";
	public static final String Key_UsefullLocal = "locals";
	public static final String Key_Device_Uuid = "uuid";

	public static final String Key_Device_MobileOpr = "mobileOpr";

	public static final String Key_Device_Country = "country";

	public static final String Key_Device_Language = "language";

	public static final String Key_Device_DeviceId = "deviceId";

	public static final String Key_Device_DeviceMode = "deviceMode";

	public static final String Key_Device_NetState = "netState";

	public static final String Key_Device_Memory = "memory";

	public static final String Key_Device_ScreenSize = "screenSize";

	public static final String Key_Device_OsVersion = "osVersion";
	
	/**
	 * Order in which getCheckURL writes the app parameters into the query string, each value read
	 * from the merged config.
	 */
	public static String[] AppUrlKeyArray = new String[] { Key_GameId,
			Key_ChannelId, Key_AppType, Key_AppVersion, Key_ResBuiltIn,
			Key_ResVersion, Key_DllVersion };

	/**
	 * Device parameters that getCheckURL copies, in this order, from the JSON string returned by
	 * Kits.getDeviceInfoPrivate.
	 */
	public static String[] DeviceUrlKeyArray = new String[] { Key_Device_Uuid,
			Key_Device_MobileOpr, Key_Device_Country, Key_Device_Language,
			Key_Device_DeviceId, Key_Device_DeviceMode, Key_Device_NetState,
			Key_Device_Memory, Key_Device_ScreenSize, Key_Device_OsVersion };

	private Context ctx;

	/**
	 * Merged configuration built by init; every getter reads it, and loadVerInfo and checkUnzipLib
	 * write version values back into it.
	 */
	private JSONObject appconfigs;

	private static AppConfig instance = null;

	/**
	 * Sorted entries of the logo list asset split on '|'; an empty array when the asset cannot be
	 * read.
	 */
	public String[] logos;

	public static final String LOGO_PATH = "ltplugin" + File.separator
			+ "logo";
	public static final String INIT_TIPS = "ltplugin" + File.separator
			+ "InitUpdateTips.json";

	public static final String UPDATE_BG = "ltplugin"
			+ File.separator + "lt_netgame_update_back.jpg";
	public static final String UPDATE_BG_01 = "ltplugin"
			+ File.separator + "lt_netgame_update_back_sockpuppet01.jpg";
	public static final String UPDATE_BG_02 = "ltplugin"
			+ File.separator + "lt_netgame_update_back_sockpuppet02.jpg";
	public static final String LOGO_CONFIG = LOGO_PATH + File.separator + "logo.bin";
	
		public static final String GLOBAL_TEST = "lt_cs_test_global.json";// 测试配置文件

	/**
	 * Creates the instance on the first call and returns that same object on every later call;
	 * init must be called on it before the other methods are used.
	 */
	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	public String getAppDataDir() {

		String dir = null;
		// External storage is chosen when resMode is absent or 'external' and the external files
		// dir exists; any other mode, or a missing external dir, falls back to internal storage.
		if (appconfigs.optString(Key_ResMode, ResMode_EX).equals(ResMode_EX) && ctx.getExternalFilesDir(null) != null) {
			dir = ctx.getExternalFilesDir(null).getPath();// 外部文件夹
		} else {
			dir = ctx.getFilesDir().getPath();// 内部文件夹
		}
		// The result always ends with a separator, so callers append names directly, e.g. '<files
		// dir>/' + 'Resources'.
		dir += File.separator;
		return dir;
	}

	public String getResourceDir() {
		// The default subdirectory is 'Resources', giving e.g. '<data dir>/Resources/'.
		return getAppDataDir() + appconfigs.optString(Key_ResDir, "Resources")
				+ File.separator;
	}

	public void init(Context ctx) {
		this.ctx = ctx;
		AssetManager am = ctx.getAssets();
		InputStream is = null;
		// Step one reads the whole asset into a buffer sized by available() and parses it as UTF-8
		// JSON; read or parse errors are only printed.
		try {
			is = am.open(APP_CONFIG);
			if (is != null) {
				byte[] content = new byte[is.available()];
				is.read(content);
				is.close();

				appconfigs = new JSONObject(new String(content, "UTF-8"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Step two replaces channelId and gameId with the values from the cha.pro properties
		// asset; it writes into the object built in step one.
		try {
			is = am.open("cha.pro");
			if (is != null) {
				Properties properties = new Properties();
				properties.load(is);
				is.close();
				appconfigs.put(Key_ChannelId,
						properties.getProperty("channelId"));
				appconfigs.put(Key_GameId,
						properties.getProperty("gameId"));
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}

		// Step three loads the logo list split on '|'; any error leaves an empty array, so the
		// sort in finally always has an array to sort.
		try {
			is = am.open(LOGO_CONFIG);
			if (is != null) {
				byte[] content = new byte[is.available()];
				is.read(content);
				is.close();
				logos = new String(content, "UTF-8").split("\\|");
			} else {
				logos = new String[]{};
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			logos = new String[]{};
		} finally {
			Arrays.sort(logos);
		}
		// 以下为测试代码
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// When external storage is mounted, every key in the GLOBAL_TEST file in the external
			// files dir overwrites the merged value; an error partway through the loop keeps the
			// keys already written.
			try {
				FileInputStream testis = new FileInputStream(
						new File(ctx.getExternalFilesDir(null), GLOBAL_TEST));
				byte[] testdatas = new byte[testis.available()];
				testis.read(testdatas);
				testis.close();
				JSONObject testJson = new JSONObject(new String(testdatas));
				Iterator<String> keys = testJson.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					appconfigs.put(key, testJson.getString(key));
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets resVersion from '<resource dir><configDir>/config.json' when that file exists and
	 * contains the key; a missing file, a missing key or a read or parse error all fall back to
	 * resBuiltIn.
	 */
	public void loadVerInfo() {
		try {
			File f = new File(getResourceDir()
					+ appconfigs.optString(Key_ConfigDir) + File.separator
					+ "config.json");
			if (f.exists()) {
				try {
					FileInputStream fi = new FileInputStream(f);
					byte[] content = new byte[fi.available()];
					fi.read(content);
					fi.close();

					JSONObject config = new JSONObject(new String(content,
							"UTF-8"));
					appconfigs.put(Key_ResVersion,
							config.optString(Key_ResVersion,
									appconfigs.optString(Key_ResBuiltIn)));
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					appconfigs.put(Key_ResVersion,
							appconfigs.optString(Key_ResBuiltIn));
				}
			} else {
				appconfigs
						.put(Key_ResVersion, appconfigs.optString(Key_ResBuiltIn));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getLocal() {
		String local = null;
		String country = "CN";
		// Country and language start as CN and zh and are set back to them whenever the Locale
		// call yields null or throws.
		try {
			country = Locale.getDefault().getCountry();
			if (country == null) {
				country = "CN";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (country == null) {
				country = "CN";
			}
		}

		String language = "zh";
		try {
			language = Locale.getDefault().getLanguage();

			if (language == null) {
				language = "zh";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (language == null) {
				language = "zh";
			}
		}

		// Builds e.g. 'en_US' and keeps it only if it occurs within the comma-separated locals
		// value; with locals 'zh_CN,en_US', a device in 'fr_FR' gets 'zh_CN', the first entry. The
		// check is a substring search over the whole string.
		local = language + "_" + country;
		if (appconfigs.optString(Key_UsefullLocal).indexOf(local) == -1) {
			local = appconfigs.optString(Key_UsefullLocal).split(",")[0];
		}
		return local;
	}

	/**
	 * 获取channelId
	 */
	public String getChannelId() {
			// Falls back to '0000000' when no channelId was loaded.
			return appconfigs.optString(Key_ChannelId, "0000000");
	
	}

	public String getPlatformLogoSockpuppet() {
		return appconfigs.optString(Key_PlatformLogoSockpuppet, "0");
	}

	
	public InputStream openStream(String path, boolean internal) throws IOException {
		InputStream in = null;
		
		// Internal requests, or external storage that isSDOK reports unusable, read straight from
		// assets; otherwise a file under '<resource dir><streamAssets>/' takes precedence, with
		// assets as the fallback. The caller owns the returned stream and must close it.
		if (internal || !isSDOK()) {
			in = ctx.getAssets().open(path);
		} else {
			String path_ex = getResourceDir() + appconfigs.optString(Key_StreamAssets) + File.separator + path;
			File f_ex = new File(path_ex);
			if (f_ex.exists()) {
				in = new FileInputStream(f_ex);
			} else {
				in = ctx.getAssets().open(path);
			}
		}
		return in;
	}
	
	/**
	 * Internal resMode always counts as usable; external mode needs mounted storage, a Context set
	 * by init and an existing external files dir.
	 */
	public boolean isSDOK(){
		boolean result = false;
		if (appconfigs.optString(Key_ResMode,ResMode_EX).equals(ResMode_EX)) {
			result = Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState()) && ctx != null && ctx.getExternalFilesDir(null) != null;
		} else {
			result = true;
		}
		System.out.println("isSDOK " + result);
		return result;
	}
	
	public String getDllPacker() {
		return getResourceDir() + appconfigs.optString(Key_LibPacker);
	}
	
	/**
	 * 取出已经解压到外面文件夹中的文件版本
	 */
	public int getDllExVer() {
		// Returns -1 when the packed library is missing, unreadable or lacks the expected trailer;
		// otherwise returns the header version.
		int version = -1;
		File gamelib = new File(getDllPacker());
		if (!gamelib.exists()) {
			// When the file is absent, its path is passed to FileUtil.checkDirExists and the
			// version stays -1.
			FileUtil.checkDirExists(gamelib.getPath(),true);
		} else {
			try (InputStream is = new FileInputStream(gamelib)) {
				version = getDllVersion(is);
				// getDllVersion has already consumed 5 bytes, so available() is the remaining
				// length and this skip lands on the last 11 bytes. For a 100-byte file, 95 bytes
				// remain, the skip of 84 reaches offset 89, and bytes 89 to 99 are read.
				is.skip(is.available() - 11);
				byte[] end = new byte[11];
				is.read(end);
				if (!new String(end).equals("[...orz...]")) {
					version = -1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				version = -1;
			} 
		}
		return version;
	}
	
	/**
	 * 取出内置资源中的文件版本
	 */
	public int getDllBiVer() {
		// Reads the same header from the asset copy; returns -1 if the asset cannot be opened or
		// parsed.
		int version = -1;
		AssetManager am = ctx.getAssets();
		try (InputStream is = am.open(appconfigs.optString(Key_LibPacker))) {
			version = getDllVersion(is);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return version;
	}

	private int getDllVersion(InputStream is) throws Exception {
		// Header layout is one skipped byte followed by four ASCII hex digits, so bytes '001A' at
		// offsets 1 to 4 yield 26; non-hex digits throw NumberFormatException to the caller.
		byte[] verhex = new byte[4];
		is.skip(1);//跳过1个字节
		is.read(verhex);//读取4字节版本
		return Integer.parseInt(new String(verhex), 16);// 16进制数字转换成10进制版本号
	}
	
	public void checkUnzipLib(){
		int exDllVer = getDllExVer();
		int biDllVer = getDllBiVer();
		// The stored library is replaced from assets only when the asset version is strictly
		// newer; equal versions, or both -1, copy nothing.
		if (exDllVer < biDllVer) {
			AssetManager am = ctx.getAssets();
			try (InputStream is = am.open(appconfigs.optString(Key_LibPacker))) {
				FileUtil.copyFile(is, getResourceDir() + appconfigs.optString(Key_LibPacker), 1);
				// Reached only when copyFile returns without an exception, so a failed copy keeps
				// the older version recorded.
				exDllVer = biDllVer;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		} 
		try {
			// Records the version now on storage for getCheckURL to send as dllVersion.
			appconfigs.put(Key_DllVersion,exDllVer);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getDownPath(){
		// The default subdirectory is 'Download'; the path ends in a separator and is passed to
		// FileUtil.checkDirExists before being returned.
		String path = getResourceDir() + appconfigs.optString(Key_DownDir, "Download") + File.separator;
		FileUtil.checkDirExists(path,true);
		return path;
	}
	
	public String getCheckURL(){
		// Produces
		// '<checkUrl>?gameId=..&channelId=..&...&dllVersion=..&channel_id=..&app_id=..&uuid=..&...&osVersion=..&reqType=updateCheck'.
		// Missing keys give empty values, and every value is escaped with Uri.encode.
		StringBuilder result = new StringBuilder();
		result.append(appconfigs.optString(Key_CheckUrl));
		result.append("?");
		for (String key : AppUrlKeyArray) {
			result.append(key);
			result.append("=");
			result.append(Uri.encode(appconfigs.optString(key)));
			result.append("&");
		}
		// The channel and game ids are sent a second time under the names channel_id and app_id.
		result.append("channel_id");
		result.append("=");
		result.append(Uri.encode(appconfigs.optString(Key_ChannelId)));
		result.append("&");
		result.append("app_id");
		result.append("=");
		result.append(Uri.encode(appconfigs.optString(Key_GameId)));
		result.append("&");
		try {
			// If the device info cannot be parsed, all device parameters are left out and the
			// query goes straight to reqType.
			JSONObject deviceinfo = new JSONObject(Kits.getDeviceInfoPrivate(ctx));
			for (String key : DeviceUrlKeyArray) {
				result.append(key);
				result.append("=");
				result.append(Uri.encode(deviceinfo.optString(key)));
				result.append("&");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		result.append("reqType=updateCheck");
		return result.toString();
	}

	public String getBaseCheckUrl() {
		// Returned without the query, so HttpUtil can find and replace this prefix inside the full
		// check URL.
		return appconfigs.optString(Key_CheckUrl);
	}

}
