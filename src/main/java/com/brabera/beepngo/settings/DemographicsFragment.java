/*
 * Shows and edits the user's demographic profile: name, age range, gender, country and postal
 * code. onCreateView binds the views and fills each control from UserManager. A text watcher is
 * attached in onResume and removed in onPause; it colours the postal code red and sets an error on
 * it when it does not fit the selected country, and the country spinner's listener repeats that
 * check. saveForm writes the values back, requests an upload sync, and then marks any missing
 * answers on the controls. ReverseGeocodeAsyncTaskFragment looks up an address from the last known
 * location on a background thread, and onSupportTaskFragmentReady copies its postal code and
 * country into the form.
 */
package com.brabera.beepngo.settings;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridatix.common.android.util.ui.SupportTaskWatcher;
import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.brabera.beepngo.R;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.login.CountryList;
import com.brabera.beepngo.login.DemographicsFormActivity;
import com.brabera.beepngo.login.LoginPrefs;
import com.brabera.beepngo.user.AgeRange;
import com.brabera.beepngo.user.Gender;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Form fragment that loads the demographic fields from UserManager, checks the postal code against
 * the selected country, and writes everything back in saveForm. Reverse-geocode results arrive
 * through onSupportTaskFragmentReady.
 */
public class DemographicsFragment extends Fragment implements SupportTaskWatcher {

    /**
     * These fields are package-private so that the binder class in the same package can assign and
     * clear them. They are null until onCreateView binds them.
     */
    @Bind(R.id.email_label)
    TextView mEmailLabel;
    @Bind(R.id.email_value)
    TextView mEmailValue;
    @Bind(R.id.first_name_label)
    TextView mFirstNameLabel;
    @Bind(R.id.first_name_edit)
    EditText mFirstNameEditText;
    @Bind(R.id.last_name_label)
    TextView mLastNameLabel;
    @Bind(R.id.last_name_edit)
    EditText mLastNameEditText;
    @Bind(R.id.age_range_spinner)
    Spinner mAgeRangeSpinner;
    @Bind(R.id.gender_spinner)
    Spinner mGenderSpinner;
    @Bind(R.id.country_spinner)
    Spinner mCountrySpinner;
    @Bind(R.id.postal_code_edit)
    EditText mPostalCodeEditText;

    /**
     * Set in onCreateView before any setup method runs. The setup methods and saveForm all read
     * and write the profile through it, so they need onCreateView to have run first.
     */
    private UserManager userSession;
    /**
     * Static so that the nested static ReverseGeocodeAsyncTaskFragment can log with it too.
     */
    private final static Logger log = LoggerFactory.getLogger(DemographicsFragment.class);

    /**
     * Pairs an enum value with its display label. toString returns the label because ArrayAdapter
     * shows each item's toString in the spinner, while saveForm reads value from the selected
     * item.
     */
    private static class SpinnerOption<T extends Enum<T>> {
        private final T value;
        private final String label;

        public SpinnerOption(T value, String label) {
            this.value = value;
            this.label = label;
        }

        public String toString() {
            return label;
        }
    }

