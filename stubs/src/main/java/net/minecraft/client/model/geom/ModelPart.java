// Stand-in for Minecraft's ModelPart (not served here): only what the mod calls.
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.NoSuchElementException;

/** A baked part: its children by name, its pose and its visibility. */
public final class ModelPart {
    public boolean visible = true;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) {
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }
}
