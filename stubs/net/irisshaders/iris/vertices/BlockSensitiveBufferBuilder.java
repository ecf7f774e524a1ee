// Stand-in for Iris (written from this mod's callers): a buffer builder that tags vertices with the block being drawn.
package net.irisshaders.iris.vertices;

public interface BlockSensitiveBufferBuilder {
    void beginBlock(int blockId, byte renderType, byte lightValue, int localPosX, int localPosY, int localPosZ);

    void endBlock();
}
