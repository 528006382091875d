// Stand-in for Minecraft's RenderPipeline: a name only; nothing is rendered.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
