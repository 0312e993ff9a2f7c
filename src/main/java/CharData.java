/**
 * Holds one data record as package-visible fields: name and description as char arrays, byte and
 * short stats, and a raw statBytes array; it has no methods.
 */
final class CharData {
    char[] name;
    byte typeId;
    short attack;
    short defense;
    byte agility;
    byte rarity;
    short hitRate;
    short price;
    byte element;
    byte slot;
    byte level;
    byte maxLevel;
    byte spriteId;
    char[] description;
    byte color;
    byte[] statBytes;
    byte hpBonus;
    byte mpBonus;
    byte strBonus;
    byte dexBonus;
    byte vitBonus;
    byte intBonus;
    byte luckBonus;
    byte unlockLevel;
    byte skillId;
    byte flags;
}
