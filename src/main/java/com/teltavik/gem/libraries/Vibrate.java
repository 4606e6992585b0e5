/*
 * Plays short vibration patterns through a Vibrator obtained once by initializeVibrate and kept in
 * a static field.
 */
package com.teltavik.gem.libraries;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

public class Vibrate {

	private static final String TAG = "Vibrate";
	private static Vibrator c_vibrateServce;
	public static final int VIBRATE = 0; 
	public static final int VIBRATE_FAST = 1; 
	public static final int VIBRATE_FASTEST = 2; 
	public static final int VIBRATE_END = 3; 
	
	public static void initializeVibrate(Context context) {
		// Only the first context's service is kept; later calls are ignored.
		if (c_vibrateServce==null)
		{
			c_vibrateServce = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	public static void vibrate(int vibrateType) {

		Log.d("GEMClient", "Setting vibrate speed: " + vibrateType);
		// Patterns alternate off and on durations in milliseconds; FASTEST gives four 100 ms
		// pulses 150 ms apart, and VIBRATE or any unknown type gives one 100 ms pulse.
		long[] pattern = {0, 100};
		if (vibrateType ==VIBRATE_FASTEST )
		{
	        pattern  = new long[]{0, 100, 150, 100, 150, 100, 150, 100};
		}
		else if (vibrateType ==VIBRATE_FAST )
		{
	        pattern  = new long[]{0, 100, 400, 100};
		}
		else if (vibrateType ==VIBRATE_END)
		{
	        pattern  = new long[]{0, 400};
		}

        try {
        	// A repeat index of -1 plays the pattern once; if initializeVibrate never ran, the
        	// exception is caught and printed.
        	c_vibrateServce.vibrate(pattern, -1);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void vibrateOk() {
		long[] pattern = {0, 400};

		try {
			c_vibrateServce.vibrate(pattern,-1);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopVibrate() {
		
		try {
			c_vibrateServce.cancel();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
