// Stand-in for the client's version.jar: the installed version, set by stubs/start.sh when it builds the jar.
package com.yy.pm.version;

public class AppVersion {
    public static final String VERSION = "@VERSION@";
}
