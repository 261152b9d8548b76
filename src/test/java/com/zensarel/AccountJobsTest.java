package com.zensarel;

import static org.junit.Assert.assertTrue;

import com.zensarel.activity.MenuScreen;

import org.junit.Test;

/** The account jobs: sign-up, confirmation, profile, log-in, passwords, sign-out. */
public class AccountJobsTest extends AppTestBase {

    @Test
    public void newCustomerSignsUpAndReachesTheMenu() {
        MenuScreen menu = newCustomer();
        assertTrue(screenTexts(menu), screenTexts(menu).contains("HOME"));
    }
}
