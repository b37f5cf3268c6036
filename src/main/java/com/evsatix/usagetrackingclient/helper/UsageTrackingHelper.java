/*
 * Static helpers with no shared state. readCachedFile and cacheObjectToFile move one
 * Java-serialized object in and out of the app's private files. objectToXML walks an object graph
 * by reflection into nested elements. The remaining getters read package, connectivity, locale,
 * build and telephony facts, and most of them return an empty string where a fact can't be had.
 * isHomeButtonEvent looks up the app's own process among the running ones to tell whether it has
 * left the front.
 */
package com.evsatix.usagetrackingclient.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Device facts, the session cache file and the XML that UsageClient posts to the tracking server.
 */
public class UsageTrackingHelper
{
	// the cached object, or null when there is none or it can't be read
	public static Object readCachedFile(Context context, String filename)
	{
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename)))
		{
			return in.readObject();
		} catch (Exception e)
		{
			return null;
		}
	}

	public static void cacheObjectToFile(Context context, String filename, Serializable object)
	{
		// MODE_PRIVATE replaces any earlier file of that name, so the file holds only the last
		// object written. A failure is only logged, and the caller isn't told.
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
		{
			out.writeObject(object);
		} catch (Exception e)
		{
			Log.e("UsageTrackingHelper", "Cache not written: " + e.getMessage());
		}
	}

	// each field under its own name, each session of the list as a SessionData element
	public static String objectToXML(Object object)
	{
		StringBuilder xml = new StringBuilder();
		// The root element takes the object's simple class name; for example, an Integer 5 gives
		// <Integer>5</Integer>.
		appendElement(xml, object.getClass().getSimpleName(), object);
		return xml.toString();
	}

	private static void appendElement(StringBuilder xml, String name, Object value)
	{
		// A null value still gets its tags, as an empty element such as <name></name>.
		xml.append('<').append(name).append('>');
		if (value instanceof Collection)
		{
			// Items are named after their own class, not after the field that holds the
			// collection.
			for (Object item : (Collection<?>) value)
				appendElement(xml, item.getClass().getSimpleName(), item);
		} else if (value instanceof Date)
		{
			// No time zone or milliseconds are written, and the time is read in the default time
			// zone.
			xml.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format((Date) value));
		} else if (value != null && value.getClass().getName().startsWith("com.evsatix."))
		{
			// Only the package's own classes are opened field by field; every other non-null value
			// falls through to toString below.
			for (Field field : value.getClass().getDeclaredFields())
			{
				// Statics belong to no instance, and a synthetic field such as an inner class's
				// outer reference would pull the enclosing object into the output.
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic())
					continue;
				// setAccessible lets private fields be read, so the checked exception below is not
				// expected and is rethrown unchecked.
				field.setAccessible(true);
				try
				{
					appendElement(xml, field.getName(), field.get(value));
				} catch (IllegalAccessException e)
				{
					throw new IllegalStateException(e);
				}
			}
		} else if (value != null)
		{
			// The & is replaced first so the entities added for < and > aren't escaped again; for
			// example, "a<b&c" becomes "a&lt;b&amp;c".
			xml.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		xml.append("</").append(name).append('>');
	}

	public static String getApplicationVersion(Context context)
	{
		try
		{
			// Gives an empty string when the package manager doesn't know this package.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}

	public static String getConnectionType(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the result is an empty string, not null.
		return network == null ? "" : network.getTypeName();
	}

	public static String getDeviceLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	public static String getDeviceCountry()
	{
		return Locale.getDefault().getCountry();
	}

	public static String getDeviceMode()
	{
		return Build.MODEL;
	}

	public static String getOSVersionName()
	{
		return "android";
	}

	public static String getOSVersionNumber()
	{
		return Build.VERSION.RELEASE;
	}

	// MD5 of ANDROID_ID and the telephony device id, in hex, as the ad requests send it
	public static String getDeviceId(Context context)
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = tm.getDeviceId();
		// A null telephony id is replaced by a fixed string, so the digest still covers two parts.
		if (tmDevice == null)
			tmDevice = "000000000000000";
		String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try
		{
			byte[] m = MessageDigest.getInstance("MD5").digest((androidId + tmDevice).getBytes());
			StringBuilder hexString = new StringBuilder();
			// Adding 0x100 forces three hex digits, and substring drops the leading 1 so zero
			// padding is kept. Byte 0x0a gives 266, "10a", then "0a"; byte -1 gives 511, "1ff",
			// then "ff". The 16 digest bytes make 32 characters.
			for (byte b : m)
				hexString.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
			return hexString.toString();
		} catch (Exception e)
		{
			// If no MD5 digest can be had, the id is an empty string.
			return "";
		}
	}

	// true when the app's process is no longer the one in front
	public static boolean isHomeButtonEvent(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null)
		{
			for (ActivityManager.RunningAppProcessInfo process : processes)
			{
				// The first process named after the package decides the answer.
				if (process.processName.equals(context.getPackageName()))
					return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		// With no process list, or no process of that name, the app counts as having left the
		// front.
		return true;
	}
}
