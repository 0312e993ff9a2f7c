/**
 * A field record with no behaviour; only the five-byte widths array is allocated, so label and
 * text start null.
 */
class TextRecord {
	char[] label;
	byte fontSize;
	byte weight;
	byte[] widths;
	byte padding;
	byte indent;
	short textId;
	short lineHeight;
	byte bold;
	byte italic;
	byte underline;
	byte colorIdx;
	byte shadow;
	char[] text;
	byte tabStop;
	byte marginTop;
	byte marginLeft;
	byte marginRight;

	TextRecord() {
		widths = new byte[5];
	}
}
