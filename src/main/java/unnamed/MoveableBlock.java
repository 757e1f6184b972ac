package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid-walking actor. Key presses and behaviours only queue pixels in pendingX and pendingY;
 * updatePosition drains them in steps of stepSize and runs the behaviour once nothing is pending.
 */
public class MoveableBlock extends Entity
{

	/**
	 * 每次移动的步伐大小。
	 */
	private int stepSize = 8;

	/**
	 * 移动方式，或行为。
	 */
	private int moveMode;

	/**
	 * 标志是否移动。
	 */
	protected boolean moved;

	/**
	 *  The next pending X position.
	 */
	public int pendingX;

	/**
	 * The next pending Y position.
	 */
	public int pendingY;

	/**
	 * X坐标除以格的大小。
	 */
	public int gridX;

	/**
	 * Y坐标除以格的大小。
	 * 
	 */
	public int gridY;

	/**
	 * 跟随的领导者角色。
	 */
	public MoveableBlock leader;

	/**
	 * 路径寻找器。
	 */
	public PathFinder pathFinder;

	public int[] path;

	/**
	 * 路径中的当前索引。
	 */
	public int pathIndex;

	/**
	 * 角色的标签
	 */
	public String label;

	public int team = 2;

	public MoveableBlock partner;

	public MoveableBlock sibling;

	/**
	 * 角色的动画精灵
	 */
	public AnimatedSprite sprite;

	public AnimatedSprite walkSprite;

	public AnimatedSprite idleSprite;

	/**
	 * The level-up effect.
	 */
	public AnimatedSprite effectSprite;

	public AnimatedSprite shadowSprite;

	public static Image[] healthBarImages = new Image[2];

	/**
	 * The ranged attack step, 1 to 4, that GameEngine.updateMonsters plays.
	 */
	public int attackStep;

	/**
	 * Recorded X positions of the trail, followed by the followers.
	 */
	public Vector trailXs;

	/**
	 * Recorded Y positions of the trail, followed by the followers.
	 */
	public Vector trailYs;

	/**
	 * Whether the trail is recorded.
	 */
	public boolean recordTrail;

	private boolean interactive = true;

	/**
	 * Movement distance per key stroke.
	 */
	public int moveDistance;

	/**
	 * The chance to move in a random direction for the random mode.
	 */
	public int randomMoveChance = 10;

	public int scanRange;

	/**
	 * Range within which the leader's movement is repeated.
	 */
	public int closeRange;

	/**
	 * Whether the grid cell changed.
	 */
	public boolean gridChanged = true;

	/**
	 * The reference point for the wandering behaviour.
	 */
	protected int anchorX;

	/**
	 * The reference point for the wandering behaviour.
	 */
	protected int anchorY;

	/**
	 * Radius from the anchor of the wandering behaviour.
	 */
	protected int wanderRadius = 32;

	/**
	 * 角色的面对方向。
	 * 
	 * For kinds below 2:
	 * <ol>
	 * <li>0 -- Up</li>
	 * <li>21 -- Down</li>
	 * <li>42 -- Left</li>
	 * <li>63 -- Right</li>
	 * </ol>
	 * 
	 * Otherwise:
	 * 
	 * <ol>
	 * <li>0 -- Up</li>
	 * <li>11 -- Down</li>
	 * <li>22 -- Left</li>
	 * <li>33 -- Right</li>
	 * </ol>
	 */
	protected int facing;

	/**
	 * 
	 * 
	 * @param kind
	 *            The kind of the actor.
	 * @param leader
	 *            If the this actor need to follow an actor, this is the actor
	 *            for it to follow.
	 * @param pathFinder
	 *            Used for pathfinding.			 
	 */
	public MoveableBlock(int kind, MoveableBlock leader, PathFinder pathFinder)
	{
		// moveMode is still 0 here, so construction never turns on the leader's trail; call
		// setLeader again after setMoveMode(4).
		setLeader(leader);
		this.pathFinder = pathFinder;
		setKind(kind);
	}

	public void render(Graphics g, int cameraX, int cameraY)
	{
		if (this.isActive() == false)
		{
			return;
		}
		drawSprite(g, cameraX, cameraY);
	}

	public void setAttackStep(int i)
	{
		this.attackStep = i;
	}

	public void drawSprite(Graphics g, int cameraX, int cameraY)
	{
		if (this.sprite != null)
			sprite.draw(g, this.posX - cameraX, this.getBottom() - cameraY);
	}

	/**
	 * Always <i>false</i>.
	 */
	public boolean isBlocking(GameMap map)
	{
		return false;
	}

