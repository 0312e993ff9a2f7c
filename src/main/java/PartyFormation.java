/**
 * Picks one of four unit profiles for a party member by weighted roll and marks the targets of its
 * move.
 */
public final class PartyFormation {
	private static Header[] PROFILES;
	private int slot;
	private Header[] entries = new Header[4];
	private int rank;
	private static final int[][] PRIMARY_WEIGHTS = {{80,10,10},{50,30,20},{40,30,30}};
	private static final int[][] SECONDARY_WEIGHTS = {{60,30,10},{40,40,20},{25,25,50}};
	
	/**
	 * Each record is 18 + 2 × label-length bytes. A 3-char label takes 24 bytes. Unsigned bytes
	 * stored into byte fields turn values above 127 negative.
	 */
	public static void loadProfiles(byte[] data, int offset) {
		int count = BattleScreen.readShort(data, offset);
		offset += 2;
		PROFILES = new Header[count];
		for(int i=0;i<count;i++) {
			Header entry = new Header();
			PROFILES[i] = entry;
			entry.type = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			int len = BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.label = new char[len];
			for(int lp=0;lp<len;lp++) {
				entry.label[lp] = BattleScreen.readChar(data, offset);
				offset += 2;
			}
			entry.lifeLow = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.lifeHigh = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.attack = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.weight = (short) BattleScreen.readShort(data, offset);
			offset += 2;
			entry.rate = (short) BattleScreen.readShort(data, offset);
			offset += 2;
			entry.speed = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.defense = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.cost = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.range = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.count = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.slot = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.armor = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.tier = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.mana = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
		}
	}
	
	PartyFormation(int rank,byte[] ids) {
		for(int i = 0;i<3;i++) {
			for(int pos=0;pos<PROFILES.length;pos++) {
				// Both sides are masked with 255 because type is read unsigned but stored as a
				// signed byte.
				if((PROFILES[pos].type&255)==(ids[i]&255)) {
					entries[i] = PROFILES[pos];
					break;
				}
			}
			// An unmatched id falls back to PROFILES[0], and slot 3 always holds it. So ids needs
			// at least 3 bytes and PROFILES must not be empty.
			if(entries[i]==null) entries[i] = PROFILES[0];
		}
		entries[3] = PROFILES[0];
		this.rank = rank;
	}

	final void release() {
		entries = null;
	}

	public final Header current() {
		return entries[slot];
	}
	
	public final void chooseSlot() {
		int cellTile = BattleScreen.getEnemyBoard().getCellTile(rank);
		int t = BattleScreen.randomBelow(100);
		int i = 0;
		// cellTile picks a weights row, so it must be 0 to 2. Each row sums to 100. In row 1, a
		// roll of 50 picks slot 0 and 51 picks slot 1.
		for(int lp=0;lp<PRIMARY_WEIGHTS[cellTile].length;lp++) {
			i += PRIMARY_WEIGHTS[cellTile][lp];
			if(t<=i) {
				slot = lp;
				break;
			}
		}
		boolean bol;
		// Low energy, a highlight or a mark overrides the roll with the first entry whose lifeHigh
		// is 4. If none qualifies, slot 0 is used.
		if(!(bol = BattleScreen.getEnemyBoard().getCellEnergy(this.rank)>=this.entries[this.slot].getLifeLow()) || BattleScreen.getEnemyBoard().isHighlighted(rank) || BattleScreen.getEnemyBoard().isMarked(rank)) {
			int freeIndex = 0;
			for(int lp=0;lp<4;lp++) {
				if(entries[lp].getLifeHigh()==4) {
					freeIndex = lp;
					break;
				}
			}
			slot = freeIndex;
		}
	}
	
	public final void markTargets(EntryTable table) {
		Board roster = BattleScreen.getEnemyBoard();
		Board enemies = BattleScreen.getPartyBoard();
		int i = entries[slot].getCount();
		int cellTile = BattleScreen.getEnemyBoard().getCellTile(rank);
		// The entry's count field selects the targets. 0, 7 and 8 pick one live enemy, weighted by
		// cellTile. 4 and 10 pick every live enemy. 6 picks every live member of the party's own
		// roster. 3 picks the party cursor.
		switch(i) {
		case 0:
		case 7:
		case 8:
			int totalWeight = 0;
			for(int lp=0;lp<3;lp++) {
				if(enemies.isStopped(lp)) continue;
				totalWeight += SECONDARY_WEIGHTS[cellTile][lp];
			}
			int roll = BattleScreen.randomBelow(totalWeight);
			int weightSum = 0;
			for(int lp=0;lp<3;lp++) {
				if(enemies.isStopped(lp)) continue;
				weightSum += SECONDARY_WEIGHTS[cellTile][lp];
				if(roll<=weightSum) {
					table.visible[lp] = true;
					break;
				}
			}
			break;
		case 3:
			int l = BattleScreen.getPartyCursor();
			table.visible[l] = true;
		default:
			break;
		case 4:
		case 10:
			for(int lp=0;lp<3;lp++) {
				if(enemies.isStopped(lp)) continue;
				table.visible[lp] = true;
			}
			break;
		case 6:
			for(int lp=0;lp<roster.getSlotCount();lp++) {
				if(roster.isStopped(lp)) continue;
				table.visible[lp] = true;
			}
			break;
		}
	}
}
