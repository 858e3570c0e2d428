/* Stand-in for the CloudView search API client (com.exalead.searchapi.xmlv10.client): a spelling suggestion. */
package com.exalead.searchapi.xmlv10.client;

public class SpellCheckSuggestion {

    private final String suggestedText;

    public SpellCheckSuggestion(String suggestedText) {
        this.suggestedText = suggestedText;
    }

    public String getSuggestedText() {
        return suggestedText;
    }
}
