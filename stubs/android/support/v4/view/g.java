// Stand-in for the support library's shortened helper that shows refresh progress on a menu item
// (not served by the registries here): b starts the item's icon turning, a stops it and puts the
// icon back.
package android.support.v4.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.view.MenuItem;

import java.util.WeakHashMap;

public final class g {

    private static final WeakHashMap<MenuItem, ObjectAnimator> spinning = new WeakHashMap<>();

    private g() {
    }

    /** Stops the refresh progress on the item. */
    public static void a(MenuItem item) {
        ObjectAnimator animator = spinning.remove(item);
        if (animator != null) {
            animator.cancel();
            item.setIcon(((RotateDrawable) animator.getTarget()).getDrawable());
        }
    }

    /** Shows refresh progress on the item: its icon turns until {@link #a} is called. */
    public static void b(MenuItem item) {
        Drawable icon = item.getIcon();
        if (spinning.containsKey(item) || icon == null) {
            return;
        }
        RotateDrawable rotate = new RotateDrawable();
        rotate.setDrawable(icon);
        rotate.setFromDegrees(0);
        rotate.setToDegrees(360);
        item.setIcon(rotate);

        ObjectAnimator animator = ObjectAnimator.ofInt(rotate, "level", 0, 10000);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
        spinning.put(item, animator);
    }
}
