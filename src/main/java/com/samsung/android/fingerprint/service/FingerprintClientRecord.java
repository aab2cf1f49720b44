/*
 * Tracks one client of the fingerprint service: the options it passed in a Bundle, the callbacks
 * it registered, and the command it currently owns. The constructor parses the Bundle through
 * setClientSpecFromBundle and fails if it is null. Callbacks go into a RemoteCallbackList plus a
 * binder-keyed map, so they can later be removed by token. Events from the running command are
 * fanned out through onEvent to every registered callback unless the cancel flag is set. When the
 * last callback's process dies, or when its command completes, the record reports back to
 * FingerprintManagerService, and all access to the callback list and map is synchronized on
 * mClients.
 */
package com.samsung.android.fingerprint.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.samsung.android.fingerprint.FingerprintEvent;
import com.samsung.android.fingerprint.IFingerprintClient;
import com.samsung.android.fingerprint.service.util.FingerprintLog;
import com.samsung.android.fingerprint.service.util.ValueUtils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FingerprintClientRecord
{
	private static final String TAG = "FingerprintClientRecord";
	private boolean mCancelState = false;
	private FingerprintLibraryCommand mCommand;
	private static Context mContext = null;
	/**
	 * Package names in this list mark a caller as a keyguard client when it did not ask for
	 * privileged mode; each package sharing the calling UID is checked against them.
	 */
	private String[] mWhiteAppListForKeyguard = {
			"com.android.keyguard",
			"com.android.systemui",
			"com.sec.knox.containeragent2",
	};

	private IBinder mToken;
	/**
	 * Inside this subclass, unregister and getRegisteredCallbackCount resolve to
	 * RemoteCallbackList's own methods, not the record's unregister(IBinder); once no callback
	 * remains, the service is told this record's client died.
	 */
	private RemoteCallbackList<IFingerprintClient> mClients = new RemoteCallbackList<IFingerprintClient>()
		{
			@Override
			public void onCallbackDied(IFingerprintClient client)
			{
				FingerprintLog.w(TAG, "onCallbackDied: client=" + client);
				unregister(client);
				if (getRegisteredCallbackCount() == 0) {
					mService.onClientDied(mToken, FingerprintClientRecord.this);
				}
			}
		};

	private int mPid;
	private String mAppName;
	private String mPackageName;
	private boolean mBackground;
	private boolean mLockState;
	private boolean mUseDefaultTimeoutPolicy;
	private boolean mExtraEventDemanded;
	private int mSecurityLevel;
	private String mOwnName;
	private int[] mAllowIndexes;
	private float mAccuracy;
	private Bundle mClientSpec;
	/**
	 * Maps each callback's binder to its interface so unregister(IBinder) can find the object
	 * RemoteCallbackList needs; filled in register and emptied in cleanUp.
	 */
	private Map<IBinder, IFingerprintClient> mTokenMap = new HashMap<>();
	private ComponentName mComponentName = null;
	private boolean mIsKeyguardClient = false;
	private boolean mIsPrivilegedClient = false;
	/**
	 * Bit flags tested by hasPrivilegedAttr; taken from the Bundle only when the privileged
	 * permission is granted, or set to 2 for a package in the keyguard list.
	 */
	private int mPrivilegedAttr = 0;

	private FingerprintManagerService mService;

	FingerprintClientRecord(FingerprintManagerService service, Context context, IBinder token, Bundle clientSpec, int pid)
	{
		mContext = context;
		this.mToken = token;
		this.mService = service;
		this.mPid = pid;
		// A null Bundle makes setClientSpecFromBundle return false, and construction then fails
		// with an Error, which a catch of Exception does not stop.
		if (!setClientSpecFromBundle(clientSpec)) {
			throw new ExceptionInInitializerError("setClientSpecFromBundle failed.");
		}
	}

	FingerprintClientRecord(FingerprintManagerService service, Context context, IFingerprintClient client, Bundle clientSpec, int pid)
	{
		// The callback's binder doubles as the record's token, which onClientDied later hands back
		// to the service; a null client leaves the token null and registers nothing.
		this(service, context, client != null ? client.asBinder() : null, clientSpec, pid);
		if (client != null) {
			register(client);
		}
	}

	public void setCancelState(boolean cancel)
	{
		// While true, onEvent still walks the callbacks but delivers nothing to them.
		this.mCancelState = cancel;
	}

	public Bundle getClientSpec() {
		return this.mClientSpec;
	}

	/**
	 * Copies the client's options from the Bundle, using defaults for absent keys (securityLevel
	 * 1, accuracy 0.0), and decides the privileged and keyguard flags. The calling permission and
	 * calling UID describe the remote caller only while an incoming binder call is being handled
	 * on this thread.
	 */
	public boolean setClientSpecFromBundle(Bundle bundle) {
		boolean success = false;
		
		if (bundle != null) {		
			this.mClientSpec = bundle;
			this.mAppName = bundle.getString("appName", null);
			this.mPackageName = bundle.getString("packageName", null);
			this.mBackground = bundle.getBoolean("background", false);
			// The Bundle says whether a manual timeout is wanted, and the stored flag is its
			// inverse, so an absent key means the default policy is used.
			this.mUseDefaultTimeoutPolicy = (!bundle.getBoolean("useManualTimeout", false));
			this.mExtraEventDemanded = bundle.getBoolean("demandExtraEvent", false);
			this.mSecurityLevel = bundle.getInt("securityLevel", 1);
			this.mOwnName = bundle.getString("ownName", null);
			this.mAllowIndexes = bundle.getIntArray("request_template_index_list");
			this.mAccuracy = bundle.getFloat("request_accuracy", 0.0f);
			
			if (bundle.getBoolean("privileged", false)) {
				if (mContext.checkCallingPermission(Manifest.permission.FINGERPRINT_PRIVILEGED) == PackageManager.PERMISSION_GRANTED) {
					FingerprintLog.d(TAG, "setClientSpecFromBundle: GRANTED for FINGERPRINT_PRIVILEGED");
					this.mIsPrivilegedClient = true;
					this.mPrivilegedAttr = bundle.getInt("privileged_attr", 0);
					// Integer.MIN_VALUE has only the sign bit set, so this holds exactly when that
					// bit is present in privileged_attr.
					if (hasPrivilegedAttr(Integer.MIN_VALUE))
						this.mIsKeyguardClient = true;
				} else {
					FingerprintLog.i(TAG, "setClientSpecFromBundle: No FINGERPRINT_PRIVILEGED permission");
					// Without the permission, any privileged attributes in the Bundle are ignored.
					this.mIsPrivilegedClient = false;
					this.mPrivilegedAttr = 0;
				}
			} else {
				PackageManager pm = mContext.getPackageManager();

				// Several packages can share one UID, so each is checked; the break leaves only
				// the inner loop, and a later match just sets the same values again.
				String[] packagenames = pm.getPackagesForUid(Binder.getCallingUid());
				if (packagenames != null) {
					if (packagenames.length != 0) {
						for (String pkg : packagenames)	{
							for (String name : this.mWhiteAppListForKeyguard) {
								if (pkg.equals(name)) {
									FingerprintLog.d(TAG, "setClientSpecFromBundle: Keyguard client");
									this.mIsKeyguardClient = true;
									this.mPrivilegedAttr = 2;
									break;
								}
							}
						}
					}
				}
			}

			if (FingerprintLog.DEBUG) {
				FingerprintLog.d(TAG, "setClientSpecFromBundle: mAppName: " + this.mAppName 
										+ ", Background=" + this.mBackground
										+ ", UseDefaultTimeoutPolicy=" + this.mUseDefaultTimeoutPolicy
										+ ", ExtraEventDemanded=" + this.mExtraEventDemanded
										+ ", SecurityLevel=" + this.mSecurityLevel);
				FingerprintLog.d(TAG, "setClientSpecFromBundle: OwnName=" + this.mOwnName + ", AllowIndexes=" + Arrays.toString(this.mAllowIndexes) + ", Accuracy=" + this.mAccuracy);  
			}
			success = true;
		}
		
		return success;
	}

	public FingerprintLibraryCommand getCommand() {
		return this.mCommand;
	}

	public void setCommand(FingerprintLibraryCommand command) {
		this.mCommand = command;
	}

	/**
	 * Only the record's current command may clear it; a different command is logged and ignored,
	 * which leaves mCommand and the service's focus untouched.
	 */
	public void onCommandCompleted(FingerprintLibraryCommand command) {
		FingerprintLog.d(TAG, "onCommandCompleted: command=" + command.commandName + "[" + command.hashCode() + "]");
		if (this.mCommand != command) {
			FingerprintLog.e(TAG, "onCommandCompleted: command is not currentCommand!!!");
		} else {
			this.mCommand = null;
			this.mService.updateFocusedClient();
		}
	}

	public void onEvent(FingerprintLibraryCommand command, FingerprintEvent evt) {
	  String commandName = command == null ? null : command.commandName;

	  if (evt == null)
	    FingerprintLog.e(TAG, "onEvent: commandName=" + commandName + ", eventId=null");
	  else {
	    if (FingerprintLog.DEBUG) {
	    	FingerprintLog.d(TAG, "onEvent: commandName=" + commandName + ", eventId=" + evt.getEventIdName() + ", eventResult=" + evt.getEventResultName() + ", eventStatus=" + evt.getEventStatusName());
	    } else {
	    	FingerprintLog.da(TAG, "onEvent: commandName=" + commandName + ", " + evt.eventId + ", " + evt.eventResult + ", " + evt.eventStatus);
	    }
	    
	    FingerprintLog.lock(TAG, "onEvent: wait to lock.");
	    // RemoteCallbackList allows one broadcast at a time, so onEvent, cleanUp and dump all lock
	    // mClients around beginBroadcast and finishBroadcast.
	    synchronized (this.mClients) {
	    	FingerprintLog.lock(TAG, "onEvent: locked.");
	    	int listenerCount = this.mClients.beginBroadcast();
	    	for (int index = 0; index < listenerCount; index++) {
	    		IFingerprintClient client = this.mClients.getBroadcastItem(index);
	    		FingerprintLog.d(TAG, "Calling IFingerprintClient: " + ValueUtils.simplifyObjectInfo(client) + " pid=" + this.mPid);
	    		try {
	    			if ( !this.mCancelState ) {
	    			    client.onFingerprintEvent(evt);
	    			}
	    		} catch (RemoteException e) {
	    			FingerprintLog.e(TAG, "Calling IFingerprintClient failed : ", e);
	    		}
	    	}
	    	this.mClients.finishBroadcast();
	    	FingerprintLog.lock(TAG, "onEvent: released.");
	    }
	  }
	}

	public boolean register(IFingerprintClient client) {
		boolean registered = false;

		synchronized (this.mClients) {
			// RemoteCallbackList.register returns false for a callback that is already registered
			// or after kill(), and in that case the map is left alone.
			if (this.mClients.register(client)) {
				this.mTokenMap.put(client.asBinder(), client);
				registered = true;
			}
		}
		return registered;
	}

	public boolean unregister(IBinder token) {
		boolean unregistered = false;

		synchronized (this.mClients) {
			// Only tokens added by register are found; the map entry itself stays until cleanUp.
			if (this.mTokenMap.containsKey(token)) {
				IFingerprintClient client = this.mTokenMap.get(token);
				unregistered = this.mClients.unregister(client);
			}
		}
		return unregistered;
	}

	/**
	 * Removes each live callback from the token map, then kill() unregisters everything and makes
	 * later register calls fail, so the record cannot take callbacks again.
	 */
	public void cleanUp() {
		synchronized (this.mClients) {
			int listenerCount = this.mClients.beginBroadcast();
			for (int index = 0; index < listenerCount; index++) {
				IFingerprintClient client = this.mClients.getBroadcastItem(index);
				if (this.mTokenMap != null) {
					this.mTokenMap.remove(client.asBinder());
				}
			}
			
			this.mClients.finishBroadcast();			
			this.mClients.kill();
		}
	}

	/**
	 * This sets only a flag: isLocked reports it and dump shows it as lock, but nothing here
	 * blocks other calls while it is set.
	 */
	public void openTransaction() {
		this.mLockState = true;
	}

	public void closeTransaction() {
		this.mLockState = false;
	}

	public boolean isLocked() {
		return this.mLockState;
	}

	public boolean isKeyguardClient() {
		return this.mIsKeyguardClient;
	}

	public boolean isPrivilegedClient() {
		return this.mIsPrivilegedClient;
	}

	public int getPrivilegedAttr() {
		return this.mPrivilegedAttr;
	}

	/**
	 * True when every bit of attr is set: with mPrivilegedAttr 2, hasPrivilegedAttr(2) is true and
	 * hasPrivilegedAttr(3) is false, while attr 0 is always true.
	 */
	public boolean hasPrivilegedAttr(int attr) {
		return (this.mPrivilegedAttr & attr) == attr;
	}

	public String getAppName() {
		return this.mAppName;
	}

	public String getPackageName() {
		return this.mPackageName;
	}

	public void setComponentName(ComponentName componentName) {
		this.mComponentName = componentName;
	}

	public ComponentName getComponentName() {
		return this.mComponentName;
	}

	public boolean isBackground() {
		return this.mBackground;
	}

	public boolean isExtraEventDemanded() {
		return this.mExtraEventDemanded;
	}

	public boolean doesUseDefaultTimeoutPolicy() {
		return this.mUseDefaultTimeoutPolicy;
	}

	/**
	 * With a non-empty ownName the level is recomputed from mAccuracy and stored over the Bundle
	 * value: 92.5 gives 2 and 97 gives 3, while the default 0.0, or any value outside 80 to 100,
	 * also gives 2. Without ownName, the Bundle's securityLevel (default 1) is returned unchanged.
	 */
	public int getSecurityLevel() {
		if ((this.mOwnName != null) && (this.mOwnName.length() > 0)) {
			if ((80.0F <= this.mAccuracy) && (this.mAccuracy < 85.0F)) {
				this.mSecurityLevel = 0;
			} else if ((85.0F <= this.mAccuracy) && (this.mAccuracy < 90.0F)) {
				this.mSecurityLevel = 1;
			} else if ((90.0F <= this.mAccuracy) && (this.mAccuracy < 95.0F)) {
				this.mSecurityLevel = 2;
			} else if ((95.0F <= this.mAccuracy) && (this.mAccuracy <= 100.0F)) {
				this.mSecurityLevel = 3;
			} else {
				this.mSecurityLevel = 2;
			}
		}
		return this.mSecurityLevel;
	}

	public String getOwnName() {
		return this.mOwnName;
	}

	public int[] getAllowIndexes() {
		return this.mAllowIndexes;
	}

	public float getAccuracy() {
		return this.mAccuracy;
	}

	/**
	 * Adds value only when cond holds, with a comma when something came before: "ext" then "lock"
	 * gives "ext,lock".
	 */
	private String combineAttrInfo(String prevAttr, boolean cond, String value) {
		String retStr = prevAttr;

		if (cond) {
			if (retStr.length() == 0)
				retStr = value;
			else 
				retStr = retStr + "," + value;
		}

		return retStr;
	}

	void dump(PrintWriter pw) {
		String attrInfo = "";

		attrInfo = combineAttrInfo(attrInfo, this.mExtraEventDemanded, "ext");
		attrInfo = combineAttrInfo(attrInfo, this.mLockState, "lock");
		attrInfo = combineAttrInfo(attrInfo, this.mUseDefaultTimeoutPolicy, "deftime");
		// Reads the field rather than calling getSecurityLevel, so it shows the accuracy-derived
		// level only after getSecurityLevel has run.
		attrInfo = combineAttrInfo(attrInfo, this.mSecurityLevel == 2, "sl:high");
		attrInfo = combineAttrInfo(attrInfo, this.mSecurityLevel == 3, "sl:veryhigh");
		pw.println("Client Record { appName=" + this.mAppName + ", pid=" + this.mPid + ", hashCode=" + hashCode() + ", attr=" + attrInfo + " }");

		FingerprintLog.lock(TAG, "dump: wait to lock.");
		synchronized (this.mClients) {
			FingerprintLog.lock(TAG, "dump: locked.");
			int listenerCount = this.mClients.beginBroadcast();
			for (int index = 0; index < listenerCount; index++) {
				IFingerprintClient client = this.mClients.getBroadcastItem(index);
				pw.println("    Callback : " + ValueUtils.simplifyObjectInfo(client) + "/" + ValueUtils.simplifyObjectInfo(client.asBinder()));
			}
			this.mClients.finishBroadcast();
			FingerprintLog.lock(TAG, "dump: released.");
		}
		pw.println();
	}

	@Override
	public String toString() {
		return "ClientRecord { appName=" + this.mAppName + ", pid=" + this.mPid + ", hashCode=" + hashCode() + " }";
	}

	public String toLongString() {
		return "ClientRecord { appName=" + this.mAppName + ", pid=" + this.mPid + ", bg=" + this.mBackground + ", extra=" + this.mExtraEventDemanded + ", lock=" + this.mLockState + ", defaultTimeoutPolicy=" + this.mUseDefaultTimeoutPolicy + " }";
	}
}
