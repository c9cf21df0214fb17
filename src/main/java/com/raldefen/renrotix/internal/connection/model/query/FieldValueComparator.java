/*
 * Orders field values by name so that Id and Name come first, ordinary fields follow
 * alphabetically, and system audit fields such as owner, created, modified and deleted columns go
 * last. Names are looked up lower-cased in a fixed weight table, and equal weights fall back to
 * case-insensitive name order.
 */
package com.raldefen.renrotix.internal.connection.model.query;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class FieldValueComparator implements Comparator<FieldValue> {
    private boolean lexical = false;

    /**
     * Unlisted names weigh 0, which places them between Name (-1) and the system fields (990 to
     * 999).
     */
    private static Map<String, Integer> weights = new HashMap<>();

    static {
        weights.put("id", -2);
        weights.put("name", -1);
        weights.put("recordtypeid", 990);
        weights.put("masterrecordtypeid", 991);
        weights.put("ownerid", 992);
        weights.put("createddate", 993);
        weights.put("createdbydate", 994);
        weights.put("createdbyid", 995);
        weights.put("lastmodifieddate", 996);
        weights.put("lastmodifiedbyid", 997);
        weights.put("systemmodtimestamp", 998);
        weights.put("isdeleted", 999);
    }



    @Override
    public int compare(FieldValue o1, FieldValue o2) {
        // first sort by weight, then lexically
        if (lexical) {
            return sortLexically(o1, o2);
        }

        return sortDefault(o1, o2);
    }

    /**
     * Example: Id weighs -2 and Amount 0, so Id sorts first; Amount and Stage both weigh 0 and are
     * ordered by name.
     */
    protected int sortDefault(FieldValue o1, FieldValue o2) {
        int compare1 = 0;
        int compare2 = 0;
        if(weights.get(o1.getName().toLowerCase()) != null) {
            compare1 = weights.get(o1.getName().toLowerCase()).intValue();
        }
        if(weights.get(o2.getName().toLowerCase()) != null) {
            compare2 = weights.get(o2.getName().toLowerCase()).intValue();
        }

        int compare = 0;
        if (compare1 < compare2) {
            compare = -1;
        } else if (compare1 > compare2) {
            compare = 1;
        }

        if (compare == 0) {
            return sortLexically(o1, o2);
        }
        return compare;
    }

    protected int sortLexically(FieldValue o1, FieldValue o2) {
        return o1.getName().compareToIgnoreCase(o2.getName());
    }

}
