import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The town shops (TradeScreen): the zone at the cells (4,19..20) opens the equipment shop (shopType 1), the one
 * at (1..4,13) the item shop (shopType 0); buying, selling, crafting and upgrading change money and goods.
 */
public class ShopTest {
    /** Long Sword: price 400, sells for 200. */
    private static final int LONG_SWORD = 7;
    /**
     * Sword: sells for 50.
     */
    private static final int SWORD = 0;
    /** Staff: price 100, crafted from one Herb as every equipment piece is. */
    private static final int STAFF = 1;
    /** Vest: on the armour tab (filter 2), sold from the equipment shop's first upgrade (rank 1). */
    private static final int VEST = 3;
    /**
     * Potion: price 20.
     */
    private static final int POTION = 143;
    /** Hi-Potion: crafted in the item shop from a Potion and a Herb. */
    private static final int HI_POTION = 145;
    /**
     * Herb: the ingredient in every craft tested here.
     */
    private static final int HERB = 146;
    /**
     * Life Seed: joins the item shop's buy list with its second upgrade.
     */
    private static final int LIFE_SEED = 147;
    /**
     * Smoke Ball: joins the item shop's buy list with its first upgrade.
     */
    private static final int SMOKE_BALL = 158;

    @BeforeClass
    public static void intoTown() throws Exception {
        assertTrue(Emulator.intoTown());
    }

    static Object shop() throws Exception {
        // The open TradeScreen, or null once the shop is closed.
        Field f = GameFlow.class.getDeclaredField("tradeScreen");
        f.setAccessible(true);
        return f.get(GameFlow.instance);
    }

    static int shopInt(String name) throws Exception {
        Field f = TradeScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(shop());
    }

    /** Walks into a zone, greets the keeper with fire and waits for the shop; returns its shopType. */
    static int openShop(boolean equipment) throws Exception {
        if (equipment) {
            Emulator.walkTo(108, 480);
        } else {
            Emulator.walkTo(72, 324);
        }
        Emulator.press(Emulator.FIRE);
        // Presses fire until GameFlow is in state 9, the shop, since the keeper's greeting may
        // take several presses.
        assertTrue(Emulator.pressUntil(Emulator.FIRE, new Emulator.Condition() {
            public boolean holds() {
                return GameFlow.instance.getState() == 9;
            }
        }, 40));
        Emulator.ticks(3);
        return shopInt("shopType");
    }

    /** Picks a top-menu row (0 buy, 1 sell, 2 craft, 3 upgrade) and confirms it, past the first-visit prompt. */
    static void enter(int row) throws Exception {
        // Steps the cursor one row at a time until menuIndex is the wanted row.
        while (shopInt("menuIndex") > row) {
            Emulator.press(Emulator.UP);
        }
        while (shopInt("menuIndex") < row) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        // A shop still in state 0 took no action. Otherwise, while the 2 bit of MainMenu.initFlags
        // is clear, one more fire passes the first-visit prompt.
        if ((MainMenu.initFlags & 2) == 0 && shopInt("state") != 0) {
            Emulator.press(Emulator.FIRE);
        }
    }

    /** Moves the list cursor to the entry with this id. */
    static void select(int id) throws Exception {
        Field f = TradeScreen.class.getDeclaredField("itemIndices");
        f.setAccessible(true);
        for (int i = 0; i < 10; i++) {
            // The cursor's entry is itemIndices at scrollOffset + rowIndex. After ten presses
            // down, the entry counts as unlisted.
            int[] ids = (int[]) f.get(shop());
            if (ids[shopInt("scrollOffset") + shopInt("rowIndex")] == id) {
                return;
            }
            Emulator.press(Emulator.DOWN);
        }
        throw new AssertionError("entry " + id + " not listed");
    }

