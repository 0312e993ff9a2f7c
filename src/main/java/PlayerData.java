public final class PlayerData {
	short mapId;
	byte mood;
	char[] name;
	PlayerStats buffer;
	byte level;
	byte hp;
	byte[] equipSlots;
	byte gold;
	short maxHp;
	short curHp;
	byte rank;
	byte[] stats;
	byte direction;
	byte frame;
	short exp;

	PlayerData() {
		// Three equipment slots and three stat bytes per player.
		equipSlots = new byte[3];
		buffer = new PlayerStats();
		stats = new byte[3];
	}
}
