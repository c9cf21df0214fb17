package com.raldefen.common.core.utils;

/**
 * How the wait between two runs is worked out. See Dtils.getDelay.
 */
public enum DelayType {
	none, fixed, random, exponential;
}
