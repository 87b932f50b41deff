// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    /** Packed light: block light in bits 4-7, sky light in bits 20-23. */
    VertexConsumer setLight(int packedLight);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f position = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x(), position.y(), position.z());
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = new Matrix3f(pose.normal()).transform(new Vector3f(x, y, z));
        return setNormal(normal.x(), normal.y(), normal.z());
    }
}
