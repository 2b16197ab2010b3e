/*
 * Drops the selfChange flag and calls the listener's onChange on the thread of the handler given
 * to the constructor, or on a binder thread if that handler is null.
 */
package com.landalia.weather;

import android.database.ContentObserver;
import android.os.Handler;

// Tells its listener of every change of the weather client's data
public class WeatherDBContentObserver extends ContentObserver {

	public interface WeatherDBChangeListener {
		void onChange();
	}

	private final WeatherDBChangeListener listener;

	public WeatherDBContentObserver(Handler handler, WeatherDBChangeListener listener) {
		super(handler);
		this.listener = listener;
	}

	@Override
	public void onChange(boolean selfChange) {
		listener.onChange();
	}
}