	public void updateFacingAnimation(GameMap map)
	{
		if (moved)
		{
			// The moving animation is the action right after the facing's standing action, so each
			// facing value and facing + 1 must form a pair in the sprite.
			sprite.play(facing + 1, -1);
		}
		else
		{
			sprite.play(facing, -1);
		}
	}

	/**
	 * Set the facing value, and update the sprite display.
	 * 
	 * @param facing
	 *            The facing value.
	 */
	public void setFacing(int facing)
	{
		this.facing = facing;
		sprite.play(facing, -1);
	}

	public void setFacingIfAligned(int newFacing)
	{
		// Ignored unless facing currently holds one of the plain direction values.
		if (isIdleFacing())
		{
			facing = newFacing;
		}
	}

	/**
	 * Test if the facing is one of the plain direction values.
	 * 
	 * @return <i>true</i> if the facing is one of 0, 21, 42 and 63 for kinds
	 *         below 2, otherwise one of 0, 11, 22 and 33.
	 */
	public boolean isIdleFacing()
	{
		boolean isAligned = false;
		// phase holds the kind given to setKind.
		if (phase < 2)
		{
			isAligned = facing == 0 || facing == 21 || facing == 42
					|| facing == 63;
		}
		else
		{
			isAligned = facing == 0 || facing == 11 || facing == 22
					|| facing == 33;
		}
		return isAligned;
	}

	public int getBottom()
	{
		return posY;
	}

	public void updatePosition(GameMap map)
	{
		moved = false;
		if (pendingX > 0)
		{
			// A pending amount that is not a multiple of the step is trimmed by its remainder
			// first. With step 8 and pendingX 20: moves 4, then 8, then 8.
			posX += pendingX % getStepSize() == 0 ? getStepSize() : pendingX
					% getStepSize();
			pendingX -= pendingX % getStepSize() == 0 ? getStepSize()
					: pendingX % getStepSize();
			moved = true;
		}
		else if (pendingX < 0)
		{
			posX -= pendingX % getStepSize() == 0 ? getStepSize() : pendingX
					% getStepSize();
			pendingX += pendingX % getStepSize() == 0 ? getStepSize()
					: pendingX % getStepSize();
			moved = true;
		}
		if (pendingY > 0)
		{
			posY += pendingY % getStepSize() == 0 ? getStepSize() : pendingY
					% getStepSize();
			map.onActorChanged(this, true);
			pendingY -= pendingY % getStepSize() == 0 ? getStepSize()
					: pendingY % getStepSize();
			moved = true;
		}
		else if (pendingY < 0)
		{
			posY -= pendingY % getStepSize() == 0 ? getStepSize() : pendingY
					% getStepSize();
			map.onActorChanged(this, false);
			pendingY += pendingY % getStepSize() == 0 ? getStepSize()
					: pendingY % getStepSize();
			moved = true;
		}

		if (moved)
		{
			if (recordTrail)
			{
				trailXs.addElement(new Integer(posX));
				trailYs.addElement(new Integer(posY));
				// The trail keeps at most tileSize / stepSize points; a 32-pixel tile with step 8
				// keeps the last 4 positions, so the oldest point lags about one tile.
				if (trailXs.size() > (GameMap.tileSize / getStepSize()))
				//当目录的个数大于一个格的大小除以stepSize时，清除目录开头
				{
					trailXs.removeElementAt(0);
					trailYs.removeElementAt(0);
				}
			}
			// Only the actor whose kind matches playerKind marks the camera for update.
			if (GameConfig.playerKind == phase)
			{
				map.recenterCamera = true;
			}
		}
		// The cell is updated before the behaviour runs, so gridChanged describes this frame's
		// move when followers read it.
		updateGridCell();
		// Behaviours act only when all pending movement is drained, so a new move never starts
		// halfway through a step.
		if (this.isStationary())
		//当前为站定的状态， 不是移动
		{
			updateBehaviour(map);
		}
		updateFacingAnimation(map);
		// While no dialog is shown, posY is never left below 25.
		if ((!GameMap.exitOpen) && posY < 25)
		{
			posY = 25;
		}
	}

	public boolean collidesWith(MoveableBlock other)
	{
		if (other.equals(this))
		{
			return false;
		}
		// True when the other actor shares this cell or stands in the cell this one faces.
		if (isCellAhead(other.gridX, other.gridY) || other.gridX == gridX
				&& other.gridY == gridY)
		{
			return true;
		}
		return false;
	}

