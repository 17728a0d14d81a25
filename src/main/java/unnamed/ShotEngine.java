/*
 * Plans and executes a computer-controlled shot for piece 0. planMove first looks for a straight
 * line from piece 0 through a piece toward a target point. Failing that, it uses the angle ranges
 * from computeTarget toward each piece and its mirror images. It leaves the shot in work[13] to
 * work[15], with strength in work[15].w and the score in bestScore. findBestMove runs planMove
 * from up to five preset positions and keeps the lowest score. readOutput and commitMove read that
 * result afterwards. Pieces with flag bit 2 set are skipped throughout.
 */
package unnamed;

public final class ShotEngine {

    private Vec3[] points;
    private Vec3[] targets;
    private Puck[] pieces;
    private int pieceCount;
    private int pointCount;
    /**
     * Twice the constructor's half value. It serves as the sideways tolerance for blockers, the
     * push-back distance for contact points and the size that sets each piece's angle range.
     */
    private int threshold;
    /**
     * Scratch vectors: work[12] keeps piece 0's start, work[13] to work[15] hold the planned shot,
     * and the rest are temporaries.
     */
    private Vec3[] work;
    /**
     * Five x,y pairs for piece 0 that findBestMove tries; the second pair mirrors the first in x,
     * and the fifth mirrors the fourth.
     */
    private int[] presets;
    /**
     * Indexed [panel][piece] like highBounds and costs; the lower end of the aiming range in units
     * of 4096 per turn, left unwrapped so it may fall below 0.
     */
    private int[][] lowBounds;
    /**
     * Upper end of the same range, which may exceed 4095.
     */
    private int[][] highBounds;
    /**
     * Distance from piece 0 to the piece or its mirrored image, scaled back to full units.
     */
    private int[][] costs;
    /**
     * Set at the end of planMove to the chosen score: negative when a shot was found and lower for
     * a better one, 0 when none was found. It also serves as scratch during the direct search.
     */
    private int bestScore;
    private int[] seed;
    /**
     * Jitter radius indexed by typeIdx * 4 + diffIdx in commitMove; the values fall as either
     * index grows.
     */
    private static final int[] steps;

    static {
        int[] table = new int[12];
        table[0] = 16;
        table[1] = 14;
        table[2] = 12;
        table[3] = 10;
        table[4] = 12;
        table[5] = 10;
        table[6] = 8;
        table[7] = 6;
        table[8] = 8;
        table[9] = 6;
        table[10] = 4;
        table[11] = 2;
        steps = table;
    }

    public ShotEngine(int pieceCount, int pointCount, Vec3[] points, Vec3[] targets, Puck[] pieces, int halfThreshold) {
        super();
        this.points = points;
        this.targets = targets;
        this.pieces = pieces;
        this.pieceCount = pieceCount;
        this.pointCount = pointCount;
        threshold = halfThreshold << 1;
        lowBounds = new int[6][this.pieceCount];
        highBounds = new int[6][this.pieceCount];
        costs = new int[6][this.pieceCount];
        presets = new int[10];
        presets[0] = -3584;
        presets[1] = -17066;
        presets[2] = -presets[0];
        presets[3] = presets[1];
        presets[4] = 0;
        presets[5] = -21674;
        presets[6] = presets[0];
        presets[7] = presets[1] - 3072;
        presets[8] = -presets[0];
        presets[9] = presets[7];
        bestScore = 0;
        work = new Vec3[16];
        for (int i = 0; i < 16; i++) {
            work[i] = new Vec3();
        }
        seed = new int[2];
        seed[0] = 7803153;
    }

    // Pseudo-random step with bit rotation; result lies in [0, max).
    private static int nextRandom(int[] seed, int max) {
        seed[0] = seed[0] * 30483 + 39025;
        seed[0] = (seed[0] << 27) | (seed[0] >> 5);
        // The low 16 bits, scaled by max and shifted down, give the result: low bits 0x8000 with
        // max 4 give 2.
        return ((seed[0] & 0xFFFF) * max) >> 16;
    }

