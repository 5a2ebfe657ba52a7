/*
 * Lists the two calendar modes, NORMAL and EVENEMENT_PERSO, with no extra data.
 */
package com.fendavel.common.enums;

public enum CalendrierModeEnum {
    NORMAL,
    EVENEMENT_PERSO;
}
