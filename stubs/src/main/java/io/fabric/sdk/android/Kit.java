// Stand-in for Fabric's Kit (io.fabric.sdk.android.Kit): one service handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
