package com.zalratec.pip.rate;

/**
 * Callback marker for the ad configuration; it declares no methods to implement.
 */
public interface AdListener {
}
