/*
 * Runs the play screen of a tile-based platform game on a MIDP Graphics canvas. render() advances
 * the level timers, feeds the canvas key state into updatePlayer(), applies pickups and deadly
 * tiles, scores the end of a level and draws background, map, rabbits, wife, player and HUD, using
 * the deltaTime that updateTime() measures, so updateTime() must run before each render(). The
 * player, the rabbits (Monster) and the wife all read and rewrite one shared byte map, so tools,
 * pickups and the tile animation in drawLevel change what every mover meets on the next frame.
 * Player actions span several frames: startMove, useTool, pickUpOrDrop and updateTile set flags
 * such as moving, stepping, jumping or actionPending, and updatePlayer keeps calling movePlayer,
 * advanceStep, updateJump or updateAction until the flag clears. initMonsters must have allocated
 * the map and the rabbit pool before loadLevel reads a level, resets state, reloads the images and
 * places the rabbits.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen for the levels. It holds the tile map, the player, the roaming wife, up to ten
 * rabbits (Monster) and the HUD, and it loads and frees images around each level. Map cells are 16
 * px, stored row by row as one byte each, so a cell's index is col + row * mapWidth and a pixel
 * position maps to a cell by dividing by 16.
 */
public class LevelScreen {
   /**
    * Host object that supplies the canvas key state, sound, vibration, screen size and centre,
    * menu font and high-score table used throughout this class.
    */
   MainMIDlet midlet;
   /**
    * Set by initMonsters, which allocates the map and the rabbit pool only while this is false, so
    * repeated calls keep the same arrays.
    */
   public boolean initialized = false;
   /**
    * Strip of digit glyphs stacked one per row; drawNumber shows digit d by clipping to one glyph
    * and shifting the strip up d glyph heights. It serves the HUD lives, rabbits and timer fields
    * with smallDigitWidth by smallDigitHeight glyphs.
    */
   public Image smallDigits = null;
   public byte smallDigitWidth = 4;
   public byte smallDigitHeight = 7;
   /**
    * Larger digit strip laid out the same way, chosen by drawNumber style 1 for the HUD level
    * number.
    */
   public Image redDigits = null;
   public byte redDigitWidth = 9;
   public byte redDigitHeight = 10;
   /**
    * One image slot reused for the intro pictures, the title and the level background; each loader
    * clears it and runs the garbage collector before creating the next image.
    */
   public Image screenImage = null;
   /**
    * Milliseconds spent in drawIntro; at 3000 the second intro picture replaces the first, and at
    * 6000 the title loads and the game moves to the menu.
    */
   public long introTime = 0L;
   public byte introOffset = 95;
   /**
    * Running game score carried from level to level; render adds the level's points and bonuses
    * when a level is won and clamps the total to 0..65535.
    */
   public int score = 0;
   /**
    * Points earned on the current level; it can go negative because the end of overtime takes 500
    * off, and the result screen shows it in red when below zero.
    */
   public int levelPoints = 0;
   /**
    * Bonus from cutting the rabbit-release wait short with the open-gate key; updatePlayer
    * converts the remaining milliseconds into it.
    */
   public int timeBonus = 0;
   /**
    * 100 points per rabbit rescued beyond the level's quota, added by render when the level is
    * won.
    */
   public int rabbitBonus = 0;
   public Random random = new Random();
   /**
    * Cells drawn per row by drawLevel; it draws viewRows + 1 rows so a row cut by vertical
    * scrolling is still covered.
    */
   public int viewCols = 12;
   public int viewRows = 13;
   /**
    * The background image repeats every backgroundPeriodX px across and backgroundPeriodY px down;
    * drawBackground wraps its scroll offset by these periods and draws three copies side by side.
    */
   public int backgroundPeriodX = 128;
   public int backgroundPeriodY = 256;
   /**
    * Player pixels per frame. With stepFrames = 4 a walk or climb covers 4 * 4 = 16 px, one cell,
    * and fallMonster also uses it for rabbit falls.
    */
   public byte moveStep = 4;
   /**
    * Rabbit pixels per step; resetMonsters copies it into each Monster and jumpMonster uses it
    * directly.
    */
   public byte monsterStep = 2;
   /**
    * Pixels the player sprite is drawn lower when standing on grass or spikes; updateTile copies
    * it into yOffset.
    */
   public byte sinkDepth = 4;
   /**
    * Frames per player move; movePlayer, stepWithTool and the rope-top exit end a move when
    * frameCounter reaches it, and updateJump lasts twice as many ticks.
    */
   public byte stepFrames = 4;
   /**
    * The carried animal is drawn this many pixels above the player sprite.
    */
   public byte shadowOffset = 14;
   /**
    * Top of the HUD beam; the small digits sit hudLineGap px below it and the red level digits
    * hudRowY px below it, with each field at its own x.
    */
   public int hudY = 204;
   public int hudLevelX = 12;
   public int hudLineGap = 9;
   public int hudRowY = 7;
   /**
    * Lives left; a loss with 0 lives left ends the game through finishLevel, and the extra-life
    * pickup adds one.
    */
   public int livesLeft = 3;
   public int hudKeysX = 32;
   public int hudTimeX = 147;
   public int hudHeight = 16;
   /**
    * Last scroll offset drawBackground computed while the player was inside the scrolling band,
    * reused once the player is near the right or bottom edge so the background stops moving there.
    */
   public int cameraLastX = 0;
   public int cameraLastY = 0;
   /**
    * Map size in cells, read per level from LevelData.sizes; width * height must not exceed the
    * 1600-byte map array.
    */
   public int mapWidth = 10;
   public int mapHeight = 10;
   /**
    * Screen position of the player sprite this frame, set by drawLevel; rabbits, the wife and the
    * shot are drawn at their map position minus the player's position plus this offset.
    */
   public int cameraOffsetX = 0;
   public int cameraOffsetY = 0;
   /**
    * Player position in pixels from the map's top-left corner; the player's cell is (playerX / 16,
    * playerY / 16).
    */
   public int playerX = 0;
   public int playerY = 0;
   /**
    * Map index of the player's cell, recomputed at the top of drawLevel; logic that runs in
    * updatePlayer before the draw still sees the cell from the previous frame.
    */
   public int playerIndex = 0;
   /**
    * Rabbits still to bring home this level; checkMonsterTile lowers it at the home tile and stops
    * it at 0, and render fails the level when fewer rabbits are alive than this.
    */
   public int rabbitsRemaining = 10;
   /**
    * Starts at the level's rabbit count and drops with each rescue; 0 at the win means every
    * rabbit was saved and earns 250 level points.
    */
   public int rabbitCount = 0;
   /**
    * Starts at minus the quota and rises by one per rescue, so a positive value counts rescues
    * beyond the quota. For example, a quota of 5 and 7 rescues leave 2, worth 200 points of
    * rabbitBonus.
    */
   public int bonusMultiplier = 0;
   /**
    * Current level, 1..30; LevelData tables are indexed with level - 1, and levels from 16 on use
    * the second tile sheet and background.
    */
   public int level = 1;
   /**
    * Rabbits used on this level, read from LevelData.settings; only the first monsterCount entries
    * of monsters are reset, updated or drawn, so it must not exceed 10.
    */
   public int monsterCount = 0;
   /**
    * Milliseconds until the rabbits are released. While it is nonzero rabbits are neither drawn
    * nor moved and the wife does not aim at them; at 0 the gate tiles open and overtimeLeft starts
    * to count.
    */
   public long levelTimer = 30000L;
   /**
    * One byte per cell, row by row, holding a tile code; several codes are animation frames that
    * drawLevel rewrites in place each frame.
    */
   public byte[] map;
   /**
    * Fixed pool of 10 rabbits, allocated once by initMonsters and reset per level by
    * resetMonsters.
    */
   public LevelScreen.Monster[] monsters;
   public Image characterSheet = null;
   public Image toolSheet = null;
   public Image rabbitSheet = null;
   public Image tileSheet = null;
   public Image animalSheet = null;
   public Image beamImage = null;
   /**
    * True between loadLevel and the next drawLevel, so render does not update the player before
    * drawLevel has computed playerIndex on the new map.
    */
   public boolean firstFrame = true;
   /**
    * Hits the player can take from the wife's shot, 10 per hit.
    */
   public int energy = 100;
   /**
    * Bridge animation frame 0..2, stepped up when flipped is set and down otherwise, added to the
    * bridge columns of the tool sheet in drawLevel.
    */
   public byte flowerFrame = 0;
   public byte hintPhase = 0;
   public byte spinPhase = 0;
   /**
    * Two-frame cycle (0 and 1) for the frog tiles.
    */
   public byte swayFrame = 0;
   /**
    * Four-frame cycle 0..3; drawLevel halves it for the snail and the tool pickups, so those
    * change frame every two draws.
    */
   public byte spriteFrame = 0;
   /**
    * Ping-pong counter 0..5 driven by updateBlink; thorn tiles are drawn as 9 + fadeStep / 2, so
    * as 9, 10 or 11.
    */
   public byte fadeStep = 0;
   public byte spareCounter = 0;
   /**
    * Vertical draw offset of the player sprite: sinkDepth on grass or spikes, -4 during most of a
    * jump, 0 otherwise.
    */
   public byte yOffset = 0;
   /**
    * Ticks into the current jump, 0 up to stepFrames * 2.
    */
   public byte jumpTicks = 0;
   /**
    * What the player holds. While carryingBlock it is an animal-sheet column (0, 2, 5 or 6); while
    * grabbable it is a tool code from 32 to 60 that, minus 32, is the tool's column on the tool
    * sheet. itemTile turns it back into a map tile.
    */
   public byte carriedTile = 0;
   /**
    * Base column of the player's sprite on the character sheet; frameCounter is added to pick the
    * frame within a move.
    */
   public byte spriteIndex = 0;
   /**
    * Frame within the current move, 0 to stepFrames - 1; it also serves as the jump frame and the
    * death frame.
    */
   public byte frameCounter = 0;
   /**
    * Progress of a one-cell drop; advanceStep adds 2 per call, so the drop moves 8 px twice and
    * checks the next cell on the third call.
    */
   public byte stepCounter = 0;
   /**
    * One of the MOVE_* values: the current or last move. It also tells useTool which cell to act
    * on and toolFrameOffset which tool frame to draw.
    */
   public byte moveMode = 0;
   public byte facing = 0;
   /**
    * True while a tool action is active; updatePlayer then hands every frame to updateAction.
    */
   public boolean actionPending = false;
   /**
    * True while an animal is held overhead; it blocks climbing and jumping, selects the carry
    * walks 4 and 5, and makes a carried walk need free space above the target cell.
    */
   public boolean carryingBlock = false;
   public boolean jumping = false;
   public boolean moving = false;
   /**
    * True while anything is held; an animal also sets carryingBlock and a tool sets grabbable.
    */
   public boolean holdingBlock = false;
   public boolean blockAhead = false;
   /**
    * True when the held item is a tool, which the use-tool key can apply.
    */
   public boolean grabbable = false;
   /**
    * True while the player drops down one cell; set by updateTile and run by advanceStep.
    */
   public boolean stepping = false;
   /**
    * Set when the player drops into water; the drop still runs and checkLanding or render kills
    * the player afterwards.
    */
   public boolean hazardHit = false;
   public boolean waiting = false;
   /**
    * Direction of the fadeStep ping-pong: false counts up, true counts down.
    */
   public boolean fadingOut = false;
   /**
    * Set by the last bridge built: true for one built to the right, false to the left; it reverses
    * the direction of the bridge animation.
    */
   public boolean flipped = false;
   public LevelScreen.Wife wife = new LevelScreen.Wife();
   /**
    * Character-sheet columns where the wife's climb, right-walk and left-walk frames start; her
    * frame 0..3 is added to them.
    */
   public static final byte WIFE_SPRITE_CLIMB = 49;
   public static final byte WIFE_SPRITE_RIGHT = 53;
   public static final byte WIFE_SPRITE_LEFT = 57;
   /**
    * Map marker for the wife's start cell; loadLevel also accepts 71 and replaces both with empty
    * floor.
    */
   public static final byte TILE_WIFE_START = 70;
   public long overtimeLeft = 0L;
   public static final byte FACING_RIGHT = 0;
   public static final byte FACING_LEFT = 1;
   /**
    * MOVE_* values stored in moveMode. Modes 4 and 5 are walks while carrying an animal, 6 and 7
    * turn toward a side and step if free, and 8 and 9 jump two cells.
    */
   public static final byte MOVE_RIGHT = 0;
   public static final byte MOVE_LEFT = 1;
   public static final byte MOVE_UP = 2;
   public static final byte MOVE_DOWN = 3;
   public static final byte MOVE_CARRY_RIGHT = 4;
   public static final byte MOVE_CARRY_LEFT = 5;
   public static final byte MOVE_TURN_LEFT = 6;
   public static final byte MOVE_TURN_RIGHT = 7;
   public static final byte MOVE_JUMP_RIGHT = 8;
   public static final byte MOVE_JUMP_LEFT = 9;
   /**
    * Base columns on the character sheet. The walk, carry, jump, hammer and pick sets take frames
    * from frameCounter, 16 is the standing pose, 17 the death pose and 45 the climb pose.
    */
   public static final byte SPRITE_WALK_RIGHT = 0;
   public static final byte SPRITE_WALK_LEFT = 4;
   public static final byte SPRITE_CARRY_RIGHT = 8;
   public static final byte SPRITE_CARRY_LEFT = 12;
   public static final byte SPRITE_STAND = 16;
   public static final byte SPRITE_DYING = 17;
   public static final byte SPRITE_JUMP_RIGHT = 21;
   public static final byte SPRITE_JUMP_LEFT = 25;
   public static final byte SPRITE_HAMMER_RIGHT = 29;
   public static final byte SPRITE_HAMMER_LEFT = 33;
   public static final byte SPRITE_PICK_RIGHT = 37;
   public static final byte SPRITE_PICK_LEFT = 41;
   public static final byte SPRITE_CLIMB = 45;
   /**
    * Values used as Monster.spriteRow bases and counts: 0 walking right, 5 walking left or
    * falling, 11 dying, with six frames each.
    */
   public static final byte RABBIT_DIR_RIGHT = 0;
   public static final byte RABBIT_ROW_RIGHT = 0;
   public static final byte RABBIT_FRAMES = 6;
   public static final byte RABBIT_ROW_LEFT = 5;
   public static final byte RABBIT_FIRST_FRAME = 0;
   public static final byte RABBIT_ROW_DYING = 11;
   public static final byte RABBIT_STEPS = 8;
   public static final byte TILE_SIZE = 16;
   public static final byte RABBIT_SPAWN_DELAY = 5;
   public static final byte MAX_RABBITS = 10;
   public static final byte HALF_TILE = 8;
   /**
    * Empty floor. drawLevel paints nothing for it, every passability check lets movers through it,
    * an item picked up leaves it behind and an item can only be set down on it.
    */
   public static final byte TILE_EMPTY = 120;
   /**
    * Codes 0..2 are three frames of a tile that kills the player and rabbits and that the hammer
    * clears; 3..5 and 24 are water, 6..8 air, 9..11 thorns and 12..14 spikes, and drawLevel cycles
    * the 0..8 and 12..14 frames in place.
    */
   public static final byte TILE_FIRE = 0;
   public static final byte TILE_AIR = 6;
   public static final byte TILE_WALL = 15;
   public static final byte TILE_CRATE = 16;
   public static final byte TILE_PILLAR = 19;
   public static final byte TILE_PILLAR_TOP = 20;
   public static final byte TILE_LADDER = 17;
   public static final byte TILE_LADDER_TOP = 21;
   public static final byte TILE_LADDER_EXIT = 48;
   public static final byte TILE_LADDER_WALL = 18;
   public static final byte TILE_LADDER_DOWN = 22;
   public static final byte TILE_GRASS = 30;
   public static final byte TILE_GRASS_WALL = 31;
   public static final byte TILE_GRASS_EDGE = 32;
   public static final byte TILE_SPIKES = 12;
   /**
    * Tile 33 kills on contact through checkDeadlyTile, yet updateTile treats it as open space
    * below the player, so the player drops into it.
    */
   public static final byte TILE_TRAP = 33;
   public static final byte TILE_BRICK_LEFT = 38;
   public static final byte TILE_BRICK = 39;
   public static final byte TILE_BRICK_RIGHT = 40;
   public static final byte TILE_THORNS = 9;
   public static final byte TILE_WATER = 3;
   public static final byte TILE_WATER_WAVE = 4;
   public static final byte TILE_WATER_FOAM = 5;
   public static final byte TILE_WATER_DEEP = 24;
   public static final byte TILE_ROCK = 23;
   public static final byte TILE_ROCK_LEFT = 41;
   public static final byte TILE_ROCK_MIDDLE = 42;
   public static final byte TILE_ROCK_RIGHT = 43;
   public static final byte TILE_TREE_ROOT = 25;
   public static final byte TILE_TREE_TRUNK = 26;
   public static final byte TILE_TREE_TOP = 27;
   public static final byte TILE_TREE_LEFT = 28;
   public static final byte TILE_TREE_RIGHT = 29;
   /**
    * Rabbits start on the 46 cell, which drawLevel turns into 47 once levelTimer reaches 0.
    */
   public static final byte TILE_RABBIT_GATE_OPEN = 47;
   public static final byte TILE_RABBIT_GATE = 46;
   /**
    * A rabbit standing on tile 44 is rescued and removed from play by checkMonsterTile.
    */
   public static final byte TILE_HOME = 44;
   /**
    * Player start marker; loadLevel also accepts 69 and replaces both with empty floor.
    */
   public static final byte TILE_PLAYER_START = 68;
   /**
    * Liftable animals on the map are 72..77; the CARRY_* values are the animal-sheet columns held
    * in carriedTile for them.
    */
   public static final byte TILE_ANIMAL_RIGHT = 72;
   public static final byte TILE_ANIMAL_LEFT = 73;
   public static final byte TILE_BIRD = 74;
   public static final byte TILE_SNAIL = 75;
   public static final byte TILE_FROG_RIGHT = 76;
   public static final byte TILE_FROG_LEFT = 77;
   public static final byte CARRY_ANIMAL = 0;
   public static final byte CARRY_BIRD = 2;
   public static final byte CARRY_SNAIL = 6;
   public static final byte CARRY_FROG = 5;
   /**
    * Tool pickups on the map (93..107) and the TOOL_* codes held in carriedTile for them;
    * itemTile, swapHeldItem and pickUpOrDrop convert between the two.
    */
   public static final byte TILE_CUSHION = 102;
   public static final byte TILE_BRIDGE_KIT = 103;
   public static final byte TILE_ROPE_KIT = 104;
   /**
    * Rope pieces built by the rope kit: 34 and 35 are the top cell of a rope built to the right or
    * left, 90 the cells below it.
    */
   public static final byte TILE_ROPE = 90;
   public static final byte TILE_ROPE_TOP_RIGHT = 34;
   public static final byte TILE_ROPE_TOP_LEFT = 35;
   public static final byte TILE_ROPE_CUTTER = 93;
   public static final byte TILE_BRIDGE_CUTTER = 94;
   public static final byte TILE_SPRING = 105;
   public static final byte TILE_PICK = 106;
   public static final byte TILE_HAMMER = 107;
   public static final byte TILE_PEDESTAL = 108;
   /**
    * Bridge pieces built by the bridge kit across empty cells: end pieces 78 and 79, middle pieces
    * 80 and 81 for a one-cell bridge.
    */
   public static final byte TILE_BRIDGE_START = 78;
   public static final byte TILE_BRIDGE_END = 79;
   public static final byte TILE_BRIDGE = 80;
   public static final byte TILE_BRIDGE_SINGLE = 81;
   public static final byte TOOL_OFFSET_Y = 4;
   public static final byte TOOL_SPRING = 32;
   public static final byte TOOL_SHEET_BASE = 32;
   public static final byte TOOL_CUSHION = 34;
   public static final byte TOOL_HAMMER = 43;
   public static final byte TOOL_BRIDGE_CUTTER = 42;
   public static final byte TOOL_AXE = 40;
   public static final byte TOOL_SAW = 41;
   public static final byte TOOL_PICK = 45;
   public static final byte TOOL_ROPE_CUTTER = 60;
   public static final byte TOOL_ROPE_KIT = 59;
   public static final byte TOOL_BRIDGE_KIT = 56;
   public static final byte TOOL_BRIDGE_START_GFX = 47;
   public static final byte TOOL_BRIDGE_END_GFX = 53;
   public static final byte TOOL_BRIDGE_GFX = 50;
   public static final byte TOOL_BRIDGE_SINGLE_GFX = 56;
   /**
    * Pickups collected in render when the player stands on them: the clock adds a minute and the
    * extra life adds a life.
    */
   public static final byte TILE_EXTRA_LIFE = 112;
   public static final byte TILE_CLOCK = 111;
   public static final byte TOOL_LIFE = 64;
   public static final byte TOOL_CLOCK = 61;
   public static final byte CELL_SIZE = 16;
   public static final byte RABBIT_SPEED = 2;
   public static final byte SLOW_STEPS = 16;
   public static final byte BACKGROUND_TITLE = 0;
   public static final byte BACKGROUND_FIRST = 1;
   public static final byte BACKGROUND_SECOND = 2;
   /**
    * Number of levels; winning level 30 ends the game with the congratulations screen.
    */
   public static final byte LEVEL_COUNT = 30;
   /**
    * Milliseconds until the wife appears.
    */
   public long timeLimit = 0L;
   /**
    * False forces render to reload the background; player updates and drawing wait until it is
    * true again.
    */
   public boolean backgroundLoaded = false;
   public boolean screenDirty = false;
   /**
    * Shows GET READY until a key is pressed; timers and the player stay frozen meanwhile.
    */
   public boolean readyMessage = true;
   public boolean stepDone = false;
   public boolean levelStarted = false;
   /**
    * Makes the gate-open sound play once per level, whether the release timer runs out or the
    * open-gate key is used.
    */
   public boolean timeWarned = false;
   /**
    * Makes the rescue sound play only for the first rabbit home on a level.
    */
   public boolean rabbitWarned = false;
   /**
    * True for the frames of the diagonal step off a rope top, set by checkLanding.
    */
   public boolean leavingRopeTop = false;
   /**
    * True while the death animation runs; render moves the sprite up until it leaves the screen
    * and then takes a life.
    */
   public boolean dying = false;
   /**
    * levelDone stops play and shows the result screen; levelWon tells a win from a failure.
    */
   public boolean levelDone = false;
   public boolean levelWon = false;
   /**
    * True once the game is over; render then shows GAME OVER and no longer updates play.
    */
   public boolean leavingLevel = false;
   /**
    * True once the end-of-level figures have finished counting up or a key skipped them.
    */
   public boolean statsShown = false;
   public boolean gameWon = false;
   /**
    * True while the wife's shot is in flight; it suspends the wife's movement.
    */
   public boolean attacking = false;
   /**
    * Alive rabbits counted by drawMonsters, including those still waiting at the gate; render
    * compares it with rabbitsRemaining.
    */
   public int aliveMonsters = 0;
   /**
    * Frames the player has been idle; drawLevel forces a standing or climbing pose once it is
    * above 0.
    */
   public int idleTicks = 0;
   /**
    * Values shown on the level-complete screen; render raises them toward levelPoints, timeBonus
    * and rabbitBonus, and a key press copies the real figures into them at once.
    */
   public int timeBonusSaved = 0;
   public int levelPointsSaved = 0;
   public int rabbitBonusSaved = 0;
   public int extraScore = 0;
   /**
    * Cells dropped in the current fall; checkLanding kills the player when more than 4 cells were
    * dropped onto anything but a cushion (102).
    */
   public int fallCount = 0;
   /**
    * Death animation: dropOffset is how far the sprite has risen, dropDirection a sideways offset
    * that render flips between -2 and 2 every frame.
    */
   public int dropOffset = 0;
   public int dropDirection = 0;
   /**
    * Pixel position of the wife's shot; it starts at the wife and moves by -attackStep on each
    * wife update.
    */
   public int targetX = 0;
   public int targetY = 0;
   /**
    * Shot step: -8 sends the shot right and 8 sends it left, because the shot moves by the negated
    * value.
    */
   public int attackStep = 8;
   /**
    * Three-frame cycle for the clock and extra-life pickups.
    */
   public byte blinkFrame = 0;
   /**
    * Wife updates that pass before she may start an attack; reset to 3 after she hits the player.
    */
   public byte waitTicks = 3;
   /**
    * attackFrame is the shot's four-frame animation, attackTicks counts its six updates, and
    * attackTarget is a rabbit index or 30 for the player.
    */
   public byte attackFrame = 0;
   public byte attackTicks = 0;
   public byte attackTarget = 0;
   /**
    * True while the level sprite sheets are loaded; render calls loadImages whenever it is false.
    */
   public boolean resourcesLoaded = false;
   /**
    * While true, render shows the second title picture until fadeTime runs out or a key is
    * pressed; render sets it on reaching level 16.
    */
   public boolean showingIntroFade = false;
   public long fadeTime = 3000L;
   public Image titleImage;
   /**
    * While true, render draws only the tool help page and resumes play on any key.
    */
   public boolean showingToolHints = false;
   public int bottomY = 0;
   /**
    * Guards that make drawIntro load the second intro picture and the title only once each.
    */
   public boolean intro2Loaded = false;
   public boolean titleShown = false;
   /**
    * Clock time of the last updateTime call and the milliseconds between the last two calls; every
    * timer in render and drawIntro subtracts or adds deltaTime.
    */
   public long lastTickTime = 0L;
   public long deltaTime = 0L;