	/**
	 * Test if a cell is just ahead.
	 */
	public boolean isCellAhead(int x, int y)
	{
		// The given cell is shifted back against the facing and compared with this cell. Facing 0
		// at (5,5): cell (5,4) gives true. Only 0, 21, 42 and 63 shift it; other values compare
		// the cell itself.
		if (facing == 0)
		{
			y += 1;
		}
		else if (facing == 21)
		{
			y -= 1;
		}
		else if (facing == 42)
		{
			x += 1;
		}
		else if (facing == 63)
		{
			x -= 1;
		}

		if (gridX == x && gridY == y)
		{
			return true;
		}
		return false;
	}

	public void drawLabel(Graphics g)
	{
		// The shift binds looser than the minus, so x = (screenWidth - textWidth) / 2 - 5. Width
		// 240 and text 60 give x 85 and box width 70, centred on 120.
		BorderPainter.drawFramedBox(g, BorderPainter.borderImage0,
				BorderPainter.borderImage1,
				(GameConfig.screenWidth - GameConfig.smallFont
						.stringWidth(label) >> 1) - 5, 0,
				GameConfig.smallFont.stringWidth(label) + 10,
				GameConfig.fontHeight + 10, 0x391511); // label text background
		g.setColor(0xfff5e29f); // label text foreground
		BorderPainter.drawText(g, label, GameConfig.screenWidth >> 1, 5,
				Graphics.TOP | Graphics.HCENTER);
	}

	public void setKind(int kind)
	{
		phase = kind;

		// Kind -1 keeps the old label and sprites.
		if (kind == -1)
			return;

		label = GameConfig.resourceEntries[kind].text;

		// Sprites are built only when null, so changing kind keeps the old sprites unless
		// afterTurn released them first.
		if (sprite == null)
		{
			sprite = new AnimatedSprite("/"
					+ GameConfig.resourceEntries[kind].hint);
			sprite.play(0, -1);
		}
		if (walkSprite == null)
		{
			walkSprite = new AnimatedSprite("/"
					+ GameConfig.resourceEntries[kind].hint);
		}
		if (idleSprite == null)
		{
			idleSprite = new AnimatedSprite("/"
					+ GameConfig.resourceEntries[kind].hint);
		}
		if (effectSprite == null)
		{
			effectSprite = new AnimatedSprite("/lvup");

		}
		// The corner images are static and shared by all actors; the first setKind loads them.
		if (healthBarImages[0] == null)
			healthBarImages[0] = Utils.loadImage("/c25");
		if (healthBarImages[1] == null)
			healthBarImages[1] = Utils.loadImage("/c26");
		updateSize();
	}

	public void updateSize()
	{
		// Width and height come from frame 0 of the sprite, so this needs a sprite.
		Rect r = sprite.getFrameBounds(0);
		width = r.width;
		height = r.height;
	}

	public boolean canInteract()
	{
		return isActive() && interactive;
	}

	public void clearTrail()
	{
		if (trailXs != null)
		{
			trailXs.removeAllElements();
			trailYs.removeAllElements();
		}
	}

	public void resetMovement()
	{
		pendingY = 0;
		pendingX = 0;
	}

	public void afterTurn()
	{
		// release the sprites and images
		if (shadowSprite != null)
		{
			shadowSprite.release();
			shadowSprite = null;
		}
		if (sprite != null)
		{
			sprite.release();
			sprite = null;
		}
		if (walkSprite != null)
		{
			walkSprite.release();
			walkSprite = null;
		}
		if (idleSprite != null)
		{
			idleSprite.release();
			idleSprite = null;
		}
		if (effectSprite != null)
		{
			effectSprite.release();
			effectSprite = null;
		}
		// Clears the shared corner images for every actor; the next setKind reloads them.
		for (int i = 0; i < healthBarImages.length; i++)
		{
			healthBarImages[i] = null;
		}
	}

	public void resetState()
	{
		setKind(phase);
	}

	/**
	 * Test if this actor is stationary.
	 * 
	 * @return <i>true</i> if this character is not currently moving.
	 */
	public boolean isStationary()
	{
		return pendingX == 0 && pendingY == 0;
	}

	/**
	 * Distance to another actor.
	 * 
	 * @param other
	 *            Another actor.
	 * @return The distance in pixels.
	 */
	public int distanceTo(MoveableBlock other)
	{
		return (int) Utils.sqrt((this.posX - other.posX) * (this.posX - other.posX)
				+ (this.posY - other.posY) * (this.posY - other.posY));
	}

	/**
	 * @return the stepSize
	 */
	public int getStepSize()
	{
		return stepSize;
	}

