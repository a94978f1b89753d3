/*
 * Stand-in for the outside point-set fitting library's progress callback (the library can't be
 * had here).
 */
package com.planmeca.jicp;

import javax.vecmath.Matrix4d;

public interface IFittingReporter {

    /** After each iteration: the transform found so far and its mean squared error. */
    void reportIntermediateResult(int iterations, double mse, Matrix4d offset);

    /** Once, when fitting ends other than by cancel. */
    void reportFinalResult(int iterations, double mse, Matrix4d offset);
}
