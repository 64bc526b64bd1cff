package kz.quanolia.configurator;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The test JVM's own default uncaught-exception handler, set before any app starts (Surefire
 * listener). Each started ConfiguratorApp hands crashes on to the handler it finds; without one
 * CrashHandler ends the process, which would end the whole test run.
 */
public class UncaughtPrinter extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("UNCAUGHT in " + thread.getName());
            e.printStackTrace();
        });
    }
}
