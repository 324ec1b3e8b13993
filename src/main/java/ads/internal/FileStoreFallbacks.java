/*
 * Builds file-backed cj0 stores through a dj0 factory. Each store gets an error action that logs
 * the Throwable through the logger's if1 service under its own event number, then returns a
 * default value. createFileStore falls back to sa2.q() and logs 20307. The two bytes-file builders
 * both fall back to an empty byte array but log different numbers, so their failures can be told
 * apart. The factory argument must actually be a dj0, or the cast throws ClassCastException.
 */
package ads.internal;

import ads_mobile_sdk.aj0;
import ads_mobile_sdk.cj0;
import ads_mobile_sdk.dj0;
import ads_mobile_sdk.i53;
import ads_mobile_sdk.if1;
import ads_mobile_sdk.sa2;
import ads_mobile_sdk.vh0;

import java.io.File;

public abstract class FileStoreFallbacks {

    // Read failures are logged as event 20307 and yield the default value.
    public static cj0 createFileStore(File file, FileStoreFactory factory, i53 logger) {
        sa2 defaultValue = sa2.q();

        y4.f_2 errorAction = ex -> logFileStoreError(logger, (Throwable) ex);

        // createFileStore reads the factory's field a and builds the cj0 itself, whereas the bytes
        // builders call dj0.a(...) and let the factory build it.
        dj0 factoryObj = (dj0) factory;
        return new cj0(file, factoryObj.a, new aj0(defaultValue), errorAction);
    }

    public static sa2 logFileStoreError(i53 logger, Throwable th) {
        vh0 unspecified = vh0.EVENT_ID_UNSPECIFIED;

        if1 loggingService = (if1) logger.a;

        // -1L and null are passed alongside the event number and the throwable; only the event
        // number differs between the three log paths.
        loggingService.a(20307, -1L, th, null);

        // Returns a fresh sa2.q() result, matching the default that aj0 received in
        // createFileStore.
        return sa2.q();
    }

    // Read failures are logged as event 20309 and yield an empty byte array.
    public static cj0 createBytesFile(File file, FileStoreFactory factory, i53 logger) {
        byte[] emptyBuffer = new byte[0];

        y4.f_2 errorAction = ex -> logBytesFileError(logger, (Throwable) ex);

        dj0 factoryObj = (dj0) factory;
        return factoryObj.a(file, emptyBuffer, errorAction);
    }

    public static byte[] logBytesFileError(i53 logger, Throwable th) {
        vh0 unspecified = vh0.EVENT_ID_UNSPECIFIED;

        if1 loggingService = (if1) logger.a;

        loggingService.a(20309, -1L, th, null);

        // Each failure allocates a new zero-length array rather than returning the one passed to
        // the factory.
        return new byte[0];
    }

    // Read failures are logged as event 20308 and yield an empty byte array.
    public static cj0 createBytesFileFallback(File file, FileStoreFactory factory, i53 logger) {
        byte[] emptyBuffer = new byte[0];

        y4.f_2 errorAction = ex -> logBytesFallbackError(logger, (Throwable) ex);

        dj0 factoryObj = (dj0) factory;
        return factoryObj.a(file, emptyBuffer, errorAction);
    }

    public static byte[] logBytesFallbackError(i53 logger, Throwable th) {
        vh0 unspecified = vh0.EVENT_ID_UNSPECIFIED;

        if1 loggingService = (if1) logger.a;

        loggingService.a(20308, -1L, th, null);

        return new byte[0];
    }
}
