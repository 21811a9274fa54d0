/*
 * Connects the game's native command layer to the Facebook Android SDK session. The host sends
 * text commands to executeCommand, and results go back to native code as "CMDRESPONSESTR#<id>#..."
 * or "CMDSTR#..." strings through NativeMethods.executeCommand. OnCreateLayout must run first,
 * because it stores the activity and installs the active session that every other method reads
 * through Session.getActiveSession. Login opens the session with this object as its status
 * callback; call then runs processOpenSession on the UI thread, which requests the user's profile
 * and replays any post that was held back until login. Posts, invites and picture caching run
 * their dialogs or downloads on the UI thread and report their outcome asynchronously.
 */
package com.meldefen.facebookplugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.meldefen.gamelib.IGameActivity;
import com.meldefen.gamelib.IGameActivityPlugin;
import com.meldefen.gamelib.NativeMethods;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.RejectedExecutionException;

// FACEBOOK SUPPORT
public class FacebookPlugin extends IGameActivityPlugin implements Session.StatusCallback {

	/**
	 * Set by the constructor, so it holds the most recently constructed plugin; processOpenSession
	 * replays a deferred post through it.
	 */
	public static FacebookPlugin plugin_instance;
	IGameActivity s_activity;
	/**
	 * Together with fbpost_afterlogin, holds a post command parked while a login runs; both are
	 * cleared when a login fails, when a new post arrives, or when the post is replayed.
	 */
	boolean bPostAfterLogin = false;
	String fbpost_afterlogin;
	/**
	 * Response ids that tag the replies sent to native code; fbpost_responce is set by every post
	 * command, and fblogin_responce by Login and by InviteFriends.
	 */
	String fbpost_responce;
	String fblogin_responce;
	/**
	 * An empty app id makes FacebookPlugin.isEnabled answer False.
	 */
	String s_appID = "";
	
	public FacebookPlugin() { plugin_instance = this; }

