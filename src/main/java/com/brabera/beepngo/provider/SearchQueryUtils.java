/*
 * Builds SQL fragments for text search: escaped LIKE patterns, a parameterized LIKE clause, an
 * ORDER BY that ranks prefix matches first, and a filter that drops punctuation from a query. All
 * methods are static and stateless.
 */
package com.brabera.beepngo.provider;

import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchQueryUtils {

        private static final Logger log = LoggerFactory.getLogger(SearchQueryUtils.class);

        public static String buildLikePattern(String text) {
            return buildLikePattern(text, false, false);
        }

        /**
         * Prefixes each %, _ and backslash with a backslash so they match literally, then adds a
         * leading and trailing % unless anchored. For example 5%_off becomes %5\%\_off%. Null or
         * empty text returns null rather than an empty string or %%.
         */
        public static String buildLikePattern(String text, boolean startAnchor, boolean endAnchor) {
            final StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(text)) {
                if (!startAnchor) {
                    sb.append('%');
                }
                final int N = text.length();
                for (int i = 0; i < N; ++i) {
                    final char c = text.charAt(i);
                    switch (c) {
                        case '%':
                        case '_':
                        case '\\':
                            sb.append('\\');
                            break;
                    }
                    sb.append(c);
                }
                if (!endAnchor) {
                    sb.append('%');
                }
            }

            return (sb.length() > 0 ? sb.toString() : null);
        }

         /**
          * The % wildcards are added in SQL around the bound argument, and backslash is declared
          * as the escape character, the same one buildLikePattern uses.
          */
         public static String likeClause(String columnName) {
            final StringBuilder sb = new StringBuilder();
            sb.append(columnName);
            sb.append(" LIKE '%' || ? || '%' ESCAPE '\\'");
            return sb.toString();
        }

        /**
         * With no term, sorts by column alone. Otherwise rows whose column starts with the term
         * sort first, because LIKE yields 1 for a match and DESC puts it ahead of 0; then all rows
         * follow by column ascending. Single quotes are doubled to keep the term inside the SQL
         * string literal, e.g. O'Br becomes 'O''Br%'.
         */
        public static String localizedOrderBy(String column, String searchTerm) {
            String orderBy;
            if (org.apache.commons.lang3.StringUtils.isEmpty(searchTerm)) {
                orderBy = column + " COLLATE LOCALIZED";
            }
            else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0, N = searchTerm.length(); i < N; ++i) {
                    char c = searchTerm.charAt(i);
                    switch (c) {
                        case '\'':
                            sb.append('\'');
                            break;
                    }
                    sb.append(c);
                }
                orderBy = "("
                    + column + " LIKE '" + sb.toString() + "%') COLLATE LOCALIZED DESC, "
                    + column + " COLLATE LOCALIZED ASC";
            }
            return orderBy;
        }

        /**
         * Keeps only letters and digits as Character defines them, e.g. C&A becomes CA; null
         * returns null.
         */
        public static String stripNonAlphanumeric(String query) {
            String stripped = query;
            if (query != null) {
                char[] chars = query.toCharArray();
                StringBuilder filteredChars = new StringBuilder();
                for (char c : chars) {
                    if (Character.isLetterOrDigit(c)) {
                        filteredChars.append(c);
                    }
                }
                stripped = filteredChars.toString();
                // When the filtered text is empty, the original query is returned
                // unchanged.
                if (org.apache.commons.lang3.StringUtils.isEmpty(stripped)) {
                    stripped = query;
                }
            }
            return stripped;
        }
    }
