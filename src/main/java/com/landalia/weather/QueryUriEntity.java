/*
 * Mutable holder, not Serializable, tying a client's package name to dbListenerUri and to three
 * query URIs for the city, the current weather and the days to come. used is false, Java's
 * default, until it is set.
 */
package com.landalia.weather;

import android.net.Uri;

// The URIs of one weather client and whether it is the one in use
public class QueryUriEntity {

	private String packageName;
	private Uri dbListenerUri;
	private Uri queryCityUri;
	private Uri queryCurWeatherUri;
	private Uri queryFutureWeatherUri;
	private boolean used;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public Uri getDbListenerUri() {
		return dbListenerUri;
	}

	public void setDbListenerUri(Uri dbListenerUri) {
		this.dbListenerUri = dbListenerUri;
	}

	public Uri getQueryCityUri() {
		return queryCityUri;
	}

	public void setQueryCityUri(Uri queryCityUri) {
		this.queryCityUri = queryCityUri;
	}

	public Uri getQueryCurWeatherUri() {
		return queryCurWeatherUri;
	}

	public void setQueryCurWeatherUri(Uri queryCurWeatherUri) {
		this.queryCurWeatherUri = queryCurWeatherUri;
	}

	public Uri getQueryFutureWeatherUri() {
		return queryFutureWeatherUri;
	}

	public void setQueryFutureWeatherUri(Uri queryFutureWeatherUri) {
		this.queryFutureWeatherUri = queryFutureWeatherUri;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}
}
