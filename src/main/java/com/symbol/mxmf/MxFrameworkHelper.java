package com.symbol.mxmf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.util.Log;

import com.symbol.common.crypto.KeyDecoder;
import com.symbol.provisioning.ProvisioningDoc;
import com.symbol.common.provisioning.ProvisioningDocUtil;
import com.symbol.xml.XmlFacade;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps static caches keyed by TLC that every instance shares: the CSP XML, the bound service
 * proxy and the parameters to decrypt. Each instance binds CSP services through its own connection
 * and waits on its own lock for that connection.
 */
public class MxFrameworkHelper {

	private Context context = null;	
	private ServiceConnection serviceConnection = null;
	ReentrantLock serviceLock = new ReentrantLock();
	/**
	 * getCSPService waits on this condition while holding serviceLock, so whoever signals it must
	 * hold serviceLock too, as Condition requires.
	 */
	Condition serviceReady = serviceLock.newCondition();
	
	/**
	 * getCSPService returns and caches whatever this holds after its wait. Null means no service
	 * connected in time.
	 */
	CspManagerProxy mxCspService = null;

	// key table storing cached data
	private static Map tlcToServiceMap = new HashMap(); //TLC to service interface mapping

	private static Map tlcToXmlMap = new HashMap(); //TLC to XML mapping

	private static Map tlcToEncryptParmsMap = new HashMap(); //TLC to Encryption Parameter List mapping

	private static List allowedAppsFrameworkBuiltIn = null;
	private static List allowedAppsDeviceBuiltIn = null;
	private static List allowedAppsDuringInit = null;
	private static String allParmEncryptionInfo = null;
    private static KeyDecoder xmlDecryptor = new KeyDecoder();
    
	public MxFrameworkHelper(Context pContext) {
		serviceConnection = new MxServiceConnection(this);
		context = pContext;
		if (DebugFlags.debug)
			Log.d(TAG, "MxFrameworkHelper:  mContextMxFramework=" + context);
		
	}

	private static final String TAG = "MxFrameworkHelper";

	//=====================================================================
	//
	// ========= Basic util functions ====================
	//
	//=====================================================================

	// get the SDK release version
	public static int getDeviceBuildVersion() {
		if (DebugFlags.debug)
			Log.d(TAG, "getDeviceBuildVersion:  API LEVEL=" + Build.VERSION.SDK_INT);
		return Build.VERSION.SDK_INT;
	}

	
    /**
     * Decrypt the Request XML according to the predefined Parameter Encryption Information
     * @param sTLC
     * @param sRequestXML
     * @param sModeAndPolicy
     * @param aKey
     */
	public static String decryptParmsWithKey(String sTLC, String sRequestXML, String sModeAndPolicy, PublicKey aKey) {
	    // Returns the XML unchanged when no encryption info has been loaded or the TLC has no
	    // entry. The lookup matches the TLC exactly, including case.
	    if(!tlcToEncryptParmsMap.isEmpty()){
            List parmsToEncrypt = (List) tlcToEncryptParmsMap.get(sTLC);
            if (parmsToEncrypt != null) { //this parameter should be encrypted with Mode and Policy specified by the end user
                String sDecryptedReqXML = ProvisioningDocUtil.decryptParmsWithMode(sTLC, sRequestXML, parmsToEncrypt, aKey, sModeAndPolicy);
                return sDecryptedReqXML;
            } 
	    } 
        return sRequestXML; //nothing changed
	}

	
	// add the XML into the cache table according to TLC
	public static void addTlcXmlToCacheTable(String sTLC, String sXML) {
		// Replaces any XML already cached for the same TLC. isCspRegistered, bindCSP and
		// findXmlInCacheTable all read from this map.
		tlcToXmlMap.put(sTLC, sXML);
		if (DebugFlags.debug)
			Log.d(TAG, "addTlcXmlToCacheTable: sTLC=" + sTLC + ", sXML=" + sXML);

	}

	// check it the CSP is registered
	public static boolean  isCspRegistered(String sTLC) {
		boolean bRegistered = false;
		String sXML = (String) tlcToXmlMap.get(sTLC);
		if (DebugFlags.debug)
			Log.d(TAG, "isCspRegistered: sTLC=" + sTLC + ", it is sXML: " + sXML);
		// Registered only means XML is cached for the TLC. It says nothing about whether a service
		// is bound.
		if (sXML == null) { // not there  !!!
			if (DebugFlags.debug)
				Log.d(TAG, "isCspRegistered: sTLC=[" + sTLC + "] is * NOT * in local registered CSP cache talble !");
		}
		else {
			bRegistered = true;
		}
		return bRegistered;
	}

