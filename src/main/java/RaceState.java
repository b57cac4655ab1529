import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Canvas so the platform delivers paint, key, pointer, show and hide callbacks here; the
 * scrolling, clock and laps only advance inside paint, so the race moves at the rate paint is
 * called.
 */
final class RaceState extends Canvas {
    
    /**
     * Owning game object; supplies the screen size, display, music player, font and the menu
     * canvas whose key state, level limit and scores this class reads and writes.
     */
    private TitansOfTheTrack game;
    /**
     * Chooses which image set loadImages loads and which layer block paint draws: 0, 1 or 2. Any
     * other value loads only the shared images and draws no scenery or runners.
     */
    int level;
    /**
     * Drives paint: 0 runs the race, 16 and 18 return to the menu, 17 loads images and resumes, 19
     * shows a loading screen and moves to 20, and 20 resets the race and loads images. keyPressed
     * also moves 1 to 20.
     */
    int state;
    private int screenWidth;
    private int screenHeight;
    /**
     * Clock digits, recomputed from minutes and seconds on every race frame; they index
     * digitImages and build the finishing score.
     */
    int minutesTens;
    int minutesOnes;
    int secondsTens;
    int secondsOnes;
    
    /**
     * Energy taken from the player's runner on each frame where frameTick is 10.
     */
    private int energyDrain;
    /**
     * Energy added for each counted left/right alternation in keyReleased.
     */
    private int energyGain;
    
    /**
     * Source for the starting wheel frames and the computer runners' speed rolls.
     */
    private Random random;
    /**
     * Horizontal scroll offsets, one per layer. Each is decreased by its layer's step and wrapped
     * by its repeat period, so it stays in (-period, 0] as long as the step is no larger than the
     * period. Which period belongs to which offset differs by level.
     */
    private int bgScrollX1;
    private int bgScrollX2;
    private int bgScrollX3;
    private int bgScrollX4;
    private int bgScrollX5;
    private int bgScrollX6;
    private int bgScrollX7;
    
    /**
     * Frame of crowdFrames to draw, cycling 0 to 3 at a rate tied to the player's speed in levels
     * 0 and 2.
     */
    private int crowdFrameIndex;
    /**
     * Repeat periods in pixels for the scrolling layers; each is both the distance between tile
     * copies and the wrap amount of the matching scroll offset, so changing one changes both.
     */
    private int roadTileWidthA;
    private int roadTileWidthB;
    private int hurdleSpacing;
    private int fenceSpacing;
    private int roadSpacingMid;
    private int roadSpacingFar;
    private int bgMidSpacing;
    private int bgMidSpacing2;
    private int bgNearSpacing;
    private int bgNearSpacing2;
    private int bgNearSpacing3;
    /**
     * Level 2's object strip repeats only after 10000 pixels; every objectOffset entry, up to
     * 9760, falls inside one period.
     */
    private int bgNearSpacing4;
    
    /**
     * Body frames per runner: four runners with six frames each, indexed [runner][frame].
     */
    Image[][] runnerFrames;
    /**
     * Five wheel frames shared by all runners; each runner's two wheels step through them
     * independently.
     */
    Image[] wheelImages;
    
    /**
     * Fuel of the player's runner; drained every running frame by drainAmount, refilled to fuelMax
     * at each checkpoint and at reset. Running out sets raceStatus 3.
     */
    private int fuelLeft;
    /**
     * Set on finishing from the clock digits, or to 0 when fuel runs out; stored in the menu's
     * topScores[5] on a win.
     */
    int score;
    
    /**
     * Player's distance: the player's energy is added on every running frame, and laps, checkpoint
     * signs and the position dot are all measured against it.
     */
    private int distanceRun;
    /**
     * Frame counter cycling 1 to 10; animations and the energy drain fire when it divides evenly
     * by their own interval.
     */
    private int frameTick;
    /**
     * Last side counted by keyReleased: 4 left, 6 right, 0 none since reset.
     */
    private int inputMode;
    /**
     * 0 racing, 1 racing with the checkpoint banner shown, 2 finished, 3 out of fuel. Values 0 and
     * 1 keep the race moving; 2 and 3 freeze it and let FIRE or 5 return to the menu.
     */
    private int raceStatus;
    /**
     * Set by hideNotify and the pause key, cleared by showNotify and the pause key; while set,
     * paint draws only the pause text and nothing advances.
     */
    private boolean paused;
    
    /**
     * Copy of each runner's energy made in drawRunners; it picks the scroll steps and animation
     * rates.
     */
    private int[] runnerSpeed;
    /**
     * Last 0 to 99 roll for each computer runner.
     */
    private int[] runnerRoll;
    /**
     * Energy of each runner, 0 to 40. The player's rises in keyReleased and drains in paint; the
     * others change in drawRunners. It is also the pixels per frame added to distanceRun and to
     * the computer runners' relative x.
     */
    private int[] runnerEnergy;
    /**
     * Body frame 0 to 5 per runner.
     */
    private int[] runnerFrame;
    /**
     * Frames between body-frame changes: 4, 3, 2 or 1 as energy rises through its bands; 0 until
     * the runner first moves.
     */
    private int[] runnerAnimDelay;
    /**
     * Wheel frames 0 to 4 for each runner's two wheels, started at a random 0 to 3 so the runners'
     * wheels are out of step.
     */
    private int[] wheelFrameLeft;
    private int[] wheelFrameRight;
    /**
     * Frames between wheel-frame changes: 1, 2 or 3 by energy band; 0 until the runner first
     * moves.
     */
    private int[] runnerAnimStep;
    /**
     * Baseline y of each lane for levels 0 and 1, 15 pixels apart; level 2 uses laneYAlt, 35
     * pixels higher.
     */
    private int[] laneYStart;
    private int[] laneYAlt;
    /**
     * Drawn position of each runner. runnerY is a lane baseline; runnerX is an offset from the
     * player's column at screenWidth/4, so the player's own runnerX stays 0 after reset.
     */
    private int[] runnerY;
    private int[] runnerX;
    
    /**
     * Per-frame scroll steps: A, B and C for the back layers, fixed at 1, 2 and 4 (3 for C in
     * level 1) once speed passes 4, and D, always the player's speed, for the nearest layers.
     */
    private int speedStepA;
    private int speedStepB;
    private int speedStepC;
    private int speedStepD;
    
    /**
     * Checkpoints passed, 0 to 5; the race finishes when it reaches 5.
     */
    private int lapCount;
    /**
     * Index of the runner the player controls; set from outside this class.
     */
    int selectedRunner;
    
    /**
     * Distance between checkpoints; the fifth checkpoint, at 50000, ends the race.
     */
    private int distancePerLap;
    /**
     * Full fuel, restored at each checkpoint; also the denominator of the fuel bar width.
     */
    private int fuelMax;
    /**
     * Fuel used per frame, chosen from the player's energy band.
     */
    private int drainAmount;
    /**
     * Frames the checkpoint banner has been shown; it leaves after 21 frames.
     */
    private int lapTimer;
    
    /**
     * Filled by loadImages: the shared panels, digits, runners and banners on every load, and the
     * layer images only for the current level, so a field for another level keeps whatever it held
     * before.
     */
    Image bgFar1;
    Image bgFar2;
    Image bgFar3;
    Image bgFar4;
    Image[] crowdFrames;
    Image[] crowdFramesAlt;
    Image bgFar5;
    Image[] hurdleFrames;
    Image bgMid1;
    Image[] bgMid2Frames;
    Image[] bgMid3Frames;
    Image bgMid4;
    Image bgMid5;
    Image bgNear1;
    Image[] bgNear2Frames;
    Image bgNear3;
    Image bgNear4;
    Image bgNear5;
    Image[] fenceFrames;
    Image background;
    Image checkpointImage;
    Image topPanel;
    Image energyBar;
    Image speedBar;
    Image arrowMarker;
    Image bottomPanel;
    Image positionDot;
    Image brandImage;
    /**
     * Banners for raceStatus 1, 2 and 3, loaded from showbox0 to showbox2.
     */
    Image[] statusBanners;
    
    /**
     * Re-read on every running frame to find the current wall-clock second.
     */
    private Calendar calendar;
    private int currentSecond;
    /**
     * Second seen on the previous running frame.
     */
    private int lastSecond;
    /**
     * Race clock kept by paint; seconds wrap at 60 and minutes stop at 99, so each fits two digit
     * images.
     */
    int seconds;
    int minutes;
    
    /**
     * Indexed directly by the clock digits, which is why minutes must stay below 100.
     */
    Image[] digitImages;
    /**
     * Order of bgMid3Frames tiles in the level 1 ground strip; tileOffset holds each tile's x,
     * filled by loadImages from the actual image widths.
     */
    private int[] tileIndex;
    private int[] tileOffset;
    /**
     * Both hold 81 entries and are read in step by the same index, so entries must be added or
     * removed in pairs; every type must stay below the 12 entries of fenceFrames.
     */
    private int[] objectType;
    private int[] objectOffset;

