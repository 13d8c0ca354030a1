/*
 * An enum with two constants, START and END, with ordinals 0 and 1.
 */
package com.dorrolia.scorchedarchitect.port;

public enum TickPhase {
    START,
    END
}
