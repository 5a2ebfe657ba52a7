package com.fendavel.foot.objet;

/**
 * Pairs a boxed id, which may be null, with a label.
 */
public class FootIdLabel {
    public Integer id;
    public String label;

    public FootIdLabel(Integer num, String str) {
        this.id = num;
        this.label = str;
    }
}
