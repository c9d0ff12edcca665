package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services: the stand-in itself is the services app, so it is present.
 */
public final class GooglePlayServicesUtil
{
	private GooglePlayServicesUtil() {}

	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}
}
