package net.lorvifen.gameeditor.api;

import net.minecraft.world.entity.Entity;

/** エンティティからNPC分類を求めるフック。 */
@FunctionalInterface
public interface NpcClassificationProvider {
    /** 取得できない場合はnullを返すと次のproviderへ進む。 */
    NpcClassification classify(Entity entity);
}
