public final class ShopData {
	byte tileX;
	byte tileY;
	short[] coords;
	byte[] tints;
	byte count;
	byte kind;

	ShopData() {
		// Four coordinate and four tint entries.
		coords = new short[4];
		tints = new byte[4];
	}
}