	/**
	 * Set the per-move step size, aligning the position to it and clearing
	 * the pending movement.
	 * 
	 * @param stepSize
	 *            the real move step size.
	 */
	public void setStepSize(int stepSize)
	{
		this.stepSize = stepSize;
		// Cuts the offset inside the tile down to a multiple of the step. posX 45, a 32-pixel tile
		// and step 8: offset 13, 13 % 8 = 5, posX becomes 40. Pending moves are cleared since they
		// may not match the new step.
		if ((posX % GameMap.tileSize) % this.stepSize != 0)
		{
			posX -= (posX % GameMap.tileSize) % this.stepSize;
		}
		if ((posY % GameMap.tileSize) % this.stepSize != 0)
		{
			posY -= (posY % GameMap.tileSize) % this.stepSize;
		}
		pendingY = pendingX = 0;
	}

	public void setLeader(MoveableBlock leader)
	{
		this.leader = leader;
		// mode 4 follows the leader's trail
		if (leader != null && moveMode == 4)
		{
			// New vectors replace any trail the leader had recorded.
			leader.trailXs = new Vector();
			leader.trailYs = new Vector();
			leader.recordTrail = true;
		}
	}

	/**
	 * 
	 * @param targetX
	 * @param targetY
	 */
	public void moveToCell(int targetX, int targetY)
	{
		// Takes pixel coordinates; moveRandom passes cell index times tileSize.
		pathFinder.findPath(this, targetX, targetY);
	}

	protected void clearPath()
	{
		path = null;
		pathIndex = 0;
	}

	/**
	 * Sets the movement behaviour and the movement distance that goes with it.
	 * 
	 * @param mode
	 *            The movement behaviour
	 */
	public void setMoveMode(int mode)
	{
		// A path from the old mode is dropped before switching.
		clearPath();
		this.moveMode = mode;
		switch (mode)
		{
		case 0:
			this.moveDistance = stepSize;
			break;
		case 1:
			this.moveDistance = GameMap.tileSize;
			this.scanRange = 8 * GameMap.tileSize;
			setAnchor(posX, posY);
			break;
		case 2:
			this.moveDistance = GameMap.tileSize;
			this.closeRange = GameMap.tileSize + 4;
			break;
		case 3:
			this.moveDistance = stepSize;
			break;
		case 5:
			this.moveDistance = GameMap.tileSize;
			setAnchor(posX, posY);
			break;
		// Mode 4 has no case, so moveDistance keeps its previous value.
		default:
			break;
		}
	}

	private void setAnchor(int x, int y)
	{
		this.anchorX = x;
		this.anchorY = y;
	}

	public void setPosition(int posX, int posY)
	{
		super.setPosition(posX, posY);
		if (trailXs != null)
		{
			trailXs.removeAllElements();
			trailYs.removeAllElements();
			trailXs.addElement(new Integer(posX));
			trailYs.addElement(new Integer(posY));
		}
		// The trail restarts at the new point and the anchor moves with it, so followers and
		// wandering do not refer to the old spot.
		setAnchor(posX, posY);
		updateGridCell();
	}

	protected void updateGridCell()
	{
		int x = this.posX / GameMap.tileSize;
		int y = this.posY / GameMap.tileSize;

		// gridChanged is true only on the update in which the cell changed.
		if (this.gridX == x && this.gridY == y)
		{
			this.gridChanged = false;
		}
		else
		{
			this.gridChanged = true;
			this.gridX = x;
			this.gridY = y;
		}
	}

	/**
	 * Turns the character up; if already facing up, the character moves up.
	 * 
	 * @param map
	 *            Used to test empty cells.
	 * @param sidestep
	 *            If set, a blocked character may sidestep to a neighbouring
	 *            column.
	 */
	public void moveUp(GameMap map, boolean sidestep)
	{
		// The first press only turns; moving needs the actor already facing up. Up is 0 for every
		// kind, so both branches match.
		if (phase < 2)
		{
			if (facing != 0)
			{
				this.facing = 0;
			}
			else
			{
				tryMoveUp(map, sidestep);
			}
		}
		else
		{
			if (facing != 0)
			{
				this.facing = 0;
			}
			else
			{
				tryMoveUp(map, sidestep);
			}
		}
	}

