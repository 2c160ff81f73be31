/*
 * Keeps the fixed catalogue of filter presets as one read-only list, built when the object is
 * first accessed and then shared by every caller. Entries are grouped by category in the enum's
 * declaration order. Ids run from 1 to 15 in list order, so each id equals its index plus one. The
 * description strings are only text, and nothing here reads them.
 */
package com.galbelia.app.filters

object FilterRegistry {

    /**
     * A color pair does not identify a preset, because several color values recur, for example
     * 4291158437L starts both Wong Kar-wai and Meadow Memo. The id and name are unique in this
     * list, and the Long color values are stored exactly as written with no conversion here.
     */
    val filters: List<FilterPreset> = listOf(
        // Cinematic (6 filters)
        FilterPreset(1, "Cinema 01", FilterCategory.CINEMATIC, 4293241147L, 4284104219L,
            "Deep shadows, warm golden skin tones."),
        FilterPreset(2, "Cinema 03", FilterCategory.CINEMATIC, 4291811548L, 4281812815L,
            "Soft, muted pastel film tones."),
        FilterPreset(3, "Cinema 05", FilterCategory.CINEMATIC, 4278234549L, 4281941574L,
            "High contrast orange-and-teal action look."),
        FilterPreset(4, "Wong Kar-wai", FilterCategory.CINEMATIC, 4291158437L, 4281559326L,
            "Moody, saturated yellow-green indie film cast."),
        FilterPreset(5, "Oppenheimer", FilterCategory.CINEMATIC, 4289773253L, 4280693304L,
            "High contrast, crushed desaturated dramatic look."),
        FilterPreset(6, "Inception", FilterCategory.CINEMATIC, 4286635754L, 4278214756L,
            "Icy cool-blue highlights and clean tones."),

        // Landscape (3 filters)
        FilterPreset(7, "Nature", FilterCategory.LANDSCAPE, 4289058471L, 4279983648L,
            "Vivid green and cyan channel optimization."),
        FilterPreset(8, "Meadow Memo", FilterCategory.LANDSCAPE, 4291158437L, 4283796271L,
            "Warm, muted olive-neutral vegetation."),
        FilterPreset(9, "Warm Golden", FilterCategory.LANDSCAPE, 4294959234L, 4293284096L,
            "Heavy sunset golden hour cast."),

        // Retro (4 filters)
        FilterPreset(10, "Film 04", FilterCategory.RETRO, 4291937513L, 4283045004L,
            "Simulated Kodak film stock with highlight roll-off."),
        FilterPreset(11, "Retro 1970", FilterCategory.RETRO, 4294951936L, 4282263331L,
            "Amber-toned warm print magazine feel."),
        FilterPreset(12, "VHS", FilterCategory.RETRO, 4292984551L, 4283045004L,
            "Sideways color bleed and analog tracking noise."),
        FilterPreset(13, "Flash CCD", FilterCategory.RETRO, 4289979900L, 4278278043L,
            "Cool, flat early-2000s pocket digicam look."),

        // Vibe (2 filters)
        FilterPreset(14, "Cyberpunk", FilterCategory.VIBE, 4294491088L, 4287106639L,
            "Neon pink highlights and cyan shadows."),
        FilterPreset(15, "Nightlife", FilterCategory.VIBE, 4281812815L, 4280361249L,
            "Rich, crushed street contrast at night.")
    )
}
