public final class ScriptData {
	short code;
	byte kind;
	byte ascent;
	short x;
	byte descent;
	short y;
	byte leading;
	byte spacing;
	byte flags;
	byte style;
	byte colorIndex;
	byte align;
	byte[][] glyphRows;
	/**
	 * Glyph rows per line of the wrapped text.
	 */
	char[] textBuffer;
	char[][] lines;
}
