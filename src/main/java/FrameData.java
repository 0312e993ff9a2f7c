// Frame data for a creature (character sprite and audio frame info)
final class FrameData {
    /**
     * These are per-type values read by loadFrames; offsets holds start/end audio frame pairs.
     */
    byte kind, group, minSize, sizeBits, flagsA, mode, flags;
    short[] offsets;
}
