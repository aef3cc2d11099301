/*
 * Builds per-volume step tables and uses them to quantize a channel's 25 coefficient blocks, where
 * blocks 0–15 use the Y1 tables, 16–23 the UV tables and block 24 the Y2 tables. setVolumeLevel
 * sets the stream volume and per-kind offsets and calls buildTables when a compared offset
 * changed. buildTables fills the Lookup entries and stream.coefs for all 128 volume indices.
 * applyQuantizer reads stream.coefs, so it must run after buildTables: it picks a volume index,
 * points each dequant at shared scale arrays, sets block bases through refreshLevels and applies
 * the lookups. updateVolumes and updateChromaBand then run the channel's callback on each block.
 */
package app.sound.synth;

import java.util.EnumMap;

final class ChannelSetup {

    /**
     * Method references matching Callback: quantizeBlock rounds every coefficient, and
     * quantizeBlockWithStep also drops coefficients whose magnitude is below a per-position
     * threshold.
     */
    static final Callback callbackA = ChannelSetup::quantizeBlock;
    static final Callback callbackB = ChannelSetup::quantizeBlockWithStep;
    private static EnumMap<TreeNodeData, int[]> levelTables = new EnumMap<>(TreeNodeData.class);

    static {
        // A single 129-entry array, stored under all three keys as the same object, gives the
        // stepC multiplier out of 128 for each volume index: 84 below index 48 and 80 from 48 on;
        // buildTables reads only indices 0 to 127.
        int[] table = new int[129];
        for (int i = 0; i < 129; i++) {
            table[i] = i < 48 ? 84 : 80;
        }
        levelTables.put(TreeNodeData.Y1, table);
        levelTables.put(TreeNodeData.Y2, table);
        levelTables.put(TreeNodeData.UV, table);
    }

    static void updateVolumes(Channel channel) {
        // Blocks 0–15 are always processed; block 24 is processed only when the channel's profile
        // is enabled.
        callRange(channel, 0, 16);
        ChannelState state;
        if (Profile.isEnabled((state = channel.state).profileRef)) {
            callRange(channel, 24, 25);
        }
    }

    static void updateChromaBand(Channel channel) {
        callRange(channel, 16, 24);
    }

    /**
     * Runs the channel's callback on blocks from through to-1, pairing block i with dequant i.
     */
    private static void callRange(Channel channel, int from, int to) {
        for (int i = from; i < to; i++) {
            channel.callback.call(channel.blocks.get(i), channel.state.dequants.get(i));
        }
    }

    static void applyQuantizer(SidePanel panel, Channel channel, boolean force) {
        ChannelState state = channel.state;
        Profile profile = channel.state.profileRef.get();
        short volume;
        // When mode is nonzero, the volume is shifted by the profile's alternate quantizer entry
        // and clamped to 0..127, so volume 120 plus 15 becomes 127; otherwise the stream volume is
        // used as is.
        if (state.mode != 0) {
            short shifted;
            volume = Clamp.clamp(shifted = (short) (panel.stream.volume + state.altQuant[Quality.ALT_Q.ordinal()][profile.params.index]), (short) 0, (short) 127);
        } else {
            volume = panel.stream.volume;
        }
        // A forced call with an unchanged volume keeps the existing scales; bases are recomputed
        // only when curN moved or a pending marker is set, and those markers are then cleared.
        if (force && volume == channel.lastVolume) {
            if (channel.lastN != channel.curN || channel.pending != 0 || channel.pendingAlt != 0) {
                refreshLevels(panel, channel);
                channel.lastN = channel.curN;
                channel.pending = 0;
                channel.pendingAlt = 0;
            }
            return;
        }
        // Position 0 of each scale takes the volume's first coefficient entry (lumaDc takes 1),
        // and positions 1–15 take entry 1.
        state.lumaDc.fill((short) 1);
        state.lumaScale.fill(panel.stream.coefs.get(TreeNodeData.Y1)[volume].peek());
        state.chromaDc.fill(panel.stream.coefs.get(TreeNodeData.Y2)[volume].peek());
        state.chromaScale.fill(panel.stream.coefs.get(TreeNodeData.UV)[volume].peek());
        for (int i = 1; i < 16; i++) {
            state.lumaDc.set(i, state.lumaScale.set(i, panel.stream.coefs.get(TreeNodeData.Y1)[volume].get(1)));
            state.chromaDc.set(i, panel.stream.coefs.get(TreeNodeData.Y2)[volume].get(1));
            state.chromaScale.set(i, panel.stream.coefs.get(TreeNodeData.UV)[volume].get(1));
        }
        // Dequants hold these arrays by reference, so a later refill reaches every block: 0–15 get
        // the luma scale, 16–23 the chroma scale and 24 chromaDc.
        for (int i = 0; i < 16; i++) {
            channel.state.dequants.get(i).scale = state.lumaScale;
        }
        for (int i = 16; i < 24; i++) {
            channel.state.dequants.get(i).scale = state.chromaScale;
        }
        channel.state.dequants.get(24).scale = state.chromaDc;
        // lastVolume is updated first, so the bases come from the new volume's steps.
        channel.lastVolume = volume;
        refreshLevels(panel, channel);
        int i;
        // i carries on past 16 and 24, so the final Y2 lookup lands on block 24.
        for (i = 0; i < 16; i++) {
            panel.lookups.get(TreeNodeData.Y1).apply(channel.blocks.get(i), volume);
        }
        for (; i < 24; i++) {
            panel.lookups.get(TreeNodeData.UV).apply(channel.blocks.get(i), volume);
        }
        panel.lookups.get(TreeNodeData.Y2).apply(channel.blocks.get(i), volume);
        // Recording the volume and curN and clearing the markers lets a later forced call with the
        // same inputs skip all work.
        channel.lastVolume = volume;
        channel.lastN = channel.curN;
        channel.pending = 0;
        channel.pendingAlt = 0;
    }