    // Returns 1 if a piece lies on the first path, 2 if one lies on the second path, else 0.
    private int hasBlocker(Vec3 start, Vec3 dir, Vec3 end, Vec3 start2, Vec3 dir2, Vec3 end2, int p) {
        // work[8] is dir turned a quarter turn, so dot products with it give the sideways offset;
        // base is how far end lies from start along dir.
        int side = 0;
        int base = 0;
        work[8].x = dir.y;
        work[8].y = -dir.x;
        work[8].z = 0;
        end.subtract(start, work[10]);
        base = work[10].dot(dir);
        if (start2 != null) {
            work[9].x = dir2.y;
            work[9].y = -dir2.x;
            work[9].z = 0;
            end2.subtract(start2, work[10]);
            // The second path is measured backward from start2 along -dir2, and side is how far
            // end2 reaches in that direction.
            side = -work[10].dot(dir2);
        }
        // Piece 0, piece p and pieces with flag bit 2 set never count as blockers.
        for (int i = 1; i < pieceCount; i++) {
            int dp;
            if (i == p) {
                continue;
            }
            if ((pieces[i].flags & 2) != 0) {
                continue;
            }
            pieces[i].pos.subtract(start, work[10]);
            // A piece blocks when its sideways offset lies strictly within ±threshold and it sits
            // strictly between the start and the end of the path.
            if ((dp = work[10].dot(work[8])) > -threshold && dp < threshold
                    && (dp = work[10].dot(dir)) > 0 && dp < base) {
                return 1;
            }
            if (start2 != null) {
                pieces[i].pos.subtract(start2, work[10]);
                if ((dp = work[10].dot(work[9])) > -threshold && dp < threshold
                        && (dp = -work[10].dot(dir2)) > 0 && dp < side) {
                    return 2;
                }
            }
        }
        return 0;
    }

    /**
     * For one piece, records the angle range from piece 0 that reaches it and the distance to it.
     * Panels 0 and 5 use the piece's own position; panels 1 to 4 mirror it in x or y across
     * points[0] or points[5].
     */
    private void computeTarget(int pieceIdx, int panelIdx) {
        int tx = pieces[pieceIdx].pos.x;
        int ty = pieces[pieceIdx].pos.y;
        switch (panelIdx) {
            case 1:
                tx = points[0].x - (tx - points[0].x);
                break;
            case 2:
                tx = points[5].x + (points[5].x - tx);
                break;
            case 3:
                ty = points[0].y - (ty - points[0].y);
                break;
            case 4:
                ty = points[5].y + (points[5].y - ty);
        }
        int dx = 1;
        int thr = threshold;
        int rx = tx - pieces[0].pos.x;
        int ry = ty - pieces[0].pos.y;
        // Offsets beyond ±4096 are divided by 16, together with the threshold, so rx*rx + ry*ry
        // stays in int range, and dx scales the distance back: rx 8000 becomes 500 and the cost is
        // dist * 16.
        if (rx > 4096 || rx < -4096 || ry > 4096 || ry < -4096) {
            rx /= 16;
            ry /= 16;
            thr /= 16;
            dx = 16;
        }
        // The & applies after the subtraction, so the angle is (1024 - atan2) masked to 0..4095.
        int baseAngle = 1024 - FixedMath.atan2(rx, ry) & 4095;
        int sq = rx * rx + ry * ry >> 8;
        int dist = FixedMath.sqrt(sq);
        // The half-width of the range is the angle the threshold spans at that distance; values
        // past half a turn are folded back.
        int spread = FixedMath.atan2(thr, dist);
        if (spread > 2047) {
            spread = 4096 - spread;
        }
        lowBounds[panelIdx][pieceIdx] = baseAngle - spread;
        highBounds[panelIdx][pieceIdx] = baseAngle + spread;
        costs[panelIdx][pieceIdx] = dist * dx;
    }