	/**
	 * Tries to move up by the movement distance. When the cell above is not
	 * free, the character may sidestep if the diagonal cell is free.
	 * 
	 * @param map
	 * @param sidestep
	 */
	public void tryMoveUp(GameMap map, boolean sidestep)
	{
		// get the cell coordinates
		int cellX = this.posX / GameMap.tileSize;
		int cellY = this.getBottom() / GameMap.tileSize;
		int playerX = this.posX % GameMap.tileSize;
		int playerY = this.getBottom() % GameMap.tileSize;

		// get the index of the character, the origin is (0, 0)

		if (cellY > 0) // 防止人物移出地图边界
		{
			// Crossing into the row above needs that cell free; moving inside the cell does not.
			// Nothing moves at all in row 0.
			if (playerY - moveDistance < 0) // move to grid line
			{
				if (map.isFreeCell(this, cellX, cellY - 1))
				{
					this.pendingY -= moveDistance;
				}
				else
				// objects blocking or charactor
				{
					if (sidestep)
					{
						// Sidesteps toward the nearer half of the cell; an offset exactly at the
						// half does not sidestep.
						if (playerX < (GameMap.tileSize >> 1) && cellX > 0
								&& map.isFreeCell(this, cellX - 1, cellY - 1))
						{
							this.pendingX -= moveDistance;
						}
						else if (playerX > (GameMap.tileSize >> 1)
								&& cellX < map.gridCols - 1
								&& map.isFreeCell(this, cellX + 1, cellY - 1))
						{
							this.pendingX += moveDistance;
						}
					}
				}
			}
			else // move on the line
			{
				this.pendingY -= moveDistance;
			}
		}
	}

	public void moveDown(GameMap map, boolean sidestep)
	{
		if (phase < 2)
		{
			if (facing != 21)
			{
				this.facing = 21;
			}
			else
			{
				tryMoveDown(map, sidestep);
			}
		}
		else
		{
			if (facing != 11)
			{
				this.facing = 11;
			}
			else
			{
				tryMoveDown(map, sidestep);
			}
		}
	}

	/**
	 * The actor tries to move down, using the same algorithm as
	 * {@link #tryMoveUp}.
	 * 
	 * @param map
	 *            Used for collision test.
	 * @param sidestep
	 *            Used to start the displacement movement.
	 */
	public void tryMoveDown(GameMap map, boolean sidestep)
	{
		// get the cell coordinates
		int cellX = this.posX / GameMap.tileSize;
		int cellY = this.getBottom() / GameMap.tileSize;
		int playerX = this.posX % GameMap.tileSize;
		int playerY = this.getBottom() % GameMap.tileSize;

		// get the index of the character, the origin is (0, 0)

		if (cellY < map.getRows()) // 判断是否在地图下边界内
		{
			// Same rule as moving up, mirrored: reaching the row boundary counts as crossing.
			if (playerY + moveDistance >= GameMap.tileSize) // 试着移动到行的分界线上
			{
				if (map.isFreeCell(this, cellX, cellY + 1))
				{
					this.pendingY += moveDistance;
				}
				else 
				{
					if (sidestep)
					{
						if (playerX < (GameMap.tileSize >> 1) && cellX > 0
								&& map.isFreeCell(this, cellX - 1, cellY + 1))
						{
							this.pendingX -= moveDistance;
						}
						else if (playerX > (GameMap.tileSize >> 1)
								&& cellX < map.gridCols - 1
								&& map.isFreeCell(this, cellX + 1, cellY + 1))
						{
							this.pendingX += moveDistance;
						}
					}
				}
			}
			else
				//转移到没到分界线之前就是在同一行
			{
				this.pendingY += moveDistance;
			}
		}
	}

	/**
	 * 决定是否向左转或向左移动角色.
	 * 
	 * @param map
	 * @param sidestep
	 */
	public void moveLeft(GameMap map, boolean sidestep)
	{
		if (phase < 2)
		{
			if (facing != 42)
			{
				this.facing = 42;
			}
			else
			{
				tryMoveLeft(map, sidestep);
			}
		}
		else
		{
			if (facing != 22)
			{
				this.facing = 22;
			}
			else
			{
				tryMoveLeft(map, sidestep);
			}
		}
	}