   /**
    * Loads the first intro picture into screenImage; a missing resource throws IOException to the
    * caller.
    */
   public LevelScreen(MainMIDlet midlet) throws IOException {
      this.midlet = midlet;
      this.screenImage = Image.createImage("/gfx/intro.png");
   }

   /**
    * Returns an int from min to max - 1: the remainder of nextInt by the range lies between
    * -(range - 1) and range - 1 and Math.abs folds it into 0..range - 1. For example, 0 and 10
    * give 0..9. max must be greater than min, or the remainder divides by zero.
    */
   public int randomInRange(int min, int max) {
      return min + Math.abs(this.random.nextInt() % (max - min));
   }

   /**
    * Allocates the 1600-byte map and ten Monster objects on the first call only; later calls keep
    * the existing arrays, which loadLevel and resetMonsters overwrite per level.
    */
   public void initMonsters() {
      if (!this.initialized) {
         this.map = new byte[1600];
         this.monsters = new LevelScreen.Monster[10];
         for (int index = 0; index < 10; ++index) {
            this.monsters[index] = new LevelScreen.Monster();
         }
      }

      this.initialized = true;
   }

   /**
    * Frees the level sprite sheets when they are loaded: clears every reference, then runs the
    * collector twice with a 100 ms pause between, so the memory can be reclaimed before new images
    * are created.
    */
   public void releaseImages() {
      if (this.resourcesLoaded) {
         this.characterSheet = null;
         this.toolSheet = null;
         this.rabbitSheet = null;
         this.tileSheet = null;
         this.animalSheet = null;
         this.beamImage = null;
         this.smallDigits = null;
         this.redDigits = null;
         this.resourcesLoaded = false;
         Runtime runtime = Runtime.getRuntime();
         runtime.gc();

         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }

         runtime.gc();
      }
   }

   /**
    * Loads every level sprite sheet, choosing the first tile sheet below level 16 and the second
    * from 16 on. The background slot is cleared first, so on success backgroundLoaded is set false
    * and render loads the background again. Any IOException leaves resourcesLoaded false and
    * render calls this again on the next frame.
    */
   public void loadImages() {
      try {
         this.screenImage = null;
         System.gc();

         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }

         System.gc();
         this.characterSheet = Image.createImage("/gfx/postacie.png");
         if (this.level < 16) {
            this.tileSheet = Image.createImage("/gfx/klocki.png");
         } else {
            this.tileSheet = Image.createImage("/gfx/klocki2.png");
         }

         this.titleImage = Image.createImage("/gfx/title2.png");
         this.toolSheet = Image.createImage("/gfx/narzedzia.png");
         this.rabbitSheet = Image.createImage("/gfx/zajaczki.png");
         this.animalSheet = Image.createImage("/gfx/zwierzeta.png");
         this.beamImage = Image.createImage("/gfx/belka.png");
         this.smallDigits = Image.createImage("/gfx/ceferki_small.png");
         this.redDigits = Image.createImage("/gfx/ceferki_red.png");
         this.resourcesLoaded = true;
         this.backgroundLoaded = false;
      } catch (IOException e) {
         this.resourcesLoaded = false;
      }

   }

   /**
    * Starts the current level afresh with score 0 and three lives, then reads the map through
    * loadLevel.
    */
   public void restartLevel() {
      this.stepDone = false;
      this.levelStarted = false;
      this.dying = false;
      this.score = 0;
      this.livesLeft = 3;
      this.backgroundLoaded = false;
      this.loadLevel();
   }

   /**
    * Draws text with glyphs from one of two digit strips. Each character c is shown as glyph c -
    * 48, so '0'..'9' pick rows 0..9 and the ':' of the HUD timer picks row 10. For each character
    * the clip is set to one glyph cell and the whole strip drawn shifted up by glyph * height,
    * e.g. '7' in the small strip draws the strip 49 px above y. The clip is left on the last
    * glyph.
    */
   public void drawNumber(Graphics graphics, int x, int y, String text, int style) {
      byte digitHeight;
      byte digitWidth;
      Image digits;
      switch(style) {
      case 1:
         digitHeight = this.redDigitHeight;
         digitWidth = this.redDigitWidth;
         digits = this.redDigits;
         break;
      default:
         digitHeight = this.smallDigitHeight;
         digitWidth = this.smallDigitWidth;
         digits = this.smallDigits;
      }

      byte[] bytes = text.getBytes();

      for(int index = 0; index < text.length(); ++index) {
         byte digit = (byte)(bytes[index] - 48);
         graphics.setClip(x + index * digitWidth, y, digitWidth, digitHeight);
         graphics.drawImage(digits, x + index * digitWidth, y - digitHeight * digit, 0);
      }

   }

   /**
    * Runs one stage of a one-cell drop. From stepCounter 0 the first two calls each add 2 and move
    * 8 px, 16 px in all; the third call counts the cell in fallCount, clears stepping and lets
    * updateTile decide whether the next cell starts another drop. checkLanding later turns
    * fallCount into a death or a safe landing.
    */
   public void advanceStep() {
      if (this.stepCounter < this.stepFrames) {
         this.stepCounter += 2;
         this.playerY += this.moveStep * 2;
      } else {
         ++this.fallCount;
         this.stepping = false;
         this.updateTile();
      }

   }

   /**
    * Decides what the cell under the player does and starts a drop when needed. yOffset is reset
    * first so the sprite rises again after leaving grass or spikes. Nothing happens when
    * playerIndex lies outside the map or the player is on the bottom row.
    */
   public void updateTile() {
      int row = this.playerY / 16;
      this.yOffset = 0;
      if (this.playerIndex >= this.mapWidth * this.mapHeight) {
         return;
      }

      if (row < this.mapHeight - 1) {
         switch(this.map[this.playerIndex + this.mapWidth] & 255) {
         // Water: the player drops into it with hazardHit set, and the death follows once the drop
         // step is over.
         case 3:
         case 4:
         case 5:
         case 24:
            this.hazardHit = true;
            this.stepping = true;
            this.stepCounter = 0;
            break;
         // Air, empty floor, the trap, the home tile and every pickup, animal or tool give no
         // footing, so a one-cell drop starts.
         case 6:
         case 7:
         case 8:
         case 33:
         case 44:
         case 48:
         case 72:
         case 73:
         case 74:
         case 75:
         case 76:
         case 77:
         case 93:
         case 94:
         case 102:
         case 103:
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
         case 111:
         case 112:
         case 120:
            this.stepping = true;
            this.stepCounter = 0;
            break;
         // Spikes kill on contact. The player also sinks sinkDepth px into them.
         case 12:
         case 13:
         case 14:
            this.die();
            this.yOffset = this.sinkDepth;
            break;
         // Grass holds the player but is drawn sinkDepth px lower.
         case 30:
         case 31:
         case 32:
            this.yOffset = this.sinkDepth;
            break;
         // A rope top below makes the player climb down onto it: climb pose, downward mode and a
         // drop step.
         case 34:
         case 35:
            this.spriteIndex = 45;
            this.moveMode = 3;
            this.stepping = true;
            this.stepCounter = 0;
            break;
         // Bridge pieces carry the player and end any drop.
         case 78:
         case 79:
         case 80:
         case 81:
            this.stepping = false;
            break;
         // A rope below is grabbed when no animal is held: the drop stops, the climb pose shows
         // and any tool action ends. While carrying an animal the player drops through the rope.
         case 90:
            if (!this.carryingBlock) {
               this.stepping = false;
               this.frameCounter = 0;
               this.actionPending = false;
               this.spriteIndex = 45;
               break;
            }

            this.stepping = true;
            this.stepCounter = 0;
            break;
         default:
            break;
         }
      }

      // Starting the drop here moves the first 8 px in the same frame.
      if (this.stepping) {
         this.advanceStep();
      }

   }

   /**
    * Returns true when the tile is not one of the solid or deadly tiles listed. Directions other
    * than 0 and 1 always return false.
    */
   public boolean canEnter(int direction, int tile) {
      boolean result = false;
      switch(direction) {
      case 0:
      case 1:
         switch(tile) {
         case 0:
         case 1:
         case 2:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 18:
         case 19:
         case 20:
         case 23:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 31:
         case 32:
         case 38:
         case 39:
         case 40:
         case 41:
         case 42:
         case 43:
            result = false;
            return result;
         default:
            result = true;
            return result;
         }
      default:
         return result;
      }
   }

   /**
    * Checks the cell the current moveMode targets, sets the sprite and facing, and sets moving
    * when the move is allowed. Jump modes 8 and 9 set jumping instead and are run by
    * updateJump. The player's map index must lie inside the map.
    */
   public void startMove() {
      int col = this.playerX / 16;
      int row = this.playerY / 16;
      boolean aboveFree = false;
      if (this.playerIndex >= this.mapWidth * this.mapHeight) {
         return;
      }

      switch(this.moveMode) {
      case 0:
         // On the last column no move starts and the sprite and facing stay as they were.
         if (col < this.mapWidth - 1) {
            byte next = this.map[this.playerIndex + 1];
            this.spriteIndex = 0;
            this.facing = 0;
            this.moving = this.canEnter(0, next);
         }
         break;
      case 1:
         if (col > 0) {
            this.spriteIndex = 4;
            this.facing = 1;
            this.moving = this.canEnter(1, this.map[this.playerIndex - 1]);
         }
         break;
      case 2:
         // Climbing up needs empty hands, a row above and a ladder, grass, rope or rope-top cell
         // there.
         if (!this.carryingBlock && row > 0) {
            switch(this.map[this.playerIndex - this.mapWidth]) {
            case 17:
            case 18:
            case 21:
            case 22:
            case 30:
            case 34:
            case 35:
            case 48:
            case 90:
               this.spriteIndex = 45;
               this.moving = true;
               break;
            default:
               break;
            }
         }
         break;
      case 3:
         // Going down needs empty hands and either an open cell or a ladder or rope cell below;
         // both case lists have the same effect.
         if (!this.carryingBlock && row < this.mapHeight - 1) {
            switch(this.map[this.playerIndex + this.mapWidth]) {
            case 6:
            case 7:
            case 8:
            case 33:
            case 44:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 93:
            case 94:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 111:
            case 112:
            case 120:
               this.spriteIndex = 45;
               this.moving = true;
               this.blockAhead = true;
               break;
            case 17:
            case 18:
            case 21:
            case 22:
            case 30:
            case 34:
            case 35:
            case 48:
            case 90:
               this.spriteIndex = 45;
               this.moving = true;
               this.blockAhead = true;
               break;
            default:
               break;
            }
         }
         break;
      // The carried animal rides one cell up, so the cell above the target must also pass
      // canEnter. aboveFree stays false on row 0, so a carrying player can never move there.
      case 4:
         if (col < this.mapWidth - 1) {
            this.spriteIndex = 8;
            this.facing = 0;
            boolean aheadFree = this.canEnter(0, this.map[this.playerIndex + 1]);
            if (row > 0) {
               aboveFree = this.canEnter(0, this.map[this.playerIndex + 1 - this.mapWidth]);
            }

            if (this.carryingBlock) {
               this.moving = aheadFree & aboveFree;
               break;
            }

            this.moving = aheadFree;
         }
         break;
      case 5:
         if (col > 0) {
            this.spriteIndex = 12;
            this.facing = 1;
            boolean aheadFree = this.canEnter(1, this.map[this.playerIndex - 1]);
            if (row > 0) {
               aboveFree = this.canEnter(1, this.map[this.playerIndex - 1 - this.mapWidth]);
            }

            if (this.carryingBlock) {
               this.moving = aheadFree & aboveFree;
               break;
            }

            this.moving = aheadFree;
         }
         break;
      // Turning left (mode 6) uses its own list of blocking tiles: the 0..2 frames, 18, rock, tree
      // and brick tiles. facing is set even when the turn is blocked.
      case 6:
         if (col > 0) {
            switch(this.map[this.playerIndex - 1]) {
            case 0:
            case 1:
            case 2:
            case 18:
            case 23:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
               this.moving = false;
               this.facing = 1;
               break;
            default:
               this.moving = true;
               this.facing = 1;
               break;
            }
         }
         break;
      case 7:
         if (col < this.mapWidth - 1) {
            switch(this.map[this.playerIndex + 1]) {
            case 0:
            case 1:
            case 2:
            case 18:
            case 23:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
               this.moving = false;
               this.facing = 0;
               break;
            default:
               this.moving = true;
               this.facing = 0;
               break;
            }
         }
         break;
      // A jump needs empty hands and two free cells ahead; col < mapWidth - 2 keeps both inside
      // the row. updateJump then covers 8 ticks of 4 px, 32 px or two cells.
      case 8:
         if (!this.carryingBlock && col < this.mapWidth - 2) {
            byte first = this.map[this.playerIndex + 1];
            byte second = this.map[this.playerIndex + 2];
            this.jumping = this.canEnter(0, first) & this.canEnter(0, second);
            if (this.jumping) {
               this.spriteIndex = 21;
               this.moving = false;
               this.jumpTicks = 0;
            }
         }
         break;
      case 9:
         if (!this.carryingBlock && col > 1) {
            byte first = this.map[this.playerIndex - 1];
            byte second = this.map[this.playerIndex - 2];
            this.jumping = this.canEnter(1, first) & this.canEnter(1, second);
            if (this.jumping) {
               this.spriteIndex = 25;
               this.moving = false;
               this.jumpTicks = 0;
            }
         }
         break;
      default:
         break;
      }

      // The first movement step runs at once, in the same frame as the key press.
      if (this.moving) {
         this.movePlayer();
      }

   }

   /**
    * Maps a carriedTile code back to the map tile that stands for it when set down, e.g. 45 to 106
    * and 5 to 76. Animals of both facings come back as one tile (72 or 76). Codes without a case
    * give 0.
    */
   public byte itemTile(int item) {
      int tile = 0;
      switch(item) {
      case 0:
         tile = 72;
         break;
      case 2:
         tile = 74;
         break;
      case 5:
         tile = 76;
         break;
      case 6:
         tile = 75;
         break;
      case 32:
         tile = 105;
         break;
      case 34:
         tile = 102;
         break;
      case 42:
         tile = 94;
         break;
      case 43:
         tile = 107;
         break;
      case 45:
         tile = 106;
         break;
      case 56:
         tile = 103;
         break;
      case 59:
         tile = 104;
         break;
      case 60:
         tile = 93;
         break;
      default:
         break;
      }

      return (byte)tile;
   }

   /**
    * Trades the held item for the item on the player's cell: the held item goes back to the map
    * through itemTile and the cell's item becomes held. Animals are taken only when liftable,
    * tools always. Example: holding the pick (45) on a hammer cell (107) leaves 106 on the map and
    * carriedTile 43. A cell without an item changes nothing.
    */
   public void swapHeldItem(int tile, boolean liftable) {
      switch(tile) {
      case 72:
      case 73:
         if (liftable) {
            this.map[this.playerIndex] = this.itemTile(this.carriedTile);
            this.grabbable = false;
            this.holdingBlock = true;
            this.carryingBlock = true;
            this.carriedTile = 0;
         }
         break;
      case 74:
         if (liftable) {
            this.map[this.playerIndex] = this.itemTile(this.carriedTile);
            this.grabbable = false;
            this.holdingBlock = true;
            this.carryingBlock = true;
            this.carriedTile = 2;
         }
         break;
      case 75:
         if (liftable) {
            this.map[this.playerIndex] = this.itemTile(this.carriedTile);
            this.grabbable = false;
            this.holdingBlock = true;
            this.carryingBlock = true;
            this.carriedTile = 6;
         }
         break;
      case 76:
      case 77:
         if (liftable) {
            this.map[this.playerIndex] = this.itemTile(this.carriedTile);
            this.grabbable = false;
            this.holdingBlock = true;
            this.carryingBlock = true;
            this.carriedTile = 5;
         }
         break;
      case 93:
         this.map[this.playerIndex] = this.itemTile(this.carriedTile);
         this.holdingBlock = true;
         this.carryingBlock = false;
         this.grabbable = true;
         this.carriedTile = 60;
         break;
      case 94:
         this.map[this.playerIndex] = this.itemTile(this.carriedTile);
         this.holdingBlock = true;
         this.carryingBlock = false;
         this.grabbable = true;
         this.carriedTile = 42;
         break;
      case 102:
         this.map[this.playerIndex] = this.itemTile(this.carriedTile);
         this.holdingBlock = true;
         this.carryingBlock = false;
         this.grabbable = true;
         this.carriedTile = 34;
         break;
      case 103:
         this.map[this.playerIndex] = this.itemTile(this.carriedTile);
         this.holdingBlock = true;
         this.carryingBlock = false;
         this.grabbable = true;
         this.carriedTile = 56;
         break;
      case 104:
         this.map[this.playerIndex] = this.itemTile(this.carriedTile);
         this.holdingBlock = true;
         this.carryingBlock = false;
         this.grabbable = true;
         this.carriedTile = 59;
         break;
      case 105:
         this.map[this.playerIndex] = this.itemTile(this.carriedTile);
         this.holdingBlock = true;
         this.carryingBlock = false;
         this.grabbable = true;
         this.carriedTile = 32;
         break;
      case 106:
         this.map[this.playerIndex] = this.itemTile(this.carriedTile);
         this.holdingBlock = true;
         this.carryingBlock = false;
         this.grabbable = true;
         this.carriedTile = 45;
         break;
      case 107:
         this.map[this.playerIndex] = this.itemTile(this.carriedTile);
         this.holdingBlock = true;
         this.carryingBlock = false;
         this.grabbable = true;
         this.carriedTile = 43;
         break;
      default:
         break;
      }

   }

   /**
    * Handles the pick-up key. With empty hands the item on the cell is taken and the cell becomes
    * empty floor (120); while holding, the item is set down on an empty cell or swapped with
    * another item. Afterwards the sprite becomes the carry pose if an animal is held, otherwise
    * the standing pose, and a sound plays while anything is held.
    */
   public void pickUpOrDrop() {
      int row = this.playerY / 16;
      int above = 0;
      boolean liftable = false;
      boolean facingRight = true;
      if (this.playerIndex >= this.mapWidth * this.mapHeight) {
         return;
      }

      int tile = this.map[this.playerIndex] & 255;
      if (row > 0) {
         above = this.map[this.playerIndex - this.mapWidth] & 255;
      }

      // An animal can be lifted only when the cell above the player is air, gate, empty floor or a
      // clock or life pickup. On row 0 above stays 0, which is not in the list, so no animal can
      // be lifted there.
      switch(above) {
      case 6:
      case 7:
      case 8:
      case 46:
      case 47:
      case 111:
      case 112:
      case 120:
         liftable = true;
         break;
      default:
         break;
      }

      this.frameCounter = 0;
      if (!this.holdingBlock) {
         switch(tile) {
         case 72:
         case 73:
            if (liftable) {
               this.map[this.playerIndex] = 120;
               this.holdingBlock = true;
               this.carryingBlock = true;
               this.grabbable = false;
               this.carriedTile = 0;
            }
            break;
         case 74:
            if (liftable) {
               this.map[this.playerIndex] = 120;
               this.holdingBlock = true;
               this.carryingBlock = true;
               this.grabbable = false;
               this.carriedTile = 2;
            }
            break;
         case 75:
            if (liftable) {
               this.map[this.playerIndex] = 120;
               this.holdingBlock = true;
               this.carryingBlock = true;
               this.grabbable = false;
               this.carriedTile = 6;
            }
            break;
         case 76:
         case 77:
            if (liftable) {
               this.map[this.playerIndex] = 120;
               this.holdingBlock = true;
               this.carryingBlock = true;
               this.grabbable = false;
               this.carriedTile = 5;
            }
            break;
         case 93:
            this.map[this.playerIndex] = 120;
            this.holdingBlock = true;
            this.carryingBlock = false;
            this.grabbable = true;
            this.carriedTile = 60;
            break;
         case 94:
            this.map[this.playerIndex] = 120;
            this.holdingBlock = true;
            this.carryingBlock = false;
            this.grabbable = true;
            this.carriedTile = 42;
            break;
         case 102:
            this.map[this.playerIndex] = 120;
            this.holdingBlock = true;
            this.carryingBlock = false;
            this.grabbable = true;
            this.carriedTile = 34;
            break;
         case 103:
            this.map[this.playerIndex] = 120;
            this.holdingBlock = true;
            this.carryingBlock = false;
            this.grabbable = true;
            this.carriedTile = 56;
            break;
         case 104:
            this.map[this.playerIndex] = 120;
            this.holdingBlock = true;
            this.carryingBlock = false;
            this.grabbable = true;
            this.carriedTile = 59;
            break;
         case 105:
            this.map[this.playerIndex] = 120;
            this.holdingBlock = true;
            this.carryingBlock = false;
            this.grabbable = true;
            this.carriedTile = 32;
            break;
         case 106:
            this.map[this.playerIndex] = 120;
            this.holdingBlock = true;
            this.carryingBlock = false;
            this.grabbable = true;
            this.carriedTile = 45;
            break;
         case 107:
            this.map[this.playerIndex] = 120;
            this.holdingBlock = true;
            this.carryingBlock = false;
            this.grabbable = true;
            this.carriedTile = 43;
            break;
         default:
            break;
         }
      } else if (this.carryingBlock) {
         // An animal is set down only on empty floor (120); any other cell goes to swapHeldItem,
         // which trades only with another item.
         if (tile == 120) {
            switch(this.carriedTile) {
            case 0:
               this.map[this.playerIndex] = 72;
               break;
            case 2:
               this.map[this.playerIndex] = 74;
               break;
            case 5:
               this.map[this.playerIndex] = 76;
               break;
            case 6:
               this.map[this.playerIndex] = 75;
               break;
            default:
               break;
            }

            this.carryingBlock = false;
            this.holdingBlock = false;
            this.grabbable = false;
         } else {
            this.swapHeldItem(tile, liftable);
         }
      } else if (this.grabbable) {
         if (tile == 120) {
            switch(this.carriedTile) {
            case 32:
               this.map[this.playerIndex] = 105;
               break;
            case 34:
               this.map[this.playerIndex] = 102;
               break;
            case 42:
               this.map[this.playerIndex] = 94;
               break;
            case 43:
               this.map[this.playerIndex] = 107;
               break;
            case 45:
               this.map[this.playerIndex] = 106;
               break;
            case 56:
               this.map[this.playerIndex] = 103;
               break;
            case 59:
               this.map[this.playerIndex] = 104;
               break;
            case 60:
               this.map[this.playerIndex] = 93;
               break;
            default:
               break;
            }

            this.carryingBlock = false;
            this.holdingBlock = false;
            this.grabbable = false;
         } else {
            this.swapHeldItem(tile, liftable);
         }
      } else {
         // Holding with neither flag set just empties the hands.
         this.carryingBlock = false;
         this.holdingBlock = false;
      }

      if (this.holdingBlock) {
         this.midlet.sound.playExclusive(7);
      }

      if (this.facing == 1) {
         facingRight = false;
      }

      if (facingRight) {
         if (this.holdingBlock && this.carryingBlock) {
            this.spriteIndex = 8;
         } else {
            this.spriteIndex = 16;
         }
      } else if (this.holdingBlock && this.carryingBlock) {
         this.spriteIndex = 12;
      } else {
         this.spriteIndex = 16;
      }

   }

   /**
    * Runs one jump tick. Over stepFrames * 2 = 8 ticks the player moves 4 px per tick, 32 px or
    * two cells, drawn 4 px higher for ticks 1..6 and level for 7 and 8, with frames 1, 2 and 3 set
    * at ticks 1, 7 and 8. The ninth call lands: the mode returns to the matching walk, idleTicks
    * is set to -1 so the idle pose is held back, and updatePlayer runs again so landing checks and
    * new keys act in the same frame.
    */
   public void updateJump() {
      if (this.jumpTicks != this.stepFrames * 2) {
         ++this.jumpTicks;
         this.yOffset = -4;
         switch(this.jumpTicks) {
         case 1:
            this.frameCounter = 1;
            break;
         case 7:
            this.frameCounter = 2;
            this.yOffset = 0;
            break;
         case 8:
            this.frameCounter = 3;
            this.yOffset = 0;
            break;
         default:
            break;
         }

         switch(this.moveMode) {
         case 8:
            this.playerX += this.moveStep;
            this.facing = 0;
            break;
         case 9:
            this.playerX -= this.moveStep;
            this.facing = 1;
            break;
         default:
            break;
         }
      } else {
         switch(this.moveMode) {
         case 8:
            this.spriteIndex = 0;
            this.moveMode = 0;
            break;
         case 9:
            this.spriteIndex = 4;
            this.moveMode = 1;
            break;
         default:
            break;
         }

         this.yOffset = 0;
         this.jumpTicks = 0;
         this.jumping = false;
         this.idleTicks = -1;
         this.updatePlayer();
      }

   }

   /**
    * True for the three air frames and empty floor, the only cells a rope may hang through.
    */
   public boolean isOpenTile(int tile) {
      boolean result = false;
      switch(tile) {
      case 6:
      case 7:
      case 8:
      case 120:
         result = true;
         break;
      default:
         break;
      }

      return result;
   }

   /**
    * Applies the held tool. First the target cell follows moveMode: right for 0 and 7, left for 1
    * and 6, below for 3; target stays 125, which matches no tile case, when there is no such cell.
    * Then it acts by carriedTile. Kits and cutters turn into each other after a build or a cut,
    * and the hammer and pick may leave moving set so stepWithTool moves the player into the
    * cleared cell.
    */
   public void useTool() {
      byte target = 125;
      int targetIndex = 0;
      int col = this.playerX / 16;
      int row = this.playerY / 16;
      int toolTarget = 0;
      if (this.playerIndex >= this.mapWidth * this.mapHeight) {
         return;
      }

      switch(this.moveMode) {
      case 0:
      case 7:
         if (col < this.mapWidth - 1) {
            targetIndex = this.playerIndex + 1;
            target = this.map[targetIndex];
         }
         break;
      case 1:
      case 6:
         if (col > 0) {
            targetIndex = this.playerIndex - 1;
            target = this.map[targetIndex];
         }
         break;
      case 3:
         if (row < this.mapHeight - 1) {
            targetIndex = this.playerIndex + this.mapWidth;
            target = this.map[targetIndex];
         }
         break;
      default:
         break;
      }

      switch(this.carriedTile) {
      // Bridge cutter: it acts when the cell diagonally below in the facing direction is a bridge
      // end or single piece (78, 79 or 81) and no rabbit or visible wife stands on any bridge
      // cell; the player then holds the bridge kit (56) again.
      case 42:
         if (row < this.mapHeight - 1) {
            switch(this.facing) {
            case 0:
               if (col < this.mapWidth - 1) {
                  switch(this.map[this.playerIndex + 1 + this.mapWidth]) {
                  case 78:
                  case 79:
                  case 81:
                     toolTarget = 1;
                     break;
                  default:
                     break;
                  }
               }
               break;
            case 1:
               if (col > 0) {
                  switch(this.map[this.playerIndex - 1 + this.mapWidth]) {
                  case 78:
                  case 79:
                  case 81:
                     toolTarget = 1;
                     break;
                  default:
                     break;
                  }
               }
               break;
            default:
               break;
            }

            if (toolTarget != 0) {
               // a bridge is only removed when nobody stands on it
               int occupied = 0;
               for (int index = 0; index < this.monsterCount; ++index) {
                  int monsterCol = this.monsters[index].pixelX / 16;
                  int belowRow = this.monsters[index].pixelY / 16 + 1;
                  if (belowRow < this.mapHeight - 1) {
                     switch(this.map[monsterCol + belowRow * this.mapWidth]) {
                     case 78:
                     case 79:
                     case 80:
                     case 81:
                        occupied = 1;
                        break;
                     default:
                        break;
                     }
                  }
               }

               if (this.wife.visible && occupied == 0) {
                  int wifeCol = this.wife.pixelX / 16;
                  int belowRow = this.wife.pixelY / 16 + 1;
                  if (belowRow < this.mapHeight - 1) {
                     switch(this.map[wifeCol + belowRow * this.mapWidth]) {
                     case 78:
                     case 79:
                     case 80:
                     case 81:
                        occupied = 1;
                        break;
                     default:
                        break;
                     }
                  }
               }

               // The sweep covers the whole map, so every bridge on the level disappears at once.
               if (occupied == 0) {
                  for (int index = 0; index < this.mapWidth * this.mapHeight; ++index) {
                     switch(this.map[index]) {
                     case 78:
                     case 79:
                     case 80:
                     case 81:
                        this.map[index] = 120;
                        break;
                     default:
                        break;
                     }
                  }

                  this.carriedTile = 56;
               }
            }
         }

         this.frameCounter = 0;
         this.actionPending = false;
         break;
      // Hammer: a 0..2, thorn or crate cell ahead or below (0..2, 9..11, 16) becomes empty floor
      // and updateTile may start a drop. Then moving is set when the target can now be entered, so
      // the player steps into the cleared cell.
      case 43:
         switch(target) {
         case 0:
         case 1:
         case 2:
         case 9:
         case 10:
         case 11:
         case 16:
            this.map[targetIndex] = 120;
            this.frameCounter = 0;
            this.updateTile();
            break;
         default:
            break;
         }

         switch(this.moveMode) {
         case 0:
         case 7:
            this.spriteIndex = 29;
            this.moving = this.canEnter(0, this.map[targetIndex]);
            this.frameCounter = 0;
            break;
         case 1:
         case 6:
            this.spriteIndex = 33;
            this.moving = this.canEnter(1, this.map[targetIndex]);
            this.frameCounter = 0;
            break;
         default:
            this.spriteIndex = 29;
            this.frameCounter = 0;
            break;
         }
         break;
      // Pick: rock cells (23, 41..43) become empty floor, followed by the same step-in rule as the
      // hammer.
      case 45:
         switch(target) {
         case 23:
         case 41:
         case 42:
         case 43:
            this.map[targetIndex] = 120;
            this.frameCounter = 0;
            this.updateTile();
            break;
         default:
            break;
         }

         switch(this.moveMode) {
         case 0:
         case 7:
            this.spriteIndex = 37;
            this.moving = this.canEnter(0, this.map[targetIndex]);
            this.frameCounter = 0;
            break;
         case 1:
         case 6:
            this.spriteIndex = 41;
            this.moving = this.canEnter(1, this.map[targetIndex]);
            this.frameCounter = 0;
            break;
         default:
            this.spriteIndex = 37;
            this.frameCounter = 0;
            break;
         }
         break;
      // Bridge kit: builds along the row below, starting diagonally ahead, over the run of empty
      // floor cells. Facing right with three empty cells before a solid one, the pieces become 78,
      // 80, 79; a single empty cell becomes 81. The scan stops one column before the map edge. The
      // player then holds the bridge cutter (42).
      case 56:
         switch(this.moveMode) {
         case 0:
         case 7:
            if (col < this.mapWidth - 2 && row < this.mapHeight - 1) {
               int scanCol = col;
               int index = this.playerIndex + 1 + this.mapWidth;
               int tile = this.map[index] & 255;
               int length = 0;
               if (tile == 120) {
                  this.flipped = true;
                  this.map[index] = 78;
                  while (tile == 120) {
                     ++scanCol;
                     if (scanCol < this.mapWidth - 1) {
                        ++index;
                        tile = this.map[index] & 255;
                        if (length == 0) {
                           this.map[index - 1] = 78;
                        } else if (tile == 120) {
                           this.map[index - 1] = 80;
                        }

                        ++length;
                        continue;
                     }

                     tile = 0;
                  }

                  if (length != 1) {
                     this.map[index - 1] = 79;
                  } else {
                     this.map[index - 1] = 81;
                  }

                  this.frameCounter = 0;
                  this.carriedTile = 42;
               }
            }

            this.spriteIndex = 0;
            this.actionPending = false;
            break;
         // Building to the left mirrors this, so the near end is 79 and the far end 78, and
         // flipped is cleared.
         case 1:
         case 6:
            if (col > 1 && row < this.mapHeight - 1) {
               int index = this.playerIndex - 1 + this.mapWidth;
               int tile = this.map[index] & 255;
               int length = 0;
               int scanCol = col;
               if (tile == 120) {
                  this.flipped = false;
                  this.map[index] = 78;
                  while (tile == 120) {
                     if (--scanCol > 0) {
                        --index;
                        tile = this.map[index] & 255;
                        if (length == 0) {
                           this.map[index + 1] = 79;
                        } else if (tile == 120) {
                           this.map[index + 1] = 80;
                        }

                        ++length;
                        continue;
                     }

                     tile = 0;
                  }

                  if (length != 1) {
                     this.map[index + 1] = 78;
                  } else {
                     this.map[index + 1] = 81;
                  }

                  this.frameCounter = 0;
                  this.carriedTile = 42;
               }
            }

            this.actionPending = false;
            this.spriteIndex = 4;
            break;
         default:
            break;
         }
         break;
      // Rope kit: hangs a rope down from the cell diagonally below-ahead through air and empty
      // floor. The first cell becomes the top (34 when built to the right, 35 to the left) and the
      // others 90, including the last open cell; a rope one cell long is just its top. The scan
      // stops one row above the bottom. The player then holds the rope cutter (60).
      case 59:
         switch(this.moveMode) {
         case 0:
         case 7:
            if (col < this.mapWidth - 1 && row < this.mapHeight - 2) {
               int index = this.playerIndex + 1 + this.mapWidth;
               int tile = this.map[index] & 255;
               int length = 0;
               int scanRow = row;
               if (this.isOpenTile(tile)) {
                  this.map[index] = 90;
                  while (this.isOpenTile(tile)) {
                     ++scanRow;
                     if (scanRow < this.mapHeight - 1) {
                        index += this.mapWidth;
                        tile = this.map[index] & 255;
                        if (length == 0) {
                           this.map[index - this.mapWidth] = 34;
                        } else if (this.isOpenTile(tile)) {
                           this.map[index - this.mapWidth] = 90;
                        }

                        ++length;
                        continue;
                     }

                     tile = 0;
                  }

                  if (length != 1) {
                     this.map[index - this.mapWidth] = 90;
                  } else {
                     this.map[index - this.mapWidth] = 34;
                  }

                  this.frameCounter = 0;
                  this.carriedTile = 60;
               }
            }

            this.actionPending = false;
            this.spriteIndex = 0;
            break;
         case 1:
         case 6:
            if (col > 1 && row < this.mapHeight - 2) {
               int index = this.playerIndex - 1 + this.mapWidth;
               int tile = this.map[index] & 255;
               int length = 0;
               int scanRow = row;
               if (this.isOpenTile(tile)) {
                  this.map[index] = 90;
                  while (this.isOpenTile(tile)) {
                     ++scanRow;
                     if (scanRow < this.mapHeight - 1) {
                        index += this.mapWidth;
                        tile = this.map[index] & 255;
                        if (length == 0) {
                           this.map[index - this.mapWidth] = 35;
                        } else if (this.isOpenTile(tile)) {
                           this.map[index - this.mapWidth] = 90;
                        }

                        ++length;
                        continue;
                     }

                     tile = 0;
                  }

                  if (length != 1) {
                     this.map[index - this.mapWidth] = 90;
                  } else {
                     this.map[index - this.mapWidth] = 35;
                  }

                  this.frameCounter = 0;
                  this.carriedTile = 60;
               }
            }

            this.actionPending = false;
            this.spriteIndex = 4;
            break;
         default:
            break;
         }
         break;
      // Rope cutter: it acts when the cell diagonally below in the facing direction is a rope top.
      // If no rabbit stands on a rope cell, checked at the rabbit's own cell, every rope piece on
      // the map becomes empty floor and the player holds the rope kit (59) again.
      case 60:
         if (row < this.mapHeight - 1) {
            switch(this.facing) {
            case 0:
               if (col < this.mapWidth - 1) {
                  switch(this.map[this.playerIndex + 1 + this.mapWidth]) {
                  case 34:
                  case 35:
                     toolTarget = 1;
                     break;
                  default:
                     break;
                  }
               }
               break;
            case 1:
               if (col > 0) {
                  switch(this.map[this.playerIndex - 1 + this.mapWidth]) {
                  case 34:
                  case 35:
                     toolTarget = 1;
                     break;
                  default:
                     break;
                  }
               }
               break;
            default:
               break;
            }

            if (toolTarget != 0) {
               int occupied = 0;
               for (int index = 0; index < this.monsterCount; ++index) {
                  int monsterCol = this.monsters[index].pixelX / 16;
                  int monsterRow = this.monsters[index].pixelY / 16;
                  switch(this.map[monsterCol + monsterRow * this.mapWidth]) {
                  case 34:
                  case 35:
                  case 90:
                     occupied = 1;
                     break;
                  default:
                     break;
                  }
               }

               if (occupied == 0) {
                  for (int index = 0; index < this.mapWidth * this.mapHeight; ++index) {
                     switch(this.map[index]) {
                     case 34:
                     case 35:
                     case 90:
                        this.map[index] = 120;
                        break;
                     default:
                        break;
                     }
                  }

                  this.carriedTile = 59;
               }
            }
         }

         this.frameCounter = 0;
         this.actionPending = false;
         break;
      // Any other held item ends the action at once.
      default:
         this.frameCounter = 0;
         this.actionPending = false;
         break;
      }

      if (this.moving) {
         this.stepWithTool();
      }

   }

   /**
    * Runs while a tool action is pending. The rope-top exit comes first. When idle, the down key
    * and the side keys swing the tool in that direction, the pick-up key drops out of the action,
    * and the use-tool key cancels it.
    */
   public void updateAction() {
      if (this.leavingRopeTop) {
         this.playerY -= this.moveStep;
         ++this.frameCounter;
         if (this.moveMode == 1) {
            this.playerX -= this.moveStep;
         } else {
            this.playerX += this.moveStep;
         }

         if (this.frameCounter == this.stepFrames) {
            this.frameCounter = 0;
            this.leavingRopeTop = false;
         }

         return;
      }

      // Checked only between moves: updateTile runs first, so a player over a gap drops before any
      // key is read.
      if (!this.stepping && !this.moving) {
         this.updateTile();
         if (!this.stepping) {
            if ((this.midlet.canvas.keyState & GameCanvas.DOWN_BIT) != 0) {
               this.midlet.canvas.keyState = 0;
               this.moveMode = 3;
               this.useTool();
            }

            if ((this.midlet.canvas.keyState & GameCanvas.FIRE_BIT) != 0) {
               this.midlet.canvas.keyState = 0;
               this.actionPending = false;
               this.pickUpOrDrop();
               if (this.facing == 1) {
                  this.spriteIndex = 4;
               } else {
                  this.spriteIndex = 0;
               }
            }

            // The side keys set moving before useTool; the hammer and pick replace it with whether
            // the target can be entered, while other tools leave it set so the player steps that
            // way. These keys are not cleared, so holding one repeats the action.
            if ((this.midlet.canvas.keyState & GameCanvas.LEFT_BIT) != 0) {
               this.moving = true;
               this.moveMode = 1;
               this.facing = 1;
               this.useTool();
            }

            if ((this.midlet.canvas.keyState & GameCanvas.RIGHT_BIT) != 0) {
               this.moving = true;
               this.moveMode = 0;
               this.facing = 0;
               this.useTool();
            }

            if ((this.midlet.canvas.keyState & GameCanvas.USE_TOOL_BIT) != 0) {
               this.midlet.canvas.keyState = 0;
               this.actionPending = false;
               this.frameCounter = 0;
               switch(this.facing) {
               case 1:
                  this.spriteIndex = 4;
                  break;
               default:
                  this.spriteIndex = 0;
                  break;
               }
            }
         }
      } else {
         // Mid-move the drop or step continues, and checkLanding runs after each frame of it.
         if (this.stepping) {
            this.advanceStep();
         }

         if (this.moving) {
            this.stepWithTool();
         }

         this.checkLanding();
      }

   }

   /**
    * Moves the player one frame sideways during a tool action, like movePlayer but vibrating every
    * frame; other modes only advance the frame count. At the map edges the position holds while
    * the frames still count.
    */
   public void stepWithTool() {
      this.midlet.vibrate();
      switch(this.moveMode) {
      case 0:
         if (this.playerX < (this.mapWidth - 1) * 16) {
            this.playerX += this.moveStep;
         }
         break;
      case 1:
         if (this.playerX > 0) {
            this.playerX -= this.moveStep;
         }
         break;
      default:
         break;
      }

      ++this.frameCounter;
      if (this.frameCounter == this.stepFrames) {
         this.frameCounter = 0;
         this.moving = false;
      }

      // With the hammer held, ending within 8 px of the wife on both axes hides the wife for the
      // rest of the level.
      if (this.carriedTile == 43) {
         int dx = this.playerX - this.wife.pixelX;
         int dy = this.playerY - this.wife.pixelY;
         if (dx > -8 && dx < 8 && dy > -8 && dy < 8) {
            this.wife.visible = false;
         }
      }

   }

   /**
    * Starts the death animation that render runs: movement flags cleared, death pose, and a
    * sideways wobble that render flips between -2 and 2 px each frame. The life is taken only when
    * the animation ends.
    */
   public void die() {
      this.dying = true;
      this.stepping = false;
      this.moving = false;
      this.jumping = false;
      this.frameCounter = 0;
      this.spriteIndex = 17;
      this.dropOffset = 0;
      this.dropDirection = -2;
      this.midlet.sound.playExclusive(1);
      this.midlet.vibrate();
   }

   /**
    * Settles the player after a step. fallCount is judged and cleared only when no drop is
    * running, so a multi-cell fall is judged once at its end. Reaching a rope top while climbing
    * up starts the diagonal exit toward the side the rope was built from.
    */
   public void checkLanding() {
      byte tile = this.map[this.playerIndex];
      if (!this.stepping) {
         // For example a drop of 5 cells onto empty floor kills, while the same drop onto a
         // cushion (102) does not, and a drop of 4 cells passes this check.
         if (this.fallCount > 4 && tile != 102) {
            this.die();
         }

         this.fallCount = 0;
      }

      if (this.hazardHit) {
         this.hazardHit = false;
         this.die();
      }

      if (this.moveMode == 2) {
         switch(tile) {
         case 34:
            this.leavingRopeTop = true;
            this.spriteIndex = 4;
            this.moveMode = 1;
            break;
         case 35:
            this.leavingRopeTop = true;
            this.spriteIndex = 0;
            this.moveMode = 0;
            break;
         default:
            break;
         }
      }

   }

   /**
    * Handles one frame of player input and motion. The give-up and open-gate keys are read first;
    * then exactly one of the rope-top exit, the tool action, the jump, a fresh start from idle or
    * the continuation of a move or drop runs.
    */
   public void updatePlayer() {
      // The give-up key starts the death animation directly, without going through die().
      // dropDirection keeps its last value here.
      if (!this.dying && (this.midlet.canvas.keyState & GameCanvas.GIVE_UP_BIT) != 0) {
         this.dying = true;
         this.spriteIndex = 17;
         this.dropOffset = 0;
         this.midlet.sound.playExclusive(1);
         this.midlet.vibrate();
         return;
      }

      // The open-gate key skips the remaining rabbit-release time and turns it into bonus: one
      // point per 100 ms, then the running total is rounded down to a multiple of 100. For
      // example, 23,456 ms left gives 234, which is stored as 200 if the bonus was 0.
      if ((this.midlet.canvas.keyState & GameCanvas.OPEN_GATE_BIT) != 0) {
         this.timeBonus += (int)(this.levelTimer / 100L);
         this.timeBonus = this.timeBonus / 100 * 100;
         this.levelTimer = 0L;
         if (!this.timeWarned) {
            this.timeWarned = true;
            this.midlet.sound.playExclusive(3);
         }
      }

      // Stepping off a rope top: four frames of 4 px up and 4 px sideways, one cell diagonally,
      // the same as in updateAction.
      if (this.leavingRopeTop) {
         this.playerY -= this.moveStep;
         ++this.frameCounter;
         if (this.moveMode == 1) {
            this.playerX -= this.moveStep;
         } else {
            this.playerX += this.moveStep;
         }

         if (this.frameCounter == this.stepFrames) {
            this.frameCounter = 0;
            this.leavingRopeTop = false;
         }

         return;
      }

      if (this.actionPending) {
         this.updateAction();
         return;
      }

      if (this.jumping) {
         this.updateJump();
         return;
      }

      if (!this.moving && !this.stepping && !this.waiting) {
         // On ladder, grass and rope cells the player is held in place, so updateTile is skipped
         // there.
         switch(this.map[this.playerIndex]) {
         case 17:
         case 18:
         case 21:
         case 22:
         case 30:
         case 48:
         case 90:
            break;
         default:
            this.updateTile();
            break;
         }

         if (!this.stepping && !this.waiting) {
            this.checkLanding();
            if (this.leavingRopeTop) {
               return;
            }

            // The use-tool key works only with a tool in hand. The hammer and pick only enter
            // action mode with their swing pose, and the blow lands in updateAction when a
            // direction key is pressed; other tools act at once through useTool.
            if ((this.midlet.canvas.keyState & GameCanvas.USE_TOOL_BIT) != 0) {
               this.midlet.canvas.keyState = 0;
               if (this.grabbable) {
                  this.actionPending = true;
                  this.midlet.sound.playExclusive(8);
                  switch(this.carriedTile) {
                  case 43:
                     this.midlet.vibrate();
                     switch(this.moveMode) {
                     case 0:
                     case 7:
                        this.spriteIndex = 29;
                        this.frameCounter = 0;
                        break;
                     case 1:
                     case 6:
                        this.spriteIndex = 33;
                        this.frameCounter = 0;
                        break;
                     default:
                        this.spriteIndex = 29;
                        this.frameCounter = 0;
                        break;
                     }
                     break;
                  case 45:
                     this.midlet.vibrate();
                     switch(this.moveMode) {
                     case 0:
                     case 7:
                        this.spriteIndex = 37;
                        this.frameCounter = 0;
                        break;
                     case 1:
                     case 6:
                        this.spriteIndex = 41;
                        this.frameCounter = 0;
                        break;
                     default:
                        this.spriteIndex = 37;
                        this.frameCounter = 0;
                        break;
                     }
                     break;
                  default:
                     this.useTool();
                     break;
                  }
               }
            }

            // Jump and pick-up keys clear keyState, so each press acts once. Direction keys narrow
            // keyState to their own bit, which keeps them held for the next frame but fails every
            // later key test here, so with several keys down the first of up, down, right and left
            // wins.
            if ((this.midlet.canvas.keyState & GameCanvas.JUMP_LEFT_BIT) != 0) {
               this.midlet.canvas.keyState = 0;
               this.moveMode = 9;
               this.startMove();
            }

            if ((this.midlet.canvas.keyState & GameCanvas.JUMP_RIGHT_BIT) != 0) {
               this.midlet.canvas.keyState = 0;
               this.moveMode = 8;
               this.startMove();
            }

            if ((this.midlet.canvas.keyState & GameCanvas.FIRE_BIT) != 0) {
               this.midlet.canvas.keyState = 0;
               this.pickUpOrDrop();
            }

            if ((this.midlet.canvas.keyState & GameCanvas.UP_BIT) != 0) {
               this.midlet.canvas.keyState = GameCanvas.UP_BIT;
               this.frameCounter = 0;
               this.moveMode = 2;
               this.startMove();
            }

            if ((this.midlet.canvas.keyState & GameCanvas.DOWN_BIT) != 0) {
               this.midlet.canvas.keyState = GameCanvas.DOWN_BIT;
               this.frameCounter = 0;
               this.moveMode = 3;
               this.startMove();
            }

            // Holding an animal switches to the carry walks 4 and 5, which also need room above
            // the target cell.
            if ((this.midlet.canvas.keyState & GameCanvas.RIGHT_BIT) != 0) {
               this.midlet.canvas.keyState = GameCanvas.RIGHT_BIT;
               if (!this.carryingBlock) {
                  this.moveMode = 0;
               } else {
                  this.moveMode = 4;
               }

               this.frameCounter = 0;
               this.startMove();
            }

            if ((this.midlet.canvas.keyState & GameCanvas.LEFT_BIT) != 0) {
               this.midlet.canvas.keyState = GameCanvas.LEFT_BIT;
               if (!this.carryingBlock) {
                  this.moveMode = 1;
               } else {
                  this.moveMode = 5;
               }

               this.frameCounter = 0;
               this.startMove();
            }
         }
      } else {
         // A move and a drop never advance together in one frame.
         if (this.moving && !this.stepping) {
            this.movePlayer();
         }

         if (this.stepping && !this.moving) {
            this.advanceStep();
         }
      }

   }

   /**
    * Prepares the rabbit pool for the level. LevelData.settings holds four values per level:
    * rabbit count, rescue quota, release time and overtime in ms. All ten rabbits are cleared,
    * then the first monsterCount start at the gate position with default speed and direction
    * right. spawnDelay is 5 frames per index, so after release rabbit 3 waits 15 drawn frames and
    * the rabbits leave one after another.
    */
   public void resetMonsters(int startX, int startY) {
      for (int index = 0; index < 10; ++index) {
         this.monsters[index].alive = false;
      }

      this.monsterCount = LevelData.settings[(this.level - 1) * 4];

      for (int index = 0; index < this.monsterCount; ++index) {
         this.monsters[index].drawOffsetY = 0;
         this.monsters[index].moveStep = this.monsterStep;
         this.monsters[index].maxSteps = 8;
         this.monsters[index].climbing = false;
         this.monsters[index].alive = true;
         this.monsters[index].falling = false;
         this.monsters[index].walking = false;
         this.monsters[index].jumping = false;
         this.monsters[index].jumpStep = 0;
         this.monsters[index].pixelX = startX;
         this.monsters[index].pixelY = startY;
         this.monsters[index].fallCount = 0;
         this.monsters[index].stepCount = 0;
         this.monsters[index].spawnDelay = index * 5;
         this.monsters[index].spriteRow = 0;
         this.monsters[index].direction = 0;
      }

      this.levelTimer = LevelData.settings[(this.level - 1) * 4 + 2];
      this.rabbitsRemaining = LevelData.settings[(this.level - 1) * 4 + 1];
      // resetState zeroes bonusMultiplier, so loadLevel must call it before this method for the
      // quota to count.
      this.bonusMultiplier = -this.rabbitsRemaining;
      this.rabbitCount = this.monsterCount;
   }

   /**
    * Clears all per-life and per-level player state. timeLimit is the delay before the wife
    * appears: 30 s on levels 1 to 10, 20 s on 11 to 20, and 10 s after that.
    */
   public void resetState() {
      if (this.level <= 10) {
         this.timeLimit = 30000L;
      } else if (this.level <= 20) {
         this.timeLimit = 20000L;
      } else {
         this.timeLimit = 10000L;
      }

      this.gameWon = false;
      this.waitTicks = 3;
      this.attacking = false;
      this.attackFrame = 0;
      this.attackTicks = 0;
      this.bonusMultiplier = 0;
      this.levelPoints = 0;
      this.rabbitBonus = 0;
      this.timeBonus = 0;
      this.timeBonusSaved = 0;
      this.levelPointsSaved = 0;
      this.rabbitBonusSaved = 0;
      this.statsShown = false;
      this.timeWarned = false;
      this.rabbitWarned = false;
      this.spriteIndex = 0;
      this.spinPhase = 0;
      this.swayFrame = 0;
      this.spriteFrame = 0;
      this.flowerFrame = 0;
      this.hintPhase = 0;
      this.fadeStep = 0;
      this.spareCounter = 0;
      this.yOffset = 0;
      this.jumpTicks = 0;
      this.carriedTile = 0;
      this.spriteIndex = 0;
      this.frameCounter = 0;
      this.stepCounter = 0;
      this.moveMode = 0;
      this.facing = 0;
      this.energy = 100;
      this.fallCount = 0;
      this.leavingRopeTop = false;
      this.dying = false;
      this.leavingLevel = false;
      this.levelWon = false;
      this.levelDone = false;
      this.actionPending = false;
      this.carryingBlock = false;
      this.jumping = false;
      this.moving = false;
      this.holdingBlock = false;
      this.blockAhead = false;
      this.grabbable = false;
      this.stepping = false;
      this.hazardHit = false;
      this.waiting = false;
      this.fadingOut = false;
      this.flipped = false;
      // Overtime is the fourth level value; render starts counting it down once the release timer
      // reaches 0.
      this.overtimeLeft = LevelData.settings[(this.level - 1) * 4 + 3];
   }

   /**
    * Loads the current level. It finds this level's start in the shared resource by summing width
    * * height of the earlier levels, e.g. for level 3 after a 20 x 15 and a 30 x 10 level it skips
    * 600 bytes. It then decodes each cell, loads the images, places the rabbits and computes the
    * player's index. Without a gate cell the rabbits start at (96, 16).
    */
   public void loadLevel() {
      int spawnX = 96;
      int spawnY = 16;
      this.playerX = 0;
      this.playerY = 0;
      this.firstFrame = true;
      this.readyMessage = true;
      this.resetState();
      this.backgroundLoaded = false;
      // all levels are stored one after another in a single file
      int offset = 0;

      for (int previous = 1; previous < this.level; ++previous) {
         offset += LevelData.sizes[(previous - 1) * 2] * LevelData.sizes[(previous - 1) * 2 + 1];
      }

      this.mapWidth = LevelData.sizes[(this.level - 1) * 2];
      this.mapHeight = LevelData.sizes[(this.level - 1) * 2 + 1];

      try {
         // resourcesLoaded is forced true so releaseImages frees the sheets before the map is
         // read, even after a failed load.
         this.resourcesLoaded = true;
         this.releaseImages();
         InputStream in = this.getClass().getResourceAsStream("/map/lvl");
         in.skip(offset);

         for (int row = 0; row < this.mapHeight; ++row) {
            for (int col = 0; col < this.mapWidth; ++col) {
               // read() returns -1 at the end of the stream, which the mask turns into 255 and
               // then into empty floor, so a short resource yields empty cells.
               int tile = in.read() & 255;
               switch(tile) {
               // Thorn frames 10 and 11 are stored as 9; drawLevel derives the shown frame from
               // fadeStep.
               case 10:
               case 11:
                  tile = 9;
                  break;
               // The gate keeps its tile and marks where the rabbits start.
               case 46:
                  spawnX = col * 16;
                  spawnY = row * 16;
                  break;
               // The player start marker becomes empty floor and gives the player's pixel
               // position.
               case 68:
               case 69:
                  this.playerX = col * 16;
                  this.playerY = row * 16;
                  this.stepping = false;
                  tile = 120;
                  break;
               // The wife start marker becomes empty floor as well. The wife begins walking left
               // (direction 1, sprite base 57) at full speed and visible.
               case 70:
               case 71:
                  this.wife.pixelX = col * 16;
                  this.wife.pixelY = row * 16;
                  this.wife.spriteBase = WIFE_SPRITE_LEFT;
                  this.wife.frame = 0;
                  this.wife.stepCount = 0;
                  this.wife.moveStep = 2;
                  this.wife.maxSteps = 8;
                  this.wife.direction = 1;
                  this.wife.visible = true;
                  this.wife.resting = false;
                  this.wife.moved = false;
                  tile = 120;
                  break;
               case 255:
                  tile = 120;
                  break;
               default:
                  break;
               }

               this.map[col + row * this.mapWidth] = (byte)tile;
            }
         }

         in.close();
         Runtime.getRuntime().gc();

         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      } catch (IOException e) {
      }

      // Reached even after a read error, with the cells read so far.
      this.loadImages();
      this.resetMonsters(spawnX, spawnY);
      // playerIndex is set here from the start marker because drawLevel has not yet run on this
      // map.
      this.playerIndex = this.playerX / 16 + this.playerY / 16 * this.mapWidth;
      this.midlet.sound.playExclusive(5);
   }

   /**
    * Advances a walk or climb by moveStep px; after stepFrames calls the move ends one cell on,
    * e.g. 4 calls of 4 px. At the map edges the position holds while the frames still count, and
    * modes 8 and 9 only count frames.
    */
   public void movePlayer() {
      switch(this.moveMode) {
      case 0:
      case 4:
      case 7:
         if (this.playerX < (this.mapWidth - 1) * 16) {
            this.playerX += this.moveStep;
         }
         break;
      case 1:
      case 5:
      case 6:
         if (this.playerX > 0) {
            this.playerX -= this.moveStep;
         }
         break;
      case 2:
         if (this.playerY > 0) {
            this.playerY -= this.moveStep;
         }
         break;
      case 3:
         if (this.playerY < (this.mapHeight - 1) * 16) {
            this.playerY += this.moveStep;
         }
         break;
      default:
         break;
      }

      ++this.frameCounter;
      if (this.frameCounter == this.stepFrames) {
         this.frameCounter = 0;
         this.moving = false;
      }

   }

   /**
    * Kills the player on thorns, spikes or the trap tile (9..14 and 33); render checks the
    * player's own cell and the one below while no move is running.
    */
   public void checkDeadlyTile(int tile) {
      switch(tile) {
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 33:
         this.die();
         break;
      default:
         break;
      }

   }

   /**
    * Scrolls the background with the player. While the player is past centre on an axis the offset
    * is the position minus the centre; near the far edge the last offset is reused; before centre
    * it is 0. The offset is then wrapped by the period, e.g. 300 across with period 128 becomes
    * 300 - 2 * 128 = 44, and three copies are drawn side by side, plus a second row when offsetY
    * is not 0.
    */
   public void drawBackground(Graphics graphics) {
      int offsetX = 0;
      int offsetY = 0;
      if (this.playerX > this.midlet.centerX && this.playerX <= this.mapWidth * 16 - this.midlet.centerX) {
         offsetX = this.playerX - this.midlet.centerX;
         this.cameraLastX = offsetX;
      } else if (this.playerX >= this.mapWidth * 16 - this.midlet.centerX) {
         offsetX = this.cameraLastX;
      }

      if (offsetX > this.backgroundPeriodX) {
         offsetX -= offsetX / this.backgroundPeriodX * this.backgroundPeriodX;
      }

      if (this.playerY > this.midlet.centerY && this.playerY <= this.mapHeight * 16 - this.midlet.centerY) {
         offsetY = this.playerY - this.midlet.centerY;
         this.cameraLastY = offsetY;
      } else if (this.playerY >= this.mapHeight * 16 - this.midlet.centerY) {
         offsetY = this.cameraLastY + 2;
      }

      this.bottomY = this.mapHeight * 16 - this.midlet.centerY;
      if (offsetY > this.backgroundPeriodY) {
         offsetY -= offsetY / this.backgroundPeriodY * this.backgroundPeriodY;
      }

      graphics.drawImage(this.screenImage, -offsetX, -offsetY, 0);
      graphics.drawImage(this.screenImage, -offsetX + this.backgroundPeriodX, -offsetY, 0);
      graphics.drawImage(this.screenImage, -offsetX + 2 * this.backgroundPeriodX, -offsetY, 0);
      if (offsetY != 0) {
         graphics.drawImage(this.screenImage, -offsetX, -offsetY + this.backgroundPeriodY, 0);
         graphics.drawImage(this.screenImage, -offsetX + this.backgroundPeriodX, -offsetY + this.backgroundPeriodY, 0);
         graphics.drawImage(this.screenImage, -offsetX + 2 * this.backgroundPeriodX, -offsetY + this.backgroundPeriodY, 0);
      }

   }

   /**
    * Draws the HUD beam with lives, rabbits still needed, an mm:ss timer and the level number.
    * Each two-digit field gets a leading zero below 10, and the timer shows the release countdown
    * while it runs and the overtime after it.
    */
   public void drawHud(Graphics graphics) {
      graphics.setClip(0, this.midlet.screenHeight, this.midlet.screenWidth, this.midlet.screenHeight + this.hudHeight);
      graphics.drawImage(this.beamImage, 0, this.hudY, 0);
      String lives;
      if (this.livesLeft < 10) {
         lives = (new StringBuffer()).append("0").append(Integer.toString(this.livesLeft)).toString();
      } else {
         lives = Integer.toString(this.livesLeft);
      }

      this.drawNumber(graphics, this.hudLevelX, this.hudY + this.hudLineGap, lives, 0);
      String rabbits;
      if (this.rabbitsRemaining < 10) {
         rabbits = (new StringBuffer()).append("0").append(Integer.toString(this.rabbitsRemaining)).toString();
      } else {
         rabbits = Integer.toString(this.rabbitsRemaining);
      }

      this.drawNumber(graphics, this.hudKeysX, this.hudY + this.hudLineGap, rabbits, 0);
      int minutes;
      int seconds;
      // For example 83,500 ms gives minutes 1 and seconds (83,500 - 60,000) / 1000 = 23, shown as
      // "01:23".
      if (this.levelTimer != 0L) {
         minutes = (int)(this.levelTimer / 60000L);
         seconds = (int)((this.levelTimer - minutes * 60 * 1000) / 1000L);
      } else {
         minutes = (int)(this.overtimeLeft / 60000L);
         seconds = (int)((this.overtimeLeft - minutes * 60 * 1000) / 1000L);
      }

      String minuteText;
      if (minutes < 10) {
         minuteText = (new StringBuffer()).append("0").append(Integer.toString(minutes)).toString();
      } else {
         minuteText = Integer.toString(minutes);
      }

      String secondText;
      if (seconds < 10) {
         secondText = (new StringBuffer()).append(":0").append(Integer.toString(seconds)).toString();
      } else {
         secondText = (new StringBuffer()).append(":").append(Integer.toString(seconds)).toString();
      }

      this.drawNumber(graphics, this.hudTimeX, this.hudLineGap + this.hudY, (new StringBuffer()).append(minuteText).append(secondText).toString(), 0);
      int center = this.midlet.centerX;
      // The red level number is centred: below 10 a 0 is drawn one digit width left of centre and
      // the level at centre; from 10 on the two digits start one width left of centre.
      if (this.level < 10) {
         this.drawNumber(graphics, center - this.redDigitWidth, this.hudY + this.hudRowY, Integer.toString(0), 1);
         this.drawNumber(graphics, center, this.hudY + this.hudRowY, Integer.toString(this.level), 1);
      } else {
         this.drawNumber(graphics, center - this.redDigitWidth, this.hudY + this.hudRowY, Integer.toString(this.level), 1);
      }

   }

   /**
    * Loads background 0 (title), 1 or 2 into screenImage unless one is already marked loaded; any
    * other value falls back to the first level background. On an IOException backgroundLoaded
    * stays false and the next caller tries again.
    */
   public void loadBackground(int which) {
      String path = "/gfx/tlo1.png";
      switch(which) {
      case 0:
         path = "/gfx/title.png";
         break;
      case 1:
         path = "/gfx/tlo1.png";
         break;
      case 2:
         path = "/gfx/tlo2.png";
         break;
      default:
         break;
      }

      if (!this.backgroundLoaded) {
         try {
            this.screenImage = null;
            System.gc();

            try {
               Thread.sleep(100L);
            } catch (InterruptedException e) {
            }

            System.gc();
            this.screenImage = Image.createImage(path);
            this.backgroundLoaded = true;
            this.screenDirty = false;
         } catch (IOException e) {
         }
      }

   }

   /**
    * Draws the tool help page: a filled background, then five entries 40 px apart, each with one
    * or two 16 px icons clipped from the tool sheet and three lines of text at x = 54. Icon
    * offsets are multiples of 16, e.g. iconX - 176 shows column 11. Entry n reads toolHelpTexts[n
    * * 6] to toolHelpTexts[n * 6 + 2].
    */
   public void drawToolHints(Graphics graphics) {
      int iconX = 4;
      int top = 20;
      int sectionGap = 40;
      int textIndent = 40;
      int lineGap = 12;
      int linesPerItem = 6;
      int item = 0;
      graphics.setColor(5592405);
      graphics.fillRect(0, 0, this.midlet.screenWidth, this.midlet.screenHeight + this.hudHeight);
      graphics.setClip(iconX, top, 16, 16);
      graphics.drawImage(this.toolSheet, iconX - 176, top, 0);
      graphics.setClip(0, 0, this.midlet.screenWidth, this.midlet.screenHeight + this.hudHeight);
      int textX = textIndent + (iconX + 10);
      int textY = top;

      for (int line = 0; line < 3; ++line) {
         String text = TextResources.toolHelpTexts[line + item * linesPerItem];
         this.midlet.menu.drawText(graphics, textX, textY, 16776960, 0, text);
         textY += lineGap;
      }

      ++item;
      int y = top + sectionGap;
      graphics.setClip(iconX, y, 16, 16);
      graphics.drawImage(this.toolSheet, iconX - 208, y, 0);
      graphics.setClip(0, 0, this.midlet.screenWidth, this.midlet.screenHeight + this.hudHeight);
      textY = y;

      for (int line = 0; line < 3; ++line) {
         String text = TextResources.toolHelpTexts[line + item * linesPerItem];
         this.midlet.menu.drawText(graphics, textX, textY, 16776960, 0, text);
         textY += lineGap;
      }

      ++item;
      y += sectionGap;
      graphics.setClip(iconX, y, 16, 16);
      graphics.drawImage(this.toolSheet, iconX - 32, y, 0);
      graphics.setClip(0, 0, this.midlet.screenWidth, this.midlet.screenHeight + this.hudHeight);
      textY = y;

      for (int line = 0; line < 3; ++line) {
         String text = TextResources.toolHelpTexts[line + item * linesPerItem];
         this.midlet.menu.drawText(graphics, textX, textY, 16776960, 0, text);
         textY += lineGap;
      }

      ++item;
      y += sectionGap;
      graphics.setClip(iconX, y, 16, 16);
      graphics.drawImage(this.toolSheet, iconX - 384, y, 0);
      graphics.setClip(iconX + 20, y, 16, 16);
      graphics.drawImage(this.toolSheet, iconX + 20 - 160, y, 0);
      graphics.setClip(0, 0, this.midlet.screenWidth, this.midlet.screenHeight + this.hudHeight);
      textY = y;

      for (int line = 0; line < 3; ++line) {
         String text = TextResources.toolHelpTexts[line + item * linesPerItem];
         this.midlet.menu.drawText(graphics, textX, textY, 16776960, 0, text);
         textY += lineGap;
      }

      ++item;
      y += sectionGap;
      graphics.setClip(iconX, y, 16, 16);
      graphics.drawImage(this.toolSheet, iconX - 432, y, 0);
      graphics.setClip(iconX + 20, y, 16, 16);
      graphics.drawImage(this.toolSheet, iconX + 20 - 448, y, 0);
      graphics.setClip(0, 0, this.midlet.screenWidth, this.midlet.screenHeight + this.hudHeight);
      textY = y;

      for (int line = 0; line < 3; ++line) {
         String text = TextResources.toolHelpTexts[line + item * linesPerItem];
         this.midlet.menu.drawText(graphics, textX, textY, 16776960, 0, text);
         textY += lineGap;
      }

   }

   /**
    * Runs one frame of the screen: overlays first, then, unless the game is ending or the player
    * is dying, timers, win and loss checks, the player update and pickups, then drawing, the death
    * animation and the message overlay. Flow is driven by flags and keyState, which each stage
    * clears when it consumes a key.
    */
   public void render(Graphics graphics) {
      if (this.showingToolHints) {
         this.drawToolHints(graphics);
         if (this.midlet.canvas.keyState != 0) {
            this.midlet.canvas.keyState = 0;
            this.showingToolHints = false;
         }

         return;
      }

      if (this.showingIntroFade) {
         graphics.drawImage(this.titleImage, 0, 0, 0);
         this.fadeTime -= this.deltaTime;
         if (this.fadeTime < 0L) {
            this.fadeTime = 0L;
            this.showingIntroFade = false;
         }

         if (this.midlet.canvas.keyState != 0) {
            this.midlet.canvas.keyState = 0;
            this.showingIntroFade = false;
         }

         return;
      }

      // After a release, the sheets and the background are loaded again here on demand.
      if (!this.resourcesLoaded) {
         this.loadImages();
      }

      if (!this.backgroundLoaded) {
         if (this.level > 15) {
            this.loadBackground(2);
         } else {
            this.loadBackground(1);
         }
      }

      // After the last level the congratulations screen waits for a key, then finishLevel ends the
      // game.
      if (this.gameWon && this.midlet.canvas.keyState != 0) {
         this.gameWon = false;
         this.midlet.canvas.keyState = 0;
         this.leavingLevel = true;
         this.backgroundLoaded = false;
         this.finishLevel();
      }

      if (!this.leavingLevel && !this.dying) {
         // Timers run only after GET READY is dismissed and until the level ends.
         if (!this.readyMessage && !this.levelDone) {
            // timeLimit only counts down to 0, which makes the wife appear.
            if (this.timeLimit != 0L) {
               this.timeLimit -= this.deltaTime;
               if (this.timeLimit < 0L) {
                  this.timeLimit = 0L;
               }
            }

            if (this.levelTimer != 0L) {
               this.levelTimer -= this.deltaTime;
               if (this.levelTimer < 0L) {
                  this.levelTimer = 0L;
                  if (!this.timeWarned) {
                     this.timeWarned = true;
                     this.midlet.sound.playExclusive(3);
                  }
               }
            } else {
               // Once the release timer is at 0, overtime counts down; running out costs 500 level
               // points once.
               if (this.overtimeLeft != 0L) {
                  this.overtimeLeft -= this.deltaTime;
                  if (this.overtimeLeft < 0L) {
                     this.overtimeLeft = 0L;
                     this.levelPoints -= 500;
                  }
               }

               // aliveMonsters, counted in the last drawMonsters, below rabbitsRemaining means the
               // quota can no longer be met, e.g. 3 rabbits still needed but only 2 alive. The
               // level fails and a life goes, or the game ends when none are left.
               if (this.aliveMonsters < this.rabbitsRemaining) {
                  this.levelDone = true;
                  this.levelWon = false;
                  if (this.livesLeft != 0) {
                     --this.livesLeft;
                  } else {
                     this.leavingLevel = true;
                     this.backgroundLoaded = false;
                     this.finishLevel();
                  }

                  this.midlet.canvas.keyState = 0;
               } else if (this.rabbitsRemaining == 0 && this.aliveMonsters == 0) {
                  this.levelDone = true;
                  this.levelWon = true;
                  this.midlet.sound.playExclusive(0);
                  if (this.bonusMultiplier > 0) {
                     this.rabbitBonus += 100 * this.bonusMultiplier;
                  }

                  if (this.rabbitCount == 0) {
                     this.levelPoints += 250;
                  }

                  this.midlet.canvas.keyState = 0;
               }
            }
         }

         if (!this.levelDone && this.backgroundLoaded) {
            // The player is not updated on the first frame after loading, during a water drop or
            // behind GET READY.
            if (!this.firstFrame && !this.hazardHit && !this.readyMessage) {
               this.updatePlayer();
            }

            // Hazards and pickups are checked only between moves, on the cell from the last draw.
            if (!this.moving) {
               this.checkDeadlyTile(this.map[this.playerIndex]);
               if (this.playerY / 16 < this.mapHeight - 1) {
                  this.checkDeadlyTile(this.map[this.playerIndex + this.mapWidth]);
               }

               // The clock adds a minute to the running timer, or 150 points once both timers have
               // run out; the extra life adds a life. Both are removed from the map.
               switch(this.map[this.playerIndex]) {
               case 111:
                  this.midlet.sound.playExclusive(7);
                  this.midlet.vibrate();
                  if (this.levelTimer != 0L) {
                     this.levelTimer += 60000L;
                  } else if (this.overtimeLeft != 0L) {
                     this.overtimeLeft += 60000L;
                  } else {
                     this.levelPoints += 150;
                  }

                  this.map[this.playerIndex] = 120;
                  break;
               case 112:
                  this.midlet.sound.playExclusive(7);
                  this.midlet.vibrate();
                  ++this.livesLeft;
                  this.map[this.playerIndex] = 120;
                  break;
               default:
                  break;
               }
            }
         } else if (!this.readyMessage) {
            // On a won level the first key press skips the counting animation by copying the final
            // figures.
            if (this.levelWon && !this.statsShown && this.midlet.canvas.keyState != 0) {
               this.levelPointsSaved = this.levelPoints;
               this.timeBonusSaved = this.timeBonus;
               this.rabbitBonusSaved = this.rabbitBonus;
               this.midlet.canvas.keyState = 0;
               this.statsShown = true;
            }

            // The next key leaves the result screen. A win adds the level's points and bonuses to
            // the score, clamped to 0..65535, and moves to the next level, with the second title
            // shown at level 16; winning level 30 sets gameWon instead. A failed level is reloaded
            // with score and lives kept.
            if (this.midlet.canvas.keyState != 0) {
               if (this.levelWon) {
                  if (this.level < 30) {
                     this.backgroundLoaded = false;
                     this.score += this.levelPoints;
                     this.score += this.rabbitBonus;
                     this.score += this.timeBonus;
                     if (this.score < 0) {
                        this.score = 0;
                     }

                     if (this.score > 65535) {
                        this.score = 65535;
                     }

                     ++this.level;
                     if (this.level == 16) {
                        this.showingIntroFade = true;
                     }
                  } else if (this.level == 30) {
                     this.score += this.levelPoints;
                     this.score += this.rabbitBonus;
                     this.score += this.timeBonus;
                     if (this.score < 0) {
                        this.score = 0;
                     }

                     if (this.score > 65535) {
                        this.score = 65535;
                     }

                     this.gameWon = true;
                  }
               }

               if (!this.gameWon) {
                  this.loadLevel();
                  if (!this.backgroundLoaded) {
                     if (this.level > 15) {
                        this.loadBackground(2);
                     } else {
                        this.loadBackground(1);
                     }
                  }
               }

               this.midlet.canvas.keyState = 0;
            }
         }

         // Any key dismisses GET READY.
         if (this.readyMessage && this.midlet.canvas.keyState != 0) {
            this.readyMessage = false;
            this.midlet.canvas.keyState = 0;
         }

         // A water drop ends here: moving is cleared and checkLanding kills the player.
         if (this.hazardHit) {
            this.moving = false;
            this.checkLanding();
         }
      }

      if (this.backgroundLoaded) {
         this.drawBackground(graphics);
         this.drawLevel(graphics);
         this.drawHud(graphics);
      }

      graphics.setClip(0, 0, this.midlet.screenWidth, this.midlet.screenHeight + this.hudHeight);
      // Death animation: the sprite rises moveStep px per frame while wobbling; once it has risen
      // more than centerY + 16 px it has left the screen, and a life is taken or the game ends.
      if (this.dying) {
         this.spriteIndex = 17;
         ++this.frameCounter;
         this.dropDirection *= -1;
         if (this.frameCounter == this.stepFrames) {
            this.frameCounter = 0;
         }

         this.dropOffset += this.moveStep;
         if (this.dropOffset > this.midlet.centerY + 16) {
            this.frameCounter = 0;
            if (!this.leavingLevel) {
               this.dying = false;
               this.levelDone = true;
               this.levelWon = false;
               if (this.livesLeft != 0) {
                  --this.livesLeft;
               } else {
                  this.leavingLevel = true;
                  this.backgroundLoaded = false;
                  this.finishLevel();
               }

               this.midlet.canvas.keyState = 0;
            }
         }
      }

      if (!this.leavingLevel && !this.gameWon) {
         if (this.levelDone) {
            graphics.setFont(this.midlet.menu.font);
            if (this.levelWon) {
               // A negative levelPoints is shown as it is, in red, instead of counting up.
               if (this.levelPoints < 0) {
                  this.levelPointsSaved = this.levelPoints;
               }

               int centerX = this.midlet.screenWidth / 2;
               int y = this.midlet.screenHeight / 2 - 6 - 24;
               graphics.setColor(0);
               // Each line is drawn first in black 1 px down and right, then in colour on top,
               // with anchor 17 (horizontally centred, top); each further line appears only when
               // the figure above it has finished counting.
               graphics.drawString((new StringBuffer()).append("Level ").append(Integer.toString(this.level)).append(" complete").toString(), centerX + 1, y + 1, 17);
               graphics.setColor(16776960);
               graphics.drawString((new StringBuffer()).append("Level ").append(Integer.toString(this.level)).append(" complete").toString(), centerX, y, 17);
               y += 12;
               graphics.setColor(0);
               graphics.drawString((new StringBuffer()).append("Level points: ").append(Integer.toString(this.levelPointsSaved)).toString(), centerX + 1, y + 1, 17);
               if (this.levelPoints < 0) {
                  graphics.setColor(16711680);
               } else {
                  graphics.setColor(16776960);
               }

               graphics.drawString((new StringBuffer()).append("Level points: ").append(Integer.toString(this.levelPointsSaved)).toString(), centerX, y, 17);
               // the figures count up in steps of 50 until they reach their final values
               if (this.levelPoints == this.levelPointsSaved) {
                  y += 12;
                  graphics.setColor(0);
                  graphics.drawString((new StringBuffer()).append("Extra time: ").append(Integer.toString(this.timeBonusSaved)).toString(), centerX + 1, y + 1, 17);
                  graphics.setColor(16776960);
                  graphics.drawString((new StringBuffer()).append("Extra time: ").append(Integer.toString(this.timeBonusSaved)).toString(), centerX, y, 17);
                  if (this.timeBonus == this.timeBonusSaved) {
                     y += 12;
                     graphics.setColor(0);
                     graphics.drawString((new StringBuffer()).append("Extra rabbit: ").append(Integer.toString(this.rabbitBonusSaved)).toString(), centerX + 1, y + 1, 17);
                     graphics.setColor(16776960);
                     graphics.drawString((new StringBuffer()).append("Extra rabbit: ").append(Integer.toString(this.rabbitBonusSaved)).toString(), centerX, y, 17);
                     if (this.rabbitBonus == this.rabbitBonusSaved) {
                        y += 12;
                        // The total previews the score after this level, floored at 0 but not
                        // capped.
                        int total = this.score + this.levelPoints + this.rabbitBonus + this.timeBonus;
                        if (total < 0) {
                           total = 0;
                        }

                        graphics.setColor(0);
                        graphics.drawString((new StringBuffer()).append("Total score: ").append(Integer.toString(total)).toString(), centerX + 1, y + 1, 17);
                        graphics.setColor(16711680);
                        graphics.drawString((new StringBuffer()).append("Total score: ").append(Integer.toString(total)).toString(), centerX, y, 17);
                        this.statsShown = true;
                     } else {
                        this.rabbitBonusSaved += 50;
                     }
                  } else {
                     this.timeBonusSaved += 50;
                  }
               } else {
                  this.levelPointsSaved += 50;
               }
            } else {
               // A failed level shows only its message; the next key reloads it.
               graphics.setColor(0);
               graphics.drawString((new StringBuffer()).append("Level ").append(Integer.toString(this.level)).append(" failed").toString(), this.midlet.screenWidth / 2 + 1, this.midlet.screenHeight / 2 + 1, 17);
               graphics.setColor(16776960);
               graphics.drawString((new StringBuffer()).append("Level ").append(Integer.toString(this.level)).append(" failed").toString(), this.midlet.screenWidth / 2, this.midlet.screenHeight / 2, 17);
            }
         }

         if (this.readyMessage) {
            graphics.setFont(this.midlet.menu.font);
            graphics.setColor(0);
            graphics.drawString("GET READY", this.midlet.screenWidth / 2 + 1, this.midlet.screenHeight / 2 + 1, 17);
            graphics.setColor(16776960);
            graphics.drawString("GET READY", this.midlet.screenWidth / 2, this.midlet.screenHeight / 2, 17);
         }
      } else if (!this.gameWon) {
         // GAME OVER is drawn one line above centre once render has reloaded the background.
         if (this.backgroundLoaded) {
            graphics.setFont(this.midlet.menu.font);
            graphics.setColor(0);
            graphics.drawString("GAME OVER", this.midlet.screenWidth / 2 + 1, this.midlet.screenHeight / 2 + 1 - this.midlet.menu.lineHeight, 17);
            graphics.setColor(16776960);
            graphics.drawString("GAME OVER", this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 - this.midlet.menu.lineHeight, 17);
         }
      } else {
         int y = this.midlet.screenHeight / 2 - 6;
         int centerX = this.midlet.screenWidth / 2;
         graphics.setFont(this.midlet.menu.font);
         graphics.setColor(0);
         graphics.drawString("CONGRATULATIONS", centerX + 1, y + 1, 17);
         graphics.setColor(16776960);
         graphics.drawString("CONGRATULATIONS", centerX, y, 17);
         y += 12;
         graphics.setColor(0);
         graphics.drawString("You rescued all rabbits.", centerX + 1, y + 1, 17);
         graphics.setColor(16776960);
         graphics.drawString("You rescued all rabbits.", centerX, y, 17);
      }

   }

   /**
    * Steps fadeStep up to 5 and back down to 0, pausing one call at each end while fadingOut
    * flips: 0, 1, ..., 5, 5, 4, ..., 0, 0, 1.
    */
   public void updateBlink() {
      if (!this.fadingOut) {
         if (this.fadeStep < 5) {
            ++this.fadeStep;
         } else {
            this.fadingOut = true;
         }
      } else if (this.fadeStep > 0) {
         --this.fadeStep;
      } else {
         this.fadingOut = false;
      }

   }

   /**
    * Draws the visible part of the map and advances its animations, then the rabbits, the wife and
    * the player. Several animated tiles are advanced by rewriting the map, so animation speed is
    * tied to the frame rate and only visible cells animate.
    */
   public void drawLevel(Graphics graphics) {
      int cols = this.viewCols;
      int rows = this.viewRows;
      int startCol = 0;
      int startRow = 0;
      int offsetX = 0;
      int tileY = 0;
      int screenX = this.playerX;
      int screenY = this.playerY;
      int sheet = 0;
      // playerIndex is refreshed from the pixel position once per frame, here.
      this.playerIndex = this.playerX / 16 + this.playerY / 16 * this.mapWidth;
      this.firstFrame = false;
      this.updateBlink();
      // The bridge frame runs 0, 1, 2 after a bridge built to the right and 2, 1, 0 after one
      // built to the left.
      if (this.flipped) {
         if (this.flowerFrame < 2) {
            ++this.flowerFrame;
         } else {
            this.flowerFrame = 0;
         }
      } else if (this.flowerFrame > 0) {
         --this.flowerFrame;
      } else {
         this.flowerFrame = 2;
      }

      if (this.blinkFrame < 2) {
         ++this.blinkFrame;
      } else {
         this.blinkFrame = 0;
      }

      if (this.spriteFrame < 3) {
         ++this.spriteFrame;
      } else {
         this.spriteFrame = 0;
      }

      if (this.swayFrame < 1) {
         ++this.swayFrame;
      } else {
         this.swayFrame = 0;
      }

      if (this.spinPhase < 5) {
         ++this.spinPhase;
      } else {
         this.spinPhase = 0;
      }

      // Horizontal scrolling starts once the player passes centerX on a map at least one screen
      // wide. In the middle band the first column is scroll / 16 and offsetX the negative
      // remainder: with centerX 88 and playerX 205, scroll is 117, startCol 7 and offsetX -5. Near
      // the right edge the view is pinned to the last columns and the player sprite moves right of
      // centre.
      if (this.mapWidth * 16 >= this.midlet.screenWidth && this.playerX > this.midlet.centerX) {
         if (this.playerX < this.mapWidth * 16 - this.midlet.centerX) {
            int scroll = this.playerX - this.midlet.centerX;
            startCol = scroll / 16;
            offsetX = startCol * 16 - scroll;
            screenX = this.midlet.centerX;
         } else {
            startCol = this.mapWidth - cols + 1;
            offsetX = 0;
            screenX = this.midlet.centerX + (this.playerX - (this.mapWidth * 16 - this.midlet.centerX));
         }
      }

      if (this.mapHeight * 16 >= this.midlet.screenHeight && this.playerY > this.midlet.centerY) {
         if (this.playerY < this.mapHeight * 16 - this.midlet.centerY) {
            int scroll = this.playerY - this.midlet.centerY;
            startRow = scroll / 16;
            tileY = startRow * 16 - scroll;
            screenY = this.midlet.centerY;
         } else {
            // Near the bottom the view is pinned to the last screen of rows and the player sprite
            // moves below centre.
            int scroll = this.mapHeight * 16 - 2 * this.midlet.centerY;
            startRow = scroll / 16;
            tileY = startRow * 16 - scroll;
            screenY = this.midlet.centerY + (this.playerY - (this.mapHeight * 16 - this.midlet.centerY));
         }
      }

      this.cameraOffsetX = screenX;
      this.cameraOffsetY = screenY;
      // After drawing cols cells, index skips the rest of the map row to reach startCol on the
      // next row.
      int rowSkip = this.mapWidth - cols;
      int index = startCol + startRow * this.mapWidth;

      for (int row = 0; row < rows + 1; ++row) {
         int tileX = offsetX;

         for (int col = 0; col < cols; ++col) {
            // Cells past the end of the map are skipped.
            if (index < this.mapWidth * this.mapHeight) {
               int tile = this.map[index++];
               // animated tiles advance to their next frame in the map itself
               switch(tile) {
               // The 0..2, water, air and spike tiles cycle through three codes each, one step per
               // drawn frame.
               case 0:
                  this.map[index - 1] = 1;
                  break;
               case 1:
                  this.map[index - 1] = 2;
                  break;
               case 2:
                  this.map[index - 1] = 0;
                  break;
               case 3:
                  this.map[index - 1] = 4;
                  break;
               case 4:
                  this.map[index - 1] = 5;
                  break;
               case 5:
                  this.map[index - 1] = 3;
                  break;
               case 6:
                  this.map[index - 1] = 7;
                  break;
               case 7:
                  this.map[index - 1] = 8;
                  break;
               case 8:
                  this.map[index - 1] = 6;
                  break;
               // Thorns stay stored as 9 and only the drawn frame changes, so every thorn on
               // screen shows the same frame.
               case 9:
                  tile += this.fadeStep / 2;
                  break;
               case 12:
                  this.map[index - 1] = 13;
                  break;
               case 13:
                  this.map[index - 1] = 14;
                  break;
               case 14:
                  this.map[index - 1] = 12;
                  break;
               case 34:
                  sheet = 2;
                  tile = 8;
                  break;
               case 35:
                  sheet = 2;
                  tile = 9;
                  break;
               // The gate opens for good the first time it is drawn after release.
               case 46:
                  if (this.levelTimer == 0L) {
                     this.map[index - 1] = 47;
                     tile = 47;
                  }
                  break;
               // sheet picks the image (0 tiles, 1 animals, 2 tools) and tile becomes the 16 px
               // column on it.
               case 72:
               case 73:
                  sheet = 1;
                  tile = 0;
                  break;
               case 74:
                  sheet = 1;
                  tile = 3;
                  break;
               case 75:
                  sheet = 1;
                  tile = 6 + this.spriteFrame / 2;
                  break;
               case 76:
               case 77:
                  sheet = 1;
                  tile = 5 + this.swayFrame;
                  break;
               case 78:
                  sheet = 2;
                  tile = 15 + this.flowerFrame;
                  break;
               case 79:
                  sheet = 2;
                  tile = 21 + this.flowerFrame;
                  break;
               case 80:
                  sheet = 2;
                  tile = 18 + this.flowerFrame;
                  break;
               case 81:
                  sheet = 2;
                  tile = 24 + this.flowerFrame;
                  break;
               // Rope cells are a white centre line drawn directly; setting tile to 120 then skips
               // the image draw.
               case 90:
                  graphics.setColor(16777215);
                  graphics.setClip(tileX, tileY, 16, 16);
                  graphics.drawLine(tileX + 8, tileY, tileX + 8, tileY + 16);
                  tile = 120;
                  break;
               case 93:
                  sheet = 2;
                  tile = 28;
                  break;
               case 94:
                  sheet = 2;
                  tile = 10;
                  break;
               // Tool codes minus 32 give the tool-sheet column, plus a half-speed animation
               // frame.
               case 102:
                  sheet = 2;
                  tile = 34 + this.spriteFrame / 2 - 32;
                  break;
               case 103:
                  sheet = 2;
                  tile = 24;
                  break;
               case 104:
                  sheet = 2;
                  tile = 27;
                  break;
               case 105:
                  sheet = 2;
                  tile = 32 + this.spriteFrame / 2 - 32;
                  break;
               case 106:
                  sheet = 2;
                  tile = 45 + this.spriteFrame / 2 - 32;
                  break;
               case 107:
                  sheet = 2;
                  tile = 43 + this.spriteFrame / 2 - 32;
                  break;
               case 111:
                  sheet = 2;
                  tile = 29 + this.blinkFrame;
                  break;
               case 112:
                  sheet = 2;
                  tile = 32 + this.blinkFrame;
                  break;
               default:
                  break;
               }

               if (tile != 120) {
                  graphics.setClip(tileX, tileY, 16, 16);
                  switch(sheet) {
                  case 0:
                     graphics.drawImage(this.tileSheet, tileX - 16 * tile, tileY, 0);
                     break;
                  case 1:
                     graphics.drawImage(this.animalSheet, tileX - 16 * tile, tileY, 0);
                     break;
                  case 2:
                     graphics.drawImage(this.toolSheet, tileX - 16 * tile, tileY, 0);
                     break;
                  default:
                     break;
                  }
               }

               // Reset for the next cell, so only the special cases above pick another sheet.
               sheet = 0;
            }

            tileX += 16;
         }

         index += rowSkip;
         tileY += 16;
      }

      // Rabbits are drawn and updated only after release, and the wife only once timeLimit has run
      // out and while the level is on.
      if (this.levelTimer == 0L) {
         this.drawMonsters(graphics);
      }

      if (this.timeLimit == 0L && !this.levelDone) {
         this.drawWife(graphics);
      }

      if (!this.hazardHit && !this.dying && this.spriteIndex != 17) {
         // The idle pose is applied from the second idle frame: on ladder, grass or rope-exit
         // cells the climb pose, otherwise standing, and only in modes 0 and 1.
         if (!this.stepping && !this.moving && !this.carryingBlock && !this.actionPending && !this.leavingRopeTop) {
            if (this.idleTicks > 0) {
               byte tile = this.map[this.playerIndex];
               switch(this.moveMode) {
               case 0:
               case 1:
                  switch(tile) {
                  case 17:
                  case 18:
                  case 21:
                  case 22:
                  case 30:
                  case 48:
                     this.spriteIndex = 45;
                     break;
                  default:
                     this.spriteIndex = 16;
                     break;
                  }

                  this.frameCounter = 0;
                  break;
               default:
                  break;
               }
            }

            ++this.idleTicks;
         } else {
            this.idleTicks = 0;
         }

         if (this.dying) {
            this.spriteIndex = 17;
         }

         // A carried animal is drawn shadowOffset px above the player, using carriedTile as its
         // animal-sheet column.
         if (this.carryingBlock) {
            graphics.setClip(screenX, screenY + this.yOffset - this.shadowOffset, 16, 16);
            graphics.drawImage(this.animalSheet, screenX - this.carriedTile * 16, screenY + this.yOffset - this.shadowOffset, 0);
         }

         graphics.setClip(screenX, screenY + this.yOffset, 16, 16);
         graphics.drawImage(this.characterSheet, screenX - (this.spriteIndex + this.frameCounter) * 16, screenY + this.yOffset, 0);
         int frameOffset = 0;
         int lift = 0;
         // Kits and cutters are drawn 4 px higher. The hammer and pick take a frame offset from
         // toolFrameOffset.
         if (this.grabbable && !this.actionPending) {
            switch(this.carriedTile) {
            case 32:
            case 34:
            case 42:
            case 56:
            case 59:
            case 60:
               lift = 4;
               break;
            case 43:
            case 45:
               frameOffset = this.toolFrameOffset();
               break;
            default:
               break;
            }

            graphics.setClip(screenX, screenY + this.yOffset - lift, 16, 16);
            graphics.drawImage(this.toolSheet, screenX - (this.carriedTile + frameOffset - 32) * 16, screenY + this.yOffset - lift, 0);
         }
      } else if (this.dying) {
         // While dying the sprite is drawn dropOffset px higher and dropDirection px to the side.
         int x = screenX + this.dropDirection;
         int y = screenY - this.dropOffset;
         graphics.setClip(x, y + this.yOffset, 16, 16);
         graphics.drawImage(this.characterSheet, x - (this.spriteIndex + this.frameCounter) * 16, y + this.yOffset, 0);
      }

   }

   /**
    * Looks at the cell below the wife's current or next column. Returns false over air, empty
    * floor, spikes, grass, traps, ropes and pickups, so the wife turns back instead of stepping
    * there.
    */
   public boolean isSafeAhead(int direction) {
      boolean safe = true;
      int col = this.wife.pixelX / 16;
      int row = this.wife.pixelY / 16;
      switch(direction) {
      case 0:
         ++col;
         break;
      case 1:
         --col;
         break;
      default:
         break;
      }

      // For up and down the column is unchanged, so the cell under the wife's own cell is checked.
      // On the bottom row nothing is checked and the answer is true.
      if (row < this.mapHeight - 1) {
         switch(this.map[col + row * this.mapWidth + this.mapWidth] & 255) {
         case 6:
         case 7:
         case 8:
         case 12:
         case 13:
         case 14:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 90:
         case 111:
         case 112:
         case 120:
            safe = false;
            break;
         default:
            break;
         }
      }

      return safe;
   }

   /**
    * Tells whether the wife may enter a tile. Walking states 0 and 1 reject solid, deadly, grass,
    * trap and frog tiles; climbing states 2 and 3 accept only the ladder tiles 17, 18, 21, 22 and
    * 48. A snail sets the wife's speed even when isSafeAhead then refuses the move, and updateWife
    * never sets it back.
    */
   public boolean isPassableFor(int state, int tile) {
      boolean passable = false;
      switch(state) {
      case 0:
      case 1:
         switch(tile) {
         case 0:
         case 1:
         case 2:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 18:
         case 19:
         case 20:
         case 23:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 38:
         case 39:
         case 40:
         case 41:
         case 42:
         case 43:
         case 76:
         case 77:
            passable = false;
            break;
         // The snail halves the wife's speed: 16 steps of 1 px still cover one 16 px cell, where 8
         // steps of 2 px did before.
         case 75:
            this.wife.moveStep = 1;
            this.wife.maxSteps = 16;
            passable = true;
            break;
         default:
            passable = true;
            break;
         }
         break;
      case 2:
      case 3:
         switch(tile) {
         case 17:
         case 18:
         case 21:
         case 22:
         case 48:
            passable = true;
            break;
         default:
            passable = false;
            break;
         }
         break;
      default:
         break;
      }

      return passable;
   }

   /**
    * When the wife is walking and standing on a ladder cell, she starts climbing half the time (a
    * roll of 0 to 4 out of 0 to 9). She climbs up if the cell above is also ladder, and down
    * otherwise. Returns true only when a climb started.
    */
   public boolean tryStartClimb() {
      boolean canClimb = false;
      boolean aboveClimbable = false;
      // A roll is drawn on every call, whatever the direction.
      int roll = this.randomInRange(0, 10);
      int col = this.wife.pixelX / 16;
      int row = this.wife.pixelY / 16;
      byte tile = this.map[col + row * this.mapWidth];
      switch(this.wife.direction) {
      case 0:
      case 1:
         if (roll < 5) {
            canClimb = this.isPassableFor(2, tile);
            if (canClimb) {
               if (row > 0) {
                  aboveClimbable = this.isPassableFor(2, this.map[col + row * this.mapWidth - this.mapWidth]);
               }

               if (aboveClimbable) {
                  this.wife.direction = 2;
               } else {
                  this.wife.direction = 3;
               }

               this.wife.spriteBase = WIFE_SPRITE_CLIMB;
            }
         }
         break;
      default:
         break;
      }

      return canClimb;
   }

   /**
    * Wife logic: directions 0 right, 1 left, 2 up, 3 down. A move that starts sets moved, and later
    * calls finish it until stepCount reaches maxSteps (8 * 2 px = one cell). A shot in flight
    * suspends movement. Attack checks run only while the wife is walking and after waitTicks has
    * counted down.
    */
   public void updateWife() {
      this.randomInRange(0, 10);
      // A new decision is taken only when no move is in progress, no shot is in flight and the
      // level is running.
      if (!this.wife.moved && !this.attacking && !this.levelDone) {
         int wifeCol = this.wife.pixelX / 16;
         int wifeRow = this.wife.pixelY / 16;
         if (this.waitTicks != 0) {
            --this.waitTicks;
         } else {
            switch(this.wife.direction) {
            case 0:
            case 1:
               // Rabbits are targets only after release, and those already dying (row 11) are
               // skipped; the first rabbit in the pool that qualifies is chosen.
               if (this.levelTimer == 0L) {
                  for (int index = 0; index < this.monsterCount; ++index) {
                     if (this.monsters[index].alive && this.monsters[index].spriteRow != 11) {
                        int monsterCol = this.monsters[index].pixelX / 16;
                        if (this.monsters[index].pixelY / 16 == wifeRow) {
                           int distance = monsterCol - wifeCol;
                           // A rabbit or the player in the wife's row, at most 2 columns away, can
                           // be shot.
                           if (distance > -3 && distance < 3) {
                              this.targetX = this.wife.pixelX;
                              this.targetY = this.wife.pixelY;
                              // A target to the right sets attackStep -8 so the shot flies right;
                              // a target to the left or in the same column sends it left.
                              if (distance > 0) {
                                 this.attackStep = -8;
                                 this.attacking = true;

                                 // The shot is cancelled if any of the three cells from the wife's
                                 // own column toward the target is solid. Cells in the last column
                                 // are not checked.
                                 for (int step = 0; step < 3; ++step) {
                                    if (wifeCol + step < this.mapWidth - 1 && !this.canEnter(0, this.map[wifeCol + step + wifeRow * this.mapWidth])) {
                                       this.attacking = false;
                                       break;
                                    }
                                 }

                                 if (this.attacking) {
                                    this.wife.spriteBase = WIFE_SPRITE_RIGHT;
                                 }
                              } else {
                                 this.attackStep = 8;
                                 this.attacking = true;

                                 for (int step = 0; step < 3; ++step) {
                                    if (wifeCol - step >= 0 && !this.canEnter(1, this.map[wifeCol - step + wifeRow * this.mapWidth])) {
                                       this.attacking = false;
                                       break;
                                    }
                                 }

                                 if (this.attacking) {
                                    this.wife.spriteBase = WIFE_SPRITE_LEFT;
                                 }
                              }
                           }
                        }
                     }

                     if (this.attacking) {
                        this.attackTarget = (byte)index;
                        break;
                     }
                  }
               }
               break;
            default:
               break;
            }

            // The player is aimed at only when no rabbit was, and not while the death pose shows.
            if (!this.attacking) {
               int playerCol = this.playerX / 16;
               int playerRow = this.playerY / 16;
               if (this.spriteIndex != 17) {
                  switch(this.wife.direction) {
                  case 0:
                  case 1:
                     if (playerRow == wifeRow) {
                        int distance = playerCol - wifeCol;
                        if (distance > -3 && distance < 3) {
                           this.targetX = this.wife.pixelX;
                           this.targetY = this.wife.pixelY;
                           // attackTarget 30 marks the player as the target
                           if (distance > 0) {
                              this.attackStep = -8;
                              this.attacking = true;

                              for (int step = 0; step < 3; ++step) {
                                 if (wifeCol + step < this.mapWidth - 1 && !this.canEnter(0, this.map[wifeCol + step + wifeRow * this.mapWidth])) {
                                    this.attacking = false;
                                    break;
                                 }
                              }

                              if (this.attacking) {
                                 this.wife.spriteBase = WIFE_SPRITE_RIGHT;
                                 this.attackTarget = 30;
                              }
                           } else {
                              this.attackStep = 8;
                              this.attacking = true;

                              for (int step = 0; step < 3; ++step) {
                                 if (wifeCol - step >= 0 && !this.canEnter(1, this.map[wifeCol - step + wifeRow * this.mapWidth])) {
                                    this.attacking = false;
                                    break;
                                 }
                              }

                              if (this.attacking) {
                                 this.wife.spriteBase = WIFE_SPRITE_LEFT;
                                 this.attackTarget = 30;
                              }
                           }
                        }
                     }
                     break;
                  default:
                     break;
                  }
               }
            }
         }

         // Walking right, the wife steps when the cell ahead is passable and the ground under it
         // is safe, otherwise she turns left; the map edge also turns her.
         if (!this.attacking) {
            switch(this.wife.direction) {
            case 0:
               if (wifeCol < this.mapWidth - 1) {
                  byte next = this.map[wifeCol + wifeRow * this.mapWidth + 1];
                  boolean safe = this.isSafeAhead(0);
                  boolean passable = this.isPassableFor(this.wife.direction, next);
                  this.wife.moved = safe & passable;
                  if (this.wife.moved) {
                     ++this.wife.frame;
                     ++this.wife.stepCount;
                     this.wife.pixelX += this.wife.moveStep;
                     break;
                  }

                  this.wife.direction = 1;
                  this.wife.spriteBase = WIFE_SPRITE_LEFT;
                  break;
               }

               this.wife.direction = 1;
               this.wife.spriteBase = WIFE_SPRITE_LEFT;
               break;
            // Walking left first tries to start a climb, then steps or turns right by the same
            // rules.
            case 1:
               if (!this.tryStartClimb()) {
                  if (wifeCol > 0) {
                     byte next = this.map[wifeCol + wifeRow * this.mapWidth - 1];
                     boolean safe = this.isSafeAhead(1);
                     boolean passable = this.isPassableFor(this.wife.direction, next);
                     this.wife.moved = safe & passable;
                     if (this.wife.moved) {
                        ++this.wife.frame;
                        ++this.wife.stepCount;
                        this.wife.pixelX -= this.wife.moveStep;
                        break;
                     }

                     this.wife.direction = 0;
                     this.wife.spriteBase = WIFE_SPRITE_RIGHT;
                     break;
                  }

                  this.wife.direction = 0;
                  this.wife.spriteBase = WIFE_SPRITE_RIGHT;
               }
               break;
            // Climbing up: when the cell above is blocked or unsafe she turns to walk right.
            case 2:
               this.wife.direction = 2;
               if (wifeRow > 0) {
                  byte next = this.map[wifeCol + wifeRow * this.mapWidth - this.mapWidth];
                  boolean safe = this.isSafeAhead(2);
                  boolean passable = this.isPassableFor(this.wife.direction, next);
                  this.wife.moved = safe & passable;
                  if (this.wife.moved) {
                     ++this.wife.frame;
                     ++this.wife.stepCount;
                     this.wife.pixelY -= this.wife.moveStep;
                     break;
                  }

                  this.wife.direction = 0;
                  this.wife.spriteBase = WIFE_SPRITE_RIGHT;
                  break;
               }

               this.wife.direction = 0;
               this.wife.spriteBase = WIFE_SPRITE_RIGHT;
               break;
            // Climbing down: she steps when the cell below is passable and safe; otherwise she
            // tries to walk left, then right, and climbs up when neither works.
            case 3:
               if (wifeRow < this.mapHeight - 1) {
                  byte next = this.map[wifeCol + wifeRow * this.mapWidth + this.mapWidth];
                  boolean safe = this.isSafeAhead(3);
                  boolean passable = this.isPassableFor(this.wife.direction, next);
                  this.wife.moved = safe & passable;
                  if (this.wife.moved) {
                     ++this.wife.frame;
                     ++this.wife.stepCount;
                     this.wife.pixelY += this.wife.moveStep;
                     break;
                  }

                  // The wife is blocked below by a drop, so she turns to climb up. moved is set
                  // with zero steps, so the next call only animates her upward.
                  if (!safe) {
                     this.wife.frame = 0;
                     this.wife.stepCount = 0;
                     this.wife.moved = true;
                     this.wife.direction = 2;
                     break;
                  }

                  if (wifeCol > 0) {
                     byte side = this.map[wifeCol + wifeRow * this.mapWidth - 1];
                     boolean sideSafe = this.isSafeAhead(1);
                     boolean sidePassable = this.isPassableFor(this.wife.direction, side);
                     this.wife.moved = sideSafe & sidePassable;
                     if (this.wife.moved) {
                        this.wife.direction = 1;
                        this.wife.spriteBase = WIFE_SPRITE_LEFT;
                        ++this.wife.frame;
                        ++this.wife.stepCount;
                        this.wife.pixelX -= this.wife.moveStep;
                     }
                  }

                  if (!this.wife.moved && wifeCol < this.mapWidth - 1) {
                     byte side = this.map[wifeCol + wifeRow * this.mapWidth + 1];
                     boolean sideSafe = this.isSafeAhead(0);
                     boolean sidePassable = this.isPassableFor(this.wife.direction, side);
                     this.wife.moved = sideSafe & sidePassable;
                     if (this.wife.moved) {
                        this.wife.direction = 0;
                        this.wife.spriteBase = WIFE_SPRITE_RIGHT;
                        ++this.wife.frame;
                        ++this.wife.stepCount;
                        this.wife.pixelX += this.wife.moveStep;
                     }
                  }

                  if (!this.wife.moved) {
                     this.wife.direction = 2;
                     this.wife.spriteBase = WIFE_SPRITE_CLIMB;
                  }
                  break;
               }

               // On the bottom row the wife cannot go down. She tries left, then right, then climbs
               // up.
               if (wifeCol > 0) {
                  this.wife.direction = 1;
                  byte side = this.map[wifeCol + wifeRow * this.mapWidth - 1];
                  boolean sidePassable = this.isPassableFor(this.wife.direction, side);
                  this.wife.moved = sidePassable;
                  if (this.wife.moved) {
                     this.wife.spriteBase = WIFE_SPRITE_LEFT;
                     ++this.wife.frame;
                     ++this.wife.stepCount;
                     this.wife.pixelX -= this.wife.moveStep;
                  }
               }

               if (!this.wife.moved && wifeCol < this.mapWidth - 1) {
                  this.wife.direction = 0;
                  byte side = this.map[wifeCol + wifeRow * this.mapWidth + 1];
                  boolean sidePassable = this.isPassableFor(this.wife.direction, side);
                  this.wife.moved = sidePassable;
                  if (this.wife.moved) {
                     this.wife.spriteBase = WIFE_SPRITE_RIGHT;
                     ++this.wife.frame;
                     ++this.wife.stepCount;
                     this.wife.pixelX += this.wife.moveStep;
                  }
               }

               if (!this.wife.moved) {
                  this.wife.direction = 2;
                  this.wife.spriteBase = WIFE_SPRITE_CLIMB;
               }
               break;
            default:
               break;
            }
         }
      } else if (!this.attacking) {
         // Finishes the current move. frame is the walk animation frame and wraps at frameCount
         // (4).
         ++this.wife.frame;
         ++this.wife.stepCount;
         switch(this.wife.direction) {
         case 0:
            this.wife.direction = 0;
            this.wife.spriteBase = WIFE_SPRITE_RIGHT;
            this.wife.pixelX += this.wife.moveStep;
            break;
         case 1:
            this.wife.direction = 1;
            this.wife.spriteBase = WIFE_SPRITE_LEFT;
            this.wife.pixelX -= this.wife.moveStep;
            break;
         case 2:
            this.wife.direction = 2;
            this.wife.spriteBase = WIFE_SPRITE_CLIMB;
            this.wife.pixelY -= this.wife.moveStep;
            break;
         case 3:
            this.wife.direction = 3;
            this.wife.spriteBase = WIFE_SPRITE_CLIMB;
            this.wife.pixelY += this.wife.moveStep;
            break;
         default:
            break;
         }

         if (this.wife.frame == this.wife.frameCount) {
            this.wife.frame = 0;
         }

         if (this.wife.stepCount == this.wife.maxSteps) {
            this.wife.stepCount = 0;
            this.wife.moved = false;
         }
      } else {
         // The shot flies 8 px per update for 6 updates, 48 px in all, then the attack ends
         // whether or not it hit.
         this.targetX += -this.attackStep;
         ++this.attackTicks;
         ++this.attackFrame;
         if (this.attackFrame == 4) {
            this.attackFrame = 0;
         }

         if (this.attackTicks == 6) {
            this.attackTicks = 0;
            this.attacking = false;
            this.attackFrame = 0;
         }
      }

   }

   /**
    * Draws the wife, then updates her, so the drawn position lags one update. The shot is
    * hit-tested after the update.
    */
   public void drawWife(Graphics graphics) {
      if (this.wife.visible) {
         int x = this.wife.pixelX - this.playerX + this.cameraOffsetX;
         int y = this.wife.pixelY - this.playerY + this.cameraOffsetY;
         graphics.setClip(x, y, 16, 16);
         // spriteBase is the sprite base (49 climb, 53 right, 57 left) and frame the frame
         // within it.
         graphics.drawImage(this.characterSheet, x - (this.wife.spriteBase + this.wife.frame) * 16, y, 0);
         this.updateWife();
         if (this.attacking) {
            int shotX = this.targetX - this.playerX + this.cameraOffsetX;
            int shotY = this.targetY - this.playerY + this.cameraOffsetY;
            graphics.setClip(shotX, shotY, 16, 16);
            graphics.drawImage(this.toolSheet, shotX - (4 + this.attackFrame) * 16, shotY, 0);
            // The shot hits when it is within 8 px of its target on both axes. Each hit on the
            // player takes 10 energy and a hit at 0 energy kills, so from 100 the eleventh hit is
            // fatal. A hit rabbit switches to the dying row and is removed after its dying frames.
            if (this.attackTarget == 30) {
               int dx = this.playerX - this.targetX;
               int dy = this.playerY - this.targetY;
               if (dx > -8 && dx < 8 && dy > -8 && dy < 8) {
                  this.attacking = false;
                  this.waitTicks = 3;
                  this.attackFrame = 0;
                  this.attackTicks = 0;
                  if (this.energy > 0) {
                     this.energy -= 10;
                  } else {
                     this.die();
                  }
               }
            } else if (this.attackTarget < this.monsterCount) {
               int dx = this.monsters[this.attackTarget].pixelX - this.targetX;
               int dy = this.monsters[this.attackTarget].pixelY - this.targetY;
               if (dx > -8 && dx < 8 && dy > -8 && dy < 8) {
                  this.attacking = false;
                  this.attackFrame = 0;
                  this.attackTicks = 0;
                  this.monsters[this.attackTarget].spriteRow = 11;
                  this.monsters[this.attackTarget].frame = 0;
                  this.monsters[this.attackTarget].walking = false;
               }
            }
         }
      }

   }

   /**
    * Counts alive rabbits and draws and updates each one that has left the gate; a waiting rabbit
    * only counts down spawnDelay. Rabbit sprites are 8 x 16 and the sheet column is spriteRow +
    * frame. Each rabbit is drawn before its update, so the picture lags one step.
    */
   public void drawMonsters(Graphics graphics) {
      this.aliveMonsters = 0;

      for (int index = 0; index < this.monsterCount; ++index) {
         if (this.monsters[index].alive) {
            ++this.aliveMonsters;
            if (this.monsters[index].spawnDelay == 0) {
               int x = this.monsters[index].pixelX - this.playerX + this.cameraOffsetX;
               int y = this.monsters[index].pixelY - this.playerY + this.cameraOffsetY + this.monsters[index].drawOffsetY;
               graphics.setClip(x, y, 8, 16);
               graphics.drawImage(this.rabbitSheet, x - (this.monsters[index].spriteRow + this.monsters[index].frame) * 8, y, 0);
               this.updateMonster(this.monsters[index]);
            } else {
               --this.monsters[index].spawnDelay;
            }
         }
      }

   }

   /**
    * Looks at the cell under a rabbit. The 0..2, water, thorn, spike and trap tiles start its
    * death facing down; open cells, pickups, animals, tools, home and some ladder tiles start a
    * fall; a rope top starts a fall with direction 3, which updateMonster uses to follow a rope
    * down. On the bottom row nothing happens. A fall started here takes its first step at once.
    */
   public void checkFall(LevelScreen.Monster monster) {
      int row = monster.pixelY / 16;
      int col = monster.pixelX / 16;
      if (row < this.mapHeight - 1) {
         switch(this.map[col + row * this.mapWidth + this.mapWidth] & 255) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 24:
         case 33:
            monster.walking = false;
            monster.frame = 0;
            monster.spriteRow = 11;
            monster.direction = 3;
            break;
         case 6:
         case 7:
         case 8:
         case 22:
         case 44:
         case 48:
         case 72:
         case 73:
         case 74:
         case 75:
         case 76:
         case 77:
         case 93:
         case 94:
         case 102:
         case 103:
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
         case 111:
         case 112:
         case 120:
            monster.falling = true;
            monster.spriteRow = 5;
            monster.stepCount = 0;
            break;
         case 34:
         case 35:
            monster.falling = true;
            monster.spriteRow = 5;
            monster.direction = 3;
            monster.stepCount = 0;
            break;
         default:
            break;
         }
      }

      if (monster.falling) {
         this.fallMonster(monster);
      }

   }

   /**
    * Tells whether a rabbit may step onto a tile, with side effects on the rabbit: a snail halves
    * its speed until resetMonsters (16 steps of 1 px per cell), a rope makes it climb while
    * returning false, and a spring starts a jump. Tiles not listed block.
    */
   public boolean canMonsterEnter(int tile, LevelScreen.Monster monster) {
      boolean passable = false;
      switch(tile) {
      case 0:
      case 1:
      case 2:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 17:
      case 18:
      case 21:
      case 22:
      case 33:
      case 44:
      case 46:
      case 47:
      case 48:
      case 76:
      case 77:
      case 93:
      case 94:
      case 102:
      case 103:
      case 104:
      case 106:
      case 107:
      case 108:
      case 111:
      case 112:
      case 120:
         passable = true;
         break;
      case 75:
         monster.moveStep = 1;
         monster.maxSteps = 16;
         passable = true;
         break;
      case 90:
         monster.climbing = true;
         break;
      case 105:
         monster.jumping = true;
         monster.jumpStep = 0;
         passable = true;
         break;
      default:
         break;
      }

      return passable;
   }

   /**
    * Moves a falling rabbit 4 px per call using the player's moveStep, so a cell takes 4 calls. At
    * the end of each cell checkFall decides whether the fall goes on, and may take the next cell's
    * first step in the same call. Landing after more than 4 cells kills the rabbit unless it lands
    * on a cushion.
    */
   public void fallMonster(LevelScreen.Monster monster) {
      monster.pixelY += this.moveStep;
      ++monster.stepCount;
      if (monster.stepCount == 4) {
         monster.stepCount = 0;
         monster.falling = false;
         this.checkFall(monster);
         if (monster.falling) {
            ++monster.fallCount;
         } else {
            if (monster.fallCount > 4 && this.map[monster.pixelX / 16 + monster.pixelY / 16 * this.mapWidth] != 102) {
               monster.frame = 0;
               monster.spriteRow = 11;
            }

            monster.fallCount = 0;
         }
      }

   }

   /**
    * Applies the tile a rabbit stands on and returns true when that settles the rabbit for this
    * update. Water also sinks the sprite 4 px and then falls through into the deadly case.
    */
   public boolean checkMonsterTile(int tile, LevelScreen.Monster monster) {
      boolean handled = false;
      switch(tile) {
      case 3:
      case 4:
      case 5:
      case 24:
         monster.drawOffsetY = 4;
      case 0:
      case 1:
      case 2:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 33:
         monster.frame = 0;
         monster.spriteRow = 11;
         handled = true;
         break;
      // The rabbit is rescued and leaves the pool; rabbitsRemaining stops at 0 while
      // bonusMultiplier keeps counting extra rescues.
      case 44:
         if (!this.rabbitWarned) {
            this.rabbitWarned = true;
            this.midlet.sound.playExclusive(2);
         }

         monster.alive = false;
         --this.rabbitsRemaining;
         ++this.bonusMultiplier;
         --this.rabbitCount;
         if (this.rabbitsRemaining <= 0) {
            this.rabbitsRemaining = 0;
         }

         handled = true;
         break;
      default:
         break;
      }

      return handled;
   }

   /**
    * Checks the two cells ahead in the row above; the result is also stored in monster.jumping.
    * canMonsterEnter runs on both cells, so its side effects apply too. On row 0 there is no jump.
    */
   public boolean canJump(LevelScreen.Monster monster) {
      boolean canJump = false;
      int col = monster.pixelX / 16;
      int row = monster.pixelY / 16;
      if (row > 0) {
         switch(monster.direction) {
         case 0:
            if (col > this.mapWidth - 2) {
               canJump = this.canMonsterEnter(this.map[col + row * this.mapWidth - this.mapWidth + 1], monster) & this.canMonsterEnter(this.map[col + row * this.mapWidth - this.mapWidth + 2], monster);
            }
            break;
         case 1:
            if (col > 1) {
               canJump = this.canMonsterEnter(this.map[col + row * this.mapWidth - this.mapWidth - 1], monster) & this.canMonsterEnter(this.map[col + row * this.mapWidth - this.mapWidth - 2], monster);
            }
            break;
         default:
            break;
         }
      }

      monster.jumping = canJump;
      return canJump;
   }

   /**
    * Runs one of nine jump steps. Steps 1..4 move monsterStep px forward, steps 5..8 move forward
    * and 2 * monsterStep up, so with monsterStep 2 a jump from (32, 64) to the right ends at (48,
    * 48), one cell forward and one up. Step 9 ends the jump and applies canMonsterEnter to the
    * next cell ahead for its side effects.
    */
   public void jumpMonster(LevelScreen.Monster monster) {
      switch(monster.direction) {
      case 0:
         ++monster.jumpStep;
         switch(monster.jumpStep) {
         case 1:
         case 2:
         case 3:
         case 4:
            monster.pixelX += this.monsterStep;
            break;
         case 5:
         case 6:
         case 7:
         case 8:
            monster.pixelX += this.monsterStep;
            monster.pixelY -= 2 * this.monsterStep;
            break;
         case 9:
            monster.jumping = false;
            int col = monster.pixelX / 16;
            int row = monster.pixelY / 16;
            this.canMonsterEnter(this.map[col + row * this.mapWidth + 1], monster);
            break;
         default:
            break;
         }
         break;
      case 1:
         ++monster.jumpStep;
         switch(monster.jumpStep) {
         case 1:
         case 2:
         case 3:
         case 4:
            monster.pixelX -= this.monsterStep;
            break;
         case 5:
         case 6:
         case 7:
         case 8:
            monster.pixelX -= this.monsterStep;
            monster.pixelY -= 2 * this.monsterStep;
            break;
         case 9:
            monster.jumping = false;
            int col = monster.pixelX / 16;
            int row = monster.pixelY / 16;
            this.canMonsterEnter(this.map[col + row * this.mapWidth - 1], monster);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Runs one update of a rabbit. A jump in progress comes first. An idle rabbit plays out a
    * death, then applies its own tile, checks for a fall and otherwise starts a step in its
    * direction, turning at walls and edges. A rabbit mid-step, mid-climb or falling continues
    * that. The animation frame advances on most updates, not while falling.
    */
   public void updateMonster(LevelScreen.Monster monster) {
      int col = monster.pixelX / 16;
      int row = monster.pixelY / 16;
      if (monster.jumping) {
         ++monster.frame;
         if (monster.frame == 6) {
            monster.frame = 0;
         }

         this.jumpMonster(monster);
         return;
      }

      if (!monster.falling && !monster.walking && !monster.climbing) {
         int tile = this.map[col + row * this.mapWidth] & 255;
         // A dying rabbit shows six frames and is then removed.
         if (monster.spriteRow == 11) {
            ++monster.frame;
            if (monster.frame == 6) {
               monster.frame = 0;
               monster.alive = false;
            }

            return;
         }

         if (this.checkMonsterTile(tile, monster)) {
            return;
         }

         this.checkFall(monster);
         if (!monster.falling) {
            switch(monster.direction) {
            case 0:
               monster.spriteRow = 0;
               // A step started here sets walking, which the branch below continues until maxSteps
               // steps have moved the rabbit one cell.
               if (col < this.mapWidth - 1) {
                  monster.walking = this.canMonsterEnter(this.map[col + row * this.mapWidth + 1] & 255, monster);
                  if (monster.walking) {
                     monster.pixelX += monster.moveStep;
                     ++monster.stepCount;
                     break;
                  }

                  if (monster.climbing) {
                     monster.stepCount = 0;
                     break;
                  }

                  monster.stepCount = 0;
                  monster.direction = 1;
                  monster.spriteRow = 5;
                  break;
               }

               monster.stepCount = 0;
               monster.direction = 1;
               monster.spriteRow = 5;
               break;
            case 1:
               monster.spriteRow = 5;
               if (col > 0) {
                  // When the cell ahead is a spring, canMonsterEnter sets jumping; canJump then
                  // replaces it with whether the two cells up and ahead are free, and the jump
                  // starts at once.
                  monster.walking = this.canMonsterEnter(this.map[col + row * this.mapWidth - 1] & 255, monster);
                  if (!monster.jumping) {
                     if (monster.walking) {
                        monster.pixelX -= monster.moveStep;
                        ++monster.stepCount;
                        break;
                     }

                     if (monster.climbing) {
                        monster.stepCount = 0;
                        break;
                     }

                     monster.stepCount = 0;
                     monster.direction = 0;
                     monster.spriteRow = 0;
                     break;
                  }

                  if (this.canJump(monster)) {
                     this.jumpMonster(monster);
                  }
                  break;
               }

               monster.stepCount = 0;
               monster.direction = 0;
               monster.spriteRow = 0;
               break;
            // Direction 3 follows a rope downward, one step per idle update, while the cell below
            // is rope, then turns right.
            case 3:
               if (monster.spriteRow != 11) {
                  monster.spriteRow = 5;
                  if (row < this.mapHeight - 1) {
                     if ((this.map[col + (row + 1) * this.mapWidth] & 255) == 90) {
                        monster.pixelY += monster.moveStep;
                        ++monster.stepCount;
                        break;
                     }

                     monster.stepCount = 0;
                     monster.direction = 0;
                     monster.spriteRow = 0;
                     break;
                  }

                  monster.stepCount = 0;
                  monster.direction = 0;
                  monster.spriteRow = 0;
               }
               break;
            default:
               break;
            }
         }
      } else {
         // A climbing rabbit first walks one cell sideways onto the rope, then climbs up cell by
         // cell.
         if (monster.climbing) {
            switch(monster.direction) {
            case 0:
               ++monster.stepCount;
               monster.pixelX += monster.moveStep;
               if (monster.stepCount == monster.maxSteps) {
                  monster.stepCount = 0;
                  monster.direction = 2;
               }
               break;
            case 1:
               ++monster.stepCount;
               monster.pixelX -= monster.moveStep;
               if (monster.stepCount == monster.maxSteps) {
                  monster.stepCount = 0;
                  monster.direction = 2;
               }
               break;
            case 2:
               monster.spriteRow = 5;
               ++monster.stepCount;
               monster.pixelY -= monster.moveStep;
               if (monster.drifting) {
                  monster.pixelX += monster.driftStep;
               }

               // At each cell boundary the cell above decides: open space or a pickup starts a
               // sideways drift toward exitDirection so the rabbit steps off diagonally, a rope
               // top records which side to leave by, more rope keeps it climbing and anything else
               // ends the climb. When a drift finishes its cell the climb ends and the rabbit
               // walks toward exitDirection.
               if (monster.stepCount == monster.maxSteps) {
                  monster.stepCount = 0;
                  if (row > 0) {
                     int above = this.map[col + (row - 1) * this.mapWidth] & 255;
                     if (!monster.drifting) {
                        switch(above) {
                        case 6:
                        case 7:
                        case 8:
                        case 111:
                        case 112:
                        case 120:
                           if (monster.exitDirection == 1) {
                              monster.driftStep = -monster.moveStep;
                           } else {
                              monster.driftStep = monster.moveStep;
                           }

                           monster.drifting = true;
                           break;
                        case 34:
                           monster.exitDirection = 1;
                           break;
                        case 35:
                           monster.exitDirection = 0;
                           break;
                        case 90:
                           break;
                        default:
                           monster.drifting = false;
                           monster.climbing = false;
                           break;
                        }
                        break;
                     }

                     monster.drifting = false;
                     monster.climbing = false;
                     if (monster.exitDirection == 1) {
                        monster.direction = 1;
                        break;
                     }

                     monster.direction = 0;
                     break;
                  }

                  monster.climbing = false;
                  monster.stepCount = 0;
               }
               break;
            default:
               break;
            }
         }

         if (monster.falling) {
            this.fallMonster(monster);
         }

         if (monster.walking) {
            switch(monster.direction) {
            case 0:
               ++monster.stepCount;
               monster.pixelX += monster.moveStep;
               if (monster.stepCount == monster.maxSteps) {
                  monster.stepCount = 0;
                  monster.walking = false;
               }
               break;
            case 1:
               ++monster.stepCount;
               monster.pixelX -= monster.moveStep;
               if (monster.stepCount == monster.maxSteps) {
                  monster.stepCount = 0;
                  monster.walking = false;
               }
               break;
            default:
               break;
            }
         }
      }

      if (!monster.falling) {
         ++monster.frame;
         if (monster.frame == 6) {
            monster.frame = 0;
         }
      }

   }

   /**
    * Frame offset on the tool sheet for the hammer or pick drawn in hand: 1 in modes 0, 6 and 8,
    * otherwise 0.
    */
   public int toolFrameOffset() {
      int frameOffset;
      switch(this.moveMode) {
      case 0:
      case 6:
      case 8:
         frameOffset = 1;
         break;
      default:
         frameOffset = 0;
         break;
      }

      return frameOffset;
   }

   /**
    * Ends the game. The score is compared with entry 4 of the current high-score table; if it is
    * higher it is added with the level reached, the table is saved and name entry starts,
    * otherwise the game-over state stays. exiting is set in both cases.
    */
   public void finishLevel() {
      this.midlet.gameState = MainMIDlet.STATE_GAME_OVER;
      if (this.midlet.highScores.scores[this.midlet.scoreTable][4][0] < this.score) {
         this.midlet.newHighScore = true;
      } else {
         this.midlet.newHighScore = false;
      }

      if (this.midlet.newHighScore) {
         this.midlet.gameState = MainMIDlet.STATE_NAME_ENTRY;
         this.midlet.highScores.addScore(this.midlet.scoreTable, this.score, this.level);
         this.midlet.startNameEntry();
         this.midlet.highScores.save();
      }

      this.midlet.exiting = true;
   }

   /**
    * Draws screenImage full screen, first freeing the level sheets and loading background 0 when
    * backgroundLoaded is false.
    */
   public void drawTitle(Graphics graphics) {
      if (this.resourcesLoaded) {
         this.releaseImages();
      }

      if (!this.backgroundLoaded) {
         this.loadBackground(0);
      }

      graphics.drawImage(this.screenImage, 0, 0, 0);
   }

   /**
    * Plays the intro by elapsed time: the first picture until 3 s, the second until 6 s, then the
    * title loads, the map and rabbit pool are allocated and the host switches to the menu. The
    * current picture is centred on a white area 220 px tall; when screenImage is null nothing is
    * drawn.
    */
   public void drawIntro(Graphics graphics) {
      this.introTime += this.deltaTime;
      if (this.introTime >= 3000L) {
         try {
            if (!this.intro2Loaded) {
               this.screenImage = null;
               Runtime runtime = Runtime.getRuntime();
               runtime.gc();

               try {
                  Thread.sleep(100L);
               } catch (InterruptedException e) {
               }

               runtime.gc();
               this.screenImage = Image.createImage("/gfx/intro2.png");
               this.intro2Loaded = true;
            }
         } catch (IOException e) {
         }
      }

      if (this.introTime >= 6000L && !this.titleShown) {
         this.titleShown = true;
         this.screenImage = null;
         Runtime runtime = Runtime.getRuntime();
         runtime.gc();

         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }

         runtime.gc();

         try {
            this.screenImage = Image.createImage("/gfx/title.png");
         } catch (IOException e) {
         }

         this.initMonsters();
         this.midlet.gameState = MainMIDlet.STATE_MENU;
         this.midlet.sound.playExclusive(6);
      }

      if (this.screenImage != null) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.midlet.screenWidth, 220);
         int x = (this.midlet.screenWidth - this.screenImage.getWidth()) / 2;
         int y = (220 - this.screenImage.getHeight()) / 2;
         graphics.drawImage(this.screenImage, x, y, 0);
      }

   }

   /**
    * Measures deltaTime. The first call only stores the clock, so deltaTime keeps its previous
    * value, 0 at first; each later call sets it to the milliseconds since the previous call.
    */
   public void updateTime() {
      if (this.lastTickTime != 0L) {
         long now = System.currentTimeMillis();
         this.deltaTime = now - this.lastTickTime;
         this.lastTickTime = now;
      } else {
         this.lastTickTime = System.currentTimeMillis();
      }

   }

   /**
    * State of one rabbit. Positions are pixels; a step moves moveStep px and maxSteps steps make
    * one cell. spriteRow is the base column on the rabbit sheet (0 right, 5 left or falling, 11
    * dying) and frame 0..5 the offset. direction is 0 right, 1 left, 2 climbing up and 3 following
    * a rope down. spawnDelay counts drawn frames before the rabbit leaves the gate after release.
    */
   public class Monster {
      public int pixelX = 0;
      public int pixelY = 0;
      /**
       * Sideways pixels added per climb step while drifting off a rope top; its sign follows
       * exitDirection.
       */
      public int driftStep = 0;
      public int spawnDelay = 0;
      /**
       * Extra downward draw offset, set to 4 when the rabbit stands in water.
       */
      public byte drawOffsetY = 0;
      public byte jumpStep = 0;
      public byte frame = 0;
      public byte stepCount = 0;
      public byte spriteRow = 0;
      public byte fallCount = 0;
      /**
       * Side a climbing rabbit leaves the rope by: 1 left, 0 right, taken from the rope top it
       * passes.
       */
      public byte exitDirection = 0;
      public byte moveStep = 2;
      public byte maxSteps = 8;
      public byte direction = 0;
      public boolean alive = false;
      public boolean walking = false;
      public boolean falling = false;
      public boolean climbing = false;
      public boolean drifting = false;
      public boolean jumping = false;
   }

   /**
    * The roaming wife. direction is 0 right, 1 left, 2 up and 3 down. spriteBase is the sprite base
    * and frame the frame within it.
    */
   public class Wife {
      public int pixelX = 0;
      public int pixelY = 0;
      public byte moveStep = 2;
      public byte maxSteps = 8;
      /**
       * Walk frames per sprite set; updateWife wraps frame back to 0 when it reaches this.
       */
      public byte frameCount = 4;
      public byte stepCount = 0;
      public byte direction = 0;
      public byte frame = 0;
      public byte spriteBase = 0;
      public boolean visible = false;
      /**
       * True while a move is being finished over several updates; updateWife clears it when
       * stepCount reaches maxSteps.
       */
      public boolean moved = false;
      public boolean resting = false;
      public boolean sleeping = false;
   }
}
