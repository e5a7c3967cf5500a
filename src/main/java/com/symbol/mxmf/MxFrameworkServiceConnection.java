/*
 * Answers a request from another app by relaying it to a bound management service. When the
 * service connects, onServiceConnected stores the service interface in the activity's shared
 * cspService field. It then checks that a calling activity exists, that the service reports its
 * initialization done and that the caller's package is allowed. If all checks pass, it forwards
 * the XMLRequest extra to processRequest. Otherwise it builds an XML error document with
 * XmlFacade. Either way the reply goes back as the XMLResponse extra before the activity finishes,
 * and onServiceDisconnected clears cspService.
 */
package com.symbol.mxmf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import com.symbol.xml.XmlDocument;
import com.symbol.xml.XmlFacade;

class MxFrameworkServiceConnection implements ServiceConnection 
{
	/**
	 * Owning activity, whose cspService field, intent and result this connection reads and writes.
	 */
	final MxFrameworkActivity activity;
	
	MxFrameworkServiceConnection(MxFrameworkActivity activity) 
	{
		super();
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder) 
	{
		// Stored before any check, so the null test further down tests what asInterface returned
		// for this binder.
		activity.cspService = MxFrameworkBinder.asInterface(iBinder);

		ComponentName com = activity.getCallingActivity();
		// getCallingActivity is null when the activity was not started for a result, so there is
		// nobody to reply to; the error is only logged and no result is set.
		if(com == null)
		{
			String[] x = {};
			String[] y = {};
			String[] z = {};
			String xmlBuffer = XmlFacade.buildXml(null, "Permission Error", "MxFrameworkActivity: the name of the calling activity is " + com +", the caller is NOT allowed to access MX Framework!", x, y, z);
			if (LogFlags.errorLog)
			{
				Log.e("MxFrameworkActivity", "onServiceConnected: " + xmlBuffer);
			}
			activity.finish();
		}
		else
		{
			// The caller's package name, not its class, is the key later given to getValue for the
			// permission check.
			String callerComponentName=com.getPackageName();
			if (LogFlags.debugLog)
			{
				Log.d("MxFrameworkActivity", "onServiceConnected: check who is the caller: callerComponentName="+callerComponentName);
			}
			
 			/* To process remote service call */
 			String returnValueFromFramework = null;
 			
 			
 			if(activity.cspService != null)
 			{
 				if (LogFlags.debugLog)
 				{
 					Log.d("MxFrameworkActivity", "onServiceConnected: Mx framework service is connected");
 				}
 				
 				String xmlRequestFromJavaVMProcessToMxFramework =  null;
 				
 				try
 				{
 					
 					String sIsMxmfInitDone="";
 					String sValue=activity.cspService.getValue("IsMxmfInitDone");
 					if (LogFlags.debugLog)
 					{
 						Log.d("MxFrameworkActivity", "onServiceConnected: received mMxFrameworkService.getValue() ="+sValue);
 					}
 					// the flag is the part after the first ':'
 					sIsMxmfInitDone=sValue.substring(sValue.indexOf(":")+1);
 		 			// Example: "IsMxmfInitDone:true" yields "true" and passes; with no ':' indexOf
 		 			// gives -1, so the whole string is parsed, and anything other than a
 		 			// case-insensitive "true" counts as not ready.
 		 			boolean bIsMxmfInitDone=Boolean.parseBoolean(sIsMxmfInitDone);
 					if ( !bIsMxmfInitDone)
 					{
 						String[] x = {};
 						String[] y = {};
 						String[] z = {};
 						returnValueFromFramework = XmlFacade.buildXml(null, "Permission Error", "MxFrameworkActivity: MX Management System is initializing at this moment! "+callerComponentName+": please try again.", x, y, z);
 						if (LogFlags.errorLog)
	 					{
	 						Log.e("MxFrameworkActivity", "onServiceConnected: return ERROR: " + returnValueFromFramework);
	 					}
 					}
 					else
 					{
 		 				// The service answers per package; only a case-insensitive "true" lets the
 		 				// request through, while null or any other reply refuses it.
 		 				String sIsCallerAuthenticated = activity.cspService.getValue(callerComponentName);
 		 				
						boolean bIsCallerAuthenticated = Boolean.parseBoolean(sIsCallerAuthenticated);
 		 				if ( !bIsCallerAuthenticated)
 		 				{
 		 					String[] x = {};
 		 					String[] y = {};
 		 					String[] z = {};
 		 					returnValueFromFramework = XmlFacade.buildXml(null, "Permission Error", "MxFrameworkActivity"+callerComponentName + " is NOT allowed to access MX Framework!", x, y, z);
 		 					if (LogFlags.errorLog)
 		 					{
 		 						Log.e("MxFrameworkActivity", "onServiceConnected: return ERROR: " + returnValueFromFramework);
 		 					}
 		 				}
 		 				else
 		 				{  
 		 					if (LogFlags.debugLog)
 		 					{
 		 						Log.d("MxFrameworkActivity", "onServiceConnected: Explicit Intent .......");
 		 					}
 		 					Intent intent = activity.getIntent();
 		 					// The request XML is passed to the service unchanged from the
 		 					// XMLRequest extra of the starting intent.
 		 					xmlRequestFromJavaVMProcessToMxFramework = intent.getStringExtra("XMLRequest");
 		 					returnValueFromFramework = activity.cspService.processRequest(xmlRequestFromJavaVMProcessToMxFramework);
 		 				}
 					}
 				}
 				catch (RemoteException exception)
 				{
 					if (LogFlags.errorLog)
 					{
 						Log.e("MxFrameworkActivity", "onServiceConnected: mMxFrameworkService: RemoteException: " + exception);
 					}
					// The error reply is derived from the request document plus the exception text
					// through extractXml.
					XmlDocument xmlRequestFromJavaVMProcessToMxFrameworkObject =	new XmlDocument(xmlRequestFromJavaVMProcessToMxFramework);
					returnValueFromFramework = XmlFacade.extractXml(xmlRequestFromJavaVMProcessToMxFrameworkObject, "MxFrameworkActivity", exception.toString());
 				}
 			}
 			else
 			{
 				String [] x = {};
 				String [] y = {};
 				String [] z = {};
 				// The title embeds the field's current value, which on this branch is null.
 				returnValueFromFramework = XmlFacade.buildXml(null, "Service connection is " + activity.cspService, "MxFrameworkActivity", x, y, z);
 				if (LogFlags.errorLog)
 				{
 					Log.e("MxFrameworkActivity", "onServiceConnected: return ERROR: " + returnValueFromFramework);
 				}
 			}
			
 			if (LogFlags.debugLog)
 			{
 				Log.d("MxFrameworkActivity", "onServiceConnected: received Mx framework response: returnValueFromFramework=" + returnValueFromFramework);
 			}
			
 			// Every path that reaches here, error replies included, ends with RESULT_OK, so the
 			// caller must read the XMLResponse content to tell success from failure.
 			Intent returnIntent = new Intent();
 			returnIntent.putExtra("XMLResponse", returnValueFromFramework);
 			activity.setResult(Activity.RESULT_OK, returnIntent);
 			activity.finish();        
 			if (LogFlags.debugLog)
 			{
 				Log.d("MxFrameworkActivity", "onServiceConnected: received Mx framework response: returnValueFromFramework=" + returnValueFromFramework);
 			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) 
	{
		// A later onServiceConnected assigns the field again on reconnect.
		activity.cspService = null;
		if (LogFlags.debugLog)
		{
			Log.d("MxFrameworkActivity", "onServiceDisconnected");
		}
	}    
}
