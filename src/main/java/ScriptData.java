/**
 * A plain field record with no behaviour; its stages and description arrays are never allocated
 * here.
 */
public final class ScriptData {
	short questId;
	byte rank;
	byte group;
	short x;
	byte subGroup;
	short requiredQuest;
	byte rewardKind;
	byte rewardId;
	byte flags;
	byte style;
	byte levelFrom;
	byte levelTo;
	byte[][] stages;
	char[] name;
	char[][] description;
}
