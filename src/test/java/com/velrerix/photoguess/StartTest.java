package com.velrerix.photoguess;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashScreensLeadToTheMainMenu() throws Exception {
        Phone.start();
        List menu = (List) Phone.current();
        assertEquals(8, menu.size());
        assertEquals("Continue", menu.getString(0));
        assertEquals("Two players", menu.getString(1));
        assertEquals("Exit", menu.getString(7));
    }
}
