/*
 * Simple pairing of a nullable integer id with a text label.
 */
package com.fendavel.foot.objet;

public class FootIdLabel {
    public Integer id;
    public String label;

    public FootIdLabel(Integer id, String label) {
        this.id = id;
        this.label = label;
    }
}
