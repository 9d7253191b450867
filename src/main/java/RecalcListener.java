/*
 * Turns every item change on the form it listens to into a full recalculation of the calculator
 * given at construction.
 */
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

// listen for changes to input fields
final class RecalcListener implements ItemStateListener {
    private final MortgageCalc calc;

    RecalcListener(MortgageCalc calc) {
	this.calc = calc;
    }

    public final void itemStateChanged(Item item) {
	MortgageCalc.recalculate(calc);
    }
}
