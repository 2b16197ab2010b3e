/*
 * Serializable container of three parts read from the client, each left null until set. It
 * serializes only if every part does: the entity classes are Serializable, and the list must be a
 * Serializable implementation such as ArrayList.
 */
package com.landalia.weather;

import java.io.Serializable;
import java.util.List;

// All the weather data read from the client: city, today's weather and the days to come
public class WeatherEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private CurrentSelectCityEntity currentSelectCityEntity;
	private CurrentWeatherInfoEntity currentWeatherInfo;
	/**
	 * The example iterates this list in order, one entry per day to come.
	 */
	private List<FutureWeatherInfoEntity> futureWeatherInfoList;

	public CurrentSelectCityEntity getCurrentSelectCityEntity() {
		return currentSelectCityEntity;
	}

	public void setCurrentSelectCityEntity(CurrentSelectCityEntity currentSelectCityEntity) {
		this.currentSelectCityEntity = currentSelectCityEntity;
	}

	public CurrentWeatherInfoEntity getCurrentWeatherInfo() {
		return currentWeatherInfo;
	}

	public void setCurrentWeatherInfo(CurrentWeatherInfoEntity currentWeatherInfo) {
		this.currentWeatherInfo = currentWeatherInfo;
	}

	public List<FutureWeatherInfoEntity> getFutureWeatherInfoList() {
		return futureWeatherInfoList;
	}

	public void setFutureWeatherInfoList(List<FutureWeatherInfoEntity> futureWeatherInfoList) {
		this.futureWeatherInfoList = futureWeatherInfoList;
	}
}
