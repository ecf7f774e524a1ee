// Stand-in for Iris (written from this mod's callers): the normal and specular textures that belong to one atlas.
package net.irisshaders.iris.pbr.texture;

import net.minecraft.client.renderer.texture.AbstractTexture;

public interface PBRTextureHolder {
    AbstractTexture normalTexture();

    AbstractTexture specularTexture();
}