    /**
     * Sets the fixed layout and tuning values and copies the screen size. No images are loaded and
     * the race is not reset here, so state must pass through 17 or 20 before state 0 is painted.
     */
    public RaceState(TitansOfTheTrack titans) {
        calendar = Calendar.getInstance();
        lastSecond = -1;
        energyDrain = 2;
        energyGain = 1;
        frameTick = 1;
        random = new Random();
        // Each layer period must stay above the largest step, 40, or the wrap in paint could push
        // an offset out of its range.
        roadTileWidthA = 300;
        roadTileWidthB = 194;
        hurdleSpacing = 600;
        fenceSpacing = 67;
        roadSpacingMid = 529;
        roadSpacingFar = 1800;
        bgMidSpacing = 67;
        bgMidSpacing2 = 324;
        bgNearSpacing = 400;
        bgNearSpacing2 = 194;
        bgNearSpacing3 = 71;
        bgNearSpacing4 = 10000;
        runnerSpeed = new int[4];
        runnerRoll = new int[4];
        runnerEnergy = new int[4];
        runnerFrame = new int[4];
        runnerAnimDelay = new int[4];
        wheelFrameLeft = new int[4];
        wheelFrameRight = new int[4];
        runnerAnimStep = new int[4];
        laneYStart = new int[] {300, 315, 330, 345};
        laneYAlt = new int[] {265, 280, 295, 310};
        runnerY = new int[4];
        runnerX = new int[4];
        distancePerLap = 10000;
        fuelMax = 25000;
        // Nine ground tiles drawn in this order; every value must be below 6, the size of
        // bgMid3Frames.
        tileIndex = new int[] {0, 1, 1, 1, 2, 3, 4, 4, 5};
        tileOffset = new int[9];
        // Trackside objects of the third level: image index and x offset within the repeating strip
        objectType = new int[] {
            8, 8, 8, 8, 8, 9, 9, 9, 
            8, 8, 9, 0, 1, 2, 3, 4, 
            5, 6, 7, 0, 1, 2, 3, 4, 
            5, 6, 7, 9, 9, 9, 8, 9, 
            8, 8, 9, 11, 11, 11, 11, 11, 
            11, 11, 11, 11, 11, 11, 11, 11, 
            11, 11, 11, 11, 11, 11, 11, 11, 
            11, 10, 10, 10, 10, 10, 10, 10, 
            10, 10, 10, 10, 10, 10, 10, 10, 
            10, 10, 10, 10, 10, 10, 10, 10, 
            10
        };
        // Entries need not be sorted, since paint tests each object for visibility on its own.
        objectOffset = new int[] {
            0, 240, 480, 720, 960, 1200, 1370, 1540, 
            1710, 1950, 2190, 3000, 3240, 3480, 3720, 2987, 
            3227, 3467, 3707, 5000, 5240, 5480, 5720, 4987, 
            5227, 5467, 5707, 7000, 7300, 7600, 7900, 8100, 
            8300, 8500, 8700, 0, 260, 520, 780, 1040, 
            1300, 1560, 2000, 2260, 2520, 2780, 3040, 3300, 
            3560, 3780, 4040, 3227, 7300, 7560, 7820, 8500, 
            8760, 0, 240, 480, 720, 960, 1200, 1440, 
            1680, 1920, 2160, 6640, 6880, 7120, 7360, 7600, 
            7840, 8080, 8320, 8560, 8800, 9040, 9280, 9520, 
            9760
        };
        game = titans;
        // Read once; later drawing never asks the platform for the size again.
        screenWidth = titans.screenWidth;
        screenHeight = titans.screenHeight;
    }

    /**
     * Clears the pause set by hideNotify, and also one made with the pause key; the next paint
     * restarts the music if soundState is 0 and resumes the race.
     */
    public final void showNotify() {
        paused = false;
    }

    /**
     * Pausing here makes paint show the paused screen instead of advancing the race. Music is
     * stopped only when soundState is 0, because paint restarts it on every unpaused frame under
     * the same condition. A hide that comes while the race is still shown is skipped: the
     * emulator sends one after the show when setCurrent(race) runs twice, as two paints of the
     * menu's state 7778 or 7780 can, and the race would otherwise stay paused with no key to go on.
     */
    public final void hideNotify() {
        if(isShown()) {
            return;
        }
        paused = true;
        if(game.soundState == 0) {
            try {
                game.player.stop();
            } catch(Exception exception) { }
        }
    }

    /**
     * Releases the menu canvas's images, then loads the images every race needs and the layer
     * images of the current level. An exception stops loading at that point and is only printed,
     * leaving later fields as they were. For level 1 it also fills tileOffset, which the first
     * level 1 frame needs.
     */
    private void loadImages() {
        game.canvas.releaseImages();
        try {
            runnerFrames = new Image[4][6];
            for (int i = 0; i < runnerFrames.length; i++) {
                for (int j = 0; j < runnerFrames[i].length; j++) {
                    // Names join the runner number from 1 and the frame from 0, so runner 0 frame
                    // 3 is /man13.png.
                    runnerFrames[i][j] = Image.createImage( new StringBuffer().append("/man").append(i+1).append(j).append(".png").toString());
                }
            }
            
            wheelImages = new Image[5];
            for (int i = 0; i < wheelImages.length; i++) {
                // Loads /wheel0.png to /wheel4.png.
                wheelImages[i] = Image.createImage(new StringBuffer().append("/wheel").append(i).append(".png").toString());
            }
            
            statusBanners = new Image[3];
            for (int i = 0; i < statusBanners.length; i++) {
                statusBanners[i] = Image.createImage(new StringBuffer().append("/showbox").append(i).append(".png").toString());
            }
            
            // Digits 0-9 followed by the separator image
            digitImages = new Image[11];
            for (int i = 0; i < digitImages.length; i++) {
                // Only the last index takes the separator file; with 11 entries that is index 10.
                if(i < (digitImages.length -1)) {
                    digitImages[i] = Image.createImage(new StringBuffer().append("/t").append(i).append(".png").toString());
                }
                else {
                    digitImages[i] = Image.createImage("/s10.png");
                }
            }
            
            positionDot = Image.createImage("/position_dot.png");
            topPanel = Image.createImage("/toppanel.png");
            energyBar = Image.createImage("/ebar.png");
            speedBar = Image.createImage("/sbar.png");
            arrowMarker = Image.createImage("/ard.png");
            bottomPanel = Image.createImage("/dpanel.png");
            checkpointImage = Image.createImage("/checkpoint.png");
            brandImage = Image.createImage("/bgbrand.png");
            
            switch(level) {
                case 0:
                    background = Image.createImage("/l1bg.png");
                    
                    bgFar1 = Image.createImage("/l1bg1.png");
                    bgFar2 = Image.createImage("/l1bg2.png");
                    bgFar3 = Image.createImage("/l1bg30.png");
                    bgFar4 = Image.createImage("/l1bg31.png");
                    
                    crowdFrames = new Image[4];
                    for (int i = 0; i < crowdFrames.length; i++) {
                        // Crowd frames are l1bg32 to l1bg35; level 2 loads the same four.
                        crowdFrames[i] = Image.createImage(new StringBuffer().append("/l1bg3").append(i + 2).append(".png").toString());
                    }
                    
                    crowdFramesAlt = new Image[2];
                    for (int i = 0; i < crowdFramesAlt.length; i++) {
                        // Two alternate crowd pieces, l1bg36 and l1bg37, used only in level 0.
                        crowdFramesAlt[i] = Image.createImage(new StringBuffer().append("/l1bg3").append(i + 6).append(".png").toString());
                    }
                    
                    bgFar5 = Image.createImage("/l1bg4.png");
                    
                    hurdleFrames = new Image[3];
                    for (int i = 0; i < hurdleFrames.length; i++) {
                        // Pieces l1bg41 to l1bg43, drawn in paint as a group of three.
                        hurdleFrames[i] = Image.createImage(new StringBuffer().append("/l1bg4").append(i + 1).append(".png").toString());
                    }
                break;

                case 1:
                    background = Image.createImage("/l2bg.png");
                    
                    bgMid1 = Image.createImage("/l2bg1.png");
                    
                    bgMid2Frames = new Image[2];
                    for (int i = 0; i < bgMid2Frames.length; i++) {
                        // Pieces l2bg21 and l2bg22, drawn side by side as one unit.
                        bgMid2Frames[i] = Image.createImage(new StringBuffer().append("/l2bg2").append(i + 1).append(".png").toString());
                    }
                    
                    bgMid3Frames = new Image[6];
                    for (int i = 0; i < bgMid3Frames.length; i++) {
                        // Six ground tiles l2bg30 to l2bg35, placed in the order that tileIndex
                        // gives.
                        bgMid3Frames[i] = Image.createImage(new StringBuffer().append("/l2bg3").append(i).append(".png").toString());
                    }
                    
                    bgMid4 = Image.createImage("/l2bg41.png");
                    bgMid5 = Image.createImage("/l2bg40.png");
                    
                    // Each tile starts where the previous one ends
                    for (int i = 0; i < tileOffset.length; i++) {
                        if(i == 0) {
                            tileOffset[i] = 0;
                        }
                        else {
                            // For example tileOffset[2] is the width of tile 0 plus the width of
                            // tile 1, since tileIndex starts 0, 1. The widths come from the loaded
                            // images, so this loop must run after bgMid3Frames is filled.
                            tileOffset[i] = tileOffset[i - 1] + bgMid3Frames[tileIndex[i - 1]].getWidth();
                        }
                    }
                break;

                case 2:
                    // Level 2 reuses the level 1 background and far files (l2bg, l2bg1), the
                    // l1bg31 tile and the level 1 crowd frames, under its own field names.
                    background = Image.createImage("/l2bg.png");
                    
                    bgNear1 = Image.createImage("/l2bg1.png");
                    
                    bgNear2Frames = new Image[2];
                    for (int i = 0; i < bgNear2Frames.length; i++) {
                        bgNear2Frames[i] = Image.createImage(new StringBuffer().append("/l3bg2").append(i + 1).append(".png").toString());
                    }
                    
                    bgNear3 = Image.createImage("/l3bg30.png");
                    bgNear4 = Image.createImage("/l1bg31.png");
                    
                    crowdFrames = new Image[4];
                    for (int i = 0; i < crowdFrames.length; i++) {
                        crowdFrames[i] = Image.createImage(new StringBuffer().append("/l1bg3").append(i + 2).append(".png").toString());
                    }
                    
                    bgNear5 = Image.createImage("/l3bg4.png");
                    
                    fenceFrames = new Image[12];
                    for (int i = 0; i < fenceFrames.length; i++) {
                        // Twelve strip objects l3bg40 to l3bg411; objectType values 0 to 11 index
                        // them.
                        fenceFrames[i] = Image.createImage(new StringBuffer().append("/l3bg4").append(i).append(".png").toString());
                    }
                break;
            }
        }
        
        catch(Exception exception) {
            // The error is only printed; the calling state still moves on to 0.
            System.out.println(new StringBuffer().append("Error in image loading").append(exception).toString());
        }
    }

