// Stand-in for GeckoLib's com.geckolib.cache.model.cuboid.CuboidGeoBone, written from the mod's callers.
package com.geckolib.cache.model.cuboid;

import java.util.List;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.renderer.base.RenderPassInfo;
import org.joml.Vector3f;

/** A bone made of cubes; render() sends every quad of every cube to the consumer, then the children. */
public class CuboidGeoBone extends GeoBone {
    public final GeoCube[] cubes;
    public BoneSnapshot frameSnapshot;

    public CuboidGeoBone(String name, List<GeoBone> children, GeoCube[] cubes) {
        super(name, children);
        this.cubes = cubes;
    }

    /**
     * Of the frame snapshot, only the two hidden flags are read. Its rotation, translation and
     * scale are never applied, whereas GeckoLib poses each bone by them before drawing its cubes
     * and children.
     */
    @Override
    public void render(RenderPassInfo<?> info, PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        if (frameSnapshot != null && frameSnapshot.isHidden()) return;
        for (GeoCube cube : cubes) {
            pose.pushPose();
            cube.translateToPivotPoint(pose);
            cube.rotate(pose);
            cube.translateAwayFromPivotPoint(pose);
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                Vector3f normal = pose.last().normal().transform(new Vector3f(quad.normalX(), quad.normalY(), quad.normalZ()));
                for (GeoVertex v : quad.vertices())
                    consumer.addVertex(pose.last().pose(), v.posX(), v.posY(), v.posZ()).setColor(color).setUv(v.texU(), v.texV())
                        .setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            }
            pose.popPose();
        }
        if (frameSnapshot != null && frameSnapshot.isChildrenHidden()) return;
        for (GeoBone child : children) child.render(info, pose, consumer, light, overlay, color);
    }
}
