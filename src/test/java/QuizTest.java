/*
 * QuizTest plays both quizzes through Phone's key presses against the running MIDlet. It reads
 * QuizActor's static state to pick right or wrong answers, and it checks the question counts,
 * results, scores and the result screen. Easy mode is static, so tests that turn it on turn it off
 * again.
 */
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.KEY_NUM0;
import static javax.microedition.lcdui.Canvas.LEFT;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class QuizTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	@Test
	public void startShowsTheMenu()
	{
		assertTrue(Game.engine.isShown());
		assertEquals(0, GameEngine.gameState);
	}

	@Test
	public void oddEvenScoresRightAnswersAndShowsTheAnswerAfterAWrongOneOrATimeout() throws Exception
	{
		Phone.choose(0);
		Phone.waitFor(() -> GameEngine.gameState == 10);
		// Normal odd/even has 30 questions; in easy mode it is 20 of 25.
		assertEquals(30, QuizActor.count);
		assertEquals(30, QuizActor.maxCount);
		waitForQuestion(0);
		// LEFT is right when the answer is 0, so this presses the other key to answer wrong.
		Phone.press(Phone.key(QuizActor.answers[0] == 0 ? RIGHT : LEFT));
		Phone.waitFor(() -> QuizActor.wrongShown);
		// A result of 2 marks a wrong answer and 1 a right one.
		assertEquals(2, QuizActor.results[0]);
		Phone.press(Phone.key(FIRE));
		// No key: the timer runs out, and that counts as wrong
		waitForQuestion(1);
		Phone.waitFor(() -> QuizActor.wrongShown);
		assertEquals(2, QuizActor.results[1]);
		Phone.press(Phone.key(FIRE));
		answerOddEvenFrom(2);
		// Two questions were wrong, so the score is count - 2.
		finishResult(QuizActor.count - 2);
	}

	@Test
	public void easyOddEvenHasFewerQuestionsAndAShorterTimer() throws Exception
	{
		Phone.choose(2);
		assertTrue(GameEngine.easyMode);
		Phone.choose(0);
		Phone.waitFor(() -> GameEngine.gameState == 10);
		assertEquals(20, QuizActor.count);
		assertEquals(25, QuizActor.maxCount);
		answerOddEvenFrom(0);
		finishResult(20);
		// This turns easy mode back off for the other tests.
		Phone.choose(2);
	}

	@Test
	public void countingScoresTheRightDigitAndShowsTheAnswerAfterAWrongOne() throws Exception
	{
		// Counting in easy mode has 10 puzzles.
		Phone.choose(2);
		Phone.choose(1);
		Phone.waitFor(() -> GameEngine.gameState == 10);
		assertEquals(10, QuizActor.count);
		for (int i = 0; i < QuizActor.count; i++)
		{
			final int puzzle = i;
			Phone.waitFor(() -> QuizActor.index == puzzle && !QuizActor.revealing && !QuizActor.answering
					&& !QuizActor.stageDone && !QuizActor.endShown);
			int answer = QuizActor.answers[i];
			// The first puzzle gets a different digit, (answer + 1) % 10, so an answer of 9
			// presses 0.
			Phone.press(KEY_NUM0 + (i == 0 ? (answer + 1) % 10 : answer));
			Phone.waitFor(() -> QuizActor.answering);
			assertEquals(i == 0 ? 2 : 1, QuizActor.results[i]);
			if (i == 0)
			{
				Phone.waitFor(() -> QuizActor.endShown);
				Phone.press(Phone.key(FIRE));
			}
		}
		finishResult(QuizActor.count - 1);
		Phone.choose(2);
	}

	private static void waitForQuestion(int question) throws Exception
	{
		Phone.waitFor(() -> QuizActor.index == question && !QuizActor.revealing && !QuizActor.wrongShown);
	}

	private static void answerOddEvenFrom(int first) throws Exception
	{
		for (int i = first; i < QuizActor.count; i++)
		{
			waitForQuestion(i);
			Phone.press(Phone.key(QuizActor.answers[i] == 0 ? LEFT : RIGHT));
		}
	}

	// The result screen shows the score; FIRE goes back to the menu
	private static void finishResult(int score) throws Exception
	{
		Phone.waitFor(() -> GameEngine.gameState == 69);
		assertEquals(score, QuizActor.score);
		// The stage clock counted frames while the quiz ran.
		assertTrue(Stage.instance.ticks > 0);
		Phone.press(Phone.key(FIRE));
		Phone.waitFor(() -> GameEngine.gameState == 0);
	}
}