    /**
     * The order of steps matters here. Views are bound before any field is touched, userSession is
     * set before the setup methods read it, and setupCountry registers the listener that later
     * validates the postal code.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.demographics_fragment, container, false);
        ButterKnife.bind(this, view);

        userSession = UserManager.getInstance(getActivity());

        // The watcher is only created here; onResume attaches it. So setting the postal code text
        // further down in onCreateView does not run this check.
        postalCodeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // getSelectedItem is null when no country is selected. Empty text or a null
                // country counts as valid and clears the error. For example, an empty field stays
                // black with no error whatever country is shown.
                CountryList.Country country = (CountryList.Country) mCountrySpinner.getSelectedItem();

                // update color using postal code validator, as it gets typed.
                if (editable.length() != 0 && country != null && !CommonUtils.matchesPostalCode(editable.toString(), country.getCode())) {
                    mPostalCodeEditText.setTextColor(getActivity().getResources().getColor(R.color.red));
                    mPostalCodeEditText.setError(getString(R.string.postal_code_error));
                } else {
                    mPostalCodeEditText.setTextColor(getActivity().getResources().getColor(R.color.text_light_black));
                    mPostalCodeEditText.setError(null);
                }
            }

        };


        // updateEmailVisibility, setupFirstName and setupLastName depend only on the user's state.
        // setupCountry also picks the initial country from whether a postal code is stored.
        updateEmailVisibility();
        setupFirstName();
        setupLastName();
        setupAgeRange();
        setupGender();
        setupCountry();

        // Falls back to the suggested postal code when none is stored. The field is filled only
        // when there is a postal code.
        String postalCode = userSession.getPostalCode();
        // StringUtils.isEmpty treats null and "" alike. For example, a stored "" with a suggested
        // "12345" fills the field with "12345". If both are empty, the field is left as inflated.
        if (StringUtils.isEmpty(postalCode)) {
            postalCode = userSession.getSuggestedPostalCode();
        }
        if (StringUtils.isNotEmpty(postalCode)) {
            mPostalCodeEditText.setText(postalCode);
        }

        return view;
    }

    /**
     * Created in onCreateView, then added and removed in step with onResume and onPause.
     */
    private TextWatcher postalCodeWatcher;

    @Override
    public void onResume() {
        super.onResume();

        // The matching remove in onPause keeps the watcher from being added a second time on each
        // resume.
        mPostalCodeEditText.addTextChangedListener(postalCodeWatcher);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once removed, edits made while paused are not validated until the next change after
        // resuming, or until the country selection changes.
        mPostalCodeEditText.removeTextChangedListener(postalCodeWatcher);
    }

    /**
     * Saves the form.
     *
     * @return true if the form is valid.
     */
    public boolean saveForm() {
        // first/last name
        if (shouldShowNames()) {
            // Names are written only when the name fields are visible. Otherwise the stored names
            // stay untouched.
            userSession.setFirstName(mFirstNameEditText.getText().toString());
            userSession.setLastName(mLastNameEditText.getText().toString());
        }

        // age range
        SpinnerOption<AgeRange> ageRangeOption = (SpinnerOption<AgeRange>) mAgeRangeSpinner.getSelectedItem();
        // The casts depend on the adapters built in setupAgeRange and setupGender. UNKNOWN, the
        // "select one" entry, is saved as it is and flagged further down.
        userSession.setAgeRange(ageRangeOption.value);

        // gender
        SpinnerOption<Gender> genderOption = (SpinnerOption<Gender>) mGenderSpinner.getSelectedItem();
        userSession.setGender(genderOption.value);


        CountryList.Country country = (CountryList.Country) mCountrySpinner.getSelectedItem();
        userSession.setCountryCode(country.getCode());
        // An error set by the watcher or the country listener causes null to be stored in place of
        // the text. For example, text that does not match the selected country is saved as null.
        // The empty check below then replaces the format error with the "enter postal code"
        // message and returns false.
        if (mPostalCodeEditText.getError() != null) {
            userSession.setPostalCode(null);
        } else {
            userSession.setPostalCode(mPostalCodeEditText.getText().toString());
        }

        // Saving, flagging the user for update and requesting the sync all happen before
        // validation. So even a form that fails the checks is stored and uploaded.
        userSession.setShouldUpdateUser(true);

        SyncManager.getInstance(getActivity()).sync("com.brabera.beepngo.ACTION_SYNC_UPLOAD_USER"); // force demographic sync

        // Each check marks its own control and clears isValid without returning early, so every
        // problem is shown at once.
        boolean isValid = true;
        // age range
        if (ageRangeOption.value.equals(AgeRange.UNKNOWN)) {
            // getSelectedView is the view the spinner currently shows. The error can only be shown
            // when that view is a TextView, which depends on the title_spinner_item layout.
            View selectedView = mAgeRangeSpinner.getSelectedView();
            if (selectedView instanceof TextView) {
                ((TextView) selectedView).setError(getString(R.string.demographics_form_error_select_age_range));
            }
            isValid = false;
        }
        // gender
        if (genderOption.value.equals(Gender.UNKNOWN)) {
            View selectedView = mGenderSpinner.getSelectedView();
            if (selectedView instanceof TextView) {
                ((TextView) selectedView).setError(getString(R.string.demographics_form_error_select_gender));
            }
            isValid = false;
        }
        // postal code
        if (TextUtils.isEmpty(userSession.getPostalCode())) {
            // The check reads back the value saved above through userSession, not the field. That
            // covers both an empty field and one nulled because of a format error.
            mPostalCodeEditText.setError(getString(R.string.demographics_form_error_enter_postal_code));
            isValid = false;
        }
        // The completion flag is set whether or not the form passed the checks.
        LoginPrefs.getInstance(getActivity()).setHasCompletedDemographics(true);

        return isValid;
    }

