// Frame data for a creature (character sprite and talk page info)
final class FrameData {
    /**
     * These are per-type values read by loadFrames; talkPages holds start/end talk page pairs.
     */
    byte kind, group, spriteId, palette, fixedFrame, mode, flags;
    short[] talkPages;
}