    /**
     * Bit 15 of tokenBit raises the passes from 2 to 16. Each pass repeats the direct search, and
     * the fallbacks are skipped once a shot has been found.
     */
    public final int planMove(int tokenBit, int moveFlags) {
        int deepSearch = 0;
        if ((tokenBit & 32768) != 0) {
            deepSearch = 1;
        }
        int bestAngle = 0;
        int iterations = 2;
        if (deepSearch != 0) {
            iterations = 16;
        }
        work[12].set(pieces[0].pos);
        // A break shot returns a fixed direction and strength at once, leaving bestScore and piece
        // 0's position untouched.
        if (PoolGame.breakShot) {
            work[15].x = 0;
            work[15].y = 256;
            work[15].w = 682;
            return 0;
        } else {
            for (int iter = 0; iter < iterations; iter++) {
                for (int i = 1; i < pieceCount; i++) {
                    if ((pieces[i].flags & 2) != 0) {
                        continue;
                    }
                    // Only pieces whose bit is set in moveFlags are candidates.
                    if ((moveFlags & 1 << i) == 0) {
                        continue;
                    }
                    for (int j = 0; j < pointCount; j++) {
                        pieces[i].pos.subtract(points[j], work[0]);
                        work[0].normalize();
                        // work[0] is the unit direction from point j to the piece; bestScore
                        // temporarily holds how well it lines up with targets[j] and must exceed
                        // 120.
                        bestScore = work[0].dot(targets[j]);
                        if (bestScore > 120) {
                            // work[2] is a contact point one threshold beyond the piece, on the
                            // side away from the point; work[3] is the unit direction from piece
                            // 0's start to it.
                            work[0].scaledTo(threshold, work[1]);
                            work[1].add(pieces[i].pos, work[2]);
                            work[2].subtract(work[12], work[3]);
                            work[3].normalize();
                            // Adding 48 requires the shot direction to oppose work[0] by a margin.
                            // The most negative value, the straightest line, wins if neither leg
                            // (piece 0 to the contact point, or piece to the point) is blocked.
                            int dot = work[3].dot(work[0]) + 48;
                            if (dot < 0 && dot < bestAngle && hasBlocker(work[12], work[3], work[2],
                                    pieces[i].pos, work[0], points[j], i) == 0) {
                                bestAngle = dot;
                                work[13].set(points[j]);
                                work[14].set(work[2]);
                                work[15].set(work[3]);
                                work[2].subtract(work[12], work[4]);
                                int proj1 = work[3].dot(work[4]);
                                pieces[i].pos.subtract(points[j], work[4]);
                                int proj2 = work[0].dot(work[4]);
                                // Strength grows with the summed leg lengths and falls as the line
                                // bends: legs totalling 4800 with dot -200 give 192 + (20 * 312 >>
                                // 8) = 216, capped at 1024.
                                work[15].w = 192 + ((proj1 + proj2) / 240 * (512 + dot) >> 8);
                                if (work[15].w > 1024) {
                                    work[15].w = 1024;
                                }
                            }
                        }
                    }
                }
                // The fallback runs only while no direct shot has been found.
                if (bestAngle != 0) {
                    continue;
                }
                for (int p = 0; p < 6; p++) {
                    for (int i = 1; i < pieceCount; i++) {
                        if ((pieces[i].flags & 2) != 0) {
                            continue;
                        }
                        computeTarget(i, p);
                    }
                }
                int bestCost = 0;
                int bestPiece = 0;
                int bestPanel = 0;
                for (int p = 0; p < 6; p++) {
                    for (int i = 1; i < pieceCount; i++) {
                        if ((pieces[i].flags & 2) != 0) {
                            continue;
                        }
                        if ((moveFlags & 1 << i) == 0) {
                            continue;
                        }
                        int low = lowBounds[p][i];
                        int high = highBounds[p][i];
                        int myCost;
                        // Also tracks the farthest allowed piece and panel for the last-resort
                        // shot.
                        if ((myCost = costs[p][i]) > bestCost) {
                            bestCost = myCost;
                            bestPiece = i;
                            bestPanel = p;
                        }
                        // Narrow the free angle range by nearer pieces, accounting for wrap-around at 4096.
                        for (int k = 1; k < pieceCount && low != high; k++) {
                            if (i == k) {
                                continue;
                            }
                            if ((pieces[k].flags & 2) != 0) {
                                continue;
                            }
                            // sub takes the value p and then 0, so each nearer piece k (one with a
                            // lower cost) is checked at the same panel and at panel 0; when p is 0
                            // it is checked once.
                            int sub = p + p;
                            do {
                                if (myCost > costs[sub -= p][k]) {
                                    // A covering range closes the interval, k's low end inside it
                                    // lowers high, and k's high end inside it raises low; the
                                    // ±4096 forms match ranges that lie on opposite sides of the
                                    // wrap.
                                    if (lowBounds[sub][k] <= low && highBounds[sub][k] >= high) {
                                        low = high;
                                    } else if (lowBounds[sub][k] + 4096 <= low && highBounds[sub][k] + 4096 >= high) {
                                        low = high;
                                    } else if (lowBounds[sub][k] <= low + 4096 && highBounds[sub][k] >= high + 4096) {
                                        low = high;
                                    } else if (lowBounds[sub][k] >= low && lowBounds[sub][k] <= high) {
                                        high = lowBounds[sub][k];
                                    } else if (lowBounds[sub][k] + 4096 >= low && lowBounds[sub][k] + 4096 <= high) {
                                        high = lowBounds[sub][k] + 4096;
                                    } else if (lowBounds[sub][k] >= low + 4096 && lowBounds[sub][k] <= high + 4096) {
                                        high = lowBounds[sub][k] - 4096;
                                    } else if (highBounds[sub][k] >= low && highBounds[sub][k] <= high) {
                                        low = highBounds[sub][k];
                                    } else if (highBounds[sub][k] + 4096 >= low && highBounds[sub][k] + 4096 <= high) {
                                        low = highBounds[sub][k] + 4096;
                                    } else if (highBounds[sub][k] >= low + 4096 && highBounds[sub][k] <= high + 4096) {
                                        low = highBounds[sub][k] - 4096;
                                    }
                                }
                            } while (sub != 0 && low != high);
                        }
                        // Fully blocked ranges are dropped.
                        if (low == high) {
                            continue;
                        }
                        // Mirrored panels score only a third of their width, and sub becomes 1 to
                        // mark them when the strength is set.
                        int diff = high - low;
                        int sub = p;
                        if (sub != 0) {
                            diff /= 3;
                            sub = 1;
                        }
                        // Wider open ranges give more negative scores; while nothing has been
                        // found, a score of 0 or more is forced to -1 so that any open range
                        // counts.
                        int score = -diff / 8;
                        if (bestAngle == 0 && score >= 0) {
                            score = -1;
                        }
                        if (score >= bestAngle) {
                            continue;
                        }
                        bestAngle = score;
                        work[13].set(work[12]);
                        work[14].set(pieces[i].pos);
                        int mid = (low + high) / 2;
                        // Aims at the middle of the range, turning it back into a direction with
                        // the same 1024 - angle form that computeTarget used; the aim point is the
                        // piece itself.
                        work[15].x = FixedMath.dirX(1024 - mid);
                        work[15].y = FixedMath.dirY(1024 - mid);
                        work[15].z = 0;
                        if (sub == 0) {
                            // Direct panels get 512 + cost / 512 and mirrored ones 256 + cost /
                            // 180, both capped at 1024.
                            work[15].w = 512 + myCost / 512;
                        } else {
                            work[15].w = 256 + myCost / 180;
                        }
                        if (work[15].w > 1024) {
                            work[15].w = 1024;
                        }
                    }
                }
                if (bestAngle != 0) {
                    continue;
                }
                // Last resort: aim at the middle of the farthest piece's range whatever blocks it,
                // with score -1 and strength 128 + cost / 64.
                bestAngle = -1;
                work[13].set(work[12]);
                work[14].set(pieces[bestPiece].pos);
                int mid = (lowBounds[bestPanel][bestPiece] + highBounds[bestPanel][bestPiece]) / 2;
                int cost = costs[bestPanel][bestPiece];
                work[15].x = FixedMath.dirX(1024 - mid);
                work[15].y = FixedMath.dirY(1024 - mid);
                work[15].z = 0;
                work[15].w = 128 + cost / 64;
                if (work[15].w > 1024) {
                    work[15].w = 1024;
                }
            }
        }
        // With no shot found at all, work[12].w is cleared before work[12] is copied back to piece
        // 0.
        if (bestAngle == 0) {
            work[12].w = 0;
        }
        // findBestMove compares this value across the preset positions.
        bestScore = bestAngle;
        pieces[0].pos.set(work[12]);
        return 0;
    }

