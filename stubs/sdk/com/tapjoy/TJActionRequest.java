package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK: a purchase or reward request from shown content; the stand-in's
 * content makes none.
 */
public interface TJActionRequest
{
}
