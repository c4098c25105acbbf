package jp.melnozo.superslidepuzzle00;

import android.content.DialogInterface;
import android.view.KeyEvent;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app and performs the steps of -Dplay, e.g. -Dplay="300,620 340,480>340,600
 * MENU BACK OK CANCEL" (a tap x,y or a swipe x,y>x,y in design coordinates, keys and dialog
 * buttons), writing the screen after each to target/play/N.png. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    // States the game thread passes through on its own
    private static final List<Integer> MOVING = Arrays.asList(1, 3, 4, 5, 6, 12, 25, 52, 100, 102);

    @Test
    public void play() throws Exception {
        Game game = new Game();
        new File("target/play").mkdirs();
        int n = 0;
        shot(game, n, "start");
        for (String step : System.getProperty("play", "").trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            if (step.equals("MENU")) game.key(KeyEvent.KEYCODE_MENU);
            else if (step.equals("BACK")) game.key(KeyEvent.KEYCODE_BACK);
            else if (step.equals("OK")) game.press(DialogInterface.BUTTON_POSITIVE);
            else if (step.equals("CANCEL")) game.press(DialogInterface.BUTTON_NEGATIVE);
            else {
                String[] c = step.split("[,>]");
                if (c.length == 4) game.swipe(Float.parseFloat(c[0]), Float.parseFloat(c[1]), Float.parseFloat(c[2]), Float.parseFloat(c[3]));
                else game.tap(Float.parseFloat(c[0]), Float.parseFloat(c[1]));
            }
            shot(game, ++n, step);
        }
        game.stop();
    }

    // About a second of real time and of the host's clock, longer while the game moves on alone
    private static void shot(Game game, int n, String step) throws Exception {
        for (int i = 0; i < 100 && (i < 10 || MOVING.contains(game.view.state)); i++) {
            Thread.sleep(100);
            game.advance(Duration.ofMillis(100));
        }
        game.save("target/play/" + n + ".png");
        System.out.println("step " + n + " (" + step + "): state " + game.view.state + ", target/play/" + n + ".png");
    }
}
