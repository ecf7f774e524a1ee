// Stand-in for Blaze3D (written from this mod's callers): the game window, by its size in pixels.
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 854, height = 480;

    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