	/**
	 * The actor tries to move left, using the same algorithm as
	 * {@link #tryMoveUp}.
	 * 
	 * @param map
	 *            Used for collision test.
	 * @param sidestep
	 *            Used to start the displacement movement.
	 */
	public void tryMoveLeft(GameMap map, boolean sidestep)
	{
		// get the cell coordinates
		int cellX = this.posX / GameMap.tileSize;
		int cellY = this.getBottom() / GameMap.tileSize;
		int playerX = this.posX % GameMap.tileSize;
		int playerY = this.getBottom() % GameMap.tileSize;

		// get the index of the character, the origin is (0, 0)

		if (cellX > -1) // 判断是否在地图左边界内
		{
			if (playerX - moveDistance < 0) // 试着移动到列的分界线上
			{
				if (map.isFreeCell(this, cellX - 1, cellY))
				{
					this.pendingX -= moveDistance;
				}
				else 
				{
					if (sidestep)
					{
						if (playerY < (GameMap.tileSize >> 1) && cellY > 0
								&& map.isFreeCell(this, cellX - 1, cellY - 1))
						{
							this.pendingY -= moveDistance;
						}
						else if (playerY > (GameMap.tileSize >> 1)
								&& cellY < map.gridRows - 1
								&& map.isFreeCell(this, cellX - 1, cellY + 1))
						{
							this.pendingY += moveDistance;
						}
					}
				}
			}
			else
				//转移到没到分界线之前就是在同一列
			{
				// Moves inside the cell are skipped in column 0.
				if (cellX > 0)
				{
					this.pendingX -= moveDistance;
				}
			}
		}
	}

	/**
	 * 决定是否向右转或向右移动角色.
	 * 
	 * @param map
	 *            Used for collision test.
	 * @param sidestep
	 *            Used to start the displacement movement.
	 */
	public void moveRight(GameMap map, boolean sidestep)
	{
		if (phase < 2)
		{
			if (facing != 63)
			{
				this.facing = 63;
			}
			else
			{
				tryMoveRight(map, sidestep);
			}
		}
		else
		{
			if (facing != 33)
			{
				this.facing = 33;
			}
			else
			{
				tryMoveRight(map, sidestep);
			}
		}
	}

	/**
	 * The actor tries to move right, using the same algorithm as
	 * {@link #tryMoveUp}.
	 * 
	 * @param map
	 *            Used for collision test.
	 * @param sidestep
	 *            Used to start the displacement movement.
	 */
	public void tryMoveRight(GameMap map, boolean sidestep)
	{
		// get the cell coordinates
		int cellX = this.posX / GameMap.tileSize;
		int cellY = this.getBottom() / GameMap.tileSize;
		int playerX = this.posX % GameMap.tileSize;
		int playerY = this.getBottom() % GameMap.tileSize;

		// get the index of the character, the origin is (0, 0)

		if (cellX < map.getColumns()) // 判断是否在地图右边界内
		{
			if (playerX + moveDistance >= GameMap.tileSize) // 试着移动到列的分界线上
			{
				if (map.isFreeCell(this, cellX + 1, cellY))
				{
					this.pendingX += moveDistance;
				}
				else 
				{
					if (sidestep)
					{
						if (playerY < (GameMap.tileSize >> 1) && cellY > 0
								&& map.isFreeCell(this, cellX + 1, cellY - 1))
						{
							this.pendingY -= moveDistance;
						}
						else if (playerY > (GameMap.tileSize >> 1)
								&& cellY < map.gridRows - 1
								&& map.isFreeCell(this, cellX + 1, cellY + 1))
						{
							this.pendingY += moveDistance;
						}
					}
				}
			}
			else
				//转移到没到分界线之前就是在同一列
			{
				this.pendingX += moveDistance;
			}
		}
	}

	/**
	 * Change cell position manually.
	 * 
	 * @param map
	 *            Used to test collision.
	 */
	public void nudgeUp(GameMap map, int units, int toFacing)
	{
		clearPath();
		this.facing = toFacing;
		// Moves at once by units, bypassing pending steps; only the target cell is tested.
		// Vertical nudges mark mobileDirty, horizontal ones do not.
		if (map.isWalkable(this.posX / GameMap.tileSize,
				(this.getBottom() - units) / GameMap.tileSize))
		{
			this.posY -= units;
			map.mobileDirty = true;
		}
	}

	public void nudgeDown(GameMap map, int units, int toFacing)
	{
		clearPath();
		this.facing = toFacing;
		if (map.isWalkable(this.posX / GameMap.tileSize,
				(this.getBottom() + units) / GameMap.tileSize))
		{
			this.posY += units;
			map.mobileDirty = true;
		}
	}

	public void nudgeLeft(GameMap map, int units, int toFacing)
	{
		clearPath();
		this.facing = toFacing;
		if (map.isWalkable((this.posX - units) / GameMap.tileSize,
				this.getBottom() / GameMap.tileSize))
		{
			this.posX -= units;
		}
	}

	public void nudgeRight(GameMap map, int units, int toFacing)
	{
		clearPath();
		this.facing = toFacing;
		if (map.isWalkable((this.posX + units) / GameMap.tileSize,
				this.getBottom() / GameMap.tileSize))
		{
			this.posX += units;
		}
	}