	//return the all parameter encryption info
	public static String getAllParmEncryptionInfo() {
        if (DebugFlags.debug)
            Log.d(TAG, "getAllParmEncryptionInfo:  mAllParmEncryptionInfo=" + allParmEncryptionInfo);
		return allParmEncryptionInfo;
	}

	/**
	 * Returns the key as stored, in its own case, or null if nothing matches. Unlike
	 * isCspRegistered, the match ignores case.
	 */
	public static String isCspRegisteredIgnoreCase(String sTLC) {
		String sFound = null;
		Set tlcs = tlcToXmlMap.keySet();
		if (DebugFlags.debug)
			Log.d(TAG, "isCspRegisteredIgnoreCase: sTLC=" + sTLC + "\n registered TLCs: " + tlcs.toString());
		
		// Copies the keys into an array, so the loop walks a snapshot of the key set.
		String sa[] = (String[]) tlcs.toArray(new String[0]);
		for (int i = 0; i < sa.length; i++) {
		    Log.i(TAG, "isCspRegisteredIgnoreCase: sTLC=" + sTLC + ", sa["+i+"]=" + sa[i]);
	        // sTLC must not be null, because compareToIgnoreCase throws on a null argument.
	        if (sa[i].compareToIgnoreCase(sTLC) == 0) {
	            Log.i(TAG, "isCspRegisteredIgnoreCase: sTLC=[" + sTLC + "] is * IN * local registered CSP cache talble !");
	        		sFound = sa[i];
	        		return sFound;
	        }
		}
		if (DebugFlags.info)
			Log.i(TAG, "isCspRegisteredIgnoreCase: sTLC=[" + sTLC + "] is * NOT * in local registered CSP cache talble !");
		return sFound;
	}
	
