/*
 * Decides in the background, once the service has started, whether plug-in CSP registration has
 * already run. A flag in the "MMFW_Prefs" shared preferences chooses the path. On the first run it
 * sets the flag and starts the persist-manager service for a re-apply. On later runs it marks init
 * done, cancels the shared timer and broadcasts the framework-ready intent itself. Either way, the
 * registered-CSP string fetched from the service becomes the task's result.
 */
package com.symbol.mxmf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

class RegisteredCspTask extends AsyncTask {
    private final MxFrameworkService service;

    RegisteredCspTask(MxFrameworkService mxFrameworkService) {
        super();
        service = mxFrameworkService;
    }

    protected String checkCspRegistration(String... urls) {
        String RequestedCsps = null;
        Intent intentMmfwReady = null;

        // This is fetched before the flag check so that both branches return it.
        RequestedCsps = service.getRegisteredCsps(MxFrameworkService.sQueryRegisteredCSPs);

        SharedPreferences prefs = service.getSharedPreferences("MMFW_Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();

        // The default of false means a fresh install with no stored key takes the first-run
        // branch.
        boolean bIsCSPRegistrationDone = prefs.getBoolean("DoneCSPRegistration", false);
        
        if (DebugFlags.debug) Log.d("MxFrameworkService", "mGetRegisteredCSPAsyncTask: " + "doInBackground: *Plug-in* CSPs registered before? bIsCSPRegistrationDone = " + bIsCSPRegistrationDone);

        if (bIsCSPRegistrationDone == false)
        {
            // commit() writes synchronously, so the flag is stored before the re-apply starts and
            // the next start takes the else branch.
            e.putBoolean("DoneCSPRegistration", true);
            e.commit();

            if (DebugFlags.info) Log.i("MxFrameworkService", "mGetRegisteredCSPAsyncTask: " + "doInBackground: send intent to persistMgr for re-apply ! " + (System.currentTimeMillis() - MxFrameworkService.lCreateTime));
            Log.i("MxFrameworkService",  "[MXMF]  MxFrameworkService CSPs registration done!  Time to do RE-APPLY ..." + (System.currentTimeMillis() - MxFrameworkService.lCreateTime));

            // This branch neither sets bInitDone nor cancels the timer, so the ready broadcast is
            // left to other code such as ServiceReadyTimer.onFinish.
            service.waitForBootComplete();
            
            Intent listIntent = new Intent();
            listIntent.setComponent(new ComponentName("com.symbol.mxmf.csp.persistmgr", "com.symbol.mxmf.csp.persistmgr.MxPersistCSPService"));
            service.startService(listIntent);
        }
        else
        {
            // registration was done before: stop the timer and send MxMF ready intent
            MxFrameworkService.bInitDone = true;
            // This branch sends the ready broadcast itself, so the shared timer's countdown is
            // stopped here.
            MxFrameworkService.countDownTimer.cancel();
            
            intentMmfwReady = new Intent();
            // The value is milliseconds since lCreateTime. For example, created at 1000 and now
            // 4500 gives 3500.
            intentMmfwReady.putExtra("TimeUsedToBeReady", (System.currentTimeMillis() - MxFrameworkService.lCreateTime));
            intentMmfwReady.setAction("com.symbol.mxmf.intent.MX_FRAMEWORK_SERVICE_IS_READY");
            service.sendBroadcast(intentMmfwReady);
            
            Log.i("MxFrameworkService",  "[MXMF]  MxFrameworkService PR: MXMF is ready!! " + (System.currentTimeMillis() - MxFrameworkService.lCreateTime) + " BOOT_COMPLETE: " + MxFrameworkService.bootComplete);
        }

        if (DebugFlags.debug || DebugFlags.info ) Log.i("MxFrameworkService", "onCreate: " + "mGetRegisteredCSPAsyncTask() is done! ");

        return RequestedCsps;
    }

    @Override
    protected Object doInBackground(Object[] urls) {

        // The varargs array is cast to String[] and handed on, and the returned String becomes the
        // task's Object result.
        return checkCspRegistration((String[])urls);
    }
}
