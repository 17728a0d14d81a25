package unnamed;

/**
 * A ball with position, velocity, spin and colour shades. Collision, friction and spin all work in
 * integer fixed point.
 */
public class Puck {
    public Vec3 pos = new Vec3();
    public Vec3 vel = new Vec3();
    /** Bit value 2 set: the ball is off the table (pocketed). */
    public int flags = 0;
    public int radius;
    public int color;
    public int shade;
    public int highlight;
    public int spinX;
    public int spinY;
    public int angle = 0;

    public Puck() {
        this.spinX = this.spinY = 0;
    }

    /**
     * Keeps the given Vec3 itself, so later changes to it move this puck.
     */
    public final void setPos(Vec3 pos) {
        this.pos = pos;
    }

    public final void setBody(int x, int y, int z) {
        this.pos.x = x;
        this.pos.y = y;
        this.pos.z = z;
    }

    public final void setVelocity(int x, int y, int z) {
        this.vel.x = x;
        this.vel.y = y;
        this.vel.z = z;
    }

    public final void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Only X and Y count; Z velocity is ignored.
     */
    public final boolean isMoving() {
        if (this.vel.x != 0) {
            return true;
        }
        if (this.vel.y != 0) {
            return true;
        }
        return false;
    }

    public final void setColor(int color) {
        // The mask clears the low bit of each channel, so the shift halves every channel without
        // carrying into the next: 0x808080 gives shade 0x404040.
        this.shade = (this.color = color) & 16711422;
        this.shade = this.shade >> 1;
        // Averages each channel with 255, with red and blue together and green apart so carries
        // stay inside each channel: black gives highlight 0x7F7F7F.
        this.highlight = ((this.color & 16711935) + 16711935) / 2 & 16711935;
        this.highlight |= ((this.color & 65280) + 65280) / 2 & 65280;
    }

