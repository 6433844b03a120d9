// Stand-in for android.support.multidex.MultiDexApplication (support-multidex is not served): the JVM needs no multidex.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
