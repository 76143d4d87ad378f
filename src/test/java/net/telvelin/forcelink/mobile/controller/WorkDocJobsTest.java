package net.telvelin.forcelink.mobile.controller;

import net.telvelin.forcelink.mobile.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WorkDocJobsTest {

    @Test
    public void explore() throws Exception {
        MainMenuController menu = TestSupport.loginAndSync("field", "field123");
        for (int i = 0; i < menu.size(); i++) System.out.println("MM " + i + " " + menu.menus.get(i).getLabel());
        menu.onSubmit(menu.menus.get(0));
        WorkDocOptionsController wd = TestSupport.next(menu);
        System.out.println("WDSCREEN\n" + TestSupport.screenText(wd));
    }
}