    /**
     * Draws the on-screen buttons, then, unless paused, handles one step of the state machine. In
     * state 0 that is a full frame that both draws and advances the race; while paused only the
     * pause text and Continue label are drawn.
     */
    public final void paint(Graphics graphics) {
        // Buttons come first and outside any clip; the one under a held touch uses its pressed
        // image.
        for(int i = 0; i < game.canvas.keyPressedImages.length; i++) {
            if(game.canvas.keyHeld && game.canvas.pressedIndex == i) {
                graphics.drawImage(game.canvas.keyPressedImages[i], game.canvas.keyX[i], game.canvas.keyY[i], 20);
                continue;
            }
            graphics.drawImage(game.canvas.keyImages[i], game.canvas.keyX[i], game.canvas.keyY[i], 20);
        }
        
        // Resets the clip to the full screen before the states draw.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (!paused) {
            // Starts the music on every unpaused frame while soundState is 0; any exception is
            // ignored, so a player error never stops the frame.
            if(game.soundState == 0) {
                try {
                    game.player.start();
                } catch(Exception exception) { }
            }
            switch(state) {
                case 0:
                    // frameTick runs 1 to 10 and back to 1, so a test frameTick % n == 0 fires on
                    // the multiples of n within each ten-frame cycle: n = 10 only on tick 10, n =
                    // 3 on ticks 3, 6 and 9.
                    if(frameTick < 10) {
                        ++frameTick;
                    }
                    else {
                        frameTick = 1;
                    }
                    // The scene is drawn shifted up by the bottom bar's height, and the shift is
                    // undone before the panels, so panel coordinates stay absolute.
                    graphics.translate(0, -game.canvas.bottomBarHeight);
                    switch(level) {
                        case 0:
                            // Level 0 layers are drawn back to front, each over the earlier ones,
                            // with the runners last.
                            graphics.drawImage(background, 0, 0, 20);
                            
                            for(int i = 0; i < 2; i++) {
                                // A copy is drawn only if it overlaps the screen: left edge at
                                // most screenWidth and right edge at least 0. With bgScrollX1 at
                                // -50, copy 0 starts at -50 and copy 1 at its width minus 50.
                                if((0 + i * bgFar1.getWidth()) + bgScrollX1 <= screenWidth && 0 + i * bgFar1.getWidth() + bgScrollX1 + bgFar1.getWidth() >= 0) {
                                    graphics.drawImage(bgFar1, (0 + i * bgFar1.getWidth()) + bgScrollX1, 75, 20);
                                }
                            }
                            // Not scrolled; bgFar4 tiles are drawn over it at the same y.
                            graphics.drawImage(bgFar3, 0, 175, 20);
                            for(int i = 0; i < 4; i++) {
                                // Four copies 300 pixels apart; bgScrollX2 wraps at 300, so the
                                // first copy always starts between -299 and 0 and the row stays
                                // covered.
                                if((0 + i * roadTileWidthA) + bgScrollX2 <= screenWidth && 0 + i * roadTileWidthA + bgScrollX2 + roadTileWidthA >= 0) {
                                    graphics.drawImage(bgFar2, (0 + i * roadTileWidthA) + bgScrollX2, 150, 20);
                                }
                            }
                            
                            for(int i = 0; i < 6; i++) {
                                // Six copies 194 pixels apart, wrapping at 194.
                                if((0 + i * roadTileWidthB) + bgScrollX3 <= screenWidth && 0 + i * roadTileWidthB + bgScrollX3 + roadTileWidthB >= 0) {
                                    graphics.drawImage(bgFar4, (0 + i * roadTileWidthB) + bgScrollX3, 175, 20);
                                }
                            }
                            
                            for(int i = 0; i < 2; i++) {
                                if((0 + i * screenWidth) + bgScrollX6 <= screenWidth && 0 + i * screenWidth + bgScrollX6 + screenWidth >= 0) {
                                    // Two crowd figures per screen-width copy, centred at x 87 and
                                    // 153 plus the copy's start, so the pattern repeats every
                                    // screenWidth as bgScrollX6 wraps at screenWidth.
                                    graphics.drawImage(crowdFrames[crowdFrameIndex], (87 + i * screenWidth) + bgScrollX6, 200, 3);
                                    graphics.drawImage(crowdFrames[crowdFrameIndex], (153 + i * screenWidth) + bgScrollX6, 230, 3);
                                }
                            }
                            
                            for(int i = 0; i < 2; i++) {
                                if((0 + i * (screenWidth << 1)) + bgScrollX7 <= screenWidth && 0 + i * (screenWidth << 1) + bgScrollX7 + screenWidth >= 0) {
                                    // One pair per 2 × screenWidth: frame 0 with its left edge at
                                    // the copy's start and frame 1 with its right edge screenWidth
                                    // further on, both vertically centred.
                                    graphics.drawImage(crowdFramesAlt[0], (0 + i * (screenWidth << 1)) + bgScrollX7, 200, 6);
                                    graphics.drawImage(crowdFramesAlt[1], ((screenWidth + (i * (screenWidth << 1))) + bgScrollX7) - 0, 230, 10);
                                }
                            }
                            
                            for(int i = 0; i < 9; i++) {
                                // Nine tiles 67 pixels apart, moved by the full speed step D.
                                if((0 + i * fenceSpacing) + bgScrollX4 <= screenWidth && 0 + i * fenceSpacing + bgScrollX4 + fenceSpacing >= 0) {
                                    graphics.drawImage(bgFar5, (0 + i * fenceSpacing) + bgScrollX4, 262, 20);
                                }
                            }
                            
                            for(int i = 0; i < 4; i++) {
                                for(int j = 0; j < 3; j++) {
                                    // Four groups every 600 pixels, each with three pieces 240
                                    // pixels apart; the visibility test uses each piece's own
                                    // width.
                                    if((0 + j * 240 + (i * hurdleSpacing)) + bgScrollX5 <= screenWidth && 0 + j * 240 + (i * hurdleSpacing) + bgScrollX5 + hurdleFrames[j].getWidth() >= 0) {
                                        graphics.drawImage(hurdleFrames[j], ((0 + j * 240 + (i * hurdleSpacing)) + bgScrollX5) - 0, 150, 20);
                                    }
                                }
                            }
                            
                            for(int i = 1; i < 6; i++) {
                                // Sign i sits at screenWidth/4 + i × distancePerLap − distanceRun,
                                // so it reaches the runners' column, screenWidth/4, exactly when
                                // distanceRun equals i × distancePerLap, the same moment the lap
                                // test below counts it.
                                if((0 + screenWidth / 4 + i * distancePerLap) - distanceRun <= screenWidth && (0 + screenWidth / 4 + i * distancePerLap) - distanceRun + distancePerLap >= 0) {
                                    graphics.drawImage(brandImage, 0 + screenWidth / 4 + i * distancePerLap - distanceRun, 150 + hurdleFrames[0].getHeight(), 36);
                                }
                            }
                            
                            // drawRunners also sets runnerSpeed from energy, so it must run before
                            // the scroll steps below read the player's speed.
                            drawRunners(graphics);
                            // Scenery moves only while the player has energy and the race is
                            // running; at energy 0 the layers stand still.
                            if (runnerEnergy[selectedRunner] > 0 && raceStatus <= 1) {
                                // The crowd frame changes when frameTick divides by 9 − speed/5:
                                // at speed 0 the divisor is 9, so only tick 9; at speed 20 it is
                                // 5, so ticks 5 and 10; at 40 it is 1, every frame. Speed never
                                // passes 40, so the divisor never reaches 0.
                                if (frameTick % (9 - runnerSpeed[selectedRunner] / 5) == 0) {
                                    if (crowdFrameIndex < 3) {
                                        ++crowdFrameIndex;
                                    }
                                    else {
                                        crowdFrameIndex = 0;
                                    }
                                }
                                
                                // Above speed 4 the back layers move at the fixed steps 1, 2 and
                                // 4, slower than the near ones; at 4 or less every layer moves at
                                // the speed itself, e.g. 3, 3, 3.
                                if (runnerSpeed[selectedRunner] > 4) {
                                    speedStepA = 1;
                                    speedStepB = 2;
                                    speedStepC = 4;
                                }
                                else {
                                    speedStepA = speedStepB = speedStepC = runnerSpeed[selectedRunner];
                                }
                                
                                speedStepD = runnerSpeed[selectedRunner];
                                // If stepping would bring the copy's right edge to 0 or below, the
                                // period is added. With screenWidth 240, bgScrollX1 = -239 and
                                // step 1, -239 − 1 + 240 = 0 is not above 0, so bgScrollX1 becomes
                                // -239 + 240 − 1 = 0.
                                if ((0 + bgScrollX1) - speedStepA + screenWidth > 0) {
                                    bgScrollX1 -= speedStepA;
                                }
                                else {
                                    bgScrollX1 = (bgScrollX1 + screenWidth) - speedStepA;
                                }
                                
                                // Each layer wraps by the same period it is drawn with; a
                                // different period would make its tiles jump at the wrap.
                                if ((0 + bgScrollX2) - speedStepB + roadTileWidthA > 0) {
                                    bgScrollX2 -= speedStepB;
                                }
                                else {
                                    bgScrollX2 = (bgScrollX2 + roadTileWidthA) - speedStepB;
                                }
                                
                                if ((0 + bgScrollX3) - speedStepC + roadTileWidthB > 0) {
                                    bgScrollX3 -= speedStepC;
                                }
                                else {
                                    bgScrollX3 = (bgScrollX3 + roadTileWidthB) - speedStepC;
                                }
                                
                                if ((0 + bgScrollX6) - speedStepC + screenWidth > 0) {
                                    bgScrollX6 -= speedStepC;
                                }
                                else {
                                    bgScrollX6 = (bgScrollX6 + screenWidth) - speedStepC;
                                }
                                
                                if ((0 + bgScrollX7) - speedStepC + (screenWidth << 1) > 0) {
                                    bgScrollX7 -= speedStepC;
                                }
                                else {
                                    bgScrollX7 = (bgScrollX7 + (screenWidth << 1)) - speedStepC;
                                }
                                
                                // Fence tiles and hurdles move by the full speed, the fastest
                                // layers of level 0.
                                if ((0 + bgScrollX4) - speedStepD + fenceSpacing > 0) {
                                    bgScrollX4 -= speedStepD;
                                }
                                else {
                                    bgScrollX4 = (bgScrollX4 + fenceSpacing) - speedStepD;
                                }
                                
                                if ((0 + bgScrollX5) - speedStepD + hurdleSpacing > 0) {
                                    bgScrollX5 -= speedStepD;
                                }
                                else {
                                    bgScrollX5 = (bgScrollX5 + hurdleSpacing) - speedStepD;
                                }
                            }
                        break;
                        case 1:
                            // Level 1 has no crowd animation and scrolls five offsets; bgScrollX6
                            // and bgScrollX7 are neither drawn nor moved here.
                            graphics.drawImage(background, 0, 0, 20);
                            for(int i = 0; i < 2; i++) {
                                // Copies are spaced and wrapped by screenWidth, while the
                                // visibility test uses the image's own width.
                                if((0 + i * screenWidth) + bgScrollX1 <= screenWidth && 0 + i * screenWidth + bgScrollX1 + bgMid1.getWidth() >= 0) {
                                    graphics.drawImage(bgMid1, (0 + i * screenWidth) + bgScrollX1, 0, 20);
                                }
                            }
                            
                            for(int i = 0; i < 4; i++) {
                                for(int j = 0; j < 2; j++) {
                                    // Each unit is two pieces, the second placed at the first
                                    // piece's width; units repeat every 529 pixels, the wrap of
                                    // bgScrollX2.
                                    if((0 + j * bgMid2Frames[0].getWidth() + (i * roadSpacingMid)) + bgScrollX2 <= screenWidth && 0 + j * bgMid2Frames[0].getWidth() + (i * roadSpacingMid) + bgScrollX2 + bgMid2Frames[j].getWidth() >= 0) {
                                        graphics.drawImage(bgMid2Frames[j], ((0 + j * bgMid2Frames[0].getWidth() + (i * roadSpacingMid)) + bgScrollX2) - 0, 85, 20);
                                    }
                                }
                            }
                            
                            for(int i = 0; i < 4; i++) {
                                for(int j = 0; j < tileIndex.length; j++) {
                                    // The nine-tile ground strip is drawn four times, 1800 pixels
                                    // apart, with no visibility test, bottom-left anchored at y
                                    // 270; each tile sits at its tileOffset plus the repeat and
                                    // scroll.
                                    graphics.drawImage(bgMid3Frames[tileIndex[j]], (tileOffset[j] + roadSpacingFar * i) + bgScrollX3, 270, 36);
                                }
                            }
                            
                            for(int i = 0; i < 9; i++) {
                                if((0 + i * bgMidSpacing) + bgScrollX4 <= screenWidth && 0 + i * bgMidSpacing + bgScrollX4 + bgMidSpacing >= 0) {
                                    graphics.drawImage(bgMid4, (0 + i * bgMidSpacing) + bgScrollX4, 262, 20);
                                }
                            }
                            
                            for(int i = 0; i < 4; i++) {
                                // The left-edge test here allows up to screenWidth plus the
                                // image's width.
                                if((0 + i * bgMidSpacing2) + bgScrollX5 <= screenWidth + bgMid5.getWidth() && 0 + i * bgMidSpacing2 + bgScrollX5 + bgMidSpacing2 >= 0) {
                                    graphics.drawImage(bgMid5, (0 + i * bgMidSpacing2) + bgScrollX5, 175, 20);
                                }
                            }
                            
                            for(int i = 1; i < 6; i++) {
                                if((0 + screenWidth / 4 + i * distancePerLap) - distanceRun <= screenWidth && (0 + screenWidth / 4 + i * distancePerLap) - distanceRun + distancePerLap >= 0) {
                                    // Signs are bottom-anchored at 150 plus the bgMid5 height.
                                    graphics.drawImage(brandImage, 0 + screenWidth / 4 + i * distancePerLap - distanceRun, 150 + bgMid5.getHeight(), 36);
                                }
                            }
                            
                            drawRunners(graphics);
                            if(runnerEnergy[selectedRunner] > 0 && raceStatus <= 1) {
                                if(runnerSpeed[selectedRunner] > 4) {
                                    speedStepA = 1;
                                    speedStepB = 2;
                                    // Step C is 3 here, one less than in levels 0 and 2.
                                    speedStepC = 3;
                                }
                                else {
                                    speedStepA = speedStepB = speedStepC = runnerSpeed[selectedRunner];
                                }
                                
                                speedStepD = runnerSpeed[selectedRunner];
                                if ((0 + bgScrollX1) - speedStepA + screenWidth > 0) {
                                    bgScrollX1 -= speedStepA;
                                }
                                else {
                                    bgScrollX1 = (bgScrollX1 + screenWidth) - speedStepA;
                                }
                                
                                if((0 + bgScrollX2) - speedStepB + roadSpacingMid > 0) {
                                        bgScrollX2 -= speedStepB;
                                    }
                                    else {
                                        bgScrollX2 = (bgScrollX2 + roadSpacingMid) - speedStepB;
                                    }
                                    
                                    // The ground strip wraps at roadSpacingFar, the same spacing
                                    // as its four repeats.
                                    if((0 + bgScrollX3) - speedStepC + roadSpacingFar > 0) {
                                        bgScrollX3 -= speedStepC;
                                    }
                                    else {
                                        bgScrollX3 = (bgScrollX3 + roadSpacingFar) - speedStepC;
                                    }
                                    
                                    if((0 + bgScrollX4) - speedStepD + bgMidSpacing > 0) {
                                        bgScrollX4 -= speedStepD;
                                    }
                                    else {
                                        bgScrollX4 = (bgScrollX4 + bgMidSpacing) - speedStepD;
                                    }
                                    
                                    if((0 + bgScrollX5) - speedStepD + bgMidSpacing2 > 0) {
                                        bgScrollX5 -= speedStepD;
                                    }
                                    else {
                                        bgScrollX5 = (bgScrollX5 + bgMidSpacing2) - speedStepD;
                                    }
                                }
                            break;

                        case 2:
                            // Level 2 draws, back to front: background, far copies, a static band,
                            // paired pieces, tiles, crowd, the back objects and a tiled row, then
                            // the runners, signs and front objects.
                            graphics.drawImage(background, 0, 0, 20);
                            for(int i = 0; i < 2; i++) {
                                if((0 + i * bgNear1.getWidth()) + bgScrollX1 <= screenWidth && 0 + i * bgNear1.getWidth() + bgScrollX1 + bgNear1.getWidth() >= 0) {
                                    graphics.drawImage(bgNear1, (0 + i * bgNear1.getWidth()) + bgScrollX1, 50, 20);
                                }
                            }
                            
                            graphics.drawImage(bgNear3, 0, 230, 20);
                            for(int i = 0; i < 4; i++) {
                                for(int j = 0; j < 2; j++) {
                                    // Pairs repeat every 400 pixels and are bottom-anchored at y
                                    // 235.
                                    if((0 + j * bgNear2Frames[0].getWidth() + (i * bgNearSpacing)) + bgScrollX2 <= screenWidth && 0 + j * bgNear2Frames[0].getWidth() + (i * bgNearSpacing) + bgScrollX2 + bgNear2Frames[j].getWidth() >= 0) {
                                        graphics.drawImage(bgNear2Frames[j], ((0 + j * bgNear2Frames[0].getWidth() + (i * bgNearSpacing)) + bgScrollX2) - 0, 235, 36);
                                    }
                                }
                            }
                            
                            for(int i = 0; i < 3; i++) {
                                if((0 + i * bgNearSpacing2) + bgScrollX3 <= screenWidth && 0 + i * bgNearSpacing2 + bgScrollX3 + bgNearSpacing2 >= 0) {
                                    // Three tiles every 194 pixels over the static band at y 230.
                                    graphics.drawImage(bgNear4, (0 + i * bgNearSpacing2) + bgScrollX3, 230, 20);
                                }
                            }
                            
                            for(int i = 0; i < 2; i++) {
                                if((0 + i * screenWidth) + bgScrollX6 <= screenWidth && 0 + i * screenWidth + bgScrollX6 + screenWidth >= 0) {
                                    // One crowd figure per screen copy here, centred at x 87 and y
                                    // 246.
                                    graphics.drawImage(crowdFrames[crowdFrameIndex], (87 + i * screenWidth) + bgScrollX6, 246, 3);
                                }
                            }
                            
                            // Objects behind the runners; types 4-7 and 10 are drawn after them
                            for(int i = 0; i < 2; i++) {
                                for(int j = 0; j < objectType.length; j++) {
                                    // An object is skipped if it is a front type, or if its copy
                                    // lies wholly right or wholly left of the screen. Two copies
                                    // of the 10000-pixel strip are tried, so the strip stays
                                    // covered while bgScrollX5 wraps.
                                    if((objectType[j] >= 4 && objectType[j] <= 7 || objectType[j] == 10) || (0 + objectOffset[j] + (i * bgNearSpacing4)) + bgScrollX5 > screenWidth || (0 + objectOffset[j] + (i * bgNearSpacing4)) + bgScrollX5 + fenceFrames[objectType[j]].getWidth() < 0) {
                                        continue;
                                    }
                                    // Type 11 is anchored by its vertical centre at y 255; the
                                    // other back objects stand on y 255 by their bottom edge.
                                    if(objectType[j] == 11) {
                                        graphics.drawImage(fenceFrames[objectType[j]], (objectOffset[j] + i * bgNearSpacing4) + bgScrollX5, 255, 6);
                                        continue;
                                    }
                                    graphics.drawImage(fenceFrames[objectType[j]], (objectOffset[j] + i * bgNearSpacing4) + bgScrollX5, 255, 36);
                                }
                            }
                            
                            for(int i = 0; i < 9; i++) {
                                if((0 + i * bgNearSpacing3) + bgScrollX4 <= screenWidth && 0 + i * bgNearSpacing3 + bgScrollX4 + bgNearSpacing3 >= 0) {
                                    // Nine tiles 71 pixels apart at y 251, over the back objects
                                    // and under the runners.
                                    graphics.drawImage(bgNear5, (0 + i * bgNearSpacing3) + bgScrollX4, 251, 20);
                                }
                            }
                            
                            drawRunners(graphics);
                            for(int i = 1; i < 6; i++) {
                                if((0 + screenWidth / 4 + i * distancePerLap) - distanceRun <= screenWidth && (0 + screenWidth / 4 + i * distancePerLap) - distanceRun + distancePerLap >= 0) {
                                    // In level 2 the signs are drawn after the runners, top-left
                                    // anchored at a fixed y of 225.
                                    graphics.drawImage(brandImage, 0 + screenWidth / 4 + i * distancePerLap - distanceRun, 225, 20);
                                }
                            }
                            
                            for(int i = 0; i < 2; i++) {
                                for(int j = 0; j < objectType.length; j++) {
                                    // Front objects overlap the runners: types 4 to 7 hang by
                                    // their top at y 38, and type 10 is shifted 50 pixels left
                                    // with its top at y 310.
                                    if(objectType[j] >= 4 && objectType[j] <= 7) {
                                        if((0 + objectOffset[j] + (i * bgNearSpacing4)) + bgScrollX5 <= screenWidth && (0 + objectOffset[j] + (i * bgNearSpacing4)) + bgScrollX5 + fenceFrames[objectType[j]].getWidth() >= 0) {
                                            graphics.drawImage(fenceFrames[objectType[j]], (objectOffset[j] + i * bgNearSpacing4) + bgScrollX5, 38, 20);
                                        }
                                    }
                                    else if(objectType[j] == 10 && (0 + objectOffset[j] - 50 + i * bgNearSpacing4) + bgScrollX5 <= screenWidth && (0 + objectOffset[j] - 50 + i * bgNearSpacing4) + bgScrollX5 + fenceFrames[objectType[j]].getWidth() >= 0) {
                                        graphics.drawImage(fenceFrames[objectType[j]], (objectOffset[j] - 50 + i * bgNearSpacing4) + bgScrollX5, 310, 20);
                                    }
                                }
                            }
                            
                            if(runnerEnergy[selectedRunner] > 0 && raceStatus <= 1) {
                                // Same crowd timing and step rule as level 0.
                                if(frameTick % (9 - runnerSpeed[selectedRunner] / 5) == 0) {
                                    if(crowdFrameIndex < 3) {
                                        crowdFrameIndex++;
                                    }
                                    else {
                                        crowdFrameIndex = 0;
                                    }
                                }
                                
                                if(runnerSpeed[selectedRunner] > 4) {
                                    speedStepA = 1;
                                    speedStepB = 2;
                                    speedStepC = 4;
                                }
                                else {
                                    speedStepA = speedStepB = speedStepC = runnerSpeed[selectedRunner];
                                }
                                
                                speedStepD = runnerSpeed[selectedRunner];
                                if ((0 + bgScrollX1) - speedStepA + screenWidth > 0) {
                                    bgScrollX1 -= speedStepA;
                                }
                                else {
                                    bgScrollX1 = (bgScrollX1 + screenWidth) - speedStepA;
                                }
                                
                                if((0 + bgScrollX2) - speedStepB + bgNearSpacing > 0) {
                                        bgScrollX2 -= speedStepB;
                                    }
                                    else {
                                        bgScrollX2 = (bgScrollX2 + bgNearSpacing) - speedStepB;
                                    }
                                    
                                    if((0 + bgScrollX3) - speedStepC + bgNearSpacing2 > 0) {
                                        bgScrollX3 -= speedStepC;
                                    }
                                    else {
                                        bgScrollX3 = (bgScrollX3 + bgNearSpacing2) - speedStepC;
                                    }
                                    
                                    if((0 + bgScrollX6) - speedStepC + screenWidth > 0) {
                                        bgScrollX6 -= speedStepC;
                                    }
                                    else {
                                        bgScrollX6 = (bgScrollX6 + screenWidth) - speedStepC;
                                    }
                                    
                                    if((0 + bgScrollX4) - speedStepD + bgNearSpacing3 > 0) {
                                        bgScrollX4 -= speedStepD;
                                    }
                                    else {
                                        bgScrollX4 = (bgScrollX4 + bgNearSpacing3) - speedStepD;
                                    }
                                    
                                    if((0 + bgScrollX5) - speedStepD + bgNearSpacing4 > 0) {
                                        bgScrollX5 -= speedStepD;
                                    }
                                    else {
                                        bgScrollX5 = (bgScrollX5 + bgNearSpacing4) - speedStepD;
                                    }
                                }
                            break;
                    }
                    // The update below is shared by all levels and runs only while raceStatus is 0
                    // or 1; after a finish or an empty tank, distance, fuel and clock stay frozen.
                    if (raceStatus <= 1) {
                        if (frameTick % 10 == 0) {
                            // Drains on tick 10 only and never below 0: with drain 2, energy 5
                            // falls to 3, then 1, then 0, since 1 − 2 is not above 0.
                            if(runnerEnergy[selectedRunner] - energyDrain > 0) {
                                runnerEnergy[selectedRunner] -= energyDrain;
                            }
                            else {
                                runnerEnergy[selectedRunner] = 0;
                            }
                        }
                        
                        // Distance grows by the player's energy each frame, the same pixels that
                        // move the signs.
                        distanceRun += runnerEnergy[selectedRunner];
                        // Fuel use by energy band: 1–10 costs the energy, 11–20 energy × 3 / 2
                        // rounded down, 21–30 double, 31–40 triple; energy 15 costs 22. At energy
                        // 0 no band matches and the previous drainAmount is charged again.
                        if(runnerEnergy[selectedRunner] > 0 && runnerEnergy[selectedRunner] <= 10) {
                            drainAmount = runnerEnergy[selectedRunner];
                        }
                        else if(runnerEnergy[selectedRunner] > 10 && runnerEnergy[selectedRunner] <= 20) {
                            drainAmount = (runnerEnergy[selectedRunner] * 3) / 2;
                        }
                        else if(runnerEnergy[selectedRunner] > 20 && runnerEnergy[selectedRunner] <= 30) {
                            drainAmount = runnerEnergy[selectedRunner] << 1;
                        }
                        else if(runnerEnergy[selectedRunner] > 30 && runnerEnergy[selectedRunner] <= 40) {
                            drainAmount = runnerEnergy[selectedRunner] * 3;
                        }
                        
                        // Fuel that would reach 0 or below ends the race with status 3 and score
                        // 0. From 25000 at a steady energy 40 (120 per frame), 40 is left after
                        // 208 frames and the 209th ends it.
                        if(fuelLeft - drainAmount > 0) {
                            fuelLeft -= drainAmount;
                        }
                        else {
                            fuelLeft = 0;
                            score = 0;
                            raceStatus = 3;
                        }
                        
                        // The race clock advances whenever the wall clock's second changes
                        calendar = Calendar.getInstance();
                        // A lastSecond of -1 means the clock is not yet synced, so the first frame
                        // only records the second without counting it.
                        currentSecond = calendar.get(Calendar.SECOND);
                        if(lastSecond == -1) {
                            lastSecond = currentSecond;
                        }
                        
                        // Each frame whose second differs from the last one adds exactly one
                        // second, however long the gap.
                        if(currentSecond != lastSecond) {
                            lastSecond = currentSecond;
                            // Seconds wrap from 59 to 0 and carry into minutes, which stop at 99
                            // while seconds keep wrapping.
                            if(seconds < 59) {
                                seconds++;
                            }
                            else {
                                seconds = 0;
                                if(minutes < 99) {
                                    minutes++;
                                }
                            }
                        }
                    }
                    
                    graphics.translate(0, game.canvas.bottomBarHeight);
                    graphics.drawImage(topPanel, 0, 0, 20);
                    // The speed bar is clipped to energy/40 of its width, so at energy 20 half of
                    // it shows.
                    graphics.setClip(210, 5, (speedBar.getWidth() * runnerEnergy[selectedRunner]) / 40, speedBar.getHeight());
                    graphics.drawImage(speedBar, 210, 5, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // The fuel bar shows fuelLeft/fuelMax of its width; the clip height comes from
                    // speedBar.
                    graphics.setClip(210, 21, (fuelLeft * energyBar.getWidth()) / fuelMax, speedBar.getHeight());
                    graphics.drawImage(energyBar, 210, 21, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(bottomPanel, 0, screenHeight - game.canvas.bottomBarHeight, 36);
                    
                    // Minutes below 100 keep minutesTens within 0 to 9, a valid digit index.
                    minutesTens = minutes / 10;
                    minutesOnes = minutes % 10;
                    secondsTens = seconds / 10;
                    secondsOnes = seconds % 10;
                    
                    // Layout: two minute digits at x 14 and 34, the separator at 57, two second
                    // digits at 72 and 92.
                    graphics.drawImage(digitImages[minutesTens], 14, 16, 20);
                    graphics.drawImage(digitImages[minutesOnes], 34, 16, 20);
                    graphics.drawImage(digitImages[10], 57, 16, 20);
                    graphics.drawImage(digitImages[secondsTens], 72, 16, 20);
                    graphics.drawImage(digitImages[secondsOnes], 92, 16, 20);
                    
                    // Checkpoint reached: refuel, or finish the race after the fifth lap
                    if(distanceRun >= distancePerLap * (lapCount + 1)) {
                        // lapCount is raised first, so the fifth checkpoint, at 50000, makes it 5
                        // and finishes; checkpoints 1 to 4 refill the fuel and show banner 1.
                        lapCount++;
                        if(lapCount < 5) {
                            lapTimer = 0;
                            fuelLeft = fuelMax;
                            raceStatus = 1;
                        }
                        else {
                            // Reads the clock as the four-digit number MMSS: a finish at 01:23
                            // gives 9999 − 123 = 9876, so faster races score higher.
                            score = 9999 - ((minutesTens * 1000 + minutesOnes * 100) + secondsTens * 10 + secondsOnes);
                            if(score < 0) {
                                score = 0;
                            }
                            raceStatus = 2;
                        }
                    }
                    
                    for(int i = 0; i < lapCount; i++) {
                        // One marker per passed checkpoint, 64 pixels apart from x 85, in the
                        // bottom panel.
                        graphics.drawImage(checkpointImage, 85 + i * 64, (screenHeight - bottomPanel.getHeight() + 15) - game.canvas.bottomBarHeight, 20);
                    }
                    
                    // The dot moves 64 pixels per lap from x 20: distanceRun × 64 × 5 over
                    // distancePerLap × 5, so distanceRun 25000 gives 20 + 160 = 180, matching the
                    // marker spacing.
                    graphics.drawImage(positionDot, 20 + ((distanceRun << 6) * 5) / (distancePerLap * 5), (screenHeight - bottomPanel.getHeight() + 18) - game.canvas.bottomBarHeight, 20);
                    switch(raceStatus) {
                        case 1:
                            // The checkpoint banner shows for 21 frames, then the status returns
                            // to 0; the race keeps running meanwhile.
                            graphics.drawImage(statusBanners[0], screenWidth / 2, screenHeight / 2, 3);
                            if(lapTimer < 20) {
                                lapTimer++;
                            }
                            else {
                                raceStatus = 0;
                                lapTimer = 0;
                            }
                            break;

                        case 2:
                            // Finish and out-of-fuel banners stay until FIRE or 5 leads back to
                            // the menu.
                            graphics.drawImage(statusBanners[1], screenWidth / 2, screenHeight / 2, 3);
                            break;

                        case 3:
                            graphics.drawImage(statusBanners[2], screenWidth / 2, screenHeight / 2, 3);
                            break;
                    }
                    
                    graphics.setColor(0, 0, 0);
                    // The bottom bar is cleared to black, then labelled with the continue prompt
                    // after the race ends, or the menu and pause soft keys.
                    graphics.fillRect(0, screenHeight - game.canvas.bottomBarHeight, screenWidth, game.canvas.bottomBarHeight);
                    if (raceStatus > 1) {
                        game.highlightFont.drawString(graphics, "press 5 / joystick", screenWidth / 2, screenHeight - game.canvas.bottomBarHeight, 17);
                    }
                    else {
                        game.highlightFont.drawString(graphics, "Menu(*)", game.canvas.softKeyMargin, screenHeight - game.canvas.bottomBarHeight, 20);
                        game.highlightFont.drawString(graphics, "Paused(#)", (screenWidth - game.canvas.softKeyMargin), screenHeight - game.canvas.bottomBarHeight, 24);
                    }
                break;

                // Hands control back to the menu with state 17.
                case 16:
                    TitansOfTheTrack.state = 17;
                    // This object's own state stays 16, so any further paint repeats the handover.
                    game.display.setCurrent(game.canvas);
                break;

                case 17:
                    // Loads images without resetting the race, so the race variables keep their
                    // values; the loading text and the loading happen in the same paint.
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    game.highlightFont.drawString(graphics, "Loading...", screenWidth / 2, screenHeight / 2, 17);
                    loadImages();
                    state = 0;
                break;

                // In-race menu: switches to the menu with state 15 and leaves the race state
                // as it is.
                case 18:
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    game.highlightFont.drawString(graphics, "Loading...", screenWidth / 2, screenHeight / 2, 17);
                    TitansOfTheTrack.state = 15;
                    game.display.setCurrent(game.canvas);
                break;

                case 19:
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    game.highlightFont.drawString(graphics, "Loading...", screenWidth / 2, screenHeight / 2, 17);
                    // This frame shows only the loading text; the reset and load happen on the
                    // next paint in state 20.
                    state++;
                break;

                case 20:
                    // Resets every per-race value, including the clock, the scroll offsets and all
                    // four runners, then loads images and starts the race in state 0.
                    fuelLeft = fuelMax;
                    inputMode = 0;
                    distanceRun = 0;
                    frameTick = 1;
                    score = 0;
                    bgScrollX1 = bgScrollX2 = bgScrollX3 = bgScrollX4 = bgScrollX5 = bgScrollX6 = bgScrollX7 = 0;
                    speedStepA = speedStepB = speedStepC = speedStepD = 0;
                    lapCount = 0;
                    raceStatus = 0;
                    drainAmount = 0;
                    lapTimer = 0;
                    currentSecond = 0;
                    lastSecond = -1;
                    minutes = seconds = 0;
                    for(int i = 0; i < runnerAnimDelay.length; i++) {
                        runnerSpeed[i] = runnerEnergy[i] = runnerFrame[i] = runnerAnimDelay[i] = runnerX[i] = 0;
                        // nextInt() % 4 lies in −3 to 3, so the absolute value gives a start frame
                        // of 0 to 3.
                        wheelFrameLeft[i] = Math.abs(random.nextInt() % 4);
                        wheelFrameRight[i] = Math.abs(random.nextInt() % 4);
                        runnerAnimStep[i] = 0;
                        // Level 2 places the runners on the higher lane set.
                        if(level == 2) {
                            runnerY[i] = laneYAlt[i];
                        }
                        else {
                            runnerY[i] = laneYStart[i];
                        }
                    }
                    
                    loadImages();
                    state = 0;
                break;
            }
        }
        else {
            // While paused nothing advances; only the text and the Continue soft key, which is the
            // pause key, are drawn.
            game.highlightFont.drawString(graphics, "PAUSED", screenWidth / 2, screenHeight / 2, 17);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, screenHeight - game.canvas.bottomBarHeight, screenWidth, game.canvas.bottomBarHeight);
            game.highlightFont.drawString(graphics, "Continue(#)", (screenWidth - game.canvas.softKeyMargin), screenHeight - game.canvas.bottomBarHeight, 24);
        }
    }

