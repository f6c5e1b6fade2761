package com.lanralin.instavoip.android.softphone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.devices.DeviceProperties;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.utilities.AcraReportSenderFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.acra.ACRA;
import org.acra.BuildConfig;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraToast;

/**
 * This class initializes common variables for an Instavoip softphone.
 */
@AcraCore(
        buildConfigClass = BuildConfig.class,
        reportSenderFactoryClasses = {AcraReportSenderFactory.class}
)
@AcraToast(resText = R.string.crash_toast_text)
public class AndroidSoftphone extends Application implements Application.ActivityLifecycleCallbacks{
	public static boolean mAutoAnswerDebugOption = false;
	public static final String DebugCode = "306#";
	
	public static final int LINE_0  = 0;
	public static final int LINE_1  = 1;
	
	public static boolean showParticipantListFullMessage;

	private AudioManager.OnAudioFocusChangeListener focusChangeListener;
	private static final String TAG = "AndroidSoftphone";
	
	// applicationContext
	public static AndroidSoftphone androidSoftphone = null;
	private static boolean useRtpCallback = false;
	
	private static Properties softphoneProperties;
	private static Properties mCustomDeviceProperties;
	// mVisibleActivity holds the package and name of the currently visible activity.
	private static String mVisibleActivity = "";

	private Thread.UncaughtExceptionHandler androidDefaultUEH;

	private volatile int mVibrateGeneration = 0;
    
