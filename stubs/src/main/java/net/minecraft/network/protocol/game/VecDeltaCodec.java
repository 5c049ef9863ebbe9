// Stand-in for Minecraft's VecDeltaCodec (not served by any registry): positions sent as differences from the last
// base in 1/4096 blocks; both ends quantize the base the same way, so the error never piles up.
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.Vec3;

public class VecDeltaCodec {
    private Vec3 base = Vec3.ZERO;

    private static long q(double v) { return Math.round(v * 4096.0); }

    private static double d(double b, long a) { return a == 0 ? b : (q(b) + a) / 4096.0; }

    public long encodeX(Vec3 v) { return q(v.x) - q(base.x); }

    public long encodeY(Vec3 v) { return q(v.y) - q(base.y); }

    public long encodeZ(Vec3 v) { return q(v.z) - q(base.z); }

    public Vec3 decode(long xa, long ya, long za) {
        return (xa | ya | za) == 0 ? base : new Vec3(d(base.x, xa), d(base.y, ya), d(base.z, za));
    }

    public void setBase(Vec3 v) { base = v; }

    public Vec3 getBase() { return base; }
}