    /** Whether the open list holds the entry with this id. */
    static boolean listed(int id) throws Exception {
        Field f = TradeScreen.class.getDeclaredField("itemIndices");
        f.setAccessible(true);
        int[] ids = (int[]) f.get(shop());
        // Only the first itemCount slots form the list, and later ones are ignored.
        for (int i = 0; i < shopInt("itemCount"); i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** In the equipment shop, the buy list's armour tab: two presses of the left soft key from the first. */
    static void armourTab() throws Exception {
        enter(0);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.LEFT_SOFT);
    }

    /** Answers yes on the confirm box (it opens on no). */
    static void yes() throws Exception {
        // State 2 is the confirm box. Up moves the choice from no to yes.
        assertEquals(2, shopInt("state"));
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
    }

    /** Backs out to the top menu and leaves the shop; the map runs again. */
    static void close() throws Exception {
        // Backs out at most ten times, until the map runs (state 1).
        assertTrue(Emulator.pressUntil(Emulator.RIGHT_SOFT, new Emulator.Condition() {
            public boolean holds() {
                return GameFlow.instance.getState() == 1;
            }
        }, 10));
        assertNull(shop());
    }

    @Test
    public void zonesOpenTheirShopsAndBackReturnsToTheMap() throws Exception {
        assertEquals(1, openShop(true));
        close();
        assertEquals(0, openShop(false));
        close();
    }

    @Test
    public void buyingTakesThePriceTimesQuantityAndAddsTheGoods() throws Exception {
        Game.gameData.setGold(5000);
        int owned = Game.gameData.getEquipCount(LONG_SWORD);
        openShop(true);
        enter(0);
        select(LONG_SWORD);
        // Quantity starts at 1 and right raises it to 2, so the price is 2 x 400 = 800.
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, shopInt("quantity"));
        Emulator.press(Emulator.FIRE);
        yes();
        assertEquals(5000 - 800, Game.gameData.getGold());
        assertEquals(owned + 2, Game.gameData.getEquipCount(LONG_SWORD));
        close();

        int potions = Game.gameData.getItemCount(POTION);
        openShop(false);
        enter(0);
        select(POTION);
        Emulator.press(Emulator.FIRE);
        yes();
        // 4200 is what the two swords left. A Potion costs 20.
        assertEquals(4200 - 20, Game.gameData.getGold());
        assertEquals(potions + 1, Game.gameData.getItemCount(POTION));
        close();
    }

