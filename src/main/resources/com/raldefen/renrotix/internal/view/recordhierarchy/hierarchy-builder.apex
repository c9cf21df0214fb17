// Record hierarchy of ${Object} along ${ParentField}, run as anonymous Apex by HierarchyBuilder.
// Walks up from ${Id} to the top record, then logs the hierarchy level by level as
// "parentId=<parent id>, id=<record id>", so a parent is always logged before its children.
Id rootId = '${Id}';
Set<Id> visited = new Set<Id>{ rootId };
while (Limits.getQueries() < Limits.getLimitQueries() / 2) {
    List<SObject> recs = [select Id, ${ParentField} from ${Object} where Id = :rootId];
    Id parentId = recs.isEmpty() ? null : (Id) recs[0].get('${ParentField}');
    if (parentId == null || !visited.add(parentId)) {
        break;
    }
    rootId = parentId;
}

System.debug('parentId=, id=' + rootId);
Set<Id> level = new Set<Id>{ rootId };
Set<Id> seen = new Set<Id>{ rootId };
while (!level.isEmpty() && Limits.getQueries() < Limits.getLimitQueries()) {
    Set<Id> next = new Set<Id>();
    for (SObject rec : [select Id, ${ParentField} from ${Object} where ${ParentField} in :level]) {
        if (seen.add(rec.Id)) {
            System.debug('parentId=' + rec.get('${ParentField}') + ', id=' + rec.Id);
            next.add(rec.Id);
        }
    }
    level = next;
}
