package com.brivono.interlogix.advisorsync.testing;

/**
 * The app ends itself with System.exit in many places; in a test that would end the test JVM.
 * While installed, the app's call to System.exit throws {@link AppExit} instead, which a test can
 * expect; the test runner's own exit goes through.
 */
@SuppressWarnings("removal")
public final class ExitGuard extends SecurityManager {

    /** Thrown in place of ending the JVM. */
    public static final class AppExit extends SecurityException {
        public final int status;

        AppExit(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    private static volatile int exits;

    private ExitGuard() {
    }

    /** Installs the guard once for the test JVM. */
    public static synchronized void install() {
        if (!(System.getSecurityManager() instanceof ExitGuard)) {
            System.setSecurityManager(new ExitGuard());
        }
    }

    /** How many times the app has asked to exit so far. */
    public static int exits() {
        return exits;
    }

    @Override
    public void checkExit(int status) {
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            if (frame.getClassName().startsWith("org.apache.maven.surefire.") || frame.getClassName().equals("org.junit.runner.JUnitCore")) {
                return; // the test runner itself ends the JVM
            }
        }
        exits++;
        throw new AppExit(status);
    }

    @Override
    public void checkPermission(java.security.Permission perm) {
    }

    @Override
    public void checkPermission(java.security.Permission perm, Object context) {
    }
}
