/*
 * Main game activity that puts a PuzzleView in a FrameLayout with an ad banner layered above it,
 * and passes key presses, pause/resume and dialog choices to that view. The view in turn calls the
 * public methods here to start background tasks for rankings, score submission and score checks,
 * to pick an image, or to open a URL or the manual. Dialogs are chosen by integer id: 0 name
 * entry, 1 colour, 2 time limit, 3 quit, 4 retire. Their listeners are given this activity.
 */
package jp.melnozo.superslidepuzzle00;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.InputStream;

public class SuperSlidePuzzle extends Activity {

	PuzzleView puzzleView;
	Context context;
	FrameLayout layout;
    InputStream imageStream;
	LinearLayout listLayout;
	ListView listView;
    public int screenWidth;
	int imageHeight;
	int imageWidth;
	int sampleSize;
	float imageScale;
	EditText nameInput;
    Intent imageIntent;
	int colorIndex = 0;
	/**
	 * Starts at 1, the same position the time-limit dialog preselects.
	 */
	public int limitIndex = 1;
    public float scale;
    /**
     * Scaled density is kept only to pass on to RecordLoadTask.
     */
    private float scaledDensity;
    public boolean finished = false;
    AdView adView;
    
	/**
	 * The width varies by caller, but the height is always WRAP_CONTENT.
	 */
	private static ViewGroup.LayoutParams createLayoutParams(final int width) {
		return new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	// Hands the name typed into the congratulations dialog to the puzzle view, "No name" when left empty.
	static void submitEnteredName(SuperSlidePuzzle puzzle) {
		// nameInput exists only after dialog 0 has been created, so this must not run before that.
		String text = puzzle.nameInput.getText().toString();
		String name = text.equals("") ? "No name" : text;
		puzzle.puzzleView.saveUserName(name);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events are handled. Menu is forwarded to the view and then still reaches
		// super.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if(event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				puzzleView.handleOption();
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// In state 0, Back asks whether to quit through dialog 3; in any other state the
				// view handles it.
				if(puzzleView.state == 0) {
					showDialog(3);
				} else {
					puzzleView.handleBackKey();
				}
				// Consuming Back stops the default behaviour of finishing the activity.
				return true;
			}
        }
        return super.dispatchKeyEvent(event);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one pickImage uses, so only image picks that succeed are
        // handled.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The result is stored before the worker thread starts, so it is in place when
            // ImageLoader runs.
            imageIntent = data;
            Thread thread = new Thread(new ImageLoader(this));
            thread.start();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		// Sizes are relative to a 480px-wide reference; for example, a 720px-wide screen gives a
		// scale of 1.5.
		scale = screenWidth / 480.0f;
		scaledDensity =metrics.scaledDensity;
		puzzleView = new PuzzleView(this);

	    adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	    layout = new FrameLayout(this);
		// Index 0 puts the puzzle at the bottom. The ad, at index 1 and full width, is drawn over
		// it.
		layout.addView(puzzleView, 0, createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT));
	    layout.addView(adView,1, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT));
		loadAd();
		setContentView(layout);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Terminates the whole process once the activity is destroyed, so background threads and
		// tasks stop with it.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		puzzleView.handlePause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		puzzleView.handleResume();
	}

	public final void loadAd() {
		new AdLoadTask(adView).execute(1);
	}

	/**
	 * Each call builds a new list view and layout and hands them to RecordLoadTask along with the
	 * root layout.
	 */
	public final void showRanking(int minutes, int playerId) {
		listLayout = new LinearLayout(this);
		listView = new ListView(this);
		new RecordLoadTask(this,layout,listLayout,listView,playerId,scale,scaledDensity).execute(minutes);
		// The state changes at once, before the records have loaded.
		puzzleView.state = 50;
	}
	
	public final void submitScore(int score, int minutes, int pieces, String userName, int playerId) {
		new ScoreSubmitTask(this, userName, puzzleView).execute(score, minutes, pieces, playerId);
	}
	
	public final void openUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

    public final void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Request code 1 routes the picked image to onActivityResult.
        startActivityForResult(intent, 1);
    }

    public final void checkScore(int score, int minutes) {
        new ScoreUploadTask(this).execute(score, minutes);
	}
	public final void hideViews() {
		// listView and listLayout are created only by showRanking, so this must come after it.
		listView.setVisibility(View.INVISIBLE);
		listLayout.setVisibility(View.INVISIBLE);
	}
	
	public final void showManual() {
		startActivity(new Intent(this,ManualActivity.class));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids outside 0–4 return whatever the base class gives.
		Dialog dialog = super.onCreateDialog(id);
		String actionMsg = "";
		CharSequence limitList[];
		CharSequence colorList[];
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Android creates each managed dialog once per id and then reuses it. The values read
		// here, such as the player name and colour index, are taken from that first creation only.
		switch(id) {
		case 0:
			nameInput = new EditText(this);
			nameInput.setText(puzzleView.playerName);
			actionMsg = this.getString(R.string.enter_name);
			builder.setTitle("Congratulations!");
			builder.setView(nameInput);
			builder.setMessage(actionMsg);
			builder.setPositiveButton("OK",new OwnerClickListener(this));
			// A null listener just dismisses the dialog.
			builder.setNegativeButton("Cancel", null);
			dialog = builder.create();
			break;
		case 1:
			// backgroundTheme 1 to 5 maps to list positions 0 to 4.
			colorIndex = puzzleView.backgroundTheme-1;
			colorList = new CharSequence[5];
			colorList[0] = "Pink";
			colorList[1] = "Green";
			colorList[2] = "Blue";
			colorList[3] = "Orenge";
			colorList[4] = "Black";
			builder.setTitle(R.string.select_color);
			builder.setSingleChoiceItems(colorList, colorIndex, new SelectIndexListener(this));
			builder.setPositiveButton("OK", new StageSelectListener(this));
			builder.setNegativeButton("Cancel", new ResetFieldListener(this));
			dialog = builder.create();
			break;
		case 2:
			limitList = new CharSequence[4];
			limitList[0] = this.getString(R.string.limit_five);
			limitList[1] = this.getString(R.string.limit_ten);
			limitList[2] = this.getString(R.string.limit_fifteen);
			limitList[3] = this.getString(R.string.limit_twenty);
			builder.setTitle(R.string.select_limit);
			// Position 1 is the ten-minute entry, matching limitIndex's initial value.
			builder.setSingleChoiceItems(limitList, 1, new StyleSelectListener(this));
			builder.setPositiveButton("OK",new ApplyStyleListener(this));
			builder.setNegativeButton("Cancel", null);
			dialog = builder.create();
			break;
		case 3:
			actionMsg = this.getString(R.string.back_quit);
			builder.setTitle(actionMsg);
			builder.setPositiveButton("OK",new ExitListener(this));
			builder.setNegativeButton("Cancel", null);
			dialog = builder.create();
			break;
		case 4:
			actionMsg = this.getString(R.string.back_retire);
			builder.setTitle(actionMsg);
			builder.setPositiveButton("OK", new RestartListener(this));
			builder.setNegativeButton("Cancel", null);
			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Nothing is refreshed here, so a reused dialog keeps the state it was built with.
		super.onPrepareDialog(id, dialog);
	}
}