    /**
     * A touch on a button is sent to keyPressed at once, and the same code goes to keyReleased
     * when the finger lifts, so touch input follows the keypad rules. A new touch is ignored while
     * keyHeld is still set.
     */
    public final void pointerPressed(int x, int y) {
        // Map a touch on an on-screen button to the matching key code
        if (Bounds.contains(x, y, 0, screenHeight, screenWidth, screenHeight)) {
            if (!game.canvas.keyHeld) {
                // Buttons are tested in a fixed order and the first hit wins; each test uses the
                // button's x, y and width with a height of 70. Indexes 7 to 16 map to digits 0 to
                // 9, 0 to star, 2 to pound, 3 to 6 to the directions and 1 to FIRE.
                if (Bounds.contains(x, y, game.canvas.keyX[7], game.canvas.keyY[7], game.canvas.keyWidth[7], 70)) {
                    game.canvas.keyCode = KEY_NUM0;
                    game.canvas.keyHeld = true;
                    // pressedIndex tells paint which button to draw pressed.
                    game.canvas.pressedIndex = 7;
                }
                else if (Bounds.contains(x, y, game.canvas.keyX[8], game.canvas.keyY[8], game.canvas.keyWidth[8], 70)) {
                    game.canvas.keyCode = KEY_NUM1;
                    game.canvas.keyHeld = true;
                    game.canvas.pressedIndex = 8;
                }
                else if (Bounds.contains(x, y, game.canvas.keyX[9], game.canvas.keyY[9], game.canvas.keyWidth[9], 70)) {
                    game.canvas.keyCode = KEY_NUM2;
                    game.canvas.keyHeld = true;
                    game.canvas.pressedIndex = 9;
                }
                else if (Bounds.contains(x, y, game.canvas.keyX[10], game.canvas.keyY[10], game.canvas.keyWidth[10], 70)) {
                    game.canvas.keyCode = KEY_NUM3;
                    game.canvas.keyHeld = true;
                    game.canvas.pressedIndex = 10;
                }
                else if (Bounds.contains(x, y, game.canvas.keyX[11], game.canvas.keyY[11], game.canvas.keyWidth[11], 70)) {
                    game.canvas.keyCode = KEY_NUM4;
                    game.canvas.keyHeld = true;
                    game.canvas.pressedIndex = 11;
                }
                else if (Bounds.contains(x, y, game.canvas.keyX[12], game.canvas.keyY[12], game.canvas.keyWidth[12], 70)) {
                    game.canvas.keyCode = KEY_NUM5;
                    game.canvas.keyHeld = true;
                    game.canvas.pressedIndex = 12;
                }
                else if (Bounds.contains(x, y, game.canvas.keyX[13], game.canvas.keyY[13], game.canvas.keyWidth[13], 70)) {
                    game.canvas.keyCode = KEY_NUM6;
                    game.canvas.keyHeld = true;
                    game.canvas.pressedIndex = 13;
                }
                else if (Bounds.contains(x, y, game.canvas.keyX[14], game.canvas.keyY[14], game.canvas.keyWidth[14], 70)) {
                    game.canvas.keyCode = KEY_NUM7;
                    game.canvas.keyHeld = true;
                    game.canvas.pressedIndex = 14;
                }
                else if (Bounds.contains(x, y, game.canvas.keyX[15], game.canvas.keyY[15], game.canvas.keyWidth[15], 70)) {
                    game.canvas.keyCode = KEY_NUM8;
                    game.canvas.keyHeld = true;
                    game.canvas.pressedIndex = 15;
                }
                else if (Bounds.contains(x, y, game.canvas.keyX[16], game.canvas.keyY[16], game.canvas.keyWidth[16], 70)) {
                    game.canvas.keyCode = KEY_NUM9;
                    game.canvas.keyHeld = true;
                    game.canvas.pressedIndex = 16;
                }
                else if (Bounds.contains(x, y, game.canvas.keyX[0], game.canvas.keyY[0], game.canvas.keyWidth[0], 70)) {
                    game.canvas.keyCode = KEY_STAR;
                    game.canvas.keyHeld = true;
                    game.canvas.pressedIndex = 0;
                }
                else if (Bounds.contains(x, y, game.canvas.keyX[2], game.canvas.keyY[2], game.canvas.keyWidth[2], 70)) {
                    game.canvas.keyCode = KEY_POUND;
                    game.canvas.keyHeld = true;
                    game.canvas.pressedIndex = 2;
                }
                else if (Bounds.contains(x, y, game.canvas.keyX[3], game.canvas.keyY[3], game.canvas.keyWidth[3], 70)) {
                    game.canvas.keyCode = LEFT;
                    game.canvas.keyHeld = true;
                    game.canvas.pressedIndex = 3;
                }
                else if (Bounds.contains(x, y, game.canvas.keyX[4], game.canvas.keyY[4], game.canvas.keyWidth[4], 70)) {
                    game.canvas.keyCode = UP;
                    game.canvas.keyHeld = true;
                    game.canvas.pressedIndex = 4;
                }
                else if (Bounds.contains(x, y, game.canvas.keyX[5], game.canvas.keyY[5], game.canvas.keyWidth[5], 70)) {
                    game.canvas.keyCode = DOWN;
                    game.canvas.keyHeld = true;
                    game.canvas.pressedIndex = 5;
                }
                else if (Bounds.contains(x, y, game.canvas.keyX[6], game.canvas.keyY[6], game.canvas.keyWidth[6], 70)) {
                    game.canvas.keyCode = RIGHT;
                    game.canvas.keyHeld = true;
                    game.canvas.pressedIndex = 6;
                }
                else if (Bounds.contains(x, y, game.canvas.keyX[1], game.canvas.keyY[1], game.canvas.keyWidth[1], 70)) {
                    game.canvas.keyCode = FIRE;
                    game.canvas.keyHeld = true;
                    game.canvas.pressedIndex = 1;
                }
                // Only a hit button is forwarded; a touch on empty space leaves keyHeld false.
                if(game.canvas.keyHeld) {
                    keyPressed(game.canvas.keyCode);
                }
            }
        }
    }