    /**
     * A cheap bounding-square test that returns 1 when both axis gaps are within the summed radii,
     * else 0.
     */
    public final int overlaps(Puck puck) {
        int dx = this.pos.x - puck.pos.x;
        if (dx <= this.radius + puck.radius && dx >= -(this.radius + puck.radius)) {
            int dy = this.pos.y - puck.pos.y;
            if (dy <= this.radius + puck.radius && dy >= -(this.radius + puck.radius)) {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    public final boolean collide(Puck puck) {
        int dx = this.pos.x - puck.pos.x;
        int dy = this.pos.y - puck.pos.y;
        // Both the squared distance and the squared radius sum are divided by 256, so the test is
        // still distance below radius sum.
        int distSq = (dx * dx >> 8) + (dy * dy >> 8);
        if (distSq < (this.radius + puck.radius) * (this.radius + puck.radius) >> 8) {
            int dvx = this.vel.x - puck.vel.x;
            int dvy = this.vel.y - puck.vel.y;
            // Reacts only while the balls approach, meaning the relative velocity points against
            // their offset. Separating balls are left alone.
            if ((dx * dvx >> 8) + (dy * dvy >> 8) < 0) {
                int dist;
                // Only a ball of colour 16777184 striking a resting ball is first pushed back out
                // of overlap.
                if (this.color == 16777184 && puck.vel.x == 0 && puck.vel.y == 0) {
                    // step back along the velocity until the two no longer overlap
                    Vec3 offset = new Vec3();
                    int touching = puck.radius + this.radius;
                    this.pos.subtract(puck.pos, offset);
                    int separation = FixedMath.sqrt(offset.x * offset.x + offset.y * offset.y >> 8);
                    while (separation < touching) {
                        // An eighth of the velocity, rounded away from zero, so that a slow ball
                        // still moves back.
                        this.pos.x -= (this.vel.x + (this.vel.x < 0 ? -7 : 7)) / 8;
                        this.pos.y -= (this.vel.y + (this.vel.y < 0 ? -7 : 7)) / 8;
                        this.pos.subtract(puck.pos, offset);
                        separation = FixedMath.sqrt(offset.x * offset.x + offset.y * offset.y >> 8);
                    }
                    dx = this.pos.x - puck.pos.x;
                    dy = this.pos.y - puck.pos.y;
                    distSq = (dx * dx >> 8) + (dy * dy >> 8);
                }
                // Adding 16 keeps the divisor from being zero when the centres coincide.
                dist = FixedMath.sqrt(distSq) + 16;
                // normalX and normalY are the contact normal scaled by 256, and closing is the
                // relative speed along it. Moving that component from this ball to the other
                // conserves momentum for equal masses.
                int normalX = (dx << 8) / dist;
                int normalY = (dy << 8) / dist;
                int closing = (dvx * normalX >> 8) + (dvy * normalY >> 8);
                int pushX = normalX * closing >> 8;
                int pushY = normalY * closing >> 8;
                puck.vel.x += pushX;
                puck.vel.y += pushY;
                this.vel.x -= pushX;
                this.vel.y -= pushY;
                return true;
            }
        }
        return false;
    }

    /**
     * Speed is approximated as the larger component plus 350/256 of the smaller. It is cut by 4
     * and the velocity is rescaled by the ratio, so speeds under 4 stop the ball. Example:
     * velocity (100, 0) becomes (95, 0).
     */
    public final void applyFriction(int n) {
        int absY;
        int absX = this.vel.x;
        if (absX < 0) {
            absX = -absX;
        }
        if ((absY = this.vel.y) < 0) {
            absY = -absY;
        }
        if (absX < absY) {
            absX = absX * 350 >> 8;
        } else {
            absY = absY * 350 >> 8;
        }
        int speed = absX + absY;
        int slowed = speed - 4;
        if (slowed < 0) {
            this.vel.y = 0;
            this.vel.x = 0;
        } else {
            int ratio = (slowed << 8) / speed;
            this.vel.x = this.vel.x * ratio >> 8;
            this.vel.y = this.vel.y * ratio >> 8;
        }
    }

    public final void setSpin(int x, int y) {
        this.spinX = x;
        this.spinY = y;
    }

    /**
     * Spin decays like friction, but by 500 per call. The spin lost in this call, divided by 8, is
     * taken off the velocity, and angle shrinks by angle >> 8.
     */
    public final void updateSpin() {
        int oldSpinX = this.spinX;
        int oldSpinY = this.spinY;
        if (!(this.spinX == 0 && this.spinY == 0)) {
            int absY;
            int absX = this.spinX;
            absY = this.spinY;
            if (absX < 0) {
                absX = -absX;
            }
            if (absY < 0) {
                absY = -absY;
            }
            if (absX < absY) {
                absX = absX * 350 >> 8;
            } else {
                absY = absY * 350 >> 8;
            }
            int spin = absX + absY;
            int slowed = spin - 500;
            if (slowed < 0) {
                this.spinX = this.spinY = 0;
            } else {
                int ratio = (slowed << 8) / spin;
                this.spinX = this.spinX * ratio >> 8;
                this.spinY = this.spinY * ratio >> 8;
            }
            int lostX = oldSpinX - this.spinX;
            int lostY = oldSpinY - this.spinY;
            this.vel.x -= lostX >> 3;
            this.vel.y -= lostY >> 3;
        }
        if (this.angle != 0) {
            this.angle -= this.angle >> 8;
        }
    }

    public final void strike(int power, int aim, int tipX, int tipY, int elevation) {
        this.setFromTable(power, FixedMath.dirX(aim), FixedMath.dirY(aim), tipX, tipY, elevation);
    }

    /**
     * Scales both velocity inputs by power/256, then takes spin and angle from the table entry at
     * offsets tipX and tipY (each -3..3) on layer elevation. A nonzero fourth value leaves the puck
     * untouched. Velocity, spin and angle are all doubled at the end, and the halve-then-double
     * makes angle even: 7 gives 6.
     */
    public final void setFromTable(int power, int velX, int velY, int tipX, int tipY, int elevation) {
        velX = velX * power >> 8;
        velY = velY * power >> 8;
        // table holds 7x7 entries per layer, four values per entry
        int entry = (tipX + 3 + (tipY + 3) * 7 + elevation * 7 * 7) * 4;
        // For example, tipX = tipY = 0 on layer 0 is entry 24, which starts at element 96.
        if (FixedMath.spinTable[entry + 3] != 0) {
            return;
        }
        int swerve = FixedMath.spinTable[entry + 0];
        int draw = FixedMath.spinTable[entry + 1];
        int side = FixedMath.spinTable[entry + 2];
        this.spinX = swerve * velY + draw * velX >> 6;
        this.spinY = draw * velY - swerve * velX >> 6;
        this.angle = side >> 1;
        velX <<= 1;
        velY <<= 1;
        this.spinX <<= 1;
        this.spinY <<= 1;
        this.angle <<= 1;
        this.vel.x = velX;
        this.vel.y = velY;
        this.vel.z = 0;
    }
}
