package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK (no Tapjoy server here): the answer to connect.
 */
public interface TJConnectListener
{
	void onConnectSuccess();

	void onConnectFailure();
}
