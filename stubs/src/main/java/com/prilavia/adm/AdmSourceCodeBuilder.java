// Stand-in for the outside ADM host's com.prilavia.adm.AdmSourceCodeBuilder (no registry serves it): only the members the plug-ins call.
package com.prilavia.adm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The source of one class, kept as code segments. Text may hold %{a.b.C} placeholders: when the
 * class is written they become C plus an import of a.b.C, or a.b.C with no import where
 * absoluteUri is set (or where another C is already imported).
 */
public class AdmSourceCodeBuilder {

	public static final class CodeSegment {

		private final StringBuilder text = new StringBuilder();

		public void append(final String s) {
			text.append(s);
		}

		public void appendln(final String s) {
			text.append(s).append('\n');
		}

		public void appendln() {
			text.append('\n');
		}
	}

	private static final Pattern PLACEHOLDER = Pattern.compile("%\\{([\\w.$]+)\\}");

	private final String packageName;
	private final String className;
	private final List<CodeSegment> segments = new ArrayList<CodeSegment>();
	/**
	 * Imports the host adds beside the placeholders, such as those of field types.
	 */
	final TreeSet<String> imports = new TreeSet<String>();

	AdmSourceCodeBuilder(final String packageName, final String className) {
		this.packageName = packageName;
		this.className = className;
		newCodeSegment();
	}

	public CodeSegment last() {
		return segments.get(segments.size() - 1);
	}

	public void newCodeSegment() {
		segments.add(new CodeSegment());
	}

	/**
	 * The complete source: package line, imports, then the segments in order.
	 */
	String toSource(final boolean absoluteUri) {
		final Map<String, String> bySimpleName = new HashMap<String, String>();
		bySimpleName.put(className, packageName + "." + className);
		final TreeSet<String> used = new TreeSet<String>();
		for (final String name : imports) {
			if (bySimpleName.putIfAbsent(name.substring(name.lastIndexOf('.') + 1), name) == null) {
				used.add(name);
			}
		}
		final StringBuilder body = new StringBuilder();
		for (final CodeSegment segment : segments) {
			body.append(segment.text);
		}
		final Matcher matcher = PLACEHOLDER.matcher(body);
		final StringBuffer resolved = new StringBuffer();
		while (matcher.find()) {
			final String name = matcher.group(1);
			final String simpleName = name.substring(name.lastIndexOf('.') + 1);
			String replacement = name;
			if (!absoluteUri && name.equals(bySimpleName.computeIfAbsent(simpleName, k -> name))) {
				replacement = simpleName;
				used.add(name);
			}
			matcher.appendReplacement(resolved, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(resolved);

		final StringBuilder source = new StringBuilder("package " + packageName + ";\n\n");
		for (final String name : used) {
			final String namePackage = name.substring(0, Math.max(0, name.lastIndexOf('.')));
			if (!namePackage.equals(packageName) && !namePackage.equals("java.lang")) {
				source.append("import ").append(name).append(";\n");
			}
		}
		return source.append(resolved).toString();
	}

	/**
	 * Writes outputDir/&lt;package path&gt;/&lt;class name&gt;.java.
	 */
	void write(final File outputDir, final boolean absoluteUri) throws Exception {
		final File dir = new File(outputDir, packageName.replace('.', File.separatorChar));
		Files.createDirectories(dir.toPath());
		Files.write(new File(dir, className + ".java").toPath(), toSource(absoluteUri).getBytes(StandardCharsets.UTF_8));
	}
}
