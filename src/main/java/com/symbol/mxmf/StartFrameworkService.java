/*
 * Receives system broadcasts and forwards the relevant ones to MxFrameworkService through explicit
 * startService intents. Boot completion also sets the service's static flag directly. A package
 * removal is forwarded with the package name unless the package is being replaced. Every other
 * action is only logged.
 */
package com.symbol.mxmf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartFrameworkService extends BroadcastReceiver
{
    private static final String sTAG = "StartFrameworkService";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        
        // Actions are compared ignoring case.
        if (action.compareToIgnoreCase("android.intent.action.BOOT_COMPLETED") == 0)
        {
            // Setting the static field directly lets waitForBootComplete see boot completion even
            // before the forwarded intent reaches onStartCommand.
            MxFrameworkService.bootComplete = true;
            Intent intentToMxFrameworkService = new Intent();
            intentToMxFrameworkService.setComponent(new ComponentName("com.symbol.mxmf",
                    "com.symbol.mxmf.MxFrameworkService"));
            intentToMxFrameworkService.putExtra("BOOT_COMPLETE", true);

            context.startService(intentToMxFrameworkService);
            Log.i(sTAG, "[MXMF] received: [android.intent.action.BOOT_COMPLETED], intentToMxFrameworkService = "
                    + intentToMxFrameworkService);

        } else if (action.compareToIgnoreCase("android.intent.action.PACKAGE_REMOVED") == 0)
        {
            // EXTRA_REPLACING is true when the removal is part of an update, which this receiver
            // does not forward.
            boolean bPackageReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            Log.i(sTAG, "[MXMF] received: [android.intent.action.PACKAGE_REMOVED], bPackageReplacing = "
                    + bPackageReplacing);

            // For a "package:" data URI, the scheme-specific part is the package name, for example
            // "package:com.example.app" gives "com.example.app".
            String sNewRemovedPackage = intent.getData().getSchemeSpecificPart();

            if (!bPackageReplacing)
            {
                // We will not process here, instead sent intent to Service: "com.symbol.mxmf.MxFrameworkService"
                Log.i(sTAG, "[MXMF] package removed: " + sNewRemovedPackage + ", send intent to MXMF");
                
                Intent intentToMxFrameworkService = new Intent();
                intentToMxFrameworkService.setComponent(new ComponentName("com.symbol.mxmf",
                        "com.symbol.mxmf.MxFrameworkService"));
                intentToMxFrameworkService.putExtra("PACKAGE_REMOVED", sNewRemovedPackage);                
                context.startService(intentToMxFrameworkService);
                Log.i(sTAG, "[MXMF] package removed: " + sNewRemovedPackage + ", info sent down to MXMF further processing ...");
                
            } else
            {
                Log.i(sTAG, "[MXMF] package replaced: " + sNewRemovedPackage);
            }

        } else if (action.compareToIgnoreCase("REQUEST_TO_ACCESS_MX_MANAGEMENT_FRAMEWORK") == 0)
        {
            Log.i(sTAG, "[MXMF] received: [REQUEST_TO_ACCESS_MX_MANAGEMENT_FRAMEWORK], This Implicit Intent is *NOT* supported !");            
        } else
        {
            Log.i(sTAG, "[MXMF] Intent received but no need to process: [" + intent.getAction() + "]");
        }
    }

}