    /**
     * The email label and value are shown only for registered users. Otherwise both are removed
     * from the layout with GONE.
     */
    private void updateEmailVisibility() {
        if (userSession.isRegistered()) {
            mEmailLabel.setVisibility(View.VISIBLE);
            mEmailValue.setVisibility(View.VISIBLE);
            mEmailValue.setText(userSession.getEmail());
        } else {
            mEmailLabel.setVisibility(View.GONE);
            mEmailValue.setVisibility(View.GONE);
        }
    }


    /**
     * Uses the same shouldShowNames test as saveForm, so a hidden name field is never saved.
     */
    private void setupFirstName() {
        if (shouldShowNames()) {
            mFirstNameLabel.setVisibility(View.VISIBLE);
            mFirstNameEditText.setVisibility(View.VISIBLE);
            mFirstNameEditText.setText(userSession.getFirstName());
        } else {
            mFirstNameLabel.setVisibility(View.GONE);
            mFirstNameEditText.setVisibility(View.GONE);
        }
    }


    /**
     * Mirrors setupFirstName for the last-name label and field.
     */
    private void setupLastName() {
        if (shouldShowNames()) {
            mLastNameLabel.setVisibility(View.VISIBLE);
            mLastNameEditText.setVisibility(View.VISIBLE);
            mLastNameEditText.setText(userSession.getLastName());
        } else {
            mLastNameLabel.setVisibility(View.GONE);
            mLastNameEditText.setVisibility(View.GONE);
        }
    }

    /**
     * UNKNOWN is placed first with the "select one" label, so position 0 is the placeholder. The
     * stored value picks the start position through indexOfValue.
     */
    private void setupAgeRange() {
        List<SpinnerOption<AgeRange>> options = new ArrayList<SpinnerOption<AgeRange>>();
        options.add(new SpinnerOption<AgeRange>(AgeRange.UNKNOWN, getString(R.string.demographics_form_spinner_select_one)));
        options.add(new SpinnerOption<AgeRange>(AgeRange.RANGE_18_24, getString(R.string.demographics_form_age_range_18_to_24)));
        options.add(new SpinnerOption<AgeRange>(AgeRange.RANGE_25_34, getString(R.string.demographics_form_age_range_25_to_34)));
        options.add(new SpinnerOption<AgeRange>(AgeRange.RANGE_35_44, getString(R.string.demographics_form_age_range_35_to_44)));
        options.add(new SpinnerOption<AgeRange>(AgeRange.RANGE_45_54, getString(R.string.demographics_form_age_range_45_to_54)));
        options.add(new SpinnerOption<AgeRange>(AgeRange.RANGE_55_PLUS, getString(R.string.demographics_form_age_range_55_plus)));
        ArrayAdapter<SpinnerOption<AgeRange>> adapter = new ArrayAdapter<SpinnerOption<AgeRange>>(getActivity(), R.layout.title_spinner_item, options);
        adapter.setDropDownViewResource(R.layout.title_spinner_dropdown_item);
        mAgeRangeSpinner.setAdapter(adapter);
        mAgeRangeSpinner.setSelection(indexOfValue(options, userSession.getAgeRange()));
    }

