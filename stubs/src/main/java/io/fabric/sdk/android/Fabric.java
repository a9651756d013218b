// Stand-in for Fabric (io.fabric.sdk.android.Fabric), the crash-report service's start-up: it keeps
// the kits it was given; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric singleton;
    private final List<Kit> kits;

    private Fabric(Kit... kits) {
        this.kits = Arrays.asList(kits);
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }
}
