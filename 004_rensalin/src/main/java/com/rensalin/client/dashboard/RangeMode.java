/*
 * The span kinds the navigation bar and the range resolver switch between.
 */
package com.rensalin.client.dashboard;

/** Time-range mode. */
public enum RangeMode
{
    LIVE,
    DAY,
    WEEK,
    MONTH,
    ALL
}
