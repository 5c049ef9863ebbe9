package dev.welvezo.model;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Conversiones entre el transform de un hueso (traslación, rotación, escala) y una matriz.
 */
public final class Transforms {

    private Transforms() {}

    /** Matriz del hueso: traslación, luego rotaciones Z, Y, X, y por último la escala. */
    public static Matrix4f compose(Bone b) {
        // In JOML each call multiplies on the right, so a point is scaled first, then rotated
        // around X, Y and Z, then translated.
        return new Matrix4f()
                .translate(b.x, b.y, b.z)
                .rotateZ(b.zRot)
                .rotateY(b.yRot)
                .rotateX(b.xRot)
                .scale(b.xScale, b.yScale, b.zScale);
    }

    /**
     * Extrae traslación, escala y rotación de {@code m} escribiendo en {@code out}. La traslación se multiplica por
     * {@code translationScale}. Requiere rotación sin skew. Si el determinante es negativo, la escala X se guarda
     * con signo negativo.
     */
    public static void decompose(Matrix4f m, Bone out, float translationScale) {
        Vector3f t = m.getTranslation(new Vector3f());
        out.x = t.x * translationScale;
        out.y = t.y * translationScale;
        out.z = t.z * translationScale;

        // Each scale is the length of a basis column of the matrix.
        float sx = new Vector3f(m.m00(), m.m01(), m.m02()).length();
        float sy = new Vector3f(m.m10(), m.m11(), m.m12()).length();
        float sz = new Vector3f(m.m20(), m.m21(), m.m22()).length();
        // A negative determinant means a mirror. The sign is put on X alone so that the three
        // scales still rebuild the matrix.
        if (m.determinant3x3() < 0f) sx = -sx; // escala negativa se guarda con signo
        out.xScale = sx;
        out.yScale = sy;
        out.zScale = sz;

        Matrix3f r = m.get3x3(new Matrix3f());
        // Near-zero scales are not divided out, which avoids a division by zero; that column keeps
        // its scaled values.
        if (Math.abs(sx) > 1e-8f) { r.m00 /= sx; r.m01 /= sx; r.m02 /= sx; }
        if (Math.abs(sy) > 1e-8f) { r.m10 /= sy; r.m11 /= sy; r.m12 /= sy; }
        if (Math.abs(sz) > 1e-8f) { r.m20 /= sz; r.m21 /= sz; r.m22 /= sz; }

        double xRot;
        double yRot;
        double zRot;
        // cosY is |cos(yRot)| and is never negative, so yRot stays within [-pi/2, pi/2].
        double cosY = Math.hypot(r.m00, r.m01);
        yRot = Math.atan2(-r.m02, cosY);
        if (cosY > 1e-6) {
            xRot = Math.atan2(r.m12, r.m22);
            zRot = Math.atan2(r.m01, r.m00);
        } else {
            // When cosY is about 0, X and Z turn around the same axis. zRot is set to 0 and the
            // whole turn goes into xRot.
            zRot = 0.0;
            xRot = Math.atan2(-r.m21, r.m11);
        }
        out.xRot = (float) xRot;
        out.yRot = (float) yRot;
        out.zRot = (float) zRot;
    }
}
