/*
 * Collects device facts into a JSON object keyed by AppConfig's Key_Device_ constants and returns
 * it as a string. It reads a stored uuid, then locale, build, screen, memory, network and
 * telephony data in one pass. Any exception ends the pass, so keys filled before the failing step
 * stay and later ones are absent.
 */
package com.solrolin.netgame.unity.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class Kits {

	/**
	 * 设备信息, 键为AppConfig.DeviceUrlKeyArray, 取不到的值为空
	 */
	public static String getDeviceInfoPrivate(Context ctx) {
		JSONObject info = new JSONObject();
		try {
			SharedPreferences sp = ctx.getSharedPreferences("ltplugin", Context.MODE_PRIVATE);
			String uuid = sp.getString(AppConfig.Key_Device_Uuid, null);
			// The uuid is created once and committed to the ltplugin preferences, so later calls
			// on the same install return the same value.
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
				sp.edit().putString(AppConfig.Key_Device_Uuid, uuid).commit();
			}
			info.put(AppConfig.Key_Device_Uuid, uuid);
			info.put(AppConfig.Key_Device_Country, Locale.getDefault().getCountry());
			info.put(AppConfig.Key_Device_Language, Locale.getDefault().getLanguage());
			info.put(AppConfig.Key_Device_DeviceMode, Build.MODEL);
			info.put(AppConfig.Key_Device_OsVersion, Build.VERSION.RELEASE);
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			// Pixel width then height, e.g. 1080x1920.
			info.put(AppConfig.Key_Device_ScreenSize, dm.widthPixels + "x" + dm.heightPixels);
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			// Total RAM in bytes, stored as a number rather than a string.
			info.put(AppConfig.Key_Device_Memory, mi.totalMem);
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// Empty when no network is active.
			info.put(AppConfig.Key_Device_NetState, ni == null ? "" : ni.getTypeName());
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			info.put(AppConfig.Key_Device_MobileOpr, tm.getNetworkOperatorName());
			info.put(AppConfig.Key_Device_DeviceId, tm.getDeviceId());
		} catch (Exception e) {
			// 没有权限或设备不提供时保持为空
			e.printStackTrace();
		}
		return info.toString();
	}
}
