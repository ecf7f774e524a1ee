// Stand-in for Minecraft and NeoForge (written from this mod's callers): a core shader read from its JSON and program files; without a GL context nothing is compiled, so it keeps its uniforms' values.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.joml.Matrix4f;

public class ShaderInstance {
    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();
    /** Null when the shader does not declare them. */
    public final Uniform MODEL_VIEW_MATRIX, PROJECTION_MATRIX, COLOR_MODULATOR, CHUNK_OFFSET;

    /** Reads shaders/core/<name>.json and the vertex and fragment programs it names; throws when one is missing. */
    public ShaderInstance(ResourceProvider resources, ResourceLocation name, VertexFormat format) throws IOException {
        this.name = name.toString();
        JsonObject json;
        try (Reader reader = resources.openAsReader(ResourceLocation.fromNamespaceAndPath(name.getNamespace(), "shaders/core/" + name.getPath() + ".json"))) {
            json = new JsonParser().parse(reader).getAsJsonObject();
        }
        for (String[] program : new String[][] {{"vertex", ".vsh"}, {"fragment", ".fsh"}}) {
            ResourceLocation source = ResourceLocation.parse(json.get(program[0]).getAsString());
            resources.openAsReader(ResourceLocation.fromNamespaceAndPath(source.getNamespace(), "shaders/core/" + source.getPath() + program[1])).close();
        }
        for (JsonElement uniform : json.getAsJsonArray("uniforms")) {
            JsonObject entry = uniform.getAsJsonObject();
            uniforms.put(entry.get("name").getAsString(), new Uniform(entry.get("count").getAsInt()));
        }
        MODEL_VIEW_MATRIX = uniforms.get("ModelViewMat");
        PROJECTION_MATRIX = uniforms.get("ProjMat");
        COLOR_MODULATOR = uniforms.get("ColorModulator");
        CHUNK_OFFSET = uniforms.get("ChunkOffset");
    }

    public String getName() { return name; }
    /** The GL program object: none without a GL context. */
    public int getId() { return 0; }
    public void setSampler(String name, Object texture) { samplers.put(name, texture); }

    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
        if (MODEL_VIEW_MATRIX != null) MODEL_VIEW_MATRIX.set(modelView);
        if (PROJECTION_MATRIX != null) PROJECTION_MATRIX.set(projection);
    }

    /** Binds the program and uploads its uniforms: GL work the stand-in has no context for. */
    public void apply() { }
    public void clear() { }
}
