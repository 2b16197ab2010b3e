/*
 * Mutable holder that the caller fills before passing it to WeatherProvider.queryWeather. The
 * example's widget sets the context, a main-looper handler and a printing listener, and leaves the
 * observer slot null.
 */
package com.landalia.weather;

import android.content.Context;
import android.os.Handler;

/**
 * One user of WeatherProvider: its context, the handler its callbacks and observer run on, its
 * listener and the observer registered for it.
 */
public class WeatherQueryItem {

	public interface WeatherQueryCallBackListener {

		/**
		 * DOWNLAOD_WEATHER_CLIENT_FAIL is the only error the interface can report.
		 */
		enum ErrorType {
			DOWNLAOD_WEATHER_CLIENT_FAIL,
		}

		/**
		 * Receives the whole WeatherEntity; the example reads the city, today's weather and each
		 * future day from it.
		 */
		void querySuccess(WeatherEntity weatherEntity);

		void queryFail(ErrorType errorType);

		void showDownloadWeatherClientDialog();

		void downloadWeatherClientProgress(int progress);
	}

	private Context context;
	private Handler handler;
	private WeatherQueryCallBackListener listener;
	/**
	 * Null until set; nothing in this class registers or unregisters it.
	 */
	private WeatherDBContentObserver weatherDBContentObserver;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public WeatherQueryCallBackListener getListener() {
		return listener;
	}

	public void setListener(WeatherQueryCallBackListener listener) {
		this.listener = listener;
	}

	public WeatherDBContentObserver getWeatherDBContentObserver() {
		return weatherDBContentObserver;
	}

	public void setWeatherDBContentObserver(WeatherDBContentObserver weatherDBContentObserver) {
		this.weatherDBContentObserver = weatherDBContentObserver;
	}
}
