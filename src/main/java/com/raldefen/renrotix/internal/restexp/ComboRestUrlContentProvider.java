/*
 * Builds the combo's items in three sections (execution history, saved scripts and default APIs),
 * each preceded by a header request whose URL starts with dashes and whose method is null. History
 * and saved entries are parsed from stored JSON text, and any that fail to parse are dropped
 * rather than breaking the list.
 */
package com.raldefen.renrotix.internal.restexp;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.restexp.model.RestRequest;
import com.raldefen.renrotix.internal.savedscripts.SavedScriptsService;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.workspace.ExecutionHistoryService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.IStructuredContentProvider;

class ComboRestUrlContentProvider implements IStructuredContentProvider {

    @Override
    public Object[] getElements(Object inputElement) {
        List<RestRequest> reqs = new ArrayList<>();
        reqs.add(new RestRequest().setUrl("------ Execution History ------").setMethod(null));
        // History keeps the order the service returns.
        reqs.addAll(ExecutionHistoryService.INSTANCE.getHistoryItems(ScriptType.rest).stream()
                .map(item -> Dtils.tryOf(() -> JsonMapper.INSTANCE.toObject(item.getText(), RestRequest.class)).orElse(null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));

        reqs.add(new RestRequest().setUrl("------ Saved Scripts ------").setMethod(null));
        // Each saved script's own name replaces any name in its JSON, and the list is then sorted
        // by that name ignoring case.
        reqs.addAll(SavedScriptsService.INSTANCE.getSavedScripts(ScriptType.rest).stream()
                .map(item -> Dtils.tryOf(() -> JsonMapper.INSTANCE.toObject(item.getText(), RestRequest.class).setName(item.getName())).orElse(null))
                .filter(Objects::nonNull)
                .sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getName(), o2.getName()))
                .collect(Collectors.toList()));

        reqs.add(new RestRequest().setUrl("------ Default APIs ------").setMethod(null));
        reqs.addAll(StandardApis.LIST);

        return reqs.toArray();
    }
}
