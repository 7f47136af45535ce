/*
 * Two process-wide static fields that callers read and write directly.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

/** The state of the transition into a screen, reset when a dashboard opens one. */
public class TransitionState {

    static boolean active;

    static int step;
}
