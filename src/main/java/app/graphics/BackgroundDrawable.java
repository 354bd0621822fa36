package app.graphics;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A screen background decoded from a bitmap resource and repeated over the view. release frees
 * the bitmap when the screen goes away.
 */
public class BackgroundDrawable extends BitmapDrawable {

    public BackgroundDrawable(Context context, View view, int drawableId) {
        super(context.getResources(), BitmapFactory.decodeResource(context.getResources(), drawableId));
        setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    /** Removes the view's BackgroundDrawable, if it has one, and recycles its bitmap. */
    public static void release(View view) {
        Drawable background = view.getBackground();
        if (!(background instanceof BackgroundDrawable))
            return;
        view.setBackgroundDrawable(null);
        ((BackgroundDrawable) background).getBitmap().recycle();
    }
}
