/*
 * Content provider base that exposes its database schema as a DependencyGraph.
 */
package com.brabera.beepngo.provider;

import android.content.ContentProvider;

public abstract class StructuredContentProvider extends ContentProvider {

	public abstract DependencyGraph getSchema();
}
