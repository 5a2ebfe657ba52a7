/*
 * Lists the built-in themes, each pairing a numeric theme id with a ThemeColors object built from
 * fifteen color ints. getFromIdTheme turns a stored id back into its constant.
 */
package com.fendavel.justeuncalendrier.theme;

public enum ThemeEnum {

    /**
     * The ids are 20 to 23 and 50, not the ordinals, so lookups must go through getFromIdTheme
     * rather than values()[id].
     */
    WIDGET_TRANSPARENT	(20, new ThemeColors (0x7700EE00, 0x77111111, 0x77EE0000, 0x77777777, 0x77AAAAAA, 0x77000000, 0x77000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0x33000000)),
    BLEU				(21, new ThemeColors (    0xFF33DD33,     0xFFB4B0FF,      0xFFBB47FF,    0xFF8876FF,   0xFF6349FF,     0xFF5555EE,      0xFF3377FF,    0xFFFFFFFF,      0xFF000000,    0xFFFFFFFF,      0xFF000000,      0xFFFFFFFF,     0xFFFFFFFF,     0xFFFFFFFF,      0xFF3377FF)),
    VERT			    (22, new ThemeColors (    0xFFEB9F00,     0xFFB4FFB0,      0xFF00A237,    0xFF68FF66,   0xFF23EF29,     0xFF00A237,      0xFF00AC1F,    0xFFFFFFFF,      0xFF000000,    0xFFFFFFFF,      0xFF000000,      0xFF000000,     0xFFFFFFFF,     0xFFFFFFFF,      0xFF00AC1F)),
    ROUGE				(23, new ThemeColors (    0xFFF7F700,     0xFFFFB4B0,      0xFFAC0017,    0xFFFF6866,   0xFFEF2329,     0xFFA20037,      0xFFAC001F,    0xFF000000,      0xFF000000,    0xFFFFFFFF,      0xFF000000,      0xFF000000,     0xFFFFFFFF,     0xFFFFFFFF,      0xFFAC001F)),
    FOOT				(50, new ThemeColors (    0xFF0CBF64,     0xFFB4FFB0,      0xFF00A237,    0xFF68CC66,   0xFF23CF29,     0xFF00A237,      0xFF00AC1F,    0xFF000000,      0xFF000000,    0xFFFFFFFF,      0xFF000000,      0xFF000000,     0xFFFFFFFF,     0xFFFFFFFF,      0xFF00AC1F));

    private int idTheme;
    private ThemeColors theme;

    ThemeEnum(int idTheme, ThemeColors theme) {
        this.idTheme = idTheme;
        this.theme = theme;
    }

    /**
     * Scans every constant in declaration order and returns the first whose id matches. An unknown
     * id, such as 24, gives null, so callers must check for it.
     */
    public static ThemeEnum getFromIdTheme(int idTheme) {
        for(ThemeEnum te : ThemeEnum.values()) {
            if(te.getIdTheme() == idTheme) {
                return te;
            }
        }
        return null;
    }

    public int getIdTheme() { return idTheme; };
    public ThemeColors getTheme() { return theme; };

}
