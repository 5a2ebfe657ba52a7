/*
 * Each constant pairs a preference key with a default colour as an Android ARGB int. The five
 * widget constants reuse the keys of BG_MONTH, BG_HEADER, TEXT_MONTH, TEXT_HEADER and BG_APP and
 * differ from them only in their default colour.
 */
package com.fendavel.justeuncalendrier.settings.pref;

public enum PreferenceColorEnum {
        BG_TODAY("color_bg_today", 0xff5ce25c),
        BG_DAY("color_bg_day", 0xffffffff),
                BG_FERIE("color_bg_ferie", 0xffff7f7f),
        BG_WEEKEND1("color_bg_weekend1", 0xffdfdfff),
                BG_WEEKEND2("color_bg_weekend2", 0xff75b0ff),
        BG_MONTH("color_bg_month", 0xfffafafa),
        BG_HEADER("color_bg_header", 0xffdddddd),
                TEXT_TODAY("color_text_today", 0xffffffff),
        TEXT_DAY("color_text_day", 0xff848484),
                TEXT_FERIE("color_text_ferie", 0xffffffff),
        TEXT_WEEKEND1("color_text_weekend1", 0xff000000),
                TEXT_WEEKEND2("color_text_weekend2", 0xffffffff),
        TEXT_MONTH("color_text_month", 0xff000000),
        TEXT_HEADER("color_text_header", 0xff000000),
                BG_APP("color_bg_app", 0xffffffff),
                BG_MONTH_WIDGET("color_bg_month", 0x55000000),
        BG_HEADER_WIDGET("color_bg_header", 0x55000000),
        TEXT_MONTH_WIDGET("color_text_month", 0xffeeeeee),
        TEXT_HEADER_WIDGET("color_text_header", 0xffeeeeee),
        BG_APP_WIDGET("color_bg_app", 0x55000000);
        
        private String key;
        private int defaultColor;

        private PreferenceColorEnum(String key, int defaultColor) {
                this.key = key;
                this.defaultColor = defaultColor;
        }

        public String getKey() {
                return this.key;
        }

        public int getDefaultColor() {
                return this.defaultColor;
        }

        /**
         * Scans the constants in declaration order and returns the first match, or null for an
         * unknown key. Because keys are shared, "color_bg_month" always yields BG_MONTH and never
         * BG_MONTH_WIDGET. As an instance method, it has to be called on some constant.
         */
        public PreferenceColorEnum getFromKey(String key) {
                for (PreferenceColorEnum e : PreferenceColorEnum.values()) {
                        if(e.getKey().equals(key)) {
                                return e;
                        }
                }
                return null;
        }
}
