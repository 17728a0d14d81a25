package unnamed;

/**
 * A ball on the table: position, velocity, steering and spin, with collision and friction
 * handling in fixed point.
 */
public final class Ball {

	/** Position. */
	public Vec3 position;
	/** Velocity. */
	public Vec3 velocity;
	/** State flags. */
	public int flags;
	
	/** Radius. */
	public int radius;

	/** Color of the ball. */
	public int colorKey;

	/** Horizontal steering, passed on to the velocity over time. */
	public int dirX;

	/** Vertical steering, passed on to the velocity over time. */
	public int dirY;

	/** Spin, decays on each update. */
	public int spin;		
	
	public Ball() {
		position = new Vec3();
		velocity = new Vec3();

		flags = 0;
		spin = 0;
		dirX = dirY = 0;
	}

	/**
	 * Moves the ball to the specified location.
	 */
	public final void setPosition(int x, int y, int z) {
		position.x = x; position.y = y; position.z = z;
	}

	/**
	 * Sets the velocity of the ball.
	 */
	public final void setVelocity(int x, int y, int z) {
		velocity.x = x; velocity.y = y; velocity.z = z;
	}

	/**
	 * Checks to see if the ball has any momentum about it.
	 * @return
	 *   true if the ball is moving.
	 */
	public final boolean isMoving() {
		if (velocity.x != 0) return true;
		if (velocity.y != 0) return true;

		return false;
	}

	/**
	 * Checks whether the bounding boxes of two balls overlap.
	 *
	 * @param otherBall
	 *   The ball to test against.
	 *
	 * @return
	 *   1 if they overlap, else 0.
	 */
	public final int touchesBall(Ball otherBall) {
		int x = position.x - otherBall.position.x;

		if (x > radius + otherBall.radius || x < -(radius + otherBall.radius)) {}
		else {
			int y = position.y - otherBall.position.y;
			if (y > radius + otherBall.radius || y < -(radius + otherBall.radius)) {}
			else return 1;
		}

		return 0;
	}

	/**
	 * Resolves a collision with another ball if the two overlap and approach each other, exchanging
	 * the velocity along the collision normal.
	 *
	 * @return True if the balls collided.
	 */
	public final boolean collideWith(Ball otherBall) {
		int dx = position.x - otherBall.position.x;
		int dy = position.y - otherBall.position.y;

		// Fixed point with 8 fraction bits: dx = 1536 (6.0) gives 1536 * 1536 >> 8 = 9216 (36.0).
		// The test is strict, so balls exactly touching do not collide.
		int distSq = ((dx * dx) >> 8) + ((dy * dy) >> 8);

		if (distSq < ((radius + otherBall.radius)
				* (radius + otherBall.radius) >> 8)) {

			// relative velocity
			int vx = velocity.x - otherBall.velocity.x;
			int vy = velocity.y - otherBall.velocity.y;

			int dotProd = ((dx * vx) >> 8) + ((dy * vy) >> 8);

			// only when the balls approach each other
			if (dotProd < 0) {
				// the cue ball hitting a resting ball is stepped back until they no longer overlap
				if (colorKey == 0xFFFFE0) {
					if (otherBall.velocity.x == 0 && otherBall.velocity.y == 0) {
						Vec3 test = new Vec3();
						int radsum = otherBall.radius + radius;

						position.subtract(otherBall.position, test);
						int mag = FixedMath.sqrt(((test.x * test.x) + (test.y * test.y)) >> 8);

						// Each pass moves the ball back by an eighth of its velocity, rounded away
						// from zero so that a slow ball still moves.
						while (mag < radsum) {
							position.x -= (velocity.x + (velocity.x < 0 ? -7 : 7)) / (1 << 3);
							position.y -= (velocity.y + (velocity.y < 0 ? -7 : 7)) / (1 << 3);

							position.subtract(otherBall.position, test);
							mag = FixedMath.sqrt(((test.x * test.x) + (test.y * test.y)) >> 8);
						}

						dx = position.x - otherBall.position.x;
						dy = position.y - otherBall.position.y;
						distSq = ((dx * dx) >> 8) + ((dy * dy) >> 8);
					}
				}

				// collision normal
				int dist = FixedMath.sqrt(distSq) + 16;
				// The normal is a unit vector scaled by 256.
				int nx = (dx << 8) / dist;
				int ny = (dy << 8) / dist;

				// velocity along the normal
				int impulse = (vx * nx >> 8)
							  + (vy * ny >> 8);

				// apply impulse
				dx = (nx * impulse) >> 8;
				dy = (ny * impulse) >> 8;
				otherBall.velocity.x += dx;
				otherBall.velocity.y += dy;

				// apply recoil
				velocity.x -= dx;
				velocity.y -= dy;

				return true;
			}
		}

		return false;
	}

