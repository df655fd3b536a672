package app.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * The application base: keeps the process-wide Context for code that has none at hand.
 */
public abstract class AppContext extends Application {

    private static AppContext context;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Context get() {
        return context;
    }

    /** Tells the app of an event (net.renvatec's connection errors): a broadcast of this action with one extra. */
    public static void sendEvent(String action, String key, String value) {
        get().sendBroadcast(new Intent(action).putExtra(key, value).setPackage(get().getPackageName()));
    }

    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            mainHandler.post(runnable);
    }

    @Override
    public void onCreate() {
        context = this;
        super.onCreate();
    }
}
