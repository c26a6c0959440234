package com.zendelix.showcase.offline;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Filters offline map snippets, which are matched by id. */
public final class OfflineSnippetFilter {

    private OfflineSnippetFilter() {
    }

    /** The snippets of the list whose id is not among the selected ones, in list order. */
    public static List<OoiSnippet> excludeSelected(List<OoiSnippet> list, List<OoiSnippet> selected) {
        Set<String> ids = new HashSet<>();
        for (OoiSnippet snippet : selected) {
            ids.add(snippet.getId());
        }
        List<OoiSnippet> result = new ArrayList<>();
        for (OoiSnippet snippet : list) {
            if (!ids.contains(snippet.getId())) {
                result.add(snippet);
            }
        }
        return result;
    }
}
