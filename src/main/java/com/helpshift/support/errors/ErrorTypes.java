/*
 * Holds string codes that name the runtime and schema error types.
 */
package com.helpshift.support.errors;

public class ErrorTypes {
    public static String runtimeError = "runtime_error";
    public static String schemaError = "schema_error";
}
