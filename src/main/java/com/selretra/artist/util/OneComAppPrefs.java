/*
 * Holds one shared handle to the private SharedPreferences file "OneComAppPrefs". setContext must
 * run before the first getSingleInstance call, because that call runs init once using the stored
 * context.
 */
package com.selretra.artist.util;

import android.content.Context;
import android.content.SharedPreferences;

public class OneComAppPrefs {
	
	private static Context context = null;	
	private static OneComAppPrefs singleInstance = null;
	private static SharedPreferences appPrefs = null;
	
	
	private OneComAppPrefs(){
		
	}
	
	public static OneComAppPrefs getSingleInstance(){
		if(singleInstance==null){
			synchronized (OneComAppPrefs.class){
				if(singleInstance == null){
					singleInstance = new OneComAppPrefs();
					init();	
				}
			}
		}
		return singleInstance;
	}
	
	public static void setContext(Context cx){
		context = cx;
	}
	
	public static void init(){
		try {
			appPrefs= context.getSharedPreferences(
				      "OneComAppPrefs", Context.MODE_PRIVATE);
		}
		catch(Exception e){
			// With no context set, the exception is swallowed here and getAppPrefs then returns
			// null.
			e.printStackTrace();
		}
		
			
	}
	
	public SharedPreferences getAppPrefs(){
		return appPrefs;
	}
	
}
