package com.fendavel.foot.objet;

import java.util.ArrayList;
import java.util.List;

/**
 * Field holder; events starts as an empty list, not null.
 */
public class FootEventBucket {
    public String key;
    public String label;
    public List<FootEvenement> events = new ArrayList<>();
}