	/**
     * UncaughtHandler will hang up all active calls before letting the process complete.
     */
	private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
	    public void uncaughtException(Thread thread, Throwable exception) {
	        Log.e(TAG, "UncaughtExceptionHandler started.");
	        try
	        {
	            InstavoipManager instavoipMgr = IVService.getInstavoipMgr();
	            // Hangs up every line index from 0 below the manager's line count. If there is no
	            // manager, the NullPointerException is caught so the chain call still runs.
	            for (int line = 0; line < instavoipMgr.getTotalNumberOfLines(); line++)
	            {
	                instavoipMgr.hangupLine(line);
	            }
	        }
	        catch (NullPointerException e)
	        {
	            e.printStackTrace();
	        }
	        Log.e(TAG, "UncaughtExceptionHandler hung up all lines.");
	        Log.e(TAG, "UncaughtExceptionHandler finished.");
	        
	        // Chaining to the handler saved in onCreate lets the platform still report the crash
	        // and end the process after the lines are hung up.
	        androidDefaultUEH.uncaughtException(thread, exception);
	    }
	};

	public static Context getAndriodSoftphoneContext() {
        return androidSoftphone;
    }

	/**
	 * Analytics tracker.
	 */
	private Tracker mTracker;

	/**
	 * Gets the default {@link Tracker} for this {@link AndroidSoftphone}.
	 * @return tracker
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(R.xml.tracker_config);
		}
		return mTracker;
	}

	@Override
	protected void attachBaseContext(final Context base) {
		super.attachBaseContext(base);
		// disable ACRA reporting before initializing it.
		final SharedPreferences preferences;
		preferences = PreferenceManager.getDefaultSharedPreferences(base);
		// The flag is written before ACRA.init so that init already sees crash reporting as
		// disabled.
		preferences.edit().putBoolean("acra.disable", true).apply();
		ACRA.init(this);
	}

    @Override
	public void onCreate() {
		super.onCreate();

        registerActivityLifecycleCallbacks(this);
        /**
         *  Install the uncaught exception handler, keeping the default one to chain to.
         */
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default must be read before it is replaced; reading it afterwards would
        // return this handler, and uncaughtException would call itself.
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // Listens for a change in AudioFocus
		focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                Log.w(TAG, "Focus change: " + focusChange);
            }
        };
        
        // Until onCreate reaches this line, getAndriodSoftphoneContext returns null.
        androidSoftphone = (AndroidSoftphone) getApplicationContext();
		/** 
         * Initialize DatabaseManager.
         */
        DatabaseManager.init(getApplicationContext());
        
        mCustomDeviceProperties = new Properties();
        // Loads into the object created just above. The field is set back to null when the file is
        // missing or unreadable, so null means no custom device.
        loadCustomDeviceProperties();
        
		softphoneProperties = new Properties();
		try { 
			Resources resources = getResources();
			InputStream phoneProperties = resources.openRawResource(R.raw.phone);

			// All get*Property helpers read this table. On IOException it stays empty and every
			// lookup falls back to its default.
			try {
				softphoneProperties.load(phoneProperties);
			} finally {
				phoneProperties.close();
			}
		} catch (IOException e) {
		}
	}

	public static boolean usingRtpCallback() {
		return useRtpCallback;
	}
	
	public static void enableRtpCallback(boolean enabled) {
		useRtpCallback = enabled;
	}
	
	public static Properties getProperties() {
		return softphoneProperties;
	}

	// Missing keys read as false. Boolean.valueOf treats any text other than "true" (in any case)
	// as false.
	public static boolean getBooleanProperty(String name) {
		return Boolean.valueOf(getProperties().getProperty(name, "false"));
	}

	public static boolean getBooleanProperty(String name, boolean defaultValue) {
		return Boolean.valueOf(getProperties().getProperty(name, String.valueOf(defaultValue)));
	}

	public static int getIntegerProperty(String name, int defaultValue) {
		try
		{
			// "3" gives 3, while " 3" or "three" logs an error and returns defaultValue.
			return Integer.valueOf(getProperties().getProperty(name, String.valueOf(defaultValue)));
		} catch (NumberFormatException e) {
			AppLog.e(TAG, "Error converting value for property: " + name + " to an Integer");
		}
		return defaultValue;
	}

	public static String getStringProperty(String name, String defaultValue) {
		return getProperties().getProperty(name, defaultValue);
	}

    public static void saveCustomDeviceProperties(DeviceProperties deviceProperties, Context context) {
        // NOTE: Need to convert the supplied DeviceProperties object to a String
        // instead of just putting the DeviceProperties object so that you
        // can retrieve it as a String instead of having to cast it.
         String dprop = new Gson().toJson(deviceProperties);
        
        try
        {
            // The field is recreated when clearCustomDeviceProperties has set it to null, so a
            // save after a clear works and haveCustomDeviceProperties turns true again.
            if (mCustomDeviceProperties == null) {
                mCustomDeviceProperties = new Properties();
            }
            
            // store the json representation of the deviceProperties object in the file for later retrieval
            FileOutputStream outputStream = context.openFileOutput(AppConstants.CustomDeviceProperties_File, Context.MODE_PRIVATE);
            // The whole DeviceProperties object is stored as one JSON string under the key
            // "device".
            try {
                mCustomDeviceProperties.setProperty("device", dprop);
                mCustomDeviceProperties.store(outputStream, "");
            } finally {
                outputStream.close();
            }
        }
        catch (FileNotFoundException e)
        {
            AppLog.e(TAG, "File not found exception while saving customDeviceProperties");
            
        }
        catch (IOException e)
        {
            AppLog.e(TAG, "IO exception while saving customDeviceProperties");
        }
    }
    
    /**
     * Clear the custom device properties from the file system.
     * @param context
     */
    public static void clearCustomDeviceProperties(Context context) {
    	context.deleteFile(AppConstants.CustomDeviceProperties_File);
    	// Until the next save, haveCustomDeviceProperties is false and getCustomDeviceProperties
    	// returns null.
    	mCustomDeviceProperties = null;
    }

    private void loadCustomDeviceProperties() {
        try
        {
            // try to open the file and load it
            FileInputStream inputStream = this.openFileInput(AppConstants.CustomDeviceProperties_File);
            try {
                mCustomDeviceProperties.load(inputStream);
            } finally {
                inputStream.close();
            }
        }
        catch (FileNotFoundException e)
        {
            // The file could not be found. It probably has not been created yet. No worries.
            AppLog.d(TAG, "No custom properties found");
            mCustomDeviceProperties = null;
        }
        catch (IOException e)
        {
            AppLog.d(TAG, "Unable to read custom properties");
            mCustomDeviceProperties = null;
        }
    }

    // NOTE: returns DeviceProperties on success, null on failure
    public static DeviceProperties getCustomDeviceProperties() {
        if (mCustomDeviceProperties != null) {
            Gson gson = new Gson();
        
            // retrieve the DeviceProperties from the String that we gave to the properties.
            String propertiesJson = mCustomDeviceProperties.getProperty("device", "");
            // A table without the "device" key passes an empty string, and Gson returns null for
            // it.
            DeviceProperties deviceProperties = gson.fromJson(propertiesJson, DeviceProperties.class);

            return deviceProperties;
        } else {
            return null;
        }
    }

    public static boolean haveCustomDeviceProperties() {
        return mCustomDeviceProperties != null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
		// Activities declared as nested classes report their enclosing class, so Outer$Inner is
		// recorded as Outer.
		Class parentClass = activity.getClass().getEnclosingClass();
		if (parentClass != null) {
			mVisibleActivity = parentClass.getName();
		} else {
			mVisibleActivity = activity.getClass().getName();
		}
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // An empty string means no activity of this app is resumed, which is exactly what
        // haveVisibleActivity tests.
        mVisibleActivity = "";
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public static String getVisibleActivity() {
        return mVisibleActivity;
    }

	public static boolean haveVisibleActivity() { return mVisibleActivity.length() > 0; }

    public void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // This is a transient gain on the music stream. abandonAudioFocus must pass this same
        // listener instance to release it.
        audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT); 
    }
    
    public void abandonAudioFocus() {
    	AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	audioManager.abandonAudioFocus(focusChangeListener); 
    }

	/**
	 * Checks if call should/can be vibrated based on current ringer mode.
	 * Vibration never occurs in RINGER_MODE_SILENT,
	 * in RINGER_MODE_NORMAL and RINGER_MODE_VIBRATE it should vibrate.
	 */
	public void checkVibratePhone() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		// RINGER_MODE_SILENT and any unlisted mode leave the phone still.
		switch(ringerMode) {
			case AudioManager.RINGER_MODE_SILENT:
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				vibratePhone();
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				vibratePhone();
				break;
		}
	}

	/**
	 * Vibrates the phone
	 */
	public boolean vibratePhone() {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Vibration is on unless the "vibration.enable" preference is false. The return value
		// tells whether vibration started.
		boolean vibrate = preferences.getBoolean("vibration.enable", true);

		if (vibrate)
		{
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern {0, 1000, 2000} means start at once, vibrate 1 s, then pause 2 s. Repeat
			// index 0 loops it until cancelled.
			vibrator.vibrate(new long[]{0, 1000, 2000}, 0);
			// Cancels vibration 30 s after it starts, whether or not stopVibratePhone was called
			// earlier, unless a newer vibration has started since.
			final int generation = ++mVibrateGeneration;
			Thread vibratePhone = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(30000);  // 30 sec
					}
					catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					if (generation == mVibrateGeneration) {
						stopVibratePhone();
					}
				}
			});
			vibratePhone.start();
			return true;
		}
		return false;
	}

	/**
	 * Stops vibrating the phone
	 */
	public void stopVibratePhone(){
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.cancel();
	}

	/**
	 * Checks the line count and sets the audio mode to normal
	 * if all lines are no longer in use.
	 */
	public void checkAudioMode() {
		// The mode is reset to normal only when no manager exists or it reports zero lines in use.
		if (IVService.getInstavoipMgr() == null || IVService.getInstavoipMgr().linesInUseCount() == 0) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}

    public static int otherLine(int line) {
        // Assumes two lines: 0 maps to 1, and every other value, including 1, maps to 0.
        return (line == 0 ? 1 : 0);
    }
    
}
