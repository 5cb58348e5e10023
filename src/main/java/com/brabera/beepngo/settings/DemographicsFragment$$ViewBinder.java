/*
 * Copies the views that a DemographicsFragment needs out of a view hierarchy into its ten fields,
 * and clears those fields again. bind finds each view by resource ID through the Finder and casts
 * it to the field's declared type. unbind sets the same fields back to null, so the fragment keeps
 * no references to views that have been torn down.
 */
package com.brabera.beepngo.settings;

import android.view.View;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class DemographicsFragment$$ViewBinder<T extends com.brabera.beepngo.settings.DemographicsFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each pair of calls finds a required view by ID, then casts it to the type of the field it
   * fills. The quoted string names that field, so a missing view or a failed cast can say which
   * field it was for. Views are looked up in source, which is normally the fragment's inflated
   * root view.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.email_label, "field 'mEmailLabel'");
    target.mEmailLabel = finder.castView(view, R.id.email_label, "field 'mEmailLabel'");
    view = finder.findRequiredView(source, R.id.email_value, "field 'mEmailValue'");
    target.mEmailValue = finder.castView(view, R.id.email_value, "field 'mEmailValue'");
    view = finder.findRequiredView(source, R.id.first_name_label, "field 'mFirstNameLabel'");
    target.mFirstNameLabel = finder.castView(view, R.id.first_name_label, "field 'mFirstNameLabel'");
    view = finder.findRequiredView(source, R.id.first_name_edit, "field 'mFirstNameEditText'");
    target.mFirstNameEditText = finder.castView(view, R.id.first_name_edit, "field 'mFirstNameEditText'");
    view = finder.findRequiredView(source, R.id.last_name_label, "field 'mLastNameLabel'");
    target.mLastNameLabel = finder.castView(view, R.id.last_name_label, "field 'mLastNameLabel'");
    view = finder.findRequiredView(source, R.id.last_name_edit, "field 'mLastNameEditText'");
    target.mLastNameEditText = finder.castView(view, R.id.last_name_edit, "field 'mLastNameEditText'");
    view = finder.findRequiredView(source, R.id.age_range_spinner, "field 'mAgeRangeSpinner'");
    target.mAgeRangeSpinner = finder.castView(view, R.id.age_range_spinner, "field 'mAgeRangeSpinner'");
    view = finder.findRequiredView(source, R.id.gender_spinner, "field 'mGenderSpinner'");
    target.mGenderSpinner = finder.castView(view, R.id.gender_spinner, "field 'mGenderSpinner'");
    view = finder.findRequiredView(source, R.id.country_spinner, "field 'mCountrySpinner'");
    target.mCountrySpinner = finder.castView(view, R.id.country_spinner, "field 'mCountrySpinner'");
    view = finder.findRequiredView(source, R.id.postal_code_edit, "field 'mPostalCodeEditText'");
    target.mPostalCodeEditText = finder.castView(view, R.id.postal_code_edit, "field 'mPostalCodeEditText'");
  }

  /**
   * Clears exactly the fields that bind set. Code in the fragment that reads these views after
   * unbind will get null.
   */
  @Override public void unbind(T target) {
    target.mEmailLabel = null;
    target.mEmailValue = null;
    target.mFirstNameLabel = null;
    target.mFirstNameEditText = null;
    target.mLastNameLabel = null;
    target.mLastNameEditText = null;
    target.mAgeRangeSpinner = null;
    target.mGenderSpinner = null;
    target.mCountrySpinner = null;
    target.mPostalCodeEditText = null;
  }
}
