package com.ixvatro.offline.odvSuggest;

import com.ixvatro.efa.content.OdvSuggestHelper;

/**
 * Receives the stops that {@link IndexList} finds; the same callbacks as the online suggestions.
 */
public interface OdvSuggestListener extends OdvSuggestHelper.OdvSuggestListener {
}
