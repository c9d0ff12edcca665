package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

import standin.Trace;

/**
 * Stand-in for Google Play services (not on this host): a client that signs the player in. The
 * sign-in always succeeds, reported to the callbacks on the main thread.
 */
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

	private final List<ConnectionCallbacks> m_callbacks;
	private final String m_apis;
	private boolean m_bConnected;
	private boolean m_bConnecting;

	private GoogleApiClient(List<ConnectionCallbacks> callbacks, String apis)
	{
		m_callbacks = callbacks;
		m_apis = apis;
	}

	public void connect()
	{
		if (m_bConnected || m_bConnecting)
			return;

		m_bConnecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override public void run()
			{
				if (!m_bConnecting)
					return;

				m_bConnecting = false;
				m_bConnected = true;
				Trace.line("GoogleApiClient connected " + m_apis);

				for (ConnectionCallbacks callbacks : m_callbacks)
					callbacks.onConnected(null);
			}
		});
	}

	public void disconnect()
	{
		m_bConnecting = false;

		if (m_bConnected)
			Trace.line("GoogleApiClient disconnected");

		m_bConnected = false;
	}

	public boolean isConnected()
	{
		return m_bConnected;
	}

	public static final class Builder
	{
		private final List<ConnectionCallbacks> m_callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<Object> m_apis = new ArrayList<Object>();

		public Builder(Context context)
		{
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			m_callbacks.add(callbacks);
			return this;
		}

		/**
		 * The listener is dropped, so no failure is ever reported, whereas the real client calls
		 * it when sign-in fails or needs a resolution.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			return this;
		}

		public Builder addApi(Api api)
		{
			m_apis.add(api);
			return this;
		}

		public Builder addScope(Scope scope)
		{
			m_apis.add(scope);
			return this;
		}

		/**
		 * The real Builder refuses to build with no API added; this one builds with none.
		 */
		public GoogleApiClient build()
		{
			return new GoogleApiClient(new ArrayList<ConnectionCallbacks>(m_callbacks), m_apis.toString());
		}
	}
}
