/*
 * Plain holder pairing a country key and a league key with a mutable list of football events.
 */
package com.fendavel.foot.objet;

import java.util.ArrayList;
import java.util.List;

public class FootEventBucket {
    public String countryKey;
    public String leagueKey;
    public List<FootEvenement> events = new ArrayList<>();
}