	/**
	 * Applies table friction to the ball speed, stopping the ball when it gets too slow.
	 */
	public final void applyFriction() {
		int high;

		// approximate the speed; the smaller component is weighted by 350/256
		if ((high = velocity.x) < 0) high = -high;
		int kp = (velocity.y < 0) ? -velocity.y : velocity.y;
		// The smaller component is scaled by 350/256, and the larger one is taken as it is.
		if (high < kp) high = (high * 350) >> 8;
		else kp = (kp * 350) >> 8;

		int speed = high + kp;
		// Friction removes 4 from the speed on each update. For vx = 1000, kp = (996 << 8) / 1000
		// = 254, giving vx = 992 after truncation.
		kp = speed - 4;

		// slow balls stop
		if (kp < 0) velocity.x = velocity.y = 0;
		else {
			// scale the velocity to the reduced speed
			kp = (kp << 8) / speed;

			velocity.x = (velocity.x * kp) >> 8;
			velocity.y = (velocity.y * kp) >> 8;
		}
	}

	/**
	 * Sets the steering of the ball.
	 */
	public final void setDirection(int x, int y) {
		dirX = x; dirY = y;
	}

	/**
	 * Decays the steering, passes part of it on to the velocity and decays the spin.
	 */
	public final void updatePhysics() {
		int xScale = dirX, yScale = dirY;
		if (dirX != 0 || dirY != 0) {
			
			int h = dirX,
				jp = dirY;
			if (h < 0) h = -h;
			if (jp < 0) jp = -jp;
			if (h < jp) h = (h * 350) >> 8;
			else jp = (jp * 350) >> 8;

			int sum = h + jp;
			// Steering loses 500 per update, and below that it drops to zero.
			jp = sum - 500;

			// weak steering stops
			if (jp < 0) dirX = dirY = 0;
			else {
				int mScale = (jp << 8) / sum;

				dirX = (dirX * mScale) >> 8; dirY = (dirY * mScale) >> 8;
			}

			// an eighth of the lost steering goes to the velocity
			xScale = (xScale - dirX) >> 3;
			yScale = (yScale - dirY) >> 3;

			velocity.x -= xScale;
			velocity.y -= yScale;
		}

		if (spin != 0) {
			// A positive spin under 256 no longer changes, because spin >> 8 is 0; a negative spin
			// keeps shrinking to 0, because the shift rounds down.
			spin -= spin >> 8;
		}
	}

	/**
	 * Shoots the ball with the given strength in the given direction angle.
	 */
	public final void placeOnGrid(int weight, int angle, int positionX, int positionY, int lineIndex) {
		placeFromTable(weight, FixedMath.dirX(angle), FixedMath.dirY(angle), positionX, positionY, lineIndex);
	}

	/**
	 * Sets the velocity from the strength and the direction's cosine and sine, and the steering and
	 * spin from the lookup table entry for the given offsets. Does nothing if that entry is disabled.
	 */
	public final void placeFromTable(int weight, int angle, int sinCos, int posX, int posY, int line) {
		int j = (weight * angle) >> 8,
			i = (weight * sinCos) >> 8;

		// posX and posY range from -3 to 3 on a 7 x 7 grid per line, with four shorts per entry:
		// (0, 0, line 0) gives index (3 + 21) * 4 = 96.
		int n = (((posX + 3) + ((posY + 3) * 7) + (line * 7 * 7))) * 4;

		// A nonzero fourth short disables the entry.
		if (FixedMath.spinTable[n + 3] != 0) return;

		short curX = FixedMath.spinTable[n + 0];
		short curY = FixedMath.spinTable[n + 1];
		short curRot = FixedMath.spinTable[n + 2];

		// The table offset is rotated into the shot direction and scaled down by 64.
		dirX = ((curX * i) + (curY * j)) >> 6;
		dirY = ((curY * i) - (curX * j)) >> 6;
		spin = (curRot >> 1);

		velocity.x = (j << 1); velocity.y = (i << 1);
		velocity.z = 0;

		// Velocity, steering and spin all end up doubled.
		dirX <<= 1; dirY <<= 1;
		spin <<= 1;
	}
}
