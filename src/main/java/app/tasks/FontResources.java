/*
 * Holds shared state and helpers for themed colors and font-load callbacks. It declares a lock
 * object, a weak-keyed cache from a Resources and Theme pair to a SparseArray of ThemedColor, and
 * a per-thread TypedValue. ResultCallback delivers results on the main thread through a Handler,
 * and ColorHelper calls the theme-aware Resources getters.
 */
package app.tasks;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.Objects;
import java.util.WeakHashMap;

public final class FontResources
{
    public static final Object lock = new Object();
    /**
     * Keys are held weakly, so an entry can go once its ResourcesKey is no longer strongly
     * reachable elsewhere. WeakHashMap is not synchronized on its own.
     */
    public static final WeakHashMap<ResourcesKey, SparseArray<ThemedColor>> cache =
            new WeakHashMap(0);
    /**
     * Each thread has its own slot. With no initial value, get returns null until that thread sets
     * one.
     */
    public static final ThreadLocal<TypedValue> typedValue = new ThreadLocal();

    public static final class ThemedColor
    {
        public final ColorStateList colorStateList;
        public final Configuration configuration;
        public final int themeHash;

        public ThemedColor(ColorStateList colorStateList, Configuration configuration, Resources.Theme theme)
        {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
            // Only the theme's hash is kept, with 0 standing for no theme, so the entry does not
            // hold the theme itself.
            this.themeHash = (theme == null ? 0 : theme.hashCode());
        }
    }

    public static abstract class ResultCallback
    {
        public abstract void onFontLoaded(Typeface typeface);

        public final void notifySuccess(Typeface typeface)
        {
            // Each call creates a new Handler on the main looper. The result is posted and arrives
            // asynchronously, even when the caller is already on the main thread.
            new Handler(Looper.getMainLooper())
                    .post(new DispatchRunnable(0, this, typeface));
        }

        // Posts a task to the main thread that does nothing visible
        public final void notifyMainThread()
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                public void run()
                {
                    ResultCallback.this.getClass();
                }
            });
        }
    }

    public static final class ResourcesKey
    {
        public final Resources resources;
        public final Resources.Theme theme;

        public ResourcesKey(Resources resources, Resources.Theme theme)
        {
            this.resources = resources;
            this.theme = theme;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if ((o == null) || (getClass() != o.getClass()))
                return false;
            ResourcesKey that = (ResourcesKey) o;
            // resources must be non-null because equals is called on it directly. theme may be
            // null, and two null themes compare equal. hashCode uses the same two fields, so equal
            // keys hash alike.
            return (this.resources.equals(that.resources)) && (Objects.equals(this.theme, that.theme));
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(new Object[] { this.resources, this.theme });
        }
    }

    public static final class ColorHelper
    {
        public static ColorStateList getColorStateList(Resources resources, int id, Resources.Theme theme)
        {
            // Both helpers resolve the id against the given theme, using Resources overloads that
            // exist from API level 23.
            return resources.getColorStateList(id, theme);
        }

        public static int getColor(Resources resources, int id, Resources.Theme theme)
        {
            return resources.getColor(id, theme);
        }
    }
}
