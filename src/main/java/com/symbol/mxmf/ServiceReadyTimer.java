/*
 * Acts as a fallback readiness timer for the framework service, sharing the static bInitDone flag
 * and lCreateTime with RegisteredCspTask. Ticks poll the flag and stop the countdown once init is
 * done. Expiry forces readiness and broadcasts the ready intent.
 */
package com.symbol.mxmf;

import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;

class ServiceReadyTimer extends CountDownTimer {
    private final MxFrameworkService service;

    ServiceReadyTimer(MxFrameworkService mxFrameworkService, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        service = mxFrameworkService;
    }

    @Override
    public void onFinish() {
        // On timeout, init is declared done whether or not CSP registration finished.
        MxFrameworkService.bInitDone = true;
        
        if (DebugFlags.info) Log.i("MxFrameworkService", "onCreate: " + "CountDownTimer time out: MxFrameworkService.bInitDone=" + MxFrameworkService.bInitDone);
        
        Intent intentMmfwReady = new Intent();
        intentMmfwReady.putExtra("TimeUsedToBeReady", (System.currentTimeMillis() - MxFrameworkService.lCreateTime));
        intentMmfwReady.setAction("com.symbol.mxmf.intent.MX_FRAMEWORK_SERVICE_IS_READY");
        service.sendBroadcast(intentMmfwReady);
        
        Log.i("MxFrameworkService",  "[MXMF]  MxFrameworkService TO: MXMF is ready!!! " + (System.currentTimeMillis() - MxFrameworkService.lCreateTime) + " BOOT_COMPLETE: " + MxFrameworkService.bootComplete);
    }

    @Override
    public void onTick(long millisInFuture) {
        if (DebugFlags.info) Log.i("MxFrameworkService", "onCreate: " + "################### CountDownTimer: millisInFuture=" + millisInFuture);
        
        // Once bInitDone is set elsewhere, the next tick cancels the timer, so onFinish does not
        // send a second ready broadcast. With a 1000 ms interval, that happens within about a
        // second.
        if ( true == MxFrameworkService.bInitDone ) {
            cancel();
        }
    }
}
