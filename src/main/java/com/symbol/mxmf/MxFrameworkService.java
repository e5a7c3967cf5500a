/*
 * Runs as a bound Android service. On creation it loads XML and certificate assets, seeds allow
 * lists and a TLC-keyed XML cache through MxFrameworkHelper, starts a readiness countdown, and
 * hands the registered-CSP query to a CspRegistrationTask. Calls to the CSP manager and the access
 * manager follow one pattern: reuse a cached proxy, otherwise bind and fetch it, then call
 * sendRequest or getProperty, with failures logged and turned into null or false. The cache is
 * filled by getRegisteredCsps and updated by checkCspRegistrationResult and by the package-removed
 * path in onStartCommand. Most state is static, so it outlives one service instance, and
 * StartFrameworkService writes bootComplete directly.
 */
package com.symbol.mxmf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.symbol.provisioning.ProvisioningDoc;
import com.symbol.provisioning.xml.ProvisioningParser;
import com.symbol.provisioning.xml.ProvisioningQueries;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * onBind hands out one RequestHandler binder. onStartCommand only reacts to the BOOT_COMPLETE and
 * PACKAGE_REMOVED extras.
 */
public class MxFrameworkService extends Service
{
    static private final String sTAG = "MxFrameworkService";
    
    // API level from which ActivityManager.isLowRamDevice() is available
    private static int sMinLowRamSDK = Build.VERSION_CODES.KITKAT; 
    
    /**
     * Raw AllBuiltInCsps property last read by getRegisteredCsps; null until that call gets past
     * sendRequest and cacheRegisteredCsps.
     */
    static String sAllBuiltInCspsList = null;
    
    
    /**
     * Query document read from the CspMgr_char_query.xml asset in onCreate and given to the
     * registration task as its only argument.
     */
    static String sQueryRegisteredCSPs = null;
    /**
     * CspMgr registration XML from the CspMgr.xml asset. It is cached under "CspMgr" at startup
     * and reused by updateCspRegistration as the template it rewrites into an unregister request.
     */
    private static String sCSPManagerXML = null;
    
    /**
     * Key of the certificate in the mxcsp.pem asset. If generating the certificate throws, it
     * keeps its previous value, which is null on the first start in a process.
     */
    static PublicKey publicKey = null;
    
    // Countdown timer to check the Application Readiness
    static CountDownTimer countDownTimer;
    static boolean bInitDone = false;
    static boolean isReadyForApplication = false;
    /**
     * Wall-clock milliseconds of the most recent onCreate.
     */
    static long lCreateTime = 0;
    /**
     * Set to true either by StartFrameworkService on BOOT_COMPLETED or by onStartCommand from the
     * BOOT_COMPLETE extra. Nothing in this code sets it back to false; waitForBootComplete polls
     * it.
     */
    public static boolean bootComplete = false;
    
    /**
     * Left false on releases below sMinLowRamSDK, so those devices always use the file-based
     * timeout.
     */
    boolean isLowRamDevice = false;
    
    /**
     * Static so that getRegisteredCsps, isApplicationAllowed and updateCspRegistration can build
     * MxFrameworkHelper instances with it when they must bind.
     */
    static Context serviceContext;

    /**
     * Built once per service instance with the service itself, and returned to every client by
     * onBind.
     */
    private final MxFrameworkBinder mBinder = new RequestHandler(this);
    
    
    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.i(sTAG, "[MXMF]  MxFrameworkService onCreate: BOOT_COMPLETE: " + bootComplete
                + " XML Parser: " + ProvisioningQueries.getParserVersion());  

        // Assigned before anything else so that later code reading serviceContext sees this
        // instance.
        serviceContext = this;
        lCreateTime = System.currentTimeMillis();

        // readAssetString returns null for a missing or unreadable asset, so each helper call
        // below may receive null.
        String sMxFrameworkBuiltinCsp = readAssetString("MxFrameworkBuiltin");
        if (DebugFlags.verbose || DebugFlags.info)
        {
            Log.i(sTAG, "onCreate: sMxFrameworkBuiltinCsp = " + sMxFrameworkBuiltinCsp);
        }

