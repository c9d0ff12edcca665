package com.tapjoy;

import java.util.Hashtable;

/**
 * Stand-in for the Tapjoy SDK: the options given to connect; the defaults set none.
 */
public final class TapjoyConnectFlag
{
	public static final Hashtable<String, Object> CONNECT_FLAG_DEFAULTS = new Hashtable<String, Object>();

	private TapjoyConnectFlag() {}
}