    /**
     * Releases the code of the button that the touch hit, so a tap feeds the alternating-key speed
     * logic in keyReleased. A touch that hit no button releases nothing.
     */
    public final void pointerReleased(int x, int y) {
        if(!game.canvas.keyHeld) {
            return;
        }
        // keyHeld is cleared before forwarding, so the button is drawn released on the next paint
        // and a new touch is accepted.
        game.canvas.keyHeld = false;
        keyReleased(game.canvas.keyCode);
    }

    /**
     * Acts on presses only in states 0 and 1; left and right count on release instead.
     */
    public final void keyPressed(int code) {
        // The other codes listed with KEY_STAR and KEY_POUND are handled the same way.
        switch(code) {
            case FIRE:
            case KEY_NUM5:
                switch(state) {
                    case 0:
                        // Only once the race is over: go back to the menu through state 16. A win
                        // unlocks the next level, never setting maxLevel above 2, and stores
                        // the score in slot 5 before saving.
                        if(raceStatus > 1) {
                            state = 16;
                            if(raceStatus == 2) {
                                // Winning level 0 with maxLevel 0 raises it to 1; a level 2 win
                                // never changes it.
                                if((level + 1 > game.canvas.maxLevel) && level != 2) {
                                    game.canvas.maxLevel = level + 1;
                                }
                                // The score goes into slot 5 on every win, whatever its size.
                                game.canvas.topScores[5] = score;
                                game.canvas.saveScores();
                            }
                        }
                        break;

                    case 1:
                        // From state 1 the press starts the reset-and-load state 20.
                        state = 20;
                        break;
                }
                
                break;
            default:
                // The menu opens only during a running, unpaused race, so neither the pause screen
                // nor a finished race can open it.
                if(code == -21 || code == KEY_STAR || code == 21 || code == -6) {
                    switch(state) {
                        case 0:
                            if(raceStatus <= 1 && !paused) {
                                state = 18;
                            }
                            break;
                    }
                }
                if(code == -22 || code == KEY_POUND || code == 22 || code == -7) {
                    switch(state) {
                        case 0:
                            if(raceStatus <= 1) {
                                // Toggles pause during a running race and repaints so the pause
                                // screen appears at once; after a finish the key does nothing.
                                paused = !paused;
                                repaint();
                            }
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Releases of LEFT or '4' and RIGHT or '6' must alternate to count. inputMode remembers the
     * last counted side (4 left, 6 right, 0 none yet), so the same side twice in a row adds
     * nothing. Each counted release adds energyGain (1) while energy is below 40.
     */
    public final void keyReleased(int code) {
        // Alternating left and right keys builds up the player's speed
        switch(code) {
            case LEFT:
            case KEY_NUM4:
                switch(state) {
                    case 0:
                        // Left, left, right counts twice: the second left finds inputMode 4 and
                        // adds nothing. Counting depends only on state 0, not on raceStatus or
                        // paused.
                        if(inputMode == 0 || inputMode == 6) {
                            // A count adds 1 only below 40, so energy never passes 40, the top of
                            // the bar and of drawRunners' bands.
                            if(runnerEnergy[selectedRunner] < 40) {
                                runnerEnergy[selectedRunner] += energyGain;
                            }
                            inputMode = 4;
                        }
                        break;
                }
                break;

            case RIGHT:
            case KEY_NUM6:
                switch(state) {
                    case 0:
                        if(inputMode == 0 || inputMode == 4) {
                            if(runnerEnergy[selectedRunner] < 40) {
                                runnerEnergy[selectedRunner] += energyGain;
                            }
                            inputMode = 6;
                        }
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws all four runners and, while the race runs, sets their animation from energy and moves
     * the computer runners. paint calls it once per level frame inside the shifted scene, after
     * frameTick has been stepped.
     */
    private void drawRunners(Graphics g) {
        for(int i = 0; i < runnerFrames.length; i++) {
            // Wheels are centred 13 and 43 pixels right of the body's left edge, the body being
            // centred on runnerX + screenWidth/4, and 12 pixels above the lane baseline.
            g.drawImage(wheelImages[wheelFrameLeft[i]], (runnerX[i] + screenWidth / 4 - runnerFrames[0][0].getWidth() / 2) + 13, (runnerY[i] + 53) - 65, 3);
            g.drawImage(wheelImages[wheelFrameRight[i]], (runnerX[i] + screenWidth / 4 - runnerFrames[0][0].getWidth() / 2) + 43, (runnerY[i] + 53) - 65, 3);
            // The body is bottom-centred on the lane baseline.
            g.drawImage(runnerFrames[i][runnerFrame[i]], runnerX[i] + screenWidth / 4, runnerY[i], 33);
            if(i == selectedRunner) {
                // The marker is centred 5 pixels above the player's body.
                g.drawImage(arrowMarker, runnerX[i] + screenWidth / 4, (runnerY[i] - runnerFrames[i][runnerFrame[i]].getHeight()) - 5, 33);
            }
            if(raceStatus <= 1) {
                // Energy bands set animation rates: at energy 25 the body frame changes every 2nd
                // tick and the wheels every 3rd. At energy 0 no band matches and the last values
                // stay, but the speed check below stops animation.
                runnerSpeed[i] = runnerEnergy[i];
                if(runnerSpeed[i] > 0 && runnerSpeed[i] <= 10) {
                    runnerAnimDelay[i] = 4;
                    runnerAnimStep[i] = 1;
                }
                else if(runnerSpeed[i] > 10 && runnerSpeed[i] <= 20) {
                    runnerAnimDelay[i] = 3;
                    runnerAnimStep[i] = 2;
                }
                else if(runnerSpeed[i] > 20 && runnerSpeed[i] <= 30) {
                    runnerAnimDelay[i] = 2;
                    runnerAnimStep[i] = 3;
                }
                else if(runnerSpeed[i] > 30 && runnerSpeed[i] <= 40) {
                    runnerAnimDelay[i] = 1;
                    runnerAnimStep[i] = 3;
                }
                
                // Both intervals are 0 after reset until a band is first chosen; this guard keeps
                // the modulo below from dividing by zero.
                if(runnerSpeed[i] > 0 && runnerAnimDelay[i] > 0) {
                    if(frameTick % runnerAnimDelay[i] == 0) {
                        if(runnerFrame[i] < 5) {
                            runnerFrame[i]++;
                        }
                        else {
                            runnerFrame[i] = 0;
                        }
                    }
                    
                    if(frameTick % runnerAnimStep[i] == 0) {
                        if(wheelFrameLeft[i] < 4) {
                            wheelFrameLeft[i]++;
                        }
                        else {
                            wheelFrameLeft[i] = 0;
                        }
                        
                        if(wheelFrameRight[i] < 4) {
                            wheelFrameRight[i]++;
                        }
                        else {
                            wheelFrameRight[i] = 0;
                        }
                    }
                }
                // Computer-controlled runners randomly slow down, hold or speed up
                if (i != selectedRunner) {
                    // The roll is 0 to 99. At energy 11-20 a runner slows 20% of the time, holds
                    // 50% and speeds up 30%. At 21-30 the split is 30/50/20, and at 31-40 it is
                    // 40/50/10, except that 40 holds instead of speeding up. At 10 or below the
                    // runner always speeds up.
                    if(runnerEnergy[i] > 10) {
                        if(runnerEnergy[i] > 10 && runnerEnergy[i] <= 20) {
                            // nextInt() % 100 lies in −99 to 99, so the absolute value gives 0 to
                            // 99.
                            runnerRoll[i] = Math.abs(random.nextInt() % 100);
                            if(runnerRoll[i] < 20) {
                                runnerEnergy[i]--;
                            }
                            else if(runnerRoll[i] >= 20 && runnerRoll[i] < 70) {
                                runnerEnergy[i] = runnerEnergy[i];
                            }
                            else {
                                runnerEnergy[i]++;
                            }
                        }
                        else if(runnerEnergy[i] > 20 && runnerEnergy[i] <= 30) {
                            runnerRoll[i] = Math.abs(random.nextInt() % 100);
                            if(runnerRoll[i] < 30) {
                                runnerEnergy[i]--;
                            }
                            else if(runnerRoll[i] >= 30 && runnerRoll[i] < 80) {
                                runnerEnergy[i] = runnerEnergy[i];
                            }
                            else {
                                runnerEnergy[i]++;
                            }
                        }
                        else if(runnerEnergy[i] > 30 && runnerEnergy[i] <= 40) {
                            runnerRoll[i] = Math.abs(random.nextInt() % 100);
                            if(runnerRoll[i] < 40) {
                                runnerEnergy[i]--;
                            }
                            else if(runnerRoll[i] >= 40 && runnerRoll[i] < 90) {
                                runnerEnergy[i] = runnerEnergy[i];
                            }
                            else if(runnerEnergy[i] < 40) {
                                runnerEnergy[i]++;
                            }
                        }
                    }
                    else {
                        runnerEnergy[i]++;
                    }
                    
                    // Computer runners move by their energy minus the player's, because the
                    // scenery already scrolls with the player: at 30 against 25 a runner gains 5
                    // pixels per frame on screen. The energy after this frame's roll is used.
                    runnerX[i] += runnerEnergy[i] - runnerEnergy[selectedRunner];
                }
            }
        }
    }
}
