/*
 * Checks how a faction's point total maps to a named state and its progress toward the next one.
 * In native mode the faction's own thresholds split points into unfriendly, neutral and friendly,
 * and the settings can rename those states. In custom mode a per-faction override list replaces
 * the global state list.
 */
package net.lorvifen.gameeditor.faction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class FactionStateResolverTest {
    /**
     * Faction 3, whose native cases below show thresholds of 600 for neutral and 800 for friendly.
     */
    private static final CustomNpcFactionAdapter.FactionDefinition GUARDS =
            new CustomNpcFactionAdapter.FactionDefinition(3, "Guards", 0x8DB7FF, 0, 600, 800, false);

    @Test
    void nativeModeFollowsTheFactionsOwnThresholds() {
        FactionSettings settings = FactionSettings.parse(
                "{\"nativeStates\":{\"neutral\":{\"name\":\"Wary\",\"color\":\"#d4d4d4\"}}}");
        FactionStateResolver.Result unfriendly = FactionStateResolver.resolve(settings, GUARDS, 300);
        assertEquals("unfriendly", unfriendly.id());
        assertNull(unfriendly.minPoints());
        assertEquals(600, unfriendly.nextMinPoints());
        assertEquals("Wary", unfriendly.nextName());
        // 300 points are 600 - 300 = 300 short of neutral, and the lowest state has no minimum.
        assertEquals(300, unfriendly.pointsToNext());

        FactionStateResolver.Result neutral = FactionStateResolver.resolve(settings, GUARDS, 700);
        assertEquals("Wary", neutral.name());
        assertEquals("#D4D4D4", neutral.color());
        // 700 lies halfway from 600 to 800: (700 - 600) / (800 - 600) = 0.5. The color from the
        // settings comes back in upper case.
        assertEquals(0.5D, neutral.progress());

        FactionStateResolver.Result friendly = FactionStateResolver.resolve(settings, GUARDS, 800);
        assertEquals("friendly", friendly.id());
        // The top state has no next state, so the next name is empty and progress is full.
        assertNull(friendly.nextMinPoints());
        assertEquals("", friendly.nextName());
        assertEquals(1.0D, friendly.progress());
    }

    @Test
    void customModeTakesTheHighestStateReachedAndAnOverrideWins() {
        FactionSettings settings = FactionSettings.parse("{\"mode\":\"custom\",\"stateOverrides\":{\"3\":{\"states\":["
                + "{\"id\":\"stranger\",\"minPoints\":100,\"name\":\"Stranger\",\"color\":\"#111111\"},"
                + "{\"id\":\"friend\",\"minPoints\":250,\"name\":\"Friend\",\"color\":\"#222222\"}]}}}");
        // Faction 4 has no override, so the global custom states apply, and 700 lands in neutral
        // with minimum 600.
        FactionStateResolver.Result global = FactionStateResolver.resolve(settings,
                new CustomNpcFactionAdapter.FactionDefinition(4, "Other", 0, 0, 600, 800, false), 700);
        assertEquals("neutral", global.id());
        assertEquals(600, global.minPoints());
        assertEquals("ally", global.nextId());

        FactionStateResolver.Result state = FactionStateResolver.resolve(settings, GUARDS, 160);
        assertEquals("stranger", state.id());
        // At 160 points, progress toward friend is (160 - 100) / (250 - 100) = 0.4, and 250 - 160
        // = 90 points are still needed.
        assertEquals(0.4D, state.progress(), 1e-9);
        assertEquals(90, state.pointsToNext());
        // Points below the lowest minimum still give the lowest state, and reaching a minimum
        // exactly enters that state.
        assertEquals("stranger", FactionStateResolver.resolve(settings, GUARDS, -5).id());
        assertEquals("friend", FactionStateResolver.resolve(settings, GUARDS, 250).id());
    }

    @Test
    void hexColorKeepsOnlyTheRgbPart() {
        // The alpha byte is dropped, and small values are padded to six hex digits.
        assertEquals("#8DB7FF", FactionStateResolver.hexColor(0xFF8DB7FF));
        assertEquals("#000010", FactionStateResolver.hexColor(0x10));
    }
}
