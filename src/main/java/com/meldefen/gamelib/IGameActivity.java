/*
 * Runs a native game engine inside an Android activity. It loads the native libraries, passes the
 * engine a raw data pack and app settings, builds a GL view layout with an optional banner ad, and
 * forwards touch, accelerometer and lifecycle events to the engine and to registered plugins. The
 * engine calls back through executeCommand with text commands for video, analytics, Twitter,
 * interstitial ads, links, mail and text input; any command not handled here is passed to the
 * plugins. When g_downloadExpansion is set, onCreate first checks for the expansion file, shows a
 * download UI if it is missing, and verifies the file's trailing checksum in a background task;
 * setGameLyout builds the game only after that succeeds. Native start-up and shutdown are counted
 * through the engine's isNativeActivated global, so MainHeader and onDestroy must stay paired.
 */
package com.meldefen.gamelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.sugree.twitter.AsyncTwitterRunner;
import com.sugree.twitter.AsyncTwitterRunner.RequestListener;
import com.sugree.twitter.DialogError;
import com.sugree.twitter.Twitter;
import com.sugree.twitter.Twitter.DialogListener;
import com.sugree.twitter.TwitterError;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * Acts as the listener for its own GL view touches, the accelerometer, video completion and error,
 * and expansion downloader callbacks, so all of these arrive on this one object.
 */
public class IGameActivity extends Activity implements OnTouchListener, OnCompletionListener, SensorEventListener, OnErrorListener, IDownloaderClient {
	
	/**
	 * Used only for the log line written when the activity's own package cannot be found while
	 * starting the downloader.
	 */
	private static final String LOG_TAG = "LVLDownloader";
	
	/**
	 * Must be set before onCreate runs: when it is false, onCreate goes straight to setGameLyout
	 * and the expansion check and download UI are skipped.
	 */
	public static boolean g_downloadExpansion = false;
	/**
	 * Set to the newest instance in onCreate; the message handler, dialogs, ad loaders and text
	 * input boxes reach the activity through it.
	 */
	public static IGameActivity s_activity;
	/**
	 * Becomes true only once setGameLyout has started a Flurry session; it gates Flurry event
	 * logging and the session end in onStop.
	 */
	public static boolean bFlurry = false;
	public static boolean bAsyncEvents = true;
	public static String expansionKey;
	/**
	 * Passed to the engine by MainHeader twice, once as ANDROID_MARKET and once quoted as
	 * ANDROID_MARKET_STR, so it must be set before the first MainHeader call.
	 */
	public static String androidMarketDefine = "GOOGLEPLAY";

	/**
	 * Plugins are called in the order they were registered. Lifecycle calls reach them only after
	 * pluginsIntializaed is set, while executeCommand asks them regardless of that flag.
	 */
	private ArrayList<IGameActivityPlugin> m_plugins =  new ArrayList<IGameActivityPlugin>();
	LinearLayout base;
	public FrameLayout  frame;
	RelativeLayout m_adsrelativeLayout;
	public AdView 	adView;

	
	/**
	 * Stays null while the download screen is shown and is cleared again in onDestroy; touch,
	 * sensor, pause, resume and back handling all check it before use.
	 */
	private GLView mGLView;
	private SensorManager sensorManager;
	FrameLayout videoLayout;
	IGameVideoView videoView;
	/**
	 * Resource id of the raw resource "data000"; getIdentifier returns 0 when no such resource
	 * exists.
	 */
	int s_datapackId = 0;
	public Bundle savedInstanceState;
	/**
	 * Stays null unless the engine's g_googleAnalyticsID cvar is non-empty; every analytics branch
	 * in executeCommand checks it.
	 */
	Tracker googleAnalyticsTracker = null;
	Twitter twitter;
	public SharedPreferences mPrefs;
    AsyncTwitterRunner mTwitterAsyncRunner;
	/**
	 * Set at the end of MainHeader after every plugin's init has run; until then the lifecycle
	 * forwarding loops skip the plugins.
	 */
	boolean pluginsIntializaed = false;
	/**
	 * Static, so the native setup block in MainHeader runs once per process even if the activity
	 * is created again.
	 */
	static boolean bNativeInitialized = false;
	/**
	 * Set only by the cancel button shown after a failed validation; onDestroy decrements the
	 * native activation counter and may call do_main_footer only when it is true.
	 */
	static boolean onDestroyClearNative = false;

	/**
	 * The banner size requested for adView; the width and height helpers read it through
	 * getBannerSize, so BANNER gives 320 by 50 in density-independent units.
	 */
	AdSize size = AdSize.BANNER;

	AdSize getBannerSize(){
		return size;
	}
	

	
	int getBannerSizeWidth(){
		return getBannerSize().getWidth();
	}

	int getBannerSizeHeight(){
		return getBannerSize().getHeight();
	}
	
	/**
	 * No duplicate check is made: a plugin registered twice receives every callback twice.
	 * Registration must happen before MainHeader, or the plugin's init is never called.
	 */
	public void RegisterPlugin(IGameActivityPlugin plugin)
	{
		m_plugins.add(plugin);
	}
	

	/**
	 * One entry per interstitial name in m_fsads, and it serves as that interstitial's AdListener.
	 * Each callback reports to the engine as "CMDSTR#FSADS:<event>:<name>". Failure, close and
	 * leave-app reset the flags and remove the entry, so the next FSADS:isLoaded query for that
	 * name starts a fresh load.
	 */
	class FSADS extends AdListener{
		String  adsName;
		InterstitialAd interstitial = null;
		volatile boolean bInterstitialLoadStarted = false;
		volatile boolean bInterstitialLoaded = false;
		boolean bError = false;
		public void onAdLoaded(){
			// Only this callback sets bInterstitialLoaded, which FSADS:isLoaded reports back to
			// the engine as "True".
			bInterstitialLoaded = true;
			String cmd = "CMDSTR#FSADS:OnRecieve:"+adsName;
			NativeMethods.executeCommand(cmd, null);
		}
		
		public void onAdFailedToLoad(int errorCode){
			interstitial = null;
			bInterstitialLoaded = false;
			bInterstitialLoadStarted = false;
			String cmd = "CMDSTR#FSADS:OnError:"+adsName;
			NativeMethods.executeCommand(cmd, null);
			// Removing the entry lets the next isLoaded call create a new FSADS and retry the
			// load.
			m_fsads.remove(adsName);
		}
		@Override
		public void onAdOpened() {
			
		}

		@Override
		public void onAdClosed() {
			String cmd = "CMDSTR#FSADS:OnDidDismissScreen:"+adsName;
			NativeMethods.executeCommand(cmd, null);
			interstitial = null;
			bInterstitialLoaded = false;
			bInterstitialLoadStarted = false;
			// An empty ad name is logged as "def": name "" gives FSADS_dis_def, and name "level"
			// gives FSADS_dis_level.
			NativeMethods.executeCommand("CMDSTR#ANALYTICS_EVENT:FSADS_dis_"+(adsName.length() == 0 ? "def":adsName), null);
			m_fsads.remove(adsName);
		}
		
	    @Override
	        public void onAdLeftApplication() {
			String cmd = "CMDSTR#FSADS:OnWillLeaveApp:"+adsName;
			NativeMethods.executeCommand(cmd, null);
			interstitial = null;
			bInterstitialLoaded = false;
			bInterstitialLoadStarted = false;
			NativeMethods.executeCommand("CMDSTR#ANALYTICS_EVENT:FSADS_clk_"+(adsName.length() == 0 ? "def":adsName), null);
			m_fsads.remove(adsName);
	    }
	};
	
