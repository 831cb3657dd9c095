/*
 * Holds a numeric kind and two untyped values, then on run casts the values and passes them to one
 * static call chosen by kind: kind 3 animates controls for a view and activity, kind 4 encrypts a
 * keystore string with a callback.
 */
package app.tasks;

import android.app.Activity;
import android.view.View;
import com.galrezo.cordova.plugins.mkEXO.LayoutProvider;
import com.galrezo.cordova.plugins.mkEXO.Plugin;
import org.apache.cordova.CallbackContext;

public final class PairRunnable implements Runnable {

    @Override
    public final void run() {
        // Kinds other than 3 or 4 make run do nothing; a value of the wrong type for its kind
        // throws ClassCastException at the cast.
        switch (kind) {
            case 3:
            		LayoutProvider.animateControlsIn((View) target, (Activity) argument);
			return;
            case 4:
            		Plugin.encryptKeystore((String) target, (CallbackContext) argument);
			return;
        }
    }

    public final Object target;
    public final Object argument;
    public final int kind;

	/**
	 * kind is the second constructor argument, between target and argument.
	 */
	public PairRunnable(Object target, int kind, Object argument) {
		this.kind = kind;
		this.target = target;
		this.argument = argument;
	}
}
