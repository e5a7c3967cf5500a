/*
 * Runs the service's CSP registration update off the main thread. The first argument passed to
 * execute goes to updateCspRegistration, and that call's result string becomes the task's result,
 * logged before and after.
 */
package com.symbol.mxmf;

import android.os.AsyncTask;
import android.util.Log;

class CspManagerUpdateTask extends AsyncTask<String, Void, String> {
    final MxFrameworkService service;
    CspManagerUpdateTask(MxFrameworkService service) {
        this.service = service;
    }
    
    /**
     * Needs at least one argument; only sCspInfo[0] is used, and the rest are ignored.
     */
    protected String updateCspMgrRegistration(String... sCspInfo) {
        Log.i("MxFrameworkService", "onStartCommand: mUpdateCspMgrRegistrationAsyncTask() sCspInfo[0]="+sCspInfo[0]);
        String sResult = service.updateCspRegistration(sCspInfo[0]);
        Log.i("MxFrameworkService", "onStartCommand: mUpdateCspMgrRegistrationAsyncTask() is done! sResult="+sResult);
        return sResult;
    }
    
    protected String doInBackground(String... sCspInfo) {
        return updateCspMgrRegistration(sCspInfo);
    }
    
}
