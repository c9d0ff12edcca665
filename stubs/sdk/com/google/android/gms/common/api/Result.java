package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services: the outcome of a call to the services.
 */
public interface Result
{
	Status getStatus();
}
