package io.toro.coder.database.ui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the JUnit classes named by the system property {@code coder.test.classes} in the UI thread of
 * the started workbench, writes the report to the file {@code coder.test.results} and closes the
 * workbench. start.sh installs it (with the test fragment) when {@code TEST_CLASSES} is set.
 */
public class WorkbenchTestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		final String names = System.getProperty("coder.test.classes");
		if (names == null) {
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		workbench.getDisplay().syncExec(() -> {
			final StringBuilder report = new StringBuilder();
			final List<Class<?>> classes = new ArrayList<>();
			int failed = 0;
			for (final String name : names.split(",")) {
				try {
					classes.add(Class.forName(name.trim(), true, getClass().getClassLoader()));
				} catch (final ClassNotFoundException e) {
					report.append("cannot load ").append(name).append('\n');
					failed++;
				}
			}
			final Result result = new JUnitCore().run(classes.toArray(new Class<?>[0]));
			for (final Failure failure : result.getFailures()) {
				report.append(failure.getTestHeader()).append('\n').append(failure.getTrace());
			}
			failed += result.getFailureCount();
			report.insert(0, (result.getRunCount() - result.getFailureCount()) + " passed, " + failed + " failed\n");
			System.out.print(report);
			try {
				Files.writeString(Paths.get(System.getProperty("coder.test.results")), report);
			} catch (final IOException e) {
				e.printStackTrace();
			}
			workbench.getDisplay().asyncExec(workbench::close);
		});
	}
}
