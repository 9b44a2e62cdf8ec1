/*
 * The test is driven by three system properties: buildDir, whose test-classes folder is walked for
 * class files, and the optional workbench.test and Maven-style settings. Each run's directory
 * keeps workbench.log, which holds the script's merged stdout and stderr, and results.txt, the
 * report that WorkbenchTestRunner writes. A run that outlives five minutes is killed, and its
 * missing report then counts as a failure.
 */
package io.toro.coder.database.ui;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Starts the workbench through start.sh, as the README does, with the test fragment, once for each
 * *WorkbenchTest class (or only those whose simple names -Dworkbench.test lists) in a fresh workspace
 * and stand-in home, and fails on their failures.
 */
public class WorkbenchIT {

	@Test
	public void workbenchTestsPass() throws Exception {
		final Path build = Paths.get(System.getProperty("buildDir")).toAbsolutePath();
		final Path classes = build.resolve("test-classes");
		// Unset, the property is "", which splits to [""], so every class is kept.
		// "AWorkbenchTest,BWorkbenchTest" keeps only the classes with those simple names.
		final List<String> only = Arrays.asList(System.getProperty("workbench.test", "").split(","));
		final List<String> names;
		try (Stream<Path> files = Files.walk(classes)) {
			// A relative path such as io/toro/x/FooWorkbenchTest.class becomes
			// io.toro.x.FooWorkbenchTest, which TEST_CLASSES hands to the runner.
			names = files.map(file -> classes.relativize(file).toString()).filter(file -> file.endsWith("WorkbenchTest.class"))
					.map(file -> file.replace(".class", "").replace('/', '.'))
					.filter(name -> only.contains("") || only.contains(name.substring(name.lastIndexOf('.') + 1)))
					.sorted().collect(Collectors.toList());
		}
		final StringBuilder failures = new StringBuilder();
		for (final String name : names) {
			final Path run = Files.createTempDirectory("workbench");
			final ProcessBuilder builder = new ProcessBuilder("bash", "start.sh").redirectErrorStream(true).redirectOutput(run.resolve("workbench.log").toFile());
			builder.environment().put("NOBUILD", "1");
			builder.environment().put("BUILD_DIR", build.toString());
			builder.environment().put("RUN_DIR", run.toString());
			builder.environment().put("TEST_CLASSES", name);
			final Process process = builder.start();
			if (!process.waitFor(5, TimeUnit.MINUTES)) {
				// The descendants are killed as well, because ending the bash process alone does
				// not end the workbench it started.
				process.descendants().forEach(ProcessHandle::destroyForcibly);
				process.destroyForcibly();
			}
			final Path results = run.resolve("results.txt");
			final String report = Files.exists(results) ? Files.readString(results) : "no results\n";
			System.out.print(name + ": " + report);
			// The report begins "N passed, M failed". "3 passed, 0 failed" matches and passes. "2
			// passed, 1 failed" and "no results" are recorded together with their log path.
			if (!report.contains(" 0 failed\n")) {
				failures.append(name).append(": ").append(report).append("(log: ").append(run.resolve("workbench.log")).append(")\n");
			}
		}
		assertTrue(failures.toString(), failures.length() == 0);
	}
}