    /**
     * Tries the presets in order and skips any where piece 0 overlaps a live piece. lowestScore
     * starts at 1, so piece 0 moves to the best preset only if some score was negative. Otherwise
     * it stays at the last preset written. The plan left in work comes from the last planMove
     * call.
     */
    public final int findBestMove(int tokenBit, int moveFlags, int aixBits) {
        int placed = 0;
        int lowestScore = 1;
        int bestIdx = 1;
        int strike = 0;
        for (int attempt = 0; attempt < 5; attempt++) {
            int valid = 1;
            int idx = attempt + attempt;
            pieces[0].pos.x = presets[idx];
            pieces[0].pos.y = presets[idx + 1];
            for (int j = 1; j < pieceCount; j++) {
                if ((pieces[j].flags & 2) != 0) {
                    continue;
                }
                if (pieces[0].overlaps(pieces[j]) == 0) {
                    continue;
                }
                valid = 0;
                break;
            }
            if (valid == 0) {
                continue;
            }
            planMove(tokenBit, moveFlags);
            int s;
            if ((s = this.bestScore) < lowestScore) {
                lowestScore = s;
                bestIdx = idx;
            }
        }
        if (lowestScore < 0) {
            pieces[0].pos.x = presets[bestIdx];
            pieces[0].pos.y = presets[bestIdx + 1];
        }
        return 0;
    }

