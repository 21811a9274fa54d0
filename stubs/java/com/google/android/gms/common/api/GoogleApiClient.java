// Stand-in for Google Play services' GoogleApiClient: connect() signs in, answering onConnected(null)
// later on the main looper; disconnect() ends it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final GoogleApiClient client;

		public Builder(Context context)
		{
			client = new GoogleApiClient(context);
		}

		public Builder addApi(Api api)
		{
			client.apis.add(api);
			return this;
		}

		public Builder addScope(Scope scope)
		{
			client.scopes.add(scope);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			client.callbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			client.failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build()
		{
			return client;
		}
	}

	public final Context context;
	public final List<Api> apis = new ArrayList<Api>();
	public final List<Scope> scopes = new ArrayList<Scope>();
	public final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
	public final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected;
	private boolean connecting;

	private GoogleApiClient(Context context)
	{
		this.context = context;
	}

	public void connect()
	{
		if (connected || connecting)
			return;
		connecting = true;
		// Unlike Play services, the connection always succeeds on a later main-looper turn, and
		// failure listeners are never called; the added APIs and scopes are only recorded.
		handler.post(new Runnable()
		{
			public void run()
			{
				if (!connecting)
					return;
				connecting = false;
				connected = true;
				for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks))
					c.onConnected(null);
			}
		});
	}

	public void disconnect()
	{
		connected = false;
		connecting = false;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public boolean isConnecting()
	{
		return connecting;
	}
}