        // Framework and device allow lists are built from their assets before the CspMgr entry is
        // cached.
        MxFrameworkHelper.createAllowedApplicationListFrameworkBuiltIn(sMxFrameworkBuiltinCsp);

        String sMxDeviceBuiltinCsp = readAssetString("MxDeviceBuiltin");
        if (DebugFlags.verbose || DebugFlags.info)
        {
            Log.i(sTAG, "onCreate: sMxDeviceBuiltinCsp = " + sMxDeviceBuiltinCsp);
        }
        
        MxFrameworkHelper.createAllowedApplicationListDeviceBuiltIn(sMxDeviceBuiltinCsp);

        // Kept in a static field because updateCspRegistration later derives its unregister
        // request from this text.
        sCSPManagerXML = readAssetString("CspMgr.xml");
        if (DebugFlags.verbose || DebugFlags.info)
        {
            Log.i(sTAG, "onCreate: mCSPManagerXML = " + sCSPManagerXML);
        }

        // first creation of map <"CspMgr", CSP_Manager_XML>.
        MxFrameworkHelper.addTlcXmlToCacheTable("CspMgr", sCSPManagerXML);
        
        sQueryRegisteredCSPs = readAssetString("CspMgr_char_query.xml");
        if (DebugFlags.verbose)
        {
            Log.d(sTAG, "onCreate: Prepare query: mQueryRegisteredCSPs = " + sQueryRegisteredCSPs);
        }

        // CertificateFactory for X.509 accepts PEM text with BEGIN/END markers as well as DER, so
        // the raw asset bytes are passed unchanged.
        byte bKeyArray[] = readAssetBytes("mxcsp.pem");

        InputStream in = null;
        CertificateFactory cf;

        try
        {
            in = new ByteArrayInputStream(bKeyArray);
            cf = CertificateFactory.getInstance("X.509");
            publicKey = cf.generateCertificate(in).getPublicKey();
            if (DebugFlags.verbose)
                Log.d(sTAG, "onCreate: Get public key: mPublicKey = " + publicKey);
        } catch (CertificateException ex)
        {
            if (DebugFlags.error)
                Log.e(sTAG, "onCreate: CertificateException = " + ex);
        }

        if (DebugFlags.verbose || DebugFlags.info)
        {
            Log.i(sTAG, "onCreate: starts a countdown timer for Max Wait on init before leting application to access MXMF ...");
        }

        // Low-RAM devices use a fixed 7 minute wait, others read the wait from file.
        if (Build.VERSION.SDK_INT >= sMinLowRamSDK)
        {
            // isLowRamDevice exists only from sMinLowRamSDK onward, which is why the call sits
            // inside the version check.
            ActivityManager mgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            isLowRamDevice = mgr.isLowRamDevice();        	
        }
        long lTimerTick = 0;        
        if(isLowRamDevice) // Low resource devices	
        {
        	lTimerTick = 420000L;	
        } else
        {
        	// Five minutes unless /system/etc/mxmftimeout holds a whole number of minutes; see
        	// readTimeoutFromFile.
        	lTimerTick = readTimeoutFromFile();	
        }        
        
        // countDownTimer is static and survives re-creation of the service in the same process, so
        // any earlier timer is cancelled before it is replaced.
        if (null != countDownTimer)
        {
            countDownTimer.cancel();
        }
        countDownTimer = new ReadyCountDownTimer(this, lTimerTick, 5000L);
        countDownTimer.start();
        isReadyForApplication = DebugFlags.checkDebugFlags();

        // Async task to get registered CSP list
        if (DebugFlags.verbose || DebugFlags.info)
        {
            Log.i(sTAG, "onCreate: starts mGetRegisteredCSPAsyncTask() ...");
        }        
        // Started last, after the CspMgr template is cached and the timer is running.
        CspRegistrationTask registrationTask = new CspRegistrationTask(this);
        registrationTask.execute(sQueryRegisteredCSPs);

