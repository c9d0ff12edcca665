package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK (no Tapjoy server here): told of currency the user earned.
 */
public interface TJEarnedCurrencyListener
{
	void onEarnedCurrency(String currencyName, int amount);
}
