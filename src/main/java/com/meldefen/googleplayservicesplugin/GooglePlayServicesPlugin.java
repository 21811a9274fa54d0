/*
 * Connects the game's string commands to Google Play Games through a GoogleApiClient. init reads
 * the GPSEnabled CVar, checks that the services are available and builds the client. onStart
 * connects it and onStop disconnects it. A failed connection can start a resolution activity whose
 * outcome returns through onActivityResult. While that runs, mResolvingError blocks every connect
 * path, and onSaveInstanceState keeps the flag so init can restore it after the activity is
 * recreated. executeCommand parses "GPS:..." commands for login, leaderboards, scores and
 * achievements.
 */
package com.meldefen.googleplayservicesplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.meldefen.gamelib.IGameActivity;
import com.meldefen.gamelib.IGameActivityPlugin;
import com.meldefen.gamelib.NativeMethods;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

public class GooglePlayServicesPlugin extends IGameActivityPlugin implements 
	GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener 
{
	
    /**
     * Static, so the last initialised plugin's activity is shared by all instances and is used by
     * checkPlayServices and the UI callbacks.
     */
    static 		IGameActivity mActivity;
    boolean 	bGPSEnabled = false;
    
    GoogleApiClient mGoogleApiClient = null;
    
    /**
     * True while a resolution or error is pending; connect calls from onStart and GPS:Login are
     * skipped until onActivityResult or onDialogDismissed clears it.
     */
    private boolean mResolvingError = false;

    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final String DIALOG_ERROR = "dialog_error";
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    
    private static final int SHOW_LEADERBOARD_RESULT = 20001;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    /**
     * Returns true for SUCCESS, and also for a recoverable error when bShowDialog is false, so the
     * client is still built. With bShowDialog true a recoverable error shows the services dialog
     * and returns false. SERVICE_MISSING without a dialog returns false, and so does an
     * unrecoverable error.
     */
    private boolean checkPlayServices(boolean bShowDialog) 
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        if (resultCode != ConnectionResult.SERVICE_MISSING || bShowDialog) 
        {
            if (resultCode != ConnectionResult.SUCCESS) 
            {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
                {
                	if(bShowDialog)
                		GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity,PLAY_SERVICES_RESOLUTION_REQUEST).show();
                	else
                		return true;
                }else
                {
                    Log.i("GooglePlayServicesPlugin", "This device is not supported.");
                }
            }else
            	return true;
            return false;
        }
        return false;
    }
	
	public void init(IGameActivity activity)
	{
		mActivity = activity;
		
		String sEnabled = NativeMethods.executeCommand("getCVar GPSEnabled", null);
		// Only the exact value "1" enables the plugin; otherwise bGPSEnabled stays false and every
		// command returns "False".
		if(sEnabled.compareTo("1") == 0)
		{
			bGPSEnabled = checkPlayServices(false);
			if(bGPSEnabled)
			{
				try
				{
					if(mGoogleApiClient == null) 
					{
						// Requests the Plus login scope and the Games scope, so the connection
						// needs consent for both.
						GoogleApiClient.Builder builder= new GoogleApiClient.Builder(activity).
							addApi(Plus.API).
							addScope(Plus.SCOPE_PLUS_LOGIN).
							addApi(Games.API).
							addScope(Games.SCOPE_GAMES);
						builder = builder.addConnectionCallbacks(this).
										addOnConnectionFailedListener(this);
						mGoogleApiClient = builder.build();					
					}
					// Restores the flag saved by onSaveInstanceState, so a resolution started
					// before recreation is not started again.
					mResolvingError = (mActivity.savedInstanceState != null && mActivity.savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false));
				}catch (UnsupportedOperationException e ) 
				{
					// If the client cannot be built, the plugin stays disabled.
					bGPSEnabled = false;
				}
			}
		}
	}

    @Override
    public void onConnected(Bundle connectionHint) 
    {
    }
    
    @Override
    public void onConnectionSuspended(int cause) 
    {
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult result) 
    {
        if (!mResolvingError) 
        {
            // Only the first failure starts a resolution; later ones are ignored while the flag is
            // set.
            if (result.hasResolution()) 
            {
                try 
                {
                    mResolvingError = true;
                    // The flag is set before the resolution starts; its result comes back to
                    // onActivityResult under REQUEST_RESOLVE_ERROR.
                    result.startResolutionForResult(mActivity, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) 
                {
                    // If the resolution intent cannot be sent, it simply tries to connect again.
                    mGoogleApiClient.connect();
                }
            } else 
            {
                showErrorDialog(result.getErrorCode());
                // Without a resolution the flag stays set, so no connect is tried until
                // onDialogDismissed or onActivityResult clears it.
                mResolvingError = true;
            }
        }
    }

    private void showErrorDialog(int errorCode) 
    {
    }

    public void onDialogDismissed() 
    {
        mResolvingError = false;
    }

    @Override
    public void onStart() 
    {
		super.onStart();

        // Skips connecting while a resolution is pending, so the resolution flow is not
        // interrupted.
        if (bGPSEnabled && mGoogleApiClient != null && !mResolvingError) 
        	mGoogleApiClient.connect();
    }

    @Override
    public void onStop() 
    {
        if (bGPSEnabled && mGoogleApiClient != null) 
            mGoogleApiClient.disconnect();
        
        super.onStop();
    }
    
    public void AlertInAppStatus()
    {
		// The dialog is built on the UI thread with an OK button that only closes it.
		mActivity.runOnUiThread( new Runnable() 
		{
		    public void run() 
		    {
		    	AlertDialog.Builder alertDialog;
		        alertDialog = new AlertDialog.Builder(IGameActivity.s_activity);
		        alertDialog.setPositiveButton(
		        		mActivity.getResources().getString(R.string.id_Ok),new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) 
			        {
			        }
		    	});
		        alertDialog.setMessage(mActivity.getResources().getString(R.string.i_inappproblem));
		        alertDialog.show();
		    }
		});
    }

 
	/**
	 * Commands match by prefix. A disabled plugin returns "False"; IsLogged and isEnabled return
	 * "True" or "False"; every other command returns lowercase "false" once its action has been
	 * queued or skipped.
	 */
	public String executeCommand(String command,String responcehandle)
	{
		if(!bGPSEnabled)
			return "False";
		
		if(command.startsWith("GPS:IsLogged"))
		{
			return (mGoogleApiClient != null && mGoogleApiClient.isConnected())?"True":"False";
		}else
		if(command.startsWith("GPS:Login"))
		{
            // Connecting is asynchronous, so the outcome reaches onConnected or onConnectionFailed
            // and a later GPS:IsLogged call.
            if (mGoogleApiClient != null && !mResolvingError && !mGoogleApiClient.isConnected()) 
            	mGoogleApiClient.connect();
		}else
		if(command.startsWith("GPS:isEnabled"))
		{
			return bGPSEnabled?"True":"False";
		}else
		if(command.startsWith("GPS:ShowDashboard"))
		{
            if (mGoogleApiClient != null && !mResolvingError  && mGoogleApiClient.isConnected())
			{
			    mActivity.runOnUiThread( new Runnable() 
		    	{
			        @Override
			        public void run() 
			        {
			        	// The leaderboard result returns under SHOW_LEADERBOARD_RESULT, which
			        	// onActivityResult does not act on.
			        	mActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient),SHOW_LEADERBOARD_RESULT);
			        }
			    });
			}
		}else
		if(command.startsWith("GPS:reportScoreboard"))
		{
            if (mGoogleApiClient != null && !mResolvingError  && mGoogleApiClient.isConnected())
			{
            	// Expects "GPS:reportScoreboard:<id>:<score>": "GPS:reportScoreboard:lb1:250"
            	// submits 250 to lb1, and an id containing ':' would shift the fields.
            	String sVals[]	= command.split(":");	
            	long	score = Long.parseLong(sVals[3]);
            	Games.Leaderboards.submitScore(mGoogleApiClient, sVals[2], score);
			}
		}else
		if(command.startsWith("GPS:reportAchievement"))
		{
            if (mGoogleApiClient != null && !mResolvingError  && mGoogleApiClient.isConnected())
			{
            	String sVals[]	= command.split(":");	
            	// The steps are parsed as a float and truncated, so
            	// "GPS:reportAchievement:ach1:3.7" sets 3 steps.
            	Float steps = Float.parseFloat(sVals[3]);
            	Games.Achievements.setSteps(mGoogleApiClient, sVals[2], steps.intValue());
			}
		}else
		if(command.startsWith("GPS:resetAchievements"))
		{
            if (mGoogleApiClient != null && !mResolvingError) 
            	;
		}
		
		return "false";
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
    public boolean onActivityResult(IGameActivity activity, int requestCode, int resultCode, Intent intent) 
    {
        // Only a successful resolution triggers a reconnect.
        if (mGoogleApiClient != null && requestCode == REQUEST_RESOLVE_ERROR) 
        {
            // The flag is cleared whatever the resolution's outcome, so a later onStart or
            // GPS:Login can try again.
            mResolvingError = false;
            if (resultCode == Activity.RESULT_OK) 
            {
                if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected())
                	mGoogleApiClient.connect();
            }
        }
        // Reports every request code as handled, including the ones this plugin did not start.
        return true;
    }
	
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
		super.onSaveInstanceState(outState);
        // Saves the pending-resolution flag for init to read back from savedInstanceState.
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }
}
