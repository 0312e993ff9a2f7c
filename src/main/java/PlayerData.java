public final class PlayerData {
	short monsterId;
	byte mood;
	char[] name;
	PlayerStats buffer;
	byte level;
	byte hp;
	byte[] equipSlots;
	short gold;
	short maxHp;
	short curHp;
	byte rank;
	PlayerStats stats;
	byte direction;
	byte frame;
	short exp;
	/** Definition-record fields read by Board.loadMonsterDefs. */
	byte value;
	byte[] skills;
	byte element;
	byte rarity;
	byte tier;
	byte category;
	short price;
	byte[] drops;
	/** Per-element resistances and status-immunity bits (Monster.getResistance, hasFlag). */
	byte[] resistances;
	int flags;

	PlayerData() {
		// Three equipment slots; a record carries three skills and three drops.
		equipSlots = new byte[3];
		buffer = new PlayerStats();
		stats = new PlayerStats();
		skills = new byte[3];
		drops = new byte[3];
		resistances = new byte[6];
	}
}
