// Stand-in for Fabric's Kit (io.fabric.sdk.android.Kit), which is not served here: the type Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
