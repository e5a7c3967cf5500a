package com.symbol.mxmf;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

/**
 * The interface every CSP service (the CSP manager among them) serves at its binder, attached
 * under DESCRIPTOR.
 */
public interface CspManagerProxy extends IInterface {

    String DESCRIPTOR = "com.symbol.mxmf.CspManagerProxy";

    /**
     * Applies or answers a provisioning document; returns the result document.
     */
    String sendRequest(String requestXml, Map<String, String> extras) throws RemoteException;

    String getProperty(String name) throws RemoteException;
}
