/*
 * Loads a .map resource into tile layers, a walkability grid, three sprite layers, pixel layers
 * and actors, and paints the scene each frame. loadMap opens the stream and readMap reads its
 * sections in a fixed order. clear frees images and reload rebuilds them from the same resources,
 * taking variant bytes in the same order through variantIndex. Tiles are painted into a ring
 * buffer one tile larger than the screen: updateViewport adds only newly exposed strips and
 * paintTiles copies the view out in up to four pieces. Actors and middle sprites are merged by
 * bottom edge into drawList, which is rebuilt only when mobileDirty is set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMap extends ImageCache {
	/**
	 * Tile counts across and down, read from the map file; mapWidth and mapHeight are these times
	 * tileSize.
	 */
	public int gridCols;
	public int gridRows;

	/**
	 * Number of stacked tile layers; tiles, drawTileRange, clear and reload all loop over this
	 * many.
	 */
	public int tileLayerCount;

	/**
	 * Off-screen ring buffer of tile images sized by createBuffer; the tile at column c and row r
	 * lives at (c mod buffer columns, r mod buffer rows), so scrolling repaints only the newly
	 * exposed strip.
	 */
	private Image buffer;

	/**
	 * Overlay animation created once by createBuffer and drawn every frame at the HUD timer
	 * position; clear releases it.
	 */
	private AnimatedSprite effect;

	private Graphics bufferGraphics;
	/**
	 * Indexed [layer][row][column]; an entry is null where the file gave a negative tile index.
	 * clear drops only the images and keeps the indexes, so reload can restore them.
	 */
	private ImageItem[][][] tiles;

	/**
	 * Shared by every map; readTileGrid overwrites it from each file, and every pixel-to-tile
	 * conversion in this class divides or multiplies by it.
	 */
	public static int tileSize = 16;

	public int mapWidth;
	public int mapHeight;

	/**
	 * Only emptied here, in readMap.
	 */
	public Vector pendingDraws = new Vector(10, 10);

	/**
	 * Indexed [row][column] but read from the file column by column; isWalkable and isFreeCell
	 * bound-check against it.
	 */
	public boolean[][] walkable;
	public String mapName;
	public GameEngine engine;
	/**
	 * readMap always sets this to an empty array; drawLayers draws it between the back sprites and
	 * the actors.
	 */
	public Entity[] extraSprites;
	/**
	 * Back, middle and front sprite layers from the map file; middle sprites are drawn interleaved
	 * with actors by depth, so addSprite and removeSprite keep each array sorted by bottom edge.
	 */
	public Entity[] backSprites;
	public Entity[] midSprites;
	public Entity[] frontSprites;

	/**
	 * Chain of actors linked through MoveableBlock.partner from head; holds the players and every
	 * actor created by readActors.
	 */
	public RoleList actors = new RoleList();
	public Vector visibleBest = new Vector(4, 4);
	/**
	 * Animated back and middle sprites whose clip has an attack box (interactives) or a body box
	 * (obstacles), collected by readTileGrid; front sprites are never added.
	 */
	public Vector interactives = new Vector(8, 8);
	public Vector obstacles = new Vector(8, 8);

	/**
	 * Index 0 is the entrance and 1 the exit set by setDialog; onClick reacts only to the exit.
	 */
	public Slot[] slots = new Slot[2];

	/**
	 * Pixel layers read after the stage entries; drawPixelLayers draws those with tiled set before
	 * the tiles and the rest last.
	 */
	public ScrollLayer[] layers;

	/**
	 * When set, drawLayers paints only effect frames and visible actors, skipping tiles, sprite
	 * layers and overlays.
	 */
	public boolean isPaused;

	/**
	 * Static gate for onClick: clicks on the exit slot do nothing until it is set.
	 */
	public static boolean exitOpen = false;
	/**
	 * Row of variants used for every image load; nothing in this class changes it from 0.
	 */
	private int aliasCursor = 0;

	/**
	 * Cursor into the variants row. Each atlas and each Decoration load takes the next byte, so
	 * readTileGrid and reload must load in the same order to give each resource the same variant.
	 */
	private int variantIndex;

	/**
	 * Set by clear and cleared by reload, so calling reload without a preceding clear returns at
	 * once.
	 */
	public boolean needsReload;

	/**
	 * Fill colour behind everything; readActors resets it to 0 and readLayers then reads it from
	 * the file.
	 */
	public int backgroundColor = 0;

	public byte[][] variants;

	private String[] resources;

	/**
	 * Top-left corner of the view in map pixels, clamped by updateViewport and updateVisibleTiles
	 * to at most mapWidth - screenWidth and mapHeight - screenHeight.
	 */
	public int cameraLeft;

	public int cameraTop;
	/**
	 * Inclusive tile range (startCol..endCol, startRow..endRow) currently painted into buffer;
	 * updateViewport compares the new range against it to find exposed strips.
	 */
	private int startCol;
	private int startRow;

	/**
	 * Set by setCamera; drawLayers then runs updateViewport once before painting tiles and clears
	 * it.
	 */
	public boolean cameraJustChanged;

	/**
	 * Buffer size in pixels: a multiple of tileSize and at least one tile larger than the screen.
	 */
	private int allowedWidth;

	private int allowedHeight;

	private int endCol;

	private int endRow;

	/**
	 * When true, drawActors re-sorts the actors, rebuilds drawList and clears this flag; otherwise
	 * it redraws drawList as cached.
	 */
	public boolean mobileDirty = true;

	/**
	 * Merged actor and middle-sprite draw order; only the first entityCount slots are valid.
	 */
	public Entity[] drawList;

	public int entityCount;

	/**
	 * Lets centerCameraOnPlayer run once; readMap sets it before each load.
	 */
	public boolean recenterCamera = true;

	public GameMap(GameEngine engine) {
		this.engine = engine;
	}

	/**
	 * Frees images but keeps the map structure, so reload can rebuild them. Tile images are nulled
	 * while ImageItem indexes stay, each sprite and actor gets afterTurn, the ImageCache parent is
	 * cleared, the overlay and pending attack effects are released, and needsReload is set.
	 */
	public void clear() {
		this.buffer = null;

		// tiles is null before the first map is read; the sprite arrays and actors are then not
		// touched either.
		if (this.tiles != null) {
			for (int m = 0; m < this.tileLayerCount; m++) {
				for (int q = 0; q < this.gridCols; q++) {
					for (int p = 0; p < this.gridRows; p++) {
						if (this.tiles[m][p][q] != null) {
							this.tiles[m][p][q].image = null;

						}
					}
				}
			}

			for (int b = 0; b < this.backSprites.length; b++) {
				this.backSprites[b].afterTurn();

			}

			for (int b = 0; b < this.midSprites.length; b++) {
				this.midSprites[b].afterTurn();

			}

			for (int b = 0; b < this.frontSprites.length; b++) {
				this.frontSprites[b].afterTurn();

			}

			for (MoveableBlock block = this.actors.head; block != null; block = block.partner) {
				block.afterTurn();

			}
		}

		super.clear();

		if (this.effect != null) {
			this.effect.release();
			this.effect = null;
		}

		// The update i--, i++ leaves i at 0, so each pass releases and removes the first element
		// until the vector is empty.
		for (int i = 0; i < this.engine.pendingResources.size(); i--, i++) {
			AttackEffect effect = (AttackEffect) this.engine.pendingResources.elementAt(i);
			effect.releaseEffect();
			this.engine.pendingResources.removeElementAt(i);

		}

		this.needsReload = true;
	}

	/**
	 * Clears, then drops every array and the actor list. actors ends null, and readMap calls
	 * actors.clear, so loadMap can't run on this instance again. A map must have been loaded
	 * first, since tiles, walkable and variants are dereferenced.
	 */
	public void dispose() {
		clear();

		for (int i = 0; i < this.tiles.length; i++) {
			this.tiles[i] = (ImageItem[][]) null;
		}

		this.tiles = (ImageItem[][][]) null;

		for (int m = 0; m < this.walkable.length; m++) {
			this.walkable[m] = null;

		}

		this.walkable = (boolean[][]) null;

		this.extraSprites = null;

		this.backSprites = null;

		this.midSprites = null;

		this.frontSprites = null;

		this.actors.clear();

		this.actors = null;

		this.slots = null;

		this.layers = null;

		for (int n = 0; n < this.variants.length; n++) {
			this.variants[n] = null;

		}

		this.variants = (byte[][]) null;
	}

	/**
	 * Rebuilds the images dropped by clear from the same resources and variant bytes, repaints the
	 * visible tile range, restores sprite and actor state and re-faces the players. variantIndex
	 * restarts at 0 so the atlases and then the Decorations take bytes in the order readTileGrid
	 * used.
	 */
	public void reload() {
		this.variantIndex = 0;
		if (!this.needsReload) {
			return;
		}

		Image[] atlases = new Image[this.resources.length];

		int[] endIndexes = new int[this.resources.length];

		int totalTiles = 0;

		for (int m = 0; m < this.resources.length; m++) {
			atlases[m] = Utils.loadImageVariant(new StringBuffer().append("/")
					.append(this.resources[m]).toString(),
					this.variants[this.aliasCursor][(this.variantIndex++)]);

			int tilesPerImage = atlases[m].getWidth() / getTileWidth() *
					(atlases[m].getHeight() / getTileHeight());

			// endIndexes keeps a running total, so atlas m owns cache indexes from endIndexes[m-1]
			// up to endIndexes[m]. Example: atlases of 64x32 and 32x32 with 16-pixel tiles give 8
			// and 4 tiles, endIndexes {8, 12} and a 12-slot cache.
			endIndexes[m] = (m == 0 ? tilesPerImage :
					endIndexes[(m - 1)] + tilesPerImage);

			totalTiles += tilesPerImage;
		}

		Image[] cache = new Image[ totalTiles];

		for (int i = 0; i < endIndexes.length; i++) {
			int atlasColumns = atlases[i].getWidth() / tileSize;

			int startIndex = i == 0 ? 0 : endIndexes[(i - 1)];

			for (int k = startIndex; k < endIndexes[i]; k++) {
				// Tiles are numbered row by row within an atlas. Continuing the example, index 9
				// falls in atlas 1 with local index 1 and 2 columns, so it is row 0, column 1, cut
				// from (16, 0).
				int row = (k - startIndex) / atlasColumns;
				int col = (k - startIndex) % atlasColumns;

				int srcX = col * tileSize;

				int srcY = row * tileSize;

				cache[k] = Image.createImage(atlases[i], srcX, srcY, tileSize, tileSize, 0);
			}

		}

		for (int m = 0; m < this.tileLayerCount; m++) {
			for (int q = 0; q < this.gridCols; q++) {
				for (int p = 0; p < this.gridRows; p++) {
					// Negative indexes mark empty cells, which readTileGrid left null; both cases
					// are skipped.
					if ((this.tiles[m][p][q] == null) || (this.tiles[m][p][q].index < 0)) {
						continue;
					}

					this.tiles[m][p][q].image = cache[this.tiles[m][p][q].index];
				}

			}

		}

		// Recreates the buffer if clear dropped it, and fills it black before updateVisibleTiles
		// repaints it.
		createBuffer();

		// Only the array slots are nulled; the ImageItems keep their images.
		for (int h = 0; h < cache.length; h++) {
			cache[h] = null;
		}

		// Decorations reload their image with the next variant byte; other sprites, and the actors
		// below, only reset their state.
		for (int b = 0; b < this.backSprites.length; b++) {
			if ((this.backSprites[b] instanceof Decoration)) {
				Decoration deco = (Decoration) this.backSprites[b];

				deco.image = load(deco.label, this.variants[this.aliasCursor][(this.variantIndex++)]);
			} else {
				this.backSprites[b].resetState();
			}

		}

		for (int m = 0; m < this.midSprites.length; m++) {
			if ((this.midSprites[m] instanceof Decoration)) {
				Decoration deco = (Decoration) this.midSprites[m];

				deco.image = load(deco.label, this.variants[this.aliasCursor][(this.variantIndex++)]);
			} else {
				this.midSprites[m].resetState();
			}

		}

		for (int n = 0; n < this.frontSprites.length; n++) {
			if ((this.frontSprites[n] instanceof Decoration)) {
				Decoration deco = (Decoration) this.frontSprites[n];

				deco.image = load(deco.label, this.variants[this.aliasCursor][(this.variantIndex++)]);
			} else {
				this.frontSprites[n].resetState();
			}

		}

		for (MoveableBlock block = this.actors.head; block != null; block = block.partner) {
			block.resetState();

		}

		// The third element of the stage position selects the starting direction. Values 0 to 3
		// map to one value for the current player and another for the other players; any other
		// value passes through for the current player and gives 0 for the rest.
		int stageFacing = this.engine.getStagePosition()[2];
		int facing;
		int facingPost;
		switch (stageFacing) {
			case 0:
				facing = 0;
				facingPost = 11;
				break;
			case 1:
				facing = 21;
				facingPost = 0;
				break;
			case 2:
				facing = 42;
				facingPost = 33;
				break;
			case 3:
				facing = 63;
				facingPost = 22;
				break;
			default:
				facing = stageFacing;
				facingPost = 0;
		}

		this.engine.getCurrentPlayer().setFacingIfAligned(facing);
		this.engine.getCurrentPlayer().setActive(true);
		if (this.engine.getCurrentPlayer().sprite != null) {
			this.engine.getCurrentPlayer().sprite.play(facing, 1);
		}

		// players may be null; each entry gets facingPost and restarts that clip.
		if (this.engine.players != null) {
			for (int i = 0; i < this.engine.players.length; i++) {
				this.engine.players[i].setFacingIfAligned(facingPost);
				if (this.engine.players[i].sprite != null) {
					this.engine.players[i].sprite.play(facingPost, 1);
				}
			}
		}

		// Runs last so the camera is clamped and the visible range painted into the fresh buffer;
		// needsReload is cleared only after that.
		updateVisibleTiles();
		this.needsReload = false;
	}

	/**
	 * path may lack the .map suffix; the suffix is added, the result stored in mapName and opened
	 * as a resource from the root. The progress counters reset to 0 and the screen repaints before
	 * reading starts.
	 */
	public void loadMap(String path, int heroCol, int heroRow, boolean isReinforcements) {
		this.variantIndex = 0;
		DataInputStream in;

		if (!path.endsWith(".map")) {
			path = new StringBuffer().append(path).append(".map").toString();
		}

		this.mapName = path;
		in = Utils.openResource(new StringBuffer().append("/").append(path).toString());
		GameCanvas.progress = 0;
		GameCanvas.progressTarget = 0;
		this.engine.host.repaintNow();

		// variants must exist before readMap, since readTileGrid takes a variant byte for every
		// atlas and Decoration.
		allocateTileData(path);
		readMap(in, heroCol, heroRow, isReinforcements);
		// readMap swallows IOException, so the stream is closed here once it returns; a failure to
		// close is ignored.
		try { in.close(); } catch (IOException e) {}
	}

	private void allocateTileData(String path) {
		// One row of 512 variant bytes; variantIndex walks along row aliasCursor, so one load may
		// take at most 512 atlases and Decorations in total.
		this.variants = new byte[1][512];
	}

	private void tickProgress() {
		// Repaints once for each step from progress up to progressTarget; it changes neither
		// counter itself.
		for (int step = GameCanvas.progress; step < GameCanvas.progressTarget; step++) {
			this.engine.host.repaintNow();
		}
	}

	/**
	 * The file sections are read in a fixed order: tile grid, actors (skipped for reinforcements),
	 * stage entries, then pixel layers and backgroundColor.
	 */
	private void readMap(DataInputStream in, int heroCol, int heroRow, boolean isReinforcements) {
		tickProgress();

		// Lists, caches and actors are emptied before reading so nothing from the previous map
		// survives; clear also sets needsReload.
		this.visibleBest.removeAllElements();

		this.interactives.removeAllElements();

		this.obstacles.removeAllElements();

		clear();
		tickProgress();

		this.pendingDraws.removeAllElements();

		this.actors.clear();
		tickProgress();
		try {
			readTileGrid(in);

			// Targets 96 to 99 mark the later sections; target 100 is set at the end even if an
			// IOException cut the read short.
			GameCanvas.progressTarget = 96;

			int activeIndex = 0;
			boolean heroInMap = false;

			tickProgress();
			// Reinforcements skip the actor data and count the hero as placed, so its position is
			// not reset from heroCol and heroRow below.
			if (isReinforcements) {
				heroInMap = true;

				skipBlock(in);
				skipRecords(in);
			} else {
				heroInMap = readActors(in);
			}
			tickProgress();

			GameCanvas.progressTarget = 97;
			tickProgress();

			// Stage entries are read past without being kept.
			byte stageCount = in.readByte();
			// extraSprites is left empty on every load.
			this.extraSprites = new Entity[0];
			for (int m = 0; m < stageCount; m++) {
				in.readUTF();
				in.readInt();
				in.readInt();
				in.readInt();
				in.readInt();
			}

			tickProgress();

			readLayers(in);

			GameCanvas.progressTarget = 98;
			if (!heroInMap) {
				// The hero is placed at the centre of its cell: heroCol 4 with 16-pixel tiles
				// gives x 72.
				this.engine.setPlayersPosition(heroCol * tileSize + tileSize / 2, heroRow * tileSize + tileSize / 2);
			}

			tickProgress();
			this.engine.resetPlayers();

			tickProgress();
			// Sized for every actor plus every middle sprite, the most drawActors can record.
			this.drawList = new Entity[this.actors.size + this.midSprites.length];
			this.mobileDirty = true;

			tickProgress();
			if (this.buffer == null) {
				createBuffer();
			}
			tickProgress();

			this.recenterCamera = true;
			// Reinforcements keep the current camera; recenterCamera stays set, so a later
			// centerCameraOnPlayer call still centres once.
			if (!isReinforcements) {
				centerCameraOnPlayer();
			}
			tickProgress();

			GameCanvas.progressTarget = 99;
			// Clamps the camera and paints the whole visible range into the buffer.
			updateVisibleTiles();

			tickProgress();
		} catch (IOException e) {
		}

		GameCanvas.progressTarget = 100;
	}

	private void readLayers(DataInputStream in) throws IOException {
		// Each ScrollLayer reads its own data from the stream; backgroundColor follows the last
		// one.
		byte count = in.readByte();
		this.layers = new ScrollLayer[count];
		for (int m = 0; m < count; m++) {
			this.layers[m] = new ScrollLayer(this);
			this.layers[m].load(in);
		}

		this.backgroundColor = in.readInt();
	}

	/**
	 * Steps over a counted list of records without keeping them: each is 12 bytes, a boolean, a
	 * string, 4 bytes and a boolean.
	 */
	private void skipRecords(DataInputStream in) throws IOException {
		int count = in.readInt();
		for (int m = 0; m < count; m++) {
			in.skip(12L);
			in.readBoolean();
			in.readUTF();
			in.skip(4L);
			in.readBoolean();
		}
	}

	private void skipBlock(DataInputStream in) throws IOException {
		// Skips count × 14 bytes, the size of one record as readActors reads it (three ints and
		// two bytes).
		in.skip(in.readInt() * 14);
	}

	/**
	 * Places the players and creates actors from count records of x, y, kind, move mode and
	 * facing, then prepares the stage. Returns true only if a record had the current player's
	 * kind.
	 */
	private boolean readActors(DataInputStream in) throws IOException {
		boolean heroInMap = false;

		this.engine.addPlayersTo(this.actors);

		int count = in.readInt();

		for (int m = 0; m < count; m++) {
			int x = in.readInt();

			int y = in.readInt();

			int kind = in.readInt();

			byte modality = in.readByte();

			byte facing = in.readByte();

			MoveableBlock block = null;
			// The record whose kind equals the current player's phase moves all players there
			// instead of creating a new actor.
			if (kind == this.engine.getCurrentPlayer().phase) {
				block = this.engine.getCurrentPlayer();
				this.engine.setPlayersPosition(x, y);

				heroInMap = true;
			} else {
				block = new MoveableBlock(kind, this.engine.getCurrentPlayer(), this.engine.pathFinder);
				this.actors.add(block);
			}

			block.setPosition(x, y);
			block.setMoveMode(modality);
			block.setFacing(facing);
		}

		this.engine.loadLayout();

		int[] stagePos = this.engine.getStagePosition();

		// Stage setup runs after the records; the current player then moves to the centre of the
		// stage cell, overriding any record position. Stage cell (3, 5) with 16-pixel tiles gives
		// (56, 88).
		this.engine.getCurrentPlayer().setPosition(stagePos[0] * tileSize + tileSize / 2, stagePos[1] * tileSize + tileSize / 2);

		this.engine.spawnMonsters();

		this.backgroundColor = 0;
		((Player) this.engine.getCurrentPlayer()).inBurst = false;

		if (this.engine.pendingDrops != null) {
			this.engine.pendingDrops.removeAllElements();
		}

		this.engine.activeMonsters.removeAllElements();

		// State 5 on the last map of mapSequence, 1 otherwise.
		this.engine.state = (GameEngine.stageIndex == GameEngine.mapSequence.length - 1 ? (byte) 5 : (byte) 1);

		this.engine.dialogStep = 0;

		this.engine.effects.items.removeAllElements();

		this.engine.noticeQueue.removeAllElements();
		if (GameEngine.tipsEnabled) {
			// Two tips per stage, at 2 × stageIndex and the row after it: stage 1 shows tips[2]
			// and tips[3]. No tips are queued when the first row is past the end of tips.
			int labelRow = GameEngine.stageIndex * 2;
			if (labelRow > this.engine.hud.tips.length - 1) {
				labelRow = -1;
			}

			if (labelRow >= 0) {
				MessagePanel st1 = new MessagePanel(this.engine.hud.tips[labelRow], 4);

				MessagePanel st2 = new MessagePanel(this.engine.hud.tips[(labelRow + 1)], 5);

				this.engine.noticeQueue.addElement(st1);
				this.engine.noticeQueue.addElement(st2);
			}
		}

		return heroInMap;
	}

	/**
	 * Reads the tile section in order: atlas names, a string read past, tile size, grid size,
	 * per-layer tile indexes, per-layer transforms, walkability, an optional arrow list read past,
	 * then the back, middle and front sprite lists.
	 */
	private void readTileGrid(DataInputStream in) {
		try {
			this.resources = new String[in.readByte()];
			for (int i = 0; i < this.resources.length; i++) {
				this.resources[i] = in.readUTF();
			}
			in.readUTF();

			int tileW = in.readInt();
			int tileH = in.readInt();
			// tileSize ends as the tile height and is used for both axes below; the tile counts
			// per atlas use tileW and tileH separately.
			tileSize = tileW;
			tileSize = tileH;

			Image[] atlases = new Image[this.resources.length];

			int[] endIndexes = new int[this.resources.length];

			int totalTiles = 0;

			for (int m = 0; m < this.resources.length; m++) {
				atlases[m] = Utils.loadImageVariant(new StringBuffer().append("/")
						.append(this.resources[m]).toString(),
						this.variants[this.aliasCursor][(this.variantIndex++)]);

				int tilesPerImage = atlases[m].getWidth() / tileW *
						(atlases[m].getHeight() / tileH);

				totalTiles += tilesPerImage;
				// endIndexes[m] is the running total, the exclusive end of atlas m's range in
				// cache.
				endIndexes[m] = totalTiles;
			}

			this.gridCols = in.readInt();
			this.gridRows = in.readInt();
			this.tileLayerCount = in.readByte();

			this.mapWidth = (tileSize * this.gridCols);
			this.mapHeight = (tileSize * this.gridRows);

			// Allocated [layer][row][column], though the file lists cells column by column, as the
			// loops below read them.
			this.tiles = new ImageItem[this.tileLayerCount][this.gridRows][this.gridCols];

			Image[] cache = new Image[totalTiles];

			for (int i = 0; i < endIndexes.length; i++) {
				int atlasColumns = atlases[i].getWidth() / tileSize;

				int startIndex = i == 0 ? 0 : endIndexes[(i - 1)];

				for (int k = startIndex; k < endIndexes[i]; k++) {
					int row = (k - startIndex) / atlasColumns;
					int col = (k - startIndex) % atlasColumns;

					int srcX = col * tileSize;

					int srcY = row * tileSize;

					cache[k] = Image.createImage(atlases[i], srcX, srcY, tileSize, tileSize, 0);
				}

			}

			for (int m = 0; m < this.tileLayerCount; m++) {
				for (int q = 0; q < this.gridCols; q++) {
					for (int p = 0; p < this.gridRows; p++) {
						// One int per cell; a negative index leaves the cell null.
						int idx = in.readInt();

						if (idx < 0) {
							continue;
						}

						this.tiles[m][p][q] = new ImageItem(cache[idx], idx);
					}
				}

			}

			// Nulling the slots does not free images; each ImageItem still holds its own.
			for (int h = 0; h < cache.length; h++) {
				cache[h] = null;
			}

			for (int m = 0; m < this.tileLayerCount; m++) {
				for (int q = 0; q < this.gridCols; q++) {
					for (int p = 0; p < this.gridRows; p++) {
						// One transform byte per cell, read for empty cells too so the stream
						// stays aligned.
						byte transform = in.readByte();
						if (this.tiles[m][p][q] != null) {
							this.tiles[m][p][q].setTransform(transform);
						}
					}
				}

			}

			this.walkable = new boolean[this.gridRows][this.gridCols];
			for (int m = 0; m < this.gridCols; m++) {
				for (int jj = 0; jj < this.gridRows; jj++) {
					this.walkable[jj][m] = in.readBoolean();
				}
			}

			// Arrow entries, three ints each, are read past.
			boolean hasArrows = in.readBoolean();

			if (hasArrows) {
				int arrowCount = in.readInt();

				for (int m = 0; m < arrowCount; m++) {
					in.readInt();
					in.readInt();
					in.readInt();
				}
			}

			int backCount = in.readInt();
			this.backSprites = null;

			this.backSprites = new Entity[backCount];

			for (int m = 0; m < backCount; m++) {
				// Each entry is either an animated clip (offset, clip name) or a Decoration
				// (transform byte, image label), followed in both cases by x, y, width, height and
				// priority.
				boolean isAnimated = in.readBoolean();

				Entity mr = null;
				if (isAnimated) {
					int offset = in.readInt();
					String clip = in.readUTF();

					AnimatedEffect sprite = new AnimatedEffect();
					sprite.setup(clip, offset);

					if (sprite.sprite.hasAttackBox(offset)) {
						this.interactives.addElement(sprite);
					}

					if (sprite.sprite.hasBodyBox(offset)) {
						this.obstacles.addElement(sprite);
					}

					mr = sprite;
				} else {
					Decoration decoration = new Decoration();
					decoration.setTransform(in.readByte());
					decoration.label = in.readUTF();
					decoration.image = load(decoration.label, this.variants[this.aliasCursor][(this.variantIndex++)]);

					mr = decoration;
				}

				((Entity) mr).phase = m;
				((Entity) mr).posX = in.readInt();
				((Entity) mr).posY = in.readInt();
				((Entity) mr).width = in.readInt();
				((Entity) mr).height = in.readInt();
				((Entity) mr).priority = in.readInt();

				// phase holds the entry's index within its layer.
				this.backSprites[m] = ((Entity) mr);

				// A nonzero priority also adds a moving copy to engine.effects through
				// addAnimatedSprite, with place 0 here, 1 for the middle layer and 2 for the
				// front.
				if (((Entity) mr).priority != 0) {
					addAnimatedSprite((AnimatedEffect) mr, 0);
				}

			}

			int middleCount = in.readInt();

			this.midSprites = null;

			this.midSprites = new Entity[middleCount];

			for (int m = 0; m < middleCount; m++) {
				Entity mr = null;

				boolean isAnimated = in.readBoolean();

				if (isAnimated) {
					int offset = in.readInt();
					String clip = in.readUTF();

					AnimatedEffect sprite = new AnimatedEffect();
					sprite.setup(clip, offset);

					if (sprite.sprite.hasAttackBox(offset)) {
						this.interactives.addElement(sprite);
					}

					if (sprite.sprite.hasBodyBox(offset)) {
						this.obstacles.addElement(sprite);
					}

					mr = sprite;
				} else {
					Decoration decoration = new Decoration();
					decoration.setTransform(in.readByte());
					decoration.label = in.readUTF();
					decoration.image = load(decoration.label, this.variants[this.aliasCursor][(this.variantIndex++)]);

					mr = decoration;
				}

				((Entity) mr).phase = m;
				((Entity) mr).posX = in.readInt();
				((Entity) mr).posY = in.readInt();
				((Entity) mr).width = in.readInt();
				((Entity) mr).height = in.readInt();
				((Entity) mr).priority = in.readInt();

				this.midSprites[m] = ((Entity) mr);

				if (((Entity) mr).priority != 0) {
					addAnimatedSprite((AnimatedEffect) mr, 1);
				}

			}

			int frontCount = in.readInt();

			this.frontSprites = null;

			this.frontSprites = new Entity[frontCount];

			for (int m = 0; m < frontCount; m++) {
				Entity mr = null;

				boolean isAnimated = in.readBoolean();

				if (isAnimated) {
					int offset = in.readInt();
					String clip = in.readUTF();

					AnimatedEffect sprite = new AnimatedEffect();
					sprite.setup(clip, offset);

					mr = sprite;
				} else {
					Decoration decoration = new Decoration();
					decoration.setTransform(in.readByte());
					decoration.label = in.readUTF();
					decoration.image = load(decoration.label, this.variants[this.aliasCursor][(this.variantIndex++)]);

					mr = decoration;
				}

				((Entity) mr).phase = m;
				((Entity) mr).posX = in.readInt();
				((Entity) mr).posY = in.readInt();
				((Entity) mr).width = in.readInt();
				((Entity) mr).height = in.readInt();
				((Entity) mr).priority = in.readInt();

				this.frontSprites[m] = ((Entity) mr);

				if (((Entity) mr).priority != 0) {
					addAnimatedSprite((AnimatedEffect) mr, 2);
				}

			}

		} catch (Throwable localThrowable) {
			throw rethrowUnchecked(localThrowable);
		}
	}

	/**
	 * Wraps the sprite's clip in a MovingSprite anchored at its left and bottom, with the sprite's
	 * priority and start frame, and adds it to the engine's effects; priority 0 adds nothing.
	 */
	private void addAnimatedSprite(AnimatedEffect sprite, int place) {
		if (sprite.priority == 0) {
			return;
		}

		MovingSprite ms = new MovingSprite(sprite.getLeft(), sprite.getBottom(), 0, 0, 0, 0, sprite.priority, 3, place, true, false, sprite.sprite, sprite.startFrame);

		this.engine.effects.addItem(ms, false);
	}

	/**
	 * Orders items in place by ascending getBottom, swapping any later item with a smaller bottom
	 * into slot j, so slot j ends with the smallest remaining; equal bottoms may change order.
	 * Example: bottoms 30, 10, 20 become 10, 30, 20 after j = 0, then 10, 20, 30.
	 */
	public void sortByDepth(Entity[] items) {
		for (int j = 0; j < items.length; j++) {
			for (int k = j + 1; k < items.length; k++) {
				Entity aa = items[j];
				Entity bb = items[k];

				if (aa.getBottom() > bb.getBottom()) {
					Entity hold = aa;
					items[j] = bb;
					items[k] = hold;
				}
			}
		}
	}

	/**
	 * Appends sp to layer 0 (back), 1 (middle) or 2 (front) by building a new array one longer,
	 * then sorts it by depth. A middle change also resizes drawList and sets mobileDirty so
	 * drawActors rebuilds the order.
	 */
	public void addSprite(Entity sp, int layer) {
		Entity[] curr = null;
		switch (layer) {
			case 0:
				curr = this.backSprites;
				break;
			case 1:
				curr = this.midSprites;
				break;
			case 2:
				curr = this.frontSprites;
		}

		Vector list = new Vector(curr.length + 1);

		for (int i = 0; i < curr.length; i++) {
			list.addElement(curr[i]);
		}

		list.addElement(sp);

		Entity[] final_ = null;

		final_ = new Entity[list.size()];
		list.copyInto(final_);

		switch (layer) {
			case 0:
				this.backSprites = final_;
				break;
			case 1:
				this.midSprites = final_;

				this.drawList = new Entity[this.actors.size + this.midSprites.length];
				this.mobileDirty = true;
				break;
			case 2:
				this.frontSprites = final_;
		}

		// Sorting runs after the field is replaced, but on the same array, so the field ends
		// sorted.
		sortByDepth(final_);
	}

	/**
	 * Rebuilds the layer without every entry equal to sp, calls afterTurn on sp and sorts the
	 * result; a middle change again resizes drawList and sets mobileDirty.
	 */
	public void removeSprite(Entity sp, int layer) {
		Entity[] curr = null;
		switch (layer) {
			case 0:
				curr = this.backSprites;
				break;
			case 1:
				curr = this.midSprites;
				break;
			case 2:
				curr = this.frontSprites;
		}

		Vector list = new Vector(curr.length - 1);

		for (int i = 0; i < curr.length; i++) {
			Entity m = curr[i];

			if (!m.equals(sp)) {
				list.addElement(m);
			}
		}

		sp.afterTurn();

		Entity[] final_ = null;

		final_ = new Entity[list.size()];
		list.copyInto(final_);

		switch (layer) {
			case 0:
				this.backSprites = final_;
				break;
			case 1:
				this.midSprites = final_;

				this.drawList = new Entity[this.actors.size + this.midSprites.length];
				this.mobileDirty = true;
				break;
			case 2:
				this.frontSprites = final_;
		}

		sortByDepth(final_);
	}

	/**
	 * Clamps the camera, then paints only tiles that entered the view since the last call. Columns
	 * endCol+1 to the new end are painted when the right edge moved right, or the new start to
	 * startCol-1 when the left edge moved left; rows follow the same rule. Example: with 16 buffer
	 * columns, endCol 15 growing to 16 paints column 16 into slot 0, over column 0, which has left
	 * the view.
	 */
	private final void updateViewport(int dx, int dy) {
		if (this.cameraLeft < 0) {
			this.cameraLeft = 0;
		}

		if (this.cameraTop < 0) {
			this.cameraTop = 0;
		}

		if (this.cameraLeft > this.mapWidth - GameConfig.screenWidth) {
			this.cameraLeft = (this.mapWidth - GameConfig.screenWidth);
		}

		if (this.cameraTop > this.mapHeight - GameConfig.screenHeight) {
			this.cameraTop = (this.mapHeight - GameConfig.screenHeight);
		}

		// Ranges are inclusive and the end comes from the far edge, so a tile-aligned view counts
		// one extra column and row, which the spare buffer tile holds.
		int newStartCol = this.cameraLeft / tileSize;
		int newStartRow = this.cameraTop / tileSize;
		int newEndCol = (this.cameraLeft + GameConfig.screenWidth) / tileSize;
		int newEndRow = (this.cameraTop + GameConfig.screenHeight) / tileSize;

		if ((newStartCol != this.startCol) || (newEndCol != this.endCol)) {
			if (newEndCol > this.endCol) {
				drawTileRange(this.endCol + 1, newStartRow, newEndCol, newEndRow);
			} else if (newStartCol < this.startCol) {
				drawTileRange(newStartCol, newStartRow, this.startCol - 1, newEndRow);
			}

			this.startCol = newStartCol;
			this.endCol = newEndCol;
		}

		if ((newStartRow != this.startRow) || (newEndRow != this.endRow)) {
			if (newEndRow > this.endRow) {
				drawTileRange(newStartCol, this.endRow + 1, newEndCol, newEndRow);
			} else if (newStartRow < this.startRow) {
				drawTileRange(newStartCol, newStartRow, newEndCol, this.startRow - 1);
			}

			this.startRow = newStartRow;
			this.endRow = newEndRow;
		}
	}

	/**
	 * Copies the view out of the ring buffer. The view's near and far edges modulo the buffer size
	 * show whether it wraps, and each wrapped axis splits the copy in two. Example: buffer 256
	 * wide, cameraLeft 200, screen 240: near edge 200, far edge 440 mod 256 = 184, so 56 pixels
	 * come from buffer x 200 to screen x 0, then 184 from buffer x 0 to screen x 56.
	 */
	private void paintTiles(Graphics g) {
		int reverseX = this.allowedWidth;
		int reverseY = this.allowedHeight;

		int possibleX = this.cameraLeft % reverseX;
		int possibleY = this.cameraTop % reverseY;
		int screenX = (this.cameraLeft + GameConfig.screenWidth) % reverseX;

		int screenY = (this.cameraTop + GameConfig.screenHeight) % reverseY;

		boolean xStraight = possibleX <= screenX;
		boolean yStraight = possibleY <= screenY;

		if ((xStraight) && (yStraight)) {
			clipDraw(g, possibleX, possibleY, GameConfig.screenWidth, GameConfig.screenHeight, 0, 0);
		} else if (yStraight) {
			int widthSplit1 = reverseX - possibleX;
			int widthSplit2 = screenX;

			clipDraw(g, possibleX, possibleY, widthSplit1, GameConfig.screenHeight, 0, 0);
			clipDraw(g, 0, possibleY, widthSplit2, GameConfig.screenHeight, widthSplit1, 0);
		} else if (xStraight) {
			int heightSplit1 = reverseY - possibleY;
			int heightSplit2 = screenY;

			clipDraw(g, possibleX, possibleY, GameConfig.screenWidth, heightSplit1, 0, 0);
			clipDraw(g, possibleX, 0, GameConfig.screenWidth, heightSplit2, 0, heightSplit1);
		} else {
			int widthSplit1 = reverseX - possibleX;
			int widthSplit2 = screenX;

			int heightSplit1 = reverseY - possibleY;
			int heightSplit2 = screenY;

			// Four pieces: top-left, top-right, bottom-left, bottom-right, each placed after the
			// widths and heights of the pieces before it.
			clipDraw(g, possibleX, possibleY, widthSplit1, heightSplit1, 0, 0);

			clipDraw(g, 0, possibleY, widthSplit2, heightSplit1, widthSplit1, 0);

			clipDraw(g, possibleX, 0, widthSplit1, heightSplit2, 0, 0 +
					heightSplit1);

			clipDraw(g, 0, 0, widthSplit2, heightSplit2, widthSplit1, heightSplit1);
		}
	}

	/**
	 * Draws buffer so that its pixel (sx, sy) lands at (dx, dy), limited to a w by h rectangle
	 * intersected with the current clip; the old clip is restored so later drawing is not cut off.
	 */
	private final void clipDraw(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
		int oldX = g.getClipX();

		int oldY = g.getClipY();

		int oldWidth = g.getClipWidth();
		int oldHeight = g.getClipHeight();

		g.clipRect(dx, dy, w, h);
		if (this.buffer != null) {
			g.drawImage(this.buffer, dx - sx, dy - sy, 0);
		}

		g.setClip(oldX, oldY, oldWidth, oldHeight);
	}

	/**
	 * Flags the move so the next drawLayers runs updateViewport before painting tiles.
	 */
	private void setCamera(int x, int y) {
		this.cameraLeft = x;
		this.cameraTop = y;
		this.cameraJustChanged = true;
	}

	/**
	 * Sizes the buffer to the screen rounded up to whole tiles plus one more tile. A 240 screen
	 * with 16-pixel tiles gives 256 (240 is a multiple, so one tile is added); a 250 screen gives
	 * 15 × 16 + 32 = 272. The image is created only while buffer is null, then cleared to opaque
	 * black.
	 */
	private final void createBuffer() {
		this.allowedWidth = GameConfig.screenWidth;
		this.allowedHeight = GameConfig.screenHeight;

		if (GameConfig.screenWidth % tileSize != 0) {
			int tilesWide = GameConfig.screenWidth / tileSize;
			this.allowedWidth = (tilesWide * tileSize + tileSize * 2);
		} else {
			this.allowedWidth += tileSize;
		}

		if (GameConfig.screenHeight % tileSize != 0) {
			int tilesTall = GameConfig.screenHeight / tileSize;
			this.allowedHeight = (tilesTall * tileSize + tileSize * 2);
		} else {
			this.allowedHeight += tileSize;
		}

		if (this.buffer == null) {
			this.buffer = Image.createImage(this.allowedWidth, this.allowedHeight);
			this.bufferGraphics = this.buffer.getGraphics();
		}

		this.bufferGraphics.setColor(-16777216);
		this.bufferGraphics.fillRect(0, 0, this.allowedWidth, this.allowedHeight);

		if (this.effect == null) {
			this.effect = new AnimatedSprite("/s09");
		}

	}

	/**
	 * Clamps the camera and repaints the full visible tile range into the buffer, resetting the
	 * range that updateViewport compares against; used after a load or reload, when the buffer
	 * holds nothing useful.
	 */
	private final void updateVisibleTiles() {
		if (this.cameraLeft < 0) {
			this.cameraLeft = 0;
		}

		if (this.cameraTop < 0) {
			this.cameraTop = 0;
		}

		if (this.cameraLeft > this.mapWidth - GameConfig.screenWidth) {
			this.cameraLeft = (this.mapWidth - GameConfig.screenWidth);
		}

		if (this.cameraTop > this.mapHeight - GameConfig.screenHeight) {
			this.cameraTop = (this.mapHeight - GameConfig.screenHeight);
		}

		this.startCol = (this.cameraLeft / tileSize);
		this.startRow = (this.cameraTop / tileSize);
		this.endCol = ((this.cameraLeft + GameConfig.screenWidth) / tileSize);
		this.endRow = ((this.cameraTop + GameConfig.screenHeight) / tileSize);

		drawTileRange(this.startCol, this.startRow, this.endCol, this.endRow);
	}

	/**
	 * Paints every layer's tiles in columns sc..ec and rows sr..er (inclusive, cut at the grid's
	 * far edge) into the buffer at wrapped slots; with 16 buffer columns, column 18 goes to x 32.
	 * Later layers draw over earlier ones.
	 */
	private final void drawTileRange(int sc, int sr, int ec, int er) {
		int copiesHorizontal = this.allowedWidth / tileSize;
		int copiesVertical = this.allowedHeight / tileSize;

		for (int m = 0; m < this.tileLayerCount; m++) {
			for (int q = sr; (q <= er) && (q < this.gridRows); q++) {
				for (int p = sc; (p <= ec) && (p < this.gridCols); p++) {
					int kx = p % copiesHorizontal * tileSize;
					int ky = q % copiesVertical * tileSize;

					if (this.tiles[m][q][p] != null) {
						this.tiles[m][q][p].draw(this.bufferGraphics, kx, ky);
					}
				}
			}
		}
	}

	/**
	 * Draws one frame with the map translated by (uCamX, uCamY); the translation is undone on both
	 * return paths. Order: background fill, lower pixel layers, tiles, effect frames, back
	 * sprites, extra sprites, actors merged with middle sprites, front sprites, overlays, then
	 * upper pixel layers on top.
	 */
	public void drawLayers(Graphics g, int uCamX, int uCamY, boolean onScreen) {
		g.setColor(this.backgroundColor);

		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

		g.translate(uCamX, uCamY);

		if (this.isPaused) {
			if (this.engine.players != null) {
				for (int m = 0; m < this.engine.players.length; m++) {
					if (this.engine.players[m].isActive()) {
						this.engine.players[m].paintEffectFrames(g, this.cameraLeft, this.cameraTop);
					}

				}

			}

			if (this.engine.monsters != null) {
				for (int m = 0; m < this.engine.monsters.length; m++) {
					if (this.engine.monsters[m].isActive()) {
						this.engine.monsters[m].paintEffectFrames(g, this.cameraLeft, this.cameraTop);
					}

				}

			}

			for (MoveableBlock block = this.actors.head; block != null; block = block.partner) {
				if (isVisibleActor(block.posX, block.posY, block.width, block.height)) {
					block.render(g, this.cameraLeft, this.cameraTop);
				}

			}

			g.translate(-uCamX, -uCamY);
			return;
		}

		// Pixel layers with tiled true go under the tiles and the rest go over everything else.
		drawPixelLayers(g, true);

		// Tiles newly exposed by a camera move are painted into the buffer before it is copied
		// out.
		if (this.cameraJustChanged) {
			updateViewport(0, 0);
			paintTiles(g);
			this.cameraJustChanged = false;
		} else {
			paintTiles(g);
		}

		if (this.engine.players != null) {
			for (int m = 0; m < this.engine.players.length; m++) {
				if (this.engine.players[m].isActive()) {
					this.engine.players[m].paintEffectFrames(g, this.cameraLeft, this.cameraTop);
				}

			}

		}

		if (this.engine.monsters != null) {
			for (int m = 0; m < this.engine.monsters.length; m++) {
				if (this.engine.monsters[m].isActive()) {
					this.engine.monsters[m].paintEffectFrames(g, this.cameraLeft, this.cameraTop);
				}

			}

		}

		drawSprites(this.backSprites, g, this.cameraLeft, this.cameraTop);

		drawSprites(this.extraSprites, g, this.cameraLeft, this.cameraTop);

		drawActors(this.actors, this.midSprites, g, this.cameraLeft,
				this.cameraTop, onScreen);

		drawSprites(this.frontSprites, g, this.cameraLeft, this.cameraTop);

		if (this.effect != null) {
			this.effect.play(0, -1);
			this.effect.draw(g, ScreenLayout.timerX, ScreenLayout.timerY);
		}

		// Finished attack effects are released and removed only while more than two remain; m--
		// revisits the slot the removal shifted into.
		for (int m = 0; m < this.engine.pendingResources.size(); m++) {
			AttackEffect e = (AttackEffect) this.engine.pendingResources.elementAt(m);
			e.update();
			e.draw(g);

			if ((e.isFinished()) && (this.engine.pendingResources.size() > 2)) {
				e.releaseEffect();
				this.engine.pendingResources.removeElement(e);
				m--;
			}

		}

		// Dead floating texts are removed after their last draw; f-- keeps the next one from being
		// skipped.
		for (int f = 0; f < this.engine.floatingTexts.size(); f++) {
			ScoreDigits s = (ScoreDigits) this.engine.floatingTexts.elementAt(f);
			s.update();
			s.render(g);

			if (!s.isAlive()) {
				this.engine.floatingTexts.removeElementAt(f);
				f--;
			}
		}

		// During a flash, the visible actors are drawn again above it.
		if (GameCanvas.flashCount > 0) {
			this.engine.host.drawFlash(g);

			for (MoveableBlock block = this.actors.head; block != null; block = block.partner) {
				if (isVisibleActor(block.posX, block.posY, block.width, block.height)) {
					block.render(g, this.cameraLeft, this.cameraTop);
				}

			}

		}

		drawPixelLayers(g, false);

		g.translate(-uCamX, -uCamY);
	}

	/**
	 * Draws, in array order, the layers whose tiled flag equals below.
	 */
	private void drawPixelLayers(Graphics g, boolean below) {
		for (int i = 0; i < this.layers.length; i++) {
			if (this.layers[i].tiled == below) {
				this.layers[i].draw(g);
			}
		}
	}

	private void drawSprites(Entity[] list, Graphics g, int camx, int camy) {
		for (int m = 0; m < list.length; m++) {
			list[m].render(g, camx, camy);
		}

	}

	/**
	 * With mobileDirty set, sorts the actor chain and merges it with sprites (ascending bottom
	 * after sortByDepth) while drawing, recording the order in drawList. Otherwise redraws the
	 * first entityCount entries of drawList. Actors are culled with isVisibleActor and sprites
	 * with isVisibleSprite.
	 */
	private void drawActors(RoleList actors, Entity[] sprites, Graphics g, int camx, int camy, boolean inCamera) {
		if (this.mobileDirty) {
			if (this.drawList.length != this.actors.size + sprites.length) {
				this.drawList = new Entity[this.actors.size + sprites.length];
			}

			actors.sort();
			this.mobileDirty = false;

			this.entityCount = 0;

			MoveableBlock block = actors.head;

			int bottom = 0;

			// drawList's length equals actors.size here, so a zero length means no actors and the
			// method returns.
			if ((sprites == null) || (sprites.length == 0)) {
				if (inCamera) {
					if (this.drawList.length == 0) {
						return;
					}

					this.drawList[this.entityCount] = block;
					this.entityCount += 1;

					if (isVisibleActor(block.posX, block.posY, block.width, block.height)) {
						block.render(g, camx, camy);
					}

					while (block.partner != null) {
						block = block.partner;
						this.drawList[this.entityCount] = block;
						this.entityCount += 1;

						if (isVisibleActor(block.posX, block.posY, block.width, block.height)) {
							block.render(g, camx, camy);
						}

					}

				}

			} else {
				for (int m = 0; m < sprites.length; m++) {
					Entity sprite = sprites[m];

					if (inCamera) {
						if (block != null) {
							bottom = block.getBottom();

							// Merge step: an actor whose bottom is smaller than the sprite's is
							// drawn first, then m-- retries the same sprite against the next
							// actor. Example: actor bottoms 40 and 90 with sprite bottoms 50 and
							// 60 give actor 40, sprite 50, sprite 60, actor 90.
							if (sprite.getBottom() > bottom) {
								this.drawList[this.entityCount] = block;
								this.entityCount += 1;

								if (isVisibleActor(block.posX, block.posY, block.width, block.height)) {
									block.render(g, camx, camy);
								}

								block = block.partner;

								m--;
							} else {
								this.drawList[this.entityCount] = sprite;
								this.entityCount += 1;

								if (isVisibleSprite(sprite.posX, sprite.posY, sprite.width, sprite.height)) {
									sprite.render(g, camx, camy);
								}

							}

						} else {
							this.drawList[this.entityCount] = sprite;
							this.entityCount += 1;

							if (isVisibleSprite(sprite.posX, sprite.posY, sprite.width, sprite.height)) {
								sprite.render(g, camx, camy);
							}

						}
					} else {
						// With inCamera false, actors are left out of drawList; only sprites are
						// recorded and drawn.
						this.drawList[this.entityCount] = sprite;
						this.entityCount += 1;

						if (isVisibleSprite(sprite.posX, sprite.posY, sprite.width, sprite.height)) {
							sprite.render(g, camx, camy);
						}
					}

				}

				// Actors deeper than every sprite are appended after the loop.
				if ((inCamera) &&
						(block != null)) {
					this.drawList[this.entityCount] = block;
					this.entityCount += 1;

					if (isVisibleActor(block.posX, block.posY, block.width, block.height)) {
						block.render(g, camx, camy);
					}

					while (block.partner != null) {
						block = block.partner;

						this.drawList[this.entityCount] = block;
						this.entityCount += 1;

						if (isVisibleActor(block.posX, block.posY, block.width, block.height)) {
							block.render(g, camx, camy);
						}

					}

				}

			}

		} else {
			for (int i = 0; i < this.entityCount; i++) {
				Entity e = this.drawList[i];

				if ((e instanceof MoveableBlock)) {
					if (isVisibleActor(e.posX, e.posY, e.width, e.height)) {
						e.render(g, camx, camy);
					}

				} else if (isVisibleSprite(e.posX, e.posY, e.width, e.height)) {
					e.render(g, camx, camy);
				}

			}

		}
	}

	/**
	 * Treats y as the actor's bottom edge: visible when the bottom is at or below the view's top
	 * and the top (y - h) is at or above the view's bottom.
	 */
	private boolean isVisibleActor(int x, int y, int w, int h) {
		if ((x + w >= this.cameraLeft) &&
				(x <= this.cameraLeft + GameConfig.screenWidth) && (y >= this.cameraTop)) {
			if (y - h <= this.cameraTop + GameConfig.screenHeight)
				return true;
		}
		return false;
	}

	/**
	 * Treats (x, y) as the top-left corner: visible when the rectangle touches the view on both
	 * axes, edges included.
	 */
	private boolean isVisibleSprite(int x, int y, int w, int h) {
		if ((x + w >= this.cameraLeft) &&
				(x <= this.cameraLeft + GameConfig.screenWidth) && (y + h >= this.cameraTop) &&
				(y <= this.cameraTop + GameConfig.screenHeight)) {
			return true;
		}
		return false;
	}

	/**
	 * A cell is free for block when it is block's own grid cell. Otherwise it must lie inside the
	 * grid, hold no other actor that can interact (by pixel position divided by tileSize), and be
	 * walkable. With a null block, no cell counts as its own.
	 */
	public boolean isFreeCell(MoveableBlock block, int c, int r) {
		if ((block != null) && (block.gridX == c) && (block.gridY == r)) {
			return true;
		}
		if ((c < 0) || (r < 0) || (c >= this.walkable[0].length) || (r >= this.walkable.length)) {
			return false;
		}

		for (MoveableBlock j = this.actors.head; j != null; j = j.partner) {
			if ((!j.canInteract()) || (j.equals(block)) ||
					(j.posX / tileSize != c) ||
					(j.posY / tileSize != r))
				continue;
			return false;
		}

		return this.walkable[r][c];
	}

	/**
	 * Out-of-grid cells are never walkable; walkable[0].length is the column count.
	 */
	public boolean isWalkable(int c, int r) {
		if ((c < 0) || (r < 0) || (c >= this.walkable[0].length) || (r >= this.walkable.length)) {
			return false;
		}

		return this.walkable[r][c];
	}

	public final int getTileWidth() {
		return tileSize;
	}

	public final int getTileHeight() {
		return tileSize;
	}

	public final int getRows() {
		return this.gridRows;
	}

	public final int getColumns() {
		return this.gridCols;
	}

	/**
	 * The map is drawn from the screen origin (GameEngine passes 0, 0 to drawLayers), so it has no
	 * centring margin and CameraCenter's centred-origin term is half the screen size alone.
	 */
	public final int getMapWidth() {
		return 0;
	}

	public final int getMapHeight() {
		return 0;
	}

	/**
	 * This runs only while recenterCamera is set and clears it, so the camera centres once per map
	 * load. Example: a hero at x 300 on a 240-wide screen gives 180, clamped to mapWidth - 240 and
	 * then to at least 0.
	 */
	public void centerCameraOnPlayer() {
		if (!this.recenterCamera) {
			return;
		}

		MoveableBlock hero = this.actors.findById(GameConfig.playerKind);

		int targetX = hero.posX - (GameConfig.screenWidth >> 1) > 0 ? hero.posX - (GameConfig.screenWidth >> 1) : 0;

		int targetY = hero.posY - (GameConfig.screenHeight >> 1) > 0 ? hero.posY - (GameConfig.screenHeight >> 1) : 0;

		targetX = targetX < this.mapWidth - GameConfig.screenWidth ? targetX : this.mapWidth - GameConfig.screenWidth;

		targetY = targetY < this.mapHeight - GameConfig.screenHeight ? targetY : this.mapHeight - GameConfig.screenHeight;

		setCamera(targetX > 0 ? targetX : 0, targetY > 0 ? targetY : 0);

		this.recenterCamera = false;
	}

	/**
	 * Stores the entrance (label, box, cell) in slot 0 and the exit (map name, box, cell) in slot
	 * 1; onClick starts the exit's map at its column and row.
	 */
	public void setDialog(String entranceLabel, Rect entranceBox, int entranceCol, int entranceRow, String exitMap, Rect exitBox, int exitCol, int exitRow) {
		this.slots[0] = new Slot(entranceLabel, entranceBox, entranceCol, entranceRow);
		this.slots[1] = new Slot(exitMap, exitBox, exitCol, exitRow);
	}

	/**
	 * Reacts only when the exit slot is set and exitOpen is true; the click is tested as a 1×1
	 * rectangle against the exit's icon. The stage index advances and the exit's map starts only
	 * if this is not the last map in mapSequence.
	 */
	public void onClick(int px, int py) {
		if ((this.slots == null) || (this.slots[1] == null) || (!exitOpen)) {
			return;
		}

		Slot ms = this.slots[1];

		if (ms.icon.contains(px, py, 1, 1) && GameEngine.stageIndex < GameEngine.mapSequence.length - 1) {
			GameEngine.stageIndex += 1;

			HudHelper.startBattleMap(this.engine.host, ms.label, ms.column, ms.row);
		}
	}

	/**
	 * Any actor change marks the depth order stale, so drawActors rebuilds it on the next frame.
	 */
	public void onActorChanged(MoveableBlock block, boolean died) {
		this.mobileDirty = true;
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable, checked or not,
		// propagates unchanged. The RuntimeException return type only lets a caller write throw
		// before the call, as readTileGrid does.
		throw (T) thrown;
	}
}
