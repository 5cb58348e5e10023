/*
 * Hands out one Retrofit proxy of BraberaRestApi per server environment, creating it lazily on
 * first request and caching it in a static field. Each call asks EnvironmentManager for the
 * current environment. A change of environment therefore switches callers to that environment's
 * proxy, while proxies already built stay cached for reuse.
 */
package com.brabera.beepngo.protocol;

import android.content.Context;

import com.brabera.beepngo.EnvironmentManager;
import com.brabera.beepngo.sync.GsonHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class BraberaRestApiFactory {
  private static final Logger logger = LoggerFactory.getLogger(BraberaRestApiFactory.class);

  /**
   * Cached proxies, one per environment. Each stays null until getInstance first needs it and is
   * reused afterwards.
   */
  private static BraberaRestApi sProductionAdapter = null;

  private static BraberaRestApi sStagingAdapter = null;

  private static BraberaRestApi sDevelopAdapter = null;

  private static BraberaRestApi sLocalAdapter = null;

  private BraberaRestApiFactory() {
  }

  /**
   * Synchronized so two threads asking at once cannot both build a proxy for the same environment.
   * PRODUCTION, and any environment without its own case, falls to the default branch.
   */
  public synchronized static BraberaRestApi getInstance(Context context) {
    switch (EnvironmentManager.getInstance(context).getEnvironment()) {
      case LOCAL:
        if (null == sLocalAdapter) {
          sLocalAdapter = createBraberaRestApi(context, EnvironmentManager.Environment.LOCAL);
        }
        return sLocalAdapter;

      case DEV:
        if (null == sDevelopAdapter) {
          sDevelopAdapter = createBraberaRestApi(context, EnvironmentManager.Environment.DEV);
        }
        return sDevelopAdapter;

      case STAGING:
        if (null == sStagingAdapter) {
          sStagingAdapter = createBraberaRestApi(context, EnvironmentManager.Environment.STAGING);
        }
        return sStagingAdapter;

      default:
        if (null == sProductionAdapter) {
          sProductionAdapter = createBraberaRestApi(context, EnvironmentManager.Environment.PRODUCTION);
        }
        return sProductionAdapter;
    }
  }

  /**
   * The context given here is held by the request interceptor of that environment's proxy. Only
   * the first caller's context is used for it; later calls use their context only to read the
   * environment.
   */
  private static BraberaRestApi createBraberaRestApi(Context context, EnvironmentManager.Environment environment) {
    return new RestAdapter.Builder()
        .setClient(new OkClient())
        .setConverter(new GsonConverter(GsonHolder.getGson()))
        .setEndpoint(environment.apiBaseUrl)
        .setErrorHandler(new BraberaErrorHandler())
        .setRequestInterceptor(new BraberaRequestInterceptor(context))
        .build()
        .create(BraberaRestApi.class);
  }
}
