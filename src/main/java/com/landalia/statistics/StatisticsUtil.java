/*
 * Reads a SIM card serial number (ICCID), using the public TelephonyManager for slot 0 and hidden
 * TelephonyManager constructors and methods, reached by reflection, for the other slot. getIccid
 * tries slot 0 first and falls back to the other slot only when the result is empty.
 * landaliaGetIccid returns "" instead of null when nothing is found or reflection fails, so
 * callers need only test the length.
 */
package com.landalia.statistics;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IPhoneSubInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StatisticsUtil {

    /**
     * A sim_id of 0 uses the system service; any other value takes the reflective path.
     */
    public static String landaliaGetIccid(Context context, int sim_id) {
        String Iccid=null;
        if(sim_id==0){
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);
            Iccid=telephonyManager.getSimSerialNumber();
        }else {
            // Second SIM: reach hidden TelephonyManager constructors and methods via reflection
            try {
                Constructor <TelephonyManager> cons = TelephonyManager.class.getDeclaredConstructor(new Class[] { Context.class,int.class }); 
                // The slot argument is fixed at 1, so every non-zero sim_id reads the same slot.
                TelephonyManager instance = cons.newInstance(context,1);
                Iccid = instance.getSimSerialNumber();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
            // When the two-argument instance yields no serial, this gets the subscriber-info
            // interface for slot 1 through the hidden getSubscriberInfo(int) and asks it directly.
            if(Iccid==null){
                try {
                    Constructor <TelephonyManager> cons = TelephonyManager.class.getDeclaredConstructor(new Class[] { Context.class }); 
                    TelephonyManager instance = cons.newInstance(context);
                    IPhoneSubInfo iPhoneSubInfo = (IPhoneSubInfo)invokeJarMethod("getSubscriberInfo",
                            new Class[] { int.class }, new Object[] { 1 },
                            TelephonyManager.class, instance);
                    Iccid = iPhoneSubInfo.getIccSerialNumber();
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }  
            }
        }

        // Null becomes "" so every return value is non-null.
        if(Iccid==null)
            Iccid = "";
        return Iccid;
    }

    public static String getIccid(Context context) {
        String iccid = landaliaGetIccid(context, 0);
        // An empty result from slot 0, e.g. "", falls through to slot 1.
        if(iccid!=null&&iccid.length()>0){
            return iccid;
        }
        return landaliaGetIccid(context, 1); 
    }

    /**
     * Finds methodName with the given parameter types among serviceClass's declared methods, lifts
     * access checks and invokes it on serviceInstance, or with no instance when that is null; it
     * returns null early only when both the class and the instance are null.
     */
    private static Object invokeJarMethod(String methodName,
            Class<?>[] classArray, Object[] objectArray, Class<?> serviceClass,
            Object serviceInstance) throws NoSuchMethodException,
    IllegalAccessException, InvocationTargetException {
        if (null == serviceClass && null == serviceInstance)
            return null;

        Method method = serviceClass.getDeclaredMethod(methodName, classArray);
        method.setAccessible(true);
        // This placeholder is always replaced by the result of one of the two invoke branches.
        Object return_obj = new Object();
        if (null == serviceInstance)
            return_obj = method.invoke(serviceClass, objectArray);
        else
            return_obj = method.invoke(serviceInstance, objectArray);

        return return_obj;
    }
}
