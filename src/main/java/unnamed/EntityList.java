/*
 * Keeps the moving sprites in play and steps them once per update, then tests some of them against
 * the current player. Each update moves every item first. Items flagged reverse are reset when
 * they leave the map. Other items are removed from both the list and the tile map when they leave
 * or their animation stops. Only after that pass are items whose frameDelay is 3 hit-tested
 * against the current player. Adding with addToMap false skips the tile map, but removeItem always
 * removes from the tile map as well.
 */
package unnamed;

import java.util.Vector;

public class EntityList {
    public Vector items;
    public GameEngine world;

    public EntityList(GameEngine world) {
        this.items = new Vector();
        this.world = world;
    }

    /**
     * The item's frameCount is passed to the tile map on both add and remove, so it should not
     * change while the item is registered.
     */
    public void addItem(MovingSprite item, boolean addToMap) {
        if (addToMap) {
            this.world.tileMap.addSprite(item, item.frameCount);
        }

        this.items.addElement(item);
    }

    public void removeItem(MovingSprite item) {
        this.world.tileMap.removeSprite(item, item.frameCount);
        this.items.removeElement(item);
    }

    /**
     * Culling runs before hit tests, so a sprite that left the map or finished its animation this
     * frame can no longer hit.
     */
    public void update() {
        this.moveAndCull();

        for (int i = 0; i < this.items.size(); ++i) {
            MovingSprite item = (MovingSprite) this.items.elementAt(i);
            if (item.frameDelay == 3) {
                this.checkHit(item, this.world.getCurrentPlayer());
            }
        }

    }

    /**
     * The loop re-reads size() on every pass because removeItem shrinks the Vector during
     * iteration.
     */
    private void moveAndCull() {
        for (int i = 0; i < this.items.size(); ++i) {
            MovingSprite item = (MovingSprite) this.items.elementAt(i);

            item.step();
            // Reverse items are recycled through reset rather than removed, so they stay in the
            // list.
            if (item.reverse) {
                if (item.posX < 0 || item.posY < 0 || item.posX > this.world.tileMap.mapWidth || item.posY > this.world.tileMap.mapHeight) {
                    item.reset();
                }
            } else if (item.animation != null) {
                if (item.posX < 0 || item.posY < 0 || item.posX > this.world.tileMap.mapWidth || item.posY > this.world.tileMap.mapHeight || item.animation.isStopped()) {
                    this.removeItem(item);
                    // Removal shifts the next element down into slot i, and stepping back keeps it
                    // from being skipped.
                    --i;
                    if (item.parent != null) {
                        // Clearing the owner's isCharged flag marks that its projectile is gone.
                        item.parent.isCharged = false;
                    }
                }
            }
        }

    }

    /**
     * Assumes the target is a Player and the attacker a TweenSprite whose callback is a Monster.
     * Only target boxes of type 0 count, and the attacker's frameDelay must differ from the
     * target's team. Returns after the first hit, so one call applies at most one hit.
     */
    public void checkHit(MovingSprite attacker, MoveableBlock target) {
        // The target's boxes are fetched before the attacker null check, so target.sprite must
        // have a current frame even when the attacker is null.
        Rect[] targetBoxes = target.sprite.getCurrentFrame().getHitBoxes();
        if (attacker != null && attacker.animation != null) {
            Rect[] attackerBoxes = attacker.animation.getCurrentFrame().getHitBoxes();

            for (int i = 0; i < targetBoxes.length; ++i) {
                Rect targetBox = targetBoxes[i];

                for (int j = 0; j < attackerBoxes.length; ++j) {
                    Rect attackerBox = attackerBoxes[j];

                    // Box offsets are relative to each sprite's position, so both boxes are moved
                    // into map coordinates before the overlap test.
                    if (attacker.frameDelay != target.team && targetBox.type == 0 && Utils.rectsIntersect(attackerBox.x + attacker.posX, attackerBox.y + attacker.posY, attackerBox.width, attackerBox.height, targetBox.x + target.posX, targetBox.y + target.posY, targetBox.width, targetBox.height)) {
                        Player hero = (Player) target;
                        hero.engage((Monster) ((TweenSprite) attacker).getCallback());
                        if (attackerBox.type == 1) {
                            // A count of zero opens a new three-second window. For example, hits
                            // at 0 s, 1 s and 2 s give states 17, 17 and then 18, and the count
                            // drops back to 0.
                            if (hero.hitCount == 0) {
                                hero.lastHitTime = System.currentTimeMillis();
                            }

                            ++hero.hitCount;
                            // Three hits within three seconds escalate to the strong hit state.
                            if (!hero.inBurst) {
                                if (System.currentTimeMillis() - hero.lastHitTime < 3000L) {
                                    if (hero.hitCount >= 3) {
                                        hero.setState(18);
                                        hero.hitCount = 0;
                                        hero.startHitFlash((byte) 1);
                                    } else {
                                        hero.setState(17);
                                        hero.startHitFlash((byte) 0);
                                    }
                                } else {
                                    hero.setState(17);
                                    hero.hitCount = 0;
                                    hero.startHitFlash((byte) 0);
                                }
                            } else if (System.currentTimeMillis() - hero.lastHitTime < 3000L) {
                                if (hero.hitCount >= 3) {
                                    hero.setState(18);
                                    hero.hitCount = 0;
                                    hero.startHitFlash((byte) 1);
                                }
                            } else {
                                hero.hitCount = 0;
                            }
                        } else if (attackerBox.type == 3) {
                            hero.setState(18);
                            hero.startHitFlash((byte) 1);
                        }

                        // A non-looping attacker is used up by a hit. A reverse one is reset, and
                        // otherwise its owner loses its charged flag. A looping attacker stays as
                        // it is and can hit again on later updates.
                        if (!attacker.loop) {
                            if (attacker.reverse) {
                                attacker.reset();
                            } else if (attacker.parent != null) {
                                attacker.parent.isCharged = false;
                            }
                        }

                        return;
                    }
                }
            }

        }
    }
}
