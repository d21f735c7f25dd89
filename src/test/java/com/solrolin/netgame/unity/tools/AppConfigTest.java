/*
 * Exercises AppConfig on Robolectric's application context. Each test writes setting files, or
 * sets the external storage state or default locale, then calls init again so the new state is
 * read. Checks cover the channel and URLs, resource folders, resource and pack versions, locale
 * choice, stream lookup and the update-check query. The write and read helpers are package-level
 * so HttpUtilTest reuses them.
 */
package com.solrolin.netgame.unity.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
	/**
	 * Pack content expected once checkUnzipLib installs the built-in copy; the test pairs it with
	 * dllVersion=16 in the check URL.
	 */
	private static final String BUILT_IN_PACK = "X0010built-in body[...orz...]";
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Captured at construction so restoreLocale can undo Locale.setDefault, which is process-wide
	 * and would leak into later tests.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/**
	 * Re-running init after changing files or storage state is what lets the next assertion see
	 * that change.
	 */
	private AppConfig init() {
		AppConfig config = AppConfig.getInstance();
		config.init(ctx);
		return config;
	}

	/**
	 * Creates missing parent folders first, since targets such as the Resources config folder may
	 * not exist yet.
	 */
	static void write(String path, String text) throws IOException {
		File f = new File(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(InputStream is) throws IOException {
		// The \A delimiter matches only at input start, so the whole stream is one token; an empty
		// stream yields "".
		try (Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	private void writeGlobal(String json) throws IOException {
		write(ctx.getExternalFilesDir(null) + File.separator + AppConfig.GLOBAL_TEST, json);
	}

	@Test
	public void initLoadsSettingsChannelFileAndSortedLogos() {
		AppConfig config = init();
		assertEquals("http://localhost/update/check", config.getBaseCheckUrl());
		assertEquals("7700001", config.getChannelId());
		assertTrue(config.getCheckURL().contains("?gameId=2002&"));
		assertEquals("0", config.getPlatformLogoSockpuppet());
		assertArrayEquals(new String[] { "logo_a", "logo_b", "logo_c" }, config.logos);
	}

	@Test
	public void globalTestFileOverridesOnlyWithStorageMounted() throws IOException {
		writeGlobal("{\"channelId\":\"9\",\"platform_logo_sockpuppet\":\"2\"}");
		// Storage is not mounted yet, so the file is ignored and the channel stays 7700001.
		assertEquals("7700001", init().getChannelId());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppConfig config = init();
		assertEquals("9", config.getChannelId());
		assertEquals("2", config.getPlatformLogoSockpuppet());
		// A file of the same name at the external storage root leaves checkUrl unchanged; only the
		// app's external files folder counts.
		write(Environment.getExternalStorageDirectory() + File.separator + AppConfig.GLOBAL_TEST,
				"{\"checkUrl\":\"http://other.example/\"}");
		assertEquals("http://localhost/update/check", init().getBaseCheckUrl());
	}

	@Test
	public void resourceFoldersFollowResMode() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppConfig config = init();
		String res = ctx.getExternalFilesDir(null).getPath() + "/Resources/";
		assertEquals(res, config.getResourceDir());
		assertEquals(res + "gamelib.pak", config.getDllPacker());
		assertEquals(res + "Download/", config.getDownPath());
		assertTrue(new File(res + "Download").isDirectory());
		// resMode internal moves everything under the internal files folder, and resDir and
		// downDir rename the nested folders to Res and Res/Down.
		writeGlobal("{\"resMode\":\"internal\",\"resDir\":\"Res\",\"downDir\":\"Down\"}");
		config = init();
		assertEquals(ctx.getFilesDir().getPath() + "/", config.getAppDataDir());
		assertEquals(ctx.getFilesDir().getPath() + "/Res/Down/", config.getDownPath());
	}

	@Test
	public void resVersionFromConfigFileElseBuiltIn() throws IOException {
		AppConfig config = init();
		config.loadVerInfo();
		// With no config.json under the resource folder, the built-in 1.0.0 is used; calling
		// loadVerInfo again picks up a new file.
		assertTrue(config.getCheckURL().contains("&resVersion=1.0.0&"));
		String file = config.getResourceDir() + "config/config.json";
		write(file, "{\"resVersion\":\"1.2.3\"}");
		config.loadVerInfo();
		assertTrue(config.getCheckURL().contains("&resVersion=1.2.3&"));
		// Unparsable JSON falls back to 1.0.0 rather than keeping the last good 1.2.3.
		write(file, "broken");
		config.loadVerInfo();
		assertTrue(config.getCheckURL().contains("&resVersion=1.0.0&"));
	}

	@Test
	public void localIsDeviceLocaleWhenListedElseFirstListed() {
		Locale.setDefault(Locale.US);
		assertEquals("en_US", init().getLocal());
		Locale.setDefault(Locale.FRANCE);
		// France is not among the listed locales, so the first listed one, zh_CN, is chosen.
		assertEquals("zh_CN", init().getLocal());
	}

	@Test
	public void openStreamPrefersDownloadedCopyUnlessInternalOrNoStorage() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppConfig config = init();
		String asset = "{\"from\":\"asset\"}";
		assertEquals(asset, read(config.openStream(AppConfig.INIT_TIPS, false)));
		// A downloaded copy under Resources/StreamingAssets shadows the asset; passing true skips
		// it, and so does removed storage.
		write(config.getResourceDir() + "StreamingAssets/" + AppConfig.INIT_TIPS, "downloaded");
		assertEquals("downloaded", read(config.openStream(AppConfig.INIT_TIPS, false)));
		assertEquals(asset, read(config.openStream(AppConfig.INIT_TIPS, true)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(asset, read(config.openStream(AppConfig.INIT_TIPS, false)));
	}

	@Test
	public void checkUnzipLibCopiesPackUnlessOutsideCopyIsNewer() throws IOException {
		AppConfig config = init();
		File pack = new File(config.getDllPacker());
		config.checkUnzipLib();
		assertEquals(BUILT_IN_PACK, read(new FileInputStream(pack)));
		assertTrue(config.getCheckURL().contains("&dllVersion=16&"));
		// Both outside copies get replaced by the built-in pack: the first has a lower header, the
		// second a higher one but lacks the ending the built-in and the accepted copy share.
		for (String outside : new String[] { "X000Fold body[...orz...]", "X0020cut off" }) {
			write(pack.getPath(), outside);
			config.checkUnzipLib();
			assertEquals(BUILT_IN_PACK, read(new FileInputStream(pack)));
		}
		// This copy has the higher header and the full ending, so it is kept and its 0x20 shows as
		// dllVersion=32.
		write(pack.getPath(), "X0020new body[...orz...]");
		config.checkUnzipLib();
		assertEquals(0x20, config.getDllExVer());
		assertTrue(config.getCheckURL().contains("&dllVersion=32&"));
	}

	@Test
	public void checkUrlCarriesAppAndDeviceKeysEncoded() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The space and ampersand must come out as %20 and %26 so the value stays one query
		// parameter.
		writeGlobal("{\"appVersion\":\"1.0 beta&1\"}");
		AppConfig config = init();
		config.loadVerInfo();
		config.checkUnzipLib();
		String url = config.getCheckURL();
		assertTrue(url, url.startsWith("http://localhost/update/check?gameId=2002&channelId=7700001&appType=android"
				+ "&appVersion=1.0%20beta%261&resBuiltIn=1.0.0&resVersion=1.0.0&dllVersion=16&channel_id=7700001&app_id=2002&uuid="));
		assertTrue(url.endsWith("&reqType=updateCheck"));
		Uri uri = Uri.parse(url);
		for (String key : AppConfig.DeviceUrlKeyArray) {
			assertTrue(key, uri.getQueryParameterNames().contains(key));
		}
		// 36 is the length of a UUID string, and a second getCheckURL call must give the same
		// uuid.
		assertEquals(36, uri.getQueryParameter("uuid").length());
		assertEquals(uri.getQueryParameter("uuid"), Uri.parse(config.getCheckURL()).getQueryParameter("uuid"));
		assertEquals(Build.MODEL, uri.getQueryParameter("deviceMode"));
		assertEquals(Build.VERSION.RELEASE, uri.getQueryParameter("osVersion"));
		assertEquals(Locale.getDefault().getLanguage(), uri.getQueryParameter("language"));
		assertEquals(Locale.getDefault().getCountry(), uri.getQueryParameter("country"));
	}
}
