/*
 * Runs one play session of a timed, key-driven game on an LCDUI Canvas: a steered sprite picks up
 * pieces that fall from a bin and drops them onto a grid of slots, and same-coloured neighbours of
 * a dropped piece are emptied again. The constructor schedules a TickTask every 50 ms, and the
 * static helpers at the end give it access to the private per-second, per-frame and start-up
 * methods. keyPressed and keyReleased only record key state in the keyAction fields; updateGame
 * consumes that state each frame, moves and collides the sprites and advances the byte state
 * machine held in state; paint then draws whatever those fields describe. Level and world
 * parameters come from /lev.txt and are merged per level in loadLevel, and score holds the seconds
 * left in the round.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in the fields below and is shared between the timer thread and the canvas
 * event callbacks; several entry points are synchronized, the frame and paint paths are not.
 */
final class GameplayCanvas {
   private sgMIDlet midlet;
   private Dictionary texts;
   public Canvas canvas;
   private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private static final Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   /**
    * Rises by one per elapsed second, but only once it is already above zero; keyReleased puts it
    * back to zero, and getIdleTicks exposes it.
    */
   private int idleTicks = 0;
   /**
    * Y coordinate where the bottom HUD strip begins. initGame sets it to areaHeight + 1, and
    * pauseGame and resumeGame shift it by rowHeight in opposite directions.
    */
   private int scrollOffset;
   private int panelY;
   private int rowHeight;
   private int screenWidth = 0;
   private int screenHeight = 0;
   private int currentSlot = 0;
   private int currentLevel = 0;
   private int bonusCount = 0;
   private int countdown = 0;
   /**
    * Zero selects the menu view in drawTitle; a value n above zero shows the stats panel for
    * levels[n - 1].
    */
   private int selectedSlot = 0;
   private int totalScore = 0;
   private int totalBonus = 0;
   private int bestScore = 0;
   private long lastSecond = 0L;
   private int buttonSize;
   private int lineHeight;
   private int areaX;
   private int areaY;
   private int scrollWidth;
   private int scrollHeight;
   private int areaWidth;
   private int areaHeight;
   private int cameraX;
   private int cameraY;
   /**
    * Key state as keypad codes (2 up, 4 left, 6 right, 8 down, diagonals 1/3/7/9, 5 fire), with -1
    * for no key. savedKeyAction keeps the last movement so it can be restored after fire, and
    * lastKeyAction is the last key seen.
    */
   private byte keyAction = 8;
   private byte lastKeyAction = 8;
   private byte savedKeyAction = 8;
   /**
    * Phase of the session: 0 draws nothing, 1 and 2 show the loading screen, 3 waits for fire to
    * start, 4 is play, and 5 to 12 are the result screens chosen by setPhase and endRound.
    */
   private byte state = 0;
   private boolean needsClear = true;
   private boolean needsRepaint = true;
   private boolean blinkFlip = false;
   private boolean needsDraw = true;
   private boolean exiting = false;
   private boolean textBlink = false;
   public boolean secondElapsed = false;
   public boolean timeWarning = false;
   public boolean gameWon = false;
   private boolean leftHeld = false;
   private boolean rightHeld = false;
   private boolean upHeld = false;
   private boolean downHeld = false;
   private Sprite ball = null;
   private Sprite[] paddles = null;
   private Sprite[] blobs = null;
   private Sprite bin = null;
   private LevelData[] levels = null;
   private LevelData[] worlds = null;
   private Image peopleImage = null;
   private Image ballImage = null;
   private Image binImage = null;
   private LifeIcon[] lifeIcons = null;
   private int frameLength = 24;
   private int comboCount = 0;
   private int comboColor = 0;
   /**
    * 10 means no piece is falling, 11 means one is falling (launchBall then does nothing) and 16
    * means the ball is carrying a piece.
    */
   private byte ballState = 0;
   private int levelCount = 9;
   private int worldCount = 5;
   private Image backgroundImage = null;
   private Image fullImage = null;
   private Image hudImage = null;
   private MessagePopup popup = null;
   private Timer timer = new Timer();
   private TimerTask timerTask = null;
   /**
    * Seconds left in the current round. startRound loads it from the level's bonusPool,
    * countdownTick lowers it by one per second, and a bonus piece raises it.
    */
   private int score = 0;
   private StringBuffer timerText = null;
   private boolean demoMode = false;