    /**
     * destPos gets the aim point and destDir the direction; the strength stays in work[15].w.
     */
    public final void readOutput(Vec3 destPos, Vec3 destDir) {
        destPos.set(work[14]);
        destDir.set(work[15]);
    }

    public final void commitMove(int typeIdx, int diffIdx) {
        if (PoolGame.breakShot) {
            // Break shots use index 2 * 4 + 3, the smallest radius, 2.
            typeIdx = 2;
            diffIdx = 3;
        }
        int offset = 0;
        int radius = steps[(typeIdx << 2) + diffIdx];
        int r;
        // Three times in four (r from 0 to 2) the offset is drawn from half the radius; otherwise
        // it is drawn from the full radius.
        if ((r = nextRandom(seed, 4)) <= 2) {
            offset = nextRandom(seed, radius / 2);
        } else {
            offset = nextRandom(seed, radius);
        }
        // offset / 2 - offset is never positive: offset 7 gives 3 - 7 = -4, so the jitter only
        // shifts the direction components down.
        int signed = offset / 2 - offset;
        if (signed > radius) {
            signed = 0;
        }
        // The same shift is added to both x and y; the strength is passed unchanged from
        // work[15].w.
        pieces[0].setFromTable(work[15].w, work[15].x + signed, work[15].y + signed, 0, 0, 0);
    }
}
