// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.PartDefinition, written from the mod's callers.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeListBuilder.CubeDefinition> cubes;
    private final PartPose partPose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeListBuilder.CubeDefinition> cubes, PartPose pose) { this.cubes = cubes; this.partPose = pose; }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.getCubes(), pose);
        PartDefinition old = children.put(name, child);
        if (old != null) child.children.putAll(old.children);
        return child;
    }
    public PartDefinition clearChild(String name) { return addOrReplaceChild(name, CubeListBuilder.create(), PartPose.ZERO); }

    public PartDefinition getChild(String name) {
        PartDefinition child = children.get(name);
        // A missing name throws here, unlike Minecraft, whose PartDefinition.getChild returns
        // null.
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return child;
    }

    public ModelPart bake(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(texWidth, texHeight)));
        // Cubes keep only size and growth; Minecraft also maps texture offsets and the texture
        // size into UVs.
        List<ModelPart.Cube> list = cubes.stream().map(c -> new ModelPart.Cube(c.x(), c.y(), c.z(), c.w(), c.h(), c.d(),
            c.grow().growX, c.grow().growY, c.grow().growZ)).toList();
        ModelPart part = new ModelPart(list, baked);
        part.setInitialPose(partPose);
        part.loadPose(partPose);
        return part;
    }
}
