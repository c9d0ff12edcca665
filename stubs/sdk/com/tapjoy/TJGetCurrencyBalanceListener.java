package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK (no Tapjoy server here): the answer to a balance request.
 */
public interface TJGetCurrencyBalanceListener
{
	void onGetCurrencyBalanceResponse(String currencyName, int balance);

	void onGetCurrencyBalanceResponseFailure(String error);
}
