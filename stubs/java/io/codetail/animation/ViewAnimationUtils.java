// Stand-in for the circular-reveal back-port io.codetail.animation.ViewAnimationUtils, which is not served
// here: it hands on to the platform's android.view.ViewAnimationUtils (API 21 and up).
package io.codetail.animation;

import android.animation.Animator;
import android.view.View;

public class ViewAnimationUtils {

    public static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }
}