	// Polled from the engine's thread while the ad callbacks on the main thread remove entries.
	Map<String,FSADS>  m_fsads = new ConcurrentHashMap < String,FSADS >();
	 
	/**
	 * Reads the engine's isNativeActivated counter and writes it back incremented. For example, a
	 * read of "" or "0" becomes 1 and the full setup runs; a read of "2" stores 3 and returns at
	 * once, skipping the locale, defines, data pack and plugin init. The bNativeInitialized guard
	 * limits this whole block to the first call in the process; plugin init at the end runs on
	 * every call that reaches it.
	 */
	void MainHeader(int resouceID) {
		
		if(bNativeInitialized == false){
			bNativeInitialized = true;
			String Res = NativeMethods.executeCommand("getGlobalVariable isNativeActivated",null);
			Integer number = (Res.length() == 0 ? 0 : Integer.parseInt(Res));
			Integer nexinc = number + 1;
			NativeMethods.executeCommand("setGlobalVariable isNativeActivated "+ nexinc.toString(),null);
			
			// The engine always receives the fixed id "NOTRACKING" as deviceuid, never a value
			// taken from the device.
			String id = "NOTRACKING";
			NativeMethods.executeCommand("setGlobalVariable deviceuid "+ id,null);

			if(number > 0)
				return;

			// Only Russian, Ukrainian and German map to their own codes (RU, UA, DE); any other
			// language, French for example, falls back to ENG.
			String locale = Locale.getDefault().getLanguage();
			String loc = "ENG";
			if(locale.compareToIgnoreCase("ru") == 0){
				loc = "RU";
			}
			else if(locale.compareToIgnoreCase("uk") == 0){
				loc = "UA";
			}
			else if(locale.compareToIgnoreCase("de") == 0){
				loc = "DE";
			}
			NativeMethods.executeCommand("setGlobalVariable forcelocale "+ loc,null);
			// Builds "<external storage>/Android/obb/<package name>", the folder where the
			// expansion file is stored, and passes it to the engine as ANDROID_EXPANSION_FOLDER.
			String extfolder = Environment.getExternalStorageDirectory()+"/Android/obb/" + getPackageName();
			// All defines go in one space-separated command; the _STR variants are wrapped in
			// escaped quotes. getVersion yields -1 when the package lookup fails.
			String appDefines = "appDefines ANDROID_EXPANSION_FOLDER="+extfolder+" ANDROID_PACKAGE_VERSION="+getVersion()+" ANDROID_PACKAGE_NAME="+getPackageName()+" ANDROID_PACKAGE_NAME_STR=\""+getPackageName()+"\" ANDROID_MARKET="+IGameActivity.androidMarketDefine+" ANDROID_MARKET_STR=\""+IGameActivity.androidMarketDefine+"\"";
			NativeMethods.executeCommand("setGlobalVariable "+appDefines,null);
			// Kept as the reported AppVersion if the package lookup below throws.
			String appVersion = "1.0";
			try {
				appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			NativeMethods.executeCommand("setGlobalVariable AppVersion "+appVersion,null);
			String appPath = this.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
			// The data pack is handed over as a file channel plus a start offset and a length
			// inside the APK, so the engine reads the raw resource in place without copying it.
			// The stream stays open because NativeMethods keeps its channel.
			if (NativeMethods.bUseNative) {
				AssetFileDescriptor RawAssetsDescriptor = this.getApplicationContext().getResources().openRawResourceFd(resouceID);
				if(RawAssetsDescriptor != null) {
					FileInputStream fis = null;
					try {
						fis = RawAssetsDescriptor.createInputStream();
					} catch (IOException e) {
						e.printStackTrace();  
					}

					NativeMethods.dataPackChannel = fis.getChannel();
					NativeMethods.dataPackOffset = RawAssetsDescriptor.getStartOffset();
					NativeMethods.dataPackSize = RawAssetsDescriptor.getLength();
					NativeMethods.do_main_header(appPath);
				}
			}
		}
		
		// Runs on every call that gets past the early return, which setGameLyout's own flag limits
		// to once per activity instance.
		for(int n=0;n<m_plugins.size();n++)
		{
			m_plugins.get(n).init(this);
		}
		pluginsIntializaed = true;
	}
	
	static {
		// Runs when the class is first initialized, before any native method can be called; OPENAL
		// is loaded before GAME.
		System.loadLibrary("OPENAL");
		System.loadLibrary("GAME");

	}

	/**
	 * Static, so there is at most one in-place text box at a time. It is read and written only
	 * inside UI-thread runnables that hold editBoxLock.
	 */
	static EditText editBox = null;
	static FrameLayout m_textinplacerelativeLayout = null;
	static Object editBoxLock = new Object();

	/**
	 * Counts validation tasks that are still running; onPostExecute builds the game only when a
	 * successful task brings this back to zero.
	 */
	int iValidationCount = 0;
	
	/**
	 * Returns the versionCode used both for the expansion file name and for the
	 * ANDROID_PACKAGE_VERSION define, or -1 if the package lookup fails.
	 */
	private int getVersion() {
		int version = -1;
		try {
		PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(),PackageManager.GET_META_DATA);
		    version=pInfo.versionCode;
		} catch (NameNotFoundException e1) {
			Log.e(this.getClass().getSimpleName(), "Name not found", e1);
		}
		      return version;
	}


	


	/**
	 * The order matters: the saved state is kept before super.onCreate, s_activity is set before
	 * any UI is built, and then either the expansion path or the direct game layout path runs.
	 */
	@Override
	protected void onCreate(Bundle insavedInstanceState) {
	
		// Make sure the AsyncTask class is loaded
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ex) {
		}

		savedInstanceState = insavedInstanceState;
		super.onCreate(savedInstanceState);
		
		mPrefs = getPreferences(MODE_PRIVATE); // only this app can read these
		
		String pkgName = getApplicationContext().getPackageName();
		// Yields 0 when there is no raw resource named data000; MainHeader passes that id on to
		// openRawResourceFd unchanged.
		s_datapackId = this.getResources().getIdentifier("data000", "raw", pkgName);
		s_activity = this;


