/*
 * Shows a searchable list of currencies and returns the chosen currency code to the caller.
 * onCreate builds the adapter and both views, then registers this activity as the list's
 * item-click listener and as the search field's text watcher. Each finished edit of the search
 * text runs the adapter's filter, and when filtering completes the empty-state view is shown or
 * hidden by the new item count. Tapping a row puts that currency's code into the launching intent
 * and finishes with RESULT_OK, while the back button finishes with result code 202.
 */
package com.brabera.beepngo.cards;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.utils.CurrencyHelper;
import com.brabera.beepngo.utils.Measured;

@Measured(openEnterAnim = R.anim.activity_slide_in_right, openExitAnim = R.anim.activity_scale_out,
        closeEnterAnim = R.anim.activity_scale_in, closeExitAnim = R.anim.activity_slide_out_right)
public class CardCurrenciesActivity extends MaterialDesignToolbarActivity implements TextWatcher, AdapterView.OnItemClickListener {

    private Cursor cursor = null;
    private CardCurrenciesAdapter adapter;
    private EditText searchField;
    private ListView currenciesList;

    @Override
    protected boolean isHomeAsUpEnabled() { return true; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_currencies);
        // The adapter and both views must exist before initListeners registers listeners on them.
        // Swapping these two calls would dereference null fields.
        initViews();
        initListeners();
        setActionBarTitleRes(R.string.title_currencies);
    }

    private void initViews() {
        adapter = new CardCurrenciesAdapter(this);
        searchField = (EditText) findViewById(R.id.search_currencies);
        currenciesList = (ListView) findViewById(R.id.currencies_list);
        currenciesList.setAdapter(adapter);
    }

    private void initListeners() {
        currenciesList.setOnItemClickListener(this);
        searchField.addTextChangedListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean result = true;
        // The toolbar's up arrow finishes without calling setResult, so the caller gets the
        // activity's default result rather than a currency code.
        if (itemId == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // After filtering, the adapter's items are the filtered list, so the position of the
        // tapped row maps to the currency that row shows.
        final CurrencyHelper.CurrencyItem currencyItem = adapter.getItem(position);
        // The launching intent is reused as the result, so any extras the caller sent come back
        // along with the currency code.
        final Intent oldIntent = getIntent();
        oldIntent.putExtra("com.brabera.beepngo.cards.CardCurrenciesActivity.RESULT_CURRENCY_CODE", currencyItem.currency.getCurrencyCode());
        setResult(RESULT_OK, oldIntent);
        finish();
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // The filter works on a background thread and calls this listener on the UI thread once
        // its results are published, so getCount already reflects the new text; for example, text
        // that matches nothing gives a count of 0 and shows the empty view.
        adapter.getFilter().filter(s.toString(), new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {

                if (adapter != null) {
                    if (adapter.getCount() > 0) {
                        // This needs the layout to contain a view with the id android.R.id.empty.
                        findViewById(android.R.id.empty).setVisibility(View.GONE);
                    } else {
                        findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Left empty because the filter only needs the final text, which afterTextChanged supplies.
     */
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    protected void onDestroy() {
        if ((cursor != null) && !cursor.isClosed()) {
            cursor.close();
            cursor = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The result code is set before super.onBackPressed finishes the activity, because a
        // result set after finishing would not reach the caller.
        setResult(202);
        super.onBackPressed();
    }

}
