/*
 * The two kinds of stage light: a laser or a disco ball.
 */
package com.example.stagebox.light;

public enum StageLightType {
    LASER,
    DISCO_BALL
}
