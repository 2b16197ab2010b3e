/*
 * Plain Serializable bean with only getters and setters. Every value, temperatures included, is a
 * String, so nothing here parses, converts or checks ranges. Temperatures come in FC and TC pairs
 * for the current, high and low readings.
 */
package com.landalia.weather;

import java.io.Serializable;

// Today's weather; conditionType is the abstract condition, condition its text
public class CurrentWeatherInfoEntity implements Serializable {

	/**
	 * A fixed serialVersionUID keeps earlier serialized forms readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String conditionType;
	private String condition;
	private String curFC;
	private String curTC;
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

	public String getCurFC() {
		return curFC;
	}

	public void setCurFC(String curFC) {
		this.curFC = curFC;
	}

	public String getCurTC() {
		return curTC;
	}

	public void setCurTC(String curTC) {
		this.curTC = curTC;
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