	/**
	 * 根据预设的移动方式来更新角色行为。
	 * 
	 * @param map
	 *            Used to test free cells.
	 */
	public void updateBehaviour(GameMap map)
	{
		switch (this.moveMode)
		{
		case 0:
			// Runs only from updatePosition, when nothing is pending.
			if (!moved
					&& path != null
					&& pathIndex < path.length)
			{
				followPath(map);
			}
			break;
		case 1:
			if (!moved)
			{
				findPath(map);
			}
			break;
		case 2:
			if (!moved)
			{
				followLeader(map);
			}
			break;
		case 3:
			if (!moved)
			{
				if (path != null && pathIndex < path.length)
				{
					followPath(map);
					break;
				}
				moveRandom(map);
			}
			break;
		// Modes 4 and 5 act even when moved is set.
		case 4:
			followTrail(map);
			break;
		case 5:
			wander(map);
			break;
		default:
			break;
		}
	}

	/**
	 * Moves in a random direction within the radius around the anchor.
	 */
	protected void wander(GameMap map)
	{
		// Picks one of the values for kinds of 2 and above. For kinds below 2 the down, left and
		// right values differ, so those choices only turn the actor.
		this.facing = Utils.nextNonNegative() % 4; //返回随机数的绝对值%4
		switch (this.facing)
		{
		case 0:
			facing = 0;
			break;
		case 1:
			facing = 11;
			break;
		case 2:
			facing = 22;
			break;
		case 3:
			facing = 33;
			break;
		default:
		}
		switch (facing)
		{
		case 0:
			// The check runs before the move, so the radius can be passed by one move: anchor 100,
			// posY 70 gives 30 < 32 and still moves up.
			if (anchorY - posY < wanderRadius)
			//移动半径上限为wanderRadius
			{
				moveUp(map, true);
			}

			break;

		case 11:
			if (posY - anchorY < wanderRadius)
			{
				moveDown(map, true);
			}

			break;

		case 22:
			if (anchorX - posX < wanderRadius)
			{
				moveLeft(map, true);
			}

			break;

		case 33:
			if (posX - anchorX < wanderRadius)
			{
				moveRight(map, true);
			}

			break;

		default:
		}
	}

	public boolean hasPath()
	{
		if (path != null && pathIndex < path.length)
		{
			return true;
		}
		return false;
	}

	/**
	 * Finds paths to the free grid cells around the leader, in the order
	 * left, up, right, down, and takes the shortest one.
	 */
	private void findPath(GameMap map)
	{
		// Recomputes only when the leader changed cell or the path ran out.
		if (this.leader.gridChanged || !hasPath())
		{
			int baseGridX = this.leader.posX / GameMap.tileSize;
			int baseGridY = this.leader.posY / GameMap.tileSize;
			int candidateCount = 0;
			int[][] paths = new int[4][];

			// 寻找左边的路径
			if (map.isFreeCell(this, baseGridX - 1, baseGridY))
			{
				int[] path = pathFinder.findPath(this, leader.posX
						- GameMap.tileSize, leader.posY);
				if (path != null)
				{
					paths[candidateCount++] = path;
				}
			}

			// 寻找上面的路径
			if (map.isFreeCell(this, baseGridX, baseGridY - 1))
			{
				int[] path = pathFinder.findPath(this, leader.posX,
						leader.posY - GameMap.tileSize);
				if (path != null)
				{
					paths[candidateCount++] = path;
				}
			}

			// 寻找右边的路径
			if (map.isFreeCell(this, baseGridX + 1, baseGridY))
			{
				int[] path = pathFinder.findPath(this, leader.posX
						+ GameMap.tileSize, leader.posY);
				if (path != null)
				{
					paths[candidateCount++] = path;
				}
			}

			// 寻找下面的路线
			if (map.isFreeCell(this, baseGridX, baseGridY + 1))
			{
				int[] path = pathFinder.findPath(this, leader.posX,
						leader.posY + GameMap.tileSize);
				if (path != null)
				{
					paths[candidateCount++] = path;
				}
			}

			// 取最短的路径
			int[] minPath = paths[0];
			// Ties keep the earlier candidate in left, up, right, down order. With no candidate,
			// paths[0] is null and the actor wanders.
			for (int i = 1; i < candidateCount; i++)
			{
				minPath = paths[i].length < minPath.length ? paths[i]
						: minPath;
			}
			paths = null;

			path = minPath;
		}

		if (path == null)
		{
			wander(map);
		}
		else if (pathIndex < path.length)
		{
			followPath(map);
		}
	}

