/*
 * Lists FAQ search results followed by one footer row, highlighting keyword matches in each title.
 * getItemCount reports the FAQ count plus one, and isFooterPosition treats the last position as
 * the footer, which drives both the view type and the bind branch. Item binding finds each keyword
 * of three or more characters in the lower-cased title. When TextNormalizer would change the
 * title, it searches a normalized copy with an index map instead. The footer shows either a
 * contact-us hint with the report-issue button or a no-results message, as ContactUsFilter allows.
 */
package com.helpshift.support.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.support.ContactUsFilter;
import com.helpshift.support.Faq;
import com.helpshift.support.util.ThemeUtils;
import com.helpshift.support.util.TextNormalizer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String query;
    private List<Faq> faqs;
    private View.OnClickListener contactUsListener;
    private View.OnClickListener reportIssueListener;

    /**
     * View type codes; onCreateViewHolder treats any code other than FOOTER_VIEW as an FAQ row.
     */
    private final static int FAQ_VIEW = 1;
    private final static int FOOTER_VIEW = 0;

    public SearchAdapter(final String query, final List<Faq> faqs, final View.OnClickListener contactUsListener, final View.OnClickListener reportIssueListener) {
        this.query = query;
        this.faqs = faqs;
        this.contactUsListener = contactUsListener;
        this.reportIssueListener = reportIssueListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case FOOTER_VIEW:
                final LinearLayout inflatedFooterView = (LinearLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.hs__search_list_footer, parent, false);
                holder = new SearchFooterHolder(inflatedFooterView);
                break;
            default:
                final TextView inflatedTextView = (TextView)LayoutInflater.from(parent.getContext()).inflate(R.layout.hs_simple_recycler_view_item, parent, false);
                holder = new SearchItemHolder(inflatedTextView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The footer is chosen by position, so the holder casts rely on getItemViewType having
        // produced a matching holder for the same position.
        if (isFooterPosition(position)) {
            bindFooter((SearchFooterHolder)holder);
        } else {
            bindItem((SearchItemHolder)holder, position);
        }
    }

    private void bindFooter(final SearchFooterHolder holder) {
        final Context context = holder.reportIssueButton.getContext();
        final String footerText = context.getResources().getString(R.string.hs__search_footer);
        final String noResultsText = context.getResources().getString(R.string.hs__no_search_results_message);

        // Example: a query of abc gives a space followed by "abc" in double quotes, ready to
        // splice into the no-results message.
        final String formattedQuery = " \"" + query + "\"";

        if (ContactUsFilter.showContactUs(ContactUsFilter.LOCATION.SEARCH_FOOTER)) {
            // A count of 1 means the list holds only the footer, so there are no FAQ results.
            if (getItemCount() == 1) {
                // Replaces the first occurrence of the literal text query in the message;
                // quoteReplacement keeps any $ or backslash in the search text from being read as
                // a group reference.
                final String queryFormatted = noResultsText.replaceFirst("query", Matcher.quoteReplacement(formattedQuery));
                holder.contactUsHintText.setText(queryFormatted);
            } else {
                holder.contactUsHintText.setText(footerText);
            }
            holder.contactUsView.setVisibility(View.VISIBLE);
            holder.noFaqsView.setVisibility(View.GONE);
            // The report-issue listener is set only when the contact-us view is shown.
            holder.reportIssueButton.setOnClickListener(reportIssueListener);

        } else {
            holder.contactUsView.setVisibility(View.GONE);
            // Without contact-us, the footer shows the no-FAQs message only when there are no
            // results, and nothing otherwise.
            if (getItemCount() == 1) {
                holder.noFaqsView.setVisibility(View.VISIBLE);
            } else {
                holder.noFaqsView.setVisibility(View.GONE);
            }
        }
    }

    private void bindItem(final SearchItemHolder holder, final int position) {
        final Faq faq = faqs.get(position);
        final List<String> keywords = faq.getKeywords();

        final String faqText = faq.getTitle();
        if (keywords != null && keywords.size() > 0) {

            final int backgroundColor = ThemeUtils.getColor(holder.textView.getContext(), R.attr.hs__searchHighlightColor);
            final Spannable spannableFaqText = new SpannableString(faqText);

            // Normalizing the whole title decides the path. An unchanged title is searched
            // directly. Otherwise the code needs a per-character map back to original offsets,
            // because the normalized text can differ in length from the original.
            final boolean normalizationNeeded = !faqText.equals(TextNormalizer.normalize(faqText));

            if (!normalizationNeeded) {
                final String seedLowerCase = faqText.toLowerCase();

                for (String keyword : keywords) {
                    // Keywords shorter than three characters are never highlighted. Each search
                    // resumes after the previous match, so overlapping matches are skipped:
                    // keyword aaa in aaaa highlights only offsets 0 to 3.
                    if (keyword.length() >= 3) {
                        int index = TextUtils.indexOf(seedLowerCase, keyword, 0);
                        while (index >= 0) {
                            spannableFaqText.setSpan(new BackgroundColorSpan(backgroundColor), index, index + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            index = TextUtils.indexOf(seedLowerCase, keyword, index + keyword.length());
                        }
                    }
                }
            } else {
                int mapLen = faqText.length();
                String normalizedFaqText = "";
                // Maps each character of the normalized text back to its index in the original text
                ArrayList<Integer> ogFaqIndexes = new ArrayList<>();

                // Each original character is normalized on its own, and every resulting character
                // records its source index. Example: if the character at index 1 of a
                // three-character title normalizes to two characters, the map becomes [0, 1, 1,
                // 2]; a character that normalizes to nothing adds no entry.
                for (int i = 0; i < mapLen; i++) {
                    final String seedCharacter = faqText.charAt(i) + "";
                    final String providedCharacter = TextNormalizer.normalize(seedCharacter);

                    for (int j = 0; j < providedCharacter.length(); j++) {
                        normalizedFaqText += providedCharacter.charAt(j);
                        ogFaqIndexes.add(i);
                    }
                }

                final String normalizedFaqTextLowerCase = normalizedFaqText.toLowerCase();

                for (String keyword : keywords) {
                    final String keywordLowerCase = keyword.toLowerCase();
                    if (keywordLowerCase.length() >= 3) {
                        int index = TextUtils.indexOf(normalizedFaqTextLowerCase, keywordLowerCase, 0);

                        while (index >= 0)  {
                            // Start and end are translated through the map; the end uses the last
                            // matched character's source index plus one, so the whole original
                            // character is covered. With map [0, 1, 1, 2] and a three-character
                            // match at normalized index 1, the span runs from 1 to 3.
                            spannableFaqText.setSpan(new BackgroundColorSpan(backgroundColor), ogFaqIndexes.get(index),
                                    ogFaqIndexes.get(index + keywordLowerCase.length() - 1) + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            index = TextUtils.indexOf(normalizedFaqTextLowerCase, keywordLowerCase, index + keywordLowerCase.length());
                        }
                    }
                }
            }
            holder.textView.setText(spannableFaqText);
        } else {
            holder.textView.setText(faqText);
        }

        // Every FAQ row uses the listener passed as contactUsListener, and the tag carries the FAQ
        // id for it.
        holder.textView.setOnClickListener(contactUsListener);
        holder.textView.setTag(faq.getId());
    }

    /**
     * Linear search by id; returns null when the list is null or no FAQ matches.
     */
    public Faq findFaqById(final String id) {
        if (faqs != null) {
            for (final Faq faq : faqs) {
                if (faq.getId().equals(id)) {
                    return faq;
                }
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(final int position) {
        return isFooterPosition(position) ? FOOTER_VIEW : FAQ_VIEW;
    }

    @Override
    public long getItemId(final int position) {
        // FAQ ids must parse as a long, or Long.valueOf throws NumberFormatException; the footer
        // always reports 0.
        return isFooterPosition(position) ? 0 : Long.valueOf(faqs.get(position).getId());
    }

    @Override
    public int getItemCount() {
        return faqs.size() + 1;
    }

    private boolean isFooterPosition(final int position) {
        return position == getItemCount() - 1;
    }

    protected static class SearchItemHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public SearchItemHolder(final TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }

    protected static class SearchFooterHolder extends RecyclerView.ViewHolder {
        private TextView contactUsHintText;
        private Button reportIssueButton;
        private LinearLayout contactUsView;
        private TextView noFaqsView;

        public SearchFooterHolder(final LinearLayout footerView) {
            super(footerView);

            contactUsView = (LinearLayout)footerView.findViewById(R.id.contact_us_view);
            contactUsHintText = (TextView)footerView.findViewById(R.id.contact_us_hint_text);
            reportIssueButton = (Button)footerView.findViewById(R.id.report_issue);
            noFaqsView = (TextView)footerView.findViewById(R.id.no_faqs_view);
        }
    }
}
