/*
 * Carries the result of binding a CSP service back to MxFrameworkHelper. On connect it stores the
 * proxy in the helper's shared mxCspService field while holding the helper's serviceLock, then
 * signals serviceReady so a thread waiting on that condition resumes and reads the field.
 */
package com.symbol.mxmf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * The connection behind MxFrameworkHelper.bindCSP: hands the connected CSP to the helper and
 * wakes its getCSPService.
 */
class MxServiceConnection implements ServiceConnection {
    private static final String TAG = "MxFrameworkHelper";

    final MxFrameworkHelper helper;

    MxServiceConnection(MxFrameworkHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        helper.serviceLock.lock();
        try {
            // queryLocalInterface returns null for a binder from another process, so waiters can
            // be woken while mxCspService is still null.
            helper.mxCspService = (CspManagerProxy) iBinder.queryLocalInterface(CspManagerProxy.DESCRIPTOR);
            if (DebugFlags.debug)
                Log.d(TAG, "onServiceConnected: " + componentName + " mMxCSPService=" + helper.mxCspService);
            helper.serviceReady.signalAll();
        } finally {
            helper.serviceLock.unlock();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        helper.mxCspService = null;
        if (DebugFlags.debug)
            Log.d(TAG, "onServiceDisconnected: " + componentName);
    }
}
