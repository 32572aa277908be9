package net.lorvifen.gameeditor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TooltipJsonTest {
    @Test
    void idIsLowerCasedWithUnderscoresOrBlankWhenInvalid() {
        assertEquals("my_layout", TooltipJson.normalizeId(" My Layout "));
        assertEquals("", TooltipJson.normalizeId("layout!"));
    }
}
