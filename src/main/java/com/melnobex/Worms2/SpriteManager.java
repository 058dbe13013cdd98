/*
 * Keeps up to 32 game entities in a slot array and runs them as a group. spawnByCode picks a skin
 * set for a type code and passes it to spawnInSlot, which chooses an Entity object, calls its init
 * and appends it. Codes 0 and 10 to 12 take objects from a pool of ten Worm instances tracked by
 * in-use flags, while codes 1 to 4 reuse a few fixed objects. updateAll, blastAll, drawAll and
 * countHits walk the filled slots and act only on entries reporting isActive. clearAll empties the
 * slots and frees the pool.
 */
package com.melnobex.Worms2;

import javax.microedition.lcdui.Graphics;

public class SpriteManager {
    /**
     * Number of filled entries in slots; every loop here walks only indexes below it, and
     * spawnInSlot writes the next entity at this index before increasing it.
     */
    int slotCount = 0;

    /**
     * Loop index shared by every loop in the class instead of a local, so after any walk it holds
     * that walk's end value.
     */
    int cursor = 0;

    Entity[] slots;

    /**
     * Ten Worm objects created once in the constructor and handed out again by allocSprite;
     * clearAll frees them through slotInUse but keeps the objects.
     */
    Entity[] spritePool = new Entity[10];

    boolean[] slotInUse = new boolean[10];

    /**
     * First of four fixed command sprites that spawnInSlot chooses between by team value for kind
     * 2, so spawning the same team twice puts one object in two slots.
     */
    CommandSprite shot = new CommandSprite();

    CommandSprite secondShot = new CommandSprite();

    CommandSprite thirdShot = new CommandSprite();

    CommandSprite fourthShot = new CommandSprite();

    /**
     * One object serves both kinds 3 and 4, so every such spawn shares it.
     */
    WaitSprite levelProp = new WaitSprite();

    Grenade airStrike = new Grenade();

    /**
     * Low eight bits of the last kind or code given to a spawn method, stored before any check, so
     * a spawn that fails still changes it.
     */
    int commandCode;

    int queueCount = 0;

    AnimatedSprite currentSprite;

    public SpriteManager() {
        slots = new Entity[32];
        for (cursor = 0; cursor < 10; cursor++) {
            spritePool[cursor] = new Worm();
            slotInUse[cursor] = false;
        }
    }

