/*
 * Holds the app's server and driver settings in a private SharedPreferences file. loadConfig moves
 * old per-server address and port keys into one semicolon-separated server list, then reads the
 * server list, server id, credentials and counters into fields and builds the base URL. Setters of
 * cached values write the preference and update the field, while settings without a field are read
 * from preferences on every call. The static build flag chooses release or debug defaults, so
 * detectDebugBuild has to run before loadConfig for the flag to take effect.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.AddressFormat;

public class TaxiConfig
{
	/**
	 * Static, so shared by every instance; it starts true and is changed only by detectDebugBuild.
	 */
	private static boolean releaseBuild = true;
	private static String debugPort = "16119";
	private static String releasePort = "16117";
	/**
	 * Every read and write goes to this preferences file in private mode.
	 */
	private final String prefsName = "TaxiConfig.xml";
	private static String releaseServerName = "app.dispatch.example";

	private String baseUrl;
	private int batteryCharge;
	private int serviceLifeTime;
	private long lastRequestGps;
	private int gpsReminderTimeout;
	/**
	 * Server entries separated by semicolons, each a host or host:port.
	 */
	private String serverList = "";
	private String serverId = "";
	private String userName = "";
	private String password = "";
	private String uuid = "";

	/**
	 * Package-private, so only code in app.core can create an instance.
	 */
	TaxiConfig()
	{
	}

	/**
	 * Each write commits at once and synchronously, so the value is stored before the setter returns.
	 */
	private void writeBoolean(String name, boolean value)
	{
		SharedPreferences sp = TaxiApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(name, value);
		editor.commit();
	}

	private void writeInt(String name, int value)
	{
		SharedPreferences sp = TaxiApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(name, value);
		editor.commit();
	}

	private void writeLong(String name, long value)
	{
		SharedPreferences sp = TaxiApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(name, value);
		editor.commit();
	}

	private void writeString(String name, String value)
	{
		SharedPreferences sp = TaxiApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(name, value);
		editor.commit();
	}

	/**
	 * Handles up to two old entries, ServerAddress/ServerPort and Server2Address/Server2Port. Each
	 * address key is cleared once read, so an entry is moved only once; an empty port or 4747 is
	 * dropped, while any other port is appended after a colon, e.g. a host with port 8080 becomes
	 * host:8080.
	 */
	private void migrateLegacyServers()
	{
		// переносим старые адреса серверов в новый формат
		ArrayList<String> items = new ArrayList<>();

		final String legacyAddr1 = readStringWithDefault("ServerAddress", "");
		if (!TextUtils.isEmpty(legacyAddr1))
		{
			writeString("ServerAddress", "");
			String legacyPort1 = readStringWithDefault("ServerPort", "");
			if (TextUtils.isEmpty(legacyPort1) || TextUtils.equals(Integer.toString(4747), legacyPort1))
				items.add(legacyAddr1);
			else
				items.add(legacyAddr1 + ":" + legacyPort1);
		}

		final String legacyAddr2 = readStringWithDefault("Server2Address", "");
		if (!TextUtils.isEmpty(legacyAddr2))
		{
			writeString("Server2Address", "");
			String legacyPort2 = readStringWithDefault("Server2Port", "");
			if (TextUtils.isEmpty(legacyPort2) || TextUtils.equals(Integer.toString(4747), legacyPort2))
				items.add(legacyAddr2);
			else
				items.add(legacyAddr2 + ":" + legacyPort2);
		}

		// When either entry is found, the joined items replace the stored ServerList as a whole;
		// with none, the stored list is left untouched.
		if (items.size() > 0)
			setServerListItems(items);
	}

	public static boolean isReleaseBuild()
	{
		return releaseBuild;
	}

	private boolean readBoolean(String name, boolean defaultValue)
	{
		SharedPreferences sp = TaxiApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (sp == null)
			return false;
		return sp.getBoolean(name, defaultValue);
	}

	private int readInt(String name, int defaultValue)
	{
		SharedPreferences sp = TaxiApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (sp == null)
			return 0;
		return sp.getInt(name, defaultValue);
	}

	private long readLong(String name, long defaultValue)
	{
		SharedPreferences sp = TaxiApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (sp == null)
			return 0;
		return sp.getLong(name, defaultValue);
	}

	private String readString(String name)
	{
		SharedPreferences sp = TaxiApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (sp == null)
			return "";
		return sp.getString(name, "");
	}

	/**
	 * Unlike readString, the caller chooses the fallback instead of an empty string.
	 */
	private String readStringWithDefault(String name, String defaultValue)
	{
		SharedPreferences sp = TaxiApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (sp == null)
			return "";
		return sp.getString(name, defaultValue);
	}

	public void setRequestAutostart(boolean value)
	{
		writeBoolean("request_autostart", value);
	}

	public boolean isRequestAutostart()
	{
		// Defaults to true when never stored.
		return readBoolean("request_autostart", true);
	}

	void loadConfig()
	{
		try
		{
			// Cleared first so that only the migration below can set it before the stored
			// ServerList is read.
			serverList = "";

			String port = "16119";

			migrateLegacyServers();

			if (releaseBuild)
			{
				if (TextUtils.isEmpty(serverList))
					serverList = readStringWithDefault("ServerList", "demo.dispatch.example");
				serverId = readStringWithDefault("ServerId", "");
				AppLog.debug(this, "(inettaxi) load server id: " + serverId);
			}
			else
			{
				if (TextUtils.isEmpty(serverList))
					serverList = readStringWithDefault("ServerList", "");
				serverId = readStringWithDefault("ServerId", "");
				port = debugPort;
			}

			baseUrl = String.format("https://%s:%s/", getHost(), port);

			userName = readString("UserName");
			password = readString("Password");
			uuid = readString("Uuid");

			// Battery charge defaults to 30; service lifetime, the last GPS request time and the
			// GPS reminder timeout default to 0.
			batteryCharge = readInt("BatteryCharge", 30);
			serviceLifeTime = readInt("ServiceLifeTime", 0);

			lastRequestGps = readLong("LastRequestGps", 0L);

			gpsReminderTimeout = readInt("GpsReminderTimeout", 0);

			// без идентификатора сервера сохранённый uuid сбрасывается
			if (TextUtils.isEmpty(serverId) && !TextUtils.isEmpty(uuid))
				setUuid("");
		}
		catch (Exception ex)
		{
			AppLog.error("Config", ex.getMessage());
		}
	}

	public void setBatteryCharge(int charge)
	{
		writeInt("BatteryCharge", charge);
		batteryCharge = charge;
	}

	public void setHideManualDriverNetSettings(boolean hidden)
	{
		writeBoolean("HideManualDriverNetSettings", hidden);
	}

	public void setHiringRequest(String value)
	{
		writeString("HiringRequest", value);
	}

	public void setHiringState(int state)
	{
		writeInt("HiringState", state);
	}

	public void setLastStreetUpdateTime(int cityId, long value)
	{
		// The key includes the city id, so each city has its own entry; e.g. city 7 uses
		// LastStreetUpdateTime_7.
		writeLong("LastStreetUpdateTime_" + String.valueOf(cityId), value);
	}

	public void setPassword(String password)
	{
		writeString("Password", password);
		this.password = password;
	}

	public void setPayToDriverWay(int value)
	{
		writeInt("pay_to_driver_way", value);
	}

	public void setReceiptEmail(String value)
	{
		writeString("receipt_email", value);
	}

	public void setRegionsOrder(List<Integer> value)
	{
		String strValue = "";
		for (Integer id : value)
		{
			// Ids are joined with a comma through AddressFormat.appendWithSeparator;
			// getRegionsOrder splits on the same comma.
			strValue = AddressFormat.appendWithSeparator(strValue, String.valueOf(id), ",");
		}
		writeString("RegionsOrder", strValue);
	}

	public void setServerId(String value)
	{
		AppLog.debug(this, "set server id: " + value);
		writeString("ServerId", value);
		serverId = value;
	}

	public void setServerList(String value)
	{
		// Unlike the other setters, this one updates the field before writing the preference.
		serverList = value;
		writeString("ServerList", value);
	}

	public void setServerListItems(List<String> items)
	{
		// Joined with semicolons, the separator getServerList splits on; e.g. the items a and
		// b:8080 become a;b:8080.
		String str = TextUtils.join(";", items);
		setServerList(str);
	}

	public void setServiceLifeTime(int value)
	{
		writeInt("ServiceLifeTime", value);
		serviceLifeTime = value;
	}

	public void setUserName(String value)
	{
		writeString("UserName", value);
		userName = value;
	}

	public void setUuid(String value)
	{
		writeString("Uuid", value);
		uuid = value;
	}

	/**
	 * Non-debuggable packages count as release builds; the result replaces the static flag for
	 * every instance.
	 */
	public void detectDebugBuild(Context context)
	{
		try
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			// A failure keeps the previous value.
			releaseBuild = (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
		}
		catch (Exception ex)
		{
			AppLog.debug(context, ex.getMessage());
		}
	}

	public String getBaseUrl()
	{
		return baseUrl;
	}

	public String getReleasePort()
	{
		return releaseBuild ? "16117" : releasePort;
	}

	public int getRetryCount()
	{
		return 5;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getUuid()
	{
		return uuid;
	}

	public void setDisablePowerKeeper(boolean value)
	{
		writeBoolean("disable_power_keeper", value);
	}

	public boolean isPowerKeeperDisabled()
	{
		// Defaults to true when never stored.
		return readBoolean("disable_power_keeper", true);
	}

	public boolean isManualNetSettingsHidden()
	{
		return readBoolean("HideManualDriverNetSettings", false);
	}

	public String getServerId()
	{
		AppLog.debug(this, "get server id: " + serverId);
		return serverId;
	}

	public String getHost()
	{
		return releaseBuild ? "app.dispatch.example" : releaseServerName;
	}

	public ArrayList<String> getServerList()
	{
		// Returns a new mutable list on each call; an empty serverList gives a list holding one
		// empty string, since splitting an empty string yields one element.
		return new ArrayList<String>(Arrays.asList(serverList.split(";")));
	}

	public String getHiringRequest()
	{
		return readStringWithDefault("HiringRequest", "");
	}

	public int getHiringState()
	{
		return readInt("HiringState", 0);
	}

	/** Seconds between status polls. */
	public int getPingInterval()
	{
		return 30;
	}

	public void setDriverId(int id)
	{
		writeInt("DriverId", id);
	}

	public boolean isLoggedIn()
	{
		// Logged in with a stored user name, or with a uuid while the hiring state is 1; the
		// hiring state is read from preferences on each call, the other two from cached fields.
		return !TextUtils.isEmpty(userName) || (!TextUtils.isEmpty(uuid) && getHiringState() == 1);
	}

	public String getPassword()
	{
		return password;
	}

	public int getPayToDriverWay()
	{
		return readInt("pay_to_driver_way", 1);
	}

	public String getReceiptEmail()
	{
		return readStringWithDefault("receipt_email", "");
	}

	public List<Integer> getRegionsOrder()
	{
		List<Integer> result = new ArrayList<Integer>();
		String strValue = readString("RegionsOrder");
		if (!TextUtils.isEmpty(strValue))
		{
			// E.g. a stored "3,1,5" reads back as [3, 1, 5]; an empty value gives an empty list.
			String[] parts = strValue.split(",");
			for (String part : parts)
			{
				// A part that is not an integer throws NumberFormatException to the caller.
				result.add(Integer.valueOf(part));
			}
		}
		return result;
	}

}
