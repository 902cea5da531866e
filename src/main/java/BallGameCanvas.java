/*
 * Runs a lines-style ball game on a grid: the player moves a ball along an empty orthogonal path,
 * and a run of one kind at least gameProps[7] long, in any of four directions, is cleared and
 * scored. keyPressed drives play, and the fire key goes through selectCell or moveSelected.
 * moveSelected checks reachability with hasPath, then placeBall clears any lines and advanceTurn
 * drops the previewed nextBalls unless a line was scored. The board, preview and counters are
 * shared fields read by paintScreen and drawPanel, and filledCells reaching cellCount ends the
 * game. High scores and a resumable save are kept as byte records in RMS.
 */
import game.core.GameScreen;
import game.core.GameUtils;
import game.core.MIDletGame;
import game.core.ScreenPainter;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BallGameCanvas extends GameScreen {

	/**
	 * Flag to prevent refilling when a move clears balls.
	 */
	private boolean suppressRefill = false;

	/**
	 * Previewed kinds for the next refill, one per ball dropped each turn (gameProps[6] of them),
	 * each from 1 to ballKinds; drawPanel shows them and placeNextBalls places them.
	 */
	private byte[] nextBalls;

	/** Image for marking current cell under cursor. */
	private Image selectionImage;

	/** Array of 8 balls: 0=none, 1 to 7=colors. */
	private Image[] ballImages;

	/** Number of non-empty (cells) in the board. */
	private int filledCells;

	/**
	 * Board columns times rows; it sizes board and visited, and filledCells reaching it means the
	 * board is full.
	 */
	private int cellCount;

	/** Work stack used by the path search. */
	byte[] stackX;

	/**
	 * Paired with stackX, so entry k of both arrays is one cell; each cell is expanded once with
	 * at most four pushes, plus four seeds, which fits within 8 * cellCount.
	 */
	byte[] stackY;

	/** Board game properties. */
	byte[] gameProps;

	/**
	 * Board value of a cell with no ball; ball kinds run from 1 up and index ballImages directly.
	 */
	private final static byte emptyCell = 0;

	private final static byte valueOne = 1;

	private final static byte valueTwo = 2;

	private final static byte valueThree = 3;

	private final static byte valueFour = 4;

	private final static byte valueFive = 5;

	private final static byte valueSix = 6;

	private final static byte valueSeven = 7;

	/** The game board representation. */
	private byte[] board;

	/**
	 * Width of one digit image, used to space the preview balls in the panel.
	 */
	private int digitWidth;

	/** Cursor X/Y cell number. */
	private int cursorX;

	private int cursorY;

	/** Selected X/Y cell number. */
	private int selectedX;

	private int selectedY;

	/** Is anything selected. */
	private int selectionState = nothingSelected;

	/** Select mode. */
	private final static int ballSelected = 1;

	/** Select mode, to select anything. */
	private final static int nothingSelected = 2;

	private final static int modeThree = 3;

	/**
	 * Points of the current game, stored in two bytes by saveGame and updateHighScore.
	 */
	private int score;

	/** Width and height of ball image. */
	private int ballWidth, ballHeight;

	/** X/Y offset of the drawn board. */
	private int boardOffsetX, boardOffsetY;

	/**
	 * Visited table, used in check for checking possible ball movement path.
	 */
	private boolean[] visited;

	/** Number images. */
	public static Image[] digitImages;

	/**
	 * Shown centred once the game is over.
	 */
	private Image backgroundImage = Image.createImage("/background.png");

	/**
	 * RMS record of 8 bytes: a two-byte score for each of the levels 4 to 7, in that order.
	 */
	public static final String HI_SCORE_KEY = "hiScore";

	/** Save game key. */
	public static final String SAVE_KEY = "save";

	/** Selected level (number of ball kinds). */
	private byte level;

	/** Number of ball kinds in the current game. */
	private byte ballKinds;

	/** Height of panel. */
	private int panelHeight;

	/** BallGameCanvas constructor. */
	public BallGameCanvas(MIDletGame midlet) throws Exception {
		super(midlet);

		// Indexes of gameProps as used below: [0] base points per line, [1] points per ball beyond
		// the minimum, [2] inset of the cursor frame, [3] default level, [4] and [5] board columns
		// and rows, [6] balls dropped per turn, [7] minimum line length.
		gameProps = readResource("game.properties");
		cellCount = gameProps[4] * gameProps[5];
		selectionImage = Image.createImage("/selectionImage.png");
		// Eight images: index 0 draws an empty cell and 1 to 7 the ball kinds.
		ballImages = GameUtils.loadImages("/ballImages.png", 8, true);
		// Nineteen images: 0 to 9 are digits, 10 and 11 are drawn before the score and before the
		// preview, and 12 to 18 show preview kinds 1 to 7.
		digitImages = GameUtils.loadImages("/cyfry.png", 19, true);
		ballWidth = ballImages[0].getWidth();
		ballHeight = ballImages[0].getHeight();

		GameUtils.setOptionMask(GameUtils.vibrationFlag | GameUtils.soundFlag);

		panelHeight = digitImages[0].getHeight() + 1;
		digitWidth = digitImages[0].getWidth();

		// Centres the board; a 176-pixel screen with 9 columns of 16 pixels gives (176 - 144) / 2
		// = 16. Vertically the panel height is left out before centring.
		boardOffsetX = (getWidth() - gameProps[4] * ballWidth) / 2;
		boardOffsetY = (getHeight() - panelHeight - gameProps[5] * ballHeight)
				/ 2;

		ScreenPainter.setScreenSize(getWidth(), getHeight());
		// paint hands all drawing to ScreenPainter, which is pointed at this screen here.
		ScreenPainter.setScreen(this);

		stackX = new byte[8 * cellCount];
		stackY = new byte[8 * cellCount];

		level = gameProps[3];
		// The level setting becomes ballKinds again at each startNewGame.
		ballKinds = level;
	}

	private byte[] readResource(String resourcename) throws Exception {
		InputStream is = getClass().getResourceAsStream(resourcename);

		// first byte holds the length of the data
		byte[] data = new byte[is.read()];
		new DataInputStream(is).readFully(data);
		is.close();
		return data;
	}

	/**
	 * Only stored; the running game keeps its ballKinds until startNewGame copies the level.
	 */
	public void setLevel(int theLevel) {
		level = (byte) theLevel;
	}

	public void keyPressed(int keyCode) {

		// Soft keys (-6, -7) open the menu during play (state 10) unless one of them is the fire
		// key; this is checked before the base class handles the key.
		if ((keyCode == -6 || keyCode == -7)
				&& keyCode != fireKey && gameState == 10) {
			actionHandler.showMenu();
		}

		super.keyPressed(keyCode);

		// After game over (state 30) the same keys start a new game, checked after
		// super.keyPressed has run.
		if ((keyCode == -6 || keyCode == -7)
				&& keyCode != fireKey && gameState == 30) {
			startNewGame();
		}

		if (gameState != 10)
			return;

		try {
			int gameAction = getGameAction(keyCode);

			// Arrows or keypad 2/4/6/8 move the cursor, fire or 5 selects or moves, and 1/3/7/9
			// move diagonally.
			if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
				cursorX--;
			} else if (gameAction == Canvas.RIGHT
					|| keyCode == Canvas.KEY_NUM6) {
				cursorX++;
			} else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
				cursorY--;
			} else if (gameAction == Canvas.DOWN
					|| keyCode == Canvas.KEY_NUM8) {
				cursorY++;
			} else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				if (selectionState == nothingSelected)
					selectCell();
				else
					moveSelected();

			}
			else if(keyCode == Canvas.KEY_NUM1) { //diagonale
					cursorY--;
					cursorX--;
			}
			else if(keyCode == Canvas.KEY_NUM7) {
					cursorY++;
					cursorX--;
			}
			else if(keyCode == Canvas.KEY_NUM3) {
					cursorY--;
					cursorX++;
			}
			else if(keyCode == Canvas.KEY_NUM9) {
					cursorY++;
					cursorX++;
			}				
				
				// The cursor wraps: stepping left from column 0 lands on the last column, and a
				// diagonal step wraps each axis on its own.
				if (cursorX < 0)
					cursorX = gameProps[4] - 1;
				else if (cursorX >= gameProps[4])
					cursorX = 0;

				if (cursorY < 0)
					cursorY = gameProps[5] - 1;
				else if (cursorY >= gameProps[5])
					cursorY = 0;

				// A full board ends the game here and skips the repaint.
				if (filledCells >= cellCount) {
					endGame();
					return;
				}

			repaint(0, 0, getWidth(), getHeight());
		} catch (Exception ex) {
			GameUtils.reportErrorAt(ex, "keyPressed");
		}
	}

	public boolean isRunning() {
		// False only in the game-over state 30.
		return gameState != 30;
	}

	private void signalError() {
		GameUtils.playSound(700, 200);

	}

	/**
	 * Picks up the ball under the cursor; on an empty cell it only beeps and keeps any earlier
	 * selection.
	 */
	private void selectCell() {
		if (getBall(cursorX, cursorY) == emptyCell) {
			// error
			signalError();
		} else {
			selectionState = ballSelected;
			selectedX = cursorX;
			selectedY = cursorY;
		}
	}

	private void moveSelected() {
		// in this function is not selected a cell, but an empty to move to
		// check is cursor on an empty cell
		if (getBall(cursorX, cursorY) != emptyCell) {
			// Fire on another ball switches the selection to it instead of moving.
			selectCell();
		} else {
			// hasPath reads visited, so it is reset before every search.
			clearVisited();
			if (hasPath((byte) cursorX, (byte) cursorY) == false) {
				signalError();
			} else {
				byte ball = getBall(selectedX, selectedY);
				setBall(selectedX, selectedY, emptyCell);
				// Lifting the ball uncounts it; placeBall counts it again at the target.
				filledCells--;
				placeBall(cursorX, cursorY, ball);
				selectionState = nothingSelected;
				advanceTurn();
			}
		}
	}

	/**
	 * A turn that scored no line drops the previewed balls and rolls a new preview; a scoring turn
	 * gives another move with no new balls.
	 */
	private void advanceTurn() {
		if (!suppressRefill) {
			placeNextBalls();
			rollNextBalls();
		}
		// Cleared after the refill too: lines that the new balls complete earn no turn.
		suppressRefill = false;
	}

	/**
	 * Depth-first search from the target outward over empty cells, using the stackX/stackY stack,
	 * that succeeds when it pops the selected cell. The selected cell holds a ball, so it is
	 * tested before the emptiness check, and any other occupied cell is dropped. Only orthogonal
	 * steps are followed.
	 */
	private boolean hasPath(byte targetX, byte targetY) {
		int stackTop = -1;
		byte currentUnitX = -88;
		byte currentUnitY = -88;

		try {

			int lastX = gameProps[4] - 1;
			int lastY = gameProps[5] - 1;

			// Seeds the stack with the target's in-board neighbours; the target itself is not
			// marked, so it may be pushed again and expanded once like any empty cell.
			if (targetX < lastX) {
				stackTop++;
				stackX[stackTop] = (byte) (targetX + 1);
				stackY[stackTop] = targetY;
			}
			if (targetX > 0) {
				stackTop++;
				stackX[stackTop] = (byte) (targetX - 1);
				stackY[stackTop] = targetY;
			}
			if (targetY < lastY) {
				stackTop++;
				stackX[stackTop] = targetX;
				stackY[stackTop] = (byte) (targetY + 1);
			}
			if (targetY > 0) {
				stackTop++;
				stackX[stackTop] = targetX;
				stackY[stackTop] = (byte) (targetY - 1);
			}

			while (stackTop != -1) {
				currentUnitX = stackX[stackTop];
				currentUnitY = stackY[stackTop];
				stackTop--;

				if (currentUnitX == selectedX && currentUnitY == selectedY) {
					// found path
					return true;
				}
				// Marking each cell as it is expanded keeps it from being expanded twice, which
				// bounds the stack.
				if (visited[currentUnitX + currentUnitY * gameProps[4]] == false) {
					if (getBall(currentUnitX, currentUnitY) == emptyCell) {
						visited[currentUnitX + currentUnitY * gameProps[4]] = true;
						if (currentUnitX < lastX) {
							stackTop++;
							stackX[stackTop] = (byte) (currentUnitX + 1);
							stackY[stackTop] = currentUnitY;
						}
						if (currentUnitX > 0) {
							stackTop++;
							stackX[stackTop] = (byte) (currentUnitX - 1);
							stackY[stackTop] = currentUnitY;
						}
						if (currentUnitY < lastY) {
							stackTop++;
							stackX[stackTop] = currentUnitX;
							stackY[stackTop] = (byte) (currentUnitY + 1);
						}
						if (currentUnitY > 0) {
							stackTop++;
							stackX[stackTop] = currentUnitX;
							stackY[stackTop] = (byte) (currentUnitY - 1);
						}
					}
				}
			}
			return false;
		} catch (Exception e) {

			GameUtils.reportErrorAt(e,"czyJestDroga stackTop=" + stackTop + " x="
									+ currentUnitX + "y=" + currentUnitY);
		}
		return false;
	}

	public void startNewGame() {
		super.startNewGame();

		// A board exists only after an earlier game, whose score is recorded before it is reset.
		if (board != null)
			updateHighScore(score);

		ballKinds = level;
		score = 0;
		selectionState = nothingSelected;
		suppressRefill = false;
		board = new byte[cellCount];
		visited = new boolean[cellCount];
		nextBalls = new byte[gameProps[6]];
		// The preview is rolled first so advanceTurn has balls to drop on the empty board;
		// advanceTurn then rolls the preview the player sees.
		rollNextBalls();
		filledCells = 0;
		advanceTurn();
	}

	private void placeNextBalls() {
		placeMarker:
		for(int i = 0;i < nextBalls.length; i++)
			for(;;) {
				// Random cells are drawn until an empty one turns up; placeBall may clear a line
				// at once, and the labelled continue moves on to the next preview ball.
				int x = GameUtils.nextRandom() % gameProps[4];
				int y = GameUtils.nextRandom() % gameProps[5];
				if(getBall(x, y) == emptyCell) {					
					placeBall(x,y,nextBalls[i]);
					if(filledCells>=cellCount){
						endGame();
						return;
					}
					continue placeMarker;
				} else
					// brak miejsca
				if(filledCells >= cellCount) {
					endGame();
					return;
				}
			}
		repaint(0,0,getWidth(),getHeight());
	}	

	private void endGame() {
		// The switch from state 10 to 30 keeps this running once per game; a new record gets the
		// congratulating text.
		if (gameState == 10) {
			gameState = 30;
			boolean highScore = updateHighScore(score);
			StringBuffer title = new StringBuffer();
			if (highScore)
				title.append(GameUtils.localize("gratulacje1"))
						.append(score).append(GameUtils.localize("punktow"));
			else
				title.append(GameUtils.localize("koniecGry"))
						.append(score)
						.append(GameUtils.localize("punktow"))
						.append(GameUtils.localize("tryAgain"));

			GameUtils.showAlert(title.toString(),
					GameUtils.localize("koniecGryTytul"));
		}
	}

	private boolean updateHighScore(int score) {
		System.out.println("updating for score..." + score);

		byte[] scores = null;
		try {
			// update tables only if a better score has been achieved
			scores = GameUtils.loadBytesFromRms(HI_SCORE_KEY);

			int oldScore = 0;

			// A record of any other size is replaced by four zero scores, and the new score is
			// compared against 0.
			if (scores.length != 8) {
				// 2 bytes for each of the 4 levels
				scores = new byte[8];
				for (int i = 0; i < 4; i++)
					writeScore(scores, i * 2, (short) 0);
				GameUtils.saveBytesToRms(HI_SCORE_KEY, scores);
			} else {
				// Levels 4 to 7 use the byte pairs at offsets 0, 2, 4 and 6, so level 5 reads
				// offset 2.
				oldScore = readScore(scores, 2 * (ballKinds - 4));
			}

			// Returns true only when the stored best is beaten; a tie keeps the old record.
			if (oldScore < score) {
				writeScore(scores, 2 * (ballKinds - 4), (short) score);
				GameUtils.saveBytesToRms(HI_SCORE_KEY, scores);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			GameUtils.reportErrorAt(e, "updateHiScore score="
					+ score
					+ " bytes="
					+ (scores == null ? "" : "" + scores.length)
					+ " balltypesinCurrentGame="
					+ ballKinds);
		}
		return false;
	}

	private void clearVisited() {
		for (int i = 0; i < cellCount; i++)
			visited[i] = false;
	}

	private void setBall(int x, int y, byte type) {

		try {
			// Cells are stored row by row at x + y * columns.
			board[x + y * gameProps[4]] = type;
		} catch (Exception e) {
			GameUtils.reportErrorAt(e, "x=" + x + " y=" + y + " type="
					+ type);
		}

	}

	private byte getBall(int x, int y) {

		byte ball = 0;
		try {
			// An index outside the array is reported and 0, the empty value, is returned.
			ball = board[x + y * gameProps[4]];
		} catch (Exception e) {
			GameUtils.reportErrorAt(e, "x=" + x + " y=" + y);
		}

		return ball;
	}

	private void rollNextBalls() {
		for (int i = 0; i < nextBalls.length; i++)
			nextBalls[i] = (byte) (GameUtils.nextRandom() % ballKinds + 1);
	}

	public final static void drawNumber(Graphics g, int number, int x, int y) {
		// Splits the number into digits, lowest first, on a small stack and draws them reversed:
		// 305 pushes 5, 0, 3 and draws 3, 0, 5, each one digit width plus 1 pixel apart.
		int distance = digitImages[0].getWidth() + 1;
		int tos = 0;
		int[] stack = new int[20]; // no more than 20 digits...
		do {
			stack[tos] = number % 10;
			number /= 10;
			tos++;
		} while (number != 0);

		for (int i = 0; i < tos; i++) {
			g.drawImage(digitImages[stack[tos - 1 - i]], x + i * distance, y,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	public void drawPanel(Graphics g) {

		int y = getHeight() - panelHeight;
		int w = getWidth();

		// The separator sits half the bottom margin above the panel; y is moved back afterwards
		// for the images.
		y = y - boardOffsetY / 2;
		g.setColor(0);
		g.drawLine(0, y, w, y);
		y = y + boardOffsetY / 2;

		g.drawImage(digitImages[10], 10, y, Graphics.LEFT | Graphics.TOP);
		drawNumber(g, score, 20, y);
		g.drawImage(digitImages[11], w / 2 + 10, y, Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < nextBalls.length; i++) {
			// Preview kind k uses image 12 + k - 1, each one digit width plus 3 pixels apart.
			g.drawImage(digitImages[12 + nextBalls[i] - 1], w / 2 + 20 + i
					* (digitWidth + 3), y, Graphics.LEFT | Graphics.TOP);
		}
	}

	public void paint(Graphics globalGraphics) {

		ScreenPainter.paint(globalGraphics);
	}

	public void paintScreen(Graphics g) {

		super.paint(g);

		int frame = -199;
		try {

			if (gameState == 10) {
				g.setColor(0xffffff);

				g.fillRect(0, 0, getWidth(), getHeight());

				// Translating to the board offset lets cell (x, y) be drawn at x * ballWidth, y *
				// ballHeight.
				g.translate(boardOffsetX, boardOffsetY);

				for (int x = 0; x < gameProps[4]; x++) {
					for (int y = 0; y < gameProps[5]; y++) {
						// frame keeps the last kind drawn, for the error report.
						frame = getBall(x, y);
						g.drawImage(ballImages[frame], x * ballWidth, y
								* ballHeight, Graphics.LEFT | Graphics.TOP);
					}
				}

				// The cursor:
				drawCell(g, cursorX, cursorY);
				// then the selection
				if (selectionState == ballSelected) {
					// Drawn after the cursor, so the selection frame stays visible when the cursor
					// is on the same cell.
					drawCell(g, selectedX, selectedY);
				}

				// undo translation
				g.translate(-boardOffsetX, -boardOffsetY);
				drawPanel(g);
			} else if (gameState == 30) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, getWidth(), getHeight());

				if (backgroundImage != null)
					g.drawImage(backgroundImage, getWidth() / 2,
							getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}

		} catch (Exception e) {
			GameUtils.reportErrorAt(e, "paint frame=" + frame);

		}

	}

	private void drawCell(Graphics g, int x, int y) {

		// Draws the frame image over the cell, then redraws the ball clipped to an inset of
		// gameProps[2] pixels per side so the frame shows only around the border; 16-pixel cells
		// with an inset of 2 show the ball in a 12 by 12 area.
		g.drawImage(selectionImage, x * ballWidth, y * ballHeight,
				Graphics.LEFT | Graphics.TOP);
		g.setClip(x * ballWidth + gameProps[2], y * ballHeight + gameProps[2],
				ballWidth - 2 * gameProps[2], ballHeight - 2 * gameProps[2]);
		g.drawImage(ballImages[getBall(x, y)], x * ballWidth, y
				* ballHeight, Graphics.LEFT | Graphics.TOP);
		// The board offset is still translated here, so the whole screen starts at minus it.
		g.setClip(-boardOffsetX, -boardOffsetY, getWidth(), getHeight());

	}

	/**
	 * This function checks for possible 8 directions of lines. Checks all 4
	 * possible lines including:left to right, up to down, top left to bottom
	 * right, bottom left to top right.
	 * 
	 * @param x column of the placed ball
	 * @param y row of the placed ball
	 * @param ballType kind of the placed ball
	 */
	private void placeBall(int x, int y, byte ballType) {
		setBall(x, y, ballType);
		// The new ball is counted here and uncounted at the end if any line took it.
		filledCells++;
		// The scans compare with ballType rather than reading (x, y), so when one axis clears the
		// new ball, later axes still count it into their runs.
		int countRight = 0;
		int countLeft = 0;

		// this function checks for possible 4 directions of lines.

		// checks for X line.
		int i = x;
		i++;
		while (i < gameProps[4] && getBall(i, y) == ballType) {
			countRight++;
			i++;
		}

		i = x;
		i--;
		while (i >= 0 && getBall(i, y) == ballType) {
			countLeft++;
			i--;
		}
		// Run length is both sides plus the new ball: with a minimum of 5, two matches on each
		// side give 5, so columns x - 2 to x + 2 are emptied.
		if (countRight + countLeft + 1 >= gameProps[7]) {
			int baseX = x - countLeft;
			for (i = baseX; i <= x + countRight; i++)
				setBall(i, y, emptyCell);

			awardPoints(countRight + countLeft + 1);
		}

		// checks for Y line.
		int countUp = 0;
		int countDown = 0;
		i = y;
		i++;

		while (i < gameProps[5] && getBall(x, i) == ballType) {
			countDown++;
			i++;
		}

		i = y;
		i--;

		while (i >= 0 && getBall(x, i) == ballType) {
			countUp++;
			i--;
		}
		if (countDown + countUp + 1 >= gameProps[7]) {
			int baseY = y - countUp;
			for (i = baseY; i <= y + countDown; i++)
				setBall(x, i, emptyCell);

			awardPoints(countDown + countUp + 1);
		}

		// check the \ line.
		int countDownRight = 0;
		int countUpLeft = 0;
		i = y;
		int j = x;
		i++;
		j++;

		while (i < gameProps[5] && j < gameProps[4]
				&& getBall(j, i) == ballType) {
			countDownRight++;
			i++;
			j++;
		}

		i = y;
		j = x;
		i--;
		j--;

		while (i >= 0 && j >= 0 && getBall(j, i) == ballType) {
			countUpLeft++;
			i--;
			j--;
		}
		// Cells run from (x - countUpLeft, y - countUpLeft) to (x + countDownRight,
		// y + countDownRight).
		if (countDownRight + countUpLeft + 1 >= gameProps[7]) {
			for (i = -countUpLeft; i <= countDownRight; i++)
				setBall(x + i, y + i, emptyCell);

			awardPoints(countDownRight + countUpLeft + 1);
		}

		// check the / line.
		int countDownLeft = 0;
		int countUpRight = 0;
		i = y;
		j = x;
		i++;
		j--;

		while (i < gameProps[5] && j >= 0 && getBall(j, i) == ballType) {
			countDownLeft++;
			i++;
			j--;
		}

		i = y;
		j = x;
		i--;
		j++;

		while (i >= 0 && j < gameProps[4] && getBall(j, i) == ballType) {
			countUpRight++;
			i--;
			j++;
		}
		if (countDownLeft + countUpRight + 1 >= gameProps[7]) {
			// Here i steps down-left: cell (x - i, y + i), from the up-right end at i =
			// -countUpRight to countDownLeft.
			for (i = -countUpRight; i <= countDownLeft; i++)
				setBall(x - i, y + i, emptyCell);

			awardPoints(countDownLeft + countUpRight + 1);
		}
		// awardPoints leaves the placed ball counted, so it is taken off once however many lines
		// it completed.
		if (getBall(x, y) == emptyCell)
			filledCells--;
	}

	/** Award points only when lines are found. */
	private void awardPoints(int lineLength) {
		// Scoring a line makes advanceTurn skip the refill this turn.
		suppressRefill = true;
		// With [0] = 10, [1] = 2 and [7] = 5, a 7-ball line earns 10 + (7 - 5) * 2 = 14.
		score += gameProps[0] + (lineLength - gameProps[7])
				* gameProps[1];
		GameUtils.playSound(1100, lineLength * 10);
		GameUtils.vibrate(20, lineLength * 10);
		// Takes off the line's other balls: 30 filled, plus 1 for the placed ball, minus 4 here,
		// minus 1 in placeBall leaves 26.
		filledCells -= lineLength - 1;
	}

	/**
	 * Saves the game state into RMS.
	 */
	public void onHide() {
		// Saves only a game still in progress with a free cell, and also records its score.
		if (board != null && filledCells < cellCount) {
			saveGame();
			updateHighScore(score);
		}
	}

	public void loadGame() {
		int dataLength = -111;
		try {
			// A fresh game is started first so the arrays exist, and an absent or empty save
			// leaves that new game.
			startNewGame();
			byte[] data = GameUtils.loadBytesFromRms(SAVE_KEY);

			if (data == null)
				return;
			dataLength = data.length;
			if (dataLength == 0)
				return;

			// restore state
			cursorX = data[0];
			cursorY = data[1];
			selectedX = data[2];
			selectedY = data[3];
			selectionState = data[4];
			filledCells = data[5];
			score = readScore(data, 6);
			ballKinds = data[8];
			int offset = 9;

			// Preview and board lengths come from the current properties, so a save only fits the
			// same board size and preview count.
			System.arraycopy(data, offset, nextBalls, 0, nextBalls.length);
			offset += nextBalls.length;
			System.arraycopy(data, offset, board, 0, board.length);

			// The save is emptied after loading, so it restores once.
			GameUtils.saveBytesToRms(SAVE_KEY, new byte[0]);
		} catch (Exception e) {
			GameUtils.reportErrorAt(e, "loadGame datalength=" + dataLength);
		}
	}

	private void saveGame() {
		try {
			byte[] data = new byte[9 + nextBalls.length + board.length];
			data[0] = (byte) cursorX;
			data[1] = (byte) cursorY;
			data[2] = (byte) selectedX;
			data[3] = (byte) selectedY;
			data[4] = (byte) selectionState;
			data[5] = (byte) filledCells;
			// Same layout as writeScore, so loadGame reads it back with readScore.
			data[6] = (byte) (score / 256 - 127);
			data[7] = (byte) (score - (score / 256) * 256 - 127);
			data[8] = ballKinds;
			int offset = 9;
			System.arraycopy(nextBalls, 0, data, offset, nextBalls.length);
			offset += nextBalls.length;
			System.arraycopy(board, 0, data, offset, board.length);

			GameUtils.saveBytesToRms(SAVE_KEY, data);
		} catch (Exception e) {
			GameUtils.reportErrorAt(e, "saveGame");
		}
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Each byte holds its value minus 127. Example: 300 is stored as -126, -83, and (-126 + 127) *
	 * 256 + (-83 + 127) = 300. A low byte of 255 wraps to -128, so the low byte is read modulo
	 * 256.
	 */
	public static int readScore(byte[] bytes, int offset) {
		return (bytes[offset] + 127) * 256 + ((bytes[offset + 1] + 127) & 255);
	}

	public static void writeScore(byte[] bytes, int offset, short score) {
		// Stores score / 256 and score & 255, each minus 127, the inverse of readScore: 513
		// becomes -125 and -126.
		bytes[offset] = (byte) (score / 256 - 127);
		bytes[offset + 1] = (byte) ((score & 255) - 127);
	}
}