    /**
     * Each block's base is entry 1 of the current volume's coefficients times curN/128: step 40
     * with curN 64 gives 40*64>>7 = 20, and block 24 uses half of curN, giving 10.
     */
    private static void refreshLevels(SidePanel panel, Channel channel) {
        int lastVolume = channel.lastVolume;
        int i = panel.stream.coefs.get(TreeNodeData.Y1)[lastVolume].get(1) * channel.curN >> 7;
        int i1;
        for (i1 = 0; i1 < 16; i1++) {
            channel.blocks.get(i1).base = i;
        }
        int i2 = panel.stream.coefs.get(TreeNodeData.UV)[lastVolume].get(1) * channel.curN >> 7;
        for (; i1 < 24; i1++) {
            channel.blocks.get(i1).base = i2;
        }
        int i3 = panel.stream.coefs.get(TreeNodeData.Y2)[lastVolume].get(1) * (channel.curN / 2) >> 7;
        channel.blocks.get(i1).base = i3;
    }

    /**
     * Quantizes 16 coefficients in zigzag order as sign(raw)·((|raw| + offset)·scale >> 16),
     * stores both the level and level·weight, and fills dequant.last with one past the last
     * nonzero zigzag position, or 0 when every level is zero.
     */
    static void quantizeBlock(Block block, Dequant dequant) {
        Weights amp = block.amp;
        Weights offset = block.offset;
        Weights scale = block.scale;
        Coef out = dequant.out;
        Coef outScaled = dequant.outScaled;
        Weights weight = dequant.scale;
        int last = -1;
        for (int i1 = 0; i1 < 16; i1++) {
            int index = Order.zigzag[i1];
            short raw;
            // quantize the magnitude, then restore the sign
            int sign = (raw = amp.get(index)) >> 31;
            int mag;
            int level;
            // sign is 0 or -1, so (x ^ sign) - sign gives |x| and the same step restores the sign;
            // for raw -100, offset 10 and scale 13107 the result is 110*13107>>16 = 21, stored as
            // -21.
            int value = ((level = ((mag = (raw ^ sign) - sign) + offset.get(index)) * scale.get(index) >> 16) ^ sign) - sign;
            out.set(index, (short) value);
            outScaled.set(index, (short) (value * weight.get(index)));
            if (level != 0) {
                last = i1;
            }
        }
        dequant.last.fill((short)(last + 1));
    }

