/*
 * Criteria read by findInformationPersoTypes. modeleOnly starts true, and a null id set or a
 * missing mmjj bound adds no condition.
 */
package com.fendavel.common.database;

import java.util.Set;

public class InformationPersoTypeFilter {
    public Set<Integer> typeIds;
    public boolean modeleOnly;
    public Integer mmjjMin;
    public Integer mmjjMax;

    public InformationPersoTypeFilter() {
        modeleOnly = true;
    }
}
