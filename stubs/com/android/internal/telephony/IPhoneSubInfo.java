/*
 * Stand-in, compile only: the hidden platform interface in the form StatisticsUtil calls it.
 * The build reads it through javac's -sourcepath and writes no class for it, so it is not shipped
 * and at run time the platform's own class loads.
 */
package com.android.internal.telephony;

public interface IPhoneSubInfo {
    String getIccSerialNumber();
}
