/*
 * Mutable link between one calendar day and a personal event id (persoId), with an optional parent
 * type id and an edit state. The state starts as NORMAL. InformationPersoRepository stores these
 * keyed by persoId inside each day's map.
 */
package com.fendavel.justeuncalendrier.evenementperso;

public class InformationPerso {
    private Integer persoId;
    private Etat state = Etat.NORMAL;
    private Integer parentTypeId;

    /**
     * DELETING is set by InformationPersoRepository.markDeleting on matching entries; the entries
     * stay in their maps.
     */
    public enum Etat {
        NORMAL,
        ADDING,
        DELETING
    }

    public InformationPerso(Integer persoId) {
        this.persoId = persoId;
    }

    public Integer getPersoId() {
        return persoId;
    }

    public void setPersoId(Integer persoId) {
        this.persoId = persoId;
    }

    public Etat getState() {
        return state;
    }

    public void setState(Etat state) {
        this.state = state;
    }

    public Integer getParentTypeId() {
        return parentTypeId;
    }

    public void setParentTypeId(Integer parentTypeId) {
        this.parentTypeId = parentTypeId;
    }
}