        if (DebugFlags.verbose || DebugFlags.info)
        {
            Log.i(sTAG, "onCreate: Done.");
        }

    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }
    
    @Override
    public void onDestroy()
    {
        if (DebugFlags.verbose)
        {
            Log.i(sTAG, "onDestroy: is called.");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (DebugFlags.verbose)
        {
            Log.d(sTAG, "onStartCommand: We do not support unbound service, so do nothing. "
                            + " flags=" + flags + " startId=" + startId + " intent=" + intent);
        }

        String sTlcNameCaseSensitive = null;
        
        // Only ever moves from false to true. Once true, the extra is no longer read, and an
        // intent without the extra leaves the flag false.
        if (bootComplete == false)
        {
            // START_STICKY restarts can deliver a null intent, hence the null checks here and
            // below.
            if (intent != null)
            {
                bootComplete = intent.getBooleanExtra("BOOT_COMPLETE", false);
            }
        }            

        // Process for CSP removed
        if (intent != null && (intent.getStringExtra("PACKAGE_REMOVED") != null))
        {
            Log.i(sTAG, "onStartCommand: PACKAGE_REMOVED: " + intent.getStringExtra("PACKAGE_REMOVED"));
            // The lookup ignores case and returns the name in the case it was cached under, or
            // null when the removed package is not cached. For example, a removal of "abc" matches
            // a cached "ABC" and returns "ABC".
            sTlcNameCaseSensitive = MxFrameworkHelper.isCspRegisteredIgnoreCase(intent.getStringExtra("PACKAGE_REMOVED"));
            if (sTlcNameCaseSensitive != null)
            {
                Log.i(sTAG, "onStartCommand: In MXMF cache table: sTlcNameCaseSensitive = [" + sTlcNameCaseSensitive + "]");
                // Cache entries are dropped before the update task starts, so lookups stop finding
                // this TLC regardless of how that task turns out.
                MxFrameworkHelper.removeCSPServiceFromCacheTables(sTlcNameCaseSensitive);
                new CspManagerUpdateTask(this).execute(sTlcNameCaseSensitive);  
            } else 
            {
                Log.i(sTAG, "onStartCommand: Not in MXMF cache table: " + intent.getStringExtra("PACKAGE_REMOVED"));                
            }
        }
 
        // START_STICKY asks the system to restart the service after it is killed, possibly with a
        // null intent.
        return Service.START_STICKY;
    }

    
    /**
     * Reads an asset line by line, trims each line and joins the lines with no separator. For
     * example, "<a>\n  <b/>" becomes "<a><b/>". Any exception is printed and null is returned.
     */
    private String readAssetString(String sAssetName)
    {
        String sRetString = null;

        try
        {
            BufferedReader inStream = new BufferedReader(new InputStreamReader(getAssets().open(sAssetName)));
            StringBuilder sb = new StringBuilder();
            String sLine;
            
            while ((sLine = inStream.readLine()) != null)
            {
                sb.append(sLine.trim());
            }            
            inStream.close();
        
            sRetString = sb.toString();
            
            if (DebugFlags.verbose)
                Log.d(sTAG, "getXml: >>>>>>>>>>>>>>>sb.toString() = " + sb.toString());            
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return  sRetString;
    }
    
    /**
     * Reads the whole asset into a buffer sized from available(). On IOException it returns null,
     * or a partly filled buffer if the failure happened during read.
     */
    private byte[] readAssetBytes(String sAssetName)
    {
        byte[] buffer = null;
        
        try
        {
            InputStream assetStream = getAssets().open(sAssetName);
            buffer = new byte[assetStream.available()];
            BufferedInputStream bufferedStream = new BufferedInputStream(assetStream);
            bufferedStream.read(buffer, 0, buffer.length);
            bufferedStream.close();     
        } catch (IOException ex)
        {
            // Do nothing for IO Exception
        }
        
        return  buffer;
    }

    /**
     * Gets the CSP manager proxy from the cache or by binding, and sends queryRequest. The reply
     * is used to fill the TLC cache, the encrypt-parameter map and the built-in allow list.
     * Returns the raw reply, or null if binding failed or sendRequest threw; failures after
     * sendRequest are only logged.
     */
    final String getRegisteredCsps(String queryRequest)
    {
        CspManagerProxy serviceCSPManager;
        String registeredCspIntent = null;
        
        serviceCSPManager = MxFrameworkHelper.findMxFrameworkCSPService("CspMgr");
        if (DebugFlags.verbose)
        {
            Log.d(sTAG, "getRegisteredCSPsFromCSPManager: serviceCSPManager = " + serviceCSPManager);
        }
        
        // No cached proxy: bind now. A failed bind returns null at once, and a successful bind may
        // still yield a null proxy, which the branch below handles.
        if (serviceCSPManager == null)
        {
            // Bind to CSP.
            MxFrameworkHelper initCspService = new MxFrameworkHelper(serviceContext);
            boolean success = initCspService.bindCSP("CspMgr");
            
            if (!success)
            {
                if (DebugFlags.error)
                    Log.e(sTAG, "getRegisteredCSPsFromCSPManager: bind to CSP manager failed! ");
                return registeredCspIntent;
            }
            
            serviceCSPManager = initCspService.getCSPService("CspMgr");
        }
        
        if (DebugFlags.verbose)
        {
            Log.d(sTAG, "getRegisteredCSPsFromCSPManager: ### serviceCSPManager = " + serviceCSPManager);
        }
        
        try // To send the request document to CSP Manager.
        {
            if (serviceCSPManager != null)
            {
                Map<String, String> extras = new HashMap<>();

                if (DebugFlags.verbose)
                {
                    Log.d(sTAG, "getRegisteredCSPsFromCSPManager: ### before serviceCSPManager = " + serviceCSPManager);
                }
                
                // Identifies this framework as the caller to the CSP manager.
                extras.put("CallerPackageName", "com.symbol.mxmf");

                // Query registered CSP services from CSP manager.
                registeredCspIntent = serviceCSPManager.sendRequest(queryRequest, extras);
                
                if (DebugFlags.verbose)
                {
                    Log.d(sTAG, "getRegisteredCSPsFromCSPManager: ### after serviceCSPManager = " + serviceCSPManager);
                }

                // Update the registered CSP services after receive the
                // response
                // from CSP manager about the registered CSP services.
                boolean successBuildCacheTable = cacheRegisteredCsps(registeredCspIntent);
                // Cache-building failures are logged only; they do not change the returned reply.
                if (!successBuildCacheTable && DebugFlags.error)
                    Log.e(sTAG, "getRegisteredCSPsFromCSPManager: building <TLC, CSP Services> cache table failed!");

                // The encrypt-parameter map and the built-in list come from two more getProperty
                // calls on the same proxy. A RemoteException in either skips the remaining steps.
                String allCspSettings = serviceCSPManager.getProperty("AllEncryptParms");
                boolean createMapCspTlcToEncryptParms = MxFrameworkHelper.createMapCspTlcToEncryptParms(allCspSettings);
                if (!createMapCspTlcToEncryptParms && DebugFlags.error)
                    Log.e(sTAG, "getRegisteredCSPsFromCSPManager: building <TLC, Encrypt Parms> cache table failed!");
                
                // Stored statically before the allow list is built from it, so the raw list stays
                // readable after the call.
                sAllBuiltInCspsList = serviceCSPManager.getProperty("AllBuiltInCsps");
                MxFrameworkHelper.createAllowedApplicationListDuringInit(sAllBuiltInCspsList);

                if (DebugFlags.verbose || DebugFlags.info)
                {
                    Log.i(sTAG, "getRegisteredCSPsFromCSPManager: sAllBuiltInCspsList = " + sAllBuiltInCspsList);
                }
            } else
            {
                if (DebugFlags.error)
                    Log.e(sTAG, "getRegisteredCSPsFromCSPManager: connection service from CspMgr is " + serviceCSPManager);
            }
        } catch (RemoteException e)
        {
            if (DebugFlags.error)
                Log.e(sTAG, "getRegisteredCSPsFromCSPManager: RemoteException from CspMgr: " + e);
        } catch (Exception e)
        {
            if (DebugFlags.error)
                Log.e(sTAG, "getRegisteredCSPsFromCSPManager: Exception from CspMgr: " + e);
        }

        if (DebugFlags.verbose || DebugFlags.info)
        {
            Log.i(sTAG, "getRegisteredCSPsFromCSPManager: registeredCSPServices = " + registeredCspIntent);
        }
        
        return registeredCspIntent;
    }

    /**
     * Splits the manager's reply into one XML string per TLC and caches each under its TLC name.
     * Returns true only when the input is non-null and every entry was processed. An exception
     * partway through leaves earlier entries cached and returns false, and an empty list returns
     * true with nothing added.
     */
    private boolean cacheRegisteredCsps(String sRegisteredCSPsXML)
    {
        boolean bRetValue = false;
        String tlcName;
        String xmlForEachTLC;        
        ProvisioningDoc xdForStringTLCArray;
        ProvisioningDoc xdForEachTLC;
        String[] xmlTLCStringArray;
        String[] innerCharStrRegCsp;
        
        if (DebugFlags.verbose) 
        {
            Log.d(sTAG, "cacheRegisteredCSPServices: sRegisteredCSPsXML=\n" + sRegisteredCSPsXML);
        }
        
        try
        {
            if (sRegisteredCSPsXML != null)
            {
                // Represent sRegisteredCSPsXML into xdForStringTLCArray
                xdForStringTLCArray = new ProvisioningDoc(sRegisteredCSPsXML);
                ProvisioningParser parser = new ProvisioningParser(xdForStringTLCArray);
                // Each array element is a self-contained XML document for one TLC, parsed again
                // below.
                xmlTLCStringArray = parser.getTlcStrings(parser.getRootNode());
                
                if (DebugFlags.verbose || DebugFlags.info)  
                {
                    Log.i(sTAG, "cacheRegisteredCSPServices: xmlTLCStringArray.length=" + xmlTLCStringArray.length);
                }
              
                // Prepare for the mapping of <TLC, XML_characteristic>
                for (int i = 0; i < xmlTLCStringArray.length; i++)
                {
                    xmlForEachTLC = xmlTLCStringArray[i];
                    if (DebugFlags.verbose)
                    {
                        Log.d(sTAG, "cacheRegisteredCSPServices: sXmlForEachTLC=" + xmlForEachTLC);
                    }
                    xdForEachTLC = new ProvisioningDoc(xmlForEachTLC);
                    if (DebugFlags.verbose)
                    {
                        Log.d(sTAG, "cacheRegisteredCSPServices: xdForEachTLC=" + xdForEachTLC);
                    }
                    // To get Children = String[]
                    innerCharStrRegCsp = ProvisioningQueries.findCspMgrChildren(xdForEachTLC, "CspMgr");
                    if (DebugFlags.verbose)
                    {
                        Log.d(sTAG, "cacheRegisteredCSPServices: innerCharStrRegCsp[0]" + innerCharStrRegCsp[0]);
                    }
                    // To find attribute value="" and from value="xxxxx" to get TLC value

                    ProvisioningDoc tempXD = new ProvisioningDoc(innerCharStrRegCsp[0]);
                    // The cache key is the Characteristic value of that first child, while the
                    // value stored is the whole per-TLC document.
                    tlcName = ProvisioningQueries.getCharacteristicValue(tempXD, "Characteristic");
                    
                    // Map <TLC, xmlAllServices>
                    MxFrameworkHelper.addTlcXmlToCacheTable(tlcName, xmlForEachTLC);

                    if (DebugFlags.verbose)
                        Log.d(sTAG, "cacheRegisteredCSPServices: xmlTLCStringArray.length="
                                        + xmlTLCStringArray.length
                                        + ", sTLC = " + tlcName
                                        + ", sXmlForEachTLC = " + xmlForEachTLC);
                }
              
                bRetValue = true;                
            } else 
            {
                if (DebugFlags.error)
                    Log.e(sTAG, "cacheRegisteredCSPServices: Get registered CSPs failed! " 
                                    + "sRegisteredCSPsXML=\n" + sRegisteredCSPsXML);                
            }
            
        } catch (Exception e)
        {
            if (DebugFlags.error)
                Log.e(sTAG, "cacheRegisteredCSPServices: Exception:" + e);
        }
    
        return bRetValue;
    }

    /**
     * Applies an Add or Remove reply from the CSP manager to the TLC cache. Returns false when the
     * reply has an error node, has no CspAction, or any parsing step throws. It returns true
     * otherwise, including for actions other than Add or Remove, which leave the cache untouched.
     */
    final boolean checkCspRegistrationResult(String returnedXmlFromCSPManager)
    {
        boolean bResult = false;
        
        Log.i(sTAG, "checkCSPResultForCSPRegistrationUpdate: returnedXmlFromCSPManager = " + returnedXmlFromCSPManager);
        
        try
        {
            ProvisioningDoc returnedXd = new ProvisioningDoc(returnedXmlFromCSPManager);
            
            // The returned document carries an error
            if (ProvisioningQueries.getErrorNode(returnedXd) != null)
            {
                // Error replies change nothing in the cache.
                return bResult;
            }
            
            String sParmAction = ProvisioningQueries.getCharacteristicValue(returnedXd, "CspAction");
            if (sParmAction == null)
            {
                if (DebugFlags.error)
                    Log.e(sTAG, "checkCSPResultForCSPRegistrationUpdate: sParmAction = " + sParmAction);
                return bResult;
            }
            String[] innerCharStrRegCsp = ProvisioningQueries.findCspMgrChildren(returnedXd, "CspMgr");
            // As in cacheRegisteredCsps, the TLC name comes from the first CspMgr child only.
            ProvisioningDoc tempXD = new ProvisioningDoc(innerCharStrRegCsp[0]);
            String sTlcName = ProvisioningQueries.getCharacteristicValue(tempXD, "Characteristic");            
            
            // Actions are matched ignoring case, so "ADD" and "add" both take this branch.
            if (sParmAction.equalsIgnoreCase("Add"))
            {
                Log.i(sTAG, "checkCSPResultForCSPRegistrationUpdate: XML_PARM_ACTION_ADD"
                        + " sTLC = " + sTlcName);
                //Map <TLC, xmlAllServices>                
                MxFrameworkHelper.addTlcXmlToCacheTable(sTlcName, returnedXmlFromCSPManager);
            } else if (sParmAction.equalsIgnoreCase("Remove"))
            {
                Log.i(sTAG, "checkCSPResultForCSPRegistrationUpdate: XML_PARM_ACTION_REMOVE"
                        + " sTLC= " + sTlcName);
                MxFrameworkHelper.removeCSPServiceFromCacheTables(sTlcName);
            }
        } catch (Exception e)
        {
            if (DebugFlags.error)
            {
                Log.e(sTAG, "checkCSPResultForCSPRegistrationUpdate: Exception = " + e);
            }
            return bResult;
        }
        
        bResult = true;
        return bResult;
    }
    
    /**
     * Asks the access manager, through a cached or newly bound proxy, whether a package may use
     * the framework. The property is keyed by the package name. Binding failure, a null proxy, a
     * null answer or any exception all give false.
     */
    final boolean isApplicationAllowed(String sCallerPackageName)
    {
        CspManagerProxy serviceAccessMgr = MxFrameworkHelper.findMxFrameworkCSPService("AccessMgr");
        if (DebugFlags.verbose)
        {
            Log.d(sTAG, "isApplicationAllowedCheckByAcessMgr: serviceAccessMgr = " + serviceAccessMgr);
        }

        if (serviceAccessMgr == null)
        {
            // Bind to CSP.
            MxFrameworkHelper initCspService = new MxFrameworkHelper(serviceContext);
            boolean bBindServiceResult = initCspService.bindCSP("AccessMgr");

            if (!bBindServiceResult)
            {
                if (DebugFlags.error)
                    Log.e(sTAG, "isApplicationAllowedCheckByAcessMgr: bind to Accesss Manager failed! ");
                return false;
            }

            serviceAccessMgr = initCspService.getCSPService("AccessMgr");
        }

        String readApplicationRight = null;
        boolean bApplicationRight = false;

        try
        {
            if (serviceAccessMgr != null)
            {
            	// The package name itself is the property key; the answer is expected as text.
            	readApplicationRight = serviceAccessMgr.getProperty(sCallerPackageName);
            	if(readApplicationRight != null)
            	{
            		if (DebugFlags.verbose || DebugFlags.info)
                    {
                        Log.i(sTAG, "isApplicationAllowedCheckByAcessMgr: is ["
                        		+ sCallerPackageName + "] allowed? " + readApplicationRight);
                    }
                    // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1"
                    // give false.
                    bApplicationRight = Boolean.parseBoolean(readApplicationRight);
                    return bApplicationRight;
            	}
            	else	
            	{
            		if (DebugFlags.error)
                        Log.e(sTAG, "isApplicationAllowedCheckByAcessMgr: information returned from Access manager is: "
                                        + readApplicationRight);
            	}

            } else
            {
                if (DebugFlags.error)
                {
                    Log.e(sTAG,
                            "isApplicationAllowedCheckByAcessMgr: connection service from serviceAccessMgr is: "
                                    + serviceAccessMgr);
                }
            }
        } catch (RemoteException e)
        {
            if (DebugFlags.error)
            {
                Log.e(sTAG, "isApplicationAllowedCheckByAcessMgr: RemoteException from AccessMgr: " + e);
            }
        } catch (Exception e)
        {
            if (DebugFlags.error)
            {
                Log.e(sTAG, "isApplicationAllowedCheckByAcessMgr: Exception from AccessMgr: " + e);
            }
        }

        if (DebugFlags.verbose || DebugFlags.info)
        {
            Log.i(sTAG, "isApplicationAllowedCheckByAcessMgr: applicatioin allowed: " + readApplicationRight);
        }

        return bApplicationRight;
    }
    
    /**
     * Asks the CSP manager to unregister one CSP by rewriting the cached CspMgr registration into
     * a Remove request. Returns the manager's raw reply, or null when binding fails, the proxy is
     * null or the call throws. Error replies are logged but still returned to the caller.
     */
    final String updateCspRegistration(String sTobeUnregisteredCSP)
    {
        String sCspMgrUnRegistration = null;
        String sResultFromCspMgr = null;
        CspManagerProxy serviceCSPManager;

        // Prepare the CSP request to unregister the external CSP.
        // Replace action with "Remove".
        // Replace value with the CSP to be unregistered.
        
        serviceCSPManager = MxFrameworkHelper.findMxFrameworkCSPService("CspMgr");
        if (serviceCSPManager == null)
        {
            // Bind to CSP.
            MxFrameworkHelper initCspService = new MxFrameworkHelper(serviceContext);
            boolean bBindServiceResult = initCspService.bindCSP("CspMgr");

            if (!bBindServiceResult)
            {
                Log.e(sTAG, "getRegisteredCSPsFromCSPManager: bind to CSP manager failed! ");
                return sResultFromCspMgr;
            }

            serviceCSPManager = initCspService.getCSPService("CspMgr");
        }
        
        if (DebugFlags.verbose)
        {
            Log.d(sTAG, "updateCspRegistration: serviceCSPManager = " + serviceCSPManager);
        }
        
        if (serviceCSPManager != null)
        {

            try
            {
                Map<String, String> extras = new HashMap<>();

                if (DebugFlags.verbose)
                {
                    Log.d(sTAG, "updateCspRegistration: before serviceCSPManager = " + serviceCSPManager);
                }
                
                // replaceFirst takes regular expressions, so the dots in the patterns match any
                // character. The class-name pattern is removed before the package pattern: the
                // package is a prefix of the class name, and removing it first would leave
                // ".MxCSPManagerService" behind. If sCSPManagerXML is null, the
                // NullPointerException is caught below and null is returned.
                sCspMgrUnRegistration = sCSPManagerXML.replaceFirst("Add", "Remove")
                        .replaceFirst("value=\"CspMgr\"", "value=\"" + sTobeUnregisteredCSP + "\"")
                        .replaceFirst("com.symbol.mxmf.csp.cspmgr.MxCSPManagerService", "")
                        .replaceFirst("com.symbol.mxmf.csp.cspmgr", "");

                extras.put("CallerPackageName", "com.symbol.mxmf");

                if (DebugFlags.info)
                {
                    Log.i(sTAG, "updateCspRegistration: sCspMgrUnRegistration = "
                            + sCspMgrUnRegistration);
                    Log.i(sTAG, "updateCspRegistration: hmExtra = "
                            + extras.get("CallerPackageName"));
                }

                // Call sendRequest
                sResultFromCspMgr = serviceCSPManager.sendRequest(sCspMgrUnRegistration, extras);
            } catch (RemoteException e)
            {
                if (DebugFlags.error)
                {
                    Log.e(sTAG, "updateCspRegistration: RemoteException from CspMgr: " + e);
                }
            } catch (Exception e)
            {
                if (DebugFlags.error)
                {
                    Log.e(sTAG, "updateCspRegistration: Exception from CspMgr: " + e);
                }
            }
        } else
        {
            Log.e(sTAG, "updateCspRegistration: connection service from CspMgr is " + serviceCSPManager);
            sResultFromCspMgr = null;
        }

        // Error markers are detected by plain substring search on the reply text.
        if (sResultFromCspMgr == null
                || sResultFromCspMgr.contains("characteristic-error")
                || sResultFromCspMgr.contains("parm-error"))
        {
            Log.e(sTAG, "updateCspRegistration: Result From CspMgr = " + sResultFromCspMgr);
        } else
        {
            if (DebugFlags.info)
                Log.i(sTAG, "updateCspRegistration: sResultFromCspMgr = " + sResultFromCspMgr);
        }

        return sResultFromCspMgr;
    }
    
    /**
     * Reads the whole file, joining trimmed lines, and parses the result as minutes. For example,
     * "3" gives 3 * 60 * 1000 = 180000 ms, and lines "1" and "0" join to "10", giving 600000 ms.
     */
    private long readTimeoutFromFile()
    {
        // 300000 ms, five minutes, stays as the result when the file is absent, unreadable or not
        // a whole number, because retValue is only reassigned after parsing succeeds.
        long retValue = 300000L;
        try
        {
            if(new File("/system/etc/mxmftimeout").exists())
            {
                BufferedReader inStream = new BufferedReader(new FileReader("/system/etc/mxmftimeout"));
                StringBuilder sb = new StringBuilder();
                String sLine;
                
                while ((sLine = inStream.readLine()) != null)
                {
                    sb.append(sLine.trim());
                }            
                inStream.close();
                if(DebugFlags.info)
                    Log.i(sTAG, "File value is " + sb.toString());
                // File holds the timeout in minutes
                retValue = Long.parseLong(sb.toString()) * 60L * 1000L;                    
            }
        }
        catch(Exception e)
        {
            e.getMessage();
        }
        return retValue;
    }
    
    /**
     * Polls the static boot flag once a second for at most 57 tries, about 57 seconds, returning
     * early as soon as it becomes true. The result is the flag's value at exit, so false means
     * boot completion was not seen in that time.
     */
    final boolean waitForBootComplete()
    {
        int i = 0;
        while ((bootComplete == false) && i < 57)
        {
            try {
                // Interruptions are swallowed; an interrupted sleep simply counts as one of the 57
                // tries.
                Thread.sleep(1000);
            } catch (Exception e) { }
            i++;
            Log.i(sTAG, "[MXMF] MxFrameworkService wait for BOOT_COMPLETE:" + bootComplete);
        }             
        return bootComplete;    
    }
    
}
