package unnamed;

import android.util.Log;

/**
 * Log helper class. Nothing is logged unless {@link #enabled} is set.
 */
public class Logger {

  /**
   * Global switch checked by every method. While it is false, nothing reaches Log at any level.
   */
  public static boolean enabled = false;

  /**
   * Send a verbose message tagged with the calling class name
   *
   * @param message the message to log
   */
  public static void logVerbose(String message) {
    if (enabled) {
      // Frame index 3 is taken to be the caller of this method, and its class becomes the tag.
      // Inserting another wrapper call in between would shift the tag to the wrong class.
      logVerbose(Thread.currentThread().getStackTrace()[3].getClassName(), message);
    }
  }

  /**
   * Send a verbose message with the given tag
   *
   * @param tag the tag for the message
   * @param message the message to log
   */
  public static void logVerbose(String tag, String message) {
    if (enabled) {
      Log.println(Log.VERBOSE, tag, message);
    }
  }

  /**
   * Send a warning message tagged with the calling class name from the given exception
   *
   * @param e the exception to log
   */
  public static void logVerbose(Exception e) {
    if (enabled) {
      // Uses the same caller-frame lookup, then hands the stack trace to logWarning, which checks
      // enabled again.
      logWarning(Thread.currentThread().getStackTrace()[3].getClassName(),
          Log.getStackTraceString(e));
    }
  }

  /**
   * Send a warning message with the given tag from the given exception
   *
   * @param tag the tag for the message
   * @param e the exception to log
   */
  public static void logVerbose(String tag, Exception e) {
    if (enabled) {
      logWarning(tag, Log.getStackTraceString(e));
    }
  }

  /**
   * Send a debug message tagged with the calling class name
   *
   * @param message the message to log
   */
  public static void logDebug(String message) {
    if (enabled) {
      // Uses the same frame index as logVerbose(String), so it must be called directly by the code
      // being tagged.
      logDebug(Thread.currentThread().getStackTrace()[3].getClassName(), message);
    }
  }

  /**
   * Send a debug message with the given tag
   *
   * @param tag the tag for the message
   * @param message the message to log
   */
  public static void logDebug(String tag, String message) {
    if (enabled) {
      Log.println(Log.DEBUG, tag, message);
    }
  }

  /**
   * Send an error message tagged with the calling class name from the given exception
   *
   * @param e the exception to log
   */
  public static void logDebug(Exception e) {
    if (enabled) {
      // Exception overloads of logDebug log at error level. Callers such as commitFragment and
      // toJson therefore report caught exceptions as errors.
      logError(Thread.currentThread().getStackTrace()[3].getClassName(), Log.getStackTraceString(e));
    }
  }

  /**
   * Send an error message with the given tag from the given exception
   *
   * @param tag the tag for the message
   * @param e the exception to log
   */
  public static void logDebug(String tag, Exception e) {
    if (enabled) {
      logError(tag, Log.getStackTraceString(e));
    }
  }

  /**
   * Send an info message tagged with the calling class name
   *
   * @param message the message to log
   */
  public static void logInfo(String message) {
    if (enabled) {
      logInfo(Thread.currentThread().getStackTrace()[3].getClassName(), message);
    }
  }

  /**
   * Send an info message with the given tag
   *
   * @param tag the tag for the message
   * @param message the message to log
   */
  public static void logInfo(String tag, String message) {
    if (enabled) {
      Log.println(Log.INFO, tag, message);
    }
  }

  /**
   * Send a warning message tagged with the calling class name
   *
   * @param message the message to log
   */
  public static void logWarning(String message) {
    if (enabled) {
      logWarning(Thread.currentThread().getStackTrace()[3].getClassName(), message);
    }
  }

  /**
   * Send a warning message with the given tag
   *
   * @param tag the tag for the message
   * @param message the message to log
   */
  public static void logWarning(String tag, String message) {
    if (enabled) {
      Log.println(Log.WARN, tag, message);
    }
  }

  /**
   * Send an error message tagged with the calling class name
   *
   * @param message the message to log
   */
  public static void logError(String message) {
    if (enabled) {
      logError(Thread.currentThread().getStackTrace()[3].getClassName(), message);
    }
  }

  /**
   * Send an error message with the given tag
   *
   * @param tag the tag for the message
   * @param message the message to log
   */
  public static void logError(String tag, String message) {
    if (enabled) {
      Log.println(Log.ERROR, tag, message);
    }
  }

  /**
   * Send an assert-level message tagged with the calling class name
   *
   * @param message the message to log
   */
  public static void logWtf(String message) {
    if (enabled) {
      logWtf(Thread.currentThread().getStackTrace()[3].getClassName(), message);
    }
  }

  /**
   * Send an assert-level message with the given tag
   *
   * @param tag the tag for the message
   * @param message the message to log
   */
  public static void logWtf(String tag, String message) {
    if (enabled) {
      Log.println(Log.ASSERT, tag, message);
    }
  }
}