	@Override
	public void OnCreateLayout(IGameActivity activity) {
		
		s_activity = activity;
		s_appID = NativeMethods.executeCommand("getCVar FacebookPlugin.AppID",null);
		
		Session session = new Session.Builder(activity.getBaseContext())
		        .setApplicationId(s_appID).build();
		Session.setActiveSession(session);
		// A session with a cached token is reopened at once, so a returning user is signed in
		// without any Login command; sessions in other states wait for Login.
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
		    session.openForRead(new Session.OpenRequest(activity).setCallback(this));
		}
		
	}
	
	public void processOpenSession(final Session s)
	{
		// The profile request runs only when a login response id is pending; a cached-token reopen
		// at startup has none, so it skips straight to the deferred-post check.
		if (s != null && fblogin_responce != null && fblogin_responce.length() != 0) {
			
			// If the session is open, make an API call to get user data
			// and define a new callback to handle the response
			Request request = Request.newMeRequest(s, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				// If the response is successful
				FacebookRequestError error = response.getError();
				if (error != null)
				{
					NativeMethods.executeCommand("CMDRESPONSESTR#"+fblogin_responce+"#FacebookPlugin.LoginFailed",null);
				}
				else
				{
					// Drops the reply if the active session was replaced while the request was in
					// flight.
					if (s == Session.getActiveSession()) {
					
						byte[] data = null;
						try 
						{
							// The first name is Base64 encoded so characters such as ':' cannot
							// break the colon-separated reply.
							data = user.getFirstName().getBytes("UTF-8");
						} 
						catch (UnsupportedEncodingException e1) 
						{
							e1.printStackTrace();
						}
						String base64 = Base64.encodeToString(data, Base64.DEFAULT);
						
						// Builds id:token:expiryMillis:name64, for example "42:tok:5000:Sm9l" for
						// user 42 named Joe.
						String fbID = "";
						fbID				= fbID + user.getId();
						fbID				= fbID + ":";
						fbID				= fbID + s.getAccessToken();
						fbID				= fbID + ":";
						fbID				= fbID + s.getExpirationDate().getTime();
						fbID				= fbID + ":";
						fbID				= fbID + base64;
						
						String command = "FacebookPlugin.LoginSuccess:"+fbID;
						
						NativeMethods.executeCommand("CMDRESPONSESTR#"+fblogin_responce+"#"+command,null);
					}
				}
			}
			});
			request.executeAsync();
		}
		
		// Replays the post that executeCommand parked for autologin; the flag is cleared first,
		// and because the session is now open the replayed post goes straight to the dialog
		// instead of being parked again.
		if (s != null && bPostAfterLogin == true)
		{
					bPostAfterLogin = false;
					
					String cmdFinal = fbpost_afterlogin;
					fbpost_afterlogin = "";
					plugin_instance.executeCommand(cmdFinal,fbpost_responce);
		}
	}
	
	@Override
	public void call(final Session s, SessionState state, Exception exception) 
	{
		if (s != null && s.isOpened())
		{
			// processOpenSession is run on the UI thread because it can lead to the feed dialog
			// being shown.
			s_activity.runOnUiThread(new Runnable() { public void run() { processOpenSession(s); } } );
		}
		else if (exception != null)
		{
					// On a login error, any deferred post is dropped and the failure is reported;
					// "0" stands in when no login id was recorded, as after a failed cached-token
					// reopen.
					fbpost_afterlogin = "";
					bPostAfterLogin=false;
					// Facebook Login Failed
					if (fblogin_responce == null) fblogin_responce = "0";
					NativeMethods.executeCommand("CMDRESPONSESTR#"+fblogin_responce+"#FacebookPlugin.LoginFailed",null);
		}
	}
	
	@Override
	public void onStart()
	{
		// Registered here and removed in onStop, on the session that OnCreateLayout made active.
		Session.getActiveSession().addCallback(this);
	};
	
	@Override
	public void onStop()
	{
		Session.getActiveSession().removeCallback(this);
	};
	
	@Override
	public boolean onActivityResult(IGameActivity activity, int requestCode, int resultCode, Intent data)
	{	
		// Passes the login activity's result to the session so that a pending openForRead can
		// finish; it returns false whatever the session does with it.
		Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
		return false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Any exception while saving state is swallowed, so a failure here never reaches the host.
		try
		{
			super.onSaveInstanceState(outState);
			Session s = Session.getActiveSession();
    		Session.saveSession(s, outState);
		}
		catch (Exception e)
		{
			
		}
	}
	
	@Override
	public void handleActivityMessage()
	{
		
	}
	
	// PUBLIC FACEBOOK METHODS
			// PUBLIC
			public boolean isLogged()
			{
				boolean bLogged = false;
				Session s = Session.getActiveSession();
				
				// Only an opened session counts as logged in; sessions that are opening or closed
				// do not.
				if (s.isOpened())
				{
					bLogged = true;
				}
				
				return bLogged;
			};
			
			public void postCanceled()
			{
				// An empty response id suppresses the direct reply, but the broadcast and the
				// analytics event are still sent.
				if (fbpost_responce.length() > 0)
				{
					NativeMethods.executeCommand("CMDRESPONSESTR#"+fbpost_responce+"#FACEBOOK_POST_FALSE",null);
				}
	
				NativeMethods.executeCommand("CMDSTR#FacebookPlugin.Post:Canceled",null);
				
				NativeMethods.executeCommand("CMDSTR#ANALYTICS_EVENT:fb_post_canceled",null);
			};
			
			public void postFailed()
			{
				if (fbpost_responce.length() > 0)
				{
					NativeMethods.executeCommand("CMDRESPONSESTR#"+fbpost_responce+"#FACEBOOK_POST_FALSE",null);
				}
	
				NativeMethods.executeCommand("CMDSTR#FacebookPlugin.Post:Failed",null);
				NativeMethods.executeCommand("CMDSTR#ANALYTICS_EVENT:fb_post_failed",null);
			};
			
			public void postSuccess(String post_id)
			{
				if (fbpost_responce.length() > 0)
				{
					NativeMethods.executeCommand("CMDRESPONSESTR#"+fbpost_responce+"#FACEBOOK_POST_TRUE",null);
				}
	
				// The post id from the dialog is appended to the broadcast.
				NativeMethods.executeCommand("CMDSTR#FacebookPlugin.Post:Success:"+post_id,null);
				NativeMethods.executeCommand("CMDSTR#ANALYTICS_EVENT:fb_post_ok",null);
			};
			
	// A WRAPPERS 4 FUNCS
	@Override
	public String executeCommand(String command, String responce)
	{
		// "True" only means the command was accepted; Login, Post and InviteFriends deliver their
		// real outcome later through native callbacks.
		String result = "False";
		// Captured so the Runnable below can pass the plugin, since this inside the Runnable would
		// refer to the Runnable.
		FacebookPlugin plugin = this;
		
		if (command.startsWith("FacebookPlugin.Login"))
		{
			fblogin_responce = responce;
			s_activity.runOnUiThread(new Runnable() { public void run() { 
				Session session = Session.getActiveSession();
				// A session not yet opened is opened in place, unless its opening is still pending
				// and will answer through the same callback; a closed one cannot reopen, so a new
				// one with the same app id replaces it.
				if (!session.isOpened() && !session.isClosed()) {
					if (session.getState() != SessionState.OPENING)
						session.openForRead(new Session.OpenRequest(s_activity).setCallback(plugin));
				}
				else if (session.isClosed())
				{
					Session newsession = new Session.Builder(s_activity.getBaseContext())
					        .setApplicationId(session.getApplicationId()).build();
					Session.setActiveSession(newsession);
					newsession.openForRead(new Session.OpenRequest(s_activity).setCallback(plugin));
				}
				else
				{
					// An already open session skips the SDK and goes straight to the profile
					// request and the deferred post.
					processOpenSession(session);
				}
			} } );
			result = "True";
		}
		else if (command.startsWith("FacebookPlugin.Logoff"))
		{
			Session s = Session.getActiveSession();
			
			if (!s.isClosed())
			{
				// Clearing the token information means the next OnCreateLayout finds no cached
				// token to reopen.
				s.closeAndClearTokenInformation();
			}
			result = "True";
		}
		else if (command.startsWith("FacebookPlugin.isEnabled"))
		{
			if (s_appID.length() > 0)
			{
				result = "True";
			}
			else
			{
				result = "False";
			}
		}
		else if (command.startsWith("FacebookPlugin.isLogged"))
		{
			if (isLogged())
			{
				result = "True";
			}
			else
			{
				result = "False";
			}
		}
		else if (command.startsWith("FacebookPlugin.CacheProfilePicture:"))
		{
			// Expects exactly five ':' tokens: prefix, user id, a field not used in the URL,
			// width, height; "FacebookPlugin.CacheProfilePicture:42:x:100:80" asks for 42's
			// picture at 100x80. Any other count does nothing but still returns True.
			final String[] tokens = command.split(":");
			
			if (tokens.length == 5)
			{
			
				final String curRes = responce;
				final String resourceAddress = "https://graph.facebook.com/v2.2/" + tokens[1] + "/picture?width=" + tokens[3] + "&height=" + tokens[4];
				
				result = "True";
				try
				{
					s_activity.runOnUiThread(new Runnable() { 
						public void run()
						{ 
							try
							{		
								// The downloader gets the whole token array and the response id;
								// errors while starting it are swallowed here.
								ImageDownloaderTask downloader = new ImageDownloaderTask(tokens,curRes);
								downloader.execute(resourceAddress);
							}
							catch (RejectedExecutionException e)
							{
							}
							catch (ExceptionInInitializerError e)
							{
							}
							catch (NoClassDefFoundError e)
							{
							}
						} 
					} );
				}
				catch (RejectedExecutionException e)
				{
				}
				catch (ExceptionInInitializerError e)
				{
				}
				catch (NoClassDefFoundError e)
				{
				}
			}
			
			result = "True";
		}
		else if (command.startsWith("FacebookPlugin.InviteFriends:"))
		{
			fblogin_responce = responce;
			if(!isLogged())
			{
				result = "False";
			}
			else
			{
				// Format is prefix:message:title:excludeIds, so a message or title cannot contain
				// ':'; ids "1,2" are sent as "[1,2]".
				final String[] tokens = command.split(":");
				
				final Bundle params = new Bundle();
				
				if (tokens.length > 1 && tokens[1].length() > 0)
				{
					try 
					{
						String message = new String(tokens[1].getBytes(),"UTF-8");
						params.putString("message", message);
					} catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
				}
				
				if (tokens.length > 2 && tokens[2].length() > 0 && tokens[2] != "null")
				{
					try 
					{
						String title = new String(tokens[2].getBytes(),"UTF-8");
						// A title given as the literal text "null" is left out.
						if (title.compareTo("null") != 0) params.putString("title", title);
					} catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
				}
				
				if (tokens.length > 3 && tokens[3].length() > 0)
				{
					// comma-separated list of user ids
					params.putString("exclude_ids", "[" + tokens[3] + "]");	
				}
				
				s_activity.runOnUiThread(new Runnable() { public void run() {
			
				WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(s_activity,
				        Session.getActiveSession(),
				        params))
				            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

				                @Override
				                public void onComplete(Bundle values, FacebookException error) {
				                	if (error != null) {
				                        if (error instanceof FacebookOperationCanceledException) 
				                        {
				                           NativeMethods.executeCommand("CMDSTR#FacebookPlugin.Result.InviteFriends:Canceled",null);
				                        } else 
				                        {
				                            NativeMethods.executeCommand("CMDSTR#FacebookPlugin.Result.InviteFriends:Error",null);
				                        }
				                    } else
				                    {
				                        String res = "FacebookPlugin.Result.InviteFriends:Success:";
				                        
				                        // Collects to[0], to[1] and so on until the first missing
				                        // index; to[0]=7 and to[1]=9 give "...Success:7,9", and no
				                        // recipients leaves the trailing ':'.
				                        for (int i =0;;i++)
				                        {
				                        	if (!values.containsKey("to["+i+"]"))
				                        	{
				                        		break;
				                        	}
				                        	
				                        	// A comma is added only after the first id, which is
				                        	// when the string no longer ends with the prefix's
				                        	// ':'.
				                        	if (res.getBytes()[res.getBytes().length-1] != ':') res += ",";
				                        	
				                        	String toElement = values.getString("to["+i+"]");
				                        	res += toElement;
				                        }

				                        NativeMethods.executeCommand("CMDSTR#"+res,null);
				                        
				                    }
				                }
				                
				            })
				            .build();
				requestsDialog.show();
				
				}});
				result = "True";
			}
		}
		else if (command.startsWith("FacebookPlugin.Post:") && 
				 (!command.startsWith("FacebookPlugin.Post:Canceled")) &&
				 (!command.startsWith("FacebookPlugin.Post:Failed")) &&
				 (!command.startsWith("FacebookPlugin.Post:Success")))
		{
			// Each new post cancels any earlier parked post and records its own response id.
			fbpost_afterlogin = "";
			bPostAfterLogin=false;
			fbpost_responce = responce;
			// Autologin not done here, only in case autologin flags is set  
		
			if (!isLogged())
			{
				// Posting to facebook wall: not logged in
				if (command.lastIndexOf("autologin true") == -1)
				{
					// Without "autologin true" anywhere in the command, a logged-out post is
					// refused at once.
					result = "False";
				}
				else
				{
					// remember, post after login, not logged now
					fbpost_afterlogin = command;
					// In this branch result stays "False"; the real outcome arrives through the
					// post callbacks after the login.
					bPostAfterLogin=true;
					// Logs in with a null response id, so processOpenSession skips the profile
					// request and only replays the post.
					executeCommand("FacebookPlugin.Login",null);
				}
			}
			else
			{
				final String cmdFinal = command;
				
				s_activity.runOnUiThread(new Runnable() { public void run() {
			
				// Splits on ':', '.' and space; each key word is followed by its Base64 value, so
				// Base64 values themselves must not contain those characters. A key word as the last
				// token has no value and is skipped.
				final String[] tokens = cmdFinal.split("[:. ]");
				
				final Bundle params = new Bundle();
				// The key test is case-insensitive and n+1 bounds the value;
				// "FacebookPlugin.Post:name SGk=" splits into FacebookPlugin, Post, name, SGk= and
				// sets name to "Hi".
				for (int n=0; n+1<tokens.length; n++)
				{
					if (tokens[n].compareToIgnoreCase("description") == 0)
					{
						byte[] data = Base64.decode(tokens[n+1], Base64.DEFAULT);
						String text = "";
						try {
							text = new String(data, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						params.putString("description", text);
					}
					else
					if (tokens[n].compareToIgnoreCase("caption") == 0)
					{
						byte[] data = Base64.decode(tokens[n+1], Base64.DEFAULT);
						String text = "";
						try {
							text = new String(data, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						params.putString("caption", text);
					}
					else
					if (tokens[n].compareToIgnoreCase("picture") == 0)
					{
						byte[] data = Base64.decode(tokens[n+1], Base64.DEFAULT);
						String text = "";
						try {
							text = new String(data, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						params.putString("picture", text);
					}
					else
					if (tokens[n].compareToIgnoreCase("name") == 0)
					{
						byte[] data = Base64.decode(tokens[n+1], Base64.DEFAULT);
						String text = "";
						try {
							text = new String(data, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						params.putString("name", text);
					}
				}
					
				WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(s_activity, Session.getActiveSession(),params )).setOnCompleteListener(new WebDialog.OnCompleteListener() {
						     
							@Override
					public void onComplete(Bundle values,FacebookException error) 
					{
							          // A result with no error and no post_id is reported as a
							          // cancel.
							          if (error == null) 
							          {
									            final String postId = values.getString("post_id");
									            
										            if (postId != null) 
										            {
										            	postSuccess(postId);
										            }
										            else
										            {
										            	postCanceled();
										            }
									          } 
										          else
										          {
											            // Only the SDK's cancel exception counts as a
											            // cancel; every other error is reported as a
											            // failure.
											            if (error instanceof FacebookOperationCanceledException) 
											            {
											            	postCanceled();
											            }
											            else 
											            {
											            	postFailed();
											            }
											          }
									
						}
									      
						}).build();
								      
								feedDialog.show();
					
				}});
				result = "True";
			}
		}
		
				// Commands that match no prefix return "False".
				return result;
	}
	
	/**
	 * The remaining lifecycle hooks only defer to the base class; session callbacks are managed in
	 * onStart and onStop.
	 */
	@Override
	public void onDestroy()
	{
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
	 
}