   public GameplayCanvas(sgMIDlet midlet, Dictionary texts, Canvas canvas) {
      this.texts = texts;
      this.canvas = canvas;
      this.midlet = midlet;
      this.popup = new MessagePopup();
      // The popup image is centred on the canvas until initGame moves it.
      this.popup.setImagePosition(canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      this.popup.setFont(smallBoldFont);
      this.showMessage(texts.getEntry(Dictionary.MSG_LOADING), 0, 1);
      this.timerTask = new TickTask(this);
      // First run at once, then every 50 ms on the Timer's own thread.
      this.timer.schedule(this.timerTask, 0L, 50L);
      this.requestRepaint();
   }

   /**
    * Marks both the HUD strip (needsRepaint) and the play area (needsDraw) for redrawing on the
    * next paint.
    */
   protected final void invalidate() {
      this.needsRepaint = true;
      this.needsDraw = true;
   }

   public final synchronized void resetState() {
      this.state = 0;
   }

   /**
    * The exiting flag makes this run only once. The popup is hidden and state reset to 0 so paint
    * stops drawing, and progress is saved before midlet.leaveGame hands control back.
    */
   public final synchronized void exitGame() {
      System.out.println("GiocoCanvas(exitGame)");
      if(this.exiting) {
         return;
      } else {
         this.exiting = true;
         this.showMessage(null, 0, 1);
         this.resetState();
         this.saveProgress();
         this.midlet.leaveGame();
      }
   }

   /**
    * Only raises the midlet's points and level, never lowers them. Example: points 500 and
    * bestScore 300 keep 500. Once trialFlag is true it stays true.
    */
   private void saveProgress() {
      if(this.midlet.points < this.bestScore) {
         this.midlet.points = this.bestScore;
      }

      if(this.midlet.level < this.currentLevel) {
         this.midlet.level = this.currentLevel;
      }

      if(!this.midlet.trialFlag) {
         this.midlet.trialFlag = this.gameWon;
      }

   }

   public final boolean isRunning() {
      // Reports false only while state is 2, which initGame and resumeGame use while they rebuild
      // fields.
      return this.state == 2?false:true;
   }

   public final synchronized void pauseGame() {
      this.keyAction = this.lastKeyAction = this.savedKeyAction = -1;
      // On full-canvas screens shorter than 130 px (and not small screens) the play area loses one
      // row while paused; resumeGame adds the same row back, so the two calls must stay paired.
      if(this.midlet.fullCanvas && this.screenHeight < 130 && !this.midlet.smallScreen) {
         this.scrollOffset -= this.rowHeight;
         this.areaHeight -= this.rowHeight;
      }

      this.needsRepaint = true;
      // Back to the menu view; recalcTotals then refreshes the totals shown there.
      this.selectedSlot = 0;
      this.recalcTotals();
      System.gc();
      // Popups of priority 1, such as the loading message, stay up; any other popup is dropped.
      if(this.popup.isVisible() && this.popup.getPriority() != 1) {
         this.popup.hide();
      }

      this.requestRepaint();
   }

   public final synchronized void resumeGame() {
      // State is held at 2 while the layout fields change, so unsynchronized callers of isRunning
      // see false, and the previous state is put back at the end.
      byte previousState = this.state;
      this.state = 2;
      this.keyAction = this.lastKeyAction = this.savedKeyAction = -1;
      System.gc();
      if(this.midlet.fullCanvas && this.screenHeight < 130 && !this.midlet.smallScreen) {
         this.scrollOffset += this.rowHeight;
         this.areaHeight += this.rowHeight;
      }

      // Opens on the stats panel of the level being played.
      this.selectedSlot = this.currentSlot + 1;
      this.needsClear = true;
      this.needsRepaint = true;
      this.state = previousState;
      if(this.popup.isVisible() && this.popup.getPriority() != 1) {
         this.popup.hide();
      }

      this.requestRepaint();
   }

   /**
    * Sets exiting and nulls popup; the key and command handlers test both, so input after this is
    * ignored. notify wakes one thread waiting on this object's monitor.
    */
   public final synchronized void release() {
      this.exiting = true;
      this.notify();
      this.backgroundImage = null;
      this.lifeIcons = null;
      this.texts = null;
      this.popup.release();
      this.popup = null;
   }

   private void onSecondTick() {
      // Runs its body at most once per change of the whole-second value, however often the 50 ms
      // tick calls it.
      if(this.lastSecond != System.currentTimeMillis() / 1000L) {
         this.lastSecond = System.currentTimeMillis() / 1000L;
         this.secondElapsed = true;
         if(this.idleTicks > 0) {
            ++this.idleTicks;
         }

         // The round countdown stands still while the menu is idle.
         if(!this.midlet.menuIdle) {
            this.countdownTick();
         }
      }

   }

   public final void showTitle() {
      this.state = 1;
      this.needsClear = true;
      this.requestRepaint();
   }

   /**
    * Sets up the whole session; the order matters, because loadImages needs the screen size and
    * rowHeight, loadLevelData needs the levels and worlds arrays, and loadLevel needs every sprite
    * and life icon to exist.
    */
   private void initGame() {
      this.keyAction = this.lastKeyAction = this.savedKeyAction = -1;
      this.state = 2;
      this.screenWidth = this.midlet.screenWidth;
      this.screenHeight = this.midlet.screenHeight;
      // Text height is the font baseline when that is above 2, else font height minus 2. Example:
      // baseline 11 gives lineHeight 16, buttonSize 14, panelY 16 and rowHeight 16.
      int textHeight = smallFont.getBaselinePosition() > 2?smallFont.getBaselinePosition():smallFont.getHeight() - 2;
      this.lineHeight = textHeight + 5;
      this.buttonSize = textHeight + 3;
      this.panelY = 2 + this.buttonSize;
      this.rowHeight = textHeight + 5;
      this.areaWidth = this.screenWidth;
      // Example: screenHeight 160 and panelY 16 give areaHeight 144 and scrollOffset 145; a full
      // canvas of at least 130 px then drops one row of 16, giving 128 and 129.
      this.areaHeight = this.screenHeight - this.panelY;
      this.scrollOffset = this.areaHeight + 1;
      this.areaX = this.areaY = 1;
      // Reserves a command row at the bottom for full canvases that are tall enough or
      // small-screen; pauseGame and resumeGame handle the other full-canvas case.
      if(this.midlet.fullCanvas && (this.screenHeight >= 130 || this.midlet.smallScreen) || this.panelY < this.buttonSize) {
         this.scrollOffset -= this.rowHeight;
         this.areaHeight -= this.rowHeight;
      }

      this.scrollWidth = this.areaWidth;
      this.scrollHeight = this.areaHeight;
      this.loadImages();
      this.showMessage(null, 0, 1);
      this.popup.setBounds(this.screenWidth / 2 - 20, this.screenHeight - 8, 40, 5);
      this.popup.setImagePosition(this.canvas.getWidth() / 2, this.canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      this.score = 0;
      this.timerText = new StringBuffer(8);
      this.ballState = 10;
      this.currentSlot = 0;
      // startLevel is the starting world index and must be below worldCount.
      this.currentLevel = this.midlet.startLevel;
      // Sized from the defaults of 9 levels and 5 worlds before loadLevelData replaces the counts
      // with the number of lines read, so /lev.txt may hold at most that many of each.
      this.levels = new LevelData[this.levelCount];

      for(int i = 0; i < this.levels.length; ++i) {
         this.levels[i] = new LevelData(this);
         this.levels[i].id = i + 1;
      }

      this.worlds = new LevelData[this.worldCount];

      for(int i = 0; i < this.worlds.length; ++i) {
         this.worlds[i] = new LevelData(this);
         this.worlds[i].id = i + 1;
      }

      this.lifeIcons = new LifeIcon[3];

      for(int i = 0; i < 3; ++i) {
         this.lifeIcons[i] = new LifeIcon(this);
      }

      this.loadLevelData();
      // The ball starts at (50, 50); anchor, point and drawn position all agree so the first
      // restoreSprite has a valid place to return to.
      this.ball = new Sprite(this.areaX, this.areaY, this.areaWidth, this.areaHeight, this.scrollWidth, this.scrollHeight);
      this.ball.setFrameImage(this.peopleImage, 2);
      this.ball.stepFrames = 4;
      this.ball.topSpeed = 8;
      this.ball.layer = 11;
      this.ball.mode = 0;
      this.ball.pointX = 50;
      this.ball.pointY = 50;
      this.ball.anchorX = this.ball.pointX;
      this.ball.anchorY = this.ball.pointY;
      this.ball.x = this.ball.pointX;
      this.ball.y = this.ball.pointY;
      // -1 means no collision result is pending.
      this.ball.hit = -1;
      // The bin is where pieces come from; its animations drive the serve through resetSprite.
      this.bin = new Sprite(this.areaX, this.areaY, this.areaWidth, this.areaHeight, this.scrollWidth, this.scrollHeight);
      this.bin.setFrameImage(this.binImage, 5);
      this.bin.stepFrames = 1;
      this.bin.topSpeed = 1;
      this.bin.framesLeft = 0;
      this.bin.animation = 1;
      this.bin.layer = 10;
      this.bin.mode = 8;
      this.bin.pointX = 120;
      this.bin.pointY = 10;
      this.bin.anchorX = this.bin.pointX;
      this.bin.anchorY = this.bin.pointY;
      this.bin.x = this.bin.pointX;
      this.bin.y = this.bin.pointY;
      this.bin.hit = -1;
      // Indexes 0 and 1 are falling pieces; index 2 is the piece the ball carries, which follows
      // the ball in moveSprite while in layer 16.
      this.paddles = new Sprite[3];

      for(int i = 0; i < this.paddles.length; ++i) {
         this.paddles[i] = new Sprite(this.areaX, this.areaY, this.areaWidth, this.areaHeight, this.scrollWidth, this.scrollHeight);
         this.paddles[i].setFrameImage(this.ballImage, 9);
         this.paddles[i].layer = 10;
         this.paddles[i].direction = 8;
         this.paddles[i].mode = 6;
         this.paddles[i].stepFrames = 1;
         this.paddles[i].topSpeed = 4;
         this.paddles[i].hit = -1;
      }

      // A fixed pool of 30 grid slots; loadLevel uses the first blobCount of them, so a level's
      // blobCount must not exceed 30.
      this.blobs = new Sprite[30];

      for(int i = 0; i < this.blobs.length; ++i) {
         this.blobs[i] = new Sprite(this.areaX, this.areaY, this.areaWidth, this.areaHeight, this.scrollWidth, this.scrollHeight);
         this.blobs[i].setFrameImage(this.ballImage, 9);
         this.blobs[i].mode = 7;
      }

      this.loadLevel(this.currentSlot);
      this.requestRepaint();
      this.showMessage(null, 0, 0);
      // Waits for fire, which consumeAction turns into startRound.
      this.state = 3;
   }

   /**
    * Nothing is drawn while the canvas is hidden or state is 0. A full background fill happens
    * only when needsClear is set or in demo mode, so normal frames draw over the previous picture.
    */
   protected final void paint(Graphics g) {
      if(this.canvas.isShown() && this.state != 0) {
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         this.blinkFlip = !this.blinkFlip;
         if(this.needsClear || this.demoMode) {
            g.setColor(0x000099);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.needsClear = false;
         }

         // States 1 and 2 fall through to the loading screen; everything else shows either the
         // idle menu or the play area.
         if(this.state != 2 && this.state != 1) {
            if(this.midlet.menuIdle) {
               this.drawTitle(g);
               if(this.midlet.fullCanvas && this.fullImage != null) {
                  g.drawImage(this.fullImage, this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
               }
            } else if(this.needsDraw) {
               this.needsDraw = false;
               g.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
               // Draw order gives the stacking: life icons 0 and 1, the bin, life icon 2, the
               // grid, the pieces, and the ball on top.
               this.lifeIcons[0].paint(g);
               this.lifeIcons[1].paint(g);
               this.updateCamera();
               this.bin.paint(g, this.cameraX, this.cameraY);
               this.lifeIcons[2].paint(g);

               for(int i = 0; i < this.levels[this.currentSlot].blobCount; ++i) {
                  this.blobs[i].paint(g, this.cameraX, this.cameraY);
               }

               for(int i = 0; i < this.paddles.length; ++i) {
                  // Idle (10) and queued (17) pieces are hidden unless they are still animating.
                  if((this.paddles[i].layer == 10 || this.paddles[i].layer == 17) && this.paddles[i].animation <= 0) {
                     continue;
                  }

                  this.paddles[i].paint(g, this.cameraX, this.cameraY);
                  if(this.paddles[i].animation == 2) {
                     g.setFont(titleFont);
                     if(this.textBlink) {
                        g.setColor(0);
                     } else {
                        g.setColor(0xffff00);
                     }

                     // Shows the time a bonus piece gave: with pointsPerHit 2 for the level and 3
                     // for the world it reads "+6 secs". The y offset by framesLeft makes the text
                     // rise as the frames count down.
                     g.drawString("+" + this.levels[this.currentSlot].pointsPerHit * this.worlds[this.currentLevel].pointsPerHit + " secs", this.paddles[i].x, this.paddles[i].y + this.paddles[i].framesLeft, Graphics.BOTTOM | Graphics.RIGHT);
                  }
               }

               this.ball.paint(g, this.cameraX, this.cameraY);
               g.setClip(0, 0, this.screenWidth, this.screenHeight);
               // The HUD strip is drawn only when needsRepaint is set, which consumeAction does on
               // each input it handles.
               if(this.needsRepaint) {
                  this.drawHud(g);
               }

               // Toggled once per drawn frame, so the texts below alternate between two colours.
               this.textBlink = !this.textBlink;
               // During play the level score and the remaining time are drawn at the top left of
               // the area.
               if(this.state == 4) {
                  if(this.textBlink) {
                     g.setColor(0xffffff);
                  } else {
                     g.setColor(0xffff00);
                  }

                  g.setFont(titleFont);
                  g.drawString(Utils.formatGrouped(this.levels[this.currentSlot].levelScore), this.areaX + 2, this.areaY + 2, Graphics.TOP | Graphics.LEFT);
                  g.drawString(this.timerText.toString(), this.areaX + 2, this.areaY + 2 + this.lineHeight, Graphics.TOP | Graphics.LEFT);
                  if(this.timeWarning && this.countdown > 0) {
                     g.drawString(this.texts.getEntry(Dictionary.MSG_TIME_LOW), (this.areaX + this.levels[this.currentSlot].areaWidths[0]) / 2, (this.areaX + this.levels[this.currentSlot].areaHeights[0]) / 2, Graphics.TOP | Graphics.HCENTER);
                  }
               }
            }
         } else {
            g.setColor(0x000099);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(0xffffff);
            g.drawString(this.texts.getEntry(Dictionary.MSG_LOADING), this.screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
         }

         // The popup is drawn last so it covers both the play area and the HUD.
         if(this.popup.isVisible()) {
            this.popup.draw(g);
         }

      }
   }

   /**
    * Tiles the strip from scrollOffset down to the screen bottom, then writes a phase message
    * outside play, or the warning, level label and combo arrows during play.
    */
   private void drawHud(Graphics g) {
      int textY = this.scrollOffset + 1;
      Utils.tileImage(g, this.backgroundImage, 0, this.scrollOffset, this.screenWidth, this.screenHeight - this.scrollOffset);
      if(this.state != 4) {
         g.setFont(titleFont);
         if(this.textBlink) {
            g.setColor(0xffffff);
         } else {
            g.setColor(0xffff00);
         }

         if(this.demoMode) {
            // In demo mode the strip always offers the restart, whatever the state.
            g.drawString("DEMO RESTART", this.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
            this.drawStats(g, 0);
         } else {
            switch(this.state) {
            case 3:
               g.drawString(this.texts.getEntry(Dictionary.MSG_PRESS_START), this.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
               break;
            case 5:
               g.drawString(this.texts.getEntry(Dictionary.MSG_LEVEL_DONE), this.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
               this.drawStats(g, 0);
               break;
            case 6:
               g.drawString(this.texts.getEntry(Dictionary.MSG_LEVEL_CLEARED), this.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
               break;
            case 7:
               g.drawString(this.texts.getEntry(Dictionary.MSG_TIME_UP), this.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
               break;
            case 8:
               g.drawString(this.texts.getEntry(Dictionary.MSG_WORLD_DONE), this.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
               break;
            case 9:
               g.drawString(this.texts.getEntry(Dictionary.MSG_RETRY), this.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
               break;
            case 10:
               g.drawString(this.texts.getEntry(Dictionary.MSG_NEXT_WORLD), this.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
               this.drawStats(g, 0);
               break;
            case 11:
               g.drawString(this.texts.getEntry(Dictionary.MSG_WORLD_DONE), this.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
               this.drawStats(g, 0);
               break;
            case 12:
               g.drawString(this.texts.getEntry(Dictionary.MSG_WORLD_DONE), this.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
            }
         }
      } else {
         // Shows the low-time text followed by the seconds still left in score.
         if(this.timeWarning) {
            g.setFont(titleFont);
            if(this.textBlink) {
               g.setColor(0xffffff);
            } else {
               g.setColor(0xffff00);
            }

            g.drawString(this.texts.getEntry(Dictionary.MSG_TIME_LOW) + " -" + this.score + "s", this.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
         }

         g.setFont(smallFont);
         g.setColor(0xffffff);
         // Shows the level id and the 1-based world number, for example "lev 3:2".
         g.drawString("lev " + this.levels[this.currentSlot].id + ":" + (this.currentLevel + 1), this.scrollWidth, textY, Graphics.TOP | Graphics.RIGHT);
         // One ">" per combo step, drawn first in black and then one pixel up and left in the
         // combo colour, which gives it a shadow; colours 1 to 5 map to red, blue, green, yellow
         // and magenta, anything else to white.
         if(this.comboCount > 0) {
            StringBuffer arrows = new StringBuffer();

            for(int i = 0; i < this.comboCount; ++i) {
               arrows.append(">");
            }

            g.setColor(0);
            g.drawString(arrows.toString(), this.areaX + 2, textY - 2, Graphics.TOP | Graphics.LEFT);
            switch(this.comboColor) {
            case 1:
               g.setColor(0xff0000);
               break;
            case 2:
               g.setColor(0x0000ff);
               break;
            case 3:
               g.setColor(0x00ff00);
               break;
            case 4:
               g.setColor(0xffff00);
               break;
            case 5:
               g.setColor(0xff00ff);
               break;
            default:
               g.setColor(0xffffff);
            }

            g.drawString(arrows.toString(), this.areaX + 3, textY - 3, Graphics.TOP | Graphics.LEFT);
         }
      }

      // The prebuilt command image sits at the bottom right while a game is shown rather than the
      // idle menu.
      if(this.midlet.fullCanvas && !this.midlet.menuIdle && this.hudImage != null) {
         g.drawImage(this.hudImage, this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
      }

   }

   /**
    * With selectedSlot above zero only the panel of that level is shown; otherwise the menu title,
    * the level-select row with its two buttons and the totals are drawn.
    */
   private void drawTitle(Graphics g) {
      Utils.tileImage(g, this.backgroundImage, 0, 0, this.screenWidth, this.screenHeight);
      if(this.selectedSlot > 0) {
         this.drawStats(g, 0);
      } else {
         g.setFont(smallBoldFont);
         g.setColor(0xffff00);
         g.drawString(this.texts.getEntry(Dictionary.LABEL_MENU).toUpperCase(), 6, 11, Graphics.TOP | Graphics.LEFT);
         // Rows are spaced by lineHeight, so the totals start two rows below the select row.
         int rowY = 11 + this.lineHeight;
         g.setFont(smallFont);
         g.setColor(0xffffff);
         g.drawString(this.texts.getEntry(Dictionary.LABEL_SELECT_LEVEL), 6, rowY + 1, Graphics.TOP | Graphics.LEFT);
         drawButton(g, "<", this.screenWidth - (this.buttonSize * 2 + 7), rowY, this.buttonSize, this.buttonSize);
         drawButton(g, ">", this.screenWidth - (this.buttonSize + 5), rowY, this.buttonSize, this.buttonSize);
         this.drawStats(g, rowY + this.lineHeight * 2);
      }

   }

   /**
    * top 0 draws the panel for level selectedSlot-1 first, so selectedSlot must be at least 1. A
    * positive top draws only the totals from that y.
    */
   private void drawStats(Graphics g, int top) {
      // Example: with screenWidth 128 the right column is at 118, or 123 once the per-level panel
      // is drawn.
      int y = top > 0 ? top : 10;
      int left = 5;
      int right = this.screenWidth - 10;
      g.setColor(0xffff00);
      if(top == 0) {
         // Background block seven rows tall behind the per-level panel.
         Utils.tileImage(g, this.backgroundImage, 5, y, right, this.lineHeight * 7);
         g.setFont(smallBoldFont);
         left += 2;
         right += 5;
         ++y;
         g.drawString(this.texts.getEntry(Dictionary.LABEL_LEVEL) + " " + this.selectedSlot + ": ", 7, y, Graphics.TOP | Graphics.LEFT);
         g.drawString(Utils.formatGrouped(this.levels[this.selectedSlot - 1].levelScore), right, y, Graphics.TOP | Graphics.RIGHT);
         y += this.lineHeight;
         g.setFont(smallFont);
         g.setColor(0xffffff);
         g.drawString(this.texts.getEntry(Dictionary.LABEL_TIME) + ":", 7, y, Graphics.TOP | Graphics.LEFT);
         g.drawString(Utils.formatTime(this.levels[this.selectedSlot - 1].timeLeft), right, y, Graphics.TOP | Graphics.RIGHT);
         y += this.lineHeight;
         g.drawString(this.texts.getEntry(Dictionary.LABEL_HITS) + "/" + this.texts.getEntry(Dictionary.LABEL_TOTAL) + ":", 7, y, Graphics.TOP | Graphics.LEFT);
         g.drawString("" + this.levels[this.selectedSlot - 1].hits + "/" + this.levels[this.selectedSlot - 1].total, right, y, Graphics.TOP | Graphics.RIGHT);
         y += this.lineHeight;
         g.drawString(this.texts.getEntry(Dictionary.LABEL_MISSES) + "/" + this.texts.getEntry(Dictionary.LABEL_CATCHES) + ":", 7, y, Graphics.TOP | Graphics.LEFT);
         g.drawString("" + this.levels[this.selectedSlot - 1].misses + "/" + this.levels[this.selectedSlot - 1].catches, right, y, Graphics.TOP | Graphics.RIGHT);
         y += this.lineHeight + 4;
      }

      g.setFont(smallBoldFont);
      g.drawString(this.texts.getEntry(Dictionary.LABEL_TOTAL_SCORE) + ":", left, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(Utils.formatGrouped(this.totalScore), right, y, Graphics.TOP | Graphics.RIGHT);
      y += this.lineHeight;
      g.drawString(this.texts.getEntry(Dictionary.LABEL_TOTAL_TIME) + ":", left, y, Graphics.TOP | Graphics.LEFT);
      // Total time is the sum of the seconds used in each level, as counted by recalcTotals.
      g.drawString(Utils.formatTime(this.totalBonus), right, y, Graphics.TOP | Graphics.RIGHT);
   }

   /**
    * Draws a raised button: grey fill, black outline, then white top and left edges for the bevel.
    * The caller's colour is restored at the end.
    */
   private static void drawButton(Graphics g, String label, int x, int y, int width, int height) {
      int previousColor = g.getColor();
      g.setColor(0xcccccc);
      g.fillRect(x, y, width, height);
      g.setColor(0);
      g.drawRect(x, y, width, height);
      g.setColor(0xffffff);
      g.drawLine(x, y, x + width, y);
      g.drawLine(x, y, x, y + height);
      g.setColor(0);
      g.drawString(label, x + width / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
      g.setColor(previousColor);
   }

   /**
    * serviceRepaints blocks until paint has run, so the frame is on screen when this returns; when
    * the canvas is hidden only needsDraw is set.
    */
   private void requestRepaint() {
      this.needsDraw = true;
      if(this.canvas.isShown()) {
         this.canvas.repaint();
         this.canvas.serviceRepaints();
      }

   }

   /**
    * text null, value 0 and mode 0 together hide the popup; any other mix shows it, with mode
    * passed both as a flag (mode == 1) and unchanged. The canvas repaint happens in both cases.
    */
   public final void showMessage(String text, int value, int mode) {
      if(text == null && value == 0 && mode == 0) {
         this.popup.hide();
      } else {
         this.popup.show(text, value, mode == 1, mode);
      }

      this.canvas.repaint();
      this.canvas.serviceRepaints();
   }

   /**
    * Each group of loads has its own try, so one missing image leaves only its own fields null.
    * The first group is shared, so a failure there also nulls the command background used below.
    */
   private void loadImages() {
      Image commandBackground;
      try {
         this.popup.loadIcon("/icoWait.png");
         this.backgroundImage = Image.createImage("/sfondo1.png");
         commandBackground = Image.createImage("/icoCmdBg.png");
      } catch (Exception e) {
         this.backgroundImage = null;
         commandBackground = null;
      }

      try {
         this.peopleImage = Image.createImage("/ppl.png");
      } catch (Exception e) {
         this.peopleImage = null;
      }

      try {
         this.ballImage = Image.createImage("/palle.png");
      } catch (Exception e) {
         this.ballImage = null;
      }

      try {
         this.binImage = Image.createImage("/cestino.png");
      } catch (Exception e) {
         this.binImage = null;
      }

      // A mutable image one row high and as wide as the screen, holding the soft-key labels.
      this.fullImage = Image.createImage(this.screenWidth, this.rowHeight);
      Graphics g = this.fullImage.getGraphics();
      Utils.tileImage(g, commandBackground, 0, 0, this.screenWidth, this.rowHeight);
      g.setColor(0x0000ff);
      g.setFont(smallBoldFont);
      int labelX = this.screenWidth / 2;
      // Small screens show a single menu label placed by softKeyAnchor at the left edge, the right
      // edge or the centre.
      if(this.midlet.smallScreen) {
         if(this.midlet.softKeyAnchor == Graphics.LEFT) {
            labelX = 2;
         } else if(this.midlet.softKeyAnchor == Graphics.RIGHT) {
            labelX = this.screenWidth - 2;
         }

         g.drawString(this.texts.getEntry(Dictionary.LABEL_MENU), labelX, 1, Graphics.TOP | this.midlet.softKeyAnchor);
      } else {
         g.drawString(this.texts.getEntry(Dictionary.LABEL_RIGHT_KEY), this.screenWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
         g.drawString(this.texts.getEntry(Dictionary.LABEL_LEFT_KEY), 2, 1, Graphics.TOP | Graphics.LEFT);
      }

      StringBuffer menuLabel = new StringBuffer();
      if(this.midlet.smallScreen && this.midlet.softKeyAnchor == Graphics.HCENTER) {
         menuLabel.append("<");
      }

      // Screens up to 130 px wide keep only the first three characters, so the menu text must have
      // at least three.
      if(this.screenWidth > 130) {
         menuLabel.append(this.texts.getEntry(Dictionary.LABEL_MENU));
      } else {
         menuLabel.append(this.texts.getEntry(Dictionary.LABEL_MENU).substring(0, 3));
      }

      // Example: a label 30 px wide gives a 33 px image. Larger screens that are not small-screen
      // get a full-width image that also carries the left-key label.
      int hudWidth = smallBoldFont.stringWidth(menuLabel.toString()) + 3;
      if(!this.midlet.smallScreen && (this.screenWidth > 130 && this.screenHeight > 130 || this.panelY < this.buttonSize)) {
         hudWidth = this.screenWidth;
      }

      this.hudImage = Image.createImage(hudWidth, this.rowHeight);
      g = this.hudImage.getGraphics();
      Utils.tileImage(g, commandBackground, 0, 0, hudWidth, this.rowHeight);
      g.setFont(smallBoldFont);
      g.setColor(0x0000ff);
      g.drawString(menuLabel.toString(), hudWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
      if(hudWidth == this.screenWidth) {
         g.drawString(this.texts.getEntry(Dictionary.LABEL_LEFT_KEY), 2, 1, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Works out a scroll that centres the ball and clamps at the scroll edges, on both axes.
    */
   private void updateCamera() {
      int ballX = this.ball.x;
      int ballY = this.ball.y;
      if(ballX < this.areaX + this.areaWidth / 2) {
         this.cameraX = 0;
      } else if(ballX > this.areaX + this.scrollWidth - this.areaWidth / 2) {
         this.cameraX = (this.areaX + this.scrollWidth - this.areaWidth) * -1;
      } else {
         this.cameraX = (ballX - (this.areaX + this.areaWidth / 2)) * -1;
      }

      if(ballY < this.areaY + this.areaHeight / 2) {
         this.cameraY = 0;
      } else if(ballY > this.areaY + this.scrollHeight - this.areaHeight / 2) {
         this.cameraY = (this.areaY + this.scrollHeight - this.areaHeight) * -1;
      } else {
         this.cameraY = (ballY - (this.areaY + this.areaHeight / 2)) * -1;
      }

      // the camera stays pinned; the computed scroll is discarded
      this.cameraY = 0;
      this.cameraX = 0;
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Input is ignored once release or exitGame has set exiting or cleared the popup.
      if(this.exiting || this.popup == null) {
         return;
      }

      // Commands reach the midlet only while no popup is shown.
      if(!this.popup.isVisible()) {
         this.midlet.commandAction(command, displayable);
      }

   }

   /**
    * Maps keys onto the keypad layout: 2 up, 4 left, 6 right, 8 down, 5 fire, 1/3/7/9 diagonals,
    * 13 for '*' and 14 for '#'. An unmatched key returns 0, the same as '0'.
    */
   private byte keyToAction(int keyCode) {
      int gameAction = this.canvas.getGameAction(keyCode);
      // Game actions (FIRE, arrows) are honoured only when showLogo is set or the key code is
      // negative; number keys always count.
      boolean useGameActions = this.midlet.showLogo;
      if(keyCode < 0) {
         useGameActions = true;
      }

      int action = 0;
      if(gameAction == Canvas.FIRE && useGameActions || keyCode == Canvas.KEY_NUM5) {
         action = 5;
      } else if(gameAction == Canvas.LEFT && useGameActions || keyCode == Canvas.KEY_NUM4) {
         action = 4;
      } else if(gameAction == Canvas.RIGHT && useGameActions || keyCode == Canvas.KEY_NUM6) {
         action = 6;
      } else if(gameAction == Canvas.UP && useGameActions || keyCode == Canvas.KEY_NUM2) {
         action = 2;
      } else if(gameAction == Canvas.DOWN && useGameActions || keyCode == Canvas.KEY_NUM8) {
         action = 8;
      } else if(keyCode == Canvas.KEY_NUM1) {
         action = 1;
      } else if(keyCode == Canvas.KEY_NUM3) {
         action = 3;
      } else if(keyCode == Canvas.KEY_NUM7) {
         action = 7;
      } else if(keyCode == Canvas.KEY_NUM9) {
         action = 9;
      } else if(keyCode == Canvas.KEY_NUM0) {
         action = 0;
      } else if(keyCode == Canvas.KEY_STAR) {
         action = 13;
      } else if(keyCode == Canvas.KEY_POUND) {
         action = 14;
      }

      return (byte)action;
   }

   /**
    * Held flags are tracked per axis so that two keys held together make a diagonal.
    */
   protected final void keyPressed(int keyCode) {
      if(this.exiting || this.popup == null) {
         return;
      }

      this.keyAction = this.keyToAction(keyCode);
      if(this.keyAction == 4) {
         this.leftHeld = true;
      } else if(this.keyAction == 6) {
         this.rightHeld = true;
      } else if(this.keyAction == 2) {
         this.upHeld = true;
      } else if(this.keyAction == 8) {
         this.downHeld = true;
      }

      // Fire does not overwrite savedKeyAction, so the direction can be restored after it.
      // Example: holding 4 and pressing 2 gives 1.
      if(this.keyAction != 5) {
         if(this.leftHeld && this.upHeld) {
            this.keyAction = 1;
         } else if(this.rightHeld && this.upHeld) {
            this.keyAction = 3;
         } else if(this.leftHeld && this.downHeld) {
            this.keyAction = 7;
         } else if(this.rightHeld && this.downHeld) {
            this.keyAction = 9;
         }

         this.savedKeyAction = this.keyAction;
      }

      this.lastKeyAction = this.keyAction;
   }

   protected final void keyReleased(int keyCode) {
      // Until initGame has made the ball, a release (such as the one of the key that chose the
      // level) is ignored.
      if(this.exiting || this.popup == null || this.ball == null) {
         return;
      }

      byte action;
      if((action = this.keyToAction(keyCode)) == 4) {
         this.leftHeld = false;
      } else if(action == 6) {
         this.rightHeld = false;
      } else if(action == 2) {
         this.upHeld = false;
      } else if(action == 8) {
         this.downHeld = false;
      }

      // Any release counts as activity and clears idleTicks.
      this.idleTicks = 0;
      // Releasing fire restores the held direction and sets ball state 1; pressing it set state 2
      // in consumeAction.
      if(action == 5) {
         this.keyAction = this.savedKeyAction;
         this.ball.setState(1);
      } else {
         // Falls back to a key still held, in the order up, down, left, right, or to -1 when none
         // is.
         if(this.upHeld) {
            this.keyAction = 2;
         } else if(this.downHeld) {
            this.keyAction = 8;
         } else if(this.leftHeld) {
            this.keyAction = 4;
         } else if(this.rightHeld) {
            this.keyAction = 6;
         } else {
            this.keyAction = -1;
         }

         this.savedKeyAction = this.keyAction;
      }

   }

   /**
    * Called once per frame; returns the current action. With no key in either field it returns at
    * once and leaves needsRepaint untouched.
    */
   private byte consumeAction() {
      byte action = this.keyAction;
      if(this.keyAction == -1 && this.lastKeyAction == -1) {
         return action;
      } else {
         // In the idle menu left and right cycle selectedSlot through 0 to currentSlot + 1 with
         // wrap-around; with currentSlot 2 the order is 0, 1, 2, 3, 0. Fire resumes the game.
         if(this.midlet.menuIdle) {
            this.keyAction = -1;
            if(action == 6) {
               if(this.selectedSlot == this.currentSlot + 1) {
                  this.selectedSlot = 0;
               } else {
                  ++this.selectedSlot;
               }
            } else if(action == 4) {
               if(this.selectedSlot == 0) {
                  this.selectedSlot = this.currentSlot + 1;
               } else {
                  --this.selectedSlot;
               }
            } else if(action == 5) {
               this.midlet.resumeGame();
            }

            return action;
         } else if(action == 5) {
            this.keyAction = this.savedKeyAction;
            this.ball.setState(2);
            if(this.state == 4) {
               this.checkCatch();
            } else if(this.demoMode) {
               this.resetToFirst();
            } else if(this.state == 3) {
               this.startRound();
            } else if(this.state == 9) {
               this.reloadLevel();
            } else if(this.state == 5) {
               this.nextLevel();
            } else if(this.state == 10 || this.state == 11) {
               this.nextWorld();
            }
         } else if(action == 0) {
            this.keyAction = -1;
         } else if(action == 13) {
            this.keyAction = -1;
         } else if(action == 14) {
            this.keyAction = -1;
         }

         this.needsRepaint = true;
         return action;
      }
   }

   /**
    * Per-frame logic. While a popup is up, a popup other than priority 1 is closed by fire and all
    * keys are swallowed; a priority-1 popup blocks the frame and leaves keyAction alone.
    */
   private void updateGame() {
      if(this.popup.isVisible()) {
         if(this.popup.getPriority() != 1) {
            if(this.keyAction == 5) {
               this.showMessage(null, 0, 0);
            }

            this.keyAction = -1;
         }

      } else {
         byte action = this.consumeAction();
         // The menu and the waiting states 3, 5, 9, 10 and 11 do nothing per frame; consumeAction
         // handles their fire key.
         if(this.midlet.menuIdle) {
            ;
         } else if(this.state == 3) {
            ;
         } else if(this.state == 5) {
            ;
         } else if(this.state == 9) {
            ;
         } else if(this.state == 10) {
            ;
         } else if(this.state == 11) {
            ;
         } else if(this.state != 6 && this.state != 7 && this.state != 8 && this.state != 12) {
            // While the warning is up, each frame lowers countdown by one; paint shows the
            // low-time text until it reaches zero, which from 20 is 20 frames.
            if(this.timeWarning) {
               this.setPhase((byte)3, (byte)13);
            }

            // The bin animates first so a finished bin animation can serve a piece before this
            // frame's collisions.
            this.animateSprite(this.bin);
            this.setBallDirection(action);
            // checkCollision writes hit and handleHit consumes it in the same frame. Keep
            // move, collide and handle adjacent and in this order.
            this.moveSprite(this.ball);
            this.checkCollision(this.ball);
            this.handleHit(this.ball);
            this.animateSprite(this.ball);
            this.launchBall(false);

            // Falling (11) and carried (16) pieces move and collide; the others only play out an
            // animation that is running.
            for(int i = 0; i < this.paddles.length; ++i) {
               if(this.paddles[i].layer != 11 && this.paddles[i].layer != 16) {
                  if(this.paddles[i].animation > 0) {
                     this.animateSprite(this.paddles[i]);
                  }
               } else {
                  this.moveSprite(this.paddles[i]);
                  this.checkCollision(this.paddles[i]);
                  this.handleHit(this.paddles[i]);
                  this.animateSprite(this.paddles[i]);
               }
            }

            // The round is won when every used grid slot is filled (layer 16).
            boolean allPlaced = true;

            for(int i = 0; i < this.levels[this.currentSlot].blobCount; ++i) {
               this.animateSprite(this.blobs[i]);
               if(this.blobs[i].layer != 16) {
                  allPlaced = false;
               }
            }

            this.updateScore();
            if(allPlaced) {
               this.endRound(true);
            }

            // The warning starts once, when 20 seconds or fewer remain; endRound and loadLevel
            // clear it.
            if(!this.timeWarning && this.score <= 20) {
               this.timeWarning = true;
               this.setPhase((byte)4, (byte)13);
            }

         } else {
            // Result states 6, 7, 8 and 12 count down and blink the grid each frame, and setPhase
            // moves on when countdown reaches zero.
            this.setPhase((byte)3, this.state);
         }
      }
   }

   /**
    * Serves paddles[0] only when it is queued (layer 17). The colour is a bonus piece (9), a combo
    * colour, or a random colour in 1 to difficulty.
    */
   private void serveBall() {
      if(this.paddles[0].layer == 17) {
         int color = 0;
         if(this.levels[this.currentSlot].pointsPerHit * this.worlds[this.currentLevel].pointsPerHit > 0 && this.bonusCount < this.levels[this.currentSlot].bonusInterval) {
            // Bonus pieces are spaced through the time pool. Example: bonusPool 120 and
            // bonusInterval 3 give 120 / 3 * 2 = 80 for the first, so with a world delay of 5 a
            // serve while 75 to 80 seconds remain is a bonus; the next threshold is 40.
            int threshold = this.levels[this.currentSlot].bonusPool / this.levels[this.currentSlot].bonusInterval * (this.levels[this.currentSlot].bonusInterval - (this.bonusCount + 1));
            if(this.score >= threshold - this.worlds[this.currentLevel].delay && this.score <= threshold) {
               ++this.bonusCount;
               color = 9;
            }
         }

         if(color == 0) {
            int comboBonus = this.comboCount * 2;
            int roll;
            // Each combo step widens the roll by 2 past difficulty * 10, and a roll in that extra
            // band gives the combo colour. Example: difficulty 3 and comboCount 2 give a range up
            // to 34; roll 32 picks the combo colour, roll 17 gives (17 - 1) / 10 + 1 = 2.
            if((roll = Utils.randomInRange(1, this.levels[this.currentSlot].difficulty * 10 + comboBonus)) > this.levels[this.currentSlot].difficulty * 10) {
               color = this.comboColor;
            } else {
               color = (roll - 1) / 10 + 1;
            }
         }

         // The served piece falls straight down from a random spot at the top; the combo is used
         // up by this serve.
         this.paddles[0].setState(color);
         this.paddles[0].queuedAt = 0L;
         this.paddles[0].layer = 11;
         this.paddles[0].direction = 8;
         this.paddles[0].stepFrames = 1;
         this.paddles[0].hit = -1;
         this.positionSprite(this.paddles[0]);
         this.ballState = 11;
         this.comboCount = 0;
         this.comboColor = 0;
      }
   }

   /**
    * Only falling pieces (mode 6) are placed: at the top row of the area, at a random x that keeps
    * the whole frame inside the level width.
    */
   private void positionSprite(Sprite sprite) {
      if(sprite.mode == 6) {
         int startY = this.areaY + 1;
         int startX = Utils.randomInRange(this.areaX + 1, this.levels[this.currentSlot].areaWidths[0] + this.areaX - sprite.frameWidth - 1);
         sprite.y = startY;
         sprite.pointY = startY;
         sprite.anchorY = startY;
         sprite.x = startX;
         sprite.pointX = startX;
         sprite.anchorX = startX;
      }

   }

   /**
    * Reports its result through hit and hitIndex for handleHit. -1 means nothing, 6
    * means the ball touched paddle hitIndex, and 7 means a paddle touched a matching placed
    * blob hitIndex. -2 means the sprite left the play area and has already been moved back. The
    * bounds test is strict, so touching an edge counts as outside.
    */
   private void checkCollision(Sprite sprite) {
      // Example: areaX 1, level width 126 and frameWidth 10 need pointX above 1 and below 117.
      boolean inside = sprite.pointX > this.areaX && sprite.pointX + sprite.frameWidth < this.areaX + this.levels[this.currentSlot].areaWidths[0] && sprite.pointY > this.areaY && sprite.pointY + sprite.frameHeight < this.areaY + this.levels[this.currentSlot].areaHeights[0];
      if(inside) {
         sprite.hit = -1;
         if(sprite.mode == 0) {
            // Only the two falling pieces are tested. A bonus piece (state 9) can be touched at
            // any time; any other only while the ball is empty-handed (layer 11).
            for(int i = 0; i < 2; ++i) {
               if(this.paddles[i].layer == 11 && sprite.containsPoint(this.paddles[i].x, this.paddles[i].y, this.paddles[i].frameWidth, this.paddles[i].frameHeight, 2) && (this.paddles[i].state == 9 || sprite.layer == 11)) {
                  sprite.hit = 6;
                  sprite.hitIndex = i;
                  break;
               }
            }
         }

         // When the world's cleared flag is set, a falling piece that meets a filled slot of its
         // own colour empties it; the scan runs down from 29, so the highest matching index wins.
         if(this.worlds[this.currentLevel].cleared && sprite.mode == 6 && sprite.layer == 11) {
            for(int i = 29; i >= 0; --i) {
               if(this.blobs[i].layer == 16 && sprite.state == this.blobs[i].state && sprite.containsPoint(this.blobs[i].x, this.blobs[i].y, this.blobs[i].frameWidth, this.blobs[i].frameHeight, 2)) {
                  sprite.hit = 7;
                  sprite.hitIndex = i;
                  break;
               }
            }
         }
      } else {
         sprite.hit = -2;
         this.restoreSprite(sprite);
      }

   }

   /**
    * Acts on the result that checkCollision left in hit and hitIndex, then clears it where
    * handled.
    */
   private void handleHit(Sprite sprite) {
      if(sprite.mode == 0) {
         if(sprite.hit == 6) {
            // A bonus piece adds its time to both score and bonusPool. Example: pointsPerHit 2 and
            // 3 adds 6 seconds; the piece then plays animation 2, which shows the "+6 secs" text.
            if(this.paddles[sprite.hitIndex].state == 9) {
               this.resetSprite(this.paddles[sprite.hitIndex]);
               this.paddles[sprite.hitIndex].layer = 10;
               this.paddles[sprite.hitIndex].queuedAt = 0L;
               this.ballState = 10;
               this.score += this.levels[this.currentSlot].pointsPerHit * this.worlds[this.currentLevel].pointsPerHit;
               this.levels[this.currentSlot].bonusPool += this.levels[this.currentSlot].pointsPerHit * this.worlds[this.currentLevel].pointsPerHit;
               this.setSpriteState(this.paddles[sprite.hitIndex], 2);
            } else if(sprite.layer != 16) {
               this.resetSprite(this.paddles[sprite.hitIndex]);
               this.paddles[sprite.hitIndex].layer = 10;
               this.paddles[sprite.hitIndex].queuedAt = 0L;
               this.paddles[2].layer = 16;
               this.paddles[2].setState(this.paddles[sprite.hitIndex].state);
               this.ballState = 16;
               sprite.layer = 16;
               ++this.levels[this.currentSlot].bounces;
               // Under the warning the next piece is queued at once instead of waiting.
               if(this.timeWarning) {
                  this.launchBall(true);
               }
            }

            sprite.hit = -1;
            sprite.hitIndex = -1;
            return;
         }
      } else if(sprite.mode == 6) {
         // The piece fell out of the area; checkCollision has already moved it back, so here it is
         // only counted in hits, blinked out and made idle.
         if(sprite.hit == -2) {
            sprite.layer = 10;
            this.ballState = 10;
            sprite.hit = -1;
            sprite.queuedAt = 0L;
            this.setSpriteState(sprite, 1);
            ++this.levels[this.currentSlot].hits;
            if(this.timeWarning) {
               this.launchBall(true);
            }
         } else if(sprite.hit == 7) {
            this.resetSprite(sprite);
            this.setSpriteState(this.blobs[sprite.hitIndex], 1);
            this.blobs[sprite.hitIndex].layer = 15;
            ++this.levels[this.currentSlot].total;
            sprite.layer = 10;
            sprite.queuedAt = 0L;
            this.ballState = 10;
            this.setSpriteState(sprite, 1);
            ++this.levels[this.currentSlot].hits;
         }
      }

   }

   /**
    * Each frame lasts 83 ms, about 1000/12, the rate animateSprite counts down at. Example:
    * animation 2 on a paddle gives 8 frames, ending about 664 ms later. Bin animation 1 gives
    * frameLength - 4 = 20 frames, about 1.66 s. For modes not listed, framesLeft keeps its
    * previous value.
    */
   private void setSpriteState(Sprite sprite, int animation) {
      sprite.animation = animation;
      if(sprite.mode == 7) {
         sprite.framesLeft = 4;
      } else if(sprite.mode == 8) {
         if(animation == 1) {
            sprite.framesLeft = this.frameLength - 4;
         } else if(animation == 2) {
            sprite.framesLeft = 4;
         } else if(animation == 3) {
            sprite.framesLeft = 4;
         }
      } else if(sprite.mode == 6) {
         if(animation == 1) {
            sprite.framesLeft = 4;
         } else if(animation == 2) {
            sprite.framesLeft = 8;
         }
      }

      // Example: framesLeft 8 gives endsAt 664 ms from now.
      sprite.endsAt = System.currentTimeMillis() + 83 * sprite.framesLeft;
   }

   /**
    * For the bin, animation 1 or 2 chains into animation 3. Only the end of animation 3 (or
    * a reset at 0) serves the next paddle, so every serve waits for the bin animation.
    */
   private void resetSprite(Sprite sprite) {
      // Puts the drawn position back on pointX and pointY and clears any offset.
      int previousAnimation = sprite.animation;
      sprite.animation = 0;
      sprite.framesLeft = 0;
      sprite.x = sprite.pointX;
      sprite.y = sprite.pointY;
      sprite.offsetX = 0;
      sprite.offsetY = 0;
      // A grid slot returns to state 7, its empty look.
      if(sprite.mode == 7) {
         sprite.setState(7);
         sprite.visible = true;
      } else if(sprite.mode == 8) {
         if(previousAnimation == 1) {
            this.setSpriteState(this.bin, 3);
         } else if(previousAnimation == 2) {
            this.setSpriteState(this.bin, 3);
         } else {
            sprite.setState(1);
            this.serveBall();
         }

         sprite.visible = true;
      } else if(sprite.mode == 6) {
         sprite.visible = true;
      }

   }

   /**
    * Copies pointX and pointY into the drawn position, then advances any timed animation.
    */
   private void animateSprite(Sprite sprite) {
      sprite.x = sprite.pointX;
      sprite.y = sprite.pointY;
      // Empty slots with no animation alternate between states 7 and 8 every frame.
      if(sprite.mode == 7 && sprite.layer != 16 && sprite.animation == 0) {
         byte nextState;
         if(sprite.state == 7) {
            nextState = 8;
         } else {
            nextState = 7;
         }

         sprite.setState(nextState);
      }

      if(sprite.framesLeft != 0) {
         long now = System.currentTimeMillis();
         // One frame is dropped whenever the time left to endsAt is at most framesLeft/12
         // seconds. With framesLeft 4, the first drop comes once under 333 ms remain. The animation
         // ends when the count reaches zero or endsAt has passed.
         if(sprite.endsAt - now <= sprite.framesLeft * 1000 / 12) {
            --sprite.framesLeft;
            // Frames between the first and the last blink grid slots and pieces on and off; the
            // last frame resets the sprite, which for the bin may serve the next piece.
            if(sprite.framesLeft != 0 && sprite.endsAt - now > 0L) {
               if(sprite.mode == 7) {
                  sprite.visible = !sprite.visible;
               } else if(sprite.mode == 6) {
                  sprite.visible = !sprite.visible;
               } else if(sprite.mode == 8) {
                  // Bin animations 1 and 2 alternate states 2 and 3. Animation 3 shows 4, then 5
                  // on the final frame.
                  if(sprite.animation < 3) {
                     if(sprite.state == 3) {
                        sprite.setState(2);
                     } else {
                        sprite.setState(3);
                     }
                  } else if(sprite.framesLeft < 2) {
                     sprite.setState(5);
                  } else {
                     sprite.setState(4);
                  }
               }
            } else {
               this.resetSprite(sprite);
            }

         }
      }
   }

   /**
    * anchorX and anchorY hold the position from before the last moveSprite step, so this undoes
    * that step.
    */
   private void restoreSprite(Sprite sprite) {
      sprite.pointX = sprite.anchorX;
      sprite.pointY = sprite.anchorY;
      this.resetSprite(sprite);
   }

   /**
    * Runs on fire during play. An empty-handed ball over a filled slot grows the combo and takes
    * that slot's colour; a carrying ball drops its piece.
    */
   private void checkCatch() {
      if(this.ball.layer != 16) {
         for(int i = 0; i < this.levels[this.currentSlot].blobCount; ++i) {
            // The overlap tolerance is a third of the ball's height; only the first filled slot
            // found counts.
            if(this.blobs[i].layer == 16 && this.blobs[i].containsPoint(this.ball.x, this.ball.y, this.ball.frameWidth, this.ball.frameHeight, this.ball.frameHeight / 3)) {
               ++this.comboCount;
               this.comboColor = this.blobs[i].state;
               return;
            }
         }

      } else {
         int hitIndex = 0;
         boolean found = false;

         // Only the first slot under the carried piece is used.
         for(int i = 0; i < this.levels[this.currentSlot].blobCount; ++i) {
            if(this.blobs[i].containsPoint(this.paddles[2].x, this.paddles[2].y, this.paddles[2].frameWidth, this.paddles[2].frameHeight, this.paddles[2].frameHeight / 3)) {
               hitIndex = i;
               // A filled slot swaps colours with the carried piece, so the ball keeps carrying
               // the old colour and catches goes up.
               if(this.blobs[i].layer == 16) {
                  int previousState = this.blobs[i].state;
                  this.blobs[i].setState(this.paddles[2].state);
                  this.paddles[2].setState(previousState);
                  ++this.levels[this.currentSlot].catches;
               } else {
                  // An empty slot is filled with the carried colour, the ball is freed and the
                  // next piece is queued at once.
                  this.blobs[i].layer = 16;
                  this.blobs[i].setState(this.paddles[2].state);
                  this.ball.layer = 11;
                  this.paddles[2].layer = 10;
                  ++this.levels[this.currentSlot].deflections;
                  this.launchBall(true);
               }

               found = true;
               break;
            }
         }

         // Dropped over no slot but over the bin, the piece is thrown away and counted as a miss;
         // anywhere else it stays carried.
         if(!found) {
            if(this.bin.containsPoint(this.paddles[2].x, this.paddles[2].y, this.paddles[2].frameWidth, this.paddles[2].frameHeight, 4)) {
               this.ball.layer = 11;
               this.paddles[2].layer = 10;
               ++this.levels[this.currentSlot].misses;
            }

         } else {
            // After a fill or a swap, every same-colour neighbour of that slot is emptied, and the
            // slot itself with them.
            int color = this.blobs[hitIndex].state;

            for(int i = 0; i < this.levels[this.currentSlot].blobCount; ++i) {
               if(i != hitIndex && color == this.blobs[i].state) {
                  boolean adjacent = false;
                  if(this.blobs[i].row >= this.blobs[hitIndex].row - 1 && this.blobs[i].row <= this.blobs[hitIndex].row + 1) {
                     if(this.levels[this.currentSlot].layout == 0 || this.levels[this.currentSlot].layout == 2) {
                        // In the offset-row layouts 0 and 2, on the same row the column may differ
                        // by one. On the row above (larger row) it may be c-1 or c, and on the row
                        // below it may be c or
                        // c+1. Example: a hit at row 3, column 4 touches (3,3), (3,5), (4,3),
                        // (4,4), (2,4) and (2,5).
                        if(this.blobs[i].row == this.blobs[hitIndex].row && this.blobs[i].column >= this.blobs[hitIndex].column - 1 && this.blobs[i].column <= this.blobs[hitIndex].column + 1 || this.blobs[i].row > this.blobs[hitIndex].row && this.blobs[i].column >= this.blobs[hitIndex].column - 1 && this.blobs[i].column <= this.blobs[hitIndex].column || this.blobs[i].row < this.blobs[hitIndex].row && this.blobs[i].column >= this.blobs[hitIndex].column && this.blobs[i].column <= this.blobs[hitIndex].column + 1) {
                           adjacent = true;
                        }
                     } else if(this.blobs[i].column >= this.blobs[hitIndex].column - 1 && this.blobs[i].column <= this.blobs[hitIndex].column + 1) {
                        adjacent = true;
                     }
                  }

                  if(adjacent) {
                     this.setSpriteState(this.blobs[i], 1);
                     ++this.levels[this.currentSlot].total;
                     this.blobs[i].layer = 15;
                     // The hit slot is emptied only once however many neighbours match. Example:
                     // two matching neighbours add 3 to total.
                     if(this.blobs[hitIndex].layer != 15) {
                        this.setSpriteState(this.blobs[hitIndex], 1);
                        this.blobs[hitIndex].layer = 15;
                        ++this.levels[this.currentSlot].total;
                     }
                  }
               }
            }

         }
      }
   }

   /**
    * Phase 4 starts a 20-frame count and sets state to the target unless it is 13; phase 3 counts
    * one frame down and, unless the target is 13, blinks the grid; phase 0 ends at once. When the
    * count is over the target picks the next state: 6 gives 5, 8 gives 10, 7 gives 9, 12 gives 11,
    * anything else 3.
    */
   private void setPhase(byte phase, byte target) {
      if(phase == 4) {
         this.countdown = 20;
         if(target != 13) {
            this.state = target;
         }
      } else if(phase == 3) {
         --this.countdown;
         if(target == 13) {
            return;
         }

         for(int i = 0; i < this.levels[this.currentSlot].blobCount; ++i) {
            this.blobs[i].visible = !this.blobs[i].visible;
         }
      }

      if(phase == 0 || this.countdown <= 0) {
         this.countdown = 0;
         if(target == 13) {
            return;
         }

         if(target == 6) {
            this.state = 5;
         } else if(target == 8) {
            this.state = 10;
         } else if(target == 7) {
            this.state = 9;
         } else if(target == 12) {
            // The last level of the last world also raises a game-complete alert for a second and
            // forces a full clear.
            this.state = 11;
            this.midlet.showAlert(this.texts.getEntry(Dictionary.MSG_GAME_COMPLETE), true, this.canvas, 1000);
            this.needsClear = true;
         } else {
            this.state = 3;
         }

         this.recalcTotals();
      }

   }

   /**
    * Only unregistered copies are limited. Time played is the sum of finished levels plus the time
    * used in the round in progress.
    */
   private void checkDemoLimit() {
      if(!this.midlet.unregistered) {
         ;
      } else {
         int playedTime = this.totalBonus;
         if(this.state == 4) {
            playedTime += this.levels[this.currentSlot].bonusPool - this.score;
         }

         // Example: totalBonus 250, bonusPool 120 and score 60 give 310, which passes 300, so the
         // round ends as lost and demo mode starts; it starts only once.
         if(playedTime >= 300 && !this.demoMode) {
            this.endRound(false);
            this.demoMode = true;
            this.midlet.showAlert(this.texts.getEntry(Dictionary.MSG_DEMO_LIMIT), true, this.canvas, 1000);
         }

      }
   }

   /**
    * Totals and demo mode are cleared and play goes back to the first level of the current world.
    */
   private void resetToFirst() {
      this.totalBonus = this.totalScore = 0;
      this.demoMode = false;
      this.currentSlot = 0;
      this.reloadLevel();
   }

   private void reloadLevel() {
      this.loadLevel(this.currentSlot);
      this.startRound();
   }

   /**
    * After the last level the slot wraps to 0.
    */
   private void nextLevel() {
      ++this.currentSlot;
      if(this.currentSlot == this.levelCount) {
         this.currentSlot = 0;
      }

      this.loadLevel(this.currentSlot);
      this.startRound();
   }

   /**
    * Moves to the first level of the next world, wrapping after the last world.
    */
   private void nextWorld() {
      this.currentSlot = 0;
      ++this.currentLevel;
      if(this.currentLevel == this.worldCount) {
         this.currentLevel = 0;
      }

      this.loadLevel(this.currentSlot);
      this.startRound();
   }

   /**
    * In demo mode fire does not start a round.
    */
   private void startRound() {
      if(this.demoMode) {
         ;
      } else {
         this.saveProgress();
         this.ballState = 10;
         this.ball.layer = 11;
         // The round clock starts at the level's time pool; deleting up to index 100 empties the
         // buffer, since StringBuffer.delete clamps the end to the length.
         this.score = this.levels[this.currentSlot].bonusPool;
         this.timerText.delete(0, 100);
         this.selectedSlot = this.currentSlot + 1;
         this.paddles[2].layer = 10;
         this.bonusCount = 0;
         this.state = 4;
      }
   }

   /**
    * Runs once per second, only during play. The level score is updated before the decrement, and
    * the round is lost when the count drops below zero. Example: score 0 becomes -1 and ends the
    * round.
    */
   private void countdownTick() {
      if(this.state == 4) {
         this.updateScore();
         --this.score;
         if(this.score < 0) {
            this.endRound(false);
            return;
         }

         this.timerText.delete(0, 100);
         this.timerText.append(Utils.formatTime(this.score));
      }

   }

   /**
    * Clears the warning and picks the result: the last level of the last world gives 12 and sets
    * gameWon, the last level of another world gives 8, any other level 6, and a loss 7.
    */
   private void endRound(boolean completed) {
      this.timeWarning = false;
      if(completed) {
         if(this.currentSlot == this.levelCount - 1) {
            if(this.currentLevel == this.worldCount - 1) {
               this.gameWon = true;
               this.setPhase((byte)4, (byte)12);
            } else {
               this.setPhase((byte)4, (byte)8);
            }
         } else {
            this.setPhase((byte)4, (byte)6);
         }

      } else {
         this.setPhase((byte)4, (byte)7);
      }
   }

   /**
    * After the ball was pushed back from an edge (hit -2) it stops. Only movement codes and -1
    * change direction, so fire, 0, * and # keep the current one.
    */
   private void setBallDirection(byte direction) {
      if(this.ball.hit == -2) {
         this.ball.hit = -1;
         this.ball.direction = -1;
      }

      if(direction == this.ball.direction) {
         ;
      } else if(direction == 2 || direction == 8 || direction == 4 || direction == 6 || direction == 1 || direction == 7 || direction == 3 || direction == 9 || direction == -1) {
         this.ball.direction = direction;
      }
   }

   private void moveSprite(Sprite sprite) {
      // A new step timer is started when the previous one ran out; layer 13 uses 20 frames,
      // anything else its stepFrames.
      if(sprite.framesLeft == 0) {
         int frames;
         if(sprite.layer == 13) {
            frames = 20;
         } else {
            frames = sprite.stepFrames;
         }

         sprite.framesLeft = frames;
         sprite.endsAt = System.currentTimeMillis() + 83 * sprite.framesLeft;
      }

      // The position before this step is kept so restoreSprite can undo it.
      sprite.anchorX = sprite.pointX;
      sprite.anchorY = sprite.pointY;
      // A carried piece just copies the ball's position and direction.
      if(sprite.mode == 6 && sprite.layer == 16) {
         sprite.pointX = this.ball.x;
         sprite.pointY = this.ball.y;
         sprite.directionX = this.ball.directionX;
         sprite.directionY = this.ball.directionY;
      } else {
         byte direction = sprite.direction;
         // directionY is the vertical sign (-1 up, +1 down) and directionX the horizontal sign (-1
         // left, +1 right), taken from keypad direction codes.
         if(direction != 2 && direction != 1 && direction != 3) {
            if(direction != 8 && direction != 7 && direction != 9) {
               sprite.directionY = 0;
            } else {
               sprite.directionY = 1;
            }
         } else {
            sprite.directionY = -1;
         }

         if(direction != 6 && direction != 9 && direction != 3) {
            if(direction != 4 && direction != 7 && direction != 1) {
               sprite.directionX = 0;
            } else {
               sprite.directionX = -1;
            }
         } else {
            sprite.directionX = 1;
         }

         // The step uses the current speed, then speed rises by 2 up to topSpeed, and
         // stopping resets it to 0. Example, topSpeed 8: steps of 0, 2, 4, 6, 8, 8. A diagonal
         // steps that amount on both axes.
         sprite.pointY = sprite.y + sprite.speed * sprite.directionY;
         sprite.pointX = sprite.x + sprite.speed * sprite.directionX;
         if(sprite.direction == -1) {
            sprite.speed = 0;
         } else if(sprite.speed < sprite.topSpeed - 1) {
            sprite.speed += 2;
         } else {
            sprite.speed = sprite.topSpeed;
         }

      }
   }

   /**
    * Stores the seconds left as timeLeft and works out levelScore as seconds times
    * scoreMultiplier, minus 100 for each counted event. Example: 50 seconds, multiplier 12 and
    * three events give 600 - 300 = 300.
    */
   private void updateScore() {
      this.levels[this.currentSlot].timeLeft = this.score;
      int penalties = this.levels[this.currentSlot].hits + this.levels[this.currentSlot].catches + this.levels[this.currentSlot].total + this.levels[this.currentSlot].misses + this.levels[this.currentSlot].deflections + this.levels[this.currentSlot].hits;
      this.levels[this.currentSlot].levelScore = this.score * this.levels[this.currentSlot].scoreMultiplier - penalties * 100;
      this.checkDemoLimit();
   }

   /**
    * Adds up levels 0 to currentSlot: total score and the seconds used per level (bonusPool -
    * timeLeft).
    */
   private void recalcTotals() {
      this.updateScore();
      this.totalBonus = this.totalScore = 0;

      for(int i = 0; i <= this.currentSlot; ++i) {
         this.totalScore += this.levels[i].levelScore;
         this.totalBonus += this.levels[i].bonusPool - this.levels[i].timeLeft;
      }

      // In states 5, 10 and 11 the level is marked cleared, the best total is kept and progress is
      // saved.
      if(this.state == 10 || this.state == 5 || this.state == 11) {
         this.levels[this.currentSlot].cleared = true;
         if(this.bestScore < this.totalScore) {
            this.bestScore = this.totalScore;
         }

         this.saveProgress();
      }

      this.checkDemoLimit();
   }

   /**
    * Manages the queue of the two falling pieces; nothing happens while one is already falling.
    */
   private void launchBall(boolean immediate) {
      if(this.ballState == 11) {
         ;
      } else {
         if(immediate) {
            int waitingIndex = 0;
            boolean noneActive = true;

            for(int i = 0; i < 2; ++i) {
               if(this.paddles[i].layer == 11) {
                  noneActive = false;
               } else if(this.paddles[i].layer == 17) {
                  waitingIndex = i;
               }
            }

            // When immediate and neither piece is falling, a waiting piece is queued early and the
            // bin plays animation 2; with none waiting, index 0 is used.
            if(noneActive) {
               this.paddles[waitingIndex].layer = 17;
               // queuedAt holds whole seconds from lastSecond. Setting it back by delay makes the
               // serve fire two seconds later whatever the delay. Example: lastSecond 1000, delay
               // 6 gives queuedAt 996, which is due at 1002.
               this.paddles[waitingIndex].queuedAt = this.lastSecond - this.levels[this.currentSlot].delay + 2L;
               this.setSpriteState(this.bin, 2);
            }
         }

         // The first idle piece not yet queued is queued at the current second. Otherwise the
         // first queued piece is checked, and once delay seconds have passed the bin plays
         // animation 1, whose end serves the piece.
         for(int i = 0; i < 2; ++i) {
            if(this.paddles[i].queuedAt == 0L && this.paddles[i].layer == 10) {
               this.paddles[i].queuedAt = this.lastSecond;
               this.paddles[i].layer = 17;
               break;
            }

            if(this.paddles[i].layer != 17) {
               continue;
            }

            if(this.lastSecond >= this.paddles[i].queuedAt + this.levels[this.currentSlot].delay) {
               this.ballState = 11;
               this.setSpriteState(this.bin, 1);
            }
            break;
         }

      }
   }

   /**
    * Clears the counters, copies the world's parameters into the level, places the bin and life
    * icons, works out scoreMultiplier and lays out the grid.
    */
   private void loadLevel(int slot) {
      for(int i = 0; i < this.levelCount; ++i) {
         if(slot == 0 || slot == i) {
            this.levels[slot].levelScore = 0;
            this.levels[slot].cleared = false;
            this.levels[slot].timeLeft = 0;
            this.levels[slot].hits = 0;
            this.levels[slot].misses = 0;
            this.levels[slot].catches = 0;
            this.levels[slot].total = 0;
            this.levels[slot].bounces = 0;
            this.levels[slot].deflections = 0;
         }
      }

      this.timeWarning = false;
      this.levels[slot].difficulty = this.worlds[this.currentLevel].difficulty;
      this.levels[slot].delay = this.worlds[this.currentLevel].delay;
      int worldRows = this.worlds[this.currentLevel].rows;
      this.levels[slot].bonusPool = this.worlds[this.currentLevel].bonusPool;
      this.ball.topSpeed = this.levels[slot].speedBonus + this.worlds[this.currentLevel].speedBonus;
      // areaWidths and areaHeights from lev.txt double as offsets: index 0 is the play size and 1
      // to 3 are icon and bin positions.
      this.bin.x = this.bin.pointX = this.areaX + this.levels[slot].areaWidths[3];
      this.bin.y = this.bin.pointY = this.areaY + this.levels[slot].areaHeights[3];
      this.lifeIcons[0].load("/liv" + this.levels[slot].lifeTypes[0] + "b.png", this.areaX, this.areaY);
      this.lifeIcons[1].load("/liv" + this.levels[slot].lifeTypes[1] + "q.png", this.areaX + this.levels[slot].areaWidths[1], this.areaY + this.levels[slot].areaHeights[1]);
      this.lifeIcons[2].load("/liv" + this.levels[slot].lifeTypes[2] + "a.png", this.areaX + this.levels[slot].areaWidths[2], this.areaY + this.levels[slot].areaHeights[2]);
      // frameLength / 12 is 2 with the default 24, so a level delay is the world delay minus 2.
      this.levels[slot].delay -= this.frameLength / 12;
      this.levels[slot].scoreMultiplier = worldRows * this.levels[slot].blobCount;
      // Example: 3 world rows and 20 slots give 60; 60 * 60 / delay 4 is 900; times difficulty 3
      // over bonusPool 120 / 10 gives 225. A delay of 0 or a bonusPool under 10 throws
      // ArithmeticException.
      this.levels[slot].scoreMultiplier = this.levels[slot].scoreMultiplier * this.levels[slot].scoreMultiplier / this.levels[slot].delay;
      this.levels[slot].scoreMultiplier = this.levels[slot].scoreMultiplier * this.levels[slot].difficulty / (this.levels[slot].bonusPool / 10);
      int[] blobXs = new int[this.levels[slot].blobCount];
      int[] blobYs = new int[this.levels[slot].blobCount];
      int[] rowIndexes = new int[this.levels[slot].blobCount];
      int[] columnIndexes = new int[this.levels[slot].blobCount];
      int blobHeight = this.ballImage.getHeight();
      int perRow = this.levels[slot].rows;
      // Rows are built upward, starting two slot heights above the bottom of the play area.
      int rowY = this.areaY + this.levels[this.currentSlot].areaHeights[0] - this.ballImage.getHeight() * 2;
      int centerX = this.areaX + this.levels[this.currentSlot].areaWidths[0] / 2 - 7 - this.ballImage.getHeight() / 2;
      int column = 0;
      int row = 1;
      // The first row is centred on the area and never starts left of areaX + 2.
      int rowStartX = centerX - (this.ballImage.getHeight() + 2) * perRow / 2 - 2;
      int step = blobHeight + 2;
      if(rowStartX < this.areaX + 2) {
         rowStartX = this.areaX + 2;
      }

      int blobX = rowStartX;
      // Layout 2 starts two slots narrower and one step to the right; layout 1 with at least 5
      // rows and more than 25 slots is moved down by one slot height.
      if(this.levels[slot].layout == 2) {
         perRow -= 2;
         rowStartX = blobX += this.ballImage.getHeight() + 2;
      } else if(this.levels[slot].layout == 1 && this.levels[slot].rows >= 5 && this.levels[slot].blobCount > 25) {
         rowY += this.ballImage.getHeight();
      }

      for(int i = 0; i < this.levels[slot].blobCount; ++i) {
         if(column == perRow) {
            column = 0;
            ++row;
            rowY -= step;
            // Square layouts start each row at the same x. Layout 2 widens each row by one slot
            // and shifts it half a step left up to row rows / 2 + 1, then narrows; layout 0
            // narrows each row by one and shifts it half a step right. Example, layout 0 with 5
            // per row: rows of 5, 4, 3 and so on.
            if(this.levels[slot].layout != 0 && this.levels[slot].layout != 2) {
               blobX = rowStartX;
            } else if(this.levels[slot].layout == 2) {
               if(row > this.levels[slot].rows / 2 + 1) {
                  --perRow;
                  blobX = rowStartX - (perRow - 3) * (step / 2);
               } else {
                  ++perRow;
                  blobX = rowStartX - (row - 1) * (step / 2);
               }
            } else {
               --perRow;
               blobX = rowStartX + (row - 1) * (step / 2);
            }
         }

         rowIndexes[i] = row;
         if(this.levels[slot].layout == 2) {
            if(row > this.levels[slot].rows / 2 + 1) {
               columnIndexes[i] = column;
            } else {
               // In the widening half of layout 2 columns are offset by rows - perRow, so the
               // neighbour test in checkCatch lines up across rows.
               columnIndexes[i] = column + (this.levels[slot].rows - perRow);
            }
         } else {
            columnIndexes[i] = column;
         }

         blobYs[i] = rowY;
         blobXs[i] = blobX;
         blobX += step;
         ++column;
      }

      int index = 0;

      // Used slots start empty (state 7, layer 15) at their computed place, with anchor equal to
      // position.
      for(int count = this.levels[slot].blobCount; index < count; ++index) {
         this.blobs[index].setState(7);
         this.blobs[index].layer = 15;
         this.blobs[index].direction = -1;
         this.blobs[index].stepFrames = 3;
         this.blobs[index].topSpeed = 1;
         this.blobs[index].hit = -1;
         this.blobs[index].pointX = blobXs[index];
         this.blobs[index].pointY = blobYs[index];
         this.blobs[index].anchorX = this.blobs[index].pointX;
         this.blobs[index].anchorY = this.blobs[index].pointY;
         this.blobs[index].x = this.blobs[index].pointX;
         this.blobs[index].y = this.blobs[index].pointY;
         this.blobs[index].row = rowIndexes[index];
         this.blobs[index].column = columnIndexes[index];
         this.blobs[index].visible = true;
      }

      // Unused slots are parked in layer 10.
      for(; index < 30; ++index) {
         this.blobs[index].layer = 10;
      }

      // Both falling pieces start idle and unqueued, and fall at the world's row count in pixels
      // per step.
      for(int i = 0; i < 2; ++i) {
         this.paddles[i].layer = 10;
         this.paddles[i].queuedAt = 0L;
         this.paddles[i].topSpeed = worldRows;
      }

   }

   /**
    * Reads /lev.txt one byte at a time; each record must end in a newline, and carriage returns
    * are dropped.
    */
   private void loadLevelData() {
      StringBuffer line = new StringBuffer(40);

      try {
         InputStream in;
         if((in = this.getClass().getResourceAsStream("/lev.txt")) != null) {
            boolean hasText = false;
            int lineCount = 0;
            int levelIndex = 0;
            int worldIndex = 0;

            while(true) {
               int read;
               // The level and world counts become the number of each kind of line parsed.
               if((read = in.read()) == -1 || lineCount < 0) {
                  in.close();
                  this.levelCount = levelIndex;
                  this.worldCount = worldIndex;
                  break;
               }

               // Characters are buffered until the first newline after some text, which parses the
               // line; a newline before any text empties the buffer, so blank lines are skipped.
               if(!hasText || read != '\n') {
                  if(read != '\r') {
                     line.append((char)read);
                  }

                  if(read == '\n') {
                     line.delete(0, line.length());
                  } else {
                     hasText = true;
                  }
                  continue;
               }

               if(line.length() > 0) {
                  int value = Integer.parseInt(Utils.substringSafe(line.toString(), 0, 3));
                  int code;
                  // code 999 marks a world line, anything else is a level line
                  if((code = value) == 999) {
                     // World line, fixed columns: 3-5 id, 6-8 difficulty, 9-11 delay, 12-14 rows,
                     // 15-17 bonusPool, 18 cleared flag (1 is true), 19 pointsPerHit, 20
                     // speedBonus.
                     value = Integer.parseInt(Utils.substringSafe(line.toString(), 3, 6));
                     this.worlds[worldIndex].id = value;
                     value = Integer.parseInt(Utils.substringSafe(line.toString(), 6, 9));
                     this.worlds[worldIndex].difficulty = value;
                     value = Integer.parseInt(Utils.substringSafe(line.toString(), 9, 12));
                     this.worlds[worldIndex].delay = value;
                     value = Integer.parseInt(Utils.substringSafe(line.toString(), 12, 15));
                     this.worlds[worldIndex].rows = value;
                     value = Integer.parseInt(Utils.substringSafe(line.toString(), 15, 18));
                     this.worlds[worldIndex].bonusPool = value;
                     value = Integer.parseInt(Utils.substringSafe(line.toString(), 18, 19));
                     if(value == 1) {
                        this.worlds[worldIndex].cleared = true;
                     } else {
                        this.worlds[worldIndex].cleared = false;
                     }

                     value = Integer.parseInt(Utils.substringSafe(line.toString(), 19, 20));
                     this.worlds[worldIndex].pointsPerHit = value;
                     value = Integer.parseInt(Utils.substringSafe(line.toString(), 20, 21));
                     this.worlds[worldIndex].speedBonus = value;
                     ++worldIndex;
                  } else {
                     // Level line: 0-2 id, 3-5 layout, 6-8 one digit per life icon, 9-11
                     // blobCount, 12-14 per-row count, 15 bonusInterval, 16-17 pointsPerHit, 18
                     // speedBonus, then four width and height pairs of three digits each.
                     this.levels[levelIndex].id = code;
                     int column = 3;
                     value = Integer.parseInt(Utils.substringSafe(line.toString(), column, column += 3));
                     this.levels[levelIndex].layout = value;
                     value = Integer.parseInt(Utils.substringSafe(line.toString(), column, ++column));
                     this.levels[levelIndex].lifeTypes[0] = value;
                     value = Integer.parseInt(Utils.substringSafe(line.toString(), column, ++column));
                     this.levels[levelIndex].lifeTypes[1] = value;
                     value = Integer.parseInt(Utils.substringSafe(line.toString(), column, ++column));
                     this.levels[levelIndex].lifeTypes[2] = value;
                     value = Integer.parseInt(Utils.substringSafe(line.toString(), column, column += 3));
                     this.levels[levelIndex].blobCount = value;
                     value = Integer.parseInt(Utils.substringSafe(line.toString(), column, column += 3));
                     this.levels[levelIndex].rows = value;
                     value = Integer.parseInt(Utils.substringSafe(line.toString(), column, ++column));
                     this.levels[levelIndex].bonusInterval = value;
                     value = Integer.parseInt(Utils.substringSafe(line.toString(), column, column += 2));
                     this.levels[levelIndex].pointsPerHit = value;
                     value = Integer.parseInt(Utils.substringSafe(line.toString(), column, ++column));
                     this.levels[levelIndex].speedBonus = value;

                     for(int i = 0; i < 4; ++i) {
                        // A field with non-digits makes Integer.parseInt throw
                        // NumberFormatException, which the IOException handler below does not
                        // catch.
                        value = Integer.parseInt(Utils.substringSafe(line.toString(), column, column += 3));
                        this.levels[levelIndex].areaWidths[i] = value;
                        value = Integer.parseInt(Utils.substringSafe(line.toString(), column, column += 3));
                        this.levels[levelIndex].areaHeights[i] = value;
                     }

                     ++levelIndex;
                  }

                  line.delete(0, line.length());
                  ++lineCount;
                  hasText = false;
               }
            }
         } else {
            System.out.println("Errore nella lettura");
         }

      } catch (IOException e) {
         ;
      }
   }

   /**
    * Package-level static helpers that give other classes access to private state and to the
    * per-second, start-up and per-frame methods.
    */
   static boolean isExiting(GameplayCanvas gameplay) {
      return gameplay.exiting;
   }

   static byte getState(GameplayCanvas gameplay) {
      return gameplay.state;
   }

   static void tickSecond(GameplayCanvas gameplay) {
      gameplay.onSecondTick();
   }

   static void startGame(GameplayCanvas gameplay) {
      gameplay.initGame();
   }

   static void runFrame(GameplayCanvas gameplay) {
      gameplay.updateGame();
   }

   static int getIdleTicks(GameplayCanvas gameplay) {
      return gameplay.idleTicks;
   }

   /**
    * Returns the value it was given.
    */
   static boolean setNeedsDraw(GameplayCanvas gameplay, boolean needsDraw) {
      gameplay.needsDraw = needsDraw;
      return needsDraw;
   }
}
