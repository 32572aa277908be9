// Stand-in for Mojang authlib's GameProfile: a plain replacement so this mod runs here; not Mojang's code.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
