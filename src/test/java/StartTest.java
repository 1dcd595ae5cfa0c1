import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartTest {

	@After
	public void stop() {
		Phone.stop();
	}

	@Test
	public void startShowsTheIntroFramesThenTheStory() {
		Phone.start();
		Phone.until(() -> Phone.canvas().state2 == 5, 3000);
		assertEquals(240, GameEngine.screenWidth);
		assertEquals(320, GameEngine.screenHeight);
		Phone.until(() -> Phone.canvas().state2 == 15, 12000);
		assertEquals(35, GameEngine.textTable.length);
	}
}
