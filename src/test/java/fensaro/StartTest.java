package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void up() {
        start();
    }

    @Test
    public void languageMenuMovesAndWraps() throws Exception {
        waitForScreen(2);
        assertEquals(0, canvas("screenState"));
        press(UP);
        assertEquals(4, canvas("screenState"));
        press(DOWN);
        assertEquals(0, canvas("screenState"));
        BufferedImage img = screenshot();
        ImageIO.write(img, "png", new File("target/language.png"));
    }
}
