/*
 * Drives the game's menu screens as a MIDP Canvas: a splash with a progress bar, a sound prompt,
 * the intro, the main and pause menus, player and track choice, the score card, the top-score
 * table and the text pages. paint draws whatever screen the shared static TitansOfTheTrack.state
 * names. Several states are one-paint transitions that load images, switch the Display to the race
 * or a form, and then move the state on. keyPressed and selectItem change that state and the menu
 * selections, and pointerPressed and pointerReleased turn touches on an on-screen keypad, drawn at
 * the start of every paint, into those same key calls. The canvas and the race take turns with
 * memory: loadImages nulls the race's images before loading the menu set, and saveScores sorts the
 * six score slots and writes them, with the unlocked level, through ScoreStore.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    /**
     * Shared game object; this canvas reads its fonts, sound player, soundState, display, race,
     * name form and global scoreboard from it.
     */
    TitansOfTheTrack game;
    /**
     * Highest track index the player may start; tracks above it are drawn with a lock, and both
     * selectItem and the '#' key refuse to start them.
     */
    int maxLevel;
    /**
     * Number of ten-line pages in the text last passed to drawPagedText, recomputed on each call.
     */
    private int pageCount;
    /**
     * Serialized score table built by saveScores and handed to ScoreStore.save.
     */
    private String scoreData;
    /**
     * Loaded in the constructor together with the intro and sound images so the splash can draw
     * before loadImages runs; releaseImages leaves it in place.
     */
    private Image logoImage;
    private Image introImage;
    private Image selectedButton;
    /**
     * Background for every menu screen; loadImages sets it, releaseImages clears it.
     */
    Image menuImage;
    private Image buttonImage;
    private Image soundImage;
    /**
     * Eleven images: indexes 0 to 9 are drawn as digits and index 10 is drawn between the minutes
     * and the seconds on the score card.
     */
    private Image digitImages[];
    private Image scoreCardTitle;
    private Image lockImage;
    private Image timeTitle;
    private Image scoreTitle;
    /**
     * Two animation frames each for the left and right arrows, chosen by arrowFrame.
     */
    private Image arrowLeftImages[];
    private Image arrowRightImages[];
    /**
     * One preview image per track, indexed by levelSelection.
     */
    private Image trackImages[];
    /**
     * Four runner images shown in a two-by-two grid on the player choice screen.
     */
    private Image playerImages[];
    /**
     * Page number used by drawPagedText; selectItem resets it to 0, and drawPagedText then raises
     * it to 1.
     */
    private int page;
    /**
     * Kept between 0 and 1 by the up and down keys on the instructions screen, and set back to 0
     * when the main menu is drawn.
     */
    private int helpIndex;
    /**
     * Shared frame counter: it grows by 10 per paint for the splash bar and counts 1 to 10 for the
     * arrow blink on the track screen.
     */
    private int tick;
    /**
     * Digits of the race score, recomputed on each paint of the score card.
     */
    private int scoreThousands;
    private int scoreHundreds;
    private int scoreTens;
    private int scoreOnes;
    /**
     * Set when the player accepts the score submission prompt, so that state 18 starts a
     * submission after the name is entered.
     */
    private boolean pendingSubmit;
    /**
     * Current arrow frame, 0 or 1, flipped by paint in state 30.
     */
    private int arrowFrame;
    /**
     * Names of the six score slots, in step with topScores: saveScores moves each name with its
     * score.
     */
    String scoreNames[] = {
        "A", "B", "C", "D", "E", "F"};
    /**
     * Six score slots kept in step with scoreNames; saveScores sorts them in descending order.
     */
    int topScores[];
    /**
     * Main menu labels. Entries 0 and 2 are rewritten at run time, and selectItem compares their
     * text, so those strings must match exactly. Any other index i opens state i + 20.
     */
    private String mainMenuItems[] = {
        "Start Game", "Instructions", "Sound On", "Top Score", "Global Scorecard", "About", "Exit"
    };
    /**
     * Only its length is used, as the upper end of the wrap when moving right on the track screen.
     */
    private String levelNames[] = {
        "Level 1", "Level 2", "Level 3"
    };
    /**
     * Pause menu labels; selectItem acts on pauseSelection by index, 0 to 3.
     */
    private String pauseMenuItems[] = {
        "Continue", "New Game", "Main Menu", "Exit"
    };
    /**
     * Text lines of the current info page, replaced with a new array on every paint of states 10,
     * 21, 24 and 25.
     */
    private String pageText[];
    private int mainSelection;
    private int pauseSelection;
    /**
     * Package-visible sub-state. Paint of state 23 draws the score table only when it is 0; the
     * transition states set it to 0, 2 or 3.
     */
    int subState;
    private int levelSelection;
    /**
     * Menu layout in pixels: the first button's top, the gap between buttons, and the text's
     * offset below a button's top. Item j sits at 90 + 34j, so item 6 is at 294.
     */
    int menuTop;
    private int menuSpacing;
    private int textOffset;
    private int screenWidth;
    private int screenHeight;
    /**
     * Height of the black bar at the bottom that holds the '(*)' and '(#)' labels, and the inset
     * of those labels from the screen edges.
     */
    int bottomBarHeight;
    int softKeyMargin;
    /**
     * Grid position of the chosen runner: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
     */
    private int playerSelection;
    /**
     * Scratch values for saveScores' bubble sort: the swap holder and the count of swaps in the
     * current pass.
     */
    private int swapTemp;
    private int swapCount;
    /**
     * Index of the keypad key currently touched, drawn with its pressed image while keyHeld is
     * true.
     */
    int pressedIndex;
    /**
     * Key code chosen by pointerPressed and replayed by pointerReleased.
     */
    int keyCode;
    /**
     * Keypad geometry, one entry per key image. Each key's box starts at keyX and keyY, has width
     * keyWidth, and is 70 pixels tall in pointerPressed.
     */
    int keyX[];
    int keyY[];
    int keyWidth[];
    /**
     * True from a touch on a key until the touch is released; while it is set, further touches are
     * ignored.
     */
    boolean keyHeld;
    Image keyPressedImages[];
    Image keyImages[];

    /**
     * Sets the keypad layout and the screen layout, then loads the images needed before the menu
     * set: intro, sound prompt, logo and the 17 keypad key images.
     */
    public GameCanvas(TitansOfTheTrack titans) {
        topScores = (new int[]{
            0, 0, 0, 0, 0, 0
        });
        // Entries left at 0 (indexes 0, 3, 7 and 12) are the keys in the left column of each row.
        int xs[] = new int[17];
        xs[1] = 90;
        xs[2] = 270;
        xs[4] = 90;
        xs[5] = 180;
        xs[6] = 270;
        xs[8] = 72;
        xs[9] = 144;
        xs[10] = 216;
        xs[11] = 288;
        xs[13] = 72;
        xs[14] = 144;
        xs[15] = 216;
        xs[16] = 288;
        keyX = xs;
        // Four rows 70 pixels apart: indexes 0 to 2 at 360, 3 to 6 at 430, 7 to 11 at 500 and 12
        // to 16 at 570.
        keyY = (new int[]{
            360, 360, 360, 430, 430, 430, 430, 500, 500, 500, 
            500, 500, 570, 570, 570, 570, 570
        });
        // Rows fill 360 pixels: 90 + 180 + 90 on the first row, four of 90 on the second, and five
        // of 72 on the last two.
        keyWidth = (new int[]{
            90, 180, 90, 90, 90, 90, 90, 72, 72, 72, 
            72, 72, 72, 72, 72, 72, 72
        });
        keyPressedImages = new Image[17];
        keyImages = new Image[17];
        game = titans;
        // Screen size is copied once here, so later changes to the game's fields are not seen by
        // most of the drawing code.
        screenWidth = titans.screenWidth;
        screenHeight = titans.screenHeight;
        menuTop = 90;
        menuSpacing = 34;
        textOffset = 13;
        bottomBarHeight = 22;
        softKeyMargin = 5;
        // All loads share one try, so the first failing image leaves the rest of the keypad images
        // null.
        try {
            introImage = Image.createImage("/intro.png");
            soundImage = Image.createImage("/sound.png");
            logoImage = Image.createImage("/fugulogo.png");
            for (int i = 0; i < keyPressedImages.length; i++) {
                // Key i uses keypad_<i+1>_1.png for its pressed look and keypad_<i+1>_0.png for
                // its normal look, so key 0 reads keypad_1_*.png.
                keyPressedImages[i] = Image.createImage((new StringBuffer("/keypad/keypad_")).append(i + 1).append("_1.png").toString());
                keyImages[i] = Image.createImage((new StringBuffer("/keypad/keypad_")).append(i + 1).append("_0.png").toString());
            }

        } catch (Exception exception) {
            // A load failure is only printed; construction still completes.
            exception.printStackTrace();
        }
    }

    /**
     * Drops the menu-set images plus the intro and sound prompt images, then asks for a
     * collection. The logo and keypad images are kept because paint draws the keypad in every
     * state.
     */
    public final void releaseImages() {
        introImage = null;
        selectedButton = null;
        buttonImage = null;
        soundImage = null;
        menuImage = null;
        digitImages = null;
        scoreCardTitle = null;
        timeTitle = null;
        scoreTitle = null;
        arrowLeftImages = null;
        arrowRightImages = null;
        trackImages = null;
        lockImage = null;
        playerImages = null;
        // Gives the VM the chance to reclaim the dropped images before loadImages allocates the
        // menu set.
        System.gc();
    }

    /**
     * Loads the menu-set images; the race's images are nulled first so both sets never need to be
     * in memory at once.
     */
    private void loadImages() {
        RaceState race = game.race;
        // free the race screen's graphics before loading the menu graphics
        try {
            race.background = null;
            race.bgFar1 = null;
            race.runnerFrames = null;
            race.wheelImages = null;
            race.hurdleFrames = null;
            race.crowdFrames = null;
            race.energyBar = null;
            race.speedBar = null;
            race.checkpointImage = null;
            race.brandImage = null;
            race.bgFar2 = null;
            race.bgFar3 = null;
            race.bgFar4 = null;
            race.bgFar5 = null;
            race.fenceFrames = null;
            race.crowdFramesAlt = null;
            race.bgMid1 = null;
            race.statusBanners = null;
            race.bgMid2Frames = null;
            race.topPanel = null;
            race.bgMid3Frames = null;
            race.arrowMarker = null;
            race.bgMid4 = null;
            race.bgMid5 = null;
            race.bgNear1 = null;
            race.bgNear2Frames = null;
            race.digitImages = null;
            race.bgNear3 = null;
            race.positionDot = null;
            race.bgNear4 = null;
            race.bottomPanel = null;
            race.bgNear5 = null;
            // Collected after every race image reference is cleared, so the memory is freed before
            // the loads below.
            System.gc();
        } catch (Exception exception) {
            System.out.println((new StringBuffer("Error in image loading")).append(exception).toString());
        }
        // One try covers every load, so a failure leaves the later images null and a later paint
        // may then draw a null image.
        try {
            menuImage = Image.createImage("/menu.png");
            selectedButton = Image.createImage("/btn1.png");
            buttonImage = Image.createImage("/btn0.png");
            lockImage = Image.createImage("/lock.png");
            scoreCardTitle = Image.createImage("/txtscorecard.png");
            timeTitle = Image.createImage("/txttime.png");
            scoreTitle = Image.createImage("/txtscore.png");
            arrowLeftImages = new Image[2];
            arrowRightImages = new Image[2];
            trackImages = new Image[3];
            playerImages = new Image[4];
            // Runner images are /man10.png to /man40.png.
            for (int i = 0; i < playerImages.length; i++)
                playerImages[i] = Image.createImage((new StringBuffer("/man")).append(i + 1).append("0.png").toString());

            Image.createImage("/wheel0.png");
            // Arrow frames j = 0 and 1 come from /arr_l<j>.png and /arr_r<j>.png; tracks k = 0 to
            // 2 come from /s_1.png to /s_3.png.
            for (int j = 0; j < arrowLeftImages.length; j++) {
                arrowLeftImages[j] = Image.createImage((new StringBuffer("/arr_l")).append(j).append(".png").toString());
                arrowRightImages[j] = Image.createImage((new StringBuffer("/arr_r")).append(j).append(".png").toString());
            }

            for (int k = 0; k < trackImages.length; k++)
                trackImages[k] = Image.createImage((new StringBuffer("/s_")).append(k + 1).append(".png").toString());

            // Digit images d = 0 to 10 are read from /s0.png to /s10.png.
            digitImages = new Image[11];
            for (int d = 0; d < digitImages.length; d++)
                digitImages[d] = Image.createImage((new StringBuffer("/s")).append(d).append(".png").toString());

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void showNotify() {
    }

    /**
     * Stops the music whenever the canvas is hidden, but only when sound is on (soundState 0); any
     * exception from the player is swallowed.
     */
    public final void hideNotify()  {
        if (game.soundState == 0)
            try {
                game.player.stop();
            } catch (Exception e) {
            }
    }

    /**
     * Draws the keypad, then the screen for the current state. States 15, 16, 17, 18, 26, 7778,
     * 7780 and 11112 act rather than draw a screen: each loads, saves, exits or switches display
     * and moves state on, so the next paint shows the new screen.
     */
    public final void paint(Graphics graphics) {
        // on-screen keypad, with the touched key drawn pressed
        for (int i = 0; i < keyPressedImages.length; i++)

            if (keyHeld && pressedIndex == i)
                graphics.drawImage(keyPressedImages[i], keyX[i], keyY[i], 20);
            else
                graphics.drawImage(keyImages[i], keyX[i], keyY[i], 20);

        // Restores a full-screen clip before the state's drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Graphics anchors used below: 17 is HCENTER|TOP, 20 is TOP|LEFT, 24 is TOP|RIGHT, 3 is
        // centred both ways, 40 and 36 are BOTTOM with RIGHT or LEFT, and 10 and 6 are VCENTER
        // with RIGHT or LEFT.
        switch (TitansOfTheTrack.state) {
            // Splash: the logo with a 160-pixel progress bar centred 10 pixels above the bottom.
            case 0:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
                graphics.setColor(0xffffff);
                graphics.fillRect(screenWidth / 2 - 80, screenHeight - 10, 160, 5);
                graphics.setColor(0xff0000);
                // The bar grows 10 pixels per paint, so the 16th paint draws it full and leaves
                // the splash.
                tick+=10;
                graphics.fillRect(screenWidth / 2 - 80, screenHeight - 10, tick, 5);
                graphics.setColor(0);
                graphics.drawRect(screenWidth / 2 - 80, screenHeight - 10, 160, 5);
                // Returning at once leaves the next paint to draw the sound prompt (state 101).
                if (tick >= 160) {
                    tick = 0;
                    TitansOfTheTrack.state = 101;
                    return;
                }
                break;
            // Intro screen; 5 or fire goes through selectItem to state 11112, which swaps in the
            // menu images.
            case 1:
                if (game.soundState == 0)
                    try {
                        game.player.start();
                    } catch (Exception e) {
                    }

                // Music is started on each paint while sound is on; the intro is centred
                // horizontally at the top.
                graphics.drawImage(introImage, screenWidth / 2, 0, 17);
                game.highlightFont.drawString(graphics, "Press 5/joystick", screenWidth / 2, screenHeight - bottomBarHeight, 17);
                return;

            // Main menu with the chosen item drawn in the highlight button and font.
            case 2:
                if (game.soundState == 0)
                    try {
                        game.player.start();
                    } catch (Exception e) {
                    }
                // The first paint after the intro only drops the intro image and returns, so the
                // menu appears on the following paint.
                if (introImage != null) {
                    introImage = null;
                    System.gc();
                    return;
                }
                if (helpIndex != 0) {
                    helpIndex = 0;
                }
                graphics.drawImage(menuImage, screenWidth / 2, 0, 17);
                // Button j's top is menuTop + j * menuSpacing, and its label sits textOffset below
                // that.
                for (int j = 0; j < mainMenuItems.length; j++)

                    if (j != mainSelection) {
                        graphics.drawImage(buttonImage, screenWidth / 2, menuTop + j * menuSpacing, 17);
                        game.textFont.drawString(graphics, mainMenuItems[j], screenWidth / 2, menuTop + j * menuSpacing + textOffset, 17);
                    } else {
                        graphics.drawImage(selectedButton, screenWidth / 2, menuTop + j * menuSpacing, 17);
                        game.highlightFont.drawString(graphics, mainMenuItems[j], screenWidth / 2, menuTop + j * menuSpacing + textOffset, 17);
                    }

                return;

            // Score card: the race time as minutes and seconds and the score as four digits, with
            // '(*)' and '(#)' labels.
            case 9:
                graphics.drawImage(menuImage, 0, 0, 20);
                graphics.drawImage(selectedButton, screenWidth / 2, 80, 17);
                graphics.drawImage(scoreCardTitle, screenWidth / 2, 90, 17);
                graphics.drawImage(timeTitle, screenWidth / 2, 140, 17);
                graphics.drawImage(scoreTitle, screenWidth / 2, 200, 17);
                RaceState race = game.race;
                // Splits minutes and seconds into tens and ones, and stores them back on the race.
                // Each must be 0 to 99 so that every part indexes a digit image; 7 minutes 5
                // seconds gives 0, 7, 0, 5.
                race.minutesTens = race.minutes / 10;
                race.minutesOnes = race.minutes % 10;
                race.secondsTens = race.seconds / 10;
                race.secondsOnes = race.seconds % 10;
                // The separator image, index 10, is centred on the screen; the minute digits are
                // right-anchored to its left at gaps of 35, and the second digits left-anchored to
                // its right at +12 and +47.
                graphics.drawImage(digitImages[ race.minutesTens], screenWidth / 2 - digitImages[10].getWidth() / 2 - 35, 160, 24);
                graphics.drawImage(digitImages[ race.minutesOnes], screenWidth / 2 - digitImages[10].getWidth() / 2, 160, 24);
                graphics.drawImage(digitImages[10], screenWidth / 2, 166, 20);
                graphics.drawImage(digitImages[ race.secondsTens], screenWidth / 2 + digitImages[10].getWidth() / 2 + 12, 160, 20);
                graphics.drawImage(digitImages[ race.secondsOnes], screenWidth / 2 + digitImages[10].getWidth() / 2 + 47, 160, 20);
                // Decimal split of the score, which must be 0 to 9999 for every part to index a
                // digit image; 1207 gives 1, 2, 0 and 7.
                scoreThousands = game.race.score / 1000;
                scoreHundreds = (game.race.score - scoreThousands * 1000) / 100;
                scoreTens = (game.race.score - scoreThousands * 1000 - scoreHundreds * 100) / 10;
                scoreOnes = game.race.score - scoreThousands * 1000 - scoreHundreds * 100 - scoreTens * 10;
                // Thousands and hundreds are right-anchored at centre −35 and centre, tens and
                // ones left-anchored at centre and centre +35.
                graphics.drawImage(digitImages[scoreThousands], screenWidth / 2 - 35, 220, 24);
                graphics.drawImage(digitImages[scoreHundreds], screenWidth / 2, 220, 24);
                graphics.drawImage(digitImages[scoreTens], screenWidth / 2, 220, 20);
                graphics.drawImage(digitImages[scoreOnes], screenWidth / 2 + 35, 220, 20);
                // '(*)' reaches selectItem and moves to the submit prompt (state 10); '(#)' moves
                // to state 7778 to race again.
                graphics.setColor(0x000000);
                graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
                game.highlightFont.drawString(graphics, "Menu(*)", softKeyMargin, screenHeight - bottomBarHeight, 20);
                game.highlightFont.drawString(graphics, "Play Again(#)", screenWidth - softKeyMargin, screenHeight - bottomBarHeight, 24);
                return;

            // Submit prompt. '(*)' sets pendingSubmit and shows the name form; '(#)' clears
            // pendingSubmit and goes back to the main menu.
            case 10:
                pageText = (new String[]{
                    "Submit your score to compete ", "with gamers all round the ", "globe. (This feature will ", "depend on carrier networks ", "and handset compatibility.)"
                });
                graphics.drawImage(menuImage, 0, 0, 20);
                drawPagedText(graphics, pageText, menuTop, 10, 16);
                graphics.setColor(0x0);
                graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
                game.highlightFont.drawString(graphics, "Yes(*)", softKeyMargin, screenHeight - bottomBarHeight, 20);
                game.highlightFont.drawString(graphics, "No(#)", screenWidth - softKeyMargin, screenHeight - bottomBarHeight, 24);
                return;

            // Shows the pause menu: the menu set is loaded, item 0 becomes "Continue", and this
            // canvas is made current.
            case 15:
                drawLoading(graphics);
                loadImages();
                mainMenuItems[0] = "Continue";
                pauseSelection = 0;
                TitansOfTheTrack.state = 100;
                subState = 0;
                game.display.setCurrent(game.canvas);
                return;

            // Back to a fresh main menu: the menu set is reloaded and item 0 is set back to "Start
            // Game".
            case 16:
                drawLoading(graphics);
                loadImages();
                mainMenuItems[0] = "Start Game";
                mainSelection = 0;
                TitansOfTheTrack.state = 2;
                subState = 0;
                game.display.setCurrent(game.canvas);
                return;

            // Reloads the menu set and goes to the score card (state 9), with item 0 set back to
            // "Start Game".
            case 17:
                drawLoading(graphics);
                loadImages();
                mainMenuItems[0] = "Start Game";
                subState = 0;
                TitansOfTheTrack.state = 9;
                game.display.setCurrent(game.canvas);
                return;

            // Saves the player name into slot 5; the race already saved its score, and the sort
            // moved it with the name that slot 5 held then. Only when the player chose to submit
            // does the state return to the menu and a background submission thread start.
            case 18:
                drawLoading(graphics);
                scoreNames[5] = game.nameForm.playerName;
                saveScores();
                // The score used is the race's current score, read here while the thread is set
                // up.
                if (pendingSubmit) {
                    TitansOfTheTrack.state = 2;
                    ScoreSubmitter submitter = new ScoreSubmitter(game);
                    submitter.playerName = game.nameForm.playerName;
                    submitter.score = game.race.score;
                    // The submitter is prepared on this thread and then run on its own, so paint
                    // does not wait for the network work.
                    submitter.prepare();
                    (new Thread(submitter)).start();
                }
                // Cleared in both cases, so a later entry to state 18 only saves unless the prompt
                // is accepted again.
                pendingSubmit = false;
                return;

            // Player choice: four runner images around the screen centre, with the chosen one
            // framed.
            case 20:
                if (game.soundState == 0)
                    try {
                        game.player.start();
                    } catch (Exception e) {
                    }
                graphics.drawImage(menuImage, screenWidth / 2, 0, 17);
                game.textFont.drawString(graphics, "Choos your player", screenWidth / 2, menuTop + textOffset, 17);
                // Each image is anchored at its corner nearest the centre, leaving a 30-pixel gap
                // across and a 15-pixel gap down between the images.
                graphics.drawImage(playerImages[0], screenWidth / 2 - 15, screenHeight / 2 + 30, 40);
                graphics.drawImage(playerImages[1], screenWidth / 2 + 15, screenHeight / 2 + 30, 36);
                graphics.drawImage(playerImages[2], screenWidth / 2 - 15, screenHeight / 2 + 45, 24);
                graphics.drawImage(playerImages[3], screenWidth / 2 + 15, screenHeight / 2 + 45, 20);
                // Highlight corners are worked out from image 0's size for every cell, so the
                // frames fit exactly only when all four runners match that size.
                switch (playerSelection) {
                    case 0:
                        drawHighlight(graphics, playerImages[0], screenWidth / 2 - 15 - playerImages[0].getWidth(), screenHeight / 2 + 30 - playerImages[0].getHeight(), 3);
                        break;
                    case 1:
                        drawHighlight(graphics, playerImages[0], screenWidth / 2 + 15, screenHeight / 2 + 30 - playerImages[0].getHeight(), 3);
                        break;

                    case 2:
                        drawHighlight(graphics, playerImages[0], screenWidth / 2 - 15 - playerImages[0].getWidth(), screenHeight / 2 + 45, 3);
                        break;

                    case 3:
                        drawHighlight(graphics, playerImages[0], screenWidth / 2 + 15, screenHeight / 2 + 45, 3);
                        break;
                }
                // '(*)' goes back to the main menu and '(#)' confirms the runner and opens the
                // track screen.
                graphics.setColor(0x000000);
                graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
                game.highlightFont.drawString(graphics, "Back(*)", softKeyMargin, screenHeight - bottomBarHeight, 20);
                game.highlightFont.drawString(graphics, "Next(#)", screenWidth - softKeyMargin, screenHeight - bottomBarHeight, 24);
                return;

            // Instructions page: the highlighted menu title, then the help text from y 140.
            case 21:
                pageText = (new String[]{
                    "Press key LEFT/4 and key ", "RIGHT/6 alternatively to ", "increase speed. Keep an ", "eye on the energy meter, ", "so that it does not get ", "over before you complete ", "the race. To win the game, ", "you need a good balance ", "between speed and ", 
                    "preserving your energy."
                });
                if (game.soundState == 0)
                    try {
                        game.player.start();
                    } catch (Exception e) {
                    }
                graphics.drawImage(menuImage, screenWidth / 2, 0, 17);
                graphics.drawImage(selectedButton, screenWidth / 2, menuTop, 17);
                game.highlightFont.drawString(graphics, mainMenuItems[1], screenWidth / 2, menuTop + textOffset, 17);
                // The ten lines fill exactly one page, so drawPagedText draws them all.
                drawPagedText(graphics, pageText, 140, 10, 16);
                graphics.setColor(0x000000);
                graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
                game.highlightFont.drawString(graphics, "Back(*)", softKeyMargin, screenHeight - bottomBarHeight, 20);
                return;

            // Top-score table, drawn only while subState is 0; the bottom bar is drawn in every
            // case.
            case 23:
                if (subState == 0) {
                    if (game.soundState == 0)
                        try {
                            game.player.start();
                        } catch (Exception e) {
                        }
                    graphics.drawImage(menuImage, screenWidth / 2, 0, 17);
                    graphics.drawImage(selectedButton, screenWidth / 2, menuTop, 17);
                    game.highlightFont.drawString(graphics, mainMenuItems[3], screenWidth / 2, menuTop + textOffset, 17);
                    game.textFont.drawString(graphics, "Top 5", 90, 145, 20);
                    game.textFont.drawString(graphics, "Score", screenWidth / 2, 145, 20);
                    // Shows slots 0 to 4 under "Top 5" as rows 25 pixels apart starting at y 165,
                    // each with its text 5 pixels below the rule; the sixth slot is not listed.
                    for (int k = 0; k < topScores.length - 1; k++) {
                        graphics.setColor(0x000000);
                        game.textFont.drawString(graphics, (new StringBuffer()).append(k + 1).toString(), 90, 140 + (k + 1) * 25 + 5, 20);
                        game.textFont.drawString(graphics, (new StringBuffer()).append(topScores[k]).toString(), screenWidth / 2, 140 + (k + 1) * 25 + 5, 20);
                        // The rule runs from x 70 to screenWidth − 70.
                        graphics.drawLine(70, 140 + (k + 1) * 25, (screenWidth - 10) - 60, 140 + (k + 1) * 25);
                    }
                }
                graphics.setColor(0x000000);
                graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
                game.highlightFont.drawString(graphics, "Back(*)", softKeyMargin, screenHeight - bottomBarHeight, 20);
                return;

            // Global scorecard notice; '(#)' opens the global scoreboard in mode 1 and '(*)' goes
            // back to the menu.
            case 24:
                if (game.soundState == 0)
                    try {
                        game.player.start();
                    } catch (Exception e) {
                    }
                pageText = (new String[]{
                    "Retrieval of Global ", "Scorecard will depend on", "carrier networks and ", "handset compatibility"
                });
                graphics.drawImage(menuImage, screenWidth / 2, 0, 17);
                graphics.drawImage(selectedButton, screenWidth / 2, menuTop, 17);
                game.highlightFont.drawString(graphics, mainMenuItems[4], screenWidth / 2, menuTop + textOffset, 17);
                drawPagedText(graphics, pageText, 140, 10, 16);
                graphics.setColor(0x000000);
                graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
                game.highlightFont.drawString(graphics, "Back(*)", softKeyMargin, screenHeight - bottomBarHeight, 20);
                game.highlightFont.drawString(graphics, "Continue(#)", game.screenWidth - softKeyMargin, game.screenHeight - bottomBarHeight, 24);
                return;

            // About page, drawn the same way as the instructions page with its own text.
            case 25:
                if (game.soundState == 0)
                    try {
                        game.player.start();
                    } catch (Exception e) {
                    }
                pageText = (new String[]{
                    "Did you know that Fugu is ", "a fatal delicacy? Now ", "experience the same heart ", "pounding but yet deliciously ", "prepared menu of games ", "@www.gamestudio.example. What ", "are you waiting for? Get ", "Hooked!"
                });
                graphics.drawImage(menuImage, screenWidth / 2, 0, 17);
                graphics.drawImage(selectedButton, screenWidth / 2, menuTop, 17);
                game.highlightFont.drawString(graphics, mainMenuItems[5], screenWidth / 2, menuTop + textOffset, 17);
                drawPagedText(graphics, pageText, 140, 10, 16);
                graphics.setColor(0x000000);
                graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
                game.highlightFont.drawString(graphics, "Back(*)", softKeyMargin, screenHeight - bottomBarHeight, 20);
                return;

            // Exit: the player is closed if sound is on, then the MIDlet destroys itself.
            case 26:
                if (game.soundState == 0)
                    game.player.close();
                game.destroyApp(false);
                game.notifyDestroyed();
                return;

            // Track choice: the preview for levelSelection, a lock over it when it is beyond
            // maxLevel, and blinking arrows beside it.
            case 30:
                if (game.soundState == 0)
                    try {
                        game.player.start();
                    } catch (Exception e) {
                    }
                graphics.drawImage(menuImage, screenWidth / 2, 0, 17);
                game.textFont.drawString(graphics, "Where do you want to race?", screenWidth / 2, menuTop + textOffset, 17);
                graphics.drawImage(trackImages[levelSelection], screenWidth / 2, 120, 17);
                // The lock is centred on the preview, whose top is at y 120.
                if (levelSelection > maxLevel)
                    graphics.drawImage(lockImage, screenWidth / 2, 120 + trackImages[0].getHeight() / 2, 3);
                // Arrows sit 10 pixels outside the preview's edges, centred on it vertically;
                // image 0's size stands for every track.
                graphics.drawImage(arrowLeftImages[arrowFrame], (screenWidth / 2 - trackImages[0].getWidth() / 2) - 10, 120 + trackImages[0].getHeight() / 2, 10);
                graphics.drawImage(arrowRightImages[arrowFrame], screenWidth / 2 + trackImages[0].getWidth() / 2 + 10, 120 + trackImages[0].getHeight() / 2, 6);
                // Starting from tick 1, the counter reaches 10 after nine paints, and the tenth
                // paint resets it and flips the frame, so the arrows change every ten paints.
                if (tick < 10)
                    tick++;
                else {
                    tick = 1;
                    if (arrowFrame == 0)
                        arrowFrame = 1;
                    else
                        arrowFrame = 0;
                }
                graphics.setColor(0x000000);
                graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
                game.highlightFont.drawString(graphics, "Back(*)", softKeyMargin, screenHeight - bottomBarHeight, 20);
                game.highlightFont.drawString(graphics, "Next(#)", screenWidth - softKeyMargin, screenHeight - bottomBarHeight, 24);
                return;

            // Pause menu, laid out like the main menu from pauseMenuItems.
            case 100:
                if (game.soundState == 0)
                    try {
                        game.player.start();
                    } catch (Exception e) {
                    }
                graphics.drawImage(menuImage, screenWidth / 2, 0, 17);
                for (int l = 0; l < pauseMenuItems.length; l++)

                    if (l != pauseSelection) {
                        graphics.drawImage(buttonImage, screenWidth / 2, menuTop + l * menuSpacing, 17);
                        game.textFont.drawString(graphics, pauseMenuItems[l], screenWidth / 2, menuTop + l * menuSpacing + textOffset, 17);
                    } else {
                        graphics.drawImage(selectedButton, screenWidth / 2, menuTop + l * menuSpacing, 17);
                        game.highlightFont.drawString(graphics, pauseMenuItems[l], screenWidth / 2, menuTop + l * menuSpacing + textOffset, 17);
                    }

                return;

            // Sound prompt. '(*)' goes through selectItem to the intro with sound on; '(#)' marks
            // sound off and goes to the intro.
            case 101:
                graphics.setColor(0xffffff);
                // Only the top 320 pixels are cleared, and the sound image is centred on the full
                // screen height.
                graphics.fillRect(0, 0, screenWidth, 320);
                graphics.drawImage(soundImage, screenWidth / 2, screenHeight / 2, 3);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
                game.highlightFont.drawString(graphics, "Yes(*)", softKeyMargin, screenHeight - bottomBarHeight, 20);
                game.highlightFont.drawString(graphics, "No(#)", screenWidth - softKeyMargin, screenHeight - bottomBarHeight, 24);
                return;

            // Starts a fresh race: the score is reset, and the race is put in state 19.
            case 7778:
                // The loading message is drawn before the race takes the display.
                drawLoading(graphics);
                game.race.score = 0;
                game.race.state = 19;
                subState = 2;
                game.display.setCurrent(game.race);
                return;

            // Resumes the race by putting it in state 17 and making it current, without resetting
            // the score.
            case 7780:
                game.race.state = 17;
                subState = 2;
                game.display.setCurrent(game.race);
                break;

            // Swaps the intro images for the menu set, then shows the main menu on the next paint.
            case 11112:
                releaseImages();
                loadImages();
                TitansOfTheTrack.state = 2;
                return;
        }
    }

    /**
     * Draws three one-pixel rectangles, each one pixel further out, around an image whose top-left
     * is x,y. For a 40×60 image they start at x−5, x−6 and x−7 with widths 50, 52 and 54.
     */
    private static void drawHighlight(Graphics graphics, Image image, int x, int y, int anchor) {
        graphics.setColor(0xffc40a);
        for (int l = 0; l < 3; l++)
            graphics.drawRect(x - 5 - l, y - 5 - l, image.getWidth() + 10 + (l << 1), image.getHeight() + 10 + (l << 1));

    }

    /**
     * Sorts the six scores in descending order with a bubble sort that stops after a pass with no
     * swaps, then stores names, scores and the unlocked level as a single string. Each name moves
     * with its score.
     */
    public final void saveScores() {
        // Each pass sinks the lowest remaining score to the end. For 500, 300, 0, 0, 0, 800, the
        // 800 rises one slot per pass and reaches the front on pass five; pass six makes no swap.
        for (int i = 0; i < topScores.length; i++) {
            swapCount = 0;
            for (int j = 0; j < (topScores.length - i) - 1; j++)
                if (topScores[j] < topScores[j + 1]) {
                    swapTemp = topScores[j];
                    topScores[j] = topScores[j + 1];
                    topScores[j + 1] = swapTemp;
                    String name = scoreNames[j];
                    scoreNames[j] = scoreNames[j + 1];
                    scoreNames[j + 1] = name;
                    swapCount++;
                }

            // A pass without swaps means the order is final, so the remaining passes are skipped.
            if (swapCount == 0) {
                break;
            }
        }

        // Each name and score pair is joined with its own separator characters, and the pairs
        // follow one another in sorted order.
        scoreData = (new StringBuffer(String.valueOf(scoreNames[0]))).append("@").append(topScores[0]).append("/").append(scoreNames[1]).append("*").append(topScores[1]).append("~").append(scoreNames[2]).append("^").append(topScores[2]).append("(").append(scoreNames[3]).append(")").append(topScores[3]).append("!").append(scoreNames[4]).append("#").append(topScores[4]).append("%").append(scoreNames[5]).append("&").append(topScores[5]).toString();
        // The unlocked level is stored on the game as well, and is appended after a '$'.
        game.levelData = (new StringBuffer("::::::lv")).append(maxLevel).toString();
        scoreData = (new StringBuffer(String.valueOf(scoreData))).append("$").append(game.levelData).toString();
        // The whole table is saved as a single string on every call.
        ScoreStore.save(scoreData);
    }

    // maps a touch on the on-screen keypad to the matching key code
    public final void pointerPressed(int x, int y) {
        // Only touches in the band starting at y = screenHeight are considered, and only while no
        // key is already held.
        if (Bounds.contains(x, y, 0, screenHeight, screenWidth, screenHeight) && !keyHeld)

            if (Bounds.contains(x, y, keyX[7], keyY[7], keyWidth[7], 70)) {
                keyCode = KEY_NUM0;
                keyHeld = true;
                pressedIndex = 7;
            } else if (Bounds.contains(x, y, keyX[8], keyY[8], keyWidth[8], 70)) {
                keyCode = KEY_NUM1;
                keyHeld = true;
                pressedIndex = 8;
            } else if (Bounds.contains(x, y, keyX[9], keyY[9], keyWidth[9], 70)) {
                keyCode = KEY_NUM2;
                keyHeld = true;
                pressedIndex = 9;
            } else if (Bounds.contains(x, y, keyX[10], keyY[10], keyWidth[10], 70)) {
                keyCode = KEY_NUM3;
                keyHeld = true;
                pressedIndex = 10;
            } else if (Bounds.contains(x, y, keyX[11], keyY[11], keyWidth[11], 70)) {
                keyCode = KEY_NUM4;
                keyHeld = true;
                pressedIndex = 11;
            } else if (Bounds.contains(x, y, keyX[12], keyY[12], keyWidth[12], 70)) {
                keyCode = KEY_NUM5;
                keyHeld = true;
                pressedIndex = 12;
            } else if (Bounds.contains(x, y, keyX[13], keyY[13], keyWidth[13], 70)) {
                keyCode = KEY_NUM6;
                keyHeld = true;
                pressedIndex = 13;
            } else if (Bounds.contains(x, y, keyX[14], keyY[14], keyWidth[14], 70)) {
                keyCode = KEY_NUM7;
                keyHeld = true;
                pressedIndex = 14;
            } else if (Bounds.contains(x, y, keyX[15], keyY[15], keyWidth[15], 70)) {
                keyCode = KEY_NUM8;
                keyHeld = true;
                pressedIndex = 15;
            } else if (Bounds.contains(x, y, keyX[16], keyY[16], keyWidth[16], 70)) {
                keyCode = KEY_NUM9;
                keyHeld = true;
                pressedIndex = 16;
            } else if (Bounds.contains(x, y, keyX[0], keyY[0], keyWidth[0], 70)) {
                keyCode = KEY_STAR;
                keyHeld = true;
                pressedIndex = 0;
            } else if (Bounds.contains(x, y, keyX[2], keyY[2], keyWidth[2], 70)) {
                keyCode = KEY_POUND;
                keyHeld = true;
                pressedIndex = 2;
            } else if (Bounds.contains(x, y, keyX[3], keyY[3], keyWidth[3], 70)) {
                // The second row gives the game action constants LEFT, UP, DOWN and RIGHT, which
                // keyPressed's switch matches directly.
                keyCode = LEFT;
                keyHeld = true;
                pressedIndex = 3;
            } else if (Bounds.contains(x, y, keyX[4], keyY[4], keyWidth[4], 70)) {
                keyCode = UP;
                keyHeld = true;
                pressedIndex = 4;
            } else if (Bounds.contains(x, y, keyX[5], keyY[5], keyWidth[5], 70)) {
                keyCode = DOWN;
                keyHeld = true;
                pressedIndex = 5;
            } else if (Bounds.contains(x, y, keyX[6], keyY[6], keyWidth[6], 70)) {
                keyCode = RIGHT;
                keyHeld = true;
                pressedIndex = 6;
            } else if (Bounds.contains(x, y, keyX[1], keyY[1], keyWidth[1], 70)) {
                keyCode = FIRE;
                keyHeld = true;
                pressedIndex = 1;
            }
    }

    /**
     * Sends the touched key as a full press and release. A touch that hit no key sends nothing.
     */
    public final void pointerReleased(int x, int y) {
        // Replays the key through keyPressed, then keyReleased, on release, so a touch acts only
        // once it ends.
        if (!keyHeld)
            return;
        keyHeld = false;
        keyPressed(keyCode);
        keyReleased(keyCode);
    }

    /**
     * Handles both hardware keys and keys replayed from the touch keypad. Arrows and 2, 4, 6 and 8
     * move the selection on the current screen, 5 and fire select, and the '*' and '#' groups in
     * the default branch act as the bottom-bar commands.
     */
    public final void keyPressed(int code) {
        switch (code) {
            case KEY_NUM2:
            case UP:
                // Wraps upward: from item 0 it goes to 0 + 6, the last of the seven items.
                if (TitansOfTheTrack.state == 2) {
                    mainSelection = mainSelection > 0 ? mainSelection - 1 : mainSelection + (mainMenuItems.length - 1);
                    return;
                }
                // On the instructions screen, up lowers helpIndex to no less than 0; at 0 the key
                // does nothing.
                if (TitansOfTheTrack.state == 21) {
                    if (helpIndex > 0) {
                        helpIndex--;
                        return;
                    }
                    break;
                }
                if (TitansOfTheTrack.state == 100) {
                    pauseSelection = pauseSelection > 0 ? pauseSelection - 1 : pauseSelection + (pauseMenuItems.length - 1);
                    return;
                }
                if (TitansOfTheTrack.state == 20) {
                    // Up and down swap rows in the two-by-two grid, so from either row they reach
                    // the other: 0↔2 and 1↔3.
                    switch (playerSelection) {
                        case 0:
                            playerSelection = 2;
                            break;
                        case 1:
                            playerSelection = 3;
                            break;
                        case 2:
                            playerSelection = 0;
                            break;
                        case 3:
                            playerSelection = 1;
                            break;
                    }
                    return;
                }
                break;

            case KEY_NUM4:
            case LEFT:
                if (TitansOfTheTrack.state == 30) {
                    // Moving left from track 0 wraps to maxLevel, so the left key never lands on a
                    // locked track.
                    levelSelection = levelSelection > 0 ? levelSelection - 1 : levelSelection + maxLevel;
                    return;
                }
                if (TitansOfTheTrack.state == 20) {
                    // Left and right swap columns in the grid: 0↔1 and 2↔3.
                    switch (playerSelection) {
                        case 0:
                            playerSelection = 1;
                            break;
                        case 1:
                            playerSelection = 0;
                            break;

                        case 2:
                            playerSelection = 3;
                            break;

                        case 3:
                            playerSelection = 2;
                            break;
                    }
                    return;
                }
                break;

            case KEY_NUM6:
            case RIGHT:
                if (TitansOfTheTrack.state == 30) {
                    // Moving right goes through all three tracks, locked ones included, and wraps
                    // from 2 to 0.
                    levelSelection = levelSelection < levelNames.length - 1 ? levelSelection + 1 : 0;
                    return;
                }
                if (TitansOfTheTrack.state == 20) {
                    switch (playerSelection) {
                        case 0:
                            playerSelection = 1;
                            break;
                        case 1:
                            playerSelection = 0;
                            break;
                        case 2:
                            playerSelection = 3;
                            break;
                        case 3:
                            playerSelection = 2;
                            break;
                    }
                    return;
                }
                break;

            case KEY_NUM8:
            case DOWN:
                if (TitansOfTheTrack.state == 2) {
                    // Wraps downward from the last item back to 0.
                    mainSelection = mainSelection < mainMenuItems.length - 1 ? mainSelection + 1 : 0;
                    return;
                }
                if (TitansOfTheTrack.state == 21) {
                    if (helpIndex < 1) {
                        helpIndex++;
                        return;
                    }
                    break;
                }
                if (TitansOfTheTrack.state == 100) {
                    pauseSelection = pauseSelection < pauseMenuItems.length - 1 ? pauseSelection + 1 : 0;
                    return;
                }
                if (TitansOfTheTrack.state == 20) {
                    switch (playerSelection) {
                        case 0:
                            playerSelection = 2;
                            break;
                        case 1:
                            playerSelection = 3;
                            break;
                        case 2:
                            playerSelection = 0;
                            break;
                        case 3:
                            playerSelection = 1;
                            break;
                    }
                    return;
                }
                break;

            // Fire and 5 act on the current screen through selectItem.
            case FIRE:
            case KEY_NUM5:
                selectItem();
                return;

            default:
                // The codes tested here and KEY_STAR trigger the '(*)' command. On most screens
                // that is selectItem; on the submit, player and track screens it is handled here.
                if (code == -21 || code == KEY_STAR || code == 21 || code == -6) {
                    if (TitansOfTheTrack.state != 10 && TitansOfTheTrack.state != 20 && TitansOfTheTrack.state != 30)
                        selectItem();
                    else if (TitansOfTheTrack.state == 30) {
                        playerSelection = 0;
                        TitansOfTheTrack.state = 20;
                    } else if (TitansOfTheTrack.state == 20) {
                        mainSelection = 0;
                        TitansOfTheTrack.state = 2;
                    } else if (TitansOfTheTrack.state == 10) {
                        // The submission itself happens later, in state 18, after the name form
                        // returns.
                        pendingSubmit = true;
                        game.display.setCurrent(game.nameForm);
                    }
                }
                // The codes tested here and KEY_POUND trigger the '(#)' command for the screens
                // that show one.
                if (code == -22 || code == KEY_POUND || code == 22 || code == -7)
                    if (TitansOfTheTrack.state == 101) {
                        mainMenuItems[2] = "Sound Off";
                        game.soundState = 1;
                        TitansOfTheTrack.state = 1;
                    } else if (TitansOfTheTrack.state == 9)
                        TitansOfTheTrack.state = 7778;
                    else if (TitansOfTheTrack.state == 10) {
                        TitansOfTheTrack.state = 2;
                        pendingSubmit = false;
                    } else if (TitansOfTheTrack.state == 20) {
                        game.race.selectedRunner = playerSelection;
                        levelSelection = 0;
                        TitansOfTheTrack.state = 30;
                    } else if (TitansOfTheTrack.state == 30 && levelSelection <= maxLevel) {
                        game.race.level = levelSelection;
                        TitansOfTheTrack.state = 7778;
                    } else if (TitansOfTheTrack.state == 24) {
                        mainSelection = 0;
                        TitansOfTheTrack.state = 2;
                        game.globalScoreboard.mode = 1;
                        subState = 3;
                        game.display.setCurrent(game.globalScoreboard);
                    }
                break;
        }
    }

    /**
     * Acts on the current screen: info pages and the submit prompt return to the main menu, the
     * score card opens the submit prompt, the intro loads the menu, and the sound prompt opens the
     * intro. The menus, player choice and track choice act on their selections.
     */
    private void selectItem() {
        if (TitansOfTheTrack.state == 23 || TitansOfTheTrack.state == 21 || TitansOfTheTrack.state == 24 || TitansOfTheTrack.state == 25 || TitansOfTheTrack.state == 10) {
            mainSelection = 0;
            TitansOfTheTrack.state = 2;
        } else if (TitansOfTheTrack.state == 9)
            TitansOfTheTrack.state = 10;
        else if (TitansOfTheTrack.state == 1)
            TitansOfTheTrack.state = 11112;
        else if (TitansOfTheTrack.state == 101)
            TitansOfTheTrack.state = 1;
        else if (TitansOfTheTrack.state == 2) {
            // Item 0 starts a game or continues one, depending on its label; item 2 toggles sound.
            // Any other item i opens state i + 20, for example 3 gives the top-score table, state
            // 23.
            if (mainSelection == 0) {
                // A new game resets the arrow blink and the runner choice before the player screen
                // opens.
                if (mainMenuItems[0].equals("Start Game") && mainSelection == 0) {
                    arrowFrame = 0;
                    tick = 1;
                    playerSelection = 0;
                    TitansOfTheTrack.state = 20;
                } else if (mainMenuItems[0].equals("Continue") && mainSelection == 0) {
                    TitansOfTheTrack.state = 7780;
                }
            } else if (mainSelection == 2) {
                // Sound on is soundState 0, and the label and the player are switched together.
                // Player exceptions are swallowed.
                if (mainMenuItems[2].equals("Sound On")) {
                    mainMenuItems[2] = "Sound Off";
                    game.soundState = 1;
                    try {
                        game.player.stop();
                    } catch (Exception e) {
                    }
                } else if (mainMenuItems[2].equals("Sound Off")) {
                    mainMenuItems[2] = "Sound On";
                    game.soundState = 0;
                    try {
                        game.player.start();
                    } catch (Exception e) {
                    }
                }
            } else
                TitansOfTheTrack.state = mainSelection + 20;
        } else if (TitansOfTheTrack.state == 100) {
            // Pause items: 0 resumes the race, 1 starts a new game at player choice, 2 goes to the
            // main menu, and 3 exits through state 26.
            switch (pauseSelection) {
                case 0:
                    TitansOfTheTrack.state = 7780;
                    break;
                case 1:
                    arrowFrame = 0;
                    tick = 1;
                    playerSelection = 0;
                    TitansOfTheTrack.state = 20;
                    game.display.setCurrent(game.canvas);
                    break;
                case 2:
                    mainSelection = 0;
                    TitansOfTheTrack.state = 2;
                    game.display.setCurrent(game.canvas);
                    break;
                case 3:
                    TitansOfTheTrack.state = 26;
                    break;
            }
        } else if (TitansOfTheTrack.state == 20) {
            // Storing the runner on the race and resetting levelSelection keeps the track screen
            // starting at track 0.
            game.race.selectedRunner = playerSelection;
            levelSelection = 0;
            TitansOfTheTrack.state = 30;
        } else if (TitansOfTheTrack.state == 30 && levelSelection <= maxLevel) {
            // The chosen track is stored on the race before state 7778 starts it.
            game.race.level = levelSelection;
            TitansOfTheTrack.state = 7778;
        }
        // Reset on every selection, so the next text screen opens at its first page.
        page = 0;
    }

    /**
     * Full black screen with a centred "Loading..." message, drawn before each slow transition.
     */
    private void drawLoading(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        game.highlightFont.drawString(graphics, "Loading...", screenWidth / 2, screenHeight / 2, 17);
    }

    // draws up to ten lines of the current page, 16 pixels apart
    private void drawPagedText(Graphics graphics, String lines[], int top, int pageSize, int lineHeight) {
        // Page count is the line count divided by 10, rounded up; 10 lines give 1 page and 11 give
        // 2.
        if (lines.length % 10 == 0)
            pageCount = lines.length / 10;
        else
            pageCount = lines.length / 10 + 1;
        // Page is clamped to 1..pageCount; the shown callers always pass at least one line, which
        // keeps pageCount at 1 or more.
        if (page < 1)
            page = 1;
        if (page > pageCount)
            page = pageCount;
        // Page p covers indexes 10(p−1) to 10p−1.
        for (int line = page * 10 - 10; line < page * 10; line++) {
            game.textFont.drawString(graphics, lines[line], screenWidth / 2, top + (line - page * 10 + 10 << 4), 17);
            // Setting the index to 100 ends the loop after the last line when the page is not
            // full, for example after index 4 of a five-line text.
            if (line == lines.length - 1)
                line = 100;
        }

    }
}