    /**
     * Appends one entity and returns true, or returns false when all 32 slots are full or setup
     * fails. A kind with no case, or kind 2 with a team value matching none of the four, leaves
     * the slot null, so init throws and the catch prints it and returns false.
     */
    public boolean spawnInSlot(AnimatedSprite[] skins, int kind, int x, int y,
            int team, int flags, int weapon) {
        try {
            commandCode = kind & 255;
            if (slotCount >= 32) return false;
            slots[slotCount] = null;
            switch (kind) {
            case 0:
                slots[slotCount] = allocSprite(0);
                break;
            case 1:
                airStrike.setActive(true);
                slots[slotCount] = airStrike;
                break;
            case 2:
                // The team value picks one of the four command sprites, each switched inactive
                // before init runs.
                switch (team) {
                case 59908:
                    shot.setActive(false);
                    slots[slotCount] = shot;
                    break;
                case 59909:
                    secondShot.setActive(false);
                    slots[slotCount] = secondShot;
                    break;
                case 59910:
                    thirdShot.setActive(false);
                    slots[slotCount] = thirdShot;
                    break;
                case 59911:
                    fourthShot.setActive(false);
                    slots[slotCount] = fourthShot;
                    break;
                }
                break;
            case 3:
            case 4:
                slots[slotCount] = levelProp;
                break;
            case 10:
                slots[slotCount] = allocSprite(10);
                break;
            case 11:
                slots[slotCount] = allocSprite(11);
                break;
            case 12:
                slots[slotCount] = allocSprite(12);
                break;
            }
            // slotCount grows only if init returns without throwing, so after a failure this index
            // is simply overwritten by the next spawn.
            slots[slotCount].init(skins, x, y, kind, team, flags, weapon);
            slotCount++;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the skin list for a code and forwards it to spawnInSlot. Worm codes get nine sprites
     * in a fixed order (body, head, jump, fall, slide, weapon, effect, explosion, grave), and only
     * body, head, weapon and grave vary by team. Code 1 gets an empty list, code 2 only the effect
     * sprite, and codes 3 and 4 get null.
     */
    public boolean spawnByCode(int code, int x, int y, int team, int flags,
            int weapon) {
        commandCode = code & 255;
        switch (code) {
        case 0:
            return spawnInSlot(new AnimatedSprite[] { Game.firstTeamBodySprite,
                    Game.firstTeamHeadSprite, Game.jumpSprite, Game.fallSprite,
                    Game.slideSprite, Game.firstTeamWeaponSprite,
                    Game.effectSprite, Game.explosionSprite,
                    Game.firstTeamGraveSprite }, code, x, y, team, flags,
                    weapon);
        case 1:
            return spawnInSlot(new AnimatedSprite[0], code, x, y, team, flags,
                    weapon);
        case 2:
            return spawnInSlot(new AnimatedSprite[] { Game.effectSprite }, code,
                    x, y, team, flags, weapon);
        case 3:
            return spawnInSlot(null, code, x, y, team, flags, weapon);
        case 4:
            return spawnInSlot(null, code, x, y, team, flags, weapon);
        case 10:
            // Each else pairs with the nearest if: special mode with type 1 gives the second
            // team's skins, special mode with any other type gives the third team's, and no
            // special mode gives the first team's.
            if (Game.specialMode) if (Game.specialModeType == 1) return spawnInSlot(new AnimatedSprite[] {
                    Game.secondTeamBodySprite, Game.secondTeamHeadSprite,
                    Game.jumpSprite, Game.fallSprite, Game.slideSprite,
                    Game.secondTeamWeaponSprite, Game.effectSprite,
                    Game.explosionSprite, Game.secondTeamGraveSprite },
                    code, x, y, team, flags, weapon);
            else return spawnInSlot(new AnimatedSprite[] {
                        Game.thirdTeamBodySprite, Game.thirdTeamHeadSprite,
                        Game.jumpSprite, Game.fallSprite, Game.slideSprite,
                        Game.thirdTeamWeaponSprite, Game.effectSprite,
                        Game.explosionSprite, Game.thirdTeamGraveSprite }, code,
                    x, y, team, flags, weapon);
            else return spawnInSlot(new AnimatedSprite[] {
                    Game.firstTeamBodySprite, Game.firstTeamHeadSprite,
                    Game.jumpSprite, Game.fallSprite, Game.slideSprite,
                    Game.firstTeamWeaponSprite, Game.effectSprite,
                    Game.explosionSprite, Game.firstTeamGraveSprite }, code, x,
                    y, team, flags, weapon);
        case 11:
            // Same pairing as code 10, rotated: type 1 gives the third team, another type the
            // first team, and no special mode the second team.
            if (Game.specialMode) if (Game.specialModeType == 1) return spawnInSlot(new AnimatedSprite[] {
                    Game.thirdTeamBodySprite, Game.thirdTeamHeadSprite,
                    Game.jumpSprite, Game.fallSprite, Game.slideSprite,
                    Game.thirdTeamWeaponSprite, Game.effectSprite,
                    Game.explosionSprite, Game.thirdTeamGraveSprite }, code,
                    x, y, team, flags, weapon);
            else return spawnInSlot(new AnimatedSprite[] {
                        Game.firstTeamBodySprite, Game.firstTeamHeadSprite,
                        Game.jumpSprite, Game.fallSprite, Game.slideSprite,
                        Game.firstTeamWeaponSprite, Game.effectSprite,
                        Game.explosionSprite, Game.firstTeamGraveSprite }, code,
                    x, y, team, flags, weapon);
            else return spawnInSlot(new AnimatedSprite[] {
                    Game.secondTeamBodySprite, Game.secondTeamHeadSprite,
                    Game.jumpSprite, Game.fallSprite, Game.slideSprite,
                    Game.secondTeamWeaponSprite, Game.effectSprite,
                    Game.explosionSprite, Game.secondTeamGraveSprite }, code,
                    x, y, team, flags, weapon);
        case 12:
            return spawnInSlot(new AnimatedSprite[] { Game.thirdTeamBodySprite,
                    Game.thirdTeamHeadSprite, Game.jumpSprite, Game.fallSprite,
                    Game.slideSprite, Game.thirdTeamWeaponSprite,
                    Game.effectSprite, Game.explosionSprite,
                    Game.thirdTeamGraveSprite }, code, x, y, team, flags,
                    weapon);
        }
        return false;
    }

    public boolean spawnDefault(int code, int x, int y, int team, int flags) {
        return spawnByCode(code, x, y, team, flags, 0);
    }

    /**
     * Inactive entries stay in their slots and are skipped, not removed.
     */
    public void updateAll() {
        for (cursor = 0; cursor < slotCount; cursor++)
            if (slots[cursor].isActive()) {
                slots[cursor].update();
                try {
                    if (Game.soundEnabled || Game.vibrationEnabled) {
                    }
                } catch (Exception e) {
                }
            }
    }

    public void blastAll(int x, int y, int power) {
        // While the game is frozen, a blast reaches no one unless forceMove is set.
        if (Game.frozen && !Game.forceMove) return;
        for (cursor = 0; cursor < slotCount; cursor++)
            if (slots[cursor].isActive()) slots[cursor].blastAt(x, y, power);
    }

    public void drawAll(Graphics g, int cameraX, int cameraY) {
        for (cursor = 0; cursor < slotCount; cursor++)
            if (slots[cursor].isActive()) slots[cursor].render(g, cameraX,
                    cameraY);
    }

    /**
     * Counts active entries whose team value is positive and not 2 and that cover the point,
     * keeping the total in queueCount. An exception from one entry is printed, that entry goes
     * uncounted, and the walk continues.
     */
    public int countHits(int x, int y) {
        queueCount = 0;
        for (cursor = 0; cursor < slotCount; cursor++)
            if (slots[cursor].isActive() && slots[cursor].getTeam() != 2
                    && slots[cursor].getTeam() > 0) try {
                currentSprite = slots[cursor].getSprite();
                // Entries without a sprite are tested with inRange instead of a sprite area.
                if (currentSprite != null) {
                    if (currentSprite.contains(x, y, false)) queueCount++;
                } else if (slots[cursor].inRange(x, y)) queueCount++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        return queueCount;
    }

    /**
     * Returns the first entry with the id, whether active or not, or null.
     */
    public Entity findSlotById(int id) {
        for (cursor = 0; cursor < slotCount; cursor++)
            if (id == slots[cursor].getId()) return slots[cursor];
        return null;
    }

    /**
     * Releases and drops every filled slot, then starts a fresh array and marks all pool entries
     * free. The inner try stops one failing release from skipping the rest.
     */
    public void clearAll() {
        try {
            for (cursor = 0; cursor < slotCount; cursor++) {
                try {
                    slots[cursor].release();
                } catch (Exception e) {
                }
                slots[cursor] = null;
            }
        } catch (Exception e) {
        }
        slots = new Entity[32];
        slotCount = 0;
        for (int i = 0; i < slotInUse.length; i++)
            slotInUse[i] = false;
    }

    /**
     * Hands out the first free pool entry, passing it the id and its own pool index.
     */
    public Entity allocSprite(int id) {
        for (cursor = 0; cursor < 10; cursor++)
            if (!slotInUse[cursor]) {
                spritePool[cursor].allocate(id, cursor, 0);
                slotInUse[cursor] = true;
                return spritePool[cursor];
            }
        // pool exhausted: reuse the first entry
        spritePool[0].allocate(id, 0, 0);
        slotInUse[0] = true;
        return spritePool[0];
    }
}
