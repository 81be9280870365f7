// Stand-in for the device-manager SDK, written only from how this project calls it.
package com.pelnenor.lang;

/**
 * Describes a loaded module by name, version and copyright years.
 */
public final class NModule {

    private final String name;
    private final String version;
    private final String copyrightYears;

    public NModule(String name, String version, String copyrightYears) {
        this.name = name;
        this.version = version;
        this.copyrightYears = copyrightYears;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the version as "major.minor.build.revision".
     */
    public String getVersion() {
        return version;
    }

    public String getCopyrightYears() {
        return copyrightYears;
    }
}
