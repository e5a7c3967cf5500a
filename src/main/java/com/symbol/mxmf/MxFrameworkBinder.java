package com.symbol.mxmf;

import android.os.Binder;

import java.util.Map;

/**
 * The binder MxFrameworkService hands out to its callers.
 */
public abstract class MxFrameworkBinder extends Binder {

    public abstract String processXml(String requestXML);

    public abstract String processXml(String requestXML, Map extra);

    public abstract String getValue(String key);
}
