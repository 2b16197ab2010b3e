/*
 * Serializable, String-only bean for one day in WeatherEntity's futureWeatherInfoList. Like
 * today's entity it holds FC and TC high and low pairs, but it has no current reading and adds
 * dayOfWeek; nothing is parsed or checked.
 */
package com.landalia.weather;

import java.io.Serializable;

// The weather of a day to come; conditionType is the abstract condition, condition its text
public class FutureWeatherInfoEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String conditionType;
	private String condition;
	/**
	 * The example prints this as it stands, before the day's condition type and its lowTC~highTC
	 * range.
	 */
	private String dayOfWeek;
	private String highFC;
	private String highTC;
	private String lowFC;
	private String lowTC;

	public String getConditionType() {
		return conditionType;
	}

	public void setConditionType(String conditionType) {
		this.conditionType = conditionType;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(String dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public String getHighFC() {
		return highFC;
	}

	public void setHighFC(String highFC) {
		this.highFC = highFC;
	}

	public String getHighTC() {
		return highTC;
	}

	public void setHighTC(String highTC) {
		this.highTC = highTC;
	}

	public String getLowFC() {
		return lowFC;
	}

	public void setLowFC(String lowFC) {
		this.lowFC = lowFC;
	}

	public String getLowTC() {
		return lowTC;
	}

	public void setLowTC(String lowTC) {
		this.lowTC = lowTC;
	}
}
