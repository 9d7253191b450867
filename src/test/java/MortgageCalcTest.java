/*
 * Starts the MortgageCalc MIDlet in MicroEmulator's headless host, waits for its first screen,
 * then wraps the host's emulator in a proxy that records each call the MIDlet makes. Tests drive
 * the MIDlet through three helpers: commands lists or selects the current screen's commands, shown
 * waits for queued screen changes, and edit changes an input and reads back the payment. The
 * checks cover the main form's initial state, payment recomputation, input error messages, About
 * navigation, browse requests, exit, and the series maths against java.lang.Math.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Starts MortgageCalc in MicroEmulator's headless host and works it as a user would.
public class MortgageCalcTest {
    /**
     * Both the main and About forms list this command label first.
     */
    private static final String BROWSE = "Browse to online mortgage calc...";
    /**
     * Filled by the proxy installed in start, so calls made during startup are not recorded.
     */
    private final List<String> hostCalls = new ArrayList<String>();
    private Display display;
    private DisplayAccess host;
    private Form main;

    @Before
    public void start() throws InterruptedException {
        // A MIDlet from an earlier test may still be current, so the loop waits until a different
        // one appears.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"MortgageCalc"});
        MIDlet midlet; // the host starts it on a thread of its own
        // The loop exits only once the new MIDlet's Display has a current screen.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == before
                || (display = Display.getDisplay(midlet)).getCurrent() == null) {
            Thread.sleep(10);
        }
        host = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        main = (Form) display.getCurrent();
        // records what the MIDlet asks of its host, then lets the host do it
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    // Records the method name plus a String first argument, so a request with a
                    // URL becomes "platformRequest <url>". A no-argument call such as
                    // notifyDestroyed gets args of null and records only its name.
                    hostCalls.add(method.getName() + (args != null && args[0] instanceof String ? " " + args[0] : ""));
                    return method.invoke(emulator, args);
                }));
    }

    // the current screen's commands as the host lists them; a label given is selected as a user does
    private String commands(String pick) {
        StringBuilder labels = new StringBuilder();
        for (Object ui : host.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            labels.append(command.getLabel()).append(';');
            // Stops at the first matching label and returns null. Labels gathered up to this point
            // appear only in the error message.
            if (command.getLabel().equals(pick)) {
                host.commandAction(command, display.getCurrent());
                return null;
            }
        }
        // With a null pick, each label is returned followed by ';', for example "About...;Exit;".
        if (pick != null) {
            throw new AssertionError("no command " + pick + " among " + labels);
        }
        return labels.toString();
    }

    // the screen shown once the host has handled the screen changes queued before
    private Displayable shown() throws InterruptedException {
        CountDownLatch handled = new CountDownLatch(1);
        // The latch is counted down by a call queued on the display, so the wait covers screen
        // changes queued before it.
        display.callSerially(handled::countDown);
        handled.await();
        return display.getCurrent();
    }

    // changes an input as a user's edit does and returns the payment field
    private String edit(int item, String text) {
        // For a ChoiceGroup the text is an index, so "1" selects the second choice, Bi-Weekly.
        if (main.get(item) instanceof TextField) {
            ((TextField) main.get(item)).setString(text);
        } else {
            ((ChoiceGroup) main.get(item)).setSelectedIndex(Integer.parseInt(text), true);
        }
        // In MIDP, setting a value in code does not notify the form's listener, so the
        // notification is raised here as a user's edit would.
        main.get(item).notifyStateChanged();
        // Item 4 is the payment field.
        return ((TextField) main.get(4)).getString();
    }

    @Test
    public void startShowsTheMainForm() {
        StringBuilder items = new StringBuilder(main.getTitle());
        for (int i = 0; i < 5; i++) {
            Item item = main.get(i);
            items.append('|').append(item.getLabel()).append('=')
                    .append(item instanceof TextField ? ((TextField) item).getString() : "");
        }
        // An asterisk marks the selected frequency.
        ChoiceGroup frequency = (ChoiceGroup) main.get(3);
        for (int i = 0; i < frequency.size(); i++) {
            items.append('|').append(frequency.getString(i)).append(frequency.isSelected(i) ? "*" : "");
        }
        assertEquals("MortgageCalc 1.0|Loan amount ($/€/£)=250000|Annual interest rate (%)=5|Term in years=25"
                + "|Payment frequency=|Periodical payment ($/€/£)=|Monthly*|Bi-Weekly|Weekly", items.toString());
        assertEquals(BROWSE + ";About...;Exit;", commands(null));
    }

    @Test
    public void aChangedInputRecomputesThePayment() {
        // With 250000 at 5% over 25 years, the payment is 1461.48 monthly, 674.15 bi-weekly and
        // 336.99 weekly, each to within 0.01.
        assertEquals(1461.48, Double.parseDouble(edit(0, "250000")), 0.01);
        assertEquals(674.15, Double.parseDouble(edit(3, "1")), 0.01);
        assertEquals(336.99, Double.parseDouble(edit(3, "2")), 0.01);
    }

    @Test
    public void aNonNumericOrEmptyInputShowsItsMessage() {
        assertEquals("Loan amount must be numeric", edit(0, "abc"));
        // Each bad input is restored before the next one is tested, so only one message is checked
        // at a time.
        edit(0, "250000");
        assertEquals("Annual interest rate must be numeric", edit(1, ""));
        edit(1, "5");
        assertEquals("Number of years must be numeric", edit(2, "x"));
    }

    @Test
    public void aboutShowsTheAboutFormAndOkReturns() throws InterruptedException {
        commands("About...");
        assertEquals("MortgageCalc by LoanFigures.example\n", ((StringItem) ((Form) shown()).get(0)).getText());
        assertEquals(BROWSE + ";OK;", commands(null));
        commands("OK");
        // OK returns the very same main form instance.
        assertSame(main, shown());
    }

    @Test
    public void browseHandsTheSiteToTheHostFromBothForms() throws InterruptedException {
        commands(BROWSE);
        commands("About...");
        // Waits until the About form is current, so the second browse comes from that form's
        // command.
        shown();
        commands(BROWSE);
        String request = "platformRequest http://www.loanfigures.example?j2me=1";
        assertEquals(List.of(request, request), hostCalls);
    }

    @Test
    public void exitDestroysTheMIDlet() {
        commands("Exit");
        // The exit request is the first call recorded after startup.
        assertEquals("notifyDestroyed", hostCalls.get(0));
    }

    @Test
    public void seriesAgreeWithTheLibraryOverThePaymentRange() {
        MathSeries math = new MathSeries();
        for (double x = 0; x <= 1.5; x += 0.05) {
            // The tolerance is relative to e^x, while ln below uses an absolute 1e-9.
            assertEquals(Math.exp(x), math.exp(x), 1e-5 * Math.exp(x));
        }
        for (double x = 0.5; x <= 1.05; x += 0.01) { // both of ln's branches
            assertEquals(Math.log(x), math.ln(x), 1e-9);
        }
    }
}
