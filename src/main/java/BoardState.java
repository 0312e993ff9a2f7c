/**
 * Holds a fixed-size record: seven header bytes, and eight scores, flags and counts.
 */
public final class BoardState {
	short timestamp;
	byte version;
	byte[] header;
	short[] scores;
	byte[] flags;
	byte[] counts;

	BoardState() {
		header = new byte[7];
		scores = new short[8];
		flags = new byte[8];
		counts = new byte[8];
	}
}
