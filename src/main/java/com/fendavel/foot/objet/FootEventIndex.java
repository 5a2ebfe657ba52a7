/*
 * Indexes football events by day index and then by league key, and separately collects team ids
 * per league key. Both add methods create any missing map, list or set on first use, so callers
 * can add in any order with no setup. The getters hand back the live maps held in the fields, so
 * changes made through them show up in the index.
 */
package com.fendavel.foot.objet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FootEventIndex {
    public Map<Integer, Map<String, List<FootEvenement>>> evenements = new HashMap<>();
    private Map<String, Set<Integer>> idsByKey = new HashMap<>();

    public void addEvenement(int dayIndex, String leagueKey, FootEvenement footEvenement) {
        // The field is public and can be set to null from outside; it is rebuilt here so the add
        // still succeeds.
        if (this.evenements == null) {
            this.evenements = new HashMap<>();
        }
        Map<String, List<FootEvenement>> map = this.evenements.get(dayIndex);
        if (map == null) {
            map = new HashMap<>();
            this.evenements.put(dayIndex, map);
        }
        List<FootEvenement> list = map.get(leagueKey);
        if (list == null) {
            list = new ArrayList<>();
            map.put(leagueKey, list);
        }
        list.add(footEvenement);
    }

    public void addId(String leagueKey, int teamId) {
        if (this.idsByKey == null) {
            this.idsByKey = new HashMap<>();
        }
        if (!this.idsByKey.containsKey(leagueKey)) {
            this.idsByKey.put(leagueKey, new HashSet<>());
        }
        // A set is used, so adding the same team id twice for one league key keeps a single entry.
        this.idsByKey.get(leagueKey).add(teamId);
    }

    public Map<Integer, Map<String, List<FootEvenement>>> getEvenements() {
        return this.evenements;
    }

    public Map<String, Set<Integer>> getIdsByKey() {
        return this.idsByKey;
    }
}
