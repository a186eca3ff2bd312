/*
 * Keeps each matrix in a 64-byte direct buffer in a static map under handles counted up from 1,
 * and does every operation in plain Java on column-major float arrays. Every call but alloc looks
 * a handle up in that map, so alloc must come first.
 */
package hu.velnetra.shadows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.oscim.renderer.GLMatrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for VTM's native library (vtm-jni), which is not served for Linux: a Robolectric shadow
 * of GLMatrix doing the 4x4 float matrix math in plain Java, column-major as in OpenGL, for the
 * natives that the map's view controller reaches. OpenGL never draws here.
 */
@Implements(GLMatrix.class)
public class ShadowGLMatrix {

    private static final Map<Long, ByteBuffer> matrices = new HashMap<>();
    private static long nextHandle = 1;

    private static FloatBuffer m(long handle) {
        return matrices.get(handle).asFloatBuffer();
    }

    private static float[] read(long handle) {
        float[] values = new float[16];
        m(handle).get(values);
        return values;
    }

    private static void write(long handle, float[] values) {
        m(handle).put(values, 0, 16);
    }

    /** a * b, both column-major. */
    private static float[] multiply(float[] a, float[] b) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += a[k * 4 + row] * b[col * 4 + k];
                }
                r[col * 4 + row] = sum;
            }
        }
        return r;
    }

    private static float[] identity() {
        float[] r = new float[16];
        r[0] = r[5] = r[10] = r[15] = 1;
        return r;
    }

    @Implementation
    protected static synchronized long alloc() {
        long handle = nextHandle++;
        matrices.put(handle, ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()));
        return handle;
    }

    @Implementation
    protected static synchronized void delete(long handle) {
        matrices.remove(handle);
    }

    @Implementation
    protected static synchronized ByteBuffer getBuffer(long handle) {
        return matrices.get(handle);
    }

    @Implementation
    protected static synchronized void set(long handle, float[] values) {
        write(handle, values);
    }

    @Implementation
    protected static synchronized void get(long handle, float[] values) {
        m(handle).get(values, 0, 16);
    }

    @Implementation
    protected static synchronized void copy(long dst, long src) {
        write(dst, read(src));
    }

    @Implementation
    protected static synchronized void smul(long result, long lhs, long rhs) {
        write(result, multiply(read(lhs), read(rhs)));
    }

    @Implementation
    protected static synchronized void smulrhs(long handle, long rhs) {
        write(handle, multiply(read(handle), read(rhs)));
    }

    @Implementation
    protected static synchronized void smullhs(long handle, long lhs) {
        write(handle, multiply(read(lhs), read(handle)));
    }

    /** Projects (x, y, z, 1) and divides by w. */
    @Implementation
    protected static synchronized void prj(long handle, float[] vec3) {
        float[] a = read(handle);
        float x = vec3[0], y = vec3[1], z = vec3[2];
        float w = a[3] * x + a[7] * y + a[11] * z + a[15];
        vec3[0] = (a[0] * x + a[4] * y + a[8] * z + a[12]) / w;
        vec3[1] = (a[1] * x + a[5] * y + a[9] * z + a[13]) / w;
        vec3[2] = (a[2] * x + a[6] * y + a[10] * z + a[14]) / w;
    }

    /** Rotation by angle degrees around the axis (x, y, z). */
    @Implementation
    protected static synchronized void setRotation(long handle, float angle, float x, float y, float z) {
        float[] r = identity();
        double rad = Math.toRadians(angle);
        float s = (float) Math.sin(rad);
        float c = (float) Math.cos(rad);
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        x /= len;
        y /= len;
        z /= len;
        float nc = 1 - c;
        r[0] = x * x * nc + c;
        r[1] = y * x * nc + z * s;
        r[2] = x * z * nc - y * s;
        r[4] = x * y * nc - z * s;
        r[5] = y * y * nc + c;
        r[6] = y * z * nc + x * s;
        r[8] = x * z * nc + y * s;
        r[9] = y * z * nc - x * s;
        r[10] = z * z * nc + c;
        write(handle, r);
    }

    @Implementation
    protected static synchronized void setScale(long handle, float x, float y, float z) {
        float[] r = identity();
        r[0] = x;
        r[5] = y;
        r[10] = z;
        write(handle, r);
    }

    @Implementation
    protected static synchronized void setTranslation(long handle, float x, float y, float z) {
        float[] r = identity();
        r[12] = x;
        r[13] = y;
        r[14] = z;
        write(handle, r);
    }
}