	/**
	 * Advances one step along the path.
	 */
	private void followPath(GameMap map)
	{
		// An entry packs cell x in the low 16 bits and cell y in the high 16, aimed at the cell
		// centre. 0x00030005 with a 32-pixel tile gives (176, 112).
		int nextX = (path[pathIndex] & 0xFFFF) * GameMap.tileSize
				+ (GameMap.tileSize >> 1);
		int nextY = (path[pathIndex] >>> 16) * GameMap.tileSize
				+ (GameMap.tileSize >> 1);

		// Horizontal difference wins, so a diagonal target first turns the actor sideways.
		if (nextX > this.posX)
		{
			if (phase < 2)
			{
				//根据具体人物的正面动态图调整此处的常量！！！
				setFacingIfAligned(63);
			}
			else
			{
				setFacingIfAligned(33);
			}
		}
		else if (nextX < this.posX)
		{
			if (phase < 2)
			{
				setFacingIfAligned(42);
			}
			else
			{
				setFacingIfAligned(22);
			}
		}
		else if (nextY > this.posY)
		{
			if (phase < 2)
			{
				setFacingIfAligned(21);
			}
			else
			{
				setFacingIfAligned(11);
			}
		}
		else if (nextY < this.posY)
		{
			if (phase < 2)
			{
				setFacingIfAligned(0);
			}
			else
			{
				setFacingIfAligned(0);
			}
		}

		if (!map.isFreeCell(this, nextX / GameMap.tileSize,
				nextY / GameMap.tileSize))
		{
			// A blocked cell drops the whole path.
			path = null;
		}
		else
		{
			moved = true;
			this.pendingX = nextX - this.posX;
			this.pendingY = nextY - this.posY;
			pathIndex++;
		}
	}

	/**
	 * Follows the first recorded point of the leader's trail.
	 */
	private void followTrail(GameMap map)
	{
		// An empty trail leaves pending untouched; the oldest point is followed, so the follower
		// lags about one tile.
		if (leader.trailXs != null && leader.trailXs.size() == 0)
		{
			return;
		}
		this.pendingX = ((Integer) leader.trailXs.firstElement()).intValue()
				- this.posX;
		this.pendingY = ((Integer) leader.trailYs.firstElement()).intValue()
				- this.posY;

		if (pendingX > 0)
		{
			if (phase < 2)
			{
				//根据具体人物的正面动态图调整此处的常量！！！
				setFacingIfAligned(63);
			}
			else
			{
				setFacingIfAligned(33);
			}
		}
		else if (pendingX < 0)
		{
			if (phase < 2)
			{
				setFacingIfAligned(42);
			}
			else
			{
				setFacingIfAligned(22);
			}
		}
		else if (pendingY > 0)
		{
			if (phase < 2)
			{
				setFacingIfAligned(21);
			}
			else
			{
				setFacingIfAligned(11);
			}
		}
		else if (pendingY < 0)
		{
			if (phase < 2)
			{
				setFacingIfAligned(0);
			}
			else
			{
				setFacingIfAligned(0);
			}
		}
	}

	/**
	 * With the random move chance, heads for a random cell of the map.
	 */
	private void moveRandom(GameMap map)
	{
		if (!Utils.isRandomHit(randomMoveChance))
		{
			return;
		}
		// The target is the top-left pixel of a random cell.
		int targetX = Utils.nextInRange(0, map.gridCols) * GameMap.tileSize;
		int targetY = Utils.nextInRange(0, map.gridRows) * GameMap.tileSize;

		System.out.println("MoveableBlock.moveRandom()");
		moveToCell(targetX, targetY);
	}

	/**
	 * Repeats the leader's facing as a move when within the close range,
	 * otherwise moves randomly.
	 */
	private void followLeader(GameMap map)
	{
		if (Math.abs(posX - leader.posX) <= closeRange
				&& Math.abs(posY - leader.posY) <= closeRange)
		{
			// Only facings 0, 11, 22 and 33 are repeated; a leader facing 21, 42 or 63 makes no
			// move.
			switch (leader.getFacing())
			{
			case 0:
				moveUp(map, true);
				break;
			case 11:
				moveDown(map, true);
				break;
			case 22:
				moveLeft(map, true);
				break;
			case 33:
				moveRight(map, true);
				break;
			}
		}
		else
		{
			moveRandom(map);
		}
	}

	public int getFacing()
	{
		return facing;
	}
}
