package com.brabera.beepngo.utils;

import android.content.Context;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * A utility to help validate input in fields.  Allows a chain of validation on a field and sets
 * an error on the EditText the first time validation fails.
 */
public class FieldValidator {
	/**
	 * Once a check fails, every later require call does nothing, so only the first error is set on
	 * the field.
	 */
	private EditText editText;
	private Context context;
	private boolean valid;

	public FieldValidator(EditText editText) {
		this.editText = editText;
		this.context = this.editText.getContext();
		this.valid = true;
		// Clears any error left from an earlier validation.
		this.editText.setError(null);
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * A require call made after this while still valid dereferences the nulled field.
	 */
	public FieldValidator release() {
		this.editText = null;
		this.context = null;
		return this;
	}

	/**
	 * Set the indicated messageID as the error if the field is empty or not at least minLength
	 * @param minLength minimum length value validates against
	 * @param emptyMessageID message to set if target string is empty
	 * @param tooShortMessageID message to set if target string is too short
	 * @param formatArgs format arguments to apply if tooShortMessageID is set
	 * @return the FieldValidator
	 */
	public FieldValidator requireMinLength(
			int minLength,
			int emptyMessageID,
			int tooShortMessageID,
			Object... formatArgs) {

		if (valid) {
			// Trimmed here, so whitespace-only input counts as empty. requirePattern and
			// requireEquals use the untrimmed text.
			String targetString = editText.getText().toString().trim();
			if (targetString.length() == 0) {
				valid = false;
				editText.setError(context.getResources().getString(emptyMessageID));
			}
			else if (targetString.length() < minLength) {
				valid = false;
				editText.setError(context.getResources().getString(tooShortMessageID, formatArgs));
			}
		}

		return this;
	}

	/**
	 * Set the indicated messageID as the error if the field does not match the indicated pattern
	 * @param pattern pattern target is compared against
	 * @param messageID message to set if target string does not match pattern
	 * @param formatArgs format arguments to apply if messageID is set
	 * @return the FieldValidator
	 */
	public FieldValidator requirePattern(Pattern pattern, int messageID, Object... formatArgs) {
		if (valid) {
			// matches() must cover the whole text, not just a prefix.
			valid = pattern.matcher(editText.getText().toString()).matches();
			if (!valid) {
				editText.setError(context.getString(messageID, formatArgs));
			}
		}
		return this;
	}

	/**
	 * Set the indicated messageID as the error if the field's value does not equal the indicated comparison value
	 * @param compareWith value to compare against
	 * @param messageID message to set if target string is not equal
	 * @param formatArgs format arguments to apply if messageID is set
	 * @return the FieldValidator
	 */
	public FieldValidator requireEquals(String compareWith, int messageID, Object... formatArgs) {
		if (valid) {
			valid = editText.getText().toString().equals(compareWith);
			if (!valid) {
				editText.setError(context.getString(messageID, formatArgs));
			}
		}
		return this;
	}

	/**
	 * Set the the target edit text to the one provided, clearing any set errors.
	 */
	public void setEditText(EditText editText) {
		// Resets validity so the chain can be reused for another field.
		valid = true;
		this.editText = editText;
		this.context = editText.getContext();
		this.editText.setError(null);
	}
}
