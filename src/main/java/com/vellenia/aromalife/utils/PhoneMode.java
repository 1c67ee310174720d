/*
 * Returns per-model values by testing Build.MODEL for fixed substrings. Each test is a
 * case-sensitive contains check, so the first substring tested decides the result.
 */
package com.vellenia.aromalife.utils;

import android.os.Build;

import com.vellenia.blelibrary.utils.LogUtils;

public class PhoneMode {
	
	private static final String ASUS = "ASUS";
	private static final String LENOVO = "Lenovo";
	private static final String SAMSUNG = "GT";
	public static final String Coolpad="Coolpad";


	private static final String TAG = "PhoneMode";
	
	public static String getMode(){
		return Build.MODEL;
	}
	
	/**
	 * Any model containing "Coolpad" gets 1000 and every other model gets 500.
	 */
	public static int getDelay(){
		String model=Build.MODEL;
		LogUtils.debug(TAG,"model=="+model);
		if (model.contains(Coolpad)){
			return 1000;
		}
		return 500;

	}


	/**
	 * True for any model containing the upper-case substring "GT".
	 */
	public static boolean isSamsung() {
        String model = Build.MODEL;
        if (model.contains(SAMSUNG)) {
            return true;
        } else {

            return false;
        }
    }

    public static boolean isLenovo() {
        String model = Build.MODEL;
        if (model.contains(LENOVO)) {
            return true;
        } else {

            return false;
        }
    }

    public static boolean isAsus() {
        String model = Build.MODEL;
        if (model.contains(ASUS)) {
            return true;
        } else {

            return false;
        }
    }

	/**
	 * Checks run in the order ASUS, Lenovo, "GT", so a model containing both "ASUS" and "GT" gets
	 * 6.7. An unmatched model gets 8.0.
	 */
	public static double getDistance_nearly() {
		String model = Build.MODEL;
		if (model.contains(ASUS)) {
			return 6.7;
		} else if (model.contains(LENOVO)) {
			return 9.3;
		} else if (model.contains(SAMSUNG)) {
			return 6.5;
		} else {
			return 8.0;
		}
	}
   
}
