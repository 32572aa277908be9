// Stand-in for Minecraft's EntityModel: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.model;

/** The model of an entity, posed from a render state; nothing is drawn here. */
public abstract class EntityModel<S> {
}
