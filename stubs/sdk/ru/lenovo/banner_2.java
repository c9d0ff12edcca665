package ru.lenovo;

import android.app.Activity;

/**
 * Stand-in for the Lenovo store banner: that store is not here, so there is nothing to show.
 */
public class banner_2
{
	public static void lenovo(Activity activity)
	{
	}
}
