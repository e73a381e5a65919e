/*
 * Supplies recent search queries as suggestions, registering this authority and the queries-only
 * database mode with the base provider on construction.
 */
package info.lantador.bookviewer.pro;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionsProvider extends SearchRecentSuggestionsProvider 
{
    public static final String AUTHORITY = "info.lantador.bookviewer.pro.SuggestionsProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SuggestionsProvider() 
    {
        setupSuggestions(AUTHORITY, MODE);
    }
}
