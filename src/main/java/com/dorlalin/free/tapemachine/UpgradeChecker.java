/*
 * Sends a get_last_version request to the RPC endpoint from Config and compares the returned
 * versionCode with the installed one. onUpgradeAvailable is called only for a strictly higher
 * code. After each response or error the client is stopped and onUpgradeCheckFinished follows.
 * checkForUpgrade must set the listener before a reply arrives, because both callbacks use it.
 */
package com.dorlalin.free.tapemachine;

import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.Log;
import com.dorlalin.util.rpc.RpcClient;
import com.dorlalin.util.rpc.RpcException;
import com.dorlalin.util.rpc.RpcListener;
import com.dorlalin.util.rpc.RpcRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeChecker implements RpcListener {
	private static final String logTag = UpgradeChecker.class.getSimpleName();
	UpgradeListener listener;
	int installedVersionCode;
	String installedVersionName;
	RpcClient rpcClient;

	public UpgradeChecker(final int installedVersionCode, final String installedVersionName) {
		this.installedVersionCode = installedVersionCode;
		this.installedVersionName = installedVersionName;
		rpcClient = new RpcClient(Config.buildRpcUri());
		rpcClient.setListener(this);
	}

	public void checkForUpgrade(final UpgradeListener upgradeListener) {
		listener = upgradeListener;
		Log.debug(logTag, "Checking for upgrade");
		rpcClient.send(new RpcRequest("get_last_version"));
	}

	@Override
	public void onResponse(RpcRequest request, JSONObject response) {
		// A null response skips the comparison but still stops the client and finishes the check.
		if (response != null) {
			try {
				int versionCode = response.getInt("versionCode");
				// Strictly greater: with 12 installed, a server code of 13 reports an upgrade and
				// 12 does not.
				if (versionCode > installedVersionCode) {
					String versionName = response.getString("versionName");
					Log.debug(logTag, "New release available: " + versionName);
					listener.onUpgradeAvailable(versionCode, versionName);
				} else {
					Log.debug(logTag, "No new version available");
				}
			} catch (JSONException e) {
				Log.debugWithThrowable(logTag, "Couldn't parse response", e);
			}
		}
		rpcClient.stop();
		// Called on every response path, after onUpgradeAvailable when an upgrade is found.
		listener.onUpgradeCheckFinished();
	}

	@Override
	public void onError(RpcRequest request, RpcException e) {
		Log.debugWithThrowable(logTag, "Got RPC Error", e);
		rpcClient.stop();
		listener.onUpgradeCheckFinished();
	}

	/**
	 * Stops the client without telling the listener, so onUpgradeCheckFinished does not follow.
	 */
	public void close() {
		rpcClient.stop();
	}
}
