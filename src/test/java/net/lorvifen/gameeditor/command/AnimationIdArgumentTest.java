/*
 * Checks that the animation id argument reads one token up to the first space and keeps characters
 * such as '#', ':' and '.'. It leaves the rest of the input unread and fails on input that starts
 * with whitespace.
 */
package net.lorvifen.gameeditor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import org.junit.jupiter.api.Test;

class AnimationIdArgumentTest {
    @Test
    void parseTakesOneWhitespaceFreeTokenAndRefusesNone() throws CommandSyntaxException {
        StringReader reader = new StringReader("ctrl#trigger 1.5 600");
        assertEquals("ctrl#trigger", AnimationIdArgument.animationId().parse(reader));
        // The reader stops before the space, so the later numbers are left for their own parsers.
        assertEquals(" 1.5 600", reader.getRemaining());
        assertEquals("ns:attack.slash", AnimationIdArgument.animationId().parse(new StringReader("ns:attack.slash")));
        assertThrows(CommandSyntaxException.class, () -> AnimationIdArgument.animationId().parse(new StringReader(" walk")));
    }
}
