// Stand-in for the render API's FilterMode: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
