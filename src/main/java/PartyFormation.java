/**
 * Reads a table of action profiles from a byte array into one static array shared by every
 * formation, and each instance then holds four of those profiles for one enemy cell. The
 * constructor fills slots 0 to 2 by matching ids against each profile's type and fills slot 3 with
 * PROFILES[0], so loadProfiles must run first. chooseSlot rolls a weighted slot using the cell's
 * element, then current() returns that profile. markTargets reads the chosen profile's targetType
 * and sets flags in the table's targeted array.
 */
public final class PartyFormation {
	private static Header[] PROFILES;
	private int slot;
	/**
	 * Slots 0 to 2 come from the ids and slot 3 is always PROFILES[0]. After release sets this to
	 * null, current, chooseSlot and markTargets must not be called.
	 */
	private Header[] entries = new Header[4];
	private int cellIndex;
	/**
	 * Rows are indexed by the cell's element and columns by slot.
	 */
	private static final int[][] PRIMARY_WEIGHTS = {{80,10,10},{50,30,20},{40,30,30}};
	/**
	 * Rows are indexed by the cell's element and columns by target index. markTargets sums only
	 * the weights of live targets.
	 */
	private static final int[][] SECONDARY_WEIGHTS = {{60,30,10},{40,40,20},{25,25,50}};
	
	/**
	 * Each record is a type byte, a length byte, that many 2-byte chars and then 15 bytes of fixed
	 * fields, so a 3-char label takes 2+6+15 = 23 bytes. The offset is local, so the caller does
	 * not learn where the table ends.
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
			for(int j=0;j<len;j++) {
				entry.label[j] = BattleScreen.readChar(data, offset);
				offset += 2;
			}
			entry.minMp = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.kind = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.effect = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.weight = (short) BattleScreen.readShort(data, offset);
			offset += 2;
			entry.rate = (short) BattleScreen.readShort(data, offset);
			offset += 2;
			entry.minPower = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.maxPower = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.cost = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.element = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.targetType = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.animation = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.armor = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.tier = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
			entry.mana = (byte) BattleScreen.readUnsignedByte(data, offset);
			offset++;
		}
	}
	
	PartyFormation(int cellIndex,byte[] ids) {
		for(int i = 0;i<3;i++) {
			for(int pos=0;pos<PROFILES.length;pos++) {
				// Both sides are masked to 0 to 255 before the compare, so an id byte of -1
				// matches type 255.
				if((PROFILES[pos].type&255)==(ids[i]&255)) {
					entries[i] = PROFILES[pos];
					break;
				}
			}
			// An id with no matching profile gets PROFILES[0], which needs at least one loaded
			// profile.
			if(entries[i]==null) entries[i] = PROFILES[0];
		}
		entries[3] = PROFILES[0];
		this.cellIndex = cellIndex;
	}

	final void release() {
		entries = null;
	}

	public final Header current() {
		return entries[slot];
	}
	
	public final void chooseSlot() {
		int element = BattleScreen.getEnemyBoard().getCellElement(cellIndex);
		int roll = BattleScreen.randomBelow(100);
		int weightSum = 0;
		// element picks a weights row, so it must be 0 to 2. Each row sums to 100. In row 1, a
		// roll of 50 picks slot 0 and 51 picks slot 1.
		for(int i=0;i<PRIMARY_WEIGHTS[element].length;i++) {
			weightSum += PRIMARY_WEIGHTS[element][i];
			if(roll<=weightSum) {
				slot = i;
				break;
			}
		}
		// Too little MP, a highlight or a mark overrides the roll with the first entry whose kind
		// is 4. If none qualifies, slot 0 is used.
		if(!(BattleScreen.getEnemyBoard().getCellMp(this.cellIndex)>=this.entries[this.slot].getMinMp()) || BattleScreen.getEnemyBoard().isHighlighted(cellIndex) || BattleScreen.getEnemyBoard().isMarked(cellIndex)) {
			int fallback = 0;
			for(int i=0;i<4;i++) {
				if(entries[i].getKind()==4) {
					fallback = i;
					break;
				}
			}
			slot = fallback;
		}
	}
	
	public final void markTargets(EntryTable table) {
		Board roster = BattleScreen.getEnemyBoard();
		Board enemies = BattleScreen.getPartyBoard();
		int targetType = entries[slot].getTargetType();
		int element = BattleScreen.getEnemyBoard().getCellElement(cellIndex);
		// The entry's targetType field selects the targets. 0, 7 and 8 pick one live enemy, weighted by
		// element. 4 and 10 pick every live enemy. 6 picks every live member of the party's own
		// roster. 3 picks the party cursor.
		switch(targetType) {
		case 0:
		case 7:
		case 8:
			int totalWeight = 0;
			for(int i=0;i<3;i++) {
				if(enemies.isStopped(i)) continue;
				totalWeight += SECONDARY_WEIGHTS[element][i];
			}
			// Only live targets add to the range. For element 0 with target 0 stopped, totalWeight
			// is 30+10 = 40, a roll of 30 picks target 1 and 31 picks target 2.
			int roll = BattleScreen.randomBelow(totalWeight);
			int weightSum = 0;
			for(int i=0;i<3;i++) {
				if(enemies.isStopped(i)) continue;
				weightSum += SECONDARY_WEIGHTS[element][i];
				if(roll<=weightSum) {
					table.targeted[i] = true;
					break;
				}
			}
			break;
		case 3:
			// Case 3 has no break and falls into default's break.
			table.targeted[BattleScreen.actingEnemy()] = true;
		default:
			break;
		case 4:
		case 10:
			for(int i=0;i<3;i++) {
				if(enemies.isStopped(i)) continue;
				table.targeted[i] = true;
			}
			break;
		case 6:
			// This walks the same board that supplies the cell's element and MP, over getSlotCount
			// entries rather than 3, so table.targeted must be at least that long.
			for(int i=0;i<roster.getSlotCount();i++) {
				if(roster.isStopped(i)) continue;
				table.targeted[i] = true;
			}
			break;
		}
	}
}
