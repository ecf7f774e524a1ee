// Stand-in for NeoForge (written from this mod's callers): posted at each stage of drawing the level.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.bus.api.Event;

import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Camera camera;
    private final Frustum frustum;
    private final Matrix4f modelViewMatrix, projectionMatrix;

    public RenderLevelStageEvent(Stage stage, Camera camera, Frustum frustum, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        this.stage = stage;
        this.camera = camera;
        this.frustum = frustum;
        this.modelViewMatrix = modelViewMatrix;
        this.projectionMatrix = projectionMatrix;
    }

    public Stage getStage() { return stage; }
    public Camera getCamera() { return camera; }
    public Frustum getFrustum() { return frustum; }
    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    public Matrix4f getProjectionMatrix() { return projectionMatrix; }

    /**
     * Five stages only; NeoForge has more, among them AFTER_ENTITIES, AFTER_PARTICLES and
     * AFTER_WEATHER.
     */
    public enum Stage { AFTER_SKY, AFTER_SOLID_BLOCKS, AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS, AFTER_TRANSLUCENT_BLOCKS, AFTER_LEVEL }
}
