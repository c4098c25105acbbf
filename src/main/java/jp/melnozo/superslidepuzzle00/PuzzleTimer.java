package jp.melnozo.superslidepuzzle00;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

/**
 * The play clock. It counts the time left down on the host's interval clock, draws as the left
 * part of the 400 x 40 time bar, and keeps score attack's rounds and score.
 */
public final class PuzzleTimer {
	/** Round of score attack, 0 to 17. */
	public int roundCount;
	/** Image number of each round, 0 while the round has not been drawn. */
	public int[] roundImages = new int[18];
	/** 1 while the fast switch holds the clock. */
	public int phase;
	public int totalScore;
	/** The minutes chosen, 0 in stage mode. */
	public int minutes;
	/** Pieces put in place over the run. */
	public int bonusPoints;
	public Rect gaugeRect;
	public RectF gaugeBounds;

	private long allowed;
	private long left;
	private long lastTick;
	private long roundLeft;
	private int roundSeconds;
	private int[] result;
	private float scale;

	PuzzleTimer(int seconds, float scale, int minutes) {
		this.scale = scale;
		this.minutes = minutes;
		allowed = seconds * 1000L;
		left = allowed;
		updateGauge();
	}

	/**
	 * Starts the clock from the time left, so in score attack every round carries it over.
	 */
	public void startTimer() {
		lastTick = SystemClock.uptimeMillis();
		roundLeft = left;
	}

	/**
	 * Counts the time since the last call off the time left, unless the fast switch holds the
	 * clock. Returns true once no time is left.
	 */
	public boolean tickGauge() {
		count();
		updateGauge();
		return left == 0;
	}

	public void pauseTimer() {
		count();
	}

	public void beginBreak() {
		count();
	}

	/**
	 * The break between beginBreak and here does not count.
	 */
	public void endBreak() {
		lastTick = SystemClock.uptimeMillis();
	}

	public void stopTimer() {
		count();
		roundSeconds = (int) ((roundLeft - left) / 1000);
	}

	/**
	 * The round's time as {minutes, tens of seconds, seconds}: 1:25 gives {1, 2, 5}.
	 */
	public int[] getTimeDigits() {
		return digits(roundSeconds);
	}

	public void nextRound() {
		roundCount++;
	}

	/**
	 * A cleared score-attack round: stars by the stage steps, 100 points and 10 seconds a star.
	 * Returns {round m, tens, s, time point, star bonus, bonus m, tens, s, total score, left m,
	 * tens, s}.
	 */
	public int[] buildResultWithBonus() {
		int stars = roundSeconds < 100 ? 5 : Math.max(0, 4 - (roundSeconds - 100) / 50);
		int timePoint = (int) (left / 1000);
		left += stars * 10000L;
		updateGauge();
		bonusPoints += 25;
		totalScore += timePoint + 100 * stars;
		int[] round = digits(roundSeconds), bonus = digits(stars * 10), rest = digits(timePoint);
		result = new int[] {round[0], round[1], round[2], timePoint, 100 * stars,
				bonus[0], bonus[1], bonus[2], totalScore, rest[0], rest[1], rest[2]};
		return result;
	}

	/**
	 * The same result again, after the app came back; nothing is added.
	 */
	public int[] buildResultPreview() {
		return result;
	}

	/**
	 * Round 18 cleared: returns {time point, pieces, pieces point, total score}, the score grown by
	 * both points and the 10000 special.
	 */
	public int[] buildFinalScore() {
		int timePoint = (int) (left / 1000);
		bonusPoints += 25;
		totalScore += timePoint + 10 * bonusPoints + 10000;
		return new int[] {timePoint, bonusPoints, 10 * bonusPoints, totalScore};
	}

	private void count() {
		long now = SystemClock.uptimeMillis();
		if (phase == 0) left = Math.max(0, left - (now - lastTick));
		lastTick = now;
	}

	private void updateGauge() {
		float share = Math.min(1.0f, (float) left / allowed);
		gaugeRect = new Rect(0, 0, (int) (400 * share), 40);
		gaugeBounds = new RectF(70 * scale, 78 * scale, (70 + 400 * share) * scale, 118 * scale);
	}

	private static int[] digits(int seconds) {
		return new int[] {seconds / 60, seconds % 60 / 10, seconds % 10};
	}
}
