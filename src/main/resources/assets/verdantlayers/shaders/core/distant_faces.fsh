#version 150

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;

in float vertexDistance;
in vec4 vertexColor;
in vec2 texCoord0;
in vec4 sprite;

out vec4 fragColor;

void main() {
    // The sprite repeats once per block inside its rectangle on the atlas; the gradients follow the
    // unwrapped coordinates so the seams keep their mipmap level.
    vec2 size = sprite.zw - sprite.xy;
    vec2 uv = sprite.xy + fract(texCoord0) * size;
    vec4 color = textureGrad(Sampler0, uv, dFdx(texCoord0) * size, dFdy(texCoord0) * size) * vertexColor * ColorModulator;
    if (color.a < 0.1) discard;
    float fog = clamp((vertexDistance - FogStart) / max(FogEnd - FogStart, 0.001), 0.0, 1.0);
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
