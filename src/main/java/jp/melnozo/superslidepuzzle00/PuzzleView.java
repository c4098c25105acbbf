package jp.melnozo.superslidepuzzle00;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Random;

public final class PuzzleView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * Static and volatile, so the game loop and every spin-wait in run and waitForTouch see
	 * surfaceDestroyed clear it and stop. surfaceCreated starts a new thread only while it is
	 * false, so two loops never run from that path at once.
	 */
	private static volatile boolean running;

	/**
	 * Screen selector read by the game thread on each pass and written by it and by the touch and
	 * key handlers. 100 and 200 have no case in run, so setting them parks the loop on its 25 ms
	 * frame wait; several methods use 100 while they replace puzzleBitmap so no frame draws a
	 * half-updated image.
	 */
	public volatile int state;
	/**
	 * Play state (11 or 21) to go back to after a pause; case 102 restores it and then clears it.
	 * resetGame reads it too: 21 there means a paused round game is being left, so stage 1 and
	 * image 1 are restored.
	 */
	private int returnState;
	/**
	 * Set to 1 only after the result screens of states 22, 24, 26 and 104 have been posted.
	 * onTouchEvent ignores taps on those screens until then, and clears it again when it acts, so
	 * one tap leaves one screen.
	 */
	private int pendingFlag;
	/**
	 * Set on every ACTION_DOWN and by handleBackKey in state 14. waitForTouch clears it first and
	 * then polls for it.
	 */
	private int pressed;
	/**
	 * Set by handlePause when play is paused before it has started. Cases 4 and 6 then go to 103
	 * after the countdown instead of playing, and handleOption in state 101 calls startTimer
	 * rather than endBreak before clearing it.
	 */
	private int replayFlag;
	/**
	 * Position of the last ACTION_DOWN in view pixels; hit tests use it, and ACTION_UP compares
	 * the lift point with it to find the swipe direction.
	 */
	private float touchX, touchY;
	/**
	 * Position of the last ACTION_UP, compared with touchX and touchY to pick the swipe direction.
	 */
	private float dragX, dragY;

	/* テーマカラー */
	public int backgroundTheme;
	/**
	 * Full background picture for the saved theme; drawBoardBackground draws rows 0 to 689 of it
	 * and drawHeader its top 48 rows.
	 */
	private Bitmap backgroundImage;
    private Rect backgroundSrc;
	private RectF backgroundDst;
	/**
	 * Top 480 by 48 slice of backgroundImage, stretched over statusRect by drawHeader.
	 */
	private Rect headerSrc;
	
	/* 各パネル */
	private Rect cellSrc;
	private RectF cellDst;
	/**
	 * One 72-pixel frame of the stage number strip; drawStageCell picks frame n - 1 for stage n.
	 */
	private Rect numberSrc;
	/**
	 * Frame of the READY/GO strip; playCountdown sets the left 384 pixels first and the right 384
	 * pixels second.
	 */
	private Rect readyGoSrc;
	
	/* メッセージ */
	private Paint titlePaint, whitePaint, alertPaint, grayPaint, lightPaint, pinkPaint, hintPaint;
	/**
	 * Baselines of the stage name and record lines under the preview on the stage select screen,
	 * in scaled design units.
	 */
	private float stageTextX, stageTextY;
	private float recordTextX, recordTextY;

	/* ヒットテストの座標 */
	private float hitMenuLeft, hitMenuRight, hitMenuTop, hitMenuBottom;
	private float hitSecondTop, hitSecondBottom;
	private float hitThirdTop, hitThirdBottom;
	private float hitFourthTop, hitFourthBottom;
	/**
	 * Title-screen panel whose tap sets state 1 and opens stage select.
	 */
	private float hitPanelLeft, hitPanelRight, hitPanelTop, hitPanelBottom;
	/**
	 * Start button on stage select; the same 232-456 by 424-552 box that startButtonDst draws
	 * into.
	 */
	private float hitButtonLeft, hitButtonRight, hitButtonTop, hitButtonBottom;
	/**
	 * Preview image box, identical to puzzleDst; a tap there rotates the image by 90 degrees.
	 */
	private float hitPreviewLeft, hitPreviewRight, hitPreviewTop, hitPreviewBottom;
	/**
	 * Bottom bar of stage select: x up to hitPhotoRight picks an own photo, x from hitAttackLeft
	 * opens the round mode dialog, and the 20-unit gap between them does nothing.
	 */
	private float hitPhotoRight, hitBarTop, hitBarBottom, hitAttackLeft;
	/**
	 * Black title bar at the top and close bar at the bottom shared by the ranking menu (state 50)
	 * and the photo credits (state 51).
	 */
	private float hitListTop, hitListBottom, hitCloseTop, hitCloseBottom, hitCloseLeft, hitCloseRight;
	/**
	 * Four 120-unit wide bands across the ranking menu title bar, for 5, 10, 15 and 20 minutes
	 * from left to right.
	 */
	private float[] menuXStarts, menuXEnds;
	/**
	 * In the credits close bar, x up to hitPrevRight steps back and x from hitNextLeft steps
	 * forward through the images.
	 */
	private float hitNextLeft, hitPrevRight;
	
	/* 描画用のペイントと矩形 */
	private Region.Op clipMode;
	/**
	 * dimPaint is shared by every overlay and fade; each screen sets its colour and alpha just
	 * before use, since the fades leave it at other values.
	 */
	private Paint fillPaint, smoothPaint, dimPaint, blackPaint, contentPaint;
	private RectF fullRect, contentRect;

	/**
	 * selectRect tints the tile picked this frame in translucent red; hoverRect marks that tile's
	 * home cell in yellow.
	 */
	private Paint flashPaint, selectPaint, hoverPaint;
	private RectF selectRect, hoverRect;
	
	/* ボード */
	private RectF boardRect;
	/**
	 * boardPaint fills the board black, or dark blue while holdTimer(1) is in effect;
	 * boardStrokePaint outlines it in the theme colour.
	 */
	private Paint boardPaint, boardStrokePaint;
	private RectF menuRect;
	private Paint menuPaint;
	private RectF statusRect;
	private Paint statusPaint;
	private Paint wallPaint;

	/**
	 * Grid of cell codes shared by tiles and obstacles: 0 to 24 are tile indexes, 80 is an empty
	 * cell, 100 closes a cell, and obstacles write their own state numbers. setupBoard replaces it
	 * for each stage.
	 */
	private CellGrid cellGrid;
	public Thread gameThread;
	/**
	 * Canvas of the frame being drawn. lockCanvas sets it, and every draw helper writes to it, so
	 * those helpers may run only on the game thread between lockCanvas and unlockCanvasAndPost.
	 */
	Canvas canvas;

	/**
	 * movesLeft starts at 25 and drops by one each time a slide ends with result 2; a tap on the
	 * menu cell does its random pick only while it is 24 or less. selectedPiece is the index of
	 * the tile in state 11, reset to -1 at the start of each play frame.
	 */
	private int movesLeft = 25, selectedPiece = -1;
	/**
	 * pushMode 1 makes every swipe set push = 1 on the tile, which lets a blocked slide pass its
	 * direction on to the tile in the way. It is turned on from stage 13 and by the push switch.
	 * selectedObstacle is the obstacle index of the cell a tile has just landed on.
	 */
	private int pushMode, currentStage = 1, rankingMinutes, selectedObstacle = -1;
	/**
	 * loadedImage is the stage image number now held in puzzleBitmap. 100 marks a random-round or
	 * custom image, or image 1 back from the photo credits, so the next stage pick always reloads.
	 * busy is 1 while a slide runs and blocks new taps and swipes. timeLimit is 0, or the minutes
	 * chosen in setTimeLimit (5, 10, 15 or 20).
	 */
	private int loadedImage, busy, timeLimit;
	/**
	 * Set true before drawTiles each play frame; drawTiles clears it if any tile is not settled,
	 * so staying true means the board is complete.
	 */
	private boolean allSettled = true;
	/**
	 * Time the current pass of run began; the pass ends only after 25 ms, which caps the loop at
	 * about 40 passes a second.
	 */
	private long frameStart;
	private int screenWidth;
	/**
	 * tileSize is one fifth of the cropped image side in bitmap pixels, cellSize one fifth of the
	 * board width on screen, and halfCell the shortest drag that counts as a swipe.
	 */
	private float tileSize, cellSize, halfCell;

	/**
	 * Time limit, gauge, round count, round images and score; createSession replaces it, and state
	 * 25 does not call createSession, so one timer lasts through all rounds of a round game.
	 */
	private PuzzleTimer timer;
	private float scale;
	private SurfaceHolder holder;
	private Typeface typeface;
	private Resources resources = getResources();

	/* 写真データ（作者名） */
	private final String[] authors = {
		"blank", "Photographer A", "Photographer B",
		"Photographer C", "Photographer D", "Photographer E",
		"Photographer F", "Photographer G", "Photographer F",
		"Photographer H", "Photographer I", "Photographer J",
		"Photographer K", "Photographer L", "Photographer F",
		"Photographer M", "Photographer N", "Photographer O",
		"Photographer F", "Photographer P", "Photographer Q",
		"Photographer R", "Photographer S", "Photographer T",
		"Photographer F", "Photographer U", "Photographer V"
	};

	/* URLデータ */
	private final String[] photoUrls = {
		"blank", "http://www.flickr.com/photos/photographer-a/1000000001/",
		"http://www.flickr.com/photos/photographer-b/1000000002/",
		"http://www.flickr.com/photos/photographer-c/1000000003/in/photostream/",
		"http://www.flickr.com/photos/photographer-d/1000000004/",
		"http://www.flickr.com/photos/photographer-e/1000000005/in/photostream/",
		"http://www.flickr.com/photos/photographer-f/1000000006/",
		"http://www.flickr.com/photos/photographer-g/1000000007/",
		"http://www.flickr.com/photos/photographer-f/1000000006/",
		"http://www.flickr.com/photos/photographer-h/1000000009/",
		"http://www.flickr.com/photos/photographer-i/1000000010/",
		"http://www.flickr.com/photos/photographer-j/1000000011/",
		"http://www.flickr.com/photos/photographer-k/1000000012/",
		"http://www.flickr.com/photos/photographer-l/1000000013/",
		"http://www.flickr.com/photos/photographer-f/1000000006/",
		"http://www.flickr.com/photos/photographer-m/1000000015/",
		"http://www.flickr.com/photos/photographer-n/1000000016/",
		"http://www.flickr.com/photos/photographer-o/1000000017/",
		"http://www.flickr.com/photos/photographer-f/1000000006/",
		"http://www.flickr.com/photos/photographer-p/1000000019/",
		"http://www.flickr.com/photos/photographer-q/1000000020/",
		"http://www.flickr.com/photos/photographer-r/1000000021/",
		"http://www.flickr.com/photos/photographer-s/1000000022/",
		"http://www.flickr.com/photos/photographer-t/1000000023/",
		"http://www.flickr.com/photos/photographer-f/1000000006/",
		"https://picasaweb.google.com/photographer-u/Album01?noredirect=1#1000000025",
		"http://www.flickr.com/photos/photographer-v/1000000026/"
	};

	/**
	 * Image shown on the photo credits screen, from 1 to 26; prev and next wrap round at both
	 * ends, and it indexes both authors and photoUrls, whose entry 0 is never shown.
	 */
	private int selectedImage = 1;
	Context context;
	SuperSlidePuzzle activity;

	/* パズル画像 */
	private Bitmap puzzleBitmap;
	/**
	 * Part of puzzleBitmap used as the picture: a square w by w from the top left for bundled
	 * images, or the centred square for rotated and custom images.
	 */
	private Rect puzzleSrc;
	private RectF puzzleDst;
	/**
	 * Top-left corner of that square inside puzzleBitmap, passed to each Tile so it cuts its piece
	 * from the cropped area.
	 */
	private int puzzleOffsetY, puzzleOffsetX;

	/* タイル状態 */
	private ArrayList pieces = new ArrayList();
	/**
	 * 30 PuzzlePiece objects, one per board cell: cell (column c, row r) has index c + 5 * (r - 1)
	 * - 1, so cell (1, 1) is 0 and cell (5, 6) is 29.
	 */
	private ArrayList obstacles = new ArrayList();
	/**
	 * x bounds of the 5 play columns: columnEdges[i] = margin + i * cellSize, so a tap between
	 * entries i and i + 1 is column i + 1.
	 */
	private float[] columnEdges = new float[6];
	/**
	 * y bounds of the 6 play rows, starting one cell below the status bar; a tap between entries j
	 * and j + 1 is row j + 1.
	 */
	private float[] rowEdges = new float[7];
	/**
	 * x bounds of the 6 stage buttons per row on stage select: 72 units wide with 6-unit gaps, so
	 * column 0 spans 9 to 81 and column 1 spans 87 to 159 before scaling.
	 */
	private float[] columnStarts = new float[6];
	private float[] columnEnds = new float[6];
	/**
	 * y bounds of the 3 stage button rows, using the same 78-unit pitch and 72-unit height as the
	 * columns.
	 */
	private float[] rowStarts = new float[3];
	private float[] rowEnds = new float[3];

	/* UIビットマップ */
	private Bitmap titleBitmap;
	private Rect titleSrc;
	private Bitmap borderBitmap;
	/**
	 * Which 96-pixel frame of borderBitmap outlines every tile; setBorderFrame switches it
	 * together with pushMode.
	 */
	private Rect borderFrame;
	private Bitmap stageButtonBitmap, stageNumberBitmap;
	private Bitmap scoreAttackBitmap;
	private Rect scoreAttackSrc;
	private RectF scoreAttackDst;
	private Bitmap myPhotoBitmap;
	private Rect myPhotoSrc;
	private RectF myPhotoDst;
	private Bitmap startButtonBitmap;
	private Rect startButtonSrc;
	private RectF startButtonDst;
	private Bitmap touchPieceBitmap;
	private Rect touchPieceSrc;
	private Bitmap timeIconBitmap;
	private Rect timeIconSrc;
	private RectF timeIconDst;
	private Bitmap timeBarBitmap;
	private Bitmap readyGoBitmap, timeUpBitmap;
	private Rect timeUpSrc;
	private RectF timeUpDst;
	private Bitmap finishBitmap;
	private Rect finishSrc;
	private RectF finishDst;
	private Bitmap scoreStarBitmap;
	private RectF starDst, starBonusDst;
	private Rect starSrc;
	private Bitmap pauseBitmap;
	private Bitmap loadingBitmap;
	private Rect loadingSrc;
	private RectF loadingDst;
	private Bitmap endEarthBitmap;
	private Rect endEarthSrc;
	private RectF endEarthDst;
	private Bitmap cursorBitmap;
	private Rect cursorSrc;
	private RectF cursorDst;
	private Rect cursorSrc2;
	private RectF cursorDst2;
	private Paint alphaPaint;
	private Bitmap exitTrapBitmap;
	private Bitmap arrowsYellowBitmap, arrowsBlueBitmap, arrowsRedBitmap;
	private Bitmap pushSwitchBitmap, fastSwitchBitmap;
	private Bitmap stopTrapBitmap;
	private Rect stopTrapSrc;
	
	/* セーブデータ */
	private SaveDatabase saveData;
	/**
	 * Entry 0 is the highest stage cleared; stage n can be picked once it is at least n - 1. Entry
	 * 3 holds the player's ranking id passed to showRanking and submitScore.
	 */
	private int[] savedState;
	/**
	 * One row per stage: column 0 is the cleared flag, columns 1 to 3 hold the best time as
	 * minutes, tens of seconds and seconds, and column 4 picks the frame of the stage button.
	 */
	private int[][] recordTimes;
	/**
	 * Name read from SaveDatabase at start and after each stage clear.
	 */
	public String playerName;

	
	/* ---------------------------------------------------------------
	 * コンストラクタ
	 * --------------------------------------------------------------- */
	public PuzzleView(Context context) {
		super(context);

		this.context = context;
		// The hosting Context must be a SuperSlidePuzzle; scale, screen width and the calls to
		// dialogs, ranking and ads all go through this activity.
		this.activity = (SuperSlidePuzzle) getContext();
		scale = activity.scale;
		screenWidth = activity.screenWidth;
		// Five columns share the width left after a 12-unit margin on each side; with a width of
		// 480 and scale 1, cellSize is (480 - 24) / 5 = 91.2.
		cellSize = (screenWidth - 24 * scale) / 5;
		halfCell = cellSize / 2;

		holder = getHolder();
		holder.addCallback(this);
		holder.setFixedSize(getWidth(), getHeight());

		setFocusable(true);
		setFocusableInTouchMode(true);

		typeface = Typeface.createFromAsset(context.getAssets(), "fonta.TTF");

		/* DB */
		saveData = new SaveDatabase(context);

		initPaints();

		/* パズル（ステージ1が初期値） */
		loadedImage = 1;
		// Image 1 is loaded at start and loadedImage says so, so picking stage 1 does not load it
		// a second time.
		puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle1);
		int w = puzzleBitmap.getWidth(); 
		// Uses the top-left square as wide as the bitmap, so the crop starts at 0, 0 and the tiles
		// cut w / 5 pixels each.
		puzzleSrc = new Rect(0, 0, w, w);
		puzzleDst = new RectF(20 * scale, 400 * scale, 204 * scale, 584 * scale);
		puzzleOffsetY = 0;
		puzzleOffsetX = 0;
		// A 500-pixel wide image gives tiles 100 bitmap pixels across.
		tileSize = w / 5.0f;

		/* ロード */
		titleBitmap = BitmapFactory.decodeResource(resources, R.drawable.title);
		titleSrc = new Rect(0, 0, 480, 528);

		borderBitmap = BitmapFactory.decodeResource(resources, R.drawable.border);
		borderFrame = new Rect(0, 0, 96, 96);

		stageButtonBitmap = BitmapFactory.decodeResource(resources, R.drawable.stagebutton);
		stageNumberBitmap = BitmapFactory.decodeResource(resources, R.drawable.stagenumber);

		scoreAttackBitmap = BitmapFactory.decodeResource(resources, R.drawable.scoreattack);
		scoreAttackSrc = new Rect(0, 0, 240, 80);
		scoreAttackDst = new RectF(240 * scale, 592 * scale, 480 * scale, 672 * scale);

		myPhotoBitmap = BitmapFactory.decodeResource(resources, R.drawable.myphoto);
		myPhotoSrc = new Rect(0, 0, 240, 80);
		myPhotoDst = new RectF(0 * scale, 592 * scale, 240 * scale, 672 * scale);

		startButtonBitmap = BitmapFactory.decodeResource(resources, R.drawable.startbutton);
		startButtonSrc = new Rect(0, 0, 224, 128);
		startButtonDst = new RectF(232 * scale, 424 * scale,	456 * scale, 552 * scale);

		touchPieceBitmap = BitmapFactory.decodeResource(resources, R.drawable.touchpiece);
		touchPieceSrc = new Rect(0, 0, 96, 96);

		timeIconBitmap = BitmapFactory.decodeResource(resources, R.drawable.icontime);
		timeIconSrc = new Rect(0, 0, 70, 40);
		timeIconDst = new RectF(0 * scale, 78 * scale, 70 * scale, 118 * scale);

		timeBarBitmap = BitmapFactory.decodeResource(resources, R.drawable.timebar);

		readyGoBitmap = BitmapFactory.decodeResource(resources, R.drawable.readygo);

		timeUpBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeisup);
		timeUpSrc = new Rect(0, 0, 480, 120);
		timeUpDst = new RectF(0 * scale, 300 * scale, screenWidth, 420 * scale);

		finishBitmap = BitmapFactory.decodeResource(resources, R.drawable.finish);
		finishSrc = new Rect(0, 0, 384, 96);
		// Strip over the top board row, starting one cell in from the left edge so the menu cell
		// stays visible; READY/GO, FINISH and the stage result text are drawn here.
		finishDst = new RectF(cellSize + 12 * scale, cellSize + 75 * scale,
				cellSize + 396 * scale, cellSize * 2 + 75 * scale);

		scoreStarBitmap = BitmapFactory.decodeResource(resources, R.drawable.scorestar);
		// Box in the top-right board cell where the stage-mode result draws its star frame.
		starDst = new RectF(cellSize * 4 + 12 * scale, cellSize + 75 * scale,
			cellSize * 4 + 104 * scale, cellSize + 167 * scale);
		starBonusDst = new RectF(360 * scale, 200 * scale, 452 * scale, 292 * scale);

		pauseBitmap = BitmapFactory.decodeResource(resources, R.drawable.pause);
		
		loadingBitmap = BitmapFactory.decodeResource(resources, R.drawable.loading);
		loadingSrc = new Rect(0, 0, 360, 64);
		loadingDst = new RectF(60 * scale, 320 * scale, 420 * scale, 384 * scale);

		endEarthBitmap = BitmapFactory.decodeResource(resources, R.drawable.endearth);
		endEarthSrc = new Rect(0, 0, 192, 192);
		endEarthDst = new RectF(144 * scale, 184 * scale, 336 * scale, 376 * scale);
		
		cursorBitmap = BitmapFactory.decodeResource(resources, R.drawable.cursor);
		// Right half of the cursor image at the right end of the credits close bar and left half
		// at the left end, marking the next and prev taps.
		cursorSrc = new Rect(20, 0, 40, 40);
		cursorDst = new RectF(460 * scale, 640 * scale, 480 * scale, 680 * scale);
		cursorSrc2 = new Rect(0, 0, 20, 40);
		cursorDst2 = new RectF(0 * scale, 640 * scale, 20 * scale, 680 * scale);

		alphaPaint = new Paint();
		// Alpha 200 of 255 so a tile caught by a stop trap still shows under the trap image.
		alphaPaint.setAlpha(200);
		
		exitTrapBitmap = BitmapFactory.decodeResource(resources, R.drawable.exittrap);
		arrowsYellowBitmap = BitmapFactory.decodeResource(resources, R.drawable.arrowsyellow);
		arrowsBlueBitmap = BitmapFactory.decodeResource(resources, R.drawable.arrowsblue);
		arrowsRedBitmap = BitmapFactory.decodeResource(resources, R.drawable.arrowsred);
		pushSwitchBitmap = BitmapFactory.decodeResource(resources, R.drawable.pushswitch);
		fastSwitchBitmap = BitmapFactory.decodeResource(resources, R.drawable.fastswitch);
		stopTrapBitmap = BitmapFactory.decodeResource(resources, R.drawable.stoptrap);
		stopTrapSrc = new Rect(0, 0, 92, 92);

		// initLayout comes after initPaints so the board paints exist, and loadSaveData and
		// loadRecords come before anything draws the stage select screen, which reads recordTimes
		// and savedState.
		initLayout();
		loadSaveData();
		loadRecords();

		// 0 is the title screen, the first thing run draws.
		state = 0;
		// Creates the timer before any handler can read it; with timeLimit still 0 it gets 300
		// seconds.
		createSession();
		
		// starSrc must exist before any result screen draws it; selectStarFrame replaces it
		// later.
		starSrc = new Rect(0, 0, 92, 92);
	}

	
	/* ---------------------------------------------------------------
	 * パズル画像の回転
	 * --------------------------------------------------------------- */
	private void rotatePuzzleImage() {
		// Parks the game loop while puzzleBitmap is replaced, so no frame draws the old size with
		// the new bitmap.
		state = 100;
		
		Matrix mat = new Matrix();
		mat.setRotate(90);
		// Rotates by 90 degrees into a new bitmap, so a square crop must be worked out again.
		puzzleBitmap = Bitmap.createBitmap(puzzleBitmap, 0, 0, 
				puzzleBitmap.getWidth(), puzzleBitmap.getHeight(), mat, true);

		int w = puzzleBitmap.getWidth(); 
		int h = puzzleBitmap.getHeight(); 
		int y = 0; 
		int x = 0;
		// Keeps the centred square and turns w and h into the right and bottom edges for the Rect.
		// A 400 by 600 result gives y = 100, crop 0, 100, 400, 500 and tiles of 80; a 600 by 400
		// result gives x = 100, crop 100, 0, 500, 400 and the same tile size.
		if (w <= h) {
			y = (h - w) / 2; 
			h = w + y; 
			tileSize = w / 5.0f;
		} else {
			x = (w - h) / 2; 
			w = h + x; 
			tileSize = (w - x) / 5.0f;
		}
		puzzleSrc = new Rect(x, y, w, h);
		puzzleDst = new RectF(20 * scale, 400 * scale, 204 * scale, 584 * scale);
		// Both offsets are stored so the tiles created later cut from the same centred square.
		puzzleOffsetY = y;
		puzzleOffsetX = x;
		// loadedImage is left alone, so tapping the same stage again keeps the rotated image;
		// state 1 redraws stage select with the new preview.
		state = 1;
	}

	
	/* ---------------------------------------------------------------
	 * ゲームセッションの生成（選択された制限時間でタイマーを初期化）
	 * --------------------------------------------------------------- */
	private void createSession() {
		int seconds = 0;
		// timeLimit 0 (stage mode) and 5 both give 300 seconds, 10 gives 600, 15 gives 900 and 20
		// gives 1200; any other value gives 0 seconds.
		switch(timeLimit) {
		case 0: case 5: seconds = 300; break;
		case 10: seconds = 600; break;
		case 15: seconds = 900; break;
		case 20: seconds = 1200; break;
		default: break;
		}
		// Replaces the whole timer, so its gauge, round count and round images start again.
		timer = new PuzzleTimer(seconds, scale, timeLimit);
	}
	
	
	/* ---------------------------------------------------------------
	 * 次のステージの準備（ランダムなお題画像を選択）
	 * --------------------------------------------------------------- */
	private void advanceStage() {
		// Picks a random image from 1 to 26 that appears nowhere in timer.roundImages and stores it
		// for the current round. The loop ends only when such an image is drawn, so roundImages
		// must leave at least one of 1 to 26 unused.
		boolean retry = true;
		int roll = 0;
		// The new stage number is one more than the rounds already played, so setupBoard and
		// createObstacles lay out round 1 as stage 1, round 2 as stage 2, and so on.
		int next = timer.roundCount + 1;
		while (retry == true) {
			retry = false;
			roll = randomInt(26) + 1;
			// 既に使った画像なら再抽選
			for (int i = 0; i < timer.roundImages.length; i++) {
				if (roll == timer.roundImages[i]) {
					retry = true;
				}
			}
		}
		// Kept so the next call will not draw the same image again within this timer.
		timer.roundImages[timer.roundCount] = roll;
		currentStage = next;
		// Loads the drawn image with a plain top-left square crop, dropping any rotation.
		loadPuzzleImage(roll);
		// 100 is not a valid image number, so the next pick on stage select always reloads.
		loadedImage = 100;
	}

	
	/* ---------------------------------------------------------------
	 * ボードレイアウトの生成（ステージに応じて壁を配置）
	 * --------------------------------------------------------------- */
	private void setupBoard() {
		// A fresh grid for every stage. cells is indexed [row][column]. Rows 0 and 7 and columns
		// 0 and 6 lie outside the 6-row by 5-column playfield, and 100 there closes that edge
		// cell. walls lists the wall ids that drawWalls draws and must match the cells set in
		// the same case. For example, cells[4][0] goes with id 21, the left line beside row 4,
		// and cells[7][3] goes with id 52, the bottom line under column 3.
		cellGrid = new CellGrid();

		// Stages 1 to 6, 7 to 12 and 13 to 15 share one layout each; 16, 17 and 18 have their own.
		switch(currentStage) {

		case 1 : case 2 : case 3 : 
		case 4 : case 5 : case 6 : 
			cellGrid.cells[0][3] = 100;
			cellGrid.cells[4][0] = 100;
			cellGrid.cells[4][6] = 100;
			cellGrid.cells[7][3] = 100;
			cellGrid.walls = new int[] {3, 21, 27, 52};
			break;
			
		case 7 : case 8 : case 9 : 
		case 10 : case 11 : case 12 :
			cellGrid.cells[0][3] = 100;
			cellGrid.cells[3][0] = 100;
			cellGrid.cells[5][0] = 100;
			cellGrid.cells[3][6] = 100;
			cellGrid.cells[5][6] = 100;
			cellGrid.cells[7][3] = 100;
			cellGrid.walls = new int[] {3, 14, 20, 28, 34, 52};
			break;
			
		case 13 : case 14 : case 15 :
			cellGrid.cells[0][3] = 100;
			cellGrid.cells[4][0] = 100;
			cellGrid.cells[2][6] = 100;
			cellGrid.cells[3][6] = 100;
			cellGrid.cells[4][6] = 100;
			cellGrid.cells[5][6] = 100;
			cellGrid.cells[7][3] = 100;
			cellGrid.walls = new int[] {3, 13, 20, 21, 27, 34, 52};
			break;
			
		// 1000 as the first entry makes drawWalls draw nothing, and no cell is closed, so this
		// stage has open edges all round.
		case 16 : cellGrid.walls = new int[] {1000};
			break;
			
		case 17 :
			cellGrid.cells[0][3] = 100;
			cellGrid.cells[7][3] = 100;
			cellGrid.cells[3][0] = 100;
			cellGrid.cells[4][0] = 100;
			cellGrid.cells[5][0] = 100;
			cellGrid.cells[3][6] = 100;
			cellGrid.cells[4][6] = 100;
			cellGrid.cells[5][6] = 100;
			cellGrid.walls = new int[] {3, 14, 20, 21, 27, 28, 34, 52};
			break;
			
		case 18 :
			cellGrid.cells[0][3] = 100;
			cellGrid.cells[7][2] = 100;
			cellGrid.cells[7][4] = 100;
			cellGrid.cells[3][0] = 100;
			cellGrid.cells[4][0] = 100;
			cellGrid.cells[5][0] = 100;
			cellGrid.cells[3][6] = 100;
			cellGrid.cells[4][6] = 100;
			cellGrid.cells[5][6] = 100;
			cellGrid.walls = new int[] {3, 14, 20, 21, 27, 28, 34, 51, 53};
			break;
			
		default : break;
		}
	}
	
	
	/* ---------------------------------------------------------------
	 * 25個のタイルを生成
	 * --------------------------------------------------------------- */
	private void createPieces() {
		// Tiles are added in index order, so list position k holds the tile with index k;
		// drawTiles and drawHighlight rely on this when they fetch a tile by its index. tileSize
		// and the crop offsets must already match the current image, and pieces must be empty,
		// which resetGame sees to.
		for (int i = 0; i < 25; i++)
			pieces.add(new Tile(i, tileSize, cellSize, scale, puzzleOffsetY, puzzleOffsetX));
	}

	
	/* ---------------------------------------------------------------
	 * タイルをシャッフル（揃っているタイルが5枚未満になるまで繰り返す）
	 * --------------------------------------------------------------- */
	private void shufflePieces() {
		int done;
		// Repeats a full batch of swaps until fewer than 5 tiles report settled.
		do {
			// 101 swaps per batch; each swaps the column and row of two tiles, so the tiles always
			// fill the same set of cells, just in another order.
			for (int i = 0; i <= 100; i++) {
				int first = 0, second = 0;
				// first and second both start at 0, so the loop draws at least once and keeps
				// drawing until the two indexes differ.
				while (first == second) {
					first = randomInt(25);
					second = randomInt(25);
				}
				// Positions are swapped field by field, and each tile then rebuilds its screen
				// rectangle from its new cell.
				int swap = ((Tile) pieces.get(first)).column;
				((Tile) pieces.get(first)).column = ((Tile) pieces.get(second)).column;
				((Tile) pieces.get(second)).column = swap;
				swap = ((Tile) pieces.get(first)).row;
				((Tile) pieces.get(first)).row = ((Tile) pieces.get(second)).row;
				((Tile) pieces.get(second)).row = swap;
				((Tile) pieces.get(first)).updatePosition();
				((Tile) pieces.get(second)).updatePosition();
			}
			// Counts settled tiles after the batch; with 6 of them another 101 swaps run, with 4
			// the shuffle ends.
			done = 0;
			for (int k = 0; k < pieces.size(); k++)
				if (((Tile) pieces.get(k)).isSettled() == true) done++;
		} while (done >= 5);
	}

	
	/* ---------------------------------------------------------------
	 * タイルをグリッドに配置
	 * --------------------------------------------------------------- */
	private void placePieces() {
		// Writes each tile's index into its cell of the fresh grid, over any value setupBoard left
		// there.
		for (int k = 0; k < pieces.size(); k++)
			cellGrid.setCell(((Tile) pieces.get(k)).column, 
					((Tile) pieces.get(k)).row, ((Tile) pieces.get(k)).index);
	}

	
	/* ---------------------------------------------------------------
	 * 障害物の配置（ステージに応じたマスを選択して状態をセット）
	 * --------------------------------------------------------------- */
	private void createObstacles() {
		// Entry k is created for cell k. setupForStage then sets each entry from the stage number, so
		// currentStage must already be final.
		for (int k = 0; k < 30; k++)
			obstacles.add(new PuzzlePiece(k, cellSize, scale));
		for (int k = 0; k < obstacles.size(); k++)
			((PuzzlePiece) obstacles.get(k)).setupForStage(currentStage);
	}

	
	/* ---------------------------------------------------------------
	 * ステージ13以降はフラグモードを有効にする
	 * --------------------------------------------------------------- */
	private void updatePushMode() {
		// Stages 12 and below leave pushMode as resetGame set it; 13 and above turn it on for the
		// whole stage.
		if (currentStage >= 13) pushMode = 1;
	}

	
	/* ---------------------------------------------------------------
	 * ゲームの全状態をリセット（プレイ終了時・中断時に呼び出し）
	 * --------------------------------------------------------------- */
	private void resetGame() {
		// The end of a round game (22 or 26) and leaving a paused round game (returnState 21) put
		// back stage 1 and image 1, since advanceStage had replaced both. After a stage-mode clear
		// (state 14) currentStage is kept, so stage select shows the stage just played.
		if (state == 22 || state == 26 || returnState == 21) {
			currentStage = 1;
			loadPuzzleImage(1);
		}
		// Back to stage-mode timing, so the next createSession without a new choice gives 300
		// seconds.
		timeLimit = 0;
		returnState = 0;
		// busy may still be 1 from a slide in progress when time ran out; clearing it lets the
		// next stage take input.
		busy = 0;
		selectedPiece = -1;
		movesLeft = 25;
		pushMode = 0;
		// Undoes what the push and fast switches changed during play: border frame, push mode,
		// timer phase and board colour.
		borderFrame = new Rect(0, 0, 96, 96);
		timer.phase = 0;
		boardPaint.setColor(Color.argb(255, 0, 0, 0));
		// Both lists must be empty before createPieces and createObstacles append the next stage's
		// 25 and 30 entries.
		pieces.clear();
		obstacles.clear();
	}

	
	/* ---------------------------------------------------------------
	 * クリアタイムに応じて星の画像範囲と星の数を選ぶ
	 * --------------------------------------------------------------- */
	private int selectStarFrame(int t0, int t1) {
		int result = 0;
		switch(t0) {
		// 完了した時間
		case 4: if (t1 == 0) {
					// t0 is the minutes digit and t1 the tens of seconds. Each 92-pixel row of the
					// star bitmap is one grade, from 5 stars at row 0 down to row 368. At 4
					// minutes only 4:00 to 4:09 earns 2, anything later earns 1.
					starSrc = new Rect(0, 276, 92, 368);
					result = 2;
				} else {
					starSrc = new Rect(0, 368, 92, 460);
					result = 1;
				}
				break;
		// At 3 minutes, up to 3:19 earns 3 and later times 2; for example 3:30 gives t1 = 3 and
		// the 276 row.
		case 3: if (t1 <= 1) {
					starSrc = new Rect(0, 184, 92, 276);
					result = 3;
				} else {
					starSrc = new Rect(0, 276, 92, 368);
					result = 2;
				}
				break;
		// At 2 minutes, up to 2:29 earns 4 and later times 3; 2:25 gives t1 = 2 and the 92 row.
		case 2: if (t1 <= 2) {
					starSrc = new Rect(0, 92, 92, 184);
					result = 4;
				} else {
					starSrc = new Rect(0, 184, 92, 276);
					result = 3;
				}
				break;
		// Under a minute always earns 5; at 1 minute, up to 1:39 earns 5 and later times 4.
		case 1: case 0: if (t0 == 0) {
						starSrc = new Rect(0, 0, 92, 92);
						result = 5;
					} else {
						if (t1 <= 3) {
							starSrc = new Rect(0, 0, 92, 92);
							result = 5;
						} else {
							starSrc = new Rect(0, 92, 92, 184);
							result = 4;
						}
					}
					break;
		// Five minutes or more shows the 368 row, the same picture as 1 star, and returns 0.
		default: starSrc = new Rect(0, 368, 92, 460);
				break;
		}
		return result;
	}

	
	/* ---------------------------------------------------------------
	 * 乱数ユーティリティ
	 * --------------------------------------------------------------- */
	private static int randomInt(int max) {
		// A new Random for each call; max must be positive.
		Random random = new Random();
		// The unsigned shift drops the sign bit, so the remainder lies from 0 to max - 1;
		// randomInt(26) + 1 gives 1 to 26.
		return (random.nextInt() >>> 1) % max;
	}

	
	/* ---------------------------------------------------------------
	 * ステージ選択画面のセル描画（やり込み状況に応じてマークを表示）
	 * --------------------------------------------------------------- */
	private void drawStageCell(int n) {
		int u = 0, v = 0;
		// Stages 1 to 6 sit in row 1, 7 to 12 in row 2, 13 to 18 in row 3, with u the column in
		// that row; other n leave u and v at 0.
		if (n <= 3 * 2) {
			v = 1;
			u = n;
		} else if (n <= 3 * 4) {
			v = 2;
			u = n - 6;
		} else if (n <= 3 * 6) {
			v = 3;
			u = n - 12;
		} 
		// Stage 9 gives v = 2 and u = 3, so the box spans 165 to 237 across and 240 to 312 down
		// before scaling, matching columnStarts[2] and rowStarts[1] used by the hit test.
		cellDst = new RectF((9 + (u - 1) * 78) * scale, (162 + (v - 1) * 78) * scale, 
				(3 + u * 78) * scale, (156 + v * 78) * scale);
		numberSrc = new Rect((n-1) * 72, 0, n * 72, 72);
		// Column 4 of the stage's record picks a 72-pixel frame of the button image; the number
		// image is then drawn on top in the same box.
		cellSrc = new Rect(recordTimes[n-1][4] * 72, 0, (recordTimes[n-1][4]+1) * 72, 72);
		canvas.drawBitmap(stageButtonBitmap, cellSrc, cellDst, null);
		canvas.drawBitmap(stageNumberBitmap, numberSrc, cellDst, null);
	}
	

	/* ---------------------------------------------------------------
	 * ペイントオブジェクトの初期化
	 * --------------------------------------------------------------- */
	private void initPaints() {
		// y is the top of the status bar and margin the board's side margin; both feed the play
		// hit test arrays below.
		float y = 75 * scale, lineW = 6.0f * scale, margin = 12 * scale;
		// UNION adds the status bar to the board clip in play frames instead of narrowing it.
		clipMode = Region.Op.UNION;
		fillPaint = new Paint();
		fillPaint.setAlpha(255);
		smoothPaint = new Paint();
		smoothPaint.setAntiAlias(true);
		// Covers the screen from the status bar down over 689 units, the height of backgroundSrc;
		// fades and overlays fill it.
		fullRect = new RectF(0, 75 * scale, screenWidth, 764 * scale);
		dimPaint = new Paint();
		dimPaint.setColor(Color.argb(255, 0, 0, 0));
		blackPaint = new Paint();
		blackPaint.setColor(Color.rgb(0, 0, 0));
		contentRect = new RectF(0, 152 * scale, screenWidth, 680 * scale);
		contentPaint = new Paint();
		contentPaint.setColor(Color.rgb(255, 255, 255));
		flashPaint = new Paint();
		flashPaint.setStyle(Paint.Style.FILL);
		flashPaint.setStrokeWidth(lineW);
		flashPaint.setColor(Color.argb(255, 0, 0, 0));
		selectRect = new RectF(0, 0, 0, 0);
		selectPaint = new Paint();
		selectPaint.setColor(Color.argb(120, 255, 0, 51));
		hoverRect = new RectF(0, 0, 0, 0);
		hoverPaint = new Paint();
		hoverPaint.setColor(Color.argb(255, 255, 255, 0));
		/* テキストペイント */
		titlePaint = new Paint();
		titlePaint.setAntiAlias(true);
		titlePaint.setTextSize(resources.getDimension(R.dimen.fontsize_a));
		titlePaint.setColor(Color.rgb(0, 0, 0));
		titlePaint.setTypeface(typeface);
		whitePaint = new Paint();
		whitePaint.setAntiAlias(true);
		whitePaint.setTextSize(resources.getDimension(R.dimen.fontsize_n));
		whitePaint.setColor(Color.argb(255, 255, 255, 255));
		whitePaint.setTypeface(typeface);
		alertPaint = new Paint();
		alertPaint.setAntiAlias(true);
		alertPaint.setTextSize(resources.getDimension(R.dimen.fontsize_n));
		alertPaint.setColor(Color.argb(255, 255, 0, 0));
		alertPaint.setTypeface(typeface);
		grayPaint = new Paint();
		grayPaint.setAntiAlias(true);
		grayPaint.setTextSize(resources.getDimension(R.dimen.fontsize_o));
		grayPaint.setColor(Color.argb(255, 200, 200, 200));
		grayPaint.setTypeface(typeface);
		lightPaint = new Paint();
		lightPaint.setAntiAlias(true);
		lightPaint.setTextSize(resources.getDimension(R.dimen.fontsize_o));
		lightPaint.setColor(Color.rgb(255, 255, 255));
		lightPaint.setTypeface(typeface);
		pinkPaint = new Paint();
		pinkPaint.setAntiAlias(true);
		pinkPaint.setTextSize(resources.getDimension(R.dimen.fontsize_o));
		pinkPaint.setColor(resources.getColor(R.color.PINK));
		pinkPaint.setTypeface(typeface);
		hintPaint = new Paint();
		hintPaint.setAntiAlias(true);
		hintPaint.setTextSize(resources.getDimension(R.dimen.fontsize_a));
		hintPaint.setColor(Color.rgb(255, 255, 255));
		/* ステージ選択画面のテキスト座標 */
		stageTextX = 224 * scale;
		stageTextY = 416 * scale;
		recordTextX = 224 * scale;
		recordTextY = 576 * scale;
		/* 列・行の座標配列を初期化 */
		for (int i = 0; i < 6; i++) {
			// With scale 1 and cellSize 91.2, the column bounds run 12, 103.2 up to 468, and the
			// row bounds start at 166.2, one cell below the status bar.
			columnEdges[i] = i * cellSize + margin;
			rowEdges[i] = i * cellSize + cellSize + y;
		}
		// The loop fills only the first six row bounds; the seventh closes row 6 at 713.4 in the
		// same example.
		rowEdges[6] = 6 * cellSize + cellSize + y;
		for (int j = 0; j < 6; j++) {
			// Stage buttons use a fixed 78-unit pitch rather than cellSize.
			columnStarts[j] = (9 + j * 78) * scale;
			columnEnds[j] = (3 + (j + 1) * 78) * scale;
		}
		for (int k = 0; k < 3; k++) {
			// Three stage button rows starting at 162 units down.
			rowStarts[k] = (162 + k * 78) * scale;
			rowEnds[k] = (156 + (k + 1) * 78) * scale;
		}
		/* ヒットテストの座標を設定 */
		this.hitMenuLeft = 36 * scale;
		this.hitMenuRight = 144 * scale;
		this.hitMenuTop = 340 * scale;
		this.hitMenuBottom = 420 * scale;
		this.hitSecondTop = 424 * scale;
		this.hitSecondBottom = 504 * scale;
		this.hitThirdTop = 508 * scale;
		this.hitThirdBottom = 586 * scale;
		this.hitFourthTop = 590 * scale;
		this.hitFourthBottom = 670 * scale;
		this.hitPanelLeft = 174 * scale;
		this.hitPanelRight = 454 * scale;
		this.hitPanelTop = 578 * scale;
		this.hitPanelBottom = 670 * scale;
		this.hitButtonLeft = 232 * scale;
		this.hitButtonRight = 456 * scale;
		this.hitButtonTop = 424 * scale;
		this.hitButtonBottom = 552 * scale;
		this.hitPreviewLeft = 20 * scale;
		this.hitPreviewRight = 204 * scale;
		this.hitPreviewTop = 400 * scale;
		this.hitPreviewBottom = 584 * scale;
		this.hitPhotoRight = 230 * scale;
		this.hitBarTop = 592 * scale;
		this.hitBarBottom = 672 * scale;
		this.hitAttackLeft = 250 * scale;
		this.hitListTop = 152 * scale;
		this.hitListBottom = 192 * scale;
		this.hitCloseTop = 640 * scale;
		this.hitCloseBottom = 680 * scale;
		this.hitCloseLeft = 160 * scale;
		this.hitCloseRight = 320 * scale;
		this.menuXStarts = new float[4];
		this.menuXEnds = new float[4];
		for (int m = 0; m < 4; m++) {
			// Column m covers 120m to 120m + 120, so the 15-minute band is 240 to 360 before
			// scaling.
			this.menuXStarts[m] = (0 + m * 120) * scale;
			this.menuXEnds[m] = (120 + m * 120) * scale;
		}
		this.hitPrevRight = 60 * scale;
		this.hitNextLeft = 420 * scale;
	}

	
	/* ---------------------------------------------------------------
	 * タイルのボーダーフレームを設定
	 * --------------------------------------------------------------- */
	private void setBorderFrame(int n) {
		// Frame 0 is the left 96-pixel border and frame 1 the next one. Push mode follows the
		// frame, so the border shows whether swipes push. Other values change nothing.
		if (n == 0) {
			pushMode = 0;
			borderFrame = new Rect(0, 0, 96, 96);
		} else if (n == 1) {
			pushMode = 1;
			borderFrame = new Rect(96, 0, 192, 96);
		}
	}

	
	/* ---------------------------------------------------------------
	 * 背景・ステータスバー・メニューボードのレイアウトを初期化
	 * --------------------------------------------------------------- */
	private void initLayout() {
		float y = 75 * scale, lineW = 6.0f * scale, halfLine = lineW / 2.0f;
		float margin = 12 * scale;
		// Background images are drawn from a 480 by 689 source; the header uses its top 48 rows.
		backgroundSrc = new Rect(0, 0, 480, 689);
		headerSrc = new Rect(0, 0, 480, 48);
		backgroundDst = new RectF(0 * scale, 75 * scale, screenWidth, 764 * scale);
		// Board spans 6 rows from one cell below the top of the status bar, widened by half the
		// stroke width on every side.
		boardRect = new RectF(margin - halfLine, cellSize + y - halfLine,
				screenWidth + halfLine - margin, cellSize * 7 + halfLine + y);
		boardStrokePaint = new Paint();
		boardStrokePaint.setStyle(Paint.Style.STROKE);
		boardStrokePaint.setStrokeWidth(lineW);
		boardPaint = new Paint();
		// Menu cell is the board's top-left cell; drawBoard fills it in the theme colour with the
		// touchpiece icon, and drawPiece never marks it empty.
		menuRect = new RectF(margin - halfLine, cellSize + y - halfLine,
				margin + cellSize, cellSize * 2 + y);
		menuPaint = new Paint();
		// 48-unit status bar from the top of the play area; the timer gauge and the header are
		// drawn into it.
		statusRect = new RectF(0, y, screenWidth, 48 * scale + y);
		statusPaint = new Paint();
		wallPaint = new Paint();
		wallPaint.setStrokeWidth(lineW);
		/* 保存されたテーマカラーを読み込む */
		int[] saved = SaveDatabase.loadStyleColors();
		// Entry 0 is the theme and entries 1 to 3 are the red, green and blue of the frame colour.
		backgroundTheme = saved[0];
		// Themes 1 to 5 each load a background; any other value leaves backgroundImage as it was,
		// and every screen draws it.
		if (saved[0] == 1)
			backgroundImage = BitmapFactory.decodeResource(resources, R.drawable.backpink);
		else if (saved[0] == 2)
			backgroundImage = BitmapFactory.decodeResource(resources, R.drawable.backgreen);
		else if (saved[0] == 3)
			backgroundImage = BitmapFactory.decodeResource(resources, R.drawable.backblue);
		else if (saved[0] == 4)
			backgroundImage = BitmapFactory.decodeResource(resources, R.drawable.backorange);
		else if (saved[0] == 5)
			backgroundImage = BitmapFactory.decodeResource(resources, R.drawable.shepherd);
		/* カラー設定 */
		boardStrokePaint.setColor(Color.rgb(saved[1], saved[2], saved[3]));
		// The status bar uses the same colour at alpha 140 of 255, so the background shows through
		// it.
		menuPaint.setColor(Color.rgb(saved[1], saved[2], saved[3]));
		statusPaint.setColor(Color.argb(140, saved[1], saved[2], saved[3]));
		boardPaint.setColor(Color.argb(255, 0, 0, 0));
		wallPaint.setColor(Color.rgb(51, 51, 51));
	}

	
	/* ---------------------------------------------------------------
	 * タイマーの一時停止/再開（ボードの色も切り替え）
	 * --------------------------------------------------------------- */
	private void holdTimer(int flag) {
		// 0 sets the timer's phase to 0 and the board back to black; any other flag calls
		// pauseTimer, sets phase 1 and colours the board dark blue, so the board colour shows
		// which phase is on.
		if (flag == 0) {
			timer.phase = 0;
			boardPaint.setColor(Color.argb(255, 0, 0, 0));
		} else {
			timer.pauseTimer();
			timer.phase = 1;
			boardPaint.setColor(Color.argb(255, 0, 0, 102));
		}
	}
	

	/* ---------------------------------------------------------------
	 * タッチ入力待機
	 * --------------------------------------------------------------- */
	private void waitForTouch() {
		// Cleared first, so a touch before this call does not count.
		pressed = 0;
		// Polls every 100 ms; returns on the next ACTION_DOWN, on handleBackKey in state 14, or
		// when the surface is destroyed.
		while (pressed != 1 && running == true) {
			try {
				Thread.sleep(100);
			} catch (Exception ex) {}
		}
	}

	
	/* ---------------------------------------------------------------
	 * タイルのスライド開始と描画（元のマスを空きにする）
	 * --------------------------------------------------------------- */
	private void drawPiece(int k) {
		// The tile's cell becomes empty (80) before it moves, except cell (1, 1), the menu cell,
		// which keeps its code.
		int col = ((Tile) pieces.get(k)).column;
		int row = ((Tile) pieces.get(k)).row;
		// Without this exception the menu cell would read as empty and tiles could slide into it.
		if (!(col == 1 && row == 1))
			cellGrid.cells[row][col] = 80;
		((Tile) pieces.get(k)).startSlide();
		((Tile) pieces.get(k)).advanceSlide();
		// startSlide and one advanceSlide step have already moved the rectangle, so the tile is
		// drawn one step on in this same frame.
		canvas.drawBitmap(puzzleBitmap, ((Tile) pieces.get(k)).bounds,
				((Tile) pieces.get(k)).rect, null);
		canvas.drawBitmap(borderBitmap, borderFrame,
				((Tile) pieces.get(k)).rect, null);
	}

	
	/* ---------------------------------------------------------------
	 * 背景画像の描画
	 * --------------------------------------------------------------- */
	private void drawBoardBackground() {
		canvas.drawBitmap(backgroundImage, backgroundSrc, backgroundDst, null);
	}
	
	
	/* ---------------------------------------------------------------
	 * ステージ画像のロード（画像が変わった場合のみ再生成）
	 * --------------------------------------------------------------- */
	private void loadStagePuzzle(int n) {
		// Only a different image is decoded; a second tap on the same stage keeps the current
		// bitmap and its crop.
		if (loadedImage != n) {
			// The game thread is spinning in case 2 while the stage screen is shown; 100 ends that
			// spin and parks the loop until the new image is ready.
			state = 100;
			loadedImage = n;
			switch(n) {
			// default shares case 1, so any n outside 2 to 26 loads image 1.
			default: case 1: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle1); break;
			case 2: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle2); break;
			case 3: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle3); break;
			case 4: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle4); break;
			case 5: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle5); break;
			case 6: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle6); break;
			case 7: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle7); break;
			case 8: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle8); break;
			case 9: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle9); break;
			case 10: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle10); break;
			case 11: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle11); break;
			case 12: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle12); break;
			case 13: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle13); break;
			case 14: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle14); break;
			case 15: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle15); break;
			case 16: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle16); break;
			case 17: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle17); break;
			case 18: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle18); break;
			case 19: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle19); break;
			case 20: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle20); break;
			case 21: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle21); break;
			case 22: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle22); break;
			case 23: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle23); break;
			case 24: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle24); break;
			case 25: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle25); break;
			case 26: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle26); break;
			}
			System.gc(); System.gc();
			int w = puzzleBitmap.getWidth(); 
			// Reset to the top-left square with no offsets, dropping a rotation or custom crop.
			puzzleSrc = new Rect(0, 0, w, w);
			puzzleDst = new RectF(20 * scale, 400 * scale, 204 * scale, 584 * scale);
			puzzleOffsetY = 0;
			puzzleOffsetX = 0;
			tileSize = w / 5.0f;
			// State 1 redraws stage select with the new preview and returns to 2.
			state = 1;
		}
	}

	
	/* ---------------------------------------------------------------
	 * ヘッダーバー描画
	 * --------------------------------------------------------------- */
	private void drawHeader() {
		// Draws the top slice of the background picture into the status bar area.
		canvas.drawBitmap(backgroundImage, headerSrc, statusRect, null);
	}

	
	/* ---------------------------------------------------------------
	 * パズル画像のロード
	 * --------------------------------------------------------------- */
	private void loadPuzzleImage(int stage) {
		// The old bitmap is recycled first, so nothing may draw puzzleBitmap until it is
		// reassigned below. state and loadedImage are left to the caller.
		puzzleBitmap.recycle();
		puzzleBitmap = null;
        System.gc(); System.gc();
		switch(stage) {
		// default shares case 1, so any stage outside 2 to 26 loads image 1.
		default: case 1: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle1); break;
		case 2: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle2); break;
		case 3: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle3); break;
		case 4: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle4); break;
		case 5: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle5); break;						
		case 6: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle6); break;
		case 7: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle7); break;
		case 8: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle8); break;
		case 9: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle9); break;
		case 10: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle10); break;
		case 11: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle11); break;
		case 12: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle12); break;
		case 13: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle13); break;
		case 14: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle14); break;
		case 15: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle15); break;
		case 16: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle16); break;
		case 17: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle17); break;
		case 18: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle18); break;
		case 19: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle19); break;
		case 20: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle20); break;
		case 21: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle21); break;
		case 22: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle22); break;
		case 23: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle23); break;
		case 24: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle24); break;
		case 25: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle25); break;
		case 26: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle26); break;
		}
		// Plain top-left square crop with no offsets, as loadStagePuzzle sets up.
		int w = puzzleBitmap.getWidth(); 
		puzzleSrc = new Rect(0, 0, w, w);
		puzzleDst = new RectF(20 * scale, 400 * scale, 204 * scale, 584 * scale);
		puzzleOffsetY = 0;
		puzzleOffsetX = 0;
		tileSize = w / 5.0f;
	}

	
	/* ---------------------------------------------------------------
	 * ステージ名・やり込み状況の描画
	 * --------------------------------------------------------------- */
	private void drawStageLabel() {
		String result;
		result = "Stage. " + currentStage;
		canvas.drawText(result, stageTextX, stageTextY, titlePaint);
		// A 0 in column 0 means the stage has never been cleared.
		if (recordTimes[currentStage - 1][0] == 0) {
			result = "Incomplete";
			canvas.drawText(result, recordTextX, recordTextY, titlePaint);
		} else {
			// Minutes, then tens and units of seconds run together: 2, 0 and 7 print as "Record is
			// 2 : 07".
			result = "Record is  " + recordTimes[currentStage - 1][1] + " : "
					+ recordTimes[currentStage - 1][2] + recordTimes[currentStage - 1][3];
			canvas.drawText(result, recordTextX, recordTextY, titlePaint);
		}
	}

	
	/* ---------------------------------------------------------------
	 * 写真クレジット画面の画像ロード
	 * --------------------------------------------------------------- */
	private void previewPuzzleImage(int image) {
		// Parks the loop while the image is decoded; the credits screen is spinning in case 51 and
		// this change ends that spin.
		state = 100;
		switch(image) {
		default: case 1: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle1); break;
		case 2: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle2); break;
		case 3: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle3); break;
		case 4: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle4); break;
		case 5: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle5); break;						
		case 6: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle6); break;
		case 7: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle7); break;
		case 8: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle8); break;
		case 9: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle9); break;
		case 10: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle10); break;
		case 11: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle11); break;
		case 12: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle12); break;
		case 13: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle13); break;
		case 14: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle14); break;
		case 15: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle15); break;
		case 16: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle16); break;
		case 17: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle17); break;
		case 18: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle18); break;
		case 19: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle19); break;
		case 20: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle20); break;
		case 21: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle21); break;
		case 22: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle22); break;
		case 23: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle23); break;
		case 24: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle24); break;
		case 25: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle25); break;
		case 26: puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle26); break;
		}
		System.gc(); System.gc();
		// 52 makes the loop wait 20 ms and then set 51, which draws the credits screen again with
		// the new image.
		state = 52;
	}

	
	/* ---------------------------------------------------------------
	 * ボード枠とメニューボタンの描画
	 * --------------------------------------------------------------- */
	private void drawBoard() {
		// Fill first, then the rounded outline on top, then the menu cell, so the menu cell covers
		// the board corner.
		canvas.drawRect(boardRect, boardPaint);
		canvas.drawRoundRect(boardRect, 6 * scale, 6 * scale, boardStrokePaint);
		// The menu cell shares the board's top-left corner, so the outline there is covered by it.
		canvas.drawRoundRect(menuRect, 6 * scale, 6 * scale, menuPaint);
		canvas.drawBitmap(touchPieceBitmap, touchPieceSrc, menuRect, null);
	}

	
	/* ---------------------------------------------------------------
	 * 壁の描画
	 * --------------------------------------------------------------- */
	private void drawWalls() {
		// A first entry of 1000 means no walls at all; any other id without a case below draws
		// nothing.
		if (cellGrid.walls[0] != 1000) {
			for (int i = 0; i < cellGrid.walls.length; i++) {
				switch (cellGrid.walls[i]) {
				// Ids 2 to 5 are the top edge over columns 2 to 5, drawn 3 units above the board;
				// id 3 goes with cells[0][3] in setupBoard.
				case 2: canvas.drawLine(cellSize + 12 * scale, cellSize + 72 * scale,
						cellSize * 2 + 12 * scale, cellSize + 72 * scale, wallPaint); break;
				case 3: canvas.drawLine(cellSize * 2 + 12 * scale, cellSize + 72 * scale,
						cellSize * 3 + 12 * scale, cellSize + 72 * scale, wallPaint); break;
				case 4: canvas.drawLine(cellSize * 3 + 12 * scale, cellSize + 72 * scale,
						cellSize * 4 + 12 * scale, cellSize + 72 * scale, wallPaint); break;
				case 5: canvas.drawLine(cellSize * 4 + 12 * scale, cellSize + 72 * scale,
						cellSize * 5 + 12 * scale, cellSize + 72 * scale, wallPaint); break;
				// Ids 6, 13, 20, 27, 34 and 41 step down the right edge, one per row from 1 to 6.
				case 6: canvas.drawLine(screenWidth - 9 * scale, cellSize + 75 * scale,
						screenWidth - 9 * scale, cellSize * 2 + 75 * scale, wallPaint); break;
				// Ids 7, 14, 21, 28 and 35 step down the left edge, rows 2 to 6; id 21 spans
				// cellSize * 4 + 75 to cellSize * 5 + 75, which is row 4.
				case 7: canvas.drawLine(9 * scale, cellSize * 2 + 75 * scale,
						9 * scale, cellSize * 3 + 75 * scale, wallPaint); break;
				case 13: canvas.drawLine(screenWidth - 9 * scale, cellSize * 2 + 75 * scale,
						screenWidth - 9 * scale, cellSize * 3 + 75 * scale, wallPaint); break;
				case 14: canvas.drawLine(9 * scale, cellSize * 3 + 75 * scale,
						9 * scale, cellSize * 4 + 75 * scale, wallPaint); break;
				case 20: canvas.drawLine(screenWidth - 9 * scale, cellSize * 3 + 75 * scale,
						screenWidth - 9 * scale, cellSize * 4 + 75 * scale, wallPaint); break;
				case 21: canvas.drawLine(9 * scale, cellSize * 4 + 75 * scale,
						9 * scale, cellSize * 5 + 75 * scale, wallPaint); break;
				case 27: canvas.drawLine(screenWidth - 9 * scale, cellSize * 4 + 75 * scale,
						screenWidth - 9 * scale, cellSize * 5 + 75 * scale, wallPaint); break;
				case 28: canvas.drawLine(9 * scale, cellSize * 5 + 75 * scale,
						9 * scale, cellSize * 6 + 75 * scale, wallPaint); break;
				case 34: canvas.drawLine(screenWidth - 9 * scale, cellSize * 5 + 75 * scale,
						screenWidth - 9 * scale, cellSize * 6 + 75 * scale, wallPaint); break;
				case 35: canvas.drawLine(9 * scale, cellSize * 6 + 75 * scale,
						9 * scale, cellSize * 7 + 75 * scale, wallPaint); break;
				case 41: canvas.drawLine(screenWidth - 9 * scale, cellSize * 6 + 75 * scale,
						screenWidth - 9 * scale, cellSize * 7 + 75 * scale, wallPaint); break;
				// Ids 50 to 54 run along the bottom edge under columns 1 to 5, 3 units below the
				// board.
				case 50: canvas.drawLine(12 * scale, cellSize * 7 + 78 * scale,
						cellSize + 12 * scale, cellSize * 7 + 78 * scale, wallPaint); break;
				case 51: canvas.drawLine(cellSize + 12 * scale, cellSize * 7 + 78 * scale,
						cellSize * 2 + 12 * scale, cellSize * 7 + 78 * scale, wallPaint); break;
				case 52: canvas.drawLine(cellSize * 2 + 12 * scale, cellSize * 7 + 78 * scale,
						cellSize * 3 + 12 * scale, cellSize * 7 + 78 * scale, wallPaint); break;
				case 53: canvas.drawLine(cellSize * 3 + 12 * scale, cellSize * 7 + 78 * scale,
						cellSize * 4 + 12 * scale, cellSize * 7 + 78 * scale, wallPaint); break;
				case 54: canvas.drawLine(cellSize * 4 + 12 * scale, cellSize * 7 + 78 * scale,
						cellSize * 5 + 12 * scale, cellSize * 7 + 78 * scale, wallPaint); break;
				default: break;
				}
			}
		}
	}

	
	/* ---------------------------------------------------------------
	 * タイマーゲージ描画
	 * --------------------------------------------------------------- */
	private void drawTimer() {
		canvas.drawRect(statusRect, statusPaint);
		canvas.drawBitmap(timeIconBitmap, timeIconSrc, timeIconDst, null);
		// The gauge's source and target rectangles come from the timer, which changes them as time
		// passes.
		canvas.drawBitmap(timeBarBitmap, timer.gaugeRect, timer.gaugeBounds, null);
	}

	
	/* ---------------------------------------------------------------
	 * 障害物の描画（スイッチ・罠・矢印などのオブジェクト）
	 * --------------------------------------------------------------- */
	private void drawObstacles() {
		// Runs before drawTiles in each play frame: every obstacle writes its code into its cell
		// unless a tile is there, so the grid holds fresh obstacle codes by the time tiles look
		// ahead.
		for (int i = 0; i < obstacles.size(); i++) {
			switch (((PuzzlePiece) obstacles.get(i)).state) {
			// Exit trap: drawn, its code written, and its animation advanced by one step.
			case 101: 
				canvas.drawBitmap(exitTrapBitmap, ((PuzzlePiece) obstacles.get(i)).srcRect,
						((PuzzlePiece) obstacles.get(i)).bounds, smoothPaint);
				cellGrid.setCellUnlessTile(((PuzzlePiece) obstacles.get(i)).x,
						((PuzzlePiece) obstacles.get(i)).y, 
						((PuzzlePiece) obstacles.get(i)).state);
				((PuzzlePiece) obstacles.get(i)).tickAnimation();
				break;
			// 102 draws nothing and writes 80, so tiles can move onto that cell; its animation
			// still runs.
			case 102:
				cellGrid.setCellUnlessTile(((PuzzlePiece) obstacles.get(i)).x,
						((PuzzlePiece) obstacles.get(i)).y, 80);
				((PuzzlePiece) obstacles.get(i)).tickAnimation();
				break;
			// Red arrows blink, so tickBlink runs after drawing; 135 below draws nothing and
			// writes 80.
			case 131: case 132: case 133: case 134:
				canvas.drawBitmap(arrowsRedBitmap, ((PuzzlePiece) obstacles.get(i)).srcRect,
						((PuzzlePiece) obstacles.get(i)).bounds, smoothPaint);
				cellGrid.setCellUnlessTile(((PuzzlePiece) obstacles.get(i)).x,
						((PuzzlePiece) obstacles.get(i)).y,
						((PuzzlePiece) obstacles.get(i)).state);
				((PuzzlePiece) obstacles.get(i)).tickBlink();
				break;
			case 135:
				cellGrid.setCellUnlessTile(((PuzzlePiece) obstacles.get(i)).x,
						((PuzzlePiece) obstacles.get(i)).y, 80);				
				((PuzzlePiece) obstacles.get(i)).tickBlink();
				break;
			// Blue arrows, yellow arrows, stop trap and both switches are drawn and written but
			// not animated here.
			case 141: case 142: case 143: case 144:
				canvas.drawBitmap(arrowsBlueBitmap, ((PuzzlePiece) obstacles.get(i)).srcRect,
						((PuzzlePiece) obstacles.get(i)).bounds, smoothPaint);
				cellGrid.setCellUnlessTile(((PuzzlePiece) obstacles.get(i)).x,
						((PuzzlePiece) obstacles.get(i)).y, 
						((PuzzlePiece) obstacles.get(i)).state);				
				break;
			case 151: case 152: case 153: case 154:
				canvas.drawBitmap(arrowsYellowBitmap, ((PuzzlePiece) obstacles.get(i)).srcRect,
						((PuzzlePiece) obstacles.get(i)).bounds, smoothPaint);
				cellGrid.setCellUnlessTile(((PuzzlePiece) obstacles.get(i)).x,
						((PuzzlePiece) obstacles.get(i)).y,
						((PuzzlePiece) obstacles.get(i)).state);	
				break;
			case 161:
				canvas.drawBitmap(stopTrapBitmap, ((PuzzlePiece) obstacles.get(i)).srcRect,
						((PuzzlePiece) obstacles.get(i)).bounds, smoothPaint);
				cellGrid.setCellUnlessTile(((PuzzlePiece) obstacles.get(i)).x,
						((PuzzlePiece) obstacles.get(i)).y,
						((PuzzlePiece) obstacles.get(i)).state);	
				break;
			case 171: case 172:
				canvas.drawBitmap(pushSwitchBitmap, ((PuzzlePiece) obstacles.get(i)).srcRect,
						((PuzzlePiece) obstacles.get(i)).bounds, smoothPaint);
				cellGrid.setCellUnlessTile(((PuzzlePiece) obstacles.get(i)).x,
						((PuzzlePiece) obstacles.get(i)).y,
						((PuzzlePiece) obstacles.get(i)).state);	
				break;
			case 181: case 182:
				canvas.drawBitmap(fastSwitchBitmap, ((PuzzlePiece) obstacles.get(i)).srcRect,
						((PuzzlePiece) obstacles.get(i)).bounds, smoothPaint);
				cellGrid.setCellUnlessTile(((PuzzlePiece) obstacles.get(i)).x,
						((PuzzlePiece) obstacles.get(i)).y,
						((PuzzlePiece) obstacles.get(i)).state);	
				break;
			}
		}
	}

	
	/* ---------------------------------------------------------------
	 * タイル全体の描画（状態に応じたアニメーション処理を含む）
	 * --------------------------------------------------------------- */
	private void drawTiles() {
		// u holds 5 * (row - 1) for turning a tile's cell into an obstacle index.
		int result = 0, u = 0;
		RectF trapRect;
		for (int i = 0; i < pieces.size(); i++) {
			// State 10 is a tile at rest; it is only drawn.
			if (((Tile) pieces.get(i)).state == 10) {
				canvas.drawBitmap(puzzleBitmap, ((Tile) pieces.get(i)).bounds,
						((Tile) pieces.get(i)).rect, null);
				canvas.drawBitmap(borderBitmap, borderFrame,
						((Tile) pieces.get(i)).rect, null);
			} else if (((Tile) pieces.get(i)).state > 0
					&& ((Tile) pieces.get(i)).state <= 4) {
				// States 1 to 4 are a requested direction in the order up, right, down, left, as
				// set by onTouchEvent; the value getNeighbour returns for that direction decides
				// what happens.
				result = cellGrid.getNeighbour(((Tile) pieces.get(i)).column,
						((Tile) pieces.get(i)).row,
						((Tile) pieces.get(i)).state);
				switch (result) {
				// Another tile (grid values 0 to 24 are tile indexes) blocks the way, so the slide
				// is cancelled and busy is released. In push mode (push == 1) the same direction
				// is handed to the blocking tile. That tile tries it later in this loop, or in the
				// next frame if it comes earlier in the list.
				case 0: case 1: case 2: case 3: case 4:	case 5:
				case 6: case 7:	case 8: case 9: case 10: case 11:
				case 12: case 13: case 14: case 15: case 16: case 17:
				case 18: case 19: case 20: case 21:	case 22: case 23:
				case 24:
					if (((Tile) pieces.get(i)).push == 1) {
						((Tile) pieces.get(result)).state = ((Tile) pieces.get(i)).state;
						((Tile) pieces.get(i)).push = 0;
					}
					((Tile) pieces.get(i)).reset();
					canvas.drawBitmap(puzzleBitmap, ((Tile) pieces.get(i)).bounds,
							((Tile) pieces.get(i)).rect, null);
					canvas.drawBitmap(borderBitmap, borderFrame,
							((Tile) pieces.get(i)).rect, null);
					busy = 0;
					break;
				// 80 is an empty cell, so the tile starts moving.
				case 80:
					drawPiece(i);
					break;
				// A closed cell (100) or an exit trap (101) gives slide mode 1.
				case 100: case 101:
					((Tile) pieces.get(i)).mode = 1;
					drawPiece(i);
					break;
				// Red and yellow arrows share modes 51 to 54, one per arrow code; blue arrows use
				// 41 to 44 below.
				case 131: case 151:
					((Tile) pieces.get(i)).mode = 51;
					drawPiece(i);
					break;
				case 132: case 152:
					((Tile) pieces.get(i)).mode = 52;
					drawPiece(i);
					break;
				case 133: case 153:
					((Tile) pieces.get(i)).mode = 53;
					drawPiece(i);
					break;
				case 134: case 154:
					((Tile) pieces.get(i)).mode = 54;
					drawPiece(i);
					break;
				// Blue arrow codes give their own modes; the slide result 41 later advances the
				// sprite of the obstacle the tile lands on.
				case 141:
					((Tile) pieces.get(i)).mode = 41;
					drawPiece(i);
					break;
				case 142:
					((Tile) pieces.get(i)).mode = 42;
					drawPiece(i);
					break;
				case 143:
					((Tile) pieces.get(i)).mode = 43;
					drawPiece(i);
					break;
				case 144:
					((Tile) pieces.get(i)).mode = 44;
					drawPiece(i);
					break;
				case 161:
					((Tile) pieces.get(i)).mode = 61;
					drawPiece(i);
					break;
				case 171: case 172:
					((Tile) pieces.get(i)).mode = 71;
					drawPiece(i);
					break;
				case 181: case 182:
					((Tile) pieces.get(i)).mode = 81;
					drawPiece(i);
					break;
				// Any other code stops the request: the tile resets, is drawn only if reset left
				// it at rest, and input is released.
				default:
					((Tile) pieces.get(i)).reset();
					if (((Tile) pieces.get(i)).state == 10) {
						canvas.drawBitmap(puzzleBitmap, ((Tile) pieces.get(i)).bounds,
								((Tile) pieces.get(i)).rect, null);
						canvas.drawBitmap(borderBitmap, borderFrame,
								((Tile) pieces.get(i)).rect, null);
					}
					busy = 0;
					break;
				}
			} else if (((Tile) pieces.get(i)).state >= 5
					&& ((Tile) pieces.get(i)).state <= 8) {
				// States 5 to 8 are advanced one step a frame; the step's result says what to do.
				result = ((Tile) pieces.get(i)).advanceSlide();
				switch (result) {
				default: break;
				// Result 1 draws the tile and writes its index into its current cell, keeping the
				// grid up to date while it moves.
				case 1:
					canvas.drawBitmap(puzzleBitmap, ((Tile) pieces.get(i)).bounds,
							((Tile) pieces.get(i)).rect, null);
					canvas.drawBitmap(borderBitmap, borderFrame,
							((Tile) pieces.get(i)).rect, null);
					cellGrid.setCell(((Tile) pieces.get(i)).column,
							((Tile) pieces.get(i)).row,
							((Tile) pieces.get(i)).index);
					break;
				// Result 2 frees input and uses up one move; nothing is drawn for the tile in this
				// frame.
				case 2:
					busy = 0;
					movesLeft--;
					break;
				// Result 41 draws the tile, writes its cell, and advances the sprite of the
				// obstacle there.
				case 41:
					canvas.drawBitmap(puzzleBitmap, ((Tile) pieces.get(i)).bounds,
							((Tile) pieces.get(i)).rect, null);
					canvas.drawBitmap(borderBitmap, borderFrame,
							((Tile) pieces.get(i)).rect, null);
					cellGrid.setCell(((Tile) pieces.get(i)).column,
							((Tile) pieces.get(i)).row,
							((Tile) pieces.get(i)).index);
					// For a tile in column 3, row 2: u = 5 and the obstacle index is 3 + 5 - 1 =
					// 7.
					u = 5 * (((Tile) pieces.get(i)).row - 1);
					selectedObstacle = ((Tile) pieces.get(i)).column + u - 1;
					((PuzzlePiece) obstacles.get(selectedObstacle)).advanceSprite();
					break;
				// A trap frees input and records the tile in its cell without drawing it this
				// frame; the tile's state 61 draws it with the trap overlay below.
				case 61: // TRAP
					busy = 0;
					cellGrid.setCell(((Tile) pieces.get(i)).column,
							((Tile) pieces.get(i)).row,
							((Tile) pieces.get(i)).index);
					break;
				// Same index rule as result 41; the switch decides push mode from here on.
				case 71: // PUSH
					canvas.drawBitmap(puzzleBitmap, ((Tile) pieces.get(i)).bounds,
							((Tile) pieces.get(i)).rect, null);
					canvas.drawBitmap(borderBitmap, borderFrame,
							((Tile) pieces.get(i)).rect, null);
					cellGrid.setCell(((Tile) pieces.get(i)).column,
							((Tile) pieces.get(i)).row,
							((Tile) pieces.get(i)).index);
					u = 5 * (((Tile) pieces.get(i)).row - 1);
					selectedObstacle = ((Tile) pieces.get(i)).column + u - 1;
					// The push switch toggles push mode and the matching border frame. push
					// follows the switch for this tile.
					if (((PuzzlePiece) obstacles.get(selectedObstacle)).togglePushSwitch() == 0) {
						((Tile) pieces.get(i)).push = 0;
						setBorderFrame(0);
					} else {
						((Tile) pieces.get(i)).push = 1;
						setBorderFrame(1);
					}
					break;
				// The fast switch flips the timer between its two phases and recolours the board
				// through holdTimer.
				case 81: // FAST
					canvas.drawBitmap(puzzleBitmap, ((Tile) pieces.get(i)).bounds,
							((Tile) pieces.get(i)).rect, null);
					canvas.drawBitmap(borderBitmap, borderFrame,
							((Tile) pieces.get(i)).rect, null);
					cellGrid.setCell(((Tile) pieces.get(i)).column,
							((Tile) pieces.get(i)).row,
							((Tile) pieces.get(i)).index);
					u = 5 * (((Tile) pieces.get(i)).row - 1);
					selectedObstacle = ((Tile) pieces.get(i)).column + u - 1;
					// 0 from the switch means phase 0 with a black board, anything else phase 1
					// with a blue board.
					if (((PuzzlePiece) obstacles.get(selectedObstacle)).toggleFastSwitch() == 0) {
						holdTimer(0);
					} else
						holdTimer(1);
					break;
				}
			} else if (((Tile) pieces.get(i)).state == 11) {
				// The selected tile is remembered for drawHighlight and tinted red; only one tile
				// is expected in state 11, and the last one found wins.
				selectedPiece = ((Tile) pieces.get(i)).index;
				selectRect = ((Tile) pieces.get(i)).rect;
				canvas.drawBitmap(puzzleBitmap, ((Tile) pieces.get(i)).bounds,
						((Tile) pieces.get(i)).rect, null);
				canvas.drawBitmap(borderBitmap, borderFrame,
						((Tile) pieces.get(i)).rect, null);
				canvas.drawRect(selectRect, selectPaint);
			} else if (((Tile) pieces.get(i)).state == 61) { // TRAP
				// A trapped tile keeps its picture and border, has the stop trap drawn over it at
				// alpha 200, and checks its timeout each frame.
				trapRect = ((Tile) pieces.get(i)).rect;
				canvas.drawBitmap(puzzleBitmap, ((Tile) pieces.get(i)).bounds,
						((Tile) pieces.get(i)).rect, null);
				canvas.drawBitmap(borderBitmap, borderFrame,
						((Tile) pieces.get(i)).rect, null);
				canvas.drawBitmap(stopTrapBitmap, stopTrapSrc, trapRect, alphaPaint);
				((Tile) pieces.get(i)).checkTimeout();
			}
			// Runs for every tile whatever its state, so one unsettled tile keeps the stage going.
			if (((Tile) pieces.get(i)).isSettled() == false) allSettled = false;
		}
	}

	
	/* ---------------------------------------------------------------
	 * 選択中タイルのハイライト描画
	 * --------------------------------------------------------------- */
	private void drawHighlight() {
		if (selectedPiece >= 0) {
			// selectedPiece is a tile index, and list position equals index, so this fetches the
			// selected tile and marks its home cell in yellow.
			hoverRect = ((Tile) pieces.get(selectedPiece)).getHomeRect();
			canvas.drawRect(hoverRect, hoverPaint);
		}
	}

	
	/* ---------------------------------------------------------------
	 * ステージ選択画面の描画
	 * --------------------------------------------------------------- */
	private void drawStageScreen() {
		// Locks and posts its own frame, so it must not be called while another lock is open.
		canvas = holder.lockCanvas();
		drawBoardBackground();
		canvas.drawRect(contentRect, contentPaint);
		for (int i = 1; i < 19; i++) drawStageCell(i);
		canvas.drawBitmap(myPhotoBitmap, myPhotoSrc, myPhotoDst, null);
		canvas.drawBitmap(scoreAttackBitmap, scoreAttackSrc, scoreAttackDst, null);
		canvas.drawBitmap(startButtonBitmap, startButtonSrc, startButtonDst, null);
		canvas.drawBitmap(puzzleBitmap, puzzleSrc, puzzleDst, null);
		drawStageLabel();
		holder.unlockCanvasAndPost(canvas);
	}
	
	
	/* ---------------------------------------------------------------
	 * ステージ選択画面にローディング表示を重ねて描画
	 * --------------------------------------------------------------- */
	private void drawReadyScreen() {
		// Same screen as drawStageScreen with a 180-alpha black layer and the loading label on
		// top, shown while a stage is built.
		dimPaint.setColor(Color.argb(180, 0, 0, 0));
		canvas = holder.lockCanvas();
		drawBoardBackground();
		canvas.drawRect(contentRect, contentPaint);
		for (int i = 1; i < 19; i++)
			drawStageCell(i);
		canvas.drawBitmap(myPhotoBitmap, myPhotoSrc, myPhotoDst, null);
		canvas.drawBitmap(startButtonBitmap, startButtonSrc, startButtonDst, null);
		canvas.drawBitmap(scoreAttackBitmap, scoreAttackSrc, scoreAttackDst, null);
		canvas.drawBitmap(puzzleBitmap, puzzleSrc, puzzleDst, null);
		drawStageLabel();
		canvas.drawRect(fullRect, dimPaint);
		canvas.drawBitmap(loadingBitmap, loadingSrc, loadingDst, null);
		holder.unlockCanvasAndPost(canvas);
	}
	
	
	/* ---------------------------------------------------------------
	 * READY-GO画面の表示（フェードイン・カウントダウン）
	 * --------------------------------------------------------------- */
	private void playCountdown() {
		// 25 frames with alpha 240, 230 and so on down to 0, so a white layer fades away over the
		// new board.
		for (int i = 240; i >= 0; i -= 10) {
			dimPaint.setColor(Color.argb(i, 255, 255, 255));
			canvas = holder.lockCanvas();
			drawBoardBackground();
			drawHeader();
			drawBoard();
			drawWalls();
			drawTimer();
			drawObstacles();
			for (int k = 0; k < pieces.size(); k++) {
				// Only resting tiles are drawn, which after the shuffle is all of them.
				if (((Tile) pieces.get(k)).state == 10) {
					canvas.drawBitmap(puzzleBitmap, ((Tile) pieces.get(k)).bounds,
							((Tile) pieces.get(k)).rect, null);
					canvas.drawBitmap(borderBitmap, borderFrame,
							((Tile) pieces.get(k)).rect, null);
				}
			}
			canvas.drawRect(fullRect, dimPaint);
			holder.unlockCanvasAndPost(canvas);
		}
		// READY is the left 384 pixels of the strip and stays for 1 second; GO is the right half
		// and stays for 0.7 seconds.
		readyGoSrc = new Rect(0, 0, 384, 96);
		canvas = holder.lockCanvas();
		// The clip keeps the board redraw and the banner inside the top-row strip, so the rest of
		// the last fade frame stays.
		canvas.clipRect(finishDst);
		drawBoard();
		drawWalls();
		canvas.drawBitmap(readyGoBitmap, readyGoSrc, finishDst, null);
		holder.unlockCanvasAndPost(canvas);
		try {
			Thread.sleep(1000);
		} catch (Exception ex) {}
		// The timer starts only after this returns, so the countdown does not use up play time.
		readyGoSrc = new Rect(384, 0, 768, 96);
		canvas = holder.lockCanvas();
		canvas.clipRect(finishDst);
		drawBoard();
		drawWalls();
		canvas.drawBitmap(readyGoBitmap, readyGoSrc, finishDst, null);
		holder.unlockCanvasAndPost(canvas);
		try {
			Thread.sleep(700);
		} catch (Exception ex) {}
	}

	
	/* ---------------------------------------------------------------
	 * TIME-UP フェードアニメーション
	 * --------------------------------------------------------------- */
	private void playTimeUpFade() {
		int i;
		// 51 frames of black with alpha 5 up to 255 cover the play area.
		for (i = 5; i <= 255; i += 5) {
			dimPaint.setColor(Color.argb(i, 0, 0, 0));
			canvas = holder.lockCanvas();
			canvas.drawRect(fullRect, dimPaint);
			holder.unlockCanvasAndPost(canvas);
		}
		// Banner fades in over another 51 frames with dimPaint left fully black behind it.
		for (i = 5; i <= 255; i += 5) {
			fillPaint.setAlpha(i);
			canvas = holder.lockCanvas();
			// Each banner frame is clipped to the banner box, so only that area is redrawn.
			canvas.clipRect(timeUpDst);
			canvas.drawRect(fullRect, dimPaint);
			canvas.drawBitmap(timeUpBitmap, timeUpSrc, timeUpDst, fillPaint);
			holder.unlockCanvasAndPost(canvas);
		}
		try {
			Thread.sleep(1000);
		} catch (Exception ex) {}
		// After a 1-second hold the banner fades out from 250 to 0 over 51 frames.
		for (i = 250; i >= 0; i -= 5) {
			fillPaint.setAlpha(i);
			canvas = holder.lockCanvas();
			canvas.clipRect(timeUpDst);
			canvas.drawRect(fullRect, dimPaint);
			canvas.drawBitmap(timeUpBitmap, timeUpSrc, timeUpDst, fillPaint);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	
	/* ---------------------------------------------------------------
	 * 最終ボードを白く光らせてからFINISH画像を表示
	 * --------------------------------------------------------------- */
	private void drawFinalBoard() {
		int i;
		// Draws the finished board once in full, including obstacles and every tile with its
		// border, before the flash; callers run this before resetGame clears the lists.
		canvas = holder.lockCanvas();
		drawBoardBackground();
		drawBoard();
		drawWalls();
		drawTimer();
		// Only drawn here; unlike drawObstacles, the grid is not touched and no animation steps.
		for (i = 0; i < obstacles.size(); i++) {
			switch (((PuzzlePiece) obstacles.get(i)).state) {
			case 101: 
				canvas.drawBitmap(exitTrapBitmap, ((PuzzlePiece) obstacles.get(i)).srcRect,
						((PuzzlePiece) obstacles.get(i)).bounds, smoothPaint); break;
			case 131: case 132: case 133: case 134:
				canvas.drawBitmap(arrowsRedBitmap, ((PuzzlePiece) obstacles.get(i)).srcRect,
						((PuzzlePiece) obstacles.get(i)).bounds, smoothPaint); break;
			case 141: case 142: case 143: case 144:
				canvas.drawBitmap(arrowsBlueBitmap, ((PuzzlePiece) obstacles.get(i)).srcRect,
						((PuzzlePiece) obstacles.get(i)).bounds, smoothPaint); break;
			case 151: case 152: case 153: case 154:
				canvas.drawBitmap(arrowsYellowBitmap, ((PuzzlePiece) obstacles.get(i)).srcRect,
						((PuzzlePiece) obstacles.get(i)).bounds, smoothPaint); break;
			case 161:
				canvas.drawBitmap(stopTrapBitmap, ((PuzzlePiece) obstacles.get(i)).srcRect,
						((PuzzlePiece) obstacles.get(i)).bounds, smoothPaint); break;
			case 171: case 172:
				canvas.drawBitmap(pushSwitchBitmap, ((PuzzlePiece) obstacles.get(i)).srcRect,
						((PuzzlePiece) obstacles.get(i)).bounds, smoothPaint); break;
			case 181: case 182:
				canvas.drawBitmap(fastSwitchBitmap, ((PuzzlePiece) obstacles.get(i)).srcRect,
						((PuzzlePiece) obstacles.get(i)).bounds, smoothPaint); break;
			default: break;
			}
		}
		for (i = 0; i < pieces.size(); i++) {
			canvas.drawBitmap(puzzleBitmap, ((Tile) pieces.get(i)).bounds,
					((Tile) pieces.get(i)).rect, null);
			canvas.drawBitmap(borderBitmap, borderFrame,
					((Tile) pieces.get(i)).rect, null);
		}
		holder.unlockCanvasAndPost(canvas);
		// White over the board from alpha 5 to 255 in 51 frames, each drawn over what is already
		// on screen.
		for (i = 5; i <= 255; i += 5) {
			flashPaint.setColor(Color.argb(i, 255, 255, 255));
			canvas = holder.lockCanvas();
			canvas.drawRoundRect(boardRect, 6 * scale, 6 * scale, flashPaint);
			holder.unlockCanvasAndPost(canvas);
		}
		// 26 frames from alpha 250 down to 0 uncover the board again with the FINISH banner; tiles
		// are drawn without borders here.
		for (i = 250; i >= 0; i -= 10) {
			flashPaint.setColor(Color.argb(i, 255, 255, 255));
			canvas = holder.lockCanvas();
			drawBoardBackground();
			drawBoard();
			drawTimer();
			for (int k = 0; k < pieces.size(); k++)
				canvas.drawBitmap(puzzleBitmap, ((Tile) pieces.get(k)).bounds,
						((Tile) pieces.get(k)).rect, null);
			canvas.drawBitmap(finishBitmap, finishSrc, finishDst, null);
			canvas.drawRoundRect(boardRect, 6 * scale, 6 * scale, flashPaint);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	
	/* ---------------------------------------------------------------
	 * セーブデータの読み込み（アンロック状態・プレイヤー名）
	 * --------------------------------------------------------------- */
	private void loadSaveData() {
		// Entry 0 of the state is the highest stage cleared and entry 3 the ranking id; both are
		// read again after every stage clear.
		savedState = SaveDatabase.loadState();
		this.playerName = SaveDatabase.loadName();
	}

	
	/* ---------------------------------------------------------------
	 * ステージレコードの読み込み
	 * --------------------------------------------------------------- */
	private void loadRecords() {
		// Reloaded after a clear so the stage select screen shows the new time and button frame.
		recordTimes = SaveDatabase.loadStages();
	}

	
	/* ---------------------------------------------------------------
	 * 写真クレジット画面を開く（1枚目の画像を表示）
	 * --------------------------------------------------------------- */
	private void openPhotoCredits() {
		// Parks the loop while image 1 is decoded, then 52 draws the credits screen.
		state = 100;
		puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle1);
		selectedImage = 1;
		state = 52;
	}
	
	
	/* ---------------------------------------------------------------
	 * 写真クレジット画面を閉じてタイトルに戻る（ステージ1の画像に戻す）
	 * --------------------------------------------------------------- */
	private void closePhotoCredits() {
		// Leaves the credits screen. Image 1 and stage 1 are restored before the title shows. The
		// crop is left as it was, so loadedImage 100 makes the next stage pick reload its image.
		state = 100;
		// The credits image is recycled before image 1 is decoded.
		puzzleBitmap.recycle();
		puzzleBitmap = null;
        System.gc(); System.gc();
		puzzleBitmap = BitmapFactory.decodeResource(resources, R.drawable.puzzle1);
		loadedImage = 100;
		currentStage = 1;
		state = 0;			
	}
	

	/* ---------------------------------------------------------------
	 * 戻るボタン処理
	 * --------------------------------------------------------------- */
	public final void retire() {
		// Acts only on stage result screens (24, 104) and the pause screen (101); other states
		// ignore it.
		switch (state) {
		// ステージクリア結果の表示中
		case 24: case 104:
			// The round game is left from its result screen; case 24 has already run resetGame, so
			// only stage 1 and image 1 are put back before stage select.
			currentStage = 1;
			loadPuzzleImage(1);
			state = 1;
			break;
		// 一時停止中
		case 101:
			// From pause, resetGame restores stage 1 when the paused play was a round game
			// (returnState 21), then stage select is shown.
			resetGame();
			state = 1;
			break;
		default: break;
		}
	}
	

	/* ---------------------------------------------------------------
	 * 制限時間の選択
	 * --------------------------------------------------------------- */
	public final void setTimeLimit(int value) {
		// Menu positions 0 to 3 become 5, 10, 15 and 20 minutes; other values leave the limit
		// unchanged. createSession reads it when state 5 starts.
		switch (value) {
		case 0: timeLimit = 5; break;
		case 1: timeLimit = 10; break;
		case 2: timeLimit = 15; break;
		case 3: timeLimit = 20; break;
		default: break;
		}
	}
	
	
	/* ---------------------------------------------------------------
	 * カスタムパズル画像の設定
	 * --------------------------------------------------------------- */
	public final void setCustomPuzzle(Bitmap src) {
		// Parks the loop, recycles the current image and takes the given bitmap as the puzzle.
		state = 100;
		puzzleBitmap.recycle();
		puzzleBitmap = null;
        System.gc(); System.gc();
		puzzleBitmap = src;
		int w = puzzleBitmap.getWidth(); 
		int h = puzzleBitmap.getHeight(); 
		int y = 0; 
		int x = 0;
		// Centred square crop as in rotatePuzzleImage: an 800 by 600 photo gives x = 100, crop
		// 100, 0, 700, 600 and tiles of 120 pixels.
		if (w <= h) {
			y = (h - w) / 2; 
			h = w + y; 
			tileSize = w / 5.0f;
		} else {
			x = (w - h) / 2; 
			w = h + x; 
			tileSize = (w - x) / 5.0f;
		}
		puzzleSrc = new Rect(x, y, w, h);
		puzzleDst = new RectF(20 * scale, 400 * scale, 204 * scale, 584 * scale);
		puzzleOffsetY = y;
		puzzleOffsetX = x;
		// 100 makes the next stage pick reload a bundled image over this one; state 1 redraws
		// stage select with it.
		loadedImage = 100;
		state = 1;
	}

	
	/* ---------------------------------------------------------------
	 * プレイヤー名の保存とスコアの記録
	 * --------------------------------------------------------------- */
	public final void saveUserName(String name) {
		// The name is saved first, then the timer's score, minutes and bonus go to submitScore
		// with the ranking id from savedState.
		SaveDatabase.saveName(name);
		activity.submitScore(timer.totalScore, timer.minutes, timer.bonusPoints, name,
				savedState[3]);
	}

	
	/* ---------------------------------------------------------------
	 * 決定操作の処理（状態に応じて画面を進める）
	 * --------------------------------------------------------------- */
	public final void handleBackKey() {
		// State 14 is waiting in waitForTouch, so setting pressed lets the stage result close as a
		// tap would.
		switch (state) {
		case 14: pressed = 1; break;
		// From stage select straight back to the title.
		case 2: state = 0; break;
		// プレイ中
		case 11: case 21: handleOption(); break;
		// 一時停止中
		case 101:
			activity.showDialog(4);
			break;
		// 時間切れ・全ステージ終了
		case 22: case 26:
			// The score is checked and the title shown; leaving 22 or 26 also ends that screen's
			// spin in run, which then plays its fade.
			activity.checkScore(timer.totalScore, timer.minutes);
			state = 0;
			break;
		// ステージクリア中
		case 24: case 104:
			activity.showDialog(4);
			break;
		// 制限時間選択画面（閉じる）
		case 50: state = 0; activity.hideViews(); break;
		// 写真クレジット画面（閉じる）
		case 51: closePhotoCredits(); break;
		// States not listed, 52 among them, do nothing here.
		default: break;
		}
	}

	
	/* ---------------------------------------------------------------
	 * テーマカラーの変更
	 * --------------------------------------------------------------- */
	public final void setBackgroundTheme(int theme) {
		// Saved before initLayout, because initLayout reads the colours back from SaveDatabase.
		SaveDatabase.saveStyle(theme);
		backgroundTheme = theme;
		// Rebuilds the board rectangles and paints and reloads the background, which also sets
		// boardPaint back to black.
		initLayout();
		state = 0;
	}

	
	/* ---------------------------------------------------------------
	 * 一時停止の切り替え
	 * --------------------------------------------------------------- */
	public final void handleOption() {
		// Toggles pause: from play to 101, and from 101 through 102, which redraws the board and
		// goes back to returnState.
		switch (state) {
		// プレイ中 -> 一時停止 #101
		case 11: case 21: 
			// The play state is kept so 102 can return to the same mode.
			returnState = state;
			timer.beginBreak();
			state = 101;
			break;
		// 一時停止中 -> 再描画 #102 を経てプレイに戻る
		case 101: 
			// replayFlag 1 means the pause came before play started, so the timer has never run
			// and starts fresh; otherwise the break begun on pausing ends.
			if (replayFlag == 1) {
				timer.startTimer();
				replayFlag = 0;
			} else
				timer.endBreak();
			state = 102;
			break;
		default: break;
		}
	}

	
	/* ---------------------------------------------------------------
	 * 設定値の保存
	 * --------------------------------------------------------------- */
	public final void setPlayerId(int id) {
		// Slot 3 of savedState carries this id to showRanking and submitScore.
		SaveDatabase.savePlayerId(id);
		savedState[3] = id;
	}

	
	/* ---------------------------------------------------------------
	 * 一時停止画面(#103)への移行
	 * --------------------------------------------------------------- */
	public final void handlePause() {
		// Moves to 103, a dimmed board without the pause picture; handleResume then goes on to
		// 101.
		switch (state) {
		// プレイ開始前
		case 3: case 4: returnState = 11; replayFlag = 1; state = 103; break;
		// While a stage or round is still being set up or counted in (3, 4, 5, 6 or 25), the play
		// state to return to is fixed and replayFlag tells cases 4 and 6 to go to 103 themselves
		// after their countdown, since those cases overwrite state when they finish.
		case 5: case 6: case 25: returnState = 21; replayFlag = 1; state = 103; break;
		// プレイ中
		case 11: case 21: 
			returnState = state;
			timer.beginBreak();
			state = 103;
			break;
		// 時間切れ・全ステージ終了
		case 22: case 26:
			// 200 has no case in run, so the result screen's spin ends, its fade plays, and the
			// loop waits until handleResume.
			state = 200;
			break;			
		default: break;
		}
	}

	
	/* ---------------------------------------------------------------
	 * 一時停止画面・結果画面からの遷移
	 * --------------------------------------------------------------- */
	public final void handleResume() {
		// 103 goes to 101, 200 goes to the title with a score check, and 24 goes to 104, which
		// draws the round result again.
		switch (state) {
		// オプション#103
		case 103: state = 101; break;
		// 結果画面からタイトルへ
		case 200: state = 0; activity.checkScore(timer.totalScore, timer.minutes); break;
		// 104 recomputes the result with buildResultPreview instead of repeating the board flash
		// and round change.
		case 24: state = 104; break;
		default: break;
		}
	}
	

	/* ---------------------------------------------------------------
	 * タッチイベントハンドラ（パズルのスライド・メニュー操作）
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 * --------------------------------------------------------------- */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		
        // Only ACTION_DOWN and ACTION_UP are handled; moves in between are ignored, so a swipe is
        // judged from its start and end points alone.
        switch (event.getAction()) {
            
        case MotionEvent.ACTION_DOWN: 
            
        	// Set on every touch in every state, for waitForTouch.
        	pressed = 1;
        	touchX = event.getX();
        	touchY = event.getY();
        	
    		// Title screen: the left column has four buttons and the right panel opens stage
    		// select.
    		if (state == 0) {
        			if (touchX >= hitMenuLeft && touchX <= hitMenuRight) {
        				if (touchY >= hitMenuTop && touchY <= hitMenuBottom) {
        					// The ranking runs outside this view, so 100 parks the loop; the
        					// 10-minute list is the first one shown.
        					state = 100;
        					rankingMinutes = 10;
        					activity.showRanking(10, savedState[3]);
        				} else if (touchY >= hitSecondTop && touchY <= hitSecondBottom) {
        					openPhotoCredits();
        				} else if (touchY >= hitThirdTop && touchY <= hitThirdBottom) {
        					activity.showManual();
        				} else if (touchY >= hitFourthTop && touchY <= hitFourthBottom) {
        					state = 100;
        					activity.showDialog(1);
        				}
        			} else if (touchX >= hitPanelLeft && touchX <= hitPanelRight) {
        				// 1 draws stage select twice and then waits in 2.
        				if (touchY >= hitPanelTop && touchY <= hitPanelBottom) {
        					state = 1;
        				}
        			}
        	} else if (state == 2) {
        			// Stage n can be picked once savedState[0] is at least n - 1; stage 1
        			// always can. loadStagePuzzle updates the preview.
        			if (touchY >= rowStarts[0] && touchY <= rowEnds[0]) {
        				// Stage 1 has no unlock check.
        				if (touchX >= columnStarts[0] && touchX <= columnEnds[0]) {
        					currentStage = 1;
        					loadStagePuzzle(1);
        				} else if (touchX >= columnStarts[1] && touchX <= columnEnds[1]) {
        					// savedState[0] > 0 is the same as at least 1, the same n - 1 rule as
        					// the other buttons.
        					if (savedState[0] > 0) {
        						currentStage = 2;
        						loadStagePuzzle(2);
        					}
        				} else if (touchX >= columnStarts[2] && touchX <= columnEnds[2]) {
        					if (savedState[0] >= 2) {
        						currentStage = 3;
        						loadStagePuzzle(3);
        					}
        				} else if (touchX >= columnStarts[3] && touchX <= columnEnds[3]) {
        					if (savedState[0] >= 3) {
        						currentStage = 4;
        						loadStagePuzzle(4);
        					}
        				} else if (touchX >= columnStarts[4] && touchX <= columnEnds[4]) {
        					if (savedState[0] >= 4) {
        						currentStage = 5;
        						loadStagePuzzle(5);
        					}
        				} else if (touchX >= columnStarts[5] && touchX <= columnEnds[5]) {
        					if (savedState[0] >= 5) {
        						currentStage = 6;
        						loadStagePuzzle(6);
        					}
        				}
        			} else if (touchY >= rowStarts[1] && touchY <= rowEnds[1]) {
        				if (touchX >= columnStarts[0] && touchX <= columnEnds[0]) {
        					if (savedState[0] >= 6) {
        						currentStage = 7;
        						loadStagePuzzle(7);
        					}
        				} else if (touchX >= columnStarts[1] && touchX <= columnEnds[1]) {
        					if (savedState[0] >= 7) {
        						currentStage = 8;
        						loadStagePuzzle(8);
        					}
        				} else if (touchX >= columnStarts[2] && touchX <= columnEnds[2]) {
        					if (savedState[0] >= 8) {
        						currentStage = 9;
        						loadStagePuzzle(9);
        					}
        				} else if (touchX >= columnStarts[3] && touchX <= columnEnds[3]) {
        					if (savedState[0] >= 9) {
        						currentStage = 10;
        						loadStagePuzzle(10);
        					}
        				} else if (touchX >= columnStarts[4] && touchX <= columnEnds[4]) {
        					if (savedState[0] >= 10) {
        						currentStage = 11;
        						loadStagePuzzle(11);
        					}
        				} else if (touchX >= columnStarts[5] && touchX <= columnEnds[5]) {
        					if (savedState[0] >= 11) {
        						currentStage = 12;
        						loadStagePuzzle(12);
        					}
        				}
        			} else if (touchY >= rowStarts[2] && touchY <= rowEnds[2]) {
        				if (touchX >= columnStarts[0] && touchX <= columnEnds[0]) {
        					if (savedState[0] >= 12) {
        						currentStage = 13;
        						loadStagePuzzle(13);
        					}
        				} else if (touchX >= columnStarts[1] && touchX <= columnEnds[1]) {
        					if (savedState[0] >= 13) {
        						currentStage = 14;
        						loadStagePuzzle(14);
        					}
        				} else if (touchX >= columnStarts[2] && touchX <= columnEnds[2]) {
        					if (savedState[0] >= 14) {
        						currentStage = 15;
        						loadStagePuzzle(15);
        					}
        				} else if (touchX >= columnStarts[3] && touchX <= columnEnds[3]) {
        					if (savedState[0] >= 15) {
        						currentStage = 16;
        						loadStagePuzzle(16);
        					}
        				} else if (touchX >= columnStarts[4] && touchX <= columnEnds[4]) {
        					if (savedState[0] >= 16) {
        						currentStage = 17;
        						loadStagePuzzle(17);
        					}
        				} else if (touchX >= columnStarts[5] && touchX <= columnEnds[5]) {
        					if (savedState[0] >= 17) {
        						currentStage = 18;
        						loadStagePuzzle(18);
        					}
        				}
        			} else if (touchY >= hitPreviewTop && touchY <= hitPreviewBottom) {
        				// The start button's rows lie inside the preview's rows, so it is tested
        				// in this branch once x is outside the preview.
        				if (touchX >= hitPreviewLeft && touchX <= hitPreviewRight) {
        					rotatePuzzleImage();
        				} else if (touchY >= hitButtonTop && touchY <= hitButtonBottom) {
        					// 3 builds the stage from the current image and crop.
        					if (touchX >= hitButtonLeft && touchX <= hitButtonRight) {
        						state = 3;
        					}
        				}
        			} else if (touchY >= hitBarTop && touchY <= hitBarBottom) {
        					// Left part of the bottom bar picks an own photo; right part opens the
        					// round game dialog.
        					if (touchX <= hitPhotoRight) {
        						activity.pickImage();
        					} else if (touchX >= hitAttackLeft) {
        						activity.showDialog(2);
        					}
        			}
        	} else if (state == 11 || state == 21) {
        			// Play: row bands 0 to 5 of rowEdges are grid rows 1 to 6, and column bands 0
        			// to 4 are grid columns 1 to 5; each row repeats the same test per column.
        			if (touchY >= rowEdges[0] && touchY <= rowEdges[1]) {
        				// No tap is taken while a slide is in progress.
        				if (busy == 0) {
        					if (touchX >= columnEdges[0] && touchX <= columnEdges[1]) {
        						// The menu cell (column 1, row 1) acts only after at least one
        						// move, that is while movesLeft is 24 or less; it locks input with
        						// busy = 1.
        						if (movesLeft <= 24) {
        							busy = 1;
        							// Draws random tile indexes until checkBlocked returns false
        							// for one, so at least one tile must return false or this loop
        							// keeps going.
        							boolean again = true;
        							while (again == true) {
        								int r = randomInt(25);
        								again = ((Tile) pieces.get(r)).checkBlocked();
        							}
        							// If the cell to the right of the menu cell is empty, the move
        							// count is given one back.
        							if (cellGrid.getNeighbour(1, 1, 2) == 80)
        								movesLeft++;
        						}
        					} else if (touchX >= columnEdges[1] && touchX <= columnEdges[2]) {
        						// Each resting tile is asked whether the tap at column 2, row 1 is
        						// on it; the return value is not used.
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(2, 1);
        							} else {
        								// A tile already selected that the tap is not on goes back
        								// to rest, so a tap elsewhere moves or drops the
        								// selection.
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(2, 1) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[2] && touchX <= columnEdges[3]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(3, 1);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(3, 1) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[3] && touchX <= columnEdges[4]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(4, 1);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(4, 1) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[4] && touchX <= columnEdges[5]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(5, 1);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(5, 1) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					}
        				}
        			} else if (touchY >= rowEdges[1] && touchY <= rowEdges[2]) {
        				if (busy == 0) {
        					if (touchX >= columnEdges[0] && touchX <= columnEdges[1]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(1, 2);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(1, 2) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[1] && touchX <= columnEdges[2]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(2, 2);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(2, 2) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[2] && touchX <= columnEdges[3]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(3, 2);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(3, 2) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[3] && touchX <= columnEdges[4]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(4, 2);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(4, 2) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[4] && touchX <= columnEdges[5]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(5, 2);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(5, 2) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					}
        				}
        			} else if (touchY >= rowEdges[2] && touchY <= rowEdges[3]) {
        				if (busy == 0) {
        					if (touchX >= columnEdges[0] && touchX <= columnEdges[1]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(1, 3);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(1, 3) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[1] && touchX <= columnEdges[2]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(2, 3);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(2, 3) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[2] && touchX <= columnEdges[3]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(3, 3);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(3, 3) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[3] && touchX <= columnEdges[4]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(4, 3);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(4, 3) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[4] && touchX <= columnEdges[5]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(5, 3);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(5, 3) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					}
        				}
        			} else if (touchY >= rowEdges[3] && touchY <= rowEdges[4]) {
        				if (busy == 0) {
        					if (touchX >= columnEdges[0] && touchX <= columnEdges[1]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(1, 4);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(1, 4) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[1] && touchX <= columnEdges[2]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(2, 4);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(2, 4) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[2] && touchX <= columnEdges[3]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(3, 4);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(3, 4) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[3] && touchX <= columnEdges[4]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(4, 4);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(4, 4) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[4] && touchX <= columnEdges[5]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(5, 4);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(5, 4) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					}
        				}
        			} else if (touchY >= rowEdges[4] && touchY <= rowEdges[5]) {
        				if (busy == 0) {
        					if (touchX >= columnEdges[0] && touchX <= columnEdges[1]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(1, 5);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(1, 5) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[1] && touchX <= columnEdges[2]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(2, 5);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(2, 5) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[2] && touchX <= columnEdges[3]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(3, 5);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(3, 5) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[3] && touchX <= columnEdges[4]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(4, 5);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(4, 5) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[4] && touchX <= columnEdges[5]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(5, 5);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(5, 5) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					}
        				}
        			} else if (touchY >= rowEdges[5] && touchY <= rowEdges[6]) {
        				if (busy == 0) {
        					if (touchX >= columnEdges[0] && touchX <= columnEdges[1]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(1, 6);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(1, 6) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[1] && touchX <= columnEdges[2]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(2, 6);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(2, 6) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[2] && touchX <= columnEdges[3]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(3, 6);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(3, 6) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[3] && touchX <= columnEdges[4]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(4, 6);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(4, 6) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					} else if (touchX >= columnEdges[4] && touchX <= columnEdges[5]) {
        						for (int i = 0; i < pieces.size(); i++) {
        							if (((Tile) pieces.get(i)).state == 10) {
        								((Tile) pieces.get(i)).hitAt(5, 6);
        							} else {
        								if (((Tile) pieces.get(i)).state == 11) {
        									if (((Tile) pieces.get(i)).hitAt(5, 6) == false)
        										((Tile) pieces.get(i)).state = 10;
        								}
        							}
        						}
        					}
        				}
        			}
        	} else if (state == 22) {
        				// The round game's time-up result closes on a tap once drawn: score check,
        				// ad, then title.
        				if (pendingFlag == 1) {
        					activity.checkScore(timer.totalScore, timer.minutes);
        					activity.loadAd();
        					pendingFlag = 0;
        					state = 0;
        				}
        	} else if (state == 24) {
        				// From the round result a tap starts the next round in 25; 104 below does
        				// the same.
        				if (pendingFlag == 1) {
        					pendingFlag = 0;
        					state = 25;
        				}
        	} else if (state == 104) {
        				if (pendingFlag == 1) {
        					pendingFlag = 0;
        					state = 25;
        				}
        	} else if (state == 26) {
        				if (pendingFlag == 1) {
        					activity.checkScore(timer.totalScore, timer.minutes);
        					pendingFlag = 0;
        					state = 0;
        				}
        	} else if (state == 50) {
        				// SELECT MODE
        				if (touchY >= hitListTop && touchY <= hitListBottom) {
        					// Ranking bands use a half-open test so a touch on a shared edge picks
        					// only one band; the last band includes its right end.
        					if (touchX >= menuXStarts[0] && touchX < menuXEnds[0]) {
        						// 5分
        						state = 100;
        						activity.hideViews();
        						rankingMinutes = 5;
        						activity.showRanking(5, savedState[3]);
        					} else if (touchX >= menuXStarts[1] && touchX < menuXEnds[1]) {
        						// 10分
        						state = 100;
        						activity.hideViews();
        						rankingMinutes = 10;
        						activity.showRanking(10, savedState[3]);
        					} else if (touchX >= menuXStarts[2] && touchX < menuXEnds[2]) {
        						// 15分
        						state = 100;
        						activity.hideViews();
        						rankingMinutes = 15;
        						activity.showRanking(15, savedState[3]);
        					} else if (touchX >= menuXStarts[3] && touchX <= menuXEnds[3]) {
        						// 20分
        						state = 100;
        						activity.hideViews();
        						rankingMinutes = 20;
        						activity.showRanking(20, savedState[3]);
        					}
        				} else if (touchY >= hitCloseTop && touchY <= hitCloseBottom) {
        					if (touchX >= hitCloseLeft && touchX <= hitCloseRight) {
        						// close 
        						state = 0;
        						activity.hideViews();
        					}
        				}
        	} else if (state == 51) {
        				// 写真クレジット
        				if (touchY >= hitCloseTop && touchY <= hitCloseBottom) {
        					// The close bar holds prev on the left, next on the right and close in
        					// the middle; prev and next wrap between 1 and 26.
        					if (touchX <= hitPrevRight) {
        						// prev
        						if (selectedImage == 1) {
        							selectedImage = 26;
        						} else {
        							selectedImage--;
        						}
        						previewPuzzleImage(selectedImage);
        					} else if (touchX >= hitNextLeft) {
        						// next
        						if (selectedImage == 26) {
        							selectedImage = 1;
        						} else {
        							selectedImage++;
        						}
        						previewPuzzleImage(selectedImage);
        					} else if (touchX >= hitCloseLeft && touchX <= hitCloseRight) {
        						// close
        						closePhotoCredits();
        					}
        				} else if (touchY >= hitListTop && touchY <= hitListBottom) {
        					// A tap on the author bar opens the entry of photoUrls for the image
        					// shown.
        					activity.openUrl(photoUrls[selectedImage]);
        				}
        	}
    			break;
        
        // Runs in every state, but only a tile in state 11 reacts, so lifts on other screens
        // change nothing.
        case MotionEvent.ACTION_UP:
            
                dragX = event.getX();
                dragY = event.getY();
                
                // Up is tested first, then right, down and left; the first one whose distance is
                // at least halfCell wins. With halfCell 45.6, a drag from 100, 300 to 200, 400
                // passes the right test and slides right although it also went down.
                if (touchY - halfCell >= dragY) {
                	if (busy == 0)
                		for (int i = 0; i < pieces.size(); i++) {
                			// Only the first selected tile gets the direction, and busy = 1 locks
                			// input until drawTiles releases it when the slide ends or is blocked.
                			if (((Tile) pieces.get(i)).state == 11) {
                				// In push mode the tile gets push = 1, so a blocked slide is
                				// passed on.
                				if (pushMode == 1) ((Tile) pieces.get(i)).push = 1;
                				((Tile) pieces.get(i)).setState(1);
                				busy = 1;
                				break;
                			}
                		}
                } else if (touchX + halfCell <= dragX) {
                	if (busy == 0)
                		for (int i = 0; i < pieces.size(); i++) {
                			if (((Tile) pieces.get(i)).state == 11) {
                				if (pushMode == 1) ((Tile) pieces.get(i)).push = 1;
                				((Tile) pieces.get(i)).setState(2);
                				busy = 1;
                				break;
                			}
                		}
                } else if (touchY + halfCell <= dragY) {
                	if (busy == 0)
                		for (int i = 0; i < pieces.size(); i++) {
                			if (((Tile) pieces.get(i)).state == 11) {
                				if (pushMode == 1) ((Tile) pieces.get(i)).push = 1;
                				((Tile) pieces.get(i)).setState(3);
                				busy = 1;
                				break;
                			}
                		}
                } else if (touchX - halfCell >= dragX) {
                	if (busy == 0)
                		for (int i = 0; i < pieces.size(); i++) {
                			if (((Tile) pieces.get(i)).state == 11) {
                				if (pushMode == 1) ((Tile) pieces.get(i)).push = 1;
                				((Tile) pieces.get(i)).setState(4);
                				busy = 1;
                				break;
                			}
                		}
                }
                
                break;
        }
		
		// True claims the gesture, which the view needs in order to receive the ACTION_UP after
		// ACTION_DOWN.
		return true;
	}

	
	/* ---------------------------------------------------------------
	 * ゲームループ本体（各状態に応じた描画・入力処理を実行）
	 * @see java.lang.Runnable#run()
	 * --------------------------------------------------------------- */
	@Override
	public final void run() {
		// One pass per iteration: one state's work, then a wait to fill the 25 ms frame. Screens
		// that wait for input spin inside their case until state changes.
		while (running == true) {
			// Taken before the work, so slow cases such as fades and sleeps do not add extra
			// delay.
			frameStart = System.currentTimeMillis();
			
		// States 100 and 200 and any value without a case do nothing but the frame wait.
		switch (state) {
		case 0: // TITLE
			// Title is drawn once and then left on screen.
			canvas = holder.lockCanvas();
			drawBoardBackground();
			canvas.drawRect(contentRect, contentPaint);
			canvas.drawBitmap(titleBitmap, titleSrc, contentRect, null);
			holder.unlockCanvasAndPost(canvas);
			// Spins until a tap or handler changes state; state is volatile, so the change is
			// seen.
			while (state == 0 && running == true) {}
			break;
		
		case 1: // STAGE SELECT INIT
			// Draws the screen twice and then waits in 2.
			for (int i = 0; i < 2; i++) 
				drawStageScreen();
			state = 2;
			break;
			
		case 2:	// STAGE SELECT
			drawStageScreen();
			// Any change such as a stage pick (via 100 and 1) or start (3) ends this spin.
			while (state == 2 && running == true) {}
			break;
				
		case 3: // STAGE - Exec
			// Order matters: the timer first, then walls, tiles cut from the current image, the
			// shuffle, grid values, obstacles for currentStage, and last the push mode.
			createSession();
			setupBoard();
			createPieces();
			shufflePieces();
			placePieces();
			createObstacles();
			updatePushMode();
			// Drawn after building, so the loading label shows with the chosen preview.
			drawReadyScreen();
			try {
				Thread.sleep(500);
			} catch (Exception ex) {}
			// 4 plays the countdown; handlePause in the meantime also sets 103, which this line
			// would overwrite, so case 4 checks replayFlag.
			state = 4;
			break;
			
		case 4: // STAGE MAIN
			// The countdown comes before startTimer so it is not counted as play time.
			playCountdown();
			timer.startTimer();
			// A pause asked for during setup is honoured here, after the timer has started.
			if (replayFlag == 1)
				state = 103;
			else
				state = 11;
			break;
			
		case 5: // RANDOM STAGES - Exec
			// Drawn before advanceStage, so it still shows the previous preview while the round is
			// built.
			drawReadyScreen();
			// New timer with the chosen limit; this is the only place a round game gets a fresh
			// timer.
			createSession();
			// Picks the round's image and sets the stage number before the board and obstacles are
			// made.
			advanceStage();
			setupBoard();
			createPieces();
			shufflePieces();
			placePieces();
			createObstacles();
			updatePushMode();
			try {
				Thread.sleep(500);
			} catch (Exception ex) {}
			// 6 plays the countdown and then enters 21.
			state = 6;
			break;
			
		case 6: // RANDOM STAGES MAIN
			playCountdown();
			timer.startTimer();
			if (replayFlag == 1)
				state = 103;
			else
				state = 21;
			break;
			
		case 11: // Main Execution
		
			// タイマーを更新し、ゲームオーバーを検出
			if (timer.tickGauge() == true) state = 12;

			/* 描画 */
			selectedPiece = -1;
			// Reset before drawTiles so it can find a selection and clear the flag this frame.
			allSettled = true;
			canvas = holder.lockCanvas();
			// Clip to the board plus the status bar, so the background around them is left as it
			// is.
			canvas.clipRect(boardRect);
			canvas.clipRect(statusRect, clipMode);
			drawHeader();
			drawBoard();
			drawWalls();
			// Obstacles write their grid codes before tiles read them in the same frame.
			drawObstacles();
			drawTiles();
			drawTimer();
			// Last, so the home cell mark sits on top of every tile.
			drawHighlight();
			holder.unlockCanvasAndPost(canvas);

			// 全タイルが配置完了か確認
			if (allSettled == true) {
				// This runs after the time tick, so a board completed in the frame the time runs
				// out still goes to 14 rather than 12.
				timer.stopTimer();
				state = 14;
			}
			break;
		
		case 12: // Timer Over
			// resetGame runs before the fade, so the lists are empty when stage select is shown
			// next.
			resetGame();
			// Time up sends the player back to stage select; the stage is not recorded.
			playTimeUpFade();
			state = 1;
			activity.loadAd();
			break;
			
		case 14: // Stage Clear
			// ステージ進行状況の更新
			if (currentStage > savedState[0]) SaveDatabase.saveFinishedStage(currentStage);
			// Entries are minutes, tens of seconds and seconds of the time taken; the star frame
			// for them is chosen next.
			int[] timeVals = timer.getTimeDigits();
			// Also sets starSrc for the star drawn on this screen; the returned count is saved
			// with a new record.
			int frame = selectStarFrame(timeVals[0], timeVals[1]);
			String stageRecord = "Time  " + timeVals[0] + " : " + timeVals[1] + timeVals[2];
			float layoutX = cellSize + 24 * scale;
			int recordA, recordB, recordC;
			recordA = timeVals[0];
			recordB = timeVals[1];
			recordC = timeVals[2];
			int[] recordValues = new int[3];
			// 100 in entry 0 marks that the new time became the record, so the "New record!" line
			// is shown.
			recordValues[0] = 100;
			recordValues[1] = 100;
			recordValues[2] = 100;
			// Total seconds: 2, 0 and 7 give 2 * 60 + 0 * 10 + 7 = 127.
			int onCurrent = recordA * 60 + recordB * 10 + recordC;
			int onRecord = recordTimes[currentStage - 1][1] * 60
					+ recordTimes[currentStage - 1][2] * 10
					+ recordTimes[currentStage - 1][3];
			// DBへの書き込み
			if (recordTimes[currentStage - 1][0] == 0) SaveDatabase.setStageFlag(currentStage);
			// A stored total of 0 means no record yet, so the first clear is always saved; later a
			// lower total replaces the old one.
			if (onRecord == 0 || onRecord > onCurrent) {
				SaveDatabase.saveStage(currentStage, recordA, recordB, recordC, frame);
			} else {
				// Otherwise the old record is shown in grey.
				recordValues[0] = recordTimes[currentStage - 1][1];
				recordValues[1] = recordTimes[currentStage - 1][2];
				recordValues[2] = recordTimes[currentStage - 1][3];
			}

			// Drawn before resetGame because it needs the tiles and obstacles that resetGame
			// clears.
			drawFinalBoard();
			resetGame();
			// Reloads what SaveDatabase now holds, so the unlock check and stage buttons include
			// this clear.
			loadSaveData();
			loadRecords();
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {}
			
			float recordY;
			float timeY;
						
			// The result is drawn in the top-row strip only, over the finished board left by
			// drawFinalBoard.
			canvas = holder.lockCanvas();
			canvas.clipRect(finishDst);
			drawBoard();
			// New record: red note above the time; otherwise the grey old record.
			if (recordValues[0] == 100) {
				recordY = cellSize + 104 * scale;
				timeY = cellSize + 152 * scale;
				canvas.drawText("New record!", layoutX, recordY, alertPaint);
				canvas.drawText(stageRecord, layoutX, timeY, whitePaint);
			} else {
				recordY = cellSize + 112 * scale;
				timeY = cellSize + 152 * scale;
				canvas.drawText("(Record  " + recordValues[0] + " : " +
						recordValues[1] + recordValues[2] + ")", layoutX, recordY, grayPaint);
				canvas.drawText(stageRecord, layoutX, timeY, whitePaint);
			}
			canvas.drawBitmap(scoreStarBitmap, starSrc, starDst, null);
			holder.unlockCanvasAndPost(canvas);
			
			// Waits for a tap or handleBackKey before leaving.
			waitForTouch();
			
			// After the tap the same result is drawn again under a dim layer with the loading
			// label while the ad loads.
			dimPaint.setColor(Color.argb(180, 0, 0, 0));
			canvas = holder.lockCanvas();
			drawBoard();
			canvas.drawText(stageRecord, layoutX, timeY, whitePaint);
			if (recordValues[0] == 100) {
				canvas.drawText("New record!", layoutX, recordY, alertPaint);
				canvas.drawText(stageRecord, layoutX, timeY, whitePaint);
			} else {
				canvas.drawText("(Record  " + recordValues[0] + " : " +
						recordValues[1] + recordValues[2] + ")", layoutX, recordY, grayPaint);
				canvas.drawText(stageRecord, layoutX, timeY, whitePaint);
				
			}
			canvas.drawBitmap(scoreStarBitmap, starSrc, starDst, null);
			canvas.drawRect(fullRect, dimPaint);
			canvas.drawBitmap(loadingBitmap, loadingSrc, loadingDst, null);
			holder.unlockCanvasAndPost(canvas);
			
			// Stage select is shown after a short hold; currentStage still holds the stage just
			// cleared.
			activity.loadAd();

			try {
				Thread.sleep(500);
			} catch (Exception ex) {}
			
			// 1 redraws stage select with the reloaded records.
			state = 1;
			break;
			
		case 21: // Main Execution
		
			// Time up in a round game leads to the score screen in 22.
			if (timer.tickGauge() == true) state = 22;

			/* 描画 */
			selectedPiece = -1;
			allSettled = true;
			canvas = holder.lockCanvas();
			canvas.clipRect(boardRect);
			canvas.clipRect(statusRect, clipMode);
			drawHeader();
			drawBoard();
			drawWalls();
			drawObstacles();
			drawTiles();
			drawTimer();
			drawHighlight();
			holder.unlockCanvasAndPost(canvas);

			// Round cleared: after round count 17 or more it is the final screen, otherwise the
			// round result.
			if (allSettled == true) {
				timer.stopTimer();
				// roundCount rises in timer.nextRound, which case 24 calls after each cleared
				// round.
				if (timer.roundCount >= 17)
					state = 26;
				else	
					state = 24;
			}
			break;
		
		case 22: // Timer Over
		
			// Counted before resetGame clears the tiles: each tile settled when time ran out is
			// worth 10 points.
			int settled = 0;
			for (int chk = 0; chk < pieces.size(); chk++)
				if (((Tile) pieces.get(chk)).isSettled() == true) settled++;
			
			int[] retVals = new int[3];
			// Settled tiles are added to the pieces already banked; with 40 banked and 12 settled
			// now, bonusPoints becomes 52 and the score grows by 520.
			timer.bonusPoints += settled;
			// The whole bonusPoints total is multiplied by 10 and added to the score here.
			timer.totalScore += 10 * timer.bonusPoints;
			retVals[0] = timer.totalScore;
			retVals[1] = timer.bonusPoints;
			retVals[2] = 10 * timer.bonusPoints;
			
			String label = "Total Pieces: " + retVals[1];
			String line1 = "Pieces bonus = " + retVals[2] + " pt.";
			String line2 = "Score: " + retVals[0] + " pt.";
			float labelYpos = 420 * scale;
			float line1Ypos = 460 * scale;
			float line2Ypos = 530 * scale;
			float txtWidth0 = whitePaint.measureText(label);
			float txtWidth1 = grayPaint.measureText(line1);
			float txtWidth2 = whitePaint.measureText(line2);
			// Centred: x is half of what the screen width leaves after the text width.
			float labelXpos = (screenWidth - txtWidth0) / 2;
			float line1Xpos = (screenWidth - txtWidth1) / 2;
			float line2Xpos = (screenWidth - txtWidth2) / 2;
			
			// Resets before the fade; state is 22 here, so stage 1 and image 1 are put back.
			resetGame();
			playTimeUpFade();
			dimPaint.setColor(Color.argb(255, 0, 0, 0));
			Paint whiteLine = new Paint(); 
			whiteLine.setColor(Color.rgb(255, 255, 255));
			whiteLine.setStrokeWidth(4 * scale);
			canvas = holder.lockCanvas();
			canvas.drawRect(fullRect, dimPaint);
			canvas.drawBitmap(endEarthBitmap, endEarthSrc, endEarthDst, null);
			canvas.drawText(label, labelXpos, labelYpos, whitePaint);
			canvas.drawText(line1, line1Xpos, line1Ypos, grayPaint);
			canvas.drawLine(40 * scale, 480 * scale, 440 * scale, 480 * scale, whiteLine);
			canvas.drawText(line2, line2Xpos, line2Ypos, whitePaint);
			holder.unlockCanvasAndPost(canvas);
			// The screen is up, so onTouchEvent may now close it.
			pendingFlag = 1;
			
			// A tap (to title), handleBackKey (to title) or handlePause (to 200) ends the spin.
			while (state == 22 && running == true) {}
			
			// Fades the score screen to black over 52 frames before whatever state was set takes
			// over.
			for (int i = 0; i <= 255; i += 5) {
				dimPaint.setColor(Color.argb(i, 0, 0, 0));
				canvas = holder.lockCanvas();
				canvas.clipRect(boardRect);
				canvas.drawRect(fullRect, blackPaint);
				canvas.drawBitmap(endEarthBitmap, endEarthSrc, endEarthDst, null);
				canvas.drawText(label, labelXpos, labelYpos, whitePaint);
				canvas.drawText(line1, line1Xpos, line1Ypos, grayPaint);
				canvas.drawLine(40 * scale, 480 * scale, 440 * scale, 480 * scale, whiteLine);
				canvas.drawText(line2, line2Xpos, line2Ypos, whitePaint);
				canvas.drawRect(fullRect, dimPaint);
				holder.unlockCanvasAndPost(canvas);
			}
			break;
		
		case 24: // Stage Clear
		
			// Read before resetGame and nextRound. It also sets starSrc for the star drawn below.
			int[] vals = timer.buildResultWithBonus();
			// Only the frame is needed here; the star count is not stored in round games.
			selectStarFrame(vals[0], vals[1]);
			String gradeTime = "Time  " + vals[0] + " : " + vals[1] + vals[2];
			// Entries 9 to 11 and 5 to 7 each hold a time as minutes, tens and units of seconds; 3
			// is the time points, 4 the star bonus and 8 the score.
			String left = "left  ( " + vals[9] + " : " + vals[10] + vals[11] + "  +  " + vals[5] + " : " + vals[6] + vals[7] + " )";
			String timePoint = "Time point = " + vals[3] + " pt.";
			String starBonus = "Star bonus = " + vals[4] + " pt.";
			String scoreLine = "Score: " + vals[8] + " pt.";
			
			float gradeTimeY = 300 * scale;
			float leftY = 340 * scale;
			float timePointY = 380 * scale;
			float starBonusY = 420 * scale;
			float scoreLineY = 490 * scale;
			
			float gradeTimeXpos = 60 * scale;
			float detailXpos = 80 * scale;
			
			txtWidth0 = whitePaint.measureText(scoreLine);
			float scoreLineXpos = (screenWidth - txtWidth0) / 2;
			
			// The board flash must come before resetGame clears the tiles; nextRound comes after
			// the values above were read.
			drawFinalBoard();
			resetGame();
			// Moves the timer on to the next round, raising the count that case 21 compares with
			// 17.
			timer.nextRound();
			
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {}
			
			dimPaint.setColor(Color.argb(180, 0, 0, 0));
			canvas = holder.lockCanvas();
			drawBoardBackground();
			drawBoard();
			drawTimer();
			canvas.drawRect(fullRect, dimPaint);
			// Star frame chosen above, drawn large at the right of the result.
			canvas.drawBitmap(scoreStarBitmap, starSrc, starBonusDst, null);
			canvas.drawText(gradeTime, gradeTimeXpos, gradeTimeY, whitePaint);
			canvas.drawText(left, detailXpos, leftY, grayPaint);
			canvas.drawText(timePoint, detailXpos, timePointY, grayPaint);
			canvas.drawText(starBonus, detailXpos, starBonusY, grayPaint);
			whiteLine = new Paint(); 
			whiteLine.setColor(Color.rgb(255, 255, 255));
			whiteLine.setStrokeWidth(4 * scale);
			canvas.drawLine(40 * scale, 440 * scale, 440 * scale, 440 * scale, whiteLine);
			canvas.drawText(scoreLine, scoreLineXpos, scoreLineY, whitePaint);
			holder.unlockCanvasAndPost(canvas);
			// The result is up, so onTouchEvent may now close it.
			pendingFlag = 1;

			// A tap (to 25), handleResume (to 104) or retire (to stage select) ends the spin.
			while (state == 24 && running == true) {}
			break;
		
		case 25: // Continue and next
					
			// No createSession here, so the running timer, round images and score carry over;
			// advanceStage picks an image not used yet.
			advanceStage();
			setupBoard();
			createPieces();
			shufflePieces();
			placePieces();
			createObstacles();
			updatePushMode();
			// Loading screen shown while the 500 ms pause runs; 6 then plays the countdown and
			// restarts the timer.
			dimPaint.setColor(Color.argb(255, 0, 0, 0));
			canvas = holder.lockCanvas();
			canvas.drawRect(fullRect, dimPaint);
			canvas.drawBitmap(loadingBitmap, loadingSrc, loadingDst, null);
			holder.unlockCanvasAndPost(canvas);
			try {
				Thread.sleep(500);
			} catch (Exception ex) {}
			// State 6 will go to 103 instead of 21 if replayFlag was set during setup.
			state = 6;
			break;
			
		case 26: // FINAL
		
			// Entry 0 is the time points, 1 the pieces count, 2 the pieces points and 3 the total.
			int[] score = timer.buildFinalScore();
			String countPieces = "Total Pieces: " + score[1];
			String scorePieces = "Pieces point = " + score[2] + " pt.";
			String scoreTime = "Time point = " + score[0] + " pt.";
			line2 = "Score: " + score[3] + " pt.";
			
			float congratulationY = 160 * scale;	
			float countPiecesY = 420 * scale;	
			float scorePiecesY = 460 * scale;	
			float scoreTimeY = 500 * scale;	
			float scoreSpecialY = 540 * scale;	
			float totalScoreY = 610 * scale;
				
			// Every line is centred the same way as in case 22.
			float congratulationXpos = (screenWidth - whitePaint.measureText("Congratulations!")) / 2;
			float countPiecesXpos = (screenWidth - whitePaint.measureText(countPieces)) / 2;
			float scorePiecesXpos = (screenWidth - grayPaint.measureText(scorePieces)) / 2;
			float scoreTimeXpos = (screenWidth - grayPaint.measureText(scoreTime)) / 2;
			float scoreSpecialXpos = (screenWidth - grayPaint.measureText("special = 10000 pt.")) / 2;
			float totalScoreXpos = (screenWidth - whitePaint.measureText(line2)) / 2;
			
			// Flash before resetGame, which also puts back stage 1 and image 1 since state is 26.
			drawFinalBoard();
			resetGame();
			
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {}
			
			whiteLine = new Paint(); 
			whiteLine.setColor(Color.rgb(255, 255, 255));
			whiteLine.setStrokeWidth(4 * scale);
			dimPaint.setColor(Color.argb(180, 0, 0, 0));
			canvas = holder.lockCanvas();
			drawBoardBackground();
			drawBoard();
			drawTimer();
			canvas.drawRect(fullRect, dimPaint);			
			canvas.drawBitmap(endEarthBitmap, endEarthSrc, endEarthDst, null);
			canvas.drawText("Congratulations!", congratulationXpos, congratulationY, whitePaint);
			canvas.drawText(countPieces, countPiecesXpos, countPiecesY, whitePaint);
			canvas.drawText(scorePieces, scorePiecesXpos, scorePiecesY, grayPaint);
			canvas.drawText(scoreTime, scoreTimeXpos, scoreTimeY, grayPaint);
			canvas.drawText("special = 10000 pt.", scoreSpecialXpos, scoreSpecialY, grayPaint);
			canvas.drawLine(40 * scale, 560 * scale, 440 * scale, 560 * scale, whiteLine);			
			canvas.drawText(line2, totalScoreXpos, totalScoreY, whitePaint);
			holder.unlockCanvasAndPost(canvas);
			// The screen is up, so onTouchEvent may now close it.
			pendingFlag = 1;
			
			// A tap or handleBackKey goes to the title, handlePause to 200; the fade below then
			// plays.
			while (state == 26 && running == true) {}
	
			for (int i = 0; i <= 255; i += 5) {
				dimPaint.setColor(Color.argb(i, 0, 0, 0));
				canvas = holder.lockCanvas();
				canvas.drawRect(fullRect, blackPaint);
				canvas.drawText("Congratulations!", congratulationXpos, congratulationY, whitePaint);
				canvas.drawText(countPieces, countPiecesXpos, countPiecesY, whitePaint);
				canvas.drawText(scorePieces, scorePiecesXpos, scorePiecesY, grayPaint);
				canvas.drawText(scoreTime, scoreTimeXpos, scoreTimeY, grayPaint);
				canvas.drawText("special = 10000 pt.", scoreSpecialXpos, scoreSpecialY, grayPaint);
				canvas.drawLine(40 * scale, 560 * scale, 440 * scale, 560 * scale, whiteLine);			
				canvas.drawText(line2, totalScoreXpos, totalScoreY, whitePaint);
				canvas.drawRect(fullRect, dimPaint);
				holder.unlockCanvasAndPost(canvas);
			}
			break;
		
		case 50: // Select Mode
		
			{
				// Design-unit positions for the four minute labels in the top bar and the centred
				// close label in the bottom bar.
				float layoutY = 180 * scale;
				float layoutX0 = 16 * scale;
				float layoutX1 = 120 * scale;
				float layoutX2 = 240 * scale;
				float layoutX3 = 360 * scale;
				float closeY = 668 * scale;
				float closeXpos = (screenWidth - whitePaint.measureText("close")) / 2;
				
				Paint textPaint1 = new Paint();
				textPaint1.setColor(resources.getColor(R.color.BLACK));
				RectF rect1 = new RectF(0, 152 * scale, screenWidth, 192 * scale);
				RectF rect2 = new RectF(0, 640 * scale, screenWidth, 680 * scale);
				
				canvas = holder.lockCanvas();
				drawBoardBackground();
				canvas.drawRect(contentRect, contentPaint);
				canvas.drawRect(rect1, textPaint1);
				canvas.drawRect(rect2, textPaint1);
				
				// The list chosen last is drawn in pink and the others in white; any other value
				// draws no labels.
				switch(rankingMinutes) {
				case 5:
					canvas.drawText("5 min", layoutX0, layoutY, pinkPaint);
					canvas.drawText("10 min", layoutX1, layoutY, lightPaint);
					canvas.drawText("15 min", layoutX2, layoutY, lightPaint);
					canvas.drawText("20 min", layoutX3, layoutY, lightPaint);
					break;
				case 10:
					canvas.drawText("5 min", layoutX0, layoutY, lightPaint);
					canvas.drawText("10 min", layoutX1, layoutY, pinkPaint);
					canvas.drawText("15 min", layoutX2, layoutY, lightPaint);
					canvas.drawText("20 min", layoutX3, layoutY, lightPaint);
					break;
				case 15:
					canvas.drawText("5 min", layoutX0, layoutY, lightPaint);
					canvas.drawText("10 min", layoutX1, layoutY, lightPaint);
					canvas.drawText("15 min", layoutX2, layoutY, pinkPaint);
					canvas.drawText("20 min", layoutX3, layoutY, lightPaint);
					break;
				case 20:
					canvas.drawText("5 min", layoutX0, layoutY, lightPaint);
					canvas.drawText("10 min", layoutX1, layoutY, lightPaint);
					canvas.drawText("15 min", layoutX2, layoutY, lightPaint);
					canvas.drawText("20 min", layoutX3, layoutY, pinkPaint);
					break;
				default: break;
				}
	
				canvas.drawText("close", closeXpos, closeY, whitePaint);
				holder.unlockCanvasAndPost(canvas);
				// Leaves through a band tap (100), close (0) or handleBackKey (0).
				while (state == 50 && running == true) {}
				break;
			}
				
		case 51: // Photo credits
		
			Paint textPaint2 = new Paint();
			textPaint2.setColor(resources.getColor(R.color.BLACK));
			RectF rect3 = new RectF(0, 152 * scale, screenWidth, 192 * scale);
			RectF rect4 = new RectF(0, 640 * scale, screenWidth, 680 * scale);
			// selectedImage indexes authors, so it must stay in 1 to 26.
			String authorText = "Author: " + authors[selectedImage];
			float textYpos = 180 * scale;
			float textXpos = 10 * scale;
			float textYpos2 = 668 * scale;
			float textXpos2 = (screenWidth - whitePaint.measureText("close")) / 2;
			// The image fills a 432-unit square between the two bars.
			RectF dstRect = new RectF(24 * scale, 200 * scale, 456 * scale, 632 * scale);
	
			canvas = holder.lockCanvas();
			drawBoardBackground();
			canvas.drawRect(contentRect, contentPaint);
			canvas.drawBitmap(puzzleBitmap, puzzleSrc, dstRect, null);		
			canvas.drawRect(rect3, textPaint2);
			canvas.drawRect(rect4, textPaint2);
			canvas.drawText(authorText, textXpos, textYpos, lightPaint);
			canvas.drawText("close", textXpos2, textYpos2, whitePaint);
			// Right and left halves of the cursor image mark the next and prev taps at the ends of
			// the close bar.
			canvas.drawBitmap(cursorBitmap, cursorSrc, cursorDst, null);
			canvas.drawBitmap(cursorBitmap, cursorSrc2, cursorDst2, null);
			holder.unlockCanvasAndPost(canvas);
			// Image changes pass through 100 and 52, which ends this spin and leads back here to
			// redraw.
			while (state == 51 && running == true) {}
			
			break;
			
		case 52: 
		
			// A short wait and then 51, so the credits screen is drawn once with the current
			// image.
			try {
				Thread.sleep(20);
			} catch (Exception ex) {}
			state = 51;
			
			break;
					
		case 101: // OPTION
		
			// Pause screen: board without tiles, dimmed, with the pause picture in the same box as
			// the loading label.
			dimPaint.setColor(Color.argb(180, 0, 0, 0));
			canvas = holder.lockCanvas();
			drawBoardBackground();
			drawHeader();
			drawBoard();
			drawTimer();
			canvas.drawRect(fullRect, dimPaint);
			// Reuses the loading label's source and target rectangles for the pause picture.
			canvas.drawBitmap(pauseBitmap, loadingSrc, loadingDst, null);
			holder.unlockCanvasAndPost(canvas);

			// handleOption (to 102), handleBackKey's dialog or retire ends the spin.
			while (state == 101 && running == true) {}
		
			break;
		
		case 102:	// OPTION #2
					
			// Redraws the board without tiles twice, then returns to play, whose next frame draws
			// the tiles again.
			for (int i = 0; i < 2; i++) {
				canvas = holder.lockCanvas();
				drawBoardBackground();
				drawHeader();
				drawBoard();
				drawWalls();
				drawTimer();
				holder.unlockCanvasAndPost(canvas);
			}
			// Cleared so a later resetGame does not read it as a paused round game.
			state = returnState;
			returnState = 0;
		
			break;
		
		case 103: // OPTION #3
			
			// Dimmed board without the pause picture; handleResume moves on to the full pause
			// screen 101.
			dimPaint.setColor(Color.argb(180, 0, 0, 0));
			canvas = holder.lockCanvas();
			drawBoardBackground();
			drawHeader();
			drawBoard();
			drawTimer();
			canvas.drawRect(fullRect, dimPaint);
			holder.unlockCanvasAndPost(canvas);

			// Ends when handleResume sets 101.
			while (state == 103 && running == true) {}
			
			break;
			
		case 104:
						
			// Same values and layout as case 24, read with buildResultPreview; the board flash,
			// resetGame and nextRound already ran in 24.
			int[] values = timer.buildResultPreview();
			selectStarFrame(values[0], values[1]);
			String resultTime = "Time  " + values[0] + " : " + values[1] + values[2];
			String leftTime = "left  ( " + values[9] + " : " + values[10] + values[11] + "  +  " + values[5] + " : " + values[6] + values[7] + " )";
			String scoreTime2 = "Time point = " + values[3] + " pt.";
			String starScore = "Star bonus = " + values[4] + " pt.";
			String totalScore = "Score: " + values[8] + " pt.";
			
			float resultTimeY = 300 * scale;
			float leftTimeY = 340 * scale;			
			float scoreTime2Y = 380 * scale;			
			float starScoreY = 420 * scale;			
			float scoreTextY = 490 * scale;			
			float resultTimeXpos = 60 * scale;
			float leftTimeXpos = 80 * scale;
			txtWidth0 = whitePaint.measureText(totalScore);
			float scoreTextXpos = (screenWidth - txtWidth0) / 2;
			
			dimPaint.setColor(Color.argb(180, 0, 0, 0));
			canvas = holder.lockCanvas();
			drawBoardBackground();
			drawBoard();
			drawTimer();
			canvas.drawRect(fullRect, dimPaint);
			canvas.drawBitmap(scoreStarBitmap, starSrc, starBonusDst, null);
			canvas.drawText(resultTime, resultTimeXpos, resultTimeY, whitePaint);
			canvas.drawText(leftTime, leftTimeXpos, leftTimeY, grayPaint);
			canvas.drawText(scoreTime2, leftTimeXpos, scoreTime2Y, grayPaint);
			canvas.drawText(starScore, leftTimeXpos, starScoreY, grayPaint);
			whiteLine = new Paint(); 
			whiteLine.setColor(Color.rgb(255, 255, 255));
			whiteLine.setStrokeWidth(4 * scale);
			canvas.drawLine(40 * scale, 440 * scale, 440 * scale, 440 * scale, whiteLine);
			canvas.drawText(totalScore, scoreTextXpos, scoreTextY, whitePaint);
			holder.unlockCanvasAndPost(canvas);
			// The result is up, so onTouchEvent may now close it.
			pendingFlag = 1;

			// A tap (to 25) or retire ends the spin.
			while (state == 104 && running == true) {}
			break;
						
		default: break;
		}
			
			// Busy-waits until 25 ms have passed since frameStart; a pass that already took longer
			// goes straight on.
			while (System.currentTimeMillis() - frameStart < 25)
				;
			
		}
	}

	
	/* ---------------------------------------------------------------
	 * サーフェスイベント（surfaceChanged は未使用）
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
	 * --------------------------------------------------------------- */
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	
	/* ---------------------------------------------------------------
	 * サーフェス生成時にゲームスレッドを開始
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
	 * --------------------------------------------------------------- */
	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		// The thread is created only when none is marked running.
		if (running == false) {
			running = true;
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	 
	/* ---------------------------------------------------------------
	 * サーフェス破棄時にゲームスレッドを停止
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 * --------------------------------------------------------------- */
	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared first so run and any spin-wait or waitForTouch loop exit.
		running = false;
		try {
            // Waits until run has returned, so no frame is drawn to the surface after this method
            // returns.
            gameThread.join();
        } catch (InterruptedException ex) {}
        gameThread = null;
	}

}
