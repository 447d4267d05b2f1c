package com.garvarix.asc.rotate;

/** Rotation directions of the vertical button and label. */
public interface RotateConstants
{
    /** No rotation. */
    int NO_ROTATION = 1;

    /** Rotated by -90 degrees (text reads bottom to top). */
    int ROTATE_LEFT = 2;

    /** Rotated by 90 degrees (text reads top to bottom). */
    int ROTATE_RIGHT = 4;
}
