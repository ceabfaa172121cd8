/*
 * Starts the Capacitor bridge with three custom plugins registered before super.onCreate, then has
 * the sync worker set up periodic work.
 */
package com.velbevia.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(UpdateInstallerPlugin.class);
    registerPlugin(SyncBridgePlugin.class);
    registerPlugin(P2pMeshPlugin.class);
    super.onCreate(savedInstanceState);
    SwarmSyncWorker.schedule(this);
  }
}
