/*
 * Drives TrnManager through its jobs in the order an app uses them: connect, verify, add two menu
 * items, clear the menu, purchase, then disconnect. Each job gets its own Answer, and await runs
 * the main looper until that Answer holds a result, so each job ends before the next one starts.
 * Connecting comes first because TrnManagerTest shows that every send fails with onError 15 when
 * there is no link.
 */
package com.weltavel.pos.pax.e500;

import static com.weltavel.pos.pax.e500.TrnManagerTest.attach;
import static com.weltavel.pos.pax.e500.TrnManagerTest.await;

import android.content.Context;

import com.pax.e500.E500Terminal;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One run of every job as an app does it, with the E500 terminal stand-in and one other device
 * on USB: mvn -q -Pexample test. It prints each answer and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class E500Example {
    private static final String TERMINAL = "/dev/bus/usb/001/002";

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        attach(context, TERMINAL, 0x1234, 0x0101);
        // A second device with other ids, so connectToUSB has to pick the terminal out of the
        // device list; TrnManagerTest shows that a device with another product id is not taken.
        attach(context, "/dev/bus/usb/001/003", 0x0bda, 0x8153);
        TrnManager manager = TrnManager.getInstance(context);

        Answer connect = new Answer();
        manager.connectToUSB(connect);
        System.out.println("connectToUSB: " + await(connect));
        System.out.println("connectStatus: " + manager.connectStatus());

        Answer verify = new Answer();
        manager.sendVerify(verify);
        System.out.println("sendVerify: " + await(verify));

        Answer water = new Answer();
        manager.sendItemMenu(new ItemMenuTrnParam("1", "آب معدنی", "Mineral water", "2"), water);
        System.out.println("sendItemMenu 1: " + await(water));
        Answer bread = new Answer();
        manager.sendItemMenu(new ItemMenuTrnParam("2", "Bread", "Bread", "1"), bread);
        System.out.println("sendItemMenu 2: " + await(bread));
        // E500Terminal.get with the same device name gives the terminal that the manager opened,
        // and getMenu returns a copy of its items.
        System.out.println("terminal menu: " + E500Terminal.get(TERMINAL).getMenu());

        Answer clear = new Answer();
        manager.sendRemoveAllItemMenu(clear);
        System.out.println("sendRemoveAllItemMenu: " + await(clear));
        System.out.println("terminal menu: " + E500Terminal.get(TERMINAL).getMenu());

        Answer purchase = new Answer();
        manager.sendRequest(new RequestTrnParam("1", "000000", "1", "250000", "0", "1", "1001",
                "", "", "09120000000", "", "", "", "", "", "Thank you"), purchase);
        System.out.println("sendRequest: " + await(purchase));
        // Only a successful transaction sets response, so it stays null when the request fails or
        // when await gives up after about ten seconds.
        if (purchase.response != null)
            for (Field field : ResponseTrnParam.class.getFields())
                System.out.println("  " + field.getName() + ": " + field.get(purchase.response));

        Answer disconnect = new Answer();
        manager.disconnectUSB(disconnect);
        System.out.println("disconnectUSB: " + await(disconnect));
        System.out.println("connectStatus: " + manager.connectStatus());
    }
}
