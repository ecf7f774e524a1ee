// Stand-in for Blaze3D (written from this mod's callers): the stack of transforms items and blocks are drawn with.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