    /**
     * Decrypt the parameters in the incoming requrest XML according to the pre-defined Parameter Encryption information 
     * @param sTLC
     * @param sReqXML
     */
    public static String decryptParms(String sTLC, String sReqXML) {
       if (DebugFlags.info)
           Log.i(TAG, "decryptParms: sTLC: " + sTLC);
       // Same rules as decryptParmsWithKey, but the key comes from xmlDecryptor instead of the
       // caller.
       if(!tlcToEncryptParmsMap.isEmpty()){
           if (DebugFlags.info)
               Log.i(TAG, "decryptParms: mMapCspTlcToEncryptParms: " + tlcToEncryptParmsMap);
           List parmsToEncrypt = (List) tlcToEncryptParmsMap.get(sTLC);
           if (parmsToEncrypt != null) { // these parms should be encrypted
               
               String sDecoderInput = "EC5ED862DEDDDCECD1DAD5F65A945A2BD1DDDDDDD9DCD85ED874EC5ED878DEDDDCDE5EDDDDDC1F60C92A9F27274AE8AA96B0CFD2DBA77BF30027D216962BFB94368BFECF94F08BA696DD8C8086CC32A205EF8ADA437ECC9B903B94FC2372ED0E4C2168371E3A0D76B61BBCC34D671F7B19EDD1E561F987950D7CBCEF8F50B18B2AD675DEDF54507D789F9797FED1C04947FE17987738A650D2545F9957FB9C826195647BF1CE1C66B190E594D5579793D521C3E6F02670A715ACD54A5E81920EA8D67A1E4DB4BA367BD4ACEE0F792F202EC9911924FC4649027054E4726D21E87D57238B1E20D971B6A99D27C7D479C93E26D16241325C8E8B027EDEEFE9C8FA966A3397A9A0A96078713AE4071663F7F32D5F6DC0D701058F5ABFED9B64455F8A74398C40CBDEDDDFDE5EDDDDDC5EA1BF255E7B21D21178ED41BED5868EB3A9E120685A007818079A381DBEECC1537A00DC3CE14DBC4223E7AB5273C9CA6958013359B789C2173D6922A441F0453DC09BF349B6BDFB0B19F2FC6FA70FB2E0073DC949AB51D49439926D1ADD8B6C811DC4F000001D82CFD2BBB05B5FC19E208183D97005DBB35CE3F4070CB3AFBC762F370D4656FEBEB4D92A84C941477FD6DE52D23B5699009B80057C64BA03B3BA8735EEE5552A86B644BB2E2D26E37829EAF60EE565BBC12AB9100315E98A6133533DE244DB02A7570F0CB9788CA207595D28F239FCC622F932C6E56F30B48CD0FB3864CC4E3C59282644FCE2DB2B591AE8FDD89792AB062E1C0B8D41212747DE5D5DDC371F1947819C45D7F457AB31FBFD3A6C4883C3FC3BD3845918879DACB101C08A02226CDE356106C0A9910EC787B997503E3AFAF6C2E8F3B5166818145FFF5F07520BA6EF920D714C173FA872E523F6B810D0E7EC424F63BB3E937C16C0CB509381FADF3F42FA61C29F6DD44685B04657DE4A33D5046933D9B2811E838B99B157DE5D5DDC0854192AA8E4E0305A667C570B77000955C409E41BEB1DD1C3B730F5F897F936B2BEC5E6ECFAD4DD021658D15BB591C09B02A49BCFB2B8479C3BF5AF12B8E1DF53A2C2B8D3C143625BA8696F819A699CB0DFF2BB77629793242D5E4A998D9069DA86156AF3E9113F50DE9FFA11E452E4ED28EE2AC559783663D88D93FDD2E9F9DE5D5DDC41F1F2BB4F5CBADBAC802642C6CA4517D14863B7986839725E3B5C29424FB4E53523FCDD2DF5E0CE240250CEE032EE813045B21A6211A82DED110459701E8B3B68537A1003EAAF69019E9115A723AD4454D4FBA963D1F6999D56B7EDB4D36E034FB2719EB5B3F4620B1787CD4C2FCD6EDD65286DE7FF2872954F0A36E6F295DBDE5D5DDC516C5F257E0CF44173FBC96E531B345287B93FA7F3A65C6FB69B2E1AC4EEC59A289DBAFA1618D98A485BDE6F7347546159E22606D0289FCEF7981A91E89E0F8B6822623183B5C9F5737FFF10340512F62E701546AEA20003279770B8F2EAEFFF854D071216FF024B6E70F018540C820CFD91AB926772B12D08715756CAD5A41FDE5D5DDC4436D949156F53576E422E71BBB78B2350EFC84D0B61123EA5043C37211CBAA419BD13113302F96404A645908BFA4622FAB9311BD6FD4FDAADE75133FB15788CE9B3EFF9AF5C0862EF0A2443D3FAF9CC3F1DAEB295790F34CE931478DC1EA7CEABBF1AF2B7FA7322E015EA945EE73A5BA397299DDE5D62564C615329E94DA792";
                String sDecryptedReqXML = ProvisioningDocUtil.decryptParms(sTLC, sReqXML, parmsToEncrypt, xmlDecryptor.decode(sDecoderInput));
               
               // the decrypted XML holds the protected values, so only its length is logged
               if (DebugFlags.info)
                   Log.i(TAG, "decryptParms: sTLCsXML: " + sReqXML + ", decrypted XML length=" + (sDecryptedReqXML == null ? 0 : sDecryptedReqXML.length()));
               return sDecryptedReqXML;
           }
       } 
        return sReqXML; //nothing changed
    }
    
    /**
     * Encrypt the parameters of a CSP answer that are listed for the TLC: for a query the CSP's
     * values, otherwise the marked values of the original request are restored
     * @param sTLC
     * @param sRespXML
     * @param sReqXML
     * @param aKey
     */
    public static String encryptParms(String sTLC, String sRespXML, String sReqXML, PublicKey aKey) {
        List parmsToEncrypt = (List) tlcToEncryptParmsMap.get(sTLC);
        if (parmsToEncrypt == null) {
            return sRespXML; //nothing changed
        }
        if (DebugFlags.info)
            Log.i(TAG, "encryptParms: sTLC: " + sTLC + ", parms: " + parmsToEncrypt);
        return XmlFacade.encryptParams("0", sRespXML, parmsToEncrypt, aKey, sReqXML);
    }

