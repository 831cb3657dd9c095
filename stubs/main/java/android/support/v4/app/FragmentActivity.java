/* Stand-in for the Android support library's FragmentActivity (android.support.v4, not served by any
   registry reached here). Glide 3.8.0's public Glide.with(...) overloads name it, so javac needs the
   class to choose Glide.with(Activity); nothing in the app uses it. */
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
