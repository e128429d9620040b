/*
 * Runs each component's Version main in the test's own process and compares what it prints with
 * fixed text. run swaps System.out for a capturing stream and puts the original back in a finally
 * block, so a main that throws still leaves later output going to the console. The flag is
 * accepted as both "-ForBuild" and "-forbuild", and any other arguments, including a second one
 * after the flag, throw a RuntimeException.
 */
package com.prilavia.nvx.rumi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * The Version main of each component, as started from the command line.
 */
class VersionTest {

	private static String run(final Consumer<String[]> main, final String... args) {
		final PrintStream out = System.out;
		final ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush is on so every println reaches the captured bytes before they are read.
		System.setOut(new PrintStream(captured, true));
		try {
			main.accept(args);
		}
		finally {
			System.setOut(out);
		}
		// Line separators become \n so the expected strings hold on any platform.
		return captured.toString().replace(System.lineSeparator(), "\n");
	}

	@Test
	void jsonPrintsItsComponentStringOrBuildProperties() {
		assertEquals("nvx-rumi-json v4.0 (build 237)\n", run(com.prilavia.nvx.rumi.json.Version::main));
		assertEquals("build.version=4.0.237\nbuild.releaseversion=4.0\n", run(com.prilavia.nvx.rumi.json.Version::main, "-ForBuild"));
	}

	@Test
	void quarkPrintsItsComponentStringOrBuildProperties() {
		assertEquals("nvx-rumi-quark v4.0 (build 237)\n", run(com.prilavia.nvx.rumi.quark.Version::main));
		assertEquals("build.version=4.0.237\nbuild.releaseversion=4.0\n", run(com.prilavia.nvx.rumi.quark.Version::main, "-forbuild"));
	}

	@Test
	void anyOtherArgumentsAreIncorrectUsage() {
		// Only the json message text is checked; for quark only the exception type is.
		assertEquals("[Incorrect usage] Usage: Version [-forbuild]", assertThrows(RuntimeException.class, () -> com.prilavia.nvx.rumi.json.Version.main(new String[] {"-help"})).getMessage());
		assertThrows(RuntimeException.class, () -> com.prilavia.nvx.rumi.quark.Version.main(new String[] {"-forbuild", "x"}));
	}
}
