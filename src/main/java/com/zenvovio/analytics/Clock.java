/*
 * Gives the current time in milliseconds through one interface, so the source of event timestamps
 * can be swapped.
 */
package com.zenvovio.analytics;

interface Clock {
    long currentTimeMillis();
}
