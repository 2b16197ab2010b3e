/*
 * Maps raw weather condition strings, through a fixed table, to an abstract condition type and a
 * text in Chinese or English. It also opens an installed app by package name. One shared instance
 * is reached through the nested build class.
 */
package com.landalia.weather;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

public class WeatherUtils {

	// WeatherUtils.build.getWeatherUtilsInstance()
	public static class build {
		/**
		 * Created eagerly when build is first used; class initialization makes that happen once,
		 * even across threads.
		 */
		private static final WeatherUtils instance = new WeatherUtils();

		public static WeatherUtils getWeatherUtilsInstance() {
			return instance;
		}
	}

	public static final String CONDITION_TYPE_UNKNOWN = "unknown";

	// Concrete condition (lower case), abstract condition type, English text, Chinese text
	private static final String[][] CONDITION_TABLE = {
		{ "sunny", "sunny", "Sunny", "晴" },
		{ "clear", "sunny", "Sunny", "晴" },
		{ "partly cloudy", "cloudy", "Cloudy", "多云" },
		{ "mostly cloudy", "cloudy", "Cloudy", "多云" },
		{ "cloudy", "cloudy", "Cloudy", "多云" },
		{ "overcast", "overcast", "Overcast", "阴" },
		{ "light rain", "rain", "Rain", "雨" },
		{ "showers", "rain", "Rain", "雨" },
		{ "rain", "rain", "Rain", "雨" },
		{ "thunderstorm", "thunderstorm", "Thunderstorm", "雷阵雨" },
		{ "snow", "snow", "Snow", "雪" },
		{ "fog", "fog", "Fog", "雾" },
		{ "haze", "fog", "Fog", "雾" },
	};

	/**
	 * Private, so build's instance is the only one.
	 */
	private WeatherUtils() {
	}

	/**
	 * Turns a concrete condition into {abstract condition type, condition text}: Chinese text for
	 * the country CN, English otherwise. An unknown condition gives {CONDITION_TYPE_UNKNOWN, condition}.
	 */
	public String[] convertCondition(String condition, String country) {
		// Lookup is exact after trimming and lower-casing in Locale.US, so the device locale does
		// not affect it. " Partly Cloudy " with country US gives {"cloudy", "Cloudy"}, and with CN
		// it gives the table's fourth column. String.valueOf turns null into "null", which matches
		// no row, so a null condition gives {unknown, null}.
		String key = String.valueOf(condition).trim().toLowerCase(Locale.US);
		for (String[] row : CONDITION_TABLE) {
			if (row[0].equals(key)) {
				return new String[] { row[1], "CN".equalsIgnoreCase(country) ? row[3] : row[2] };
			}
		}
		return new String[] { CONDITION_TYPE_UNKNOWN, condition };
	}

	// Starts the package's launch activity, if it has one
	public void startAppByPackageName(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
