/*
 * Serializable bean naming the selected city in Chinese and in English, with the time its weather
 * was last updated. WeatherEntity holds one, and nothing here checks the time's form.
 */
package com.landalia.weather;

import java.io.Serializable;

public class CurrentSelectCityEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nameChina;
	private String nameEnglish;
	// yyyy-MM-dd HH:mm:ss
	private String updateTime;

	public String getNameChina() {
		return nameChina;
	}

	public void setNameChina(String nameChina) {
		this.nameChina = nameChina;
	}

	public String getNameEnglish() {
		return nameEnglish;
	}

	public void setNameEnglish(String nameEnglish) {
		this.nameEnglish = nameEnglish;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
