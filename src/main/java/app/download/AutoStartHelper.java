/*
 * Sends the user to manufacturer-specific system screens that control whether the app may start
 * automatically or keep running in the background. Each public entry point checks the device's
 * manufacturer or brand and builds an explicit intent for one vendor settings activity. It passes
 * that intent to showGuideDialog, which goes on only if the activity is installed. The dialog
 * shows a message and a picture explaining what to switch on, and the settings screen opens only
 * after the user presses OK. A true result means the guide dialog was shown, not that the settings
 * screen was reached, and devices from other makers always get false.
 */
package app.download;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import com.braladex.taxi.R;

public class AutoStartHelper
{
    /**
     * Asks the package manager which activities match the intent. An empty list or any exception
     * gives false, which lets callers fall back to another component instead of failing later in
     * startActivity.
     */
    private static boolean isIntentResolvable(Activity context, Intent intent)
    {
        try
        {
            PackageManager pm = context.getPackageManager();

            List<ResolveInfo> listApp = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            return listApp.size() > 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only the two brand names in the first check are handled; for any other device nothing is
     * shown and false is returned.
     */
    public static boolean openBackgroundSettings(Activity context)
    {
        try
        {
            if (isManufacturer("xiaomi") || isManufacturer("redmi"))
                return openMiuiPowerKeeper(context);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    private static boolean openMiuiPowerKeeper(Activity context)
    {
        Intent intent = new Intent();
        // The extras pass this app's package name and display label to the target activity.
        intent.setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        intent.putExtra("package_name", context.getPackageName());
        intent.putExtra("package_label", context.getString(R.string.app_name));
        return showGuideDialog(context, intent, R.string.autostart_background_message, R.drawable.autostart_background);
    }

    public static boolean openAutoStartSettings(Activity context)
    {
        try
        {
            if (isManufacturer("xiaomi") || isManufacturer("redmi"))
                return openMiuiAutoStart(context);

            if (isManufacturer("huawei"))
                return openHuaweiStartup(context);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    private static boolean openHuaweiStartup(Activity context)
    {
        Intent intent = new Intent();
        // Two component names are tried in order: if the first is not installed, the second is
        // checked, and false results only when neither resolves.
        intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        if (showGuideDialog(context, intent, R.string.autostart_startup_message, R.drawable.autostart_startup))
            return true;
        Intent intent2 = new Intent();
        intent2.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        return showGuideDialog(context, intent2, R.string.autostart_startup_message, R.drawable.autostart_startup);
    }

    private static boolean openMiuiAutoStart(Activity context)
    {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        return showGuideDialog(context, intent, R.string.autostart_miui_autostart_message, R.drawable.autostart_miui_autostart);
    }

    private static boolean isManufacturer(String name)
    {
        // Matches case-insensitively against either Build.MANUFACTURER or Build.BRAND, so a device
        // reporting the name in only one of them still counts.
        return (name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND));
    }

    private static boolean showGuideDialog(final Activity context, final Intent intent, int message, int imageId)
    {
        if (!isIntentResolvable(context, intent))
            return false;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = context.getLayoutInflater();
        // Inflated without a parent because the builder attaches the view as the dialog's content.
        final View layout = inflater.inflate(R.layout.autostart_dialog, null);

        TextView txtMessage = layout.findViewById(R.id.text);
        txtMessage.setText(message);

        ImageView imageView = layout.findViewById(R.id.image);
        imageView.setImageResource(imageId);

        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                startSettingsActivity(context, intent);
            }
        });
        // The dialog cannot be cancelled, so it closes only through the OK button, which is also
        // the only path that launches the settings activity.
        builder.setCancelable(false);

        builder.show();
        return true;
    }

    private static boolean startSettingsActivity(Activity activity, Intent intent)
    {
        try
        {
            activity.startActivity(intent);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

}
