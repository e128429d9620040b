/*
 * Reports this component's name and version, with each string composed from the fixed parts:
 * release 4.0, full 4.0.237, and component string "nvx-rumi-json v4.0 (build 237)". Running main
 * builds a Version whose constructor prints either build properties or that component string.
 */
package com.prilavia.nvx.rumi.json;

public class Version {

	///////////////////////////////////////////////
	// These methods are all about version
	///////////////////////////////////////////////
	public final String getComponentName() { return "nvx-rumi-json"; }
	public final int getMajorVersion() { return 4; }
	public final String getMinorVersion() { return "0"; }
	public final int getBuildNumber() { return 237; }
	public final String getReleaseVersion() { return getMajorVersion() + "." + getMinorVersion(); }
	public final String getFullVersion() { return getReleaseVersion() + "." + getBuildNumber(); }
	public final String getComponentString() { return getComponentName() + " v" + getReleaseVersion() + " (build " + getBuildNumber() + ")"; }
	public final String getComponentStringShort() { return getComponentName() + "-" + getFullVersion(); }


	public Version() {
		// intentionally empty
	}

	public Version(final String[] args) {
		// Accepts no arguments, or exactly one argument equal to "-forbuild" in any letter case;
		// anything else throws.
		if (args.length != 0 && (args.length != 1 || args[0].compareToIgnoreCase("-forbuild") != 0)) {
			throw new RuntimeException("[Incorrect usage] Usage: Version [-forbuild]");
		}

		// Past the check, one argument can only mean -forbuild, so this prints
		// build.version=4.0.237 and build.releaseversion=4.0.
		if (args.length == 1) {
			System.out.println("build.version=" + getFullVersion());
			System.out.println("build.releaseversion=" + getReleaseVersion());
		} else {
			System.out.println(getComponentString());
		}
	}

	public static void main(final String[] args) {
		new Version(args);
	}
}
