/*
 * Checks, on a background thread, whether the plug-in CSP registration has been recorded before,
 * then starts the persist manager service. It first queries the registered CSPs through the
 * service, and that answer becomes the task result. It then reads the DoneCSPRegistration flag
 * from the private MMFW_Prefs preferences. On the first run it sets the flag and starts the
 * service for a re-apply; on later runs it may first cancel the shared ready countdown timer. Both
 * paths call waitForBootComplete before startService.
 */
package com.symbol.mxmf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

class CspRegistrationTask extends AsyncTask<String, Void, String> {
    final MxFrameworkService service;
    CspRegistrationTask(MxFrameworkService service) {
        this.service = service;
    }
    
    /**
     * The arguments are ignored; the query uses the service's static sQueryRegisteredCSPs string.
     */
    protected String checkCspRegistration(String... sCspInfo) {
        String sResult = service.getRegisteredCsps(MxFrameworkService.sQueryRegisteredCSPs);
        //record the csp registration
        SharedPreferences prefs = service.getSharedPreferences("MMFW_Prefs",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        boolean bIsCSPRegistrationDone = prefs.getBoolean("DoneCSPRegistration", false);

        if (DebugFlags.debug)
            Log.d("MxFrameworkService", "mGetRegisteredCSPAsyncTask: doInBackground: *Plug-in* CSPs registered before? bIsCSPRegistrationDone = "+bIsCSPRegistrationDone);

        // do actual re-apply here by sending intent to persistMgr
        if(bIsCSPRegistrationDone==false)  {
            // The flag is committed before the re-apply is started, so every later run takes the
            // else branch even if the re-apply does not succeed.
            editor.putBoolean("DoneCSPRegistration", true);//changes the states
            editor.commit();

            if (DebugFlags.info)
                Log.i("MxFrameworkService", "mGetRegisteredCSPAsyncTask: doInBackground: send intent to persistMgr for re-apply ! "+(System.currentTimeMillis()-MxFrameworkService.lCreateTime));
            Log.i("MxFrameworkService", "[MXMF]  MxFrameworkService CSPs registration done!  Time to do RE-APPLY ..."+(System.currentTimeMillis()-MxFrameworkService.lCreateTime));
            service.waitForBootComplete();

            Intent bindServiceIntent = new Intent();
            bindServiceIntent.setComponent(new ComponentName("com.symbol.mxmf.csp.persistmgr", "com.symbol.mxmf.csp.persistmgr.MxPersistCSPService"));
            service.startService(bindServiceIntent);
        } 
        else {// CSP registration done!
            // stop the timer once boot has completed
            if( MxFrameworkService.bootComplete){
                // The timer is cancelled only when boot has already completed and the device is
                // not low-RAM; otherwise it keeps running to its own finish or tick check.
                if(!service.isLowRamDevice){
                    MxFrameworkService.countDownTimer.cancel();//STOP Timer
                }
            } 

            // bootComplete is read for the timer check before this wait, so a run that begins
            // before boot completes leaves the timer alone.
            service.waitForBootComplete();//WAIT FOR BOOT COMPLETED


            //START MxPersistMgr Service
            Intent bindServiceIntent = new Intent();
            bindServiceIntent.setComponent(new ComponentName("com.symbol.mxmf.csp.persistmgr", "com.symbol.mxmf.csp.persistmgr.MxPersistCSPService"));
            service.startService(bindServiceIntent);

            Log.i("MxFrameworkService", "[MXMF]  MxFrameworkService PR: MXMF is ready!! "+(
                    System.currentTimeMillis()-MxFrameworkService.lCreateTime)+" BOOT_COMPLETE: "+MxFrameworkService.bootComplete);
        }

        if (DebugFlags.debug||DebugFlags.info)
            Log.i("MxFrameworkService", "onCreate: mGetRegisteredCSPAsyncTask() is done! ");
        return sResult;
    }

    protected String doInBackground(String... sCspInfo) {
        return checkCspRegistration(sCspInfo);
    }

}
