/*
 * Checks that DialogueSetNamePolicy.folderName reduces any set name to one folder segment.
 */
package net.lorvifen.gameeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DialogueSetNamePolicyTest {
    @Test
    void folderNameIsOneSafeSegment() {
        // Outer spaces are trimmed, the inner space becomes "_" and "!" is dropped; slashes and
        // the dots of ".." are removed, so "../x" gives "x" and ".." gives an empty name.
        assertEquals("My_Set", DialogueSetNamePolicy.folderName(" My Set! "));
        assertEquals("villagequests", DialogueSetNamePolicy.folderName("village/quests"));
        assertEquals("x", DialogueSetNamePolicy.folderName("../x"));
        assertEquals("", DialogueSetNamePolicy.folderName(".."));
    }
}