    // check if any cached CSP XML declares the given package
	public static boolean findXmlInCacheTable(String packageName) {
		boolean bFound = false;
		Collection c = tlcToXmlMap.values();
        Iterator itr = c.iterator();
        while (itr.hasNext()) {
            String sXML = (String)itr.next();
            ProvisioningDoc parser = new ProvisioningDoc(sXML);
            String saArrayCspMgrInfo[] = ProvisioningDocUtil.getSections(parser, "CspMgr");
            // Only the first CspMgr section is looked at.
            parser = new ProvisioningDoc(saArrayCspMgrInfo[0]);
            String pkg = ProvisioningDocUtil.getValue(parser,"Package");
            String cls = ProvisioningDocUtil.getValue(parser,"Class");

            if (DebugFlags.debug)
                Log.d(TAG, "findXmlInCacheTable: pkg=" + pkg + " cls=" + cls );

            // The package match ignores case. It returns on the first cached XML that matches.
            if(pkg.compareToIgnoreCase(packageName)==0){
                if (DebugFlags.debug) {
                    Log.d(TAG, "findXmlInCacheTable: " + pkg + ", return true.");
                }
                bFound = true;
                return bFound;
            }            
        }
        
		return bFound;
	}
	
	// look up the cached CSP service for the TLC
	public static CspManagerProxy findMxFrameworkCSPService(String sTLC) {
		// Null when getCSPService has not stored a service for this TLC or stored a null one.
		CspManagerProxy cspService = (CspManagerProxy) tlcToServiceMap.get(sTLC);
		if (DebugFlags.debug)
			Log.d(TAG, "findMxFrameworkCSPService: " + cspService + ", number of TLCs = " + tlcToServiceMap.size());
		return cspService;
	}
	
	
	//=====================================================================
	//
	// ========= BIND METHODS ====================
	//
	//=====================================================================


	/**
	 * this method will bind the sTLC from local table 
	 * 
	 * @param sTLC
	 */
	
	public boolean bindCSP(String sTLC) {
		boolean bBindCSP = false;
		
		String sXML = (String) tlcToXmlMap.get(sTLC);
		if (DebugFlags.debug)
			Log.d(TAG, "bindCSP: sTLC=" + sTLC + ", it is sXML: " + sXML);
		// An unknown TLC returns false before any parsing or binding happens.
		if (sXML == null) { // not there  !!!
			if (DebugFlags.error)
				Log.e(TAG, "bindCSP: sTLC=[" + sTLC + "] is * NOT * in local registered CSP cache talble !");
			return bBindCSP;
		}

		// parse the CSP TLC and pick up
		// 1. Package
		// 2. Class
		ProvisioningDoc parser = new ProvisioningDoc(sXML);
		String saArrayCspMgrInfo[] = ProvisioningDocUtil.getSections(parser, "CspMgr");
		parser = new ProvisioningDoc(saArrayCspMgrInfo[0]);
		String pkg = ProvisioningDocUtil.getValue(parser,"Package");
		String cls = ProvisioningDocUtil.getValue(parser,"Class");

		if (DebugFlags.debug)
			Log.d(TAG, "bindCSP: pkg=" + pkg + " cls=" + cls );

		// Start the CSP explicitly
		Intent i = new Intent();

		// Explicit component, so only the class named in the XML is bound.
		i.setComponent(new ComponentName(pkg, cls));

		// BIND_AUTO_CREATE starts the CSP service if it is not already running.
		bBindCSP = context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);

		if (DebugFlags.debug)
			Log.d(TAG, "bindCSP: bBindCSP=" + bBindCSP + " bindServiceIntent: " + i);