    /**
     * Differs from quantizeBlock by skipping coefficients below bias + cursor value + block base,
     * and by dividing with a multiply-add followed by a shift.
     */
    static void quantizeBlockWithStep(Block block, Dequant dequant) {
        Cursor cursor = block.source.open();
        Weights amp = block.amp;
        Weights bias = block.bias;
        Weights offset = block.offset;
        Weights scale = block.scale;
        Coef out = dequant.out;
        Coef outScaled = dequant.outScaled;
        Weights weight = dequant.scale;
        Weights shift = block.shift;
        int base = block.base;
        // Outputs are cleared first because positions that fall below the threshold are never
        // written.
        out.fill(0, (short)0, 16);
        outScaled.fill(0, (short)0, 16);
        int last = -1;
        for (int i1 = 0; i1 < 16; i1++) {
            int index = Order.zigzag[i1];
            short raw = amp.get(index);
            // The cursor advances once for each position whether or not the coefficient passes,
            // and it is committed only when a nonzero level is written.
            int threshold = bias.get(index) + cursor.value() + base;
            cursor.next();
            int sign = raw >> 31;
            int mag;
            // coefficients below the threshold stay zero
            if ((mag = (raw ^ sign) - sign) >= threshold) {
                int v1;
                int level;
                // With v1 = mag + offset, level = (((v1·scale >> 16) + v1)·shift >> 16); for scale
                // -13107 and shift 8192, v1 = 55 gives -11 + 55 = 44, then 44*8192>>16 = 5, which
                // is 55/10.
                int value = ((level = (((v1 = mag + offset.get(index)) * scale.get(index) >> 16) + v1) * shift.get(index) >> 16) ^ sign) - sign;
                out.set(index, (short) value);
                outScaled.set(index, (short) (value * weight.get(index)));
                if (level != 0) {
                    last = i1;
                    cursor.commit();
                }
            }
        }
        dequant.last.fill((short) (last + 1));
    }

    /**
     * An unforced applyQuantizer rebuilds scales and lookups even when the volume is unchanged.
     */
    static void resetAndApply(SidePanel panel) {
        panel.channel.pendingStart = 0;
        applyQuantizer(panel, panel.channel, false);
    }

    /**
     * For each volume index 0–127, table kind and model, a step is derived from Scalers and the
     * stream's volume offsets and fills the reciprocal, level and step entries, then the index-1
     * values are copied to positions 2 onward. The step is also written to stream.coefs, which
     * applyQuantizer and refreshLevels read.
     */
    static void buildTables(SidePanel panel) {
        // Per-position multipliers out of 128 for stepE, where positions 0 and 1 get 0.
        short[] acFactors = {0, 0, 8, 10, 12, 14, 16, 20, 24, 28, 32, 36, 40, 44, 44, 44};
        for (short s = 0; s < 128; s++) {
            for (TreeNodeData nodeData : TreeNodeData.all()) {
                Lookup lookup = panel.lookups.get(nodeData);
                for (ObjectTreeModel model : ObjectTreeModel.all()) {
                    short step = Scalers.table.get(nodeData).get(model).call(s, panel.stream.volumeOffsets.get(nodeData).get(model));
                    // A 16.16 reciprocal: step 40 gives 1638.
                    lookup.stepF[s].set(model.index, (short) (65536 / step));
                    boolean useLog = panel.settings.useLog;
                    Coef levelA = lookup.levelA[s].at(model.index);
                    Coef levelB = lookup.levelB[s].at(model.index);
                    short divisor = step;
                    Coef shiftCoef = levelB;
                    Coef recipCoef = levelA;
                    boolean logMode = useLog;
                    if (useLog) {
                        // fixed-point reciprocal of the divisor together with its highest set bit
                        int bits = 31 - Integer.numberOfLeadingZeros(divisor);
                        // For step 10, bits = 3, and (1 << 19) / 10 + 1 - 65536 = -13107, which is
                        // kept as a short.
                        recipCoef.push((short) (1 + (1 << bits + 16) / divisor - 65536));
                        // levelB receives bits and then 1 << (16 - bits), which is 3 and then 8192
                        // for step 10; the non-log path pushes a plain reciprocal and a zero shift
                        // instead.
                        shiftCoef.push((short) bits);
                        shiftCoef.push((short) (1 << 16 - shiftCoef.peek()));
                    } else {
                        recipCoef.push((short) (65536 / divisor));
                        shiftCoef.push((short) 0);
                    }
                    // A rounded step·table/128: step 40 at index 10 gives (84*40 + 64) >> 7 = 26.
                    lookup.stepC[s].set(model.index, (short) (levelTables.get(nodeData)[s] * step + 64 >> 7));
                    // step·48/128 truncated, so step 40 gives 15.
                    lookup.stepD[s].set(model.index, (short) (step * 48 >> 7));
                    panel.stream.coefs.get(nodeData)[s].set(model.index, step);
                    lookup.stepE[s].set(model.index, (short) (step * acFactors[model.index] >> 7));
                }
                // Positions 2 and up copy the index-1 values, but stepE instead scales entry 1 by
                // each position's own factor, so step 40 at position 6 gives 40*16>>7 = 5.
                lookup.stepF[s].fill(2, lookup.stepF[s].get(1), 14);
                lookup.levelA[s].fill(2, lookup.levelA[s].get(1), 14);
                lookup.levelB[s].fill(2, lookup.levelB[s].get(1), 14);
                lookup.stepC[s].fill(2, lookup.stepC[s].get(1), 14);
                lookup.stepD[s].fill(2, lookup.stepD[s].get(1), 14);
                for (int i1 = 2; i1 < lookup.stepE[s].length(); i1++) {
                    lookup.stepE[s].set(i1, (short) (panel.stream.coefs.get(nodeData)[s].get(1) * acFactors[i1] >> 7));
                }
            }
        }
    }

