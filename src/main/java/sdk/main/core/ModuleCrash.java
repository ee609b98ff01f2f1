/*
 * Turns throwables into crash system events and, when crash reporting is on, installs a default
 * uncaught-exception handler for all threads. Every public record method funnels into
 * recordException. That method flattens the throwable into a message, a stack trace and a fatal
 * flag, and passes them to the event module.
 */
package sdk.main.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Crash records, and with crash reporting on, the uncaught exceptions of every thread.
 */
public class ModuleCrash extends ModuleBase {
    static final String CRASH_EVENT_KEY = "crash";

    ModuleCrash(CoreInternal coreInternal) {
        super(coreInternal);
    }

    @Override
    public void initFinished(Config config) {
        if (config.enableCrashReporting) {
            // The handler already installed is captured before it is replaced, so it still
            // receives the exception after the crash has been recorded.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                recordUnhandledException(throwable);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            });
        }
    }

    public void recordHandledException(Throwable throwable) {
        recordException(throwable, false);
    }

    public void recordHandledException(Exception exception) {
        recordException(exception, false);
    }

    public void recordUnhandledException(Throwable throwable) {
        recordException(throwable, true);
    }

    public void recordUnhandledException(Exception exception) {
        recordException(exception, true);
    }

    private void recordException(Throwable throwable, boolean fatal) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        Map<String, Object> segmentation = new HashMap<>();
        // String.valueOf turns a null message into the text "null", so the message is kept rather
        // than dropped as a null value when the event is queued.
        segmentation.put("message", String.valueOf(throwable.getMessage()));
        segmentation.put("stackTrace", stackTrace.toString());
        segmentation.put("fatal", fatal);
        _int.events().recordSystemEvent(CRASH_EVENT_KEY, segmentation);
    }
}