    /**
     * A linear search that returns the first position whose value equals selectedValue, or 0 (the
     * placeholder) when none does. For example, with the age options RANGE_35_44 gives 3, while
     * null or an absent value gives 0.
     */
    private <T extends Enum<T>> int indexOfValue(List<SpinnerOption<T>> options, T selectedValue) {
        int index = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).value.equals(selectedValue)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Same pattern as setupAgeRange, with three entries. A stored gender that is not in the list
     * selects the placeholder.
     */
    private void setupGender() {
        List<SpinnerOption<Gender>> options = new ArrayList<SpinnerOption<Gender>>();
        options.add(new SpinnerOption<Gender>(Gender.UNKNOWN, getString(R.string.demographics_form_spinner_select_one)));
        options.add(new SpinnerOption<Gender>(Gender.MALE, getString(R.string.demographics_form_gender_male)));
        options.add(new SpinnerOption<Gender>(Gender.FEMALE, getString(R.string.demographics_form_gender_female)));
        ArrayAdapter<SpinnerOption<Gender>> adapter = new ArrayAdapter<SpinnerOption<Gender>>(getActivity(), R.layout.title_spinner_item, options);
        adapter.setDropDownViewResource(R.layout.title_spinner_dropdown_item);
        mGenderSpinner.setAdapter(adapter);
        mGenderSpinner.setSelection(indexOfValue(options, userSession.getGender()));
    }