		if(g_downloadExpansion == true) {
			// Clearing first stops a recreated activity from piling up entries in the static list.
			// The single main-file entry uses the app's versionCode and size -1, which
			// doesFileExist accepts at any length.
			xAPKS.clear();
			xAPKS.add(new XAPKFile(true, getVersion(), -1L));

			boolean bExpansionFileExist = expansionFilesDelivered();
			// When the file is missing, the download screen replaces the content and the service
			// is started. The game is built later, through
			// onDownloadStateChanged(STATE_COMPLETED), then validation, then setGameLyout. When
			// the file is present, validation runs without the download UI.
			if(bExpansionFileExist == false){
				initializeDownloadUI();
				try {
		            Intent launchIntent = this.getIntent();
		            // The notification intent relaunches this same activity class with the
		            // original action and categories. NEW_TASK with CLEAR_TOP brings back the
		            // existing instance instead of stacking a new one.
		            Intent intentToLaunchThisActivityFromNotification = new Intent (
		                    this, this.getClass());
		            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

		            if (launchIntent.getCategories() != null) {
		                for (String category : launchIntent.getCategories()) {
		                    intentToLaunchThisActivityFromNotification.addCategory(category);
		                }
		            }

		            // Build PendingIntent used to open this activity from
		            // Notification
		            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
		                    intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
		            // Request to start the download
		            DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
		                    pendingIntent, SampleDownloaderService.class);
		        } catch (NameNotFoundException e) {
		            Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
		            e.printStackTrace();
		        }
	
	
			}
			else{
				validateXAPKZipFiles(false);
			}
		}
		else {
			// The normal path without expansion files builds the game layout right away.
			setGameLyout();		
		}			

	}
	
	/**
	 * Builds base LinearLayout > FrameLayout > GL view, adds an ad overlay when the engine enables
	 * ads, and calls setContentView only when bSetLayout is true. Plugins get OnCreateLayout
	 * before the content is set and OnContentViewSetted after it, and only once they have been
	 * initialized.
	 */
	void createGameLayout(boolean bSetLayout){
		
		base = new LinearLayout(this);
		frame = new FrameLayout(this);
		mGLView = new GLView(this);
		mGLView.setOnTouchListener(this);
		frame.addView(mGLView);
		// ads
		if(NativeMethods.executeCommand("isADSEnabled",null).compareToIgnoreCase("true") == 0)
		{
			// The engine returns the ad unit id; an empty string means no banner is created even
			// though ads are enabled.
			String admobID = NativeMethods.executeCommand("InitAdMobProvider",null);
			if(admobID.length()>0)
			{
				adView = new AdView(this);
			    adView.setAdSize(getBannerSize());
			    adView.setAdUnitId(admobID);
			    adView.setAdListener( new AdListener() {
			          @Override
			          public void onAdLoaded() {
			        	  NativeMethods.executeCommand("ADLoaded",null);
			          }
			
			          @Override
			          public void onAdFailedToLoad(int errorCode) {
			        	  NativeMethods.executeCommand("ADFailed",null);
			          }
			
			          @Override
			          public void onAdOpened() {
			          }
			
			          @Override
			          public void onAdClosed() {
			          }
			
			          @Override
			          public void onAdLeftApplication() {

					    	Log.d("ADS", "onAdLeftApplication");
			          }
			      });
			    final AdRequest request = new AdRequest.Builder().build();
			    	
			    try{
			    	adView.loadAd(request);
			    }
			    catch(NoClassDefFoundError e){
			    	adView = null;
			    	e.printStackTrace();
			    }
			    catch(Exception e){
			    	adView = null;
			    	e.printStackTrace();
			    }
			
			    if(adView != null){
			    	// The banner sits in its own RelativeLayout over the GL view; it starts with
			    	// no alignment rule, so it stays at the top until the handler adds
			    	// ALIGN_PARENT_BOTTOM.
			    	m_adsrelativeLayout = new RelativeLayout(this);
				    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				    m_adsrelativeLayout.addView(adView, layoutParams);
				    frame.addView(m_adsrelativeLayout,layoutParams);
			    }
			}
		}
		base.addView(frame);

		
		if(pluginsIntializaed)
		{
			for(int p=0;p<m_plugins.size();p++)
				m_plugins.get(p).OnCreateLayout(this);
		}
		if(bSetLayout)
			setContentView(base);
		if(pluginsIntializaed && bSetLayout)
		{
			for(int p=0;p<m_plugins.size();p++)
				m_plugins.get(p).OnContentViewSetted(this);
		}
		GooglePlayAppRater.appLaunched(this);
	}

	/**
	 * Returns 0 when no drawable of that name exists in this package.
	 */
	public int getDrawableId(String name)
	{
		return getResources().getIdentifier(name, "drawable", this.getApplicationContext().getPackageName());
	}
    boolean bGameLayoutCreated = false;
    /**
     * The flag makes repeated calls, such as several validation tasks finishing, build the game
     * only once. MainHeader runs first, so the engine has its globals and data pack before the
     * cvar queries below.
     */
    void setGameLyout()
	{
		if(bGameLayoutCreated == false)
		{
			bGameLayoutCreated = true;
			MainHeader(s_datapackId);

			sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			// Registered here and again in onResume, and unregistered in onPause, so accelerometer
			// events flow only while the activity is in front.
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);


            String adval = NativeMethods.executeCommand("getCVar g_googleAnalyticsID",null);
			// Sends an "s" event on every start and an extra "f" event when the engine's runIndex
			// cvar reads exactly "0".
			if(adval.length() != 0)
			{
				GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this.getApplicationContext());
				googleAnalyticsTracker = googleAnalytics.newTracker(adval);
				  // Asks the analytics library to anonymize the sender's IP for every hit sent
				  // through this tracker.
				  googleAnalyticsTracker.setAnonymizeIp(true);
				 String Res = NativeMethods.executeCommand("getCVar runIndex",null);
				googleAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory(IGameActivity.this.getPackageName()).setAction("s").build());
				if(Res.compareTo("0") == 0)
					googleAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory(IGameActivity.this.getPackageName()).setAction("f").build());
			}

			adval = NativeMethods.executeCommand("getCVar g_flurryAnalyticsID",null);
			if(adval.length() != 0)
			{
				bFlurry = true;
   	      		FlurryAgent.onStartSession(this, adval);
		   	  	FlurryAgent.setLogEnabled(false);

   	   		    String Res = NativeMethods.executeCommand("getCVar runIndex",null);
   	   		    
				FlurryAgent.logEvent("s");
				if(Res.compareTo("0") == 0)
					FlurryAgent.logEvent("f");
			}

			String twitterAppKey = NativeMethods.executeCommand("TWITTER:APP_KEY",null);
			// Twitter is set up only when the engine returns an app key. A token saved by an
			// earlier login's onComplete is read back from preferences so the session survives
			// restarts.
			if(twitterAppKey.length() != 0)
			{
				twitter = new Twitter( getDrawableId("ic_launcher"), twitterAppKey , NativeMethods.executeCommand("TWITTER:APP_SECRET",null) );
				mTwitterAsyncRunner = new AsyncTwitterRunner(twitter);
				
				String access_token = mPrefs.getString("tw_access_token", null);
				String access_secret = mPrefs.getString("tw_access_secret", null);
				if(access_token != null && access_token.length() != 0)
					twitter.setOAuthAccessToken(access_token,access_secret);
			}
			
			 // The fullscreen flag is set before the layout is shown; initializeDownloadUI clears
			 // the same flag for the download screen.
			 getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			 createGameLayout(true);
		}
	}
    /**
     * Must run on the UI thread; executeCommand posts it through runOnUiThread. It adds a black
     * full-frame overlay holding the video, centered and sized to the display's width and height.
     * The overlay is removed again by onCompletion or onError.
     */
    public void playVideo(String videoUrl){
    	videoView = new IGameVideoView(this);
    	  videoView.setVideoURI(Uri.parse(videoUrl));
    	  videoView.requestFocus();
          videoView.start();
          videoView.setOnCompletionListener(this);
          videoView.setOnErrorListener(this);
    	  Display display = getWindowManager().getDefaultDisplay(); 
    	  int width = display.getWidth();
    	  int height = display.getHeight();
          videoLayout = new FrameLayout(this);
          FrameLayout.LayoutParams rotparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
          RelativeLayout relativeLayout = new RelativeLayout(this);
          relativeLayout.setBackgroundColor(Color.BLACK);
          videoLayout.addView(relativeLayout,rotparams);
    	  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height);
    	    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    	    // Layers the video's surface above the window's other surfaces, so it shows over the
    	    // game view that is already in the frame.
    	    videoView.setZOrderMediaOverlay(true);
    	    relativeLayout.addView(videoView,params);
    	  frame.addView(videoLayout);
    }

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Removes the overlay that playVideo added and then tells the engine the video has ended.
		frame.removeView(videoLayout);
		NativeMethods.executeCommand("video_finished", null);
	}
	
	/**
	 * Does nothing while mGLView is null, that is, on the download screen or after onDestroy.
	 * Otherwise the engine decides: "YES" opens a confirm dialog whose Yes button finishes and
	 * ends the process, and any other answer passes BACK_BUTTON to the engine.
	 */
	void doBack(){
		if(mGLView != null) {
			if(NativeMethods.executeCommand("ANDROID:CAN_APP_EXIT_ON_BUTTONBACK",null).compareToIgnoreCase("YES") == 0) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setPositiveButton(getResources().getString(R.string.id_Yes), new DialogInterface.OnClickListener() {
				  
				                        public void onClick(DialogInterface dialog, int whichButton) {
					                              IGameActivity.this.finish();
					                              System.exit(0);
					                        }});
				
				alertDialog.setNegativeButton(getResources().getString(R.string.id_No), null);
				alertDialog.setMessage(getResources().getString(R.string.q_AreYouSure));
				
				alertDialog.show();
			}
			else 
				NativeMethods.executeCommand("KEYS:BACK_BUTTON",null);
		}
	}
	
    /**
     * super.onBackPressed is never called, so the activity is never finished by default; doBack
     * alone decides what Back does.
     */
    @Override
    public void onBackPressed() {
    	this.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			IGameActivity.this.doBack();
    		}
    	});
    	
    }

    public void handleActivityMessage(){
    	if(pluginsIntializaed)
    	{
    		for(int p=0;p<m_plugins.size();p++)
    			m_plugins.get(p).handleActivityMessage();
    	}
    }

    /**
     * Each message syncs the banner with the engine's getADState string. If it contains "visible",
     * the banner is shown, bottom-aligned when ":b" is present and top-aligned otherwise, and its
     * bounds are sent to the engine; if not, the banner is hidden with GONE. Plugins then get
     * handleActivityMessage.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
        	if(s_activity.adView != null){
        			String adstate = NativeMethods.executeCommand("getADState",null);
        			
        			int nVisible = adstate.indexOf("visible", 0);
        			if(nVisible >= 0){
        				int[] rules = ((RelativeLayout.LayoutParams) adView.getLayoutParams()).getRules();
        				boolean bBottom = rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0;  
        				  
        				// The layout is updated only when the requested side differs from the
        				// current rule. For example, "visible:b" adds the bottom rule once, and a
        				// later "visible" puts the banner back at the top.
        				int reqState  = adstate.indexOf(":b") >=0 ? 1 : 0;
        				if(reqState == 1 && bBottom == false)
        				{
        				    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        				    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        				    m_adsrelativeLayout.updateViewLayout(adView,layoutParams);
        				}
        				else if(reqState == 0 && bBottom == true)
        				{
      					    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        				    m_adsrelativeLayout.updateViewLayout(adView,layoutParams);
        				}
        				if(s_activity.adView.getVisibility() != View.VISIBLE)
        					s_activity.adView.setVisibility(View.VISIBLE);
        				if(adView.getVisibility() == View.VISIBLE)
        				{
        					// Sends "ADS_SIZE:top left width height" in pixels, read from the
        					// view's current layout; these read 0 until the banner has been laid
        					// out.
        					String adsSizeCommand = "ADS_SIZE:"+s_activity.adView.getTop()
        							+" "+s_activity.adView.getLeft()
        							+" "+s_activity.adView.getWidth()
        							+" "+s_activity.adView.getHeight();
        					NativeMethods.executeCommand(adsSizeCommand, null);
        				}
        			}
        			else
        				s_activity.adView.setVisibility(View.GONE);
        		
        	}

			handleActivityMessage();
        }
    };

	
	/**
	 * Returning false here and in onPrepareOptionsMenu means no options menu is ever shown.
	 */
	public boolean onCreateOptionsMenu (Menu menu){
		return false;
	}
	
   	public boolean onPrepareOptionsMenu(Menu menu){
   		return false;
   	}
	
	/**
	 * Pauses the GL view, stops the accelerometer and tells the engine it is inactive (0), then
	 * notifies the plugins. The first three are skipped while mGLView is null.
	 */
	protected void onPause()
	{
		super.onPause();
	    if(mGLView != null)
	    {
	    	mGLView.onPause();
	    	sensorManager.unregisterListener(this);
	    	if (NativeMethods.bUseNative) 
				NativeMethods.do_onActivate(0);
	    }
	   
		if(pluginsIntializaed)
		{
			for(int p=0;p<m_plugins.size();p++)
				m_plugins.get(p).onPause();
		}
	}
	
	/**
	 * Mirrors onPause: resumes the view, registers the sensor again and reports active (1) to the
	 * engine before the plugins run.
	 */
	protected void onResume()
	{
		super.onResume();
		if(mGLView != null)
		{
	    	mGLView.onResume();
	    	sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	    	if (NativeMethods.bUseNative) 
	    		NativeMethods.do_onActivate(1);
		}
		if(pluginsIntializaed)
		{
			for(int p=0;p<m_plugins.size();p++)
				m_plugins.get(p).onResume();
		}
	}

	/**
	 * Passes every touch on the GL view to the view's dumpEvent; returning true consumes the
	 * event.
	 */
	@Override 
	public boolean onTouch(View v, MotionEvent event) {
		if(mGLView != null)
			mGLView.dumpEvent(event);
        return true;
    }
	
	/**
	 * Disconnects the downloader stub, but only when the download UI created one; the stub is
	 * connected again in onStart.
	 */
	protected void onStop()
	{
		if(mDownloaderClientStub != null)
			mDownloaderClientStub.disconnect(this);
		super.onStop();
    	if(bFlurry)
    	{
    		FlurryAgent.onEndSession(this);
    	}
    	
		if(pluginsIntializaed)
		{
			for(int p=0;p<m_plugins.size();p++)
				m_plugins.get(p).onStop();
		}

	}
	
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Setting mCancelValidation makes a running validation loop return false at its next check.
	 * With onDestroyClearNative set, the counter MainHeader raised is lowered. For example, 1
	 * becomes 0 and do_main_footer runs, while 2 becomes 1 and native state is kept for the other
	 * instance.
	 */
	protected void onDestroy()
	{
		mCancelValidation = true;
	    if(adView != null)
	    	adView.destroy();

		if(NativeMethods.bUseNative && onDestroyClearNative)
		{
			String Res = NativeMethods.executeCommand("getGlobalVariable isNativeActivated",null);
			Integer number = (Res.length() == 0 ? 0 : Integer.parseInt(Res));
			Integer nexinc = number - 1;
			NativeMethods.executeCommand("setGlobalVariable isNativeActivated "+ nexinc.toString(),null);
			
			if(number == 1)
				NativeMethods.do_main_footer();
		}
		mGLView = null;
		if(pluginsIntializaed)
		{
			for(int p=0;p<m_plugins.size();p++)
				m_plugins.get(p).onDestroy();
		}
		super.onDestroy();
	}
	
	@Override  
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * Passes the raw x, y and z accelerometer readings straight to the engine, without filtering;
	 * events from any other sensor type are ignored.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(mGLView != null)
		{
			if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
			
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			
			NativeMethods.do_onDeviceAccelerometer(x,y,z);
		}
	}
	
	/**
	 * Posted to the UI thread so the engine may call it from any thread; the OK button only closes
	 * the dialog.
	 */
	public void AlertNetworkStatus() {
    	
		this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(IGameActivity.s_activity);
					alertDialog.setPositiveButton(getResources().getString(R.string.id_Ok), new DialogInterface.OnClickListener() {
					 
					                        public void onClick(DialogInterface dialog, int whichButton) {
					                        }});
					
					alertDialog.setMessage(getResources().getString(R.string.q_NetworkNotAvailable));
					
					alertDialog.show();
				}
		    });
	}

	/**
	 * Picks a branch by matching the command's text or prefix and returns "True" or "False" as
	 * text. UI work is posted with runOnUiThread and its outcome is not awaited. Branches that end
	 * without a return fall through to the plugin loop: AlertNetworkStatus, ANALYTICS_EVENT,
	 * Twitter login and logout, MAIL_TO, TextInputInplace Hide and Destroy, and GA_TRACKER or
	 * OPENLINK when they cannot act. Those return "False" unless a plugin claims them.
	 */
	public String executeCommand(final String command,final String responcehandle)
	{
		if(command.compareToIgnoreCase("gl_present") == 0){
			// Called directly on the calling thread, not posted to the UI thread like the other
			// view work.
			mGLView.forcePresent();
			return "True";
		}
		else if(command.startsWith("playvideo")) {
			String filename = command.substring(("playvideo" + " ").length());
			String[] tokens = filename.split(":");
			filename = tokens[0];
			filename = filename.toLowerCase();
			String pkgName = this.getApplicationContext().getPackageName();
	   		Resources resources = getResources();
		    final Integer resID = resources.getIdentifier(filename, "raw", pkgName);
			if(resID == 0)
				return "False";
			final String resURI = "android.resource://"+pkgName+"/"+resID.toString();
			this.runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				    	playVideo(resURI);
				    }
			});
				
			return "True";
		}
		else if(command.startsWith("AlertNetworkStatus")) {
			AlertNetworkStatus();
		}
		else if(command.startsWith("GA_TRACKER:")) {
			if(googleAnalyticsTracker != null)
			{
				// Splits on ':' or ',', so "GA_TRACKER:tap,menu,start" gives action tap, category
				// menu and label start.
				String tokens[] = command.split(":|,");
				String action = tokens.length > 1 ? tokens[1] : "";
				String category = tokens.length > 2 ? tokens[2] : IGameActivity.this.getPackageName();
				String label = tokens.length > 3 ? tokens[3] : "";
				// The first token is the action and the second the category; a missing category
				// token falls back to the package name.
				googleAnalyticsTracker.send(new HitBuilders.EventBuilder().setAction(action).setCategory(category).setLabel(label).build());
				return "True";
			}
		}
		else if(command.startsWith("FLURRYANALYTICS:")) {
	    	if(bFlurry)
	    	{
	    		String tokens[] = command.split(":|,");
	    		// Returns "True" even when Flurry is off, so the engine can't tell whether the
	    		// event was logged.
	    		FlurryAgent.logEvent(tokens[1]);
	    	}
	    	return "True";
	    }
		else if(command.startsWith("ANALYTICS_EVENT:")){
	    	// The same event goes to Flurry and to the analytics tracker, split the same way as
	    	// GA_TRACKER; the branch does not return, so it then falls through to the plugins.
	    	if(bFlurry)
	    	{
	    		String tokens[] = command.split(":|,");
	    		FlurryAgent.logEvent(tokens[1]);
	    	}
	    	if(googleAnalyticsTracker != null)
			{
				String tokens[] = command.split(":|,");
				String action = tokens.length > 1 ? tokens[1] : "";
				String category = tokens.length > 2 ? tokens[2] : IGameActivity.this.getPackageName();
				String label = tokens.length > 3 ? tokens[3] : "";
				googleAnalyticsTracker.send(new HitBuilders.EventBuilder().setAction(action).setCategory(category).setLabel(label).build());
			}
	    }

		else if(command.compareTo("TWITTER:isLogged") == 0 ) {
			return twitter != null && twitter.isSessionValid() ? "True" : "False";
		}
		else if(command.compareTo("TWITTER:login") == 0 ) {
			// When offline, a network alert is shown instead. Otherwise authorization runs on the
			// UI thread, and onComplete saves the tokens that setGameLyout reads on the next start
			// before sending TWITTER:OnLogged.
			if(NativeMethods.isConnected(this) == false)
				AlertNetworkStatus();
			else if(twitter.isSessionValid() == false)
			{
				
				IGameActivity.this.runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				    	twitter.authorize(IGameActivity.s_activity, new DialogListener() {
							
							@Override
							public void onComplete(Bundle values) {
				                SharedPreferences.Editor editor = mPrefs.edit();
				                editor.putString("tw_access_token", values.getString("access_token"));
				                editor.putString("tw_access_secret", values.getString("secret_token"));
				                editor.commit();
								NativeMethods.executeCommand("TWITTER:OnLogged",null);				
							}
							
							@Override
							public void onCancel() {
								Log.e("GameLib","Twitter login OnCancel");
							}

							@Override
							public void onTwitterError(TwitterError e) {
								Log.e("GameLib","Twitter login onTwitterError error:"+e.getLocalizedMessage());
							}
							
							@Override
							public void onError(DialogError e) {
								Log.e("GameLib","Twtter login OnError error:"+e.getLocalizedMessage());
							}
						});
				    }
				});
			}
		}
		else if(command.compareTo("TWITTER:logout") == 0 ) {
			// Each outcome of the logout request is ignored, so the engine gets no notice of it.
			mTwitterAsyncRunner.logout(this, new RequestListener(){
				@Override
				public void onComplete(String response) {
				}

				@Override
				public void onIOException(IOException e) {
				}

				@Override
				public void onFileNotFoundException(FileNotFoundException e) {
				}

				@Override
				public void onMalformedURLException(MalformedURLException e) {
				}

				@Override
				public void onTwitterError(TwitterError e) {
				}
			    
			    }
			    );
		}
		else
		if(command.startsWith("TWITTER:post")){
			// Fields are separated by '|', and the text is built from fields 1, 2 and 4, with "#"
			// meaning empty. For example, "TWITTER:post|Hello|#|x|tag" posts "Hello tag". The post
			// runs on the calling thread, and the result is reported through TWITTER_POST_TRUE or
			// TWITTER_POST_FALSE.
			String[] tokens = command.split("\\|");
			
			String _text = "";
			if(tokens[1].compareTo("#") != 0)
				_text += tokens[1];
			if(tokens[2].compareTo("#") != 0)
				_text += " " + tokens[2];
			if(tokens[4].compareTo("#") != 0)
				_text += " " + tokens[4];

			boolean posted = twitter.updateStatus( _text);
		    if(posted)
		        NativeMethods.executeCommand("TWITTER_POST_TRUE",null);
		    else
		    	NativeMethods.executeCommand("TWITTER_POST_FALSE",null);
		    return "True";
		}
		else if(command.startsWith("NETSTATUS:isOnline")) {
			return NativeMethods.isConnected(this) ? "True" : "False";
		}
		else if(command.startsWith("OPENLINK:")) {
			// The link is the text after the first space; with no space, nothing is opened and the
			// command falls through.
			String tokens[] = command.split(" ");// OPENLINK: http://google.com
			if(tokens.length > 1)
			{
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tokens[1]));

				   startActivity(intent);
				       return "True";
			}
		}
		else if(command.startsWith("MAIL_TO:")) {
			// The format is "MAIL_TO:<recipient>:<subject>", split on ':'. A subject of "null" or
			// an empty one is sent as empty, and any further colon cuts the subject short.
			String tokens[] = command.split(":");
			String to = "";
			if(tokens.length > 1){
				if(tokens[1].length()>0){
					try {
						to = new String(tokens[1].getBytes(), "UTF-8") ;
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
			}
			String subj = "";
			
			if(tokens.length > 2){
				if(tokens[2].length() > 0 && !tokens[2].equals("null")){
					
					try {
						subj = new String(tokens[2].getBytes(), "UTF-8") ;
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
			}
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subj);

			this.startActivity(Intent.createChooser(emailIntent, "Send email..."));
		}
		else if(command.startsWith("FSADS:isLoaded:")) {
			// The format is "FSADS:isLoaded:<unit id>:<name>", where a missing name means "". The
			// call never blocks: the first call creates the entry, starts the load on the UI
			// thread and returns "False", and later calls return "True" once onAdLoaded has run.
			String tokens1[] = command.split(":");
			String adsName;
			if(tokens1.length > 3)
				adsName = tokens1[3];
			else
				adsName = "";
			
			if(m_fsads.get(adsName) == null || m_fsads.get(adsName).bInterstitialLoadStarted == false)
			{
				if(m_fsads.get(adsName) == null)
				{
					FSADS item = new FSADS();
					item.adsName = adsName;
					item.bInterstitialLoadStarted = true;
					item.bInterstitialLoaded = false;
					m_fsads.put(adsName,item);
				}
				final String s = adsName;
				
				this.runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				    	// The entry is read again here because an ad callback may have removed it
				    	// between queuing and running.
				    	FSADS pentry = m_fsads.get(s);
				    	if(pentry != null)
				    	{
							String tokens[] = command.split(":");
							String id = "";
							try {
								id = new String(tokens[2].getBytes(), "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							pentry.interstitial = new InterstitialAd(IGameActivity.s_activity);
					    	pentry.interstitial.setAdListener(pentry);
					    	pentry.interstitial.setAdUnitId(id);
	
					    	final AdRequest request = new AdRequest.Builder().build();

						    try{
						    	pentry.interstitial.loadAd(request);
						    }
						    catch(NoClassDefFoundError e){
						    	e.printStackTrace();
						    }
					        catch(Exception e){
						    	e.printStackTrace();
					        }
				    	}
				    }
				});
			}
			
		    return m_fsads.get(adsName) != null &&  m_fsads.get(adsName).bInterstitialLoaded == true ? "True" : "False";
		}
		else if(command.startsWith("FSADS:Show")) {
			// The format is "FSADS:Show:<name>". The ad is shown only if that entry has a loaded
			// interstitial, but "True" is returned either way.
			this.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	try{
						 String tokens1[] = command.split(":");
						String adsName;
						 if(tokens1.length > 2)
								adsName = tokens1[2];
							else
								adsName = "";
						    FSADS entry = m_fsads.get(adsName);
				
			            if (entry != null && entry.interstitial != null && entry.interstitial.isLoaded()) 
			            {
			                   entry.interstitial.show();
			            }
			    	}
			        catch(Exception e){
			        	e.printStackTrace();
			        }

			    }
			});
			
			return "True";
		}
		else if(command.startsWith("TextInput:")) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// The payload is split on the control character \1. "default\1prompt" shows
					// the prompt and fills the box with the default; a single part becomes the
					// message with an empty box. OK sends
					// "CMDRESPONSESTR#<handle>#TextInput:<text>", while Cancel sends nothing.
					String []message = command.substring("TextInput:".length()).split("\1");
					AlertDialog.Builder builder = new AlertDialog.Builder(IGameActivity.s_activity);
					if(message.length > 1)
						builder.setMessage(message[1]);
					else
						builder.setMessage(message[0]);
				
						final EditText input = new EditText(IGameActivity.s_activity);
						input.setSingleLine();
						if(message.length > 1)
							input.append(message[0]);
						builder.setView(input);
						builder.setPositiveButton(getResources().getString(R.string.id_Ok), new DialogInterface.OnClickListener() { 
							public void onClick (DialogInterface dialog, int which) 
							{
								String Text = input.getText().toString();
								NativeMethods.executeCommand("CMDRESPONSESTR#"+responcehandle+"#TextInput:"+Text, null);
							}
						});
						// Set up the buttons
						builder.setNegativeButton(getResources().getString(R.string.id_Cancel), new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						        dialog.cancel();
						    }
						});
			
						builder.show();	
					}
			});
			
			return "True";
		}
		else 
		if(command.startsWith("TextInputInplace:Hide"))
		{
			// Hides the keyboard and the container but keeps editBox, so a later Add is ignored
			// until Destroy clears it.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized(editBoxLock) {
						if(editBox != null) {
							InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(editBox.getWindowToken(), 0);
							m_textinplacerelativeLayout.setVisibility(View.INVISIBLE);
						}
					}
				}
			});
		}
		else 
		if(command.startsWith("TextInputInplace:Destroy"))
		{
			// Removing the container and nulling editBox is what allows the next Add to create a
			// new box.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized(editBoxLock) {
						if (editBox != null) {
							InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(editBox.getWindowToken(), 0);
							editBox.setVisibility(View.INVISIBLE);
							frame.removeView(m_textinplacerelativeLayout);
							editBox = null;
						}
					}
				}
			});

		}
		else
		if(command.startsWith("TextInputInplace:Add:")){
			// The format is "TextInputInplace:Add:x,y,w,h size maxLen #showKeyboard", with the
			// rectangle given as fractions of the frame size. For example, a 1000x500 frame with
			// 0.1,0.2,0.5,0.1 gives padding of left 100, top 100, right 400 and bottom 350, and a
			// text size of 0.8*0.1*500 = 40 px.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized(editBoxLock) {
						// Only one in-place box may exist; further Add commands do nothing until
						// Destroy.
						if(editBox != null)
							return;
						
						editBox = new EditText(s_activity);
						String strData[] = command.substring("TextInputInplace:Add:".length()).split(" ");
						String strRect[] = strData[0].split(",");
						float x = Float.parseFloat(strRect[0]);
						float y = Float.parseFloat(strRect[1]);
						float w = Float.parseFloat(strRect[2]);
						float h = Float.parseFloat(strRect[3]);
						// The length limit stays at 100 unless the size and maxLen fields are both
						// present.
						int maxLen = 100;
						if(strData.length >= 3){
							// font size is parsed but not used
							Integer.parseInt(strData[1]);
							maxLen = Integer.parseInt(strData[2]);
						}
						
						boolean bShowKeyboard = false;
						if(strData.length >= 4){
							if(strData[3].equalsIgnoreCase("#showKeyboard"))
								bShowKeyboard = true;
						}
						
						int screenWidth = frame.getWidth();
						int screenHeight = frame.getHeight();
						
						InputFilter[] FilterArray = new InputFilter[1];
				        FilterArray[0] = new InputFilter.LengthFilter(maxLen);
				        editBox.setFilters(FilterArray);
				        editBox.setSingleLine();
				        editBox.setBackgroundColor(Color.TRANSPARENT);
				        editBox.setTextColor(Color.WHITE);
				        
				        editBox.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(0.8f * h * screenHeight));
				        
				        editBox.setPadding(0, 0,	// left, top
				        					0,0);	// right, bottom
				        editBox.setCursorVisible(true);
				        editBox.setImeOptions(EditorInfo.IME_ACTION_SEND);
				        editBox.setOnTouchListener(new View.OnTouchListener() {
				             @Override
				             public boolean onTouch(View v, MotionEvent event) {
				            	 // Clears the single-space placeholder set below, and by SetText
				            	 // for empty text, on the first touch; returning false lets the
				            	 // touch still move the cursor.
				            	 if(editBox.getText().toString().equalsIgnoreCase(" "))
				            		 editBox.setText("");
				            	 return false;
				             }
				        });
				        
				        editBox.setOnKeyListener(new View.OnKeyListener() {
				            @Override
				            public boolean onKey(View v, int keyCode, KeyEvent event) {
				              boolean consumed = false;
				              // A key-down of Enter or Back sends the current text under the
				              // response handle and consumes the key. The box stays open, so the
				              // engine must send Hide or Destroy.
				              if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER || event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
				            	NativeMethods.executeCommand("CMDRESPONSESTR#"+responcehandle+"#TextInputInplace:"+editBox.getText().toString(), null);
				                consumed = true;
				              }
				              return consumed;
				            }
				          });
				        
				        m_textinplacerelativeLayout = new FrameLayout(s_activity);
				        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP);
					    params.setMargins(0, 0, 0, 0);
					    m_textinplacerelativeLayout.addView(editBox,params);

					    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth,screenHeight,Gravity.TOP);
					    m_textinplacerelativeLayout.setPadding((int)(x * screenWidth),(int)(y * screenHeight), screenWidth - ((int)(w * screenWidth) + (int)(x * screenWidth)), screenHeight - ((int)(h * screenHeight) + (int)(y * screenHeight)));	
					    layoutParams.setMargins(0, 0, 0, 0);
					    frame.addView(m_textinplacerelativeLayout, layoutParams);
					    
				        editBox.setText(" ");
					    editBox.requestFocus();
					    if(bShowKeyboard){
					    	InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						    imm.showSoftInput(editBox, 0);
					    }
					    
					}
				}
			});
			
		    return "True";
		}
		else
		if(command.startsWith("TextInputInplace:SetText:")) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized(editBoxLock) {
						if(editBox != null) {
							String newText = command.substring("TextInputInplace:SetText:".length());
							// Empty text is replaced by the same single-space placeholder that Add
							// uses; the cursor is then moved to the end.
							if(newText.equalsIgnoreCase(""))
								newText = " ";
							editBox.setText(newText);
							editBox.setSelection(editBox.getText().length());
							editBox.requestFocus();
						}
					}
				}
			});
			
			return "True";
		}
		else if(command.startsWith("idleTimerDisabled")) {
			// The idle timer commands are acknowledged with "True" and have no effect here.
			return "True";
		}
		else if(command.startsWith("idleTimerEnabled")) {
			return "True";
		}

		// The first plugin whose result is anything but "false", in any case, decides the reply;
		// if none does, the result is "False".
		for(int p=0;p<m_plugins.size();p++)
		{
			String result = m_plugins.get(p).executeCommand(command, responcehandle);
			if(result.compareToIgnoreCase("false")!=0)
				return result;
		}
		return "False";
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Plugins are asked in order; the first to return true consumes the result, and super is
		// then skipped.
		if(pluginsIntializaed)
		{
			for(int p=0;p<m_plugins.size();p++)
				if(m_plugins.get(p).onActivityResult(this,requestCode, resultCode, data))
					return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pluginsIntializaed)
		{
			for(int p=0;p<m_plugins.size();p++)
				m_plugins.get(p).onSaveInstanceState(outState);
		}
	}

    /**
     * Created only by initializeDownloadUI, so onStart and onStop skip connect and disconnect when
     * no download screen was shown.
     */
    private IStub mDownloaderClientStub;
    private TextView mStatusText;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;
    private View mDashboard;
    private View mCellMessage;
    private Button mPauseButton;
    private Button mWiFiSettingsButton;
    private boolean mStatePaused;
    private int mState;
    private ProgressBar mPB;
    private IDownloaderService mRemoteService;
    /**
     * Volatile because the cancel button and onDestroy write it on the UI thread while the
     * validation loop reads it on a background thread.
     */
    private volatile boolean mCancelValidation;
 

    /**
     * The status text changes only when the state changes, so repeated callbacks with the same
     * state don't touch the view.
     */
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    private void setButtonPausedState(boolean paused) {
        mStatePaused = paused;
        int stringResourceID = paused ? R.string.text_button_resume :
                R.string.text_button_pause;
        mPauseButton.setText(stringResourceID);
    }
    
    /**
     * A fileSize of -1 accepts any length. For example, an expected 1000 bytes against 900 on disk
     * returns false, and the file is deleted only when deleteFileOnMismatch is true.
     */
    public static boolean doesFileExist(Context c, String fileName,
            long fileSize, boolean deleteFileOnMismatch) {
        // the file filename exists on the SD card.
        File fileForNewFile = new File(Helpers.generateSaveFileName(c, fileName));
        if (fileForNewFile.exists()) {
            // the file exists, but we don't know if it is the right size.
            // let's assume so...
            if (fileForNewFile.length() == fileSize || fileSize==-1) {
                // we're good, the file is there, and is the right size
                return true;
            }
            // the file is not the right size. That's bad.
            if (deleteFileOnMismatch) {
                // delete the file
                fileForNewFile.delete();
            }
        }
        return false;
    }
    
    /**
     * Calculates whether the passed in names and file sizes match what's on the
     * device.
     */
    boolean expansionFilesDelivered() {
        // Stops at the first missing or wrong-sized file; an empty xAPKS returns true.
        boolean bres = true;
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
            if (!doesFileExist(this, fileName, xf.mFileSize, false)){
           	 bres = false;
           	 break;
            }
        }
        return bres;
    }
    
    /**
     * Static and filled in onCreate; both expansionFilesDelivered and the validation task walk it.
     */
    public static Vector<XAPKFile> xAPKS = new Vector<XAPKFile>();
    
    void validateXAPKZipFiles(final boolean showUI) {
    	// Raised before the task starts and lowered in onPostExecute, so a success builds the game
    	// only when no other validation is still running.
    	iValidationCount++;
    	AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
        

        @Override   
        protected void onPreExecute() {
            // The dashboard and the cancel-verify button exist only when the download UI was
            // built, which is why they depend on showUI.
            if(showUI){
            	 mDashboard.setVisibility(View.VISIBLE);
                 mCellMessage.setVisibility(View.GONE);
                 mStatusText.setText(R.string.text_verifying_download);
                 mPauseButton.setOnClickListener(new OnClickListener() {
                     @Override   
                     public void onClick(View view) {
                         mCancelValidation = true;
                     }
                 });
                 mPauseButton.setText(R.string.text_button_cancel_verify);
            }
            super.onPreExecute();
        }

        // Reads 4 bytes in little-endian order as an unsigned value from 0 to 2^32-1; bytes
        // {0x78,0x56,0x34,0x12} give 0x12345678.
        public final long unsignedIntToLong(byte[] b,int offset)   
        {   
            long l = ((long)b[offset + 3] & 0xff) << 8 ;   
            l |= ((long)b[offset + 2] & 0xff);   
            l <<= 8;   
            l |= ((long)b[offset + 1] & 0xff);   
            l <<= 8;   
            l |= ((long)b[offset + 0] & 0xff);      
            return l;   
        }
      
        // Verifies each expansion file by its last 12 bytes: each is XORed with 0xaa, then bytes
        // 8..11 (little-endian) must equal the CRC32 of bytes 0..7. The return inside the loop
        // means only the first entry of xAPKS is checked; an empty list counts as valid, a
        // cancelled check as invalid.
        @Override   
        protected Boolean doInBackground(Object... params) {
            // the last 12 bytes of the file are XOR-masked; bytes 8..11 hold the CRC32 of bytes 0..7
            for (XAPKFile xf : IGameActivity.xAPKS) {
               if (mCancelValidation)
                   return false;
               String fileName = Helpers.getExpansionAPKFileName(IGameActivity.this, xf.mIsMain, xf.mFileVersion);
               if (!doesFileExist(IGameActivity.this, fileName, xf.mFileSize, false))
                   return false;
               fileName = Helpers.generateSaveFileName(IGameActivity.this, fileName);
               CRC32 crc = new CRC32();
               File file = new File(fileName);
               long len = file.length();
               byte buf[] = new byte[12];
               try {
				FileInputStream fis = new FileInputStream(fileName);
				DataInputStream dis = new DataInputStream(fis);
				// Skips straight to the last 12 bytes, so only that tail is read, not the whole
				// file.
				dis.skipBytes((int)(len - 12));
				dis.read(buf);
				
				for(int n=0;n<12;n++)
					buf[n] = (byte)(buf[n] ^ 0xaa);

				fis.close();

				long packcrc = unsignedIntToLong(buf,8);
				crc.update(buf,0,8);
				long calculatedCRc = crc.getValue();
				// CRC32.getValue is also an unsigned 32-bit value held in a long, so the two
				// compare directly.
				return packcrc == calculatedCRc;
               } catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
               } catch (IOException e) {
				e.printStackTrace();
				return false;
               }
            }
            return true;
        }
      
        @Override   
        protected void onProgressUpdate(DownloadProgressInfo... values) {
           if(showUI)
        	   IGameActivity.this.onDownloadProgress(values[0]);
            super.onProgressUpdate(values);
        }
      
        @Override   
        protected void onPostExecute(Boolean result) {
        	// On failure, the dashboard is built if needed, because the onCreate path for an
        	// existing file never calls initializeDownloadUI. The button then becomes a cancel
        	// that sets onDestroyClearNative and ends the process.
        	iValidationCount--;
            if (result) {
            	if(iValidationCount == 0){
	            	setGameLyout();
            	}
            } else {
        		if (mDashboard == null){
                    initializeDownloadUI();
                }
        		
                mDashboard.setVisibility(View.VISIBLE);
                mCellMessage.setVisibility(View.GONE);
                mStatusText.setText(R.string.text_validation_failed);
                mPauseButton.setOnClickListener(new OnClickListener() {
                    @Override   
                    public void onClick(View view) {
                    	onDestroyClearNative = true;
                    	IGameActivity.this.finish();
                        System.exit(0);
                    }
                });
                mPauseButton.setText(android.R.string.cancel);
                mPauseButton.setVisibility(View.VISIBLE);
            }
            super.onPostExecute(result);
        }
    };

    // The Object argument is ignored by doInBackground.
    validationTask.execute(new Object());
 
}
    /**
     * Replaces the content with the download layout and turns fullscreen off. The pause button
     * stays hidden until onServiceConnected provides mRemoteService, which the button handlers
     * use.
     */
    private void initializeDownloadUI() {
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, SampleDownloaderService.class);
        setContentView(R.layout.main);
        IGameActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mPB = (ProgressBar) findViewById(R.id.progressBar);
        mStatusText = (TextView) findViewById(R.id.statusText);
        mProgressFraction = (TextView) findViewById(R.id.progressAsFraction);
        mProgressPercent = (TextView) findViewById(R.id.progressAsPercentage);
        mAverageSpeed = (TextView) findViewById(R.id.progressAverageSpeed);
        mTimeRemaining = (TextView) findViewById(R.id.progressTimeRemaining);
        mDashboard = findViewById(R.id.downloaderDashboard);
        mCellMessage = findViewById(R.id.approveCellular);
        mPauseButton = (Button) findViewById(R.id.pauseButton);
        mPauseButton.setVisibility(View.INVISIBLE);
        mWiFiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);

        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override   
            public void onClick(View v) {
                if (mStatePaused) {
                    mRemoteService.requestContinueDownload();
                } else {
                    mRemoteService.requestPauseDownload();
                }
                setButtonPausedState(!mStatePaused);
            }
        });

        mWiFiSettingsButton.setOnClickListener(new OnClickListener() {

            @Override   
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
        resumeOnCell.setOnClickListener(new OnClickListener() {
            @Override   
            public void onClick(View view) {
                // Lets the download continue over mobile data, then resumes it and hides the
                // prompt.
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
                mCellMessage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Connects the stub before super.onStart so downloader callbacks resume whenever the download
     * UI exists.
     */
    @Override   
    protected void onStart() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        super.onStart();
     	if(pluginsIntializaed)
    	{
    		for(int p=0;p<m_plugins.size();p++)
    			m_plugins.get(p).onStart();
    	}
        
    }

    /**
     * Creates the proxy the buttons use and registers this client's messenger so the service sends
     * its state and progress callbacks here.
     */
    @Override   
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mPauseButton.setVisibility(View.VISIBLE);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Maps each downloader state to dashboard visibility, the mobile-data prompt, an indeterminate
     * progress bar and the pause button label. STATE_COMPLETED instead starts validation with the
     * UI and returns early, leaving the views as they were.
     */
    @Override   
    public void onDownloadStateChanged(int newState) {
        setState(newState);
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                // STATE_IDLE means the service is listening, so it's
                // safe to start making calls via mRemoteService.
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                showDashboard = true;
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                showDashboard = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                paused = true;
                showDashboard = false;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellMessage = true;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_COMPLETED:
            		validateXAPKZipFiles(true);
                return;
            default:
                paused = true;
                indeterminate = true;
                showDashboard = true;
        }
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
            mCellMessage.setVisibility(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
    }

    @Override   
    public void onDownloadProgress(DownloadProgressInfo progress) {
        mAverageSpeed.setText(getString(R.string.kilobytes_per_second,
                Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemaining.setText(getString(R.string.time_remaining,
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Byte counts are divided by 256 to fit the ProgressBar's int range; a total of
        // 600,000,000 bytes gives a maximum of 2,343,750.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        // Integer percentage: 150,000,000 of 600,000,000 shows "25%".
        mProgressPercent.setText(Long.toString(progress.mOverallProgress
                * 100 /
                progress.mOverallTotal) + "%");
        mProgressFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                        progress.mOverallTotal));
    }

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The overlay is removed and the same "video_finished" is sent as on completion, so the
		// engine handles a failed video like one that ended.
		frame.removeView(videoLayout);
		NativeMethods.executeCommand("video_finished", null);
		// Returning true keeps MediaPlayer from also calling onCompletion.
		return true;
	}

}
