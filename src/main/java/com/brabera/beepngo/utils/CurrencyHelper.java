/*
 * Builds, on a background thread, a sorted list of the currencies used by the known countries,
 * with the device's own currency flagged and placed first. The private constructor starts the
 * build on AsyncTask's thread pool. getCurrencies blocks on a lock condition until the list is
 * published and signalled. The static helpers turn a currency code or the default locale into a
 * Currency, with USD as the final fallback.
 */
package com.brabera.beepngo.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.brabera.beepngo.login.CountryList;
import com.brabera.beepngo.login.CountryList.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrencyHelper {

  private static final Logger log = LoggerFactory.getLogger(CurrencyHelper.class);

  private static CurrencyHelper instance;
  private List<CurrencyItem> currencies;
  private ReentrantLock lock = new ReentrantLock();
  private Condition loaded = lock.newCondition();

  /**
   * Returns null for a null or empty code, and the default currency for a code that Currency does
   * not know.
   */
  public static Currency getCurrencyOrDefault(String structureCurrency) {
    Currency currency = null;
    if (!TextUtils.isEmpty(structureCurrency)) {
      try {
        currency = Currency.getInstance(structureCurrency);
      } catch (IllegalArgumentException ex) {
        currency = getDefaultCurrency();
      }
    }
    return currency;
  }

  public static Currency getDefaultCurrency() {
    Currency currency;
    // Currency.getInstance throws for a locale whose country is not a supported ISO country, hence
    // the USD fallback.
    try {
      currency = Currency.getInstance(Locale.getDefault());
    } catch (IllegalArgumentException e) {
      currency = Currency.getInstance("USD");
    }
    return currency;
  }

  /**
   * Lazily creates one shared instance. It is synchronized so that two first callers do not start
   * two builds.
   */
  public static synchronized CurrencyHelper getInstance(Context context) {
    if (instance == null) {
      instance = new CurrencyHelper(context);
    }
    return instance;
  }

  private CurrencyHelper(Context context) {
    final Context appContext = context.getApplicationContext();
    Runnable init = new Runnable() {
      @Override public void run() {
        Map<String, CurrencyItem> currencyMap = new HashMap<String, CurrencyItem>();
        List<Country> countryList = CountryList.getInstance(appContext).getCountries();
        Locale locale = Locale.getDefault();
        Currency defaultCurrency = getDefaultCurrency();

        // The map is keyed by currency code, so countries that share a currency add only one item.
        // The first country found wins, except that the device's country overwrites its code with
        // a preferred item.
        for (Country country : countryList) {
          if (country.getCode().equals(locale.getCountry())) {
            CurrencyItem item = new CurrencyItem(defaultCurrency, true);
            currencyMap.put(defaultCurrency.getCurrencyCode(), item);
          } else {
            Locale countryLocale = new Locale("", country.getCode());
            try {
              Currency currency = Currency.getInstance(countryLocale);
              if (currency != null && !currencyMap.containsKey(currency.getCurrencyCode())) {
                CurrencyItem item = new CurrencyItem(currency, false);
                currencyMap.put(currency.getCurrencyCode(), item);
              }
            } catch (IllegalArgumentException ex) {
              log.debug("No currency for country code:{}", country.getCode());
            }
          }
        }

        List<CurrencyItem> sortedList = new ArrayList<CurrencyItem>();
        sortedList.addAll(currencyMap.values());
        // The sort uses compare: the preferred item comes first, then the rest by label.
        Collections.sort(sortedList);

        // The list is published before the signal, so a waiter that wakes sees it as non-null and
        // its loop ends.
        currencies = Collections.unmodifiableList(sortedList);
        lock.lock();
        try {
          loaded.signalAll();
        } finally {
          lock.unlock();
        }
      }
    };

    Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
    executor.execute(init);
  }

  private void awaitLoaded() throws InterruptedException {
    lock.lock();
    try {
      // The loop rechecks after each wakeup and skips waiting entirely when the build has already
      // finished.
      while (currencies == null) {
        loaded.await();
      }
    } finally {
      lock.unlock();
    }
  }

  public List<CurrencyItem> getCurrencies() {
    try {
      awaitLoaded();
    } catch (InterruptedException ex) {
      // An interrupted wait yields an empty list instead of throwing.
      return new ArrayList<CurrencyItem>();
    }
    return currencies;
  }

  public static class CurrencyItem implements Comparable {

    public final Currency currency;
    public final String label;
    public final boolean preferred;

    CurrencyItem(Currency currency, boolean preferred) {
      this.currency = currency;
      this.preferred = preferred;
      // Before KitKat the label is the ISO code, e.g. "EUR". From KitKat on it is the display name
      // for the default locale.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        this.label = currency.getCurrencyCode();
      } else {
        this.label = currency.getDisplayName();
      }
    }

    public int compare(CurrencyItem another) {
      if (this.preferred != another.preferred) {
        return this.preferred? -1: 1;
      }
      return label.compareTo(another.label);
    }

    @Override public String toString() {
      return label;
    }

    @Override public int compareTo(Object o) {
      return compare((CurrencyItem) o);
    }

    @Override public int hashCode() {
      return currency.hashCode();
    }

    /**
     * Equality needs the same code and the same preferred flag. hashCode uses only the currency,
     * so equal items hash alike.
     */
    @Override public boolean equals(Object o) {
      return o == this || (o instanceof CurrencyItem && ((CurrencyItem)o).preferred == this.preferred
          && this.currency.getCurrencyCode().equals(((CurrencyItem)o).currency.getCurrencyCode()));
    }
  }
}
