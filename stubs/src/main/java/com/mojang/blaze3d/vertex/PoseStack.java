/*
 * Stand-in for Minecraft's PoseStack (com.mojang.blaze3d), which can't be had here (plain; see README):
 * inert, as nothing is drawn; it holds one pose, the identity, and pushes, pops and moves nothing.
 */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
    private final Pose last = new Pose();

    public void pushPose() {
    }

    public void popPose() {
    }

    public void translate(float x, float y, float z) {
    }

    public void scale(float x, float y, float z) {
    }

    public Pose last() {
        return last;
    }

    /** One entry of the stack: its transform. */
    public static final class Pose {
        private final Matrix4f pose = new Matrix4f();

        public Matrix4f pose() {
            return pose;
        }
    }
}
