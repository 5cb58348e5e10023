/*
 * The single-message and throwable overloads call android.util.Log directly. The format overloads
 * build a FormattingTuple with slf4j's MessageFormatter and pass it to a per-level helper, which
 * adds a throwable when the tuple carries one. The constructor is protected, so only this package
 * or a subclass can create instances.
 */
package com.brabera.common.android.log;

import android.util.Log;

import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * An slf4j logger that writes to android.util.Log and uses name as the tag: trace writes verbose,
 * debug debug, info info, warn warn and error error.
 */
public class AndroidLogger extends MarkerIgnoringBase {
 
    private static final long serialVersionUID = -1227274521521287937L;

    protected AndroidLogger(String name) {
        this.name = name;
    }
 
    @Override
    public boolean isTraceEnabled(){
        // Every level reports enabled here; ReleaseAndroidLogger overrides trace and debug to
        // report false.
        return true;
    }
 
    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    public void trace(String msg) {
        // Plain messages pass through unchanged, so a '{}' in them is not replaced.
        Log.v(name, msg);
    }
 
    @Override
    public void trace(String format, Object arg){
        // The tuple can carry a throwable taken from a trailing Throwable argument, and logTrace
        // forwards it to Log.v.
        logTrace(MessageFormatter.format(format,arg));
    }
 
    @Override
    public void trace(String format, Object arg1, Object arg2){
        // For example, format("{} of {}", 3, 5) yields "3 of 5".
        logTrace(MessageFormatter.format(format,arg1,arg2));
    }
 
    @Override
    public void trace(String format, Object... arguments){
        // The varargs form uses arrayFormat; arguments with no matching {} do not appear in the
        // text.
        logTrace(MessageFormatter.arrayFormat(format,arguments));
    }
 
    @Override
    public void debug(String msg) {
        Log.d(name, msg);
    }
 
    @Override
	public void debug(String format, Object arg) {
        // Debug takes the same formatting path as trace, ending in logDebug instead.
        logDebug(MessageFormatter.format(format,arg));
    }
 
    @Override
	public void debug(String format, Object arg1, Object arg2) {
        logDebug(MessageFormatter.format(format,arg1,arg2));
    }
 
    @Override
	public void debug(String format, Object... arguments) {
        logDebug(MessageFormatter.arrayFormat(format,arguments));
    }
 
    /**
     * Throwable overloads skip formatting and pass the throwable straight to Log, which appends
     * its stack trace to the message.
     */
    @Override
    public void trace(String msg, Throwable t) {
        Log.v(name, msg, t);
    }

    @Override
	public void debug(String msg, Throwable t) {
        Log.d(name,msg,t);
    }
 
    @Override
    public void info(String msg) {
        Log.i(name,msg);
    }
 
	@Override
	public void info(String format, Object arg) {
        // Info, warn and error each repeat this pattern at their own level: format first, then
        // hand the tuple to the matching helper.
        logInfo(MessageFormatter.format(format,arg));
    }
 
	@Override
	public void info(String format, Object arg1, Object arg2) {
        logInfo(MessageFormatter.format(format,arg1,arg2));
    }
 
    @Override
	public void info(String format, Object... arguments) {
        logInfo(MessageFormatter.arrayFormat(format,arguments));
    }
 
    @Override
	public void info(String msg, Throwable t) {
        Log.i(name, msg, t);
    }
 
    @Override
	public void warn(String msg) {
        Log.w(name, msg);
    }
 
	@Override
	public void warn(String format, Object arg) {
        logWarn(MessageFormatter.format(format,arg));
    }
 
	@Override
	public void warn(String format, Object arg1, Object arg2) {
        logWarn(MessageFormatter.format(format,arg1,arg2));
    }
 
	@Override
	public void warn(String format, Object... arguments) {
        logWarn(MessageFormatter.arrayFormat(format,arguments));
    }
 
	@Override
	public void warn(String msg, Throwable t) {
        Log.w(name, msg, t);
    }
 
	@Override
	public void error(String msg) {
        Log.e(name, msg);
    }
 
	@Override
	public void error(String format, Object arg) {
        logError(MessageFormatter.format(format,arg));
    }
 
	@Override
	public void error(String format, Object arg1, Object arg2) {
        logError(MessageFormatter.format(format,arg1,arg2));
    }
 
	@Override
	public void error(String format, Object... arguments) {
        logError(MessageFormatter.arrayFormat(format,arguments));
    }

	@Override
	public void error(String msg, Throwable t) {
        Log.e(name, msg, t);
    }
 
    /**
     * The three-argument Log call is used only when the formatter extracted a throwable; otherwise
     * only the message is logged.
     */
    private void logTrace(org.slf4j.helpers.FormattingTuple ft) {
        if (ft.getThrowable() == null) Log.v(name, ft.getMessage());
        else Log.v(name, ft.getMessage(), ft.getThrowable());
    }
 
   /**
    * Same as logTrace, at debug level; logInfo, logWarn and logError follow the same pattern.
    */
   private void logDebug(org.slf4j.helpers.FormattingTuple ft) {
        if (ft.getThrowable() == null) Log.d(name, ft.getMessage());
        else Log.d(name, ft.getMessage(), ft.getThrowable());
    }
 
    private void logInfo(org.slf4j.helpers.FormattingTuple ft) {
        if (ft.getThrowable() == null) Log.i(name, ft.getMessage());
        else Log.i(name, ft.getMessage(), ft.getThrowable());
    }
 
    private void logWarn(org.slf4j.helpers.FormattingTuple ft) {
        if (ft.getThrowable() == null) Log.w(name, ft.getMessage());
        else Log.w(name, ft.getMessage(), ft.getThrowable());
    }

    private void logError(org.slf4j.helpers.FormattingTuple ft) {
        if (ft.getThrowable() == null) Log.e(name, ft.getMessage());
        else Log.e(name, ft.getMessage(), ft.getThrowable());
    }
}
