// Stand-in for GeckoLib's GeoRenderLayer: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.renderer.layer;

import java.util.function.BiConsumer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;

/** A layer of a GeckoLib renderer; it may add work to be done at bones. */
public abstract class GeoRenderLayer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    protected final GeoObjectRenderer<T, O, R> renderer;

    protected GeoRenderLayer(GeoObjectRenderer<T, O, R> renderer) {
        this.renderer = renderer;
    }

    public GeoObjectRenderer<T, O, R> getRenderer() {
        return renderer;
    }

    public void addPerBoneRender(RenderPassInfo<R> renderPassInfo, BiConsumer<GeoBone, PerBoneRender<R>> consumer) {
    }
}
