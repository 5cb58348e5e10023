/*
 * Lists FAQ search results between a fixed header row and a footer row, highlighting keyword
 * matches in each title. Position 0 is the header, the last position is the footer, and everything
 * between maps to faqs at position minus one; getItemViewType, getItemId and bindItem all rely on
 * that offset. The header is inflated but never bound. The footer shows a send-anyway button only
 * when ContactUsFilter allows contact at the search footer. Title highlighting works as in
 * SearchAdapter, searching a normalized copy with an index map when normalization changes the
 * title.
 */
package com.helpshift.support.adapter;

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

public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Faq> faqs;
    private View.OnClickListener clickListener;
    private View.OnClickListener sendAnywayListener;

    /**
     * Distinct codes for the three row kinds; onCreateViewHolder treats any code other than HEADER
     * or FOOTER as an item row.
     */
    private static final int ITEM = 3;
    private static final int HEADER = 1;
    private static final int FOOTER = 2;

    public SearchResultsAdapter(final List<Faq> faqs, final View.OnClickListener clickListener, final View.OnClickListener sendAnywayListener) {
        this.faqs = faqs;
        this.clickListener = clickListener;
        this.sendAnywayListener = sendAnywayListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case HEADER:
                final TextView inflatedTextView = (TextView)LayoutInflater.from(parent.getContext()).inflate(R.layout.hs__search_result_header, parent, false);
                holder = new SearchResultHeaderHolder(inflatedTextView);
                break;
            case FOOTER:
                final LinearLayout inflatedFeedbackView = (LinearLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.hs__search_result_footer, parent, false);
                holder = new SearchResultFooterHolder(inflatedFeedbackView);
                break;
            default:
                final TextView textView = (TextView)LayoutInflater.from(parent.getContext()).inflate(R.layout.hs_simple_recycler_view_item, parent, false);
                holder = new SearchResultItemHolder(textView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Dispatch is by holder class, so header holders fall through both checks and stay as
        // inflated.
        if (holder instanceof SearchResultFooterHolder) {
            bindFooter((SearchResultFooterHolder)holder);
        } else if (holder instanceof SearchResultItemHolder) {
            bindItem((SearchResultItemHolder)holder, position);
        }
    }

    private void bindFooter(final SearchResultFooterHolder holder) {
        // When hidden, the footer row still occupies its position; only its view is GONE, and the
        // listener is not attached.
        if (ContactUsFilter.showContactUs(ContactUsFilter.LOCATION.SEARCH_FOOTER)) {
            holder.footerView.setVisibility(View.VISIBLE);

            holder.sendAnywayButton.setOnClickListener(sendAnywayListener);

        } else {
            holder.footerView.setVisibility(View.GONE);
        }
    }

    private void bindItem(final SearchResultItemHolder holder, final int position) {
        // Position 0 is the header
        final Faq faq = faqs.get(position - 1);
        final List<String> keywords = faq.getKeywords();

        final String faqText = faq.getTitle();

        if (keywords != null && keywords.size() > 0) {

            final int backgroundColor = ThemeUtils.getColor(holder.textView.getContext(), R.attr.hs__searchHighlightColor);
            final Spannable spannableFaqText = new SpannableString(faqText);

            // Comparing the title with its normalized form picks either direct search or the
            // index-mapped path, since normalized text may differ in length from the original.
            final boolean normalizationNeeded = !faqText.equals(TextNormalizer.normalize(faqText));

            if (!normalizationNeeded) {
                final String seedLowerCase = faqText.toLowerCase();

                for (String keyword : keywords) {
                    // Only keywords of three or more characters are highlighted, and each search
                    // restarts after the previous match, so overlaps are skipped: aaa in aaaa
                    // marks offsets 0 to 3 only.
                    if (keyword.length() >= 3) {
                        {
                            int index = TextUtils.indexOf(seedLowerCase, keyword, 0);
                            while (index >= 0) {
                                spannableFaqText.setSpan(new BackgroundColorSpan(backgroundColor), index, index + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                index = TextUtils.indexOf(seedLowerCase, keyword, index + keyword.length());
                            }

                        }
                    }
                }
            } else {
                int mapLen = faqText.length();
                String normalizedFaqText = "";
                // Maps each character of the normalized text back to its index in the original text
                ArrayList<Integer> ogFaqIndexes = new ArrayList<>();

                // Builds normalizedFaqText one source character at a time, appending each
                // normalized character and its source index. A source character at index 1 that
                // becomes two characters gives a map like [0, 1, 1, 2].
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
                        {

                            int index = TextUtils.indexOf(normalizedFaqTextLowerCase, keywordLowerCase, 0);
                            while (index >= 0)  {
                                // The span end is the source index of the last matched normalized
                                // character plus one. So a match of length 3 at normalized index 1
                                // with map [0, 1, 1, 2] highlights original offsets 1 to 3.
                                spannableFaqText.setSpan(new BackgroundColorSpan(backgroundColor), ogFaqIndexes.get(index),
                                        ogFaqIndexes.get(index + keywordLowerCase.length() - 1) + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                index = TextUtils.indexOf(normalizedFaqTextLowerCase, keywordLowerCase, index + keywordLowerCase.length());
                            }

                        }
                    }
                }
            }

            holder.textView.setText(spannableFaqText);
        } else {
            holder.textView.setText(faqText);
        }

        // Every item row shares clickListener; the FAQ id in the tag identifies which result was
        // tapped.
        holder.textView.setOnClickListener(clickListener);
        holder.textView.setTag(faq.getId());
    }

    /**
     * Returns the first FAQ whose id equals the given one, or null if the list is null or none
     * match.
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
        // Example with three FAQs: the count is 5, so position 0 is the header, 4 is the footer
        // and 1 to 3 are items. With no FAQs, position 1 is the footer.
        return position == 0 ? HEADER : (isFooterPosition(position) ? FOOTER : ITEM);
    }

    @Override
    public long getItemId(final int position) {
        // Header and footer report fixed ids 1 and 2. Item ids are the FAQ id parsed with
        // Long.valueOf, which throws NumberFormatException if it is not numeric.
        return position == 0 ? 1 : (isFooterPosition(position) ? 2 : Long.valueOf(faqs.get(position - 1).getId()));
    }

    @Override
    public int getItemCount() {
        // Two extra rows hold the header and footer, so an empty result list still shows both.
        return faqs.size() + 2;
    }

    private boolean isFooterPosition(final int position) {
        return position == getItemCount() - 1;
    }

    protected static class SearchResultItemHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public SearchResultItemHolder(final TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }

    protected static class SearchResultHeaderHolder extends RecyclerView.ViewHolder {
        public SearchResultHeaderHolder(final TextView headerView) {
            super(headerView);
        }
    }

    protected static class SearchResultFooterHolder extends RecyclerView.ViewHolder {
        private LinearLayout footerView;
        private Button sendAnywayButton;

        public SearchResultFooterHolder(final LinearLayout footerView) {
            super(footerView);
            this.footerView = footerView;

            sendAnywayButton = (Button)footerView.findViewById(R.id.send_anyway_button);
        }
    }
}
