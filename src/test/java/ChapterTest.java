import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job: with chapter 1 cleared, Play goes on in chapter 2: its story, its name in the caption, its first level. */
public class ChapterTest {
    @Test
    public void playOpensTheNextChapter() {
        Phone.toMainMenu();
        // Levels 0 to 6 cleared means chapter 1 is done.
        Arrays.fill((byte[]) Phone.get("levelCleared"), 0, 7, (byte) 1);
        // The options' difficulty is no chapter.
        Phone.set("difficulty", 2);
        Phone.choose(1);
        toStory();
        assertEquals(Phone.call("Screens", "getString", 333), Phone.get("storyText"));
        NewGameTest.toLevelIntro();
        assertEquals(7, Phone.num("level"));
        assertEquals(1, Phone.num("stage"));
        // The caption names chapter unlockedChapter (text 181 + 2 x chapter + 1).
        assertEquals(1, Phone.num("unlockedChapter"));
        Phone.assertNoException();
    }

    // A slow loading frame can open the pause menu (see NewGameTest.toLevelIntro): resume.
    private static void toStory() {
        Phone.waitFor("the chapter story", () -> {
            if (Phone.state() == 5) {
                NewGameTest.resume();
            }
            return Phone.state() == 22;
        }, 15000);
    }

    /** New game over saved progress, Yes: the chapter of the progress points (4, and 8 a chapter cleared). */
    @Test
    public void newGameAfterFourChaptersOpensTheFifth() {
        Phone.toMainMenu();
        // Levels 0 to 27 cleared: four chapters of seven levels.
        Arrays.fill((byte[]) Phone.get("levelCleared"), 0, 28, (byte) 1);
        // 36 points is four chapters at 8 each plus 4, so the stage is 4: the fifth chapter.
        Phone.set("progressPoints", 4 + 4 * 8);
        Phone.choose(2);
        Phone.waitFor("the question", () -> Phone.menu() == Phone.get("menuNewGameConfirm"), 3000);
        Phone.settle();
        Phone.choose(48);
        toStory();
        assertEquals(4, Phone.num("stage"));
        assertEquals(Phone.call("Screens", "getString", 339), Phone.get("storyText"));
        Phone.assertNoException();
    }
}
