// Stand-in for the maker's base library (not to be had here): its log switch.
package io.straas.android.sdk.base.internal;

public class Configuration {

    public static final boolean ENABLE_LOG = false;
}
