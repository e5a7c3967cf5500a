/*
 * Counts down toward a time-out that declares the framework ready. At finish it sets the shared
 * bInitDone flag and broadcasts the ready action with the milliseconds elapsed since lCreateTime,
 * while each tick stops the timer early once bInitDone is already true.
 */
package com.symbol.mxmf;

import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;

/**
 *  On time out, marks the framework as initialized and broadcasts that MXMF is ready.
 */
class ReadyCountDownTimer extends CountDownTimer {
	final MxFrameworkService service;
	ReadyCountDownTimer(MxFrameworkService service, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.service = service;
	}

	@Override
	public void onFinish() {
		MxFrameworkService.bInitDone = true;

		if(DebugFlags.info)
			Log.i("MxFrameworkService", "onCreate: CountDownTimer time out: MxFrameworkService.bInitDone="+MxFrameworkService.bInitDone);

		// announce that MXMF is ready
		Intent iMxMFIsReady = new Intent();
		iMxMFIsReady.putExtra("TimeUsedToBeReady", System.currentTimeMillis() - MxFrameworkService.lCreateTime);
		iMxMFIsReady.setAction("com.symbol.mxmf.intent.MX_FRAMEWORK_SERVICE_IS_READY");
		service.sendBroadcast(iMxMFIsReady);

		Log.i("MxFrameworkService", "[MXMF]  MxFrameworkService TO: MXMF is ready!!! "+ (System.currentTimeMillis()-MxFrameworkService.lCreateTime)+" BOOT_COMPLETE: "+MxFrameworkService.bootComplete);

	}

	@Override
	public void onTick(long millisUntilFinished) {
		if(DebugFlags.info)
			Log.i("MxFrameworkService", "onCreate: ################### CountDownTimer: millisInFuture="+millisUntilFinished);

		// Cancelling here means onFinish never runs, so this timer sends no ready broadcast when
		// bInitDone was set elsewhere before the time-out.
		if(true == MxFrameworkService.bInitDone) {
			cancel();
		}
	}

}
