// Stand-in for apng-view's ApngListener: told when a displayed image's plays have ended.
package com.github.sahasbhop.apngview.assist;

import com.github.sahasbhop.apngview.ApngDrawable;

public interface ApngListener {

    void onAnimationEnd(ApngDrawable apngDrawable);
}