    /**
     * The adapter shows CountryList.getCountries in order. The reverse-geocode task computes its
     * country index against that same list.
     */
    private void setupCountry() {

        CountryList countryList = CountryList.getInstance(getActivity());
        ArrayAdapter<CountryList.Country> countryAdapter = new ArrayAdapter<CountryList.Country>(getActivity(), R.layout.title_spinner_item, countryList.getCountries());
        countryAdapter.setDropDownViewResource(R.layout.title_spinner_dropdown_item);
        mCountrySpinner.setAdapter(countryAdapter);
        mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CountryList.Country country = (CountryList.Country) mCountrySpinner.getSelectedItem();

                // The keyboard input type of the postal code field is set per country through
                // CommonUtils.getCountryType.
                int inputType = CommonUtils.getCountryType(country.getCode());
                mPostalCodeEditText.setInputType(inputType);

                // check text now

                EditText editable = mPostalCodeEditText;

                // Repeats the watcher's check so that changing the country re-validates text
                // already in the field without any typing. country is used without a null check
                // here.
                if (editable.length() != 0 && !CommonUtils.matchesPostalCode(editable.getText().toString(), country.getCode())) {
                    editable.setTextColor(getActivity().getResources().getColor(R.color.red));
                    editable.setError(getString(R.string.postal_code_error));
                } else {
                    editable.setTextColor(getActivity().getResources().getColor(R.color.text_light_black));
                    editable.setError(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // preselect a country
        String countryCode = null;
        // The suggested country is used only when no postal code is stored.
        // If it is not used or is null, the default country code is tried.
        if (StringUtils.isEmpty(userSession.getPostalCode())) {
            countryCode = userSession.getSuggestedCountryCode();
        }

        // The suggested country is skipped whenever a postal code is stored. For example, with no
        // stored postal code, a null suggestion and a stored code "CA", the stored country is
        // selected.
        if (countryCode == null) {
            countryCode = userSession.getCountryCode();
        }
        if (countryCode != null) {
            CountryList.Country country = countryList.getCountryByCode(countryCode);
            if (country != null) {
                // A code that cannot be found or has no index leaves the spinner on its default
                // position.
                int index = countryList.indexOf(country);
                if (index >= 0) {
                    mCountrySpinner.setSelection(index);
                }
            }
        }

    }


    /**
     * Names are shown only for registered users, and never when the host activity is
     * DemographicsFormActivity.
     */
    private boolean shouldShowNames() {
        return userSession.isRegistered() && !(getActivity() instanceof DemographicsFormActivity);
    }

    /**
     * The cast assumes that only ReverseGeocodeAsyncTaskFragment reports here, and results are
     * applied only once done is set. The postal code fills only a blank field, so text the user
     * typed is kept. Setting the country afterwards fires the country listener, which re-validates
     * whatever text is now in the field.
     */
    @Override
    public void onSupportTaskFragmentReady(AsyncTaskSupportFragment fragment) {
        ReverseGeocodeAsyncTaskFragment f = (ReverseGeocodeAsyncTaskFragment) fragment;
        if (f.done) {

            // set results
            if (StringUtils.isBlank(mPostalCodeEditText.getText()) && f.postalCode != null) {
                mPostalCodeEditText.setText(f.postalCode);
            }
            if (f.countryIndex != null) {
                mCountrySpinner.setSelection(f.countryIndex);
            }
        }
    }

    /**
     * Runs the reverse geocode and holds its results in package-private fields that the watcher
     * reads. postalCode and countryIndex stay null when nothing is found, and done marks that the
     * lookup has finished.
     */
    public static class ReverseGeocodeAsyncTaskFragment extends AsyncTaskSupportFragment {
        String postalCode;
        Integer countryIndex;
        boolean done;

        @Override
        protected AsyncTask<Bundle,?,?> createTask() {
            // The application context is taken here, when the task is created, and the background
            // work uses it for UserManager and the Geocoder.
            final Context context = getActivity().getApplicationContext();
            return new AsyncTask<Bundle, Void, Void>() {

                @Override
                protected Void doInBackground(Bundle... params) {

                    UserManager userSession = UserManager.getInstance(context);
                    Location location = userSession.getLastKnownLocation();
                    // The lookup needs a last known location that reports accuracy and a Geocoder
                    // that is present. Otherwise the else branch delivers a finished result with
                    // no data.
                    if (location != null && location.hasAccuracy() && Geocoder.isPresent()) {
                        Geocoder geocoder = new Geocoder(context);
                        List<Address> addresses = null;
                        try {
                            // Asks for at most one address near the location.
                            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        } catch (IOException e) {
                            // On an I/O failure, a finished result with no data is delivered and
                            // the method returns early.
                            log.warn("Trouble getting reverse geolocation from {}", location, e);
                            done = true;
                            deliverResult();
                            return null;
                        }

                        if (addresses != null && addresses.size() != 0) {
                            // use the first address
                            Address first = addresses.get(0);
                            // Address.getPostalCode can be null, and onSupportTaskFragmentReady
                            // skips a null value.
                            postalCode = first.getPostalCode();
                            if (first.getCountryCode() != null) {

                                CountryList countryList = CountryList.getInstance(getActivity());

                                List<CountryList.Country> countries = countryList.getCountries();
                                // Compares country codes ignoring case and stops at the first
                                // match. If none matches, countryIndex stays null and the spinner
                                // is left alone.
                                for (int i = 0; i < countries.size(); i++) {
                                    CountryList.Country country = countries.get(i);
                                    if (country.getCode().equalsIgnoreCase(first.getCountryCode())) {
                                        countryIndex = i;
                                        break;
                                    }
                                }

                            }
                            // deliver result
                            done = true;
                            // Each branch of doInBackground sets done before calling
                            // deliverResult, so the watcher always sees a finished state.
                            deliverResult();

                        } else {
                            done = true;
                            deliverResult();
                        }
                    } else {
                        done = true;
                        deliverResult();
                    }
                    // Nothing is returned; the results travel through the fragment's fields
                    // instead of the AsyncTask result.
                    return null;
                }
            };
        }

    }
}