    @Test
    public void notEnoughMoneyRefusesBuyingCraftingAndUpgrading() throws Exception {
        // 300 is below the Long Sword's 400 and the 1500 upgrade, so each try is refused.
        Game.gameData.setGold(300);
        Game.gameData.addEquipment(LONG_SWORD, 1);
        // A Herb is added so the craft is refused for money, not for a missing ingredient.
        Game.gameData.addItem(HERB, 1);
        int swords = Game.gameData.getEquipCount(LONG_SWORD);
        int herbs = Game.gameData.getItemCount(HERB);
        openShop(true);
        enter(0);
        select(LONG_SWORD);
        // Right cannot raise the quantity past what the gold pays for.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, shopInt("quantity"));
        Emulator.press(Emulator.FIRE);
        // State 3 is a message box. Fire closes it and the right soft key leaves the list.
        assertEquals(3, shopInt("state"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        enter(2);
        select(LONG_SWORD);
        Emulator.press(Emulator.FIRE);
        assertEquals(3, shopInt("state"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        enter(3);
        yes();
        assertEquals(3, shopInt("state"));
        // The equipment shop's price index stays 0, because the upgrade did not happen.
        assertEquals(0, Game.gameData.getPriceIndexB());
        Emulator.press(Emulator.FIRE);
        assertEquals(300, Game.gameData.getGold());
        assertEquals(swords, Game.gameData.getEquipCount(LONG_SWORD));
        assertEquals(herbs, Game.gameData.getItemCount(HERB));
        close();
    }

    @Test
    public void sellingPaysTheValueAndRemovesTheGoods() throws Exception {
        Game.gameData.setGold(1000);
        Game.gameData.addEquipment(SWORD, 2);
        int swords = Game.gameData.getEquipCount(SWORD);
        openShop(true);
        enter(1);
        // The left soft key steps the four sell tabs (the fourth lists the Potions); a tap picks a tab.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(3, shopInt("filter"));
        assertTrue(listed(POTION));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, shopInt("filter"));
        Emulator.tap(90, 140);
        assertEquals(1, shopInt("filter"));
        Emulator.tap(30, 140);
        assertEquals(0, shopInt("filter"));
        select(SWORD);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, shopInt("quantity"));
        Emulator.press(Emulator.FIRE);
        yes();
        // Two Swords at 50 each.
        assertEquals(1000 + 2 * 50, Game.gameData.getGold());
        assertEquals(swords - 2, Game.gameData.getEquipCount(SWORD));
        close();
    }

    @Test
    public void craftingConsumesTheIngredientsAndNeedsAllOfThem() throws Exception {
        Game.gameData.setGold(1000);
        Game.gameData.addEquipment(STAFF, 1);
        Game.gameData.setItemCount(HERB, 0);
        int staffs = Game.gameData.getEquipCount(STAFF);
        openShop(true);
        enter(2);
        select(STAFF);
        Emulator.press(Emulator.FIRE);
        // With no Herb, fire on the Staff stays in the list (state 1) and asks nothing.
        assertEquals(1, shopInt("state"));
        Game.gameData.addItem(HERB, 2);
        Emulator.press(Emulator.FIRE);
        yes();
        // Crafting the Staff charges 100 and uses one of the two Herbs.
        assertEquals(1000 - 100, Game.gameData.getGold());
        assertEquals(staffs + 1, Game.gameData.getEquipCount(STAFF));
        assertEquals(1, Game.gameData.getItemCount(HERB));
        // Fire closes the result message.
        Emulator.press(Emulator.FIRE);
        close();
    }

    @Test
    public void itemCraftingMakesTheItemFreeAndKeepsItForSale() throws Exception {
        Game.gameData.setGold(1000);
        Game.gameData.addItem(HI_POTION, 1);
        Game.gameData.addItem(POTION, 1);
        Game.gameData.addItem(HERB, 1);
        int made = Game.gameData.getItemCount(HI_POTION);
        int potions = Game.gameData.getItemCount(POTION);
        int herbs = Game.gameData.getItemCount(HERB);
        openShop(false);
        enter(2);
        select(HI_POTION);
        Emulator.press(Emulator.FIRE);
        yes();
        assertEquals(3, shopInt("state"));
        assertEquals(made + 1, Game.gameData.getItemCount(HI_POTION));
        assertEquals(potions - 1, Game.gameData.getItemCount(POTION));
        assertEquals(herbs - 1, Game.gameData.getItemCount(HERB));
        // Item crafting takes no money.
        assertEquals(1000, Game.gameData.getGold());
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        enter(0);
        // select throws when the entry is missing, so this checks that the buy list still has the
        // Hi-Potion.
        select(HI_POTION);
        close();
    }

    @Test
    public void itemCraftingWithoutTheIngredientsMakesNothing() throws Exception {
        Game.gameData.addItem(POTION, 1);
        Game.gameData.setItemCount(HERB, 0);
        int potions = Game.gameData.getItemCount(POTION);
        openShop(false);
        enter(2);
        select(POTION);
        Emulator.press(Emulator.FIRE);
        // State 1 means back in the list, with no confirm box.
        assertEquals(1, shopInt("state"));
        assertEquals(potions, Game.gameData.getItemCount(POTION));
        close();
    }

    @Test
    public void upgradingTheEquipmentShopSellsItsNextRank() throws Exception {
        Game.gameData.setGold(1500);
        openShop(true);
        armourTab();
        assertFalse(listed(VEST));
        Emulator.press(Emulator.RIGHT_SOFT);
        enter(3);
        yes();
        Emulator.press(Emulator.FIRE);
        armourTab();
        assertTrue(listed(VEST));
        // The upgrade took all 1500.
        assertEquals(0, Game.gameData.getGold());
        close();
        // Back to level 0, which notEnoughMoneyRefusesBuyingCraftingAndUpgrading expects.
        Field f = GameData.class.getDeclaredField("shopLevelB");
        f.setAccessible(true);
        f.setInt(Game.gameData, 0);
    }

    @Test
    public void upgradingPaysTheCostUntilTheShopIsFull() throws Exception {
        Game.gameData.setGold(9999);
        openShop(false);
        // Each upgrade adds goods to the buy list: the Smoke Ball, then the Life Seed.
        int[] stock = {SMOKE_BALL, LIFE_SEED};
        // Two upgrades, each checked by the goods it adds.
        for (int level = 0; level < 2; level++) {
            enter(0);
            assertFalse(listed(stock[level]));
            Emulator.press(Emulator.RIGHT_SOFT);
            enter(3);
            yes();
            Emulator.press(Emulator.FIRE);
            enter(0);
            assertTrue(listed(stock[level]));
            Emulator.press(Emulator.RIGHT_SOFT);
        }
        // Item shop upgrades cost 1500, then 7500, so 9999 - 9000 = 999 remains.
        assertEquals(9999 - 1500 - 7500, Game.gameData.getGold());
        assertEquals(2, Game.gameData.getPriceIndexA());
        enter(3);
        // With the shop full, the upgrade row does nothing and the shop stays in state 0.
        assertEquals(0, shopInt("state"));
        close();
    }

    /** Fire on a buy tab that lists nothing (the armour tab before the first upgrade) buys nothing. */
    @Test
    public void anEmptyBuyTabBuysNothing() throws Exception {
        Game.gameData.setGold(1000);
        openShop(true);
        armourTab();
        // Holds only while the equipment shop is at level 0.
        assertEquals(0, shopInt("itemCount"));
        Emulator.press(Emulator.FIRE);
        // Fire leaves the shop in the list, with no confirm box.
        assertEquals(1, shopInt("state"));
        close();
    }
}
