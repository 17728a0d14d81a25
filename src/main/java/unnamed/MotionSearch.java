package unnamed;

// Ball movement pathfinding with collision avoidance

public final class MotionSearch {

    // Path endpoint arrays
    private Vec3[] srcPoints;
    private Vec3[] dstPoints;
    private Ball[] blocks;
    private int blockCount;
    private int pointCount;
    private int range;      // ball_radius * 2
    private Vec3[] scratch; // temp vectors (16)
    // Candidate cue ball positions (x, y pairs) tried by searchBest
    private int[] seedTable; // [10]
    // Per-ball angular range for direction pruning in estimateCost
    private int[][] costMin;   // angular lower bound per ball
    private int[][] costMax;   // angular upper bound per ball
    private int[][] costBest;  // distance per ball
    private int bestCost;
    // PRNG state for applyResult
    private int[] seed;

    /**
     * Indexed by softLevel 0..3 in applyResult. A larger level gives a smaller random offset, and
     * level 3 gives none.
     */
    private static final int[] SHIFTS = {12, 8, 4, 0};

    /**
     * endPts becomes srcPoints and startPts becomes dstPoints. Both must hold at least numPoints
     * entries, and computeCostRange also reads srcPoints[5].
     */
    public MotionSearch(int numBlocks, int numPoints,
                        Vec3[] endPts, Vec3[] startPts,
                        Ball[] blockArr, int radIn) {
        srcPoints = endPts;
        dstPoints = startPts;
        blocks = blockArr;
        blockCount = numBlocks;
        pointCount = numPoints;
        // Two radii: two ball centres closer than this touch.
        range = radIn * 2;

        // Six rows, one per mirror mode 0..5, each indexed by ball.
        costMin = new int[6][blockCount];
        costMax = new int[6][blockCount];
        costBest = new int[6][blockCount];
        // Five (x, y) pairs. With the values below they are (-3584,-17066), (3584,-17066),
        // (0,-21674), (-3584,-20138) and (3584,-20138), so pairs 0/1 and 3/4 mirror each other in
        // x.
        seedTable = new int[10];
        seedTable[0] = -3584;   // 0xFFFFF200
        seedTable[1] = -17066;  // 0xFFFFBD56
        seedTable[2] = -seedTable[0];
        seedTable[3] = seedTable[1];
        seedTable[4] = 0;
        seedTable[5] = -21674;  // 0xFFFFAB56
        seedTable[6] = seedTable[0];
        seedTable[7] = seedTable[1] - 3072; // 0xFFFFB156
        seedTable[8] = -seedTable[0];
        seedTable[9] = seedTable[7];
        bestCost = 0;

        scratch = new Vec3[16];
        for (int i = 0; i < 16; i++) {
            scratch[i] = new Vec3();
        }
        seed = new int[2];
        seed[0] = 7803153; // randomness seed
    }

    /**
     * Fixed-point PRNG: [seed] = ([seed]*30483+39025); [seed]=(([seed]<<27|[seed]>>5));
     * return ((([seed]&0xffff)*range)>>16)
     */
    private static int nextRandom(int[] seedArr, int range) {
        // The result lies in 0..range-1 for range >= 0, because (s & 0xFFFF) < 65536. For example,
        // range 4 gives at most (65535*4)>>16 = 3. The multiply and add wrap silently in int.
        int s = seedArr[0];
        s = s * 30483 + 39025;
        s = (s << 27) | (s >> 5);
        seedArr[0] = s;
        return (((s & 0xFFFF) * range) >> 16);
    }

