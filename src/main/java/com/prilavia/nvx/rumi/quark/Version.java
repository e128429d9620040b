/*
 * Reports the component name and its version numbers, composing them into a release string
 * (major.minor), a full string (release.build) and display strings. Running main prints either the
 * display string or two build-property lines.
 */
package com.prilavia.nvx.rumi.quark;

/**
 * Specifies the version of this component.
 */
public class Version {
	public final String getComponentName() {
		return "nvx-rumi-quark";
	}

	public final int getMajorVersion() {
		return 4;
	}

	public final String getMinorVersion() {
		return "0";
	}

	public final int getBuildNumber() {
		return 237;
	}

	public final String getReleaseVersion() {
		return getMajorVersion() + "." + getMinorVersion();
	}

	public final String getFullVersion() {
		return getReleaseVersion() + "." + getBuildNumber();
	}

	public final String getComponentString() {
		return getComponentName() + " v" + getReleaseVersion() + " (build " + getBuildNumber() + ")";
	}

	public final String getComponentStringShort() {
		return getComponentName() + "-" + getFullVersion();
	}

	public Version() {
	}

	public Version(final String[] args) {
		// Only two argument forms are accepted: no arguments, or a single -forbuild in any case.
		// With -forbuild it prints build.version=4.0.237 and build.releaseversion=4.0; with no
		// arguments it prints nvx-rumi-quark v4.0 (build 237).
		if (args.length == 0 || (args.length == 1 && args[0].compareToIgnoreCase("-forbuild") == 0)) {
			if (args.length == 1) {
				System.out.println("build.version=" + getFullVersion());
				System.out.println("build.releaseversion=" + getReleaseVersion());
			} else {
				System.out.println(getComponentString());
			}
		} else {
			throw new RuntimeException("[Incorrect usage] Usage: Version [-forbuild]");
		}
	}

	public static void main(final String[] args) {
		new Version(args);
	}
}
