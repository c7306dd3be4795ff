/*
 * Stand-in for ConstraintLayout (com.android.support.constraint:constraint-layout, which no
 * reachable registry serves): the app uses it only as its layout root, so a FrameLayout does.
 */
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Constraints are ignored; children stack as in a FrameLayout.
 */
public class ConstraintLayout extends FrameLayout {

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
