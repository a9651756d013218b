// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), a crash-report service: the kit
// Fabric.with starts; it collects and sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