		return bBindCSP;
	}

	/**
	 * This is the routine for all CSPs to get their service interface
	 * @param sTLC
	 * @return the connected CSP service, or null if none connected in time
	 */
	public CspManagerProxy getCSPService(String sTLC) {

		if (mxCspService == null) {
			serviceLock.lock();
			try {
				if (DebugFlags.debug)
					Log.d(TAG, "getCSPService: wait for service connection ready: mMxCSPService=" + mxCspService);

				long maxWait = 5000;
				long waitStart = System.currentTimeMillis();
				// await releases serviceLock while waiting and takes it back before returning.
				// The service is checked under the lock, so a connection made before the wait or a
				// spurious wake-up is not missed. False means 5000 ms passed without a service.
				long nanos = TimeUnit.MILLISECONDS.toNanos(maxWait);
				while (mxCspService == null && nanos > 0)
					nanos = serviceReady.awaitNanos(nanos);
				boolean connected = mxCspService != null;
				long waitEnd = System.currentTimeMillis();
				if(!connected) { // reached the MAX waited time: maxWait
					Log.i(TAG, "getCSPService: reached MAX wait time: "+maxWait+" for [" + sTLC + "]  bTimeOut=" + connected);
				}
				else {
					Log.i(TAG, "getCSPService: [" + sTLC + "]  in milliseconds = " + (waitEnd-waitStart));
				}
			} catch (InterruptedException ie) {
				if (DebugFlags.error)
					Log.e(TAG, "getCSPService: InterruptedException=" + ie);
				Thread.currentThread().interrupt();
			} finally {
				// Unlocking in finally keeps the lock released even when the wait is interrupted.
				serviceLock.unlock();
			}
		}

		// Overwrites any earlier entry for the TLC. A null stored here makes
		// findMxFrameworkCSPService return null.
		tlcToServiceMap.put(sTLC, mxCspService);

		if (DebugFlags.debug)
			Log.d(TAG, "getCSPService: mMxCSPService=" + mxCspService);

		return mxCspService;
	}
	
	
	/**
	 * remove the CSP service from TLC map
	 * @param sTLC
	 */
	public static void removeMxFrameworkCSPService(String sTLC) {

		if(tlcToServiceMap.get(sTLC)!=null) {
			tlcToServiceMap.remove(sTLC);
		}

		return;
	}

	/**
	 * remove the CSP from the service and XML cache tables
	 * @param sTLC
	 */
	public static void removeCSPServiceFromCacheTables(String sTLC) {
		
		// remove from the CSP service table
		if(tlcToServiceMap.get(sTLC)!=null) {
			tlcToServiceMap.remove(sTLC);
		}

		// remove from the CSP XML table
		if(tlcToXmlMap.get(sTLC)!=null) {
			if (DebugFlags.debug)
				Log.d(TAG, "removeCSPServiceFromMxFrameworkServiceCacheTables:  mMapCspTlcToXML has:" + sTLC);
			tlcToXmlMap.remove(sTLC);
		}

		return;
	}

	
	//creates a list of application that are allowed
    public static void createAllowedApplicationListFrameworkBuiltIn(String sValueAllowedApps){
        if (DebugFlags.debug)
            Log.d(TAG, "createAllowedApplicationList_FrameworkBuiltIn: sValueAllowedApps "+sValueAllowedApps);
        // Clears the old list before replacing it, so anyone still holding the old reference sees
        // an empty list.
        if(allowedAppsFrameworkBuiltIn != null)
            allowedAppsFrameworkBuiltIn.clear();
        // Split on commas with no trimming. "a,b" gives [a, b], but "a, b" gives [a, " b"]. A null
        // argument throws.
        allowedAppsFrameworkBuiltIn = new  ArrayList(Arrays.asList(sValueAllowedApps.split(",")));
    }
    
    //creates a list of application that are allowed
    public static void createAllowedApplicationListDeviceBuiltIn(String sValueAllowedApps){
        if (DebugFlags.debug)
            Log.d(TAG, "createAllowedApplicationList_DeviceBuiltIn: sValueAllowedApps "+sValueAllowedApps);
        if(allowedAppsDeviceBuiltIn != null)
            allowedAppsDeviceBuiltIn.clear();
        allowedAppsDeviceBuiltIn = new  ArrayList(Arrays.asList(sValueAllowedApps.split(",")));
    }
    
    // creates a list of application that during MXMF init period
    public static void createAllowedApplicationListDuringInit(String sValueAllowedApps) {
        if(DebugFlags.debug)
            Log.d(TAG, "createAllowedApplicationList_DeviceBuiltIn: sValueAllowedApps "+sValueAllowedApps);
        if(allowedAppsDuringInit != null)
            allowedAppsDuringInit.clear();
        allowedAppsDuringInit = new  ArrayList(Arrays.asList(sValueAllowedApps.split(",")));
    }

    //check if the application is allowed
    public static boolean isApplicationAllowedDuringMxmfInit(String sApplictionPackageName) {

        boolean bAllowed = true;
        if(DebugFlags.debug)
            Log.d(TAG, "isApplictionAllowedDuringMxmfInit: sApplictionPackageName: "+sApplictionPackageName);
        
        // Below KitKat every caller is allowed and no list is consulted.
        if(MxFrameworkHelper.getDeviceBuildVersion() < Build.VERSION_CODES.KITKAT)  {
            return bAllowed ;
        }
              
        if(sApplictionPackageName != null){
            boolean bSystemUid = isSystemSharedUid(sApplictionPackageName);
            if (DebugFlags.debug)
                Log.i(TAG, "isApplictionAllowedDuringMxmfInit: "+sApplictionPackageName+" is android.uid.system:"+bSystemUid);
            // A name like "android.uid.system:<uid>" is allowed without any list lookup.
            if(bSystemUid) { // part of android.uid.system, need to be allowed
                if (DebugFlags.debug)
                    Log.d(TAG, "isApplictionAllowedDuringMxmfInit: " + sApplictionPackageName + " is part of android.uid.system and is allowed. ");
                return bAllowed ;
            } 
        } 
          
        // Exact, case-sensitive match. createAllowedApplicationListDuringInit must have run first,
        // otherwise this list is null.
        if (allowedAppsDuringInit.contains(sApplictionPackageName)){
            if (DebugFlags.debug)
                Log.d(TAG, "isApplictionAllowedDuringMxmfInit: sApplictionPackageName=["+sApplictionPackageName+"] allowed!");
            bAllowed = true;
        }
        else{ // not in the allowed list, fail it
            if (DebugFlags.debug)
                Log.d(TAG, "isApplictionAllowedDuringMxmfInit: sApplictionPackageName=["+sApplictionPackageName+"] NOT allowed!");
            bAllowed = false;
        }
            return bAllowed;
    }  

	// shared user names are reported as "<sharedUserId>:<uid>", package names never contain ':'
	private static boolean isSystemSharedUid(String sName) {
		return sName.startsWith("android.uid.system:");
	}

	//check if the application is allowed from two tables
	public static boolean isApplicationAllowed(String sApplictionPackageName) {

		boolean bAllowed = true;
		if(DebugFlags.debug)
			Log.d(TAG, "isApplictionAllowed: sApplictionPackageName: "+sApplictionPackageName);
			
    	if(MxFrameworkHelper.getDeviceBuildVersion() < Build.VERSION_CODES.KITKAT)  {
    	    return bAllowed ;
    	}
    	
    	if(sApplictionPackageName != null) {
    	    boolean bSystemUid = isSystemSharedUid(sApplictionPackageName);
            if (DebugFlags.debug)
                Log.i(TAG, "isApplictionAllowed: "+sApplictionPackageName+" is android.uid.system:"+bSystemUid);
    	    if(bSystemUid) { // part of android.uid.system, need to be allowed
    	        if (DebugFlags.debug)
                    Log.d(TAG, "isApplictionAllowed: " + sApplictionPackageName + " is part of android.uid.system and is allowed. ");
    	        return bAllowed ;
    	    }
    	}

		if(DebugFlags.debug)
			Log.d(TAG, "isApplictionAllowed: mAllowedApplicationList_FrameworkBuiltIn: "+allowedAppsFrameworkBuiltIn+", size:"+allowedAppsFrameworkBuiltIn.size());
		if(DebugFlags.debug)
			Log.d(TAG, "isApplictionAllowed: mAllowedApplicationList_DeviceBuiltIn: "+allowedAppsDeviceBuiltIn+", size:"+allowedAppsDeviceBuiltIn.size());

		// Both branches allow the app, so the order of the checks only changes which log line
		// appears.
		if (allowedAppsFrameworkBuiltIn.contains(sApplictionPackageName)){
			if (DebugFlags.debug)
				Log.d(TAG, "isApplictionAllowed: sApplictionPackageName=["+sApplictionPackageName+"] allowed!");
			bAllowed = true;
		}
		else if(allowedAppsDeviceBuiltIn.contains(sApplictionPackageName)){
			if (DebugFlags.debug)
				Log.d(TAG, "isApplictionAllowed: sApplictionPackageName=["+sApplictionPackageName+"] allowed!");
			bAllowed = true;
		}
		else
		{ // not in the allowed list, fail it
			if (DebugFlags.debug)
				Log.d(TAG, "isApplictionAllowed: sApplictionPackageName=["+sApplictionPackageName+"] NOT allowed!");
			bAllowed = false;
		}
        return bAllowed;
	}
	
	/**
	 * Create two level map table to reflect which parameters in which CSPs should be encrypted
	 * 
	 * @param sAllParmEncryptionInfo: 
	 * e.g. com.symbol.csp.temp,T1.1,T1.2#com.symbol.csp.airplanemode,T2.1#com.abc.xyz,T3.3.1,T3.3.3,T3.3.1.2
	 * means csp "com.symbol.csp.temp", parm "T1.1" and "T1.2" need to be encrypted;
	 * "com.symbol.csp.airplanemode", parm "T2.1" need to be encrypted 
	 * "com.abc.xyz", param "T3.3.1",T3.3.3",T3.3.1.2" need to be encrypted
	 */public static boolean createMapCspTlcToEncryptParms(String sAllParmEncryptionInfo){
         if (DebugFlags.debug||DebugFlags.info)
             Log.i(TAG, "createMapCspTlcToEncryptParms: " + sAllParmEncryptionInfo);
		// Old state is cleared before validation, so a null or empty input leaves no encryption
		// info at all.
		allParmEncryptionInfo = null;//clear the value
		tlcToEncryptParmsMap.clear();//clear the map as well
		 if(sAllParmEncryptionInfo == null) {
             if (DebugFlags.error)
                 Log.e(TAG, "createMapCspTlcToEncryptParms: " + sAllParmEncryptionInfo);
            return false;
		}
		
		List parmAndListCspPair = new  ArrayList(Arrays.asList(sAllParmEncryptionInfo.split("#")));
		// split drops trailing empty strings. An input such as "#" therefore gives size 0, while
		// "" gives [""].
		if (parmAndListCspPair.size() == 0){
            if (DebugFlags.info)
                Log.i(TAG, "createMapCspTlcToEncryptParms: return false - No Encrypt Parm Found!");
			return false;//No Encrypt Parameter info received
		}

		// Saved only after the size check, so getAllParmEncryptionInfo returns null after any
		// failed call.
		allParmEncryptionInfo = sAllParmEncryptionInfo;//save the info
		for(Iterator it = parmAndListCspPair.iterator(); it.hasNext();){
			List singleCspandParmList = new  ArrayList(Arrays.asList(((String)it.next()).split(",")));//csp and Parameter List 
			// The first comma field is the TLC. The remaining fields are parameter names.
			String cspTLC = (String)singleCspandParmList.get(0);
			singleCspandParmList.remove(0);  //remove the Package name
			tlcToEncryptParmsMap.put(cspTLC, singleCspandParmList);
		}	
        if (DebugFlags.info)
            Log.i(TAG, "createMapCspTlcToEncryptParms: return true. mMapCspTlcToEncryptParms: " + tlcToEncryptParmsMap);
		return true;
	}
    	
	/**
	 * Trim whitespaces of every line in the XML and join the lines
	 * 
	 * @param sXML
	 * @return the trimmed XML, or null if sXML is null
	 *
	 */
	public static String trimXml(String sXML) {

		// Example: "<a>\n  <b/>\n</a>" becomes "<a><b/></a>". Text that continues across lines is
		// joined with no space between the parts.
		if(sXML==null){
			if (DebugFlags.error)
				Log.e(TAG, "trimXml: incoming string is null!");
			return null;
		}

		// getBytes and InputStreamReader both use the platform default charset, so the characters
		// come back unchanged.
		final ByteArrayInputStream bis = new ByteArrayInputStream(sXML.getBytes());
		final BufferedReader br = new BufferedReader(new InputStreamReader(bis));
		final StringBuilder strBuilder = new StringBuilder();
		String strLine = null;

		try {

			while ((strLine = br.readLine()) != null) {
				strBuilder.append(strLine.trim());
			}
			br.close();

		} catch (IOException ioe) {
			if (DebugFlags.error)
				Log.e(TAG, "trimXml: Trim whitespaces: exception = " + ioe);
			ioe.printStackTrace();
		}

		if (DebugFlags.debug)
			Log.d(TAG, "trimXml: Trim whitespaces: strBuilder.toString() = " + strBuilder.toString());

		return strBuilder.toString();
	}
}
