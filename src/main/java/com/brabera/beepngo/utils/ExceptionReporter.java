/*
 * Turns a message into a non-fatal exception that is both logged and reported remotely.
 */
package com.brabera.beepngo.utils;

import android.app.Activity;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionReporter {

  private static final Logger log = LoggerFactory.getLogger(ExceptionReporter.class);

  public static void reportException(String message, Context context, Class<?> klass) {
    if (context instanceof Activity) {
    }
    // Creating the exception here gives it a stack trace from this call, and both the error log
    // and Crashlytics record that trace.
    Exception exception = new Exception(message);
    log.error("reportException", exception);
    Crashlytics.logException(exception);
  }
}