    /**
     * Stores the volume, zeroes the Y1 DC and Y2 AC offsets, derives the Y2 DC and UV offsets, and
     * copies the panel's four alternate quantizer entries into the channel state.
     */
    static void setVolumeLevel(SidePanel panel, short volume) {
        StreamDecodeWorker stream = panel.stream;
        ChannelState state = panel.channel.state;
        stream.volume = volume;
        stream.volumeOffsets.get(TreeNodeData.Y1).put(ObjectTreeModel.DC, (short) 0);
        stream.volumeOffsets.get(TreeNodeData.Y2).put(ObjectTreeModel.AC, (short) 0);
        short s;
        // Volumes below 4 raise the Y2 DC offset, so volume 1 gives 3, and volume 4 and above give
        // 0.
        if (volume < 4) {
            s = (short) (4 - volume);
        } else {
            s = 0;
        }
        // The change flag compares only the Y2 DC and UV DC offsets; the zeroed Y1 DC, Y2 AC and
        // UV AC entries are not compared.
        int i = 0 | (stream.volumeOffsets.get(TreeNodeData.Y2).get(ObjectTreeModel.DC) != s ? 1 : 0);
        stream.volumeOffsets.get(TreeNodeData.Y2).put(ObjectTreeModel.DC, s);
        short s1 = 0;
        // With smoothing on and volume above 40, the UV offsets become -0.15·volume truncated and
        // floored at -15, so 60 gives -9 and 120 gives -18, which becomes -15; otherwise they are
        // 0.
        if (panel.options.smooth != 0 && volume > 40 && (s1 = (short) (-0.15 * volume)) < -15) {
            s1 = -15;
        }
        int i1 = i | (stream.volumeOffsets.get(TreeNodeData.UV).get(ObjectTreeModel.DC) != s1 ? 1 : 0);
        stream.volumeOffsets.get(TreeNodeData.UV).put(ObjectTreeModel.DC, s1);
        stream.volumeOffsets.get(TreeNodeData.UV).put(ObjectTreeModel.AC, s1);
        state.altQuant[Quality.ALT_Q.ordinal()][0] = panel.altQuant[Quality.ALT_Q.ordinal()][0];
        state.altQuant[Quality.ALT_Q.ordinal()][1] = panel.altQuant[Quality.ALT_Q.ordinal()][1];
        state.altQuant[Quality.ALT_Q.ordinal()][2] = panel.altQuant[Quality.ALT_Q.ordinal()][2];
        state.altQuant[Quality.ALT_Q.ordinal()][3] = panel.altQuant[Quality.ALT_Q.ordinal()][3];
        // tables are rebuilt only when an offset changed
        if (i1 != 0) {
            buildTables(panel);
        }
    }

}
