/**
 * Drives a target's property from keyframes stored in params. Each tick maps the time into the key
 * range, reads the key before it, and, when p[4] is 1, blends it with the next key, writing the
 * results to samples. The first tick asks the target to report its current values with a get
 * command. Later ticks send a set command only when the first four samples differ from the last
 * values sent, which are cached in samples 8 to 11.
 */
public final class Interpolator extends Oscillator {

    public short[] params;

    public final void onTick(int time, int delta) {
        // Nothing to drive without a target
        if (target == null) return;

        short[] p = params;
        int[] out = samples;
        int idx = time;
        short count = p[1];
        short period = p[5];
        int[] scores = SudokuGame2.scores;

        if (period != 0) {
            // Negative remainders are shifted up so idx stays in 0 to period-1; time -3 with
            // period 10 gives 7.
            int wrapped = time % (int) period;
            idx = wrapped < 0 ? wrapped + (int) period : wrapped;
        }

        int seg = SudokuGame2.findIndex(idx, p);
        SudokuGame2.readSamples(seg, scores, 0, p);

        copy: {
            if (p[4] == 1) {
                SudokuGame2.readSamples(seg + 1, scores, 4, p);

                if (p[2] > 2) {
                    int nextSeg = seg + 1;
                    int localFrac = idx;
                    short startVal = p[7 + seg];
                    int span = 0;
                    // Past the last key, the span wraps around to the first key's time, and idx is
                    // moved forward by the period when it lies before the start.
                    if (nextSeg >= p[0]) {
                        if (p[5] != 0) {
                            span = p[5] - startVal + p[7];
                            if (idx < (int) startVal) localFrac = idx + (int) p[5];
                        }
                    } else {
                        span = p[7 + nextSeg] - startVal;
                    }

                    // 16.16 fixed-point blend weight between both keys
                    int weight;
                    if (span != 0) {
                        // Example: keys at 100 and 200 with idx 150 give a weight of 32768, an
                        // even mix of both keys.
                        weight = (localFrac - (int) startVal << 16) / span;
                    } else {
                        weight = 65536;
                    }

                    for (int i = 0; i < (int) count; i++) {
                        out[i] = (int) ((long) scores[i] * (65536 - weight) >> 16)
                               + (int) ((long) scores[4 + i] * weight >> 16);
                    }
                    break copy;
                } else {
                    int startIdx = SudokuGame2.clampIndex(seg, p);
                    int endIdx = SudokuGame2.clampIndex(seg + 1, p);
                    short startVal = p[7 + startIdx];
                    int endVal = (int) p[7 + endIdx];

                    // A wrapped pair ends beyond the period, so both idx and the end time are
                    // shifted forward.
                    if (startIdx > endIdx) {
                        if (idx < endVal) idx += (int) period;
                        endVal += (int) period;
                    }

                    int range = endVal - (int) startVal;
                    if (range != 0) {
                        int half = range >> 1;
                        if (half < 0) half = -half;
                        int absHalf = half;
                        for (int i = 0; i < (int) count; i++) {
                            // Rounded integer mix: start 0 with value 10, end 4 with value 20 and
                            // idx 1 give (30 + 20 + 2) / 4 = 13.
                            int prod = (endVal - idx) * scores[i] + (idx - (int) startVal) * scores[4 + i];
                            scores[i] = prod < 0 ? (prod - absHalf) / range : (prod + absHalf) / range;
                        }
                    }
                }
            }

            for (int i = 0; i < (int) count; i++) {
                out[i] = scores[i];
            }
        }

        if (target == null) {
            return;
        }

        if (kind == 0) {
            target.onCommand(position, false, this);
            kind = 1;
        }

        boolean dirty;
        if (phase != 0) {
            dirty = false;
            for (int i = 0; i < 4; i++) {
                if (samples[8 + i] != samples[i]) {
                    dirty = true;
                    break;
                }
            }
        } else {
            dirty = true;
        }

        if (dirty) {
            target.onCommand(position, true, this);
            for (int i = 0; i < 4; i++) {
                samples[8 + i] = samples[0 + i];
            }
            phase = 1;
        }
    }
}
