public final class ShopData {
	byte id;
	byte pattern;
	short[] enemyIds;
	byte[] enemyLevels;
	byte type;
	byte turn;

	ShopData() {
		// Four enemy ids and four enemy levels.
		enemyIds = new short[4];
		enemyLevels = new byte[4];
	}
}