    /**
     * Check if a ball path is blocked by other balls.
     * start, dir, end: first segment (from start along dir up to end)
     * start2, dir2, end2: optional second segment, measured against -dir2
     * skipIndex: ball index ignored in the check
     * Returns: 0 = clear, 1 = first segment blocked, 2 = second segment blocked
     */
    private int checkNeighbors(Vec3 start, Vec3 dir,
                                       Vec3 end, Vec3 start2,
                                       Vec3 dir2, Vec3 end2,
                                       int skipIndex) {
        // direction line perpendicular
        scratch[8].x = dir.y;
        // dir turned by a quarter turn. Its dot product with an offset is the signed distance off
        // the line, in the same scale as range when dir has unit length.
        scratch[8].y = -dir.x;
        scratch[8].z = 0;
        // segment length along dir
        end.subtract(start, scratch[10]);
        int projLen = scratch[10].dot(dir);

        int projLen2 = 0;
        if (start2 != null) {
            scratch[9].x = dir2.y;
            scratch[9].y = -dir2.x;
            scratch[9].z = 0;
            // direction2 projection (negated for reverse direction)
            end2.subtract(start2, scratch[10]);
            // The second segment is measured along -dir2, so a ball counts when it lies between
            // start2 and end2 going backwards along dir2.
            projLen2 = -scratch[10].dot(dir2);
        }

        // iterate ALL non-CB balls
        for (int i = 1; i < blockCount; i++) {
            if (i == skipIndex) continue;  // skip given ball
            if ((blocks[i].state & 2) != 0) continue;  // skip balls with state bit 2

            blocks[i].position.subtract(start, scratch[10]);
            // distance from the line on the perpendicular
            int dist1 = scratch[10].dot(scratch[8]);
            // Bounds are strict, so a ball exactly range away or at either end does not block. The
            // first blocking ball ends the scan, and segment 1 is tested before segment 2 for each
            // ball.
            if (dist1 > -range && dist1 < range) {
                int proj1 = scratch[10].dot(dir);
                if (proj1 > 0 && proj1 < projLen) {
                    return 1;
                }
            }

            // second segment
            if (start2 != null) {
                blocks[i].position.subtract(start2, scratch[10]);
                int dist2 = scratch[10].dot(scratch[9]);
                if (dist2 > -range && dist2 < range) {
                    int proj2 = -scratch[10].dot(dir2);
                    if (proj2 > 0 && proj2 < projLen2) {
                        return 2;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Compute angular range [costMin, costMax] and distance costBest from the cue ball
     * to the ball at blockIdx. Modes 1-4 mirror the ball position across the lines
     * through srcPoints[0] and srcPoints[5].
     */
    private void computeCostRange(int blockIdx, int mode) {
        int bx = blocks[blockIdx].position.x;
        int by = blocks[blockIdx].position.y;

        // mirror the ball position for modes 1-4
        switch (mode) {
            // Reflection about a wall line. With srcPoints[0].x = 0, bx = 100 becomes -100. Modes
            // 0 and 5 match no case and use the real position.
            case 1: bx = srcPoints[0].x - (bx - srcPoints[0].x); break;
            case 2: bx = srcPoints[5].x + (srcPoints[5].x - bx); break;
            case 3: by = srcPoints[0].y - (by - srcPoints[0].y); break;
            case 4: by = srcPoints[5].y + (srcPoints[5].y - by); break;
        }

        // scale factor applied to the distance
        int qnOff = 1;
        int rangeOff = range;
        // cue ball position
        int angle = blocks[0].position.x;
        int angle2 = blocks[0].position.y;

        int dx = bx - angle;
        int dy = by - angle2;
        // scale down large offsets to avoid overflow
        if (dx > 4096 || dx < -4096
                || dy > 4096 || dy < -4096) {
            dx = dx / 16;
            dy = dy / 16;
            rangeOff /= 16;
            qnOff = 16;
        }
        // Angles run 0..4095 for a full turn. Because angRef is masked but the ±rangeAngle is not,
        // costMin can fall below 0 and costMax can exceed 4095. The ±4096 tests in estimateCost
        // handle this wrap.
        int angRef = 1024 - MathUtil.angle(dx, dy);
        angRef = angRef & 0xFFF;
        // + binds tighter than >>, so the whole sum of squares is shifted before the root.
        int distBall = MathUtil.sqrt(dx * dx + dy * dy >> 8);
        // half-width of the angular range covered by the ball
        int rangeAngle = MathUtil.angle(rangeOff, distBall);
        // Folds a result past half a turn back, so the half-width never exceeds 2048.
        if (rangeAngle > 2047) {
            rangeAngle = 4096 - rangeAngle;
        }
        costMin[mode][blockIdx] = angRef - rangeAngle;
        costMax[mode][blockIdx] = angRef + rangeAngle;
        costBest[mode][blockIdx] = distBall * qnOff;
    }

    /**
     * Optimal cue ball placement search.
     * Tries each of the 5 candidate positions in seedTable. For each position that
     * overlaps no ball, estimateCost is run; the position with the lowest cost is kept.
     * If that cost is negative, the cue ball is moved to that position.
     * Always returns 0.
     */
    public final int searchBest(int flags, int targetMask, int retMode) {
        int bestCost = 0;
        // Starts at 1, so a zero cost can become the best. Only a negative best moves the cue ball
        // below.
        int bestScore = 1;       // lowest cost among candidates
        int bestCandidateIdx = 0;
        int overlapCount = 0;

        for (int mainIter = 0; mainIter < 5; ++mainIter) {
            boolean writtenOverlap = true;  // true while no overlap was found

            // try position
            int posIdx = mainIter * 2;
            // The cue ball is moved to each candidate in turn. estimateCost returns it to that
            // candidate, so after the loop it stays at the last pair unless the move below
            // applies.
            blocks[0].position.x = seedTable[posIdx];
            blocks[0].position.y = seedTable[posIdx + 1];

            for (int firstIter = 1; firstIter < blockCount; ++firstIter) {
                if ((blocks[firstIter].state & 2) == 0) {
                    // One overlap with any ball lacking state bit 2 rules out the whole candidate.
                    if (blocks[0].overlaps(blocks[firstIter]) != 0) {
                        writtenOverlap = false;
                        break;
                    }
                }
            }

            // no overlaps: estimate cost from here
            if (writtenOverlap) {
                estimateCost(flags, targetMask);
                int costVal = this.bestCost;
                if (costVal < bestScore) {
                    bestScore = costVal;
                    bestCandidateIdx = posIdx;  // 0, 2, 4, 6, 8
                }
            }
        }

        // move the cue ball to the best position
        if (bestScore < 0) {
            blocks[0].position.x = seedTable[bestCandidateIdx];
            blocks[0].position.y = seedTable[bestCandidateIdx + 1];
        }
        return 0;
    }

    /**
     * Estimate the best shot for the cue ball and store it in scratch[13..15].
     *
     * Algorithm:
     *   Phase 1: For each target ball and each point, if the alignment value is > 120,
     *            aim the cue ball at the position behind the ball and keep the clear
     *            shot with the lowest cost.
     *   Phase 2: If nothing was found, compute angular ranges from the cue ball to each
     *            ball (direct and mirrored), cut away ranges covered by closer balls and
     *            aim at the middle of the widest free range.
     *   Phase 3: If still nothing was found, aim at the most distant target ball.
     * Bit 0x8000 of flags selects 16 passes instead of 2.
     * In ball-in-hand mode a fixed shot is set and nothing else is done.
     * Always returns 0; the cost is left in bestCost.
     */
    public final int estimateCost(int flags, int targetMask) {
        // Determine search depth (tier)
        int outerIter;
        // Bit 15 of flags.
        int tier = (flags & 32768);
        if (tier != 0) {
            outerIter = 16;
        } else {
            outerIter = 2;
        }

        // remember the cue ball position
        scratch[12].set(blocks[0].position);
        // Returns before the search, so bestCost keeps whatever it held before this call.
        if (PoolGameCanvas.ballInHand) {
            scratch[15].x = 0;
            scratch[15].y = 256;
            scratch[15].clipFlags = 682;
            return 0;
        }
        int res = 0;
        for (int pass = 0; pass < outerIter; ++pass) {
            // check each target ball against each point
            for (int ballIdx = 1; ballIdx < blockCount; ++ballIdx) {
                if ((blocks[ballIdx].state & 2) != 0) continue;  // skip balls with state bit 2
                // Bit i of targetMask selects ball i, so only balls 1..31 can be targets.
                if ((targetMask & (1 << ballIdx)) == 0) continue;  // ball not a target

                for (int pi = 0; pi < pointCount; ++pi) {
                    blocks[ballIdx].position.subtract(srcPoints[pi], scratch[0]);
                    scratch[0].normalize();
                    // Nothing happens unless this alignment is above 120. bestCost is overwritten
                    // here but reset at the end.
                    int distNorm = scratch[0].dot(dstPoints[pi]);
                    bestCost = distNorm;
                    if (distNorm <= 120) {
                        continue;
                    }

                    // scratch[2] is two radii beyond the ball, on the side away from
                    // srcPoints[pi]. The cue ball centre must reach this spot to drive the ball
                    // toward that point.
                    scratch[0].scaleTo(range, scratch[1]);

                    scratch[1].add(blocks[ballIdx].position, scratch[2]);

                    scratch[2].subtract(scratch[12], scratch[3]);
                    scratch[3].normalize();

                    // Needs the dot product below -48 to pass. A more negative nt means better
                    // alignment, and only an nt lower than the best so far is checked for
                    // blockers.
                    int nt = scratch[3].dot(scratch[0]) + 48;
                    if (nt < 0) {
                        if (nt < res) {
                            // Segment 1 runs from the cue ball to the contact spot. Segment 2 runs
                            // from the target ball back toward srcPoints[pi]. The target itself is
                            // skipped.
                            if (checkNeighbors(
                                    scratch[12], scratch[3],
                                    scratch[2],
                                    blocks[ballIdx].position, scratch[0],
                                    srcPoints[pi], ballIdx) == 0) {
                                res = nt;
                                // Successful shot found - store all details
                                scratch[13].set(srcPoints[pi]);
                                scratch[14].set(scratch[2]);
                                scratch[15].set(scratch[3]);      // cue direction

                                // CB-to-target distance
                                scratch[2].subtract(scratch[12], scratch[4]);
                                int cbTgt = scratch[3].dot(scratch[4]);
                                // ball-to-point distance
                                blocks[ballIdx].position.subtract(srcPoints[pi], scratch[4]);
                                int tgtPkt = scratch[0].dot(scratch[4]);

                                // strength from both distances and the cost
                                scratch[15].clipFlags = 192 + ((cbTgt + tgtPkt) / 240 * (512 + nt) >> 8);
                                if (scratch[15].clipFlags > 1024) scratch[15].clipFlags = 1024;
                            }
                        }
                    }
                }
            }

            // Fallback only when phase 1 found no clear shot in any pass so far.
            if (res == 0) {
                // Compute angle ranges for all balls and all modes
                for (int mode = 0; mode < 6; ++mode) {
                    for (int blockIdx = 1; blockIdx < blockCount; ++blockIdx) {
                        if ((blocks[blockIdx].state & 2) != 0) continue;
                        computeCostRange(blockIdx, mode);
                    }
                }

                int bestShootCost = 0;   // largest distance seen
                int bestShootIdx = 0;    // ball index with that distance
                int bestShootMode = 0;   // mode with that distance

                for (int mode = 0; mode < 6; ++mode) {
                    for (int blockIdx = 1; blockIdx < blockCount; ++blockIdx) {
                        if ((blocks[blockIdx].state & 2) != 0) continue;
                        if ((targetMask & (1 << blockIdx)) == 0) continue;

                        // ball range
                        int rangeMin = costMin[mode][blockIdx];
                        int rangeMax = costMax[mode][blockIdx];
                        int ballCost = costBest[mode][blockIdx];

                        // Tracks the farthest target over all modes for phase 3.
                        if (ballCost > bestShootCost) {
                            bestShootCost = ballCost;
                            bestShootIdx = blockIdx;
                            bestShootMode = mode;
                        }

                        for (int blockIdx2 = 1; blockIdx2 < blockCount; ++blockIdx2) {
                            // Stops once the range has been cut away entirely.
                            if (rangeMin == rangeMax) break;

                            if (blockIdx == blockIdx2) continue;
                            if ((blocks[blockIdx2].state & 2) != 0) continue;

                            // check the current mode, then mode 0
                            int checkMode = mode + mode;
                            do {
                                checkMode -= mode;

                                // cut away the part covered by a closer ball
                                if (ballCost > costBest[checkMode][blockIdx2]) {
                                    if (costMin[checkMode][blockIdx2] <= rangeMin
                                            && costMax[checkMode][blockIdx2] >= rangeMax) {
                                        rangeMin = rangeMax;
                                    } else if (costMin[checkMode][blockIdx2] + 4096 <= rangeMin
                                            && costMax[checkMode][blockIdx2] + 4096 >= rangeMax) {
                                        rangeMin = rangeMax;
                                    } else if (costMin[checkMode][blockIdx2] <= rangeMin + 4096
                                            && costMax[checkMode][blockIdx2] >= rangeMax + 4096) {
                                        rangeMin = rangeMax;
                                    } else if (costMin[checkMode][blockIdx2] >= rangeMin
                                            && costMin[checkMode][blockIdx2] <= rangeMax) {
                                        rangeMax = costMin[checkMode][blockIdx2];
                                    } else if (costMin[checkMode][blockIdx2] + 4096 >= rangeMin
                                            && costMin[checkMode][blockIdx2] + 4096 <= rangeMax) {
                                        rangeMax = costMin[checkMode][blockIdx2] + 4096;
                                    } else if (costMin[checkMode][blockIdx2] >= rangeMin + 4096
                                            && costMin[checkMode][blockIdx2] <= rangeMax + 4096) {
                                        rangeMax = costMin[checkMode][blockIdx2] - 4096;
                                    } else if (costMax[checkMode][blockIdx2] >= rangeMin
                                            && costMax[checkMode][blockIdx2] <= rangeMax) {
                                        rangeMin = costMax[checkMode][blockIdx2];
                                    } else if (costMax[checkMode][blockIdx2] + 4096 >= rangeMin
                                            && costMax[checkMode][blockIdx2] + 4096 <= rangeMax) {
                                        rangeMin = costMax[checkMode][blockIdx2] + 4096;
                                    } else if (costMax[checkMode][blockIdx2] >= rangeMin + 4096
                                            && costMax[checkMode][blockIdx2] <= rangeMax + 4096) {
                                        rangeMin = costMax[checkMode][blockIdx2] - 4096;
                                    }
                                }
                            } while (checkMode != 0 && rangeMin != rangeMax);
                        }

                        // Any free direction left for this ball?
                        if (rangeMin != rangeMax) {
                            // Found free direction - estimate cost
                            int span = rangeMax - rangeMin;
                            // Mirrored spans count a third as much. For a 400-wide range, a direct
                            // shot gives candidate -50 and a mirrored one gives -16, so wide
                            // direct ranges win.
                            boolean isScaled = (mode != 0);
                            if (isScaled) {
                                span = span / 3;
                            }
                            int penalty = span / 8;
                            int candidate = -penalty;
                            // A range narrower than 8 would give 0, so -1 still marks it as found.
                            if (res == 0 && candidate >= 0) {
                                candidate = -1;
                            }
                            if (candidate < res) {
                                int isScaledInt = isScaled ? 1 : 0;
                                if (isScaled) {
                                    mode = mode + 1 - 1;
                                }
                                res = candidate;
                                // Set output state
                                scratch[13].set(scratch[12]);
                                scratch[14].set(blocks[blockIdx].position);
                                // Midpoint of allowed range
                                int mid = (rangeMin + rangeMax) / 2;
                                scratch[15].x = MathUtil.cos(1024 - mid);
                                scratch[15].y = MathUtil.sin(1024 - mid);
                                scratch[15].z = 0;

                                if (isScaledInt != 0) {
                                    // Base strength is 256 for mirrored shots and 512 for direct
                                    // ones, both growing with distance and capped at 1024.
                                    scratch[15].clipFlags = 256 + ballCost / 180;
                                } else {
                                    scratch[15].clipFlags = 512 + ballCost / 512;
                                }
                                if (scratch[15].clipFlags > 1024) {
                                    scratch[15].clipFlags = 1024;
                                }
                            }
                        }
                    }
                }

                // If nothing found, use best shoot direction
                if (res == 0) {
                    // -1 marks this last-resort aim as a found shot, so later passes and the
                    // caller see a result.
                    res = -1;
                    scratch[13].set(scratch[12]);
                    scratch[14].set(blocks[bestShootIdx].position);

                    // Midpoint of shoot range
                    int mid2 = (costMin[bestShootMode][bestShootIdx]
                            + costMax[bestShootMode][bestShootIdx]) / 2;
                    int costVal = costBest[bestShootMode][bestShootIdx];

                    scratch[15].x = MathUtil.cos(1024 - mid2);
                    scratch[15].y = MathUtil.sin(1024 - mid2);
                    scratch[15].z = 0;
                    scratch[15].clipFlags = 128 + (costVal / 64);
                    if (scratch[15].clipFlags > 1024) {
                        scratch[15].clipFlags = 1024;
                    }
                }
            }
        }

        // Return result (negative = valid)
        if (res == 0) {
            scratch[12].clipFlags = 0;
        }
        // A negative value means a shot was stored in scratch[13..15].
        bestCost = res;
        blocks[0].position.set(scratch[12]);

        return 0;
    }

    /**
     * Copy the chosen target position and shot vector.
     */
    public final void getEndpoints(Vec3 out1, Vec3 out2) {
        // Valid only after estimateCost has run. scratch[15] also carries the strength in
        // clipFlags.
        out1.set(scratch[14]);
        out2.set(scratch[15]);
    }

    /**
     * Apply the chosen shot to the cue ball with a random offset that depends on softLevel.
     */
    public final void applyResult(int softLevel) {
        // Ball in hand forces SHIFTS[2] = 4.
        if (PoolGameCanvas.ballInHand) {
            softLevel = 2;
        }

        boolean nudge = false;

        int si = SHIFTS[softLevel];

        int shift;
        // Three times in four the offset is drawn from half the span.
        int r = nextRandom(seed, 4);
        if (r <= 2) {
            shift = nextRandom(seed, si / 2);
        } else {
            shift = nextRandom(seed, si);
        }
        // Always zero or negative. With softLevel 0, shift 11 gives 5 - 11 = -6. Level 3 has si 0,
        // so shift and offset are 0.
        int offset = shift / 2 - shift;
        if (offset > si) {
            offset = 0;
        }

        // The same offset goes to x and y, nudging the aim diagonally.
        blocks[0].setFrame(scratch[15].clipFlags,
                scratch[15].x + offset, scratch[15].y + offset,
                0, 0, 0);
    }
}
