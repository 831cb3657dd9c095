/* Stand-in for Glide 3's ImageViewTarget, as the view target the transitions in ui/transition animate
 * (Glide 3.8.0 is served): the view they read, and Glide's GlideAnimation.ViewAdapter over it, so that
 * Glide's own animations run on it. */
package binding;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.animation.GlideAnimation;

public class ViewTarget implements GlideAnimation.ViewAdapter {
    public final View view;

    public ViewTarget(View view) {
        this.view = view;
    }

    @Override
    public View getView() {
        return view;
    }

    /** The drawable the view shows now; null when it shows none or is no ImageView. */
    @Override
    public Drawable getCurrentDrawable() {
        return view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
    }

    @Override
    public void setDrawable(Drawable drawable) {
        ((ImageView) view).setImageDrawable(drawable);
    }
}
